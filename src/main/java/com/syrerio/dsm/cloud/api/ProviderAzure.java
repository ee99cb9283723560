/*
 * Provides blob-storage access over the Azure storage SDK behind the provider interface. It can
 * check credentials, create and delete containers, and write, read, audit, list and delete blobs,
 * and it uploads files and buffers as staged blocks that are then committed. Multipart uploads are
 * mapped onto the same block staging. `connect` builds the shared `blobClient` that every other
 * operation uses, so it must run first, and each request is counted in `cloudStats`. Checked
 * storage, I/O and URI exceptions are turned into a `ReturnCode` by `handleException`, and most
 * methods report status by return value.
 */
package com.syrerio.dsm.cloud.api;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.OperationContext;
import com.microsoft.azure.storage.SendingRequestEvent;
import com.microsoft.azure.storage.StorageEvent;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobProperties;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.BlockEntry;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.ListBlobItem;
import com.microsoft.azure.storage.core.Base64;
import com.microsoft.azure.storage.core.BaseRequest;
import com.syrerio.dsm.cloud.DSMSystem;
import com.syrerio.dsm.cloud.log.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

public class ProviderAzure extends AbstractCloudProvider {

    /**
     * Sent to the SDK as the concurrent request count for each blob operation made through this
     * client.
     */
    private static final int DEFAULT_PARALLEL_PART_UPLOADS = 10;
    private static final int KB = 1024;
    /**
     * The block size is configured in KB, so this default is 1024 KB, which is 1,048,576 bytes
     * once `getAzureBlockSize` multiplies it.
     */
    private static final int DEFAULT_BLOCK_SIZE_KB = KB;
    /**
     * Passed to the SDK as its single-put threshold: uploads made with `blob.upload` that are at
     * or below 64,000,000 bytes go in one request, and larger ones are split into blocks.
     */
    private static final int DEFAULT_SINGLE_PUT_THRESHOLD = 64000000;

    // Connection details
    private final String endpointURL;
    /**
     * Rebuilt on each `connect` from the endpoint and the credentials, and then parsed into the
     * storage account.
     */
    private String storageConnectionString = null;

    // Used to capture/report cloud statistics
    private final CloudStats cloudStats = new CloudStats();

    // Azure API client
    private CloudBlobClient blobClient = null;

    // Static block to set up the User-Agent string
    static {
        // Runs once when the class loads, so the User-Agent listener is registered a single time
        // for the whole process.
        setupUserAgentStringHandler();
    }

    /**
     * Only stores the endpoint; no network call is made until `connect`.
     */
    public ProviderAzure(String endpoint) {
        final String METHOD = "<init>";

        Log.entry(this, METHOD, endpoint);
        endpointURL = endpoint;

        // set the cloud client wire trace option
        OperationContext.setLoggingEnabledByDefault(Log.isCloudClientTraceOn());

        Log.exit(this, METHOD);
    }

    // Builds a connection string using account name and key
    private String buildStorageConnectionString(String endpoint, String accountName, String accountKey) {
        // Key=value pairs separated by semicolons, in the form `CloudStorageAccount.parse` reads
        // in `connect`.
        return "BlobEndpoint=" + endpoint + ";" +
                "AccountName=" + accountName + ";" +
                "AccountKey=" + accountKey;
    }

    // Builds a connection string using an SAS token
    private String buildStorageConnectionString(String endpoint, String sasToken) {
        // Same format as the key-based variant, with the token in place of the account name and
        // key.
        return "BlobEndpoint=" + endpoint + ";" + "SharedAccessSignature=" + sasToken;
    }

    /**
     * Connects with the given credentials and, only if that succeeds, probes container- and
     * object-level permissions. `close` is a no-op here, so the client stays usable afterwards.
     */
    @Override
    public ReturnCode verifyCredentials(String id, String password, String containerName, ValidateCloudAction action) {
        final String METHOD = "verifyCredentials";
        ReturnCode rc = ReturnCode.Success;

        Log.entry(this, METHOD, "id: %s, azureCntr: %s", id, containerName);
        rc = connect(id, password);

        if (rc == ReturnCode.Success) {
            rc = checkPermissions(containerName);
            this.close();
        }

        Log.exit(this, METHOD, rc);
        return rc;
    }

