/*
 * Gives callers a shared S3 client for one endpoint and credential set, keeping each in a static
 * map of collections keyed by endpoint, id and password, where getS3Client creates the collection
 * on first use and returns a client from it. Each client counts its users: connect raises the
 * count and cancels any pending removal, while close lowers it and either starts removal of an
 * expired client on a new thread or schedules a one-hour timer once no users remain. Removal takes
 * the client out of its collection, waits for remaining users, aborts week-old multipart uploads
 * in buckets it uploaded to, and shuts the transfer manager down. Uploads run through a
 * TransferManager that works on the client's own fixed thread pool, and the other public methods
 * pass straight to the SDK client.
 */
package com.syrerio.dsm.cloud.api;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.client.builder.ExecutorFactory;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.HeadBucketRequest;
import com.amazonaws.services.s3.model.HeadBucketResult;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Owner;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.amazonaws.services.s3.transfer.internal.S3ProgressListener;
import com.syrerio.dsm.cloud.DSMSystem;
import com.syrerio.dsm.cloud.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class S3Client
{
   /**
    * Used as the connection cap when the CloudS3MaxConnections option is not set.
    */
   private static final int DEFAULT_MAX_CONNECTIONS   = 100;
   /**
    * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before it widens to long.
    */
   private static final long DAY                      = (1000 * 60 * 60 * 24);
   /**
    * A client older than this starts removal on its next close rather than waiting for the timer.
    */
   private static final long CLIENT_EXPIRE_TIME       = DAY;
   /**
    * DAY / 24 = 3,600,000 ms, the one-hour delay between the last close and removal by the
    * Remover.
    */
   private static final long CLIENT_CLEANUP_DELAY     = DAY / 24;
   /**
    * 7 * 24 * 60 * 60 * 1000L = 604,800,000 ms; the L keeps the product in long arithmetic.
    */
   private static final long ONE_WEEK                 = 7 * 24 * 60 * 60 * 1000L;

   /**
    * 1,048,576; scales the part-size option from MB to bytes.
    */
   private static final long MB = 1024 * 1024;
   
   /**
    * Guards creating collections in getS3Client and removing them in removeFromMap, so one thread
    * cannot put a new collection under a key while another empties and drops it.
    */
   private final static Object CLIENT_LOCK                                          = new Object();
   /**
    * Maps each key built by buildKey to its collection of clients; shared by every S3Client.
    */
   private final static ConcurrentHashMap<String, ClientCollection> clientMap       = new ConcurrentHashMap<String, ClientCollection>();

   /**
    * Pool size used when the CloudS3MaxThreads option is not set.
    */
   private static final int    MAX_THREADS_SIZE = 100;


   /**
    * The SDK client that every pass-through method and the TransferManager call.
    */
   private AmazonS3            client                                               = null;
   /**
    * Fixed pool handed to the TransferManager through the ExecutorFactory, so its transfers run on
    * these threads.
    */
   private ThreadPoolExecutor  threadPool                                           = null;

   private final String        endpoint;
   private final String        id;
   private final String        key;
   private final Date          creationTime;
   /**
    * Callers between connect and close; when it reaches zero or below, close schedules removal.
    */
   private AtomicInteger       concurrentUserCount                                  = new AtomicInteger();

   /**
    * One daemon timer shared by all instances runs every Remover, and its thread does not keep the
    * JVM alive.
    */
   private static final Timer     timer                                                   = new Timer(true);
   /**
    * Pending removal task or null; read and written only under REMOVER_LOCK.
    */
   private TimerTask              remover                                                 = null;
   /**
    * True from startRemover until clearRemover; the compare-and-set lets only one caller schedule,
    * or cancel, a removal.
    */
   private final AtomicBoolean    isGoingToBeRemoved                                      = new AtomicBoolean();
   /**
    * Set once removeFromMap has taken this client out of its collection; volatile so close and the
    * timer thread see the change.
    */
   private volatile boolean       removedFromMap                                          = false;
   /**
    * Static, so it serialises remover changes across all instances, not only this one.
    */
   private final static Object    REMOVER_LOCK                                            = new Object();

   /**
    * Defaults to true; this class only stores and returns it.
    */
   private boolean             nameIndexEnabled                                     = true;

   /**
    * Built in the constructor over client and threadPool; removeFromMap purges through it and then
    * calls shutdownNow.
    */
   private TransferManager transferManager;

   /**
    * Buckets this client has uploaded to; removeFromMap aborts stale multipart uploads only in
    * these. Concurrent, as uploads add to it while removeFromMap may iterate it.
    */
   private Set<String> buckets;

   /**
    * key keeps the collection key, which close and removeFromMap use to look the collection up
    * again.
    */
   private S3Client(String collectionKey,
                    AWSCredentials credentials,
                    ClientConfiguration clCfg,
                    String endpoint,
                    String id,
                    String password)
   {
      final String METHOD = "<init>";

      transferManager = null;
      buckets = ConcurrentHashMap.newKeySet();

      this.key = collectionKey;
      this.endpoint = endpoint;
      this.id = id;
      this.creationTime = new Date();

      AWSStaticCredentialsProvider credProvider = new AWSStaticCredentialsProvider(credentials);

      // The signing region is explicitly left null for the given endpoint.
      AwsClientBuilder.EndpointConfiguration endpointCfg = new AwsClientBuilder.EndpointConfiguration(endpoint, null);

      AmazonS3ClientBuilder builder = AmazonS3Client.builder();
      // Path-style access puts the bucket name in the URL path rather than in the host name.
      client = builder.withCredentials(credProvider)
                      .withClientConfiguration(clCfg)
                      .withPathStyleAccessEnabled(true)
                      .withEndpointConfiguration(endpointCfg)
                      .build();

      // Thread names carry the endpoint and a counter starting at 1, e.g.
      // Thread-S3Client-<endpoint>-1.
      ThreadFactory factory = new ThreadFactory()
      {
         private AtomicInteger threadID = new AtomicInteger();

         @Override
         public Thread newThread(Runnable r)
         {
            return new Thread(r, "Thread-S3Client-"+ endpoint + "-" + threadID.incrementAndGet());
         }
      };
      int maxThreads = DSMSystem.getIntOption("CloudS3MaxThreads", MAX_THREADS_SIZE);
      // newFixedThreadPool returns a ThreadPoolExecutor, which makes the cast hold.
      threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(maxThreads, factory);

      // Hands the TransferManager this instance's pool each time instead of letting it create its
      // own.
      ExecutorFactory exFac = new ExecutorFactory()
      {
         @Override
         public ExecutorService newExecutor()
         {
            return threadPool;
         }
      };

      // Sets the minimum size (in MB) for each part uploaded to the cloud service provider for a multi-part upload.
      long minimumUploadPartSizeMB = DSMSystem.getIntOption("CloudMinUploadPartSize", 100);
      // With the default of 100, parts are at least 100 * 1,048,576 = 104,857,600 bytes.
      transferManager = TransferManagerBuilder.standard()
                                              .withS3Client(client)
                                              .withExecutorFactory(exFac)
                                              .withMinimumUploadPartSize(minimumUploadPartSizeMB * MB)
                                              .build();
      Log.trace(this, METHOD,
                "TransferManager part size set to: %d",
                transferManager.getConfiguration().getMinimumUploadPartSize());
   }

   /**
    * Starts an asynchronous upload and returns its Upload handle at once, with progress reported
    * to listener; only a missing file is turned into an exception here.
    */
   public Upload upload(String bucket,
                        String key,
                        String filename,
                        long length,
                        S3ProgressListener listener,
                        CloudStats stats,
                        boolean useParallelUpload,
                        String storageClass)
   {
      final String METHOD = "upload";
      Log.entry(this, METHOD, "%s %s %s %d useParallelUpload? %b %s",
                bucket, key, filename, length, useParallelUpload, storageClass);

      // The first upload to a bucket records it for purging at removal and counts once in stats;
      // later uploads to the same bucket add nothing.
      if (buckets.add(bucket))
      {
         stats.incrementListCount();
      }

      try
      {
         long multipartUploadThreshold = transferManager.getConfiguration().getMultipartUploadThreshold();

         ObjectMetadata meta = new ObjectMetadata();
         meta.setContentType("application/octet-stream");
         // The declared length is what is sent, not the size of the file on disk.
         meta.setContentLength(length);

         PutObjectRequest request;

         // Parallel uploads above the multipart threshold go through a ContainerFile, which reports the given length as the
         // file size, so the transfer manager can split it into parts. Everything else is sent as one limited stream.
         if(useParallelUpload && (length > multipartUploadThreshold))
         {
            File file = new ContainerFile(filename, length);
            request = new PutObjectRequest(bucket, key, file);
            request.setMetadata(meta);
            // A null or empty storage class leaves the request without one.
            if (storageClass !=null && !storageClass.isEmpty())
            {
               request.setStorageClass(storageClass);
            }
         }
         else
         {
            // Opening the stream here is what can throw FileNotFoundException; the ContainerFile
            // branch does not open the file in this method.
            InputStream input = new LimitedResetableFileInputStream(new FileInputStream(filename), length);
            request = new PutObjectRequest(bucket, key, input, meta);
            if (storageClass !=null && !storageClass.isEmpty())
            {
               request.setStorageClass(storageClass);
            }
         }

         // The transfer runs on threadPool, so this returns before it finishes.
         return transferManager.upload(request, listener);
      }
      catch(FileNotFoundException fnfe)
      {
         Log.exception(this, METHOD, fnfe);
         throw new AmazonClientException("File not found", fnfe);
      }
      finally
      {
         // Logs the exit on both the return and the thrown exception.
         Log.exit(this, METHOD);
      }
   }

   /**
    * A File whose length() reports the length it was given instead of the size on disk, so the
    * transfer manager plans parts for exactly that many bytes.
    */
   private class ContainerFile extends File
   {
      private static final long serialVersionUID = 1L;

      private final long dataLength;

      public ContainerFile(String pathname, long length)
      {
         super(pathname);

         dataLength = length;
      }

      @Override
      public long length()
      {
         return dataLength;
      }
   }

   /**
    * Callers pair each connect with a close so the user count stays balanced.
    */
   public void connect()
   {
      final String METHOD = "connect";
      int currentUserCount = this.concurrentUserCount.incrementAndGet();
      Log.trace(this, METHOD, "connecting for endpoint %s, user count incremented from %d to %d.", endpoint, currentUserCount - 1, currentUserCount);
      // Cancels a removal scheduled by an earlier close that left the count at zero.
      clearRemover();
   }

   public void close()
   {
      close(false);
   }

   /**
    * Lowers the user count, starts or schedules removal as needed, and then reports the endpoint
    * to the collection: penalize when asked, otherwise cleanRecord.
    */
   public void close(boolean penalize)
   {
      final String METHOD = "close";

      int currentUserCount = this.concurrentUserCount.decrementAndGet();
      Log.trace(this, METHOD, "Requesting close operation for %s %s.User count decremented from %d to %d.",
                endpoint, id, (currentUserCount + 1), currentUserCount);

      // An expired client is removed even while others still use it; removal gets its own thread
      // because removeFromMap can sleep for most of an hour waiting for users.
      if (isEndOfLife() && !removedFromMap)
      {
         new Thread(
               new Runnable()
               {
                  @Override
                  public void run()
                  {
                     removeFromMap();
                  }
               }).start();
      }
      else if (concurrentUserCount.get() <= 0 && !removedFromMap)
      {
         startRemover();
      }

      if(penalize)
      {
         // The collection is looked up again by key here, after any removal has been started
         // above; a removal may already have taken it out of the map.
         ClientCollection collection = clientMap.get(key);
         if (collection != null)
         {
            collection.penalize(endpoint);
         }
      }
      else
      {
         ClientCollection collection = clientMap.get(key);
         if (collection != null)
         {
            collection.cleanRecord(endpoint);
         }
      }
   }

   private void startRemover()
   {
      final String METHOD = "startRemover";
      // Only the caller that flips the flag from false to true goes on; the null check under the
      // lock keeps a second task from being scheduled over one still set.
      if (isGoingToBeRemoved.compareAndSet(false, true))
      {
         Log.trace(this, METHOD, "Starting the remover delay for %s %s", endpoint, id);

         synchronized (REMOVER_LOCK)
         {
            if (remover == null)
            {
               remover = new Remover();
               // Runs once after one hour; Remover checks the state again before acting.
               timer.schedule(remover, CLIENT_CLEANUP_DELAY);
            }
         }
      }
   }

   private void clearRemover()
   {
      final String METHOD = "clearRemover";
      // Acts only when a removal was marked; clearing remover lets a later startRemover schedule a
      // new task.
      if (isGoingToBeRemoved.compareAndSet(true, false))
      {
         Log.trace(this, METHOD, "Cancel the remover for %s %s", endpoint, id);

         synchronized (REMOVER_LOCK)
         {
            if (remover != null)
            {
               // Cancelling stops a task that has not yet run; one already running rechecks the
               // count itself.
               remover.cancel();
               remover = null;
            }
         }
      }
   }

   /**
    * Timer task that removes the client only if it is still in the map and no user has connected
    * during the delay.
    */
   class Remover extends TimerTask
   {
      @Override
      public void run()
      {
         final String METHOD = "run";
         if (removedFromMap == false && concurrentUserCount.get() <= 0)
         {
            removeFromMap();
         }
         else
         {
            Log.trace(this, METHOD, "Not going to removed from map; already removed or now has users. %s %s", endpoint, id);
         }
      }
   }

   private void removeFromMap()
   {
      final String METHOD = "removeFromMap";
      // Only the map update holds CLIENT_LOCK; the wait and shutdown below run after it is
      // released, so other clients are not blocked.
      synchronized (CLIENT_LOCK)
      {
         Log.trace(this, METHOD, "End of life for S3 client %s %s; %d users still left.", endpoint, id, getUserCount());

         ClientCollection collection = clientMap.get(key);
         if (collection != null)
         {
            // Asks the collection to drop this endpoint's client; an empty collection leaves the
            // map, so the next getS3Client for the key builds a new one.
            collection.remove(endpoint);

            if (collection.isEmpty())
            {
               Log.trace(this, METHOD, "%s %s ClientCollection empty, removing from map.", endpoint, id);
               clientMap.remove(key);
            }
         }
         // Set even when the collection was already gone, so close and Remover do not start
         // removal again.
         removedFromMap = true;
      }

      // Wait, one minute per attempt and at most 60 attempts, for the current users to finish.
      int waitCount = 0;
      while (getUserCount() > 0)
      {
         Log.trace(this, METHOD, "Waiting for clients to exit before TransferManager shutdown. users = %d; attempt = %d",
                   getUserCount(), waitCount);
         waitCount++;
         // The 60th check breaks before sleeping, so the wait is at most 59 one-minute sleeps.
         if (waitCount == 60)
         {
            break;
         }

         try
         {
            Thread.sleep(60000L);
         }
         catch (InterruptedException e)
         {
            Log.exception(this, METHOD, e);
            // An interrupt ends the wait early; the purge and shutdown still follow.
            break;
         }
      }

      // Abort multipart uploads older than one week in the buckets used by this client before the TransferManager shutdown.
      Date oneWeekAgo = new Date(System.currentTimeMillis() - S3Client.ONE_WEEK);
      for (String bucketName : buckets)
      {
         Log.trace(this, METHOD,
                   "Purging any failed multipart uploads older than one week for %s", bucketName);

         try
         {
            transferManager.abortMultipartUploads(bucketName, oneWeekAgo);
         }
         catch (AmazonClientException e)
         {
            // A failure here must not prevent the TransferManager shutdown.
            Log.trace(this, METHOD, "Problem when calling the abortMultipartUploads");
            Log.exception(this, METHOD, e);
         }
      }

      Log.trace(this, METHOD, "shutdown TransferManager for %s %s", endpoint, id);
      // Comes after the purge because the purge itself calls through the TransferManager.
      transferManager.shutdownNow();
   }

   private int getUserCount()
   {
      return concurrentUserCount.get();
   }

   /**
    * Age counts from construction, not from last use: a client built 25 hours ago is past the
    * 24-hour limit even while busy.
    */
   private boolean isEndOfLife()
   {
      if ((System.currentTimeMillis() - creationTime.getTime()) > CLIENT_EXPIRE_TIME)
      {
         return true;
      }
      return false;
   }

   private static String buildKey(String endpoint, String id, String password)
   {
      return endpoint + id + password;
   }

   public int getCurrentUserCount()
   {
      return concurrentUserCount.get();
   }

   /**
    * Returns null if construction throws NullPointerException, so callers must check the result.
    */
   public static S3Client buildS3Client(String collectionKey, String endpoint, String id, String password)
   {
      Log.trace("S3Client", "buildS3Client", "Going to create AWS client for " + endpoint + " " + id);

      AWSCredentials credentials = new BasicAWSCredentials(id, password);

      int maxConnections = DSMSystem.getIntOption("CloudS3MaxConnections", DEFAULT_MAX_CONNECTIONS);

      ClientConfiguration clCfg = new ClientConfiguration().withMaxConnections(maxConnections).withUserAgentPrefix("APN/1.0 IBM/1.0 SpectrumProtect/8.1.8");

      // When the option is set, requests use the SDK's S3SignerType signer instead of the default
      // one.
      boolean useV2Signer = DSMSystem.getBooleanOption("CloudS3UseV2Signer", false);
      if (useV2Signer)
      {
         Log.ffdc("S3Client", "buildS3Client", "Notice: Downgrading to S3 version 2 payload sigining");
         clCfg.setSignerOverride("S3SignerType");
      }

      S3Client client = null;
      try
      {
         client = new S3Client(collectionKey, credentials, clCfg, endpoint, id, password);
      }
      catch(NullPointerException e)
      {
         // An invalid endpoint URL surfaces as a NullPointerException from the SDK.
         Log.ffdc("S3Client", "buildS3Client", "Passed an invalid URL to AWS (NPE): " + endpoint);
      }

      return client;
   }

   /**
    * Double-checked lookup: the unlocked get serves the usual case, and the second get under
    * CLIENT_LOCK stops two threads from each putting a new collection for one key.
    */
   public static S3Client getS3Client(String extendedEndpoint, String id, String password)
   {
      String collectionKey = buildKey(extendedEndpoint, id, password);
      ClientCollection collection = clientMap.get(collectionKey);
      if (collection == null)
      {
         synchronized (CLIENT_LOCK)
         {
            collection = clientMap.get(collectionKey);
            if (collection == null)
            {
               collection = new ClientCollection(collectionKey, extendedEndpoint, id, password);
               clientMap.put(collectionKey, collection);
            }
         }
      }

      return collection.getLeastUseClient();
   }

   /**
    * This and the methods below pass straight to the SDK client and let its exceptions propagate.
    */
   public HeadBucketResult headBucket(HeadBucketRequest headBucketRequest)
   {
      return client.headBucket(headBucketRequest);
   }

   public boolean isNameIndexEnabled()
   {
      return nameIndexEnabled;
   }

   public void setNameIndexEnabled(boolean nameIndexEnabled)
   {
      this.nameIndexEnabled = nameIndexEnabled;
   }

   public Bucket createBucket(String bucketName)
   {
      return client.createBucket(bucketName);
   }

   public void deleteBucket(String bucketName)
   {
      client.deleteBucket(bucketName);
   }

   public boolean doesBucketExist(String bucketName)
   {
      return client.doesBucketExist(bucketName);
   }

   public Owner getS3AccountOwner()
   {
      return client.getS3AccountOwner();
   }

   public S3Object getObject(GetObjectRequest request)
   {
      return client.getObject(request);
   }

   public PutObjectResult putObject(PutObjectRequest request)
   {
      return client.putObject(request);
   }

   public ObjectMetadata getObjectMetadata(String bucketName, String key)
   {
      return client.getObjectMetadata(bucketName, key);
   }

   public ObjectListing listObjects(ListObjectsRequest request)
   {
      return client.listObjects(request);
   }

   public void deleteObject(DeleteObjectRequest request)
   {
      client.deleteObject(request);
   }

   public DeleteObjectsResult deleteObjects(DeleteObjectsRequest request)
   {
      return client.deleteObjects(request);
   }

   public InitiateMultipartUploadResult initiateMultipartUpload(InitiateMultipartUploadRequest request)
   {
      return client.initiateMultipartUpload(request);
   }

   public UploadPartResult uploadPart(UploadPartRequest request)
   {
      return client.uploadPart(request);
   }

   public CompleteMultipartUploadResult completeMultipartUpload(CompleteMultipartUploadRequest request)
   {
      return client.completeMultipartUpload(request);
   }

   public void abortMultipartUpload(AbortMultipartUploadRequest request)
   {
      client.abortMultipartUpload(request);
   }

   public String getEndpoint()
   {
      return endpoint;
   }

}
