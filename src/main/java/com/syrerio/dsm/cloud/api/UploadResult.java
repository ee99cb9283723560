/*
 * Holds the outcome of one upload, to S3 or Azure blob storage: a return code plus whichever of
 * key, bucket, ETag, upload id and byte count the chosen constructor fills in. Fields a
 * constructor leaves unset stay null or zero; every constructor overwrites the initial
 * InternalError code.
 */
package com.syrerio.dsm.cloud.api;

import com.microsoft.azure.storage.blob.BlobProperties;

public class UploadResult
{
   private ReturnCode returnCode = ReturnCode.InternalError;
   private String objectKey;
   private String eTag;

   private String bucketName;
   private String uploadId;
   private long bytesUploaded;

   /**
    * Copies key, ETag and bucket from the transfer manager's result; the upload id stays null.
    */
   public UploadResult(ReturnCode returnCode, long bytesUploaded, com.amazonaws.services.s3.transfer.model.UploadResult result)
   {
      this.returnCode = returnCode;
      this.objectKey = result.getKey();
      this.eTag = result.getETag();
      this.bucketName = result.getBucketName();
      this.bytesUploaded = bytesUploaded;
   }

   public UploadResult(ReturnCode returnCode, String key, String bucket, long bytesUploaded, BlobProperties blobProperties, String eTag)
   {
      this.returnCode = returnCode;
      this.objectKey = key;
      this.eTag = eTag;
      this.bucketName = bucket;
      this.bytesUploaded = bytesUploaded;
   }

   public UploadResult(ReturnCode returnCode, String objectKey, long bytesUploaded, String eTag, String bucketName)
   {
      this.returnCode = returnCode;
      this.objectKey = objectKey;
      this.eTag = eTag;
      this.bucketName = bucketName;
      this.bytesUploaded = bytesUploaded;
   }

   /**
    * Records a started multipart upload by its id, with no ETag and zero bytes uploaded.
    */
   public UploadResult(ReturnCode returnCode, String objectKey, String bucketName, String uploadId)
   {
      this.returnCode = returnCode;
      this.objectKey = objectKey;
      this.bucketName = bucketName;
      this.uploadId = uploadId;
   }

   public UploadResult(ReturnCode returnCode)
   {
      this.returnCode = returnCode;
   }

   /**
    * Reads the ETag from blobProperties, so it must not be null here.
    */
   public UploadResult(ReturnCode returnCode, String key, String bucket, long bytesUploaded, BlobProperties blobProperties)
   {
      this.returnCode = returnCode;
      this.objectKey = key;
      this.eTag = blobProperties.getEtag();
      this.bucketName = bucket;
      this.bytesUploaded = bytesUploaded;
   }

   public void setReturnCode(ReturnCode returnCode)
   {
      this.returnCode = returnCode;
   }

   /**
    * Returns the code's numeric value; getReturnCodeEnum returns the enum itself.
    */
   public int getReturnCode()
   {
      return returnCode.getValue();
   }

   public ReturnCode getReturnCodeEnum()
   {
      return returnCode;
   }

   public String getETag()
   {
      return eTag;
   }

   public String getObjectKey()
   {
      return objectKey;
   }

   public String getBucketAndKey()
   {
      // A field left unset prints as null, e.g. null/null for a result built from a return code
      // alone.
      return bucketName + "/" + objectKey;
   }

   public String getUploadId()
   {
      return uploadId;
   }

   public long getBytesUploaded()
   {
      return bytesUploaded;
   }

   @Override
   public String toString()
   {
      return "rc = " + returnCode + "; eTag = " + eTag + "; key = " + objectKey;
   }

   public boolean isSuccessful()
   {
      // Only Success counts; any other code, including the initial InternalError, is a failure.
      return returnCode == ReturnCode.Success;
   }
}