    /**
     * Probes read, delete and create rights on a container, turning each 403 into a
     * permission-specific code. Each step runs only if the previous one left `rc` at Success.
     */
    private ReturnCode checkPermissions(String azureCntrName) {
        ReturnCode rc = ReturnCode.Success;
        boolean newContainer = false;
        CloudBlobContainer container = null;

        // Use a temporary container name if none was given
        if (azureCntrName.equals("")) {
            // With no name given, the probes run against a fixed scratch container name.
            azureCntrName = "temporarytestcontainer";
        }

        // Look up the container
        try {
            container = blobClient.getContainerReference(azureCntrName);
        } catch (URISyntaxException | StorageException e) {
            rc = handleException(e);
        }

        // If successful, check if the container exists and decide whether
        // further tests are necessary.
        if (rc == ReturnCode.Success) {
            try {
                // `exists()` issues a HEAD request, so it is counted as one even when the answer
                // is false.
                if (!container.exists()) {
                    newContainer = true;
                }
                cloudStats.incrementHeadCount();
            } catch (StorageException e) {
                rc = handleException(e);
                if (rc == ReturnCode.HTTP_Forbidden) {
                    rc = ReturnCode.ReadNotAllowed;
                }
            }
        }

        // Ensure that the delete option is available
        if (rc == ReturnCode.Success && newContainer) {
            try {
                // Deleting a container that does not exist checks delete rights without removing
                // anything; the expected 404 counts as success.
                container.delete();
                cloudStats.incrementDeleteCount();
            } catch (StorageException e) {
                if (e.getHttpStatusCode() == ReturnCode.HTTP_NotFound.getValue()) {
                    rc = ReturnCode.Success;
                } else {
                    rc = handleException(e);
                    if (rc == ReturnCode.HTTP_Forbidden) {
                        rc = ReturnCode.DeleteNotAllowed;
                    }
                }
            }
        }

        // If we are going to create the container, verify the ability to do so
        if (rc == ReturnCode.Success) {
            try {
                // Creation is tried even when the container already exists. A 409 with
                // `ContainerAlreadyExists` counts as success, so only a real refusal fails this
                // step.
                container.create();
                cloudStats.incrementPutCount();
            } catch (StorageException e) {
                if ((e.getHttpStatusCode() == ReturnCode.HTTP_Conflict.getValue()) &&
                    ("ContainerAlreadyExists".equals(e.getErrorCode()))) {
                    rc = ReturnCode.Success;
                } else {
                    rc = handleException(e);
                }
                if (rc == ReturnCode.HTTP_Forbidden) {
                    rc = ReturnCode.ContainerCreationNotAllowed;
                }
            }
        }

        // Perform object-level tests if necessary
        if (rc == ReturnCode.Success && !"".equals(azureCntrName)) {
            // Ends with a write/read/delete round trip on a test object inside the container.
            rc = testObjectLevelPermissions(azureCntrName);
        }

        return rc;
    }

    /**
     * Checks object rights with a throwaway blob: find an unused name, delete it while missing,
     * write it, read it back, then delete it. Each 403 becomes the matching not-allowed code.
     */
    private ReturnCode testObjectLevelPermissions(String azureCntrName) {
        String valueData = "Test data";
        String objName = "testobject";
        ByteBuffer buffer = ByteBuffer.wrap(valueData.getBytes());
        ByteBuffer header = ByteBuffer.wrap("".getBytes());
        int iter = 0;

        // If the test object exists, create a new name that is 'testobjectN'
        // where N is an integer used to get a unique object name.
        ReturnCode rc;
        // Probes `testobject`, then `testobject0`, `testobject1` and so on until a HEAD stops
        // returning Success. For example, if `testobject` and `testobject0` exist, `testobject1`
        // is used. The loop exits on any non-Success code, not only ObjectMissing.
        while ((rc = auditObject(azureCntrName, objName, null).getReturnCode()) == ReturnCode.Success) {
            objName = "testobject" + iter++;
        }
        if (rc == ReturnCode.HTTP_Forbidden) {
            rc = ReturnCode.ReadNotAllowed;
        }

        String[] objNameArray = new String[]{objName};

        // Ensure that we can delete when the test object is missing
        if (rc == ReturnCode.ObjectMissing) {
            // Deleting a missing key succeeds because `deleteObjects` treats 404 as success, so
            // this isolates the delete permission.
            rc = deleteObjects(azureCntrName, objNameArray);
            if (rc == ReturnCode.HTTP_Forbidden) {
                rc = ReturnCode.DeleteNotAllowed;
            }
        }

        // Ensure that we can write the test object
        if (rc == ReturnCode.Success) {
            // The header is an empty buffer, so the blob holds only the test bytes.
            buffer = ByteBuffer.wrap(valueData.getBytes());
            rc = writeObject(azureCntrName, objName, header, buffer, null);
            if (rc == ReturnCode.HTTP_Forbidden) {
                rc = ReturnCode.WriteNotAllowed;
            }
        }

        // Ensure that we can read the test object
        if (rc == ReturnCode.Success) {
            // `readObject` clears and then flips `buffer` itself. If the read fails, the test
            // object already written is deleted so it is not left behind.
            buffer.rewind();
            rc = readObject(azureCntrName, objName, buffer, 0, valueData.length());
            if (rc != ReturnCode.Success) {
                if (rc == ReturnCode.HTTP_Forbidden) {
                    rc = ReturnCode.ReadNotAllowed;
                }
                // If we reach here we've created the test object but cannot read it
                this.deleteObjects(azureCntrName, objNameArray);
            }
        }

        // Ensure that we can delete the test object
        if (rc == ReturnCode.Success) {
            // A successful run leaves no test object in the container.
            rc = deleteObjects(azureCntrName, objNameArray);
            if (rc == ReturnCode.HTTP_Forbidden) {
                rc = ReturnCode.DeleteNotAllowed;
            }
        }

        return rc;
    }

    /**
     * An empty `id` means `password` is treated as a SAS token; otherwise the pair is an account
     * name and key. A token that fails the format check returns HTTP_Forbidden without contacting
     * the service.
     */
    @Override
    public ReturnCode connect(String id, String password) {
        final String METHOD = "connect";
        Log.entry(this, METHOD, "id %s", id);
        ReturnCode rc = ReturnCode.Success;

        // If we have an account name, we must use the account key for
        // authentication.
        // If not, the password is treated as an SAS token
        if (!"".equals(id)) {
            // Account-key authentication; the key is not checked here, so a wrong key only shows
            // up on the first request.
            storageConnectionString = buildStorageConnectionString(endpointURL, id, password);
        } else {
            // Validate the SAS token in password
            // This check looks for common invalid inputs but is not comprehensive
            if (password.matches(".*sig=[^&]{1}.*[^%]{1}") &&
                    !password.matches("(^|.*&)=[^&]{1}.*")) {
                // Reached only when the token contains `sig=` followed by a non-`&` character,
                // does not end in `%`, and has no `=` at its start or directly after an `&`.
                storageConnectionString = buildStorageConnectionString(endpointURL, password);
            } else {
                // If we reach this, then password is invalid
                rc = ReturnCode.HTTP_Forbidden;
            }
        }

        // Create the client
        if (rc == ReturnCode.Success) {
            try {
                // Retrieve storage account from connection-string.
                CloudStorageAccount storageAccount = CloudStorageAccount.parse(storageConnectionString);

                // Create the blob client.
                blobClient = storageAccount.createCloudBlobClient();

                // Set up options for upload data to Azure
                BlobRequestOptions options = new BlobRequestOptions();
                // These defaults apply to every request made through this client unless a call
                // passes its own options.
                options.setConcurrentRequestCount(DEFAULT_PARALLEL_PART_UPLOADS);
                options.setSingleBlobPutThresholdInBytes(DEFAULT_SINGLE_PUT_THRESHOLD);
                blobClient.setDefaultRequestOptions(options);
                rc = ReturnCode.Success;
            } catch (InvalidKeyException | URISyntaxException e) {
                rc = handleException(e);
            }
        }

        return rc;
    }

    /**
     * Holds no connection, so `blobClient` remains set and later calls still work.
     */
    @Override
    public ReturnCode close() {
        return ReturnCode.Success;
    }

    /**
     * Creating a container that already exists counts as success, and a 404 is reported as a bad
     * cloud location. After that, the object-level round trip runs in the container.
     */
    @Override
    public ReturnCode createContainer(String containerName) {
        final String METHOD = "createContainer";
        Log.entry(this, METHOD, containerName);
        ReturnCode rc = ReturnCode.InternalError;

        try {
            CloudBlobContainer container = blobClient.getContainerReference(containerName);
            // Counted before the request, so a failed create still adds to the put count.
            cloudStats.incrementPutCount();
            container.create();
            rc = ReturnCode.Success;
        } catch (URISyntaxException e) {
            rc = handleException(e);
        } catch (StorageException e) {
            if ((e.getHttpStatusCode() == ReturnCode.HTTP_Conflict.getValue()) &&
                ("ContainerAlreadyExists".equals(e.getErrorCode()))) {
                rc = ReturnCode.Success;
            } else {
                rc = handleException(e);
            }
        }
        if (rc == ReturnCode.HTTP_NotFound) {
            rc = ReturnCode.BadCloudLocation;
        }

        // Perform an objects-level permissions check if necessary
        if (rc == ReturnCode.Success) {
            rc = testObjectLevelPermissions(containerName);
        }

        Log.exit(this, METHOD, rc);
        return rc;
    }

    /**
     * A 404 counts as success, so deleting a container that is already gone does not fail.
     */
    @Override
    public ReturnCode deleteContainer(String containerName) {
        final String METHOD = "deleteContainer";
        ReturnCode rc = ReturnCode.InternalError;
        Log.entry(this, METHOD);

        try {
            CloudBlobContainer container = blobClient.getContainerReference(containerName);
            cloudStats.incrementDeleteCount();
            container.delete();
            rc = ReturnCode.Success;
        } catch (URISyntaxException e) {
            rc = handleException(e);
        } catch (StorageException e) {
            if (e.getHttpStatusCode() == ReturnCode.HTTP_NotFound.getValue()) {
                rc = ReturnCode.Success;
            } else {
                rc = handleException(e);
            }
        }

        Log.exit(this, METHOD, rc);
        return rc;
    }

    @Override
    public ReturnCode writeObject(String cloudPath, String key, ByteBuffer header, ByteBuffer buffer, String storageClass) {
        final String METHOD = "writeObject";
        Log.entry(this, METHOD, "%s %s", cloudPath, key);
        ReturnCode rc = ReturnCode.InternalError;

        try {
            // Uploads `header` followed by `buffer` as one blob; the stream is rewound first so
            // both buffers are read from position 0.
            DualByteBufferInputStream stream = new DualByteBufferInputStream(header, buffer);
            stream.rewind();
            CloudBlobContainer container = blobClient.getContainerReference(cloudPath);
            CloudBlockBlob blob = container.getBlockBlobReference(key);

            // Sets how many bytes the SDK's stream upload sends per block when the size is above
            // the single-put threshold.
            int blockSize = getAzureBlockSize();
            blob.setStreamWriteSizeInBytes(blockSize);

            // The stream's total length is what gets uploaded and added to the sent-byte count.
            long bytesInStream = stream.length();
            blob.upload(stream, bytesInStream);
            cloudStats.incrementPutCount();
            cloudStats.addBytesSent(bytesInStream);
            rc = ReturnCode.Success;
        } catch (IOException | StorageException | URISyntaxException e) {
            rc = handleException(e);
        }

        Log.exit(this, METHOD, rc);
        return rc;
    }

    /**
     * Downloads `length` bytes starting at `offset` into `buffer`. On success `buffer` has
     * position 0 and its limit at the end of the bytes written.
     */
    @Override
    public ReturnCode readObject(String cloudPath, String key, ByteBuffer buffer, long offset, long length) {
        final String METHOD = "readObject";
        ReturnCode rc = ReturnCode.InternalError;
        Log.entry(this, METHOD, "cloudPath %s; offset %d, length %d", cloudPath, offset, length);

        // Thrown straight to the caller rather than mapped to a return code, so a buffer smaller
        // than the requested range never reaches the network.
        if (buffer.capacity() < length) {
            throw new BufferOverflowException();
        }

        try {
            CloudBlobContainer container = blobClient.getContainerReference(cloudPath);
            CloudBlockBlob blob = container.getBlockBlobReference(key);

            // `clear` makes the whole capacity writable, and `flip` afterwards makes the
            // downloaded bytes readable from position 0.
            buffer.clear();
            ByteBufferOutputStream out = new ByteBufferOutputStream(buffer);
            blob.downloadRange(offset, length, out);
            cloudStats.incrementGetCount();
            // The requested length is counted, not the number of bytes actually written into the
            // buffer.
            cloudStats.addBytesReceived(length);
            buffer.flip();
            rc = ReturnCode.Success;
        } catch (URISyntaxException | StorageException e) {
            rc = handleException(e);
        }

        Log.exit(this, METHOD, rc);
        return rc;
    }

    /**
     * HEADs the blob and stores its properties in the result. A null `eTag` skips the comparison;
     * a mismatching one gives ObjectDamaged, and a 404 gives ObjectMissing.
     */
    @Override
    public AuditResult auditObject(String cloudPath, String key, String eTag) {
        final String METHOD = "auditObject";
        Log.entry(this, METHOD, cloudPath + " " + key);
        AuditResult result = new AuditResult(ReturnCode.InternalError);

        try {
            CloudBlobContainer container = blobClient.getContainerReference(cloudPath);
            CloudBlockBlob blob = container.getBlockBlobReference(key);
            blob.downloadAttributes();
            BlobProperties obj = blob.getProperties();
            result.setBlobProperties(obj);
            cloudStats.incrementHeadCount();
            // A differing eTag means the object has changed
            if (eTag != null && !eTag.equals(obj.getEtag())) {
                result.setReturnCode(ReturnCode.ObjectDamaged);
            } else {
                result.setReturnCode(ReturnCode.Success);
            }
        } catch (URISyntaxException e) {
            result.setReturnCode(handleException(e));
        } catch (StorageException e) {
            if (e.getHttpStatusCode() == ReturnCode.HTTP_NotFound.getValue()) {
                result.setReturnCode(ReturnCode.ObjectMissing);
            } else {
                result.setReturnCode(handleException(e));
            }
        }

        Log.exit(this, METHOD, result.toString());
        return result;
    }

    @Override
    public ReturnCode deleteObjects(String cloudPath, String[] keys) {
        // A minimum age of 0 deletes every key without checking its age.
        return deleteObjects(cloudPath, keys, 0);
    }

    /**
     * Deletes each key in turn, skipping keys that are already gone. The first other storage
     * failure stops the loop; keys deleted before it stay deleted, and the error is mapped in the
     * outer handler.
     */
    @Override
    public ReturnCode deleteObjects(String cloudPath, String[] keys, int minAgeInDays) {
        final String METHOD = "deleteObjects";
        ReturnCode rc = ReturnCode.InternalError;
        Log.entry(this, METHOD, "size = " + keys.length);

        try {
            CloudBlobContainer container = blobClient.getContainerReference(cloudPath);

            for (String k : keys) {
                try {
                    CloudBlockBlob blob = container.getBlockBlobReference(k);
                    // only delete object if it is minAgeInDays or older.
                    if (minAgeInDays > 0) {
                        // Properties are fetched only when an age limit applies, which saves a
                        // HEAD per key in the common case.
                        blob.downloadAttributes();
                        cloudStats.incrementHeadCount();
                    }

                    // Deletes when `minAgeInDays` is 0 or the blob is strictly older than the
                    // limit. For example, with 2 days the limit is 172,800,000 ms, so a blob
                    // modified one day ago is logged and kept.
                    if (!(minAgeInDays == 0 || ((System.currentTimeMillis() - blob.getProperties().getLastModified().getTime())
                            > TimeUnit.MILLISECONDS.convert(minAgeInDays, TimeUnit.DAYS)))) {
                        Log.ffdc(this, METHOD, "Did not delete object " + k + " at " + cloudPath + " because it was not "
                                               + minAgeInDays + " days old.");
                    } else {
                        blob.delete();
                        cloudStats.incrementDeleteCount();
                    }
                } catch (StorageException e) {
                    // A key that is already gone is skipped, and the keys after it are still
                    // deleted.
                    if (e.getHttpStatusCode() != ReturnCode.HTTP_NotFound.getValue()) {
                        // Non-404 errors escape the loop to the outer catch, which maps them to a
                        // return code.
                        throw e;
                    }
                }
            }
            rc = ReturnCode.Success;
        } catch (URISyntaxException e) {
            rc = handleException(e);
        } catch (StorageException e) {
            if (e.getHttpStatusCode() == ReturnCode.HTTP_NotFound.getValue()) {
                rc = ReturnCode.Success;
            } else {
                rc = handleException(e);
            }
        }

        Log.exit(this, METHOD, rc);
        return rc;
    }

    @Override
    public ReturnCode deleteLargeObjects(String cloudConstruct, String[] objectNames) {
        // Blobs need no special handling by size here, so this is the same as a normal delete.
        return deleteObjects(cloudConstruct, objectNames);
    }

    @Override
    public CloudStats getStats() {
        return cloudStats;
    }

    /**
     * Lists blob names and always appends the return code's value as the last element, so callers
     * must read and drop that final entry. A 404 yields Success with whatever names were
     * collected.
     */
    @Override
    public String[] sortedListOfObjects(String cloudPath, String marker) {
        final String METHOD = "sortedListOfObjects";
        ReturnCode rc = ReturnCode.Success;
        Iterable<ListBlobItem> objectList = null;
        ArrayList<String> results = new ArrayList<>();
        String cntrName = "";
        CloudBlobContainer container = null;

        Log.entry(this, METHOD);

        try {
            // A path of the form 'containername/prefix' lists only the blobs
            // under that prefix; otherwise the whole container is listed.
            if (cloudPath.indexOf("/") > 0) {
                // For `data/run1/` the container is `data` and the listing prefix is `run1/`. A
                // slash at index 0 does not count, so such a path is used whole as a container
                // name.
                cntrName = cloudPath.substring(0, cloudPath.indexOf("/"));
                container = blobClient.getContainerReference(cntrName);
            } else {
                container = blobClient.getContainerReference(cloudPath);
            }

            if (cloudPath.indexOf("/") > 0) {
                objectList = container.listBlobs(cloudPath.substring(cloudPath.indexOf("/") +  1));
            } else {
                objectList = container.listBlobs();
            }
            cloudStats.incrementListCount();

            if ((rc == ReturnCode.Success) && (objectList != null)) {
                // Add each filename to results list
                for (ListBlobItem blob : objectList) {
                    // Listing items that are not blobs, such as directory entries, are skipped.
                    if (blob instanceof CloudBlob) {
                        results.add(((CloudBlob)blob).getName());
                    }
                }
            }
        } catch (URISyntaxException e) {
            rc = handleException(e);
        } catch (StorageException e) {
            // Exceptions raised while iterating the listing arrive in these same handlers, and the
            // names gathered before the failure are kept.
            if (e.getHttpStatusCode() == ReturnCode.HTTP_NotFound.getValue()) {
                rc = ReturnCode.Success;
            } else {
                rc = handleException(e);
            }
        } catch (NoSuchElementException e) {
            rc = handleException(e);
        }
        // We always set the return code at the end
        results.add("" + rc.getValue());

        Log.exit(this, METHOD,  rc);
        return results.toArray(new String[results.size()]);
    }

    /**
     * Uploads the first `length` bytes of a local file as staged blocks. A byte count that differs
     * from `length` is reported as CloudWriteError with the actual count.
     */
    @Override
    public UploadResult uploadFile(String cloudPath, String key, String filename,
                                   long length, long ctlAddress, String storageClass) {
        final String METHOD = "uploadFile";
        Log.entry(this, METHOD, "cloudPath=%s, key=%s, file=%s, length=%d", cloudPath, key, filename, length);
        UploadResult result = new UploadResult(ReturnCode.InternalError);
        InputStream stream = null;

        try {
            CloudBlobContainer container = blobClient.getContainerReference(cloudPath);
            CloudBlockBlob blob = container.getBlockBlobReference(key);

            // The wrapper caps reading at `length`, so a longer file sends only its first `length`
            // bytes.
            stream = new LimitedResetableFileInputStream(
                    new FileInputStream(filename), length);
            int blockSize = getAzureBlockSize();
            long bytesUploaded = uploadBlocksFromStream(stream, blob, blockSize);
            if (length != bytesUploaded) {
                Log.ffdc(this, METHOD, "Expected to transfer " + length + " bytes; transferred "
                                + bytesUploaded + " bytes.");
                result = new UploadResult(ReturnCode.CloudWriteError, key,
                                        cloudPath, bytesUploaded, blob.getProperties());
            } else {
                result = new UploadResult(ReturnCode.Success, key,
                                        cloudPath, bytesUploaded, blob.getProperties());
            }
        } catch (IOException | URISyntaxException | StorageException e) {
            result.setReturnCode(handleException(e));
        } finally {
            if (stream != null) {
                try {
                    // A failure to close overwrites the return code, even after a successful
                    // upload.
                    stream.close();
                } catch (IOException e) {
                    result.setReturnCode(handleException(e));
                }
            }
        }

        Log.exit(this, METHOD, result.toString());
        return result;
    }

    @Override
    public UploadResult writeBuffer(String cloudPath, String key, ByteBuffer buffer,
                                    String storageClass) {
        final String METHOD = "writeBuffer";
        Log.entry(this, METHOD, "cloudPath=%s, key=%s", cloudPath, key);
        UploadResult result = new UploadResult(ReturnCode.InternalError);
        InputStream stream = null;

        try {
            CloudBlobContainer container = blobClient.getContainerReference(cloudPath);
            CloudBlockBlob blob = container.getBlockBlobReference(key);

            int blockSize = getAzureBlockSize();
            // Rewinding means the whole buffer from 0 to its limit is uploaded, whatever its
            // position was before.
            buffer.rewind();
            long length = buffer.remaining();
            stream = new ByteBufferInputStream(buffer);

            long bytesUploaded = uploadBlocksFromStream(stream, blob, blockSize);
            if (length != bytesUploaded) {
                Log.ffdc(this, METHOD, "Expected to transfer " + length + " bytes; transferred "
                                + bytesUploaded + " bytes.");
                result = new UploadResult(ReturnCode.CloudWriteError, key,
                                        cloudPath, bytesUploaded, blob.getProperties());
            } else {
                result = new UploadResult(ReturnCode.Success, key,
                        cloudPath, bytesUploaded, blob.getProperties());
            }
        } catch (IOException | URISyntaxException | StorageException e) {
            result.setReturnCode(handleException(e));
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    result.setReturnCode(handleException(e));
                }
            }
        }

        Log.exit(this, METHOD, result.toString());
        return result;
    }

    // Upload from an InputStream; this must be a single-shot operation,
    // with all data being written before the function completes
    private long uploadBlocksFromStream(InputStream stream, CloudBlockBlob blob, int blockSize)
            throws IOException, StorageException {
        final String METHOD = "uploadBlocksFromStream";
        long bytesUploaded = stream.available();
        ArrayList<BlockEntry> blockList = new ArrayList<>();

        try {
            int blockNum = 0;
            // Full blocks go while more than `blockSize` bytes remain, and the last block takes
            // the rest. With 1,048,576-byte blocks, 2,621,440 bytes become blocks 0 and 1 of full
            // size and block 2 of 524,288. Exactly 2,097,152 bytes gives two full blocks, and an
            // empty stream gives a single 0-byte block.
            while (stream.available() > blockSize) {
                uploadBlock(blockNum, blockSize, stream, blob, blockList);
                blockNum++;
            }
            uploadBlock(blockNum, stream.available(), stream, blob, blockList);
            // Staged blocks become the blob's content only once this commit succeeds, in the order
            // given by `blockList`.
            blob.commitBlockList(blockList);
            cloudStats.incrementPutCount();
            Log.trace(this, METHOD, "etag: %s", blob.getProperties().getEtag());
        } catch (StorageException e) {
            // Clean up the object
            if (!blockList.isEmpty()) {
                try {
                    // Commit an empty blob
                    blob.upload(new ByteArrayInputStream(new byte[0]), 0);
                    cloudStats.incrementPutCount();
                    blob.delete();
                    cloudStats.incrementDeleteCount();
                } catch (StorageException | IOException secondaryException) {
                    Log.ffdc(this, METHOD, "Caught an exception when trying to clean up after initial exception",
                        secondaryException);
                }
            }

            // Throw the original exception
            throw e;
        }
        return bytesUploaded;
    }

    // Uploads a single block.
    private void uploadBlock(int blockNum, int blockSize, InputStream stream,
                             CloudBlockBlob blob, ArrayList<BlockEntry> blockList)
            throws IOException, StorageException {
        final String METHOD = "uploadBlock";

        // Zero-padding to five digits keeps every block id the same length, which the service
        // requires within one blob; for example, block 7 becomes `00007` before Base64 encoding.
        String blockId =  String.format("%05d", blockNum);
        String blockIdEncoded = Base64.encode(blockId.getBytes());

        Log.trace(this, METHOD, "uploading block %s of size %d", blockId, blockSize);
        blob.uploadBlock(blockIdEncoded, stream, blockSize);
        cloudStats.incrementPutCount();
        // The requested block size is counted as sent bytes.
        cloudStats.addBytesSent(blockSize);

        blockList.add(new BlockEntry(blockIdEncoded));
    }

    /**
     * Logs the exception and maps it to a `ReturnCode`. The `instanceof` checks run in order, and
     * anything unmatched becomes InternalError.
     */
    private ReturnCode handleException(Exception e) {
        // Log exception and determine return code
        final String METHOD = "handleException";
        Log.exception(this, METHOD, e);

        if (e instanceof StorageException) {
            StorageException se = (StorageException)e;
            int httpStatus = se.getHttpStatusCode();
            String errorCodeString = se.getErrorCode();
            String ffdcString = (se.getClass().getName() + " " +
                    se.getMessage() +
                    "; HTTP Status Code: " + httpStatus +
                    "; error code: " + errorCodeString);
            if (se.getCause() != null) {
                ffdcString += "; cause: " + se.getCause();
            }
            Log.ffdc(this, METHOD, ffdcString);

            // Map HTTP error statuses and redirects to return codes
            if ((httpStatus >= 400 && httpStatus < 600) ||
                    (httpStatus == 301)) {
                // A 500 error caused by a connection problem is really a NotConnected error
                if (httpStatus == 500 &&
                        (se.getCause() instanceof UnknownHostException ||
                                se.getCause() instanceof ConnectException ||
                                se.getCause() instanceof SocketTimeoutException)) {
                    return ReturnCode.NotConnected;
                }
                // Statuses from 400 to 599, and also 301, are looked up as HTTP codes. For
                // example, 404 comes back through `lookupHTTPStatus`, while a 302 falls through to
                // HTTP_Unknown.
                return ReturnCode.lookupHTTPStatus(httpStatus);
            }
            // Covers statuses below 400 other than 301, and statuses of 600 or above.
            return ReturnCode.HTTP_Unknown;
        }

        // Handle invalid buffer access
        else if (e instanceof BufferOverflowException) {
            Log.ffdc(this, METHOD, "Read more data than buffer capacity.", e);
            return ReturnCode.InternalError;
        }

        // Handle illegal enum values
        else if (e instanceof IllegalArgumentException) {
            return ReturnCode.IllegalArgument;
        }

        // Handle timeouts
        else if (e instanceof SocketTimeoutException) {
            return ReturnCode.NotConnected;
        }

        // Handle malformed URIs
        else if (e instanceof URISyntaxException) {
            return ReturnCode.CloudInvalidUrl;
        }

        // Handle NoSuchElementException, e.g. from iterating a blob listing
        else if (e instanceof NoSuchElementException) {
            String ffdcString = e.getClass().getName() + " " + e.getMessage();
            if (e.getCause() != null) {
                ffdcString += "; cause: " + e.getCause();
            }
            Log.ffdc(this, METHOD, ffdcString);
            return ReturnCode.InternalError;
        }

        // All unknown exceptions are internal errors
        Log.ffdc(this, METHOD, "Unexpected exception in ProviderAzure. " + e.getClass().getName() + " " + e.getMessage());
        return ReturnCode.InternalError;
    }

    // Set up the User-Agent string that is sent with each API call.
    private static void setupUserAgentStringHandler() {
        // The SDK's own User-Agent is kept and placed after the fixed tokens.
        String originalUserAgent = BaseRequest.getUserAgent();
        final String usrAgentStr = "APN/1.0 IBM/1.0 SpectrumProtect/" + "8.1.8"
            + " " + originalUserAgent;

        // The global handler fires for every request sent by any client in the process,
        // overwriting the User-Agent header each time.
        OperationContext.getGlobalSendingRequestEventHandler().addListener(new StorageEvent<SendingRequestEvent>() {
            @Override
            public void eventOccurred(SendingRequestEvent event) {
                HttpURLConnection conn = (HttpURLConnection)event.getConnectionObject();
                conn.setRequestProperty("User-Agent", usrAgentStr);
            }
        });
    }

    // Returns the azure output stream block size in bytes
    private static int getAzureBlockSize() {
        // The option is in KB; for example, 4096 gives 4,194,304 bytes, and an unset option gives
        // the 1,048,576-byte default.
        int blockSizeInKB = DSMSystem.getIntOption("CloudAzureBlockSize", DEFAULT_BLOCK_SIZE_KB);
        int sizeInBytes = blockSizeInKB * KB;

        // Trace the size if it differs from the default.
        if (DEFAULT_BLOCK_SIZE_KB != blockSizeInKB) {
            Log.trace("ProviderAzure", "getAzureBlockSize", "block size (bytes) = " + sizeInBytes);
        }

        return sizeInBytes;
    }

    /* methods for multipart upload */

    @Override
    public UploadResult initiateWriteObjectPart(String cloudPath, String key, String storageClass) {
        final String METHOD = "initiateWriteObjectPart";
        Log.entry(this, METHOD, "%s, %s", cloudPath, key);
        // No request is sent; blocks are staged directly on the target blob, so the upload id
        // returned here is a fixed string.
        UploadResult ur = new UploadResult(ReturnCode.Success, key, cloudPath, "azure");

        Log.exit(this, METHOD, ur.getReturnCodeEnum());
        return ur;
    }

    @Override
    public UploadResult writeObjectPart(String cloudPath, String key, String uploadId, ByteBuffer buffer,
            int partNumber) {
        final String METHOD = "writeObjectPart";
        Log.entry(this, METHOD, "%s, %s, %s", cloudPath, key, uploadId);
        UploadResult ur = new UploadResult(ReturnCode.InternalError);

        buffer.rewind();
        InputStream stream = new ByteBufferInputStream(buffer);
        long length = buffer.remaining();

        try {
            CloudBlobContainer container = blobClient.getContainerReference(cloudPath);
            CloudBlockBlob blob = container.getBlockBlobReference(key);

            // Uses the same five-digit padding as `uploadBlock`, so ids stay the same length
            // across parts.
            String blockId =  String.format("%05d", partNumber);
            String blockIdEncoded = Base64.encode(blockId.getBytes());
            blob.uploadBlock(blockIdEncoded, stream, length);

            cloudStats.incrementPutCount();
            cloudStats.addBytesSent(length);

            ur = new UploadResult(ReturnCode.Success, key, cloudPath, length,
                    blob.getProperties(), blockIdEncoded);
        } catch (IOException | URISyntaxException | StorageException e) {
            ur.setReturnCode(handleException(e));
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    ur.setReturnCode(handleException(e));
                }
            }
        }

        return ur;
    }

    @Override
    public UploadResult completeWriteObjectPart(String cloudPath, String key, String uploadId,
            ArrayList<String> partsList) {
        final String METHOD = "completeWriteObjectPart";
        Log.entry(this, METHOD, "%s, %s, %s", cloudPath, key, uploadId);
        UploadResult result = new UploadResult(ReturnCode.InternalError);

        ArrayList<BlockEntry> blockList = new ArrayList<>();

        for(String s: partsList) {
            // The blob's content is built in the order of `partsList`, not in part-number order.
            blockList.add(new BlockEntry(s));
        }

        try {
            CloudBlobContainer container = blobClient.getContainerReference(cloudPath);
            CloudBlockBlob blob = container.getBlockBlobReference(key);

            blob.commitBlockList(blockList);

            cloudStats.incrementPutCount();

            // The length reported is the committed blob's size, taken from the properties the
            // commit sets.
            result = new UploadResult(ReturnCode.Success, key, cloudPath,
                    blob.getProperties().getLength(), blob.getProperties());
        } catch (URISyntaxException | StorageException e) {
            result.setReturnCode(handleException(e));
        }

        Log.exit(this, METHOD, result.getReturnCodeEnum());
        return result;
    }

    @Override
    public ReturnCode abortWriteObjectPart(String cloudPath, String key, String uploadId) {
        // Discards staged parts the same way as the failed-upload cleanup: an empty blob is
        // written over the key and then deleted.
        final String METHOD = "abortWriteObjectPart";
        Log.entry(this, METHOD, "%s, %s, %s", cloudPath, key, uploadId);

        ReturnCode rc = ReturnCode.InternalError;
        try {
            CloudBlobContainer container = blobClient.getContainerReference(cloudPath);
            CloudBlockBlob blob = container.getBlockBlobReference(key);

            // Commit an empty blob
            blob.upload(new ByteArrayInputStream(new byte[0]), 0);
            cloudStats.incrementPutCount();

            // If the delete fails, the empty blob from the previous step remains under the key.
            blob.delete();
            cloudStats.incrementDeleteCount();
            rc = ReturnCode.Success;
        } catch (StorageException | IOException | URISyntaxException e) {
            rc = handleException(e);
        }

        Log.exit(this, METHOD, rc);
        return rc;
    }
}
