/*
 * Implements cloud object storage on top of a jclouds BlobStore. connect builds the context and
 * blob store that every container and object operation uses, and close discards them, so connect
 * must succeed before those operations. verifyCredentials runs connect, a probe request and close
 * in one call. Each operation turns failures into a ReturnCode through handleException and records
 * successful requests in a CloudStats counter. Bulk deletes run on one static thread pool that all
 * instances share.
 */
package com.syrerio.dsm.cloud.api;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.google.inject.CreationException;
import com.google.inject.Module;
import com.syrerio.dsm.cloud.log.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.ContainerNotFoundException;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.domain.BlobBuilder;
import org.jclouds.blobstore.domain.BlobMetadata;
import org.jclouds.blobstore.domain.PageSet;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.StorageType;
import org.jclouds.blobstore.options.ListContainerOptions;
import org.jclouds.http.HttpResponseException;
import org.jclouds.io.MutableContentMetadata;
import org.jclouds.io.Payload;
import org.jclouds.logging.slf4j.config.SLF4JLoggingModule;
import org.jclouds.rest.AuthorizationException;
import org.jclouds.rest.ResourceNotFoundException;

public class ProviderJClouds extends AbstractCloudProvider {

    /**
     * Shared by every instance and added to each context builder, so jclouds logs through SLF4J.
     */
    private final static Iterable<Module> jcloudsLog = ImmutableSet.of(new SLF4JLoggingModule());

    /**
     * Capacity of the work queue the bulk-delete pool shares; when the queue and all 20 threads
     * are busy, CallerRunsPolicy runs further tasks on the calling thread.
     */
    private static final int DELETE_QUEUE_SIZE = 800;

    private static final int CORE_THREADS_SIZE = 20;

    private static final int MAX_THREADS_SIZE = 20;

    /**
     * Interpreted in minutes by the executor; because core thread timeout is allowed, idle pool
     * threads exit after one minute.
     */
    private static final int KEEP_ALIVE_TIME = 1;

    /**
     * Page size asked for on each list call in sortedListOfObjects.
     */
    protected static final int LIST_MAX_RESULTS = 9998;

    // Cloud API thread pool - used for bulk operations
    private static ThreadPoolExecutor threadPool = null;
    /**
     * Static, so one queue and one pool serve all instances; the pool is created lazily under
     * THREAD_POOL_LOCK in deleteObjects.
     */
    private static BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(DELETE_QUEUE_SIZE);
    private static Object THREAD_POOL_LOCK = new Object();

    private final String builderName;

    private final String endpoint;

    /**
     * Applied to the context builder only when non-null.
     */
    private Properties overrides = null;

    /**
     * Set by connect and cleared by close; the blob store is obtained from it.
     */
    private BlobStoreContext ctx;

    /**
     * Every object operation dereferences this; it is volatile because deleteObjects reads it from
     * pool threads.
     */
    private volatile BlobStore bStore;

    /**
     * getStats returns this same object, so callers see counts that keep changing as requests
     * complete.
     */
    private CloudStats cloudStats = new CloudStats();


    public ProviderJClouds(final String builderName, final String endpoint) {
        this.builderName = builderName;
        this.endpoint = endpoint;

    }


    public ProviderJClouds(final String builderName, final String endpoint, final Properties overrides) {
        this(builderName, endpoint);
        this.overrides = overrides;
    }


    /**
     * Connects, probes a container name purely to get a response, then closes, leaving the
     * provider disconnected. A successful connect becomes NotConnected only if the probe throws
     * ResourceNotFoundException or HttpResponseException; any other failure of the probe is
     * mapped by handleException.
     */
    @Override
    public ReturnCode verifyCredentials(final String id, final String password, final String bucketName,
                                        final ValidateCloudAction action) {
        String METHOD = "verifyCredentials";
        ReturnCode rc = ReturnCode.InternalError;

        Log.entry(this, METHOD);

        // If connect fails, its code is returned as is, after close.
        rc = connect(id, password);

        if (rc == ReturnCode.Success) {
            try {
                bStore.containerExists("testcontainer");
                // Do not care whether the testcontainer actually exists,
                // only that the request got a response
                cloudStats.incrementHeadCount();
            }
            catch (ResourceNotFoundException e) {
                rc = ReturnCode.NotConnected;
            }
            catch (HttpResponseException e) {
                rc = ReturnCode.NotConnected;
            }
            catch (RuntimeException e) {
                rc = handleException(METHOD, e);
            }
        }
        // Runs whatever the outcome, so the provider is left disconnected after verification.
        close();
        Log.exit(this, METHOD);
        return rc;
    }


    /**
     * Builds a new jclouds context from builderName, the credentials, endpoint and overrides, and
     * keeps its blob store; Success is returned only when buildView yields a context.
     */
    @Override
    public ReturnCode connect(final String id, final String password) {
        String METHOD = "connect";
        ReturnCode rc = ReturnCode.InternalError;
        try {
            ContextBuilder ctxBuilder = null;
            Log.trace(this, METHOD, "Connection type: " + builderName + " endpointLocation: " + endpoint);

            // set the context classloader to system default for use by api
            Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());

            // getContextBuilder is protected so a subclass can supply a different builder.
            ctxBuilder = getContextBuilder(builderName).credentials(id, password);

            // File type requires endpoint set to the URI of File

            if (endpoint != null) {

                // For the filesystem provider the endpoint is a local path; it becomes a file URI
                // only when the path exists, otherwise the builder gets no endpoint at all.
                if (builderName.equals(CloudTypes.file.getContextBuilderName())) {

                    File aFile = new File(endpoint);
                    if (aFile.exists()) {
                        ctxBuilder.endpoint(aFile.toURI().toString());
                    }
                    else {
                        Log.trace(this, METHOD, "File does not exist: " + aFile.toURI().toString());
                    }
                }
                else {
                    ctxBuilder.endpoint(endpoint);
                }
            }
            if (overrides != null) {
                ctxBuilder.overrides(overrides);

            }
            ctxBuilder.modules(jcloudsLog);

            // Bad locations, injector failures and credential problems surface as exceptions here
            // and are mapped by the catches below.
            ctx = ctxBuilder.buildView(BlobStoreContext.class);

            // We need to ensure that the context is not null
            if (ctx != null) {
                bStore = ctx.getBlobStore();
                rc = ReturnCode.Success;
            }
            else {
                Log.trace(this, METHOD, "ctx is null.");
            }
        }
        catch (NoSuchElementException nsee) {
            // Caught before the generic handler so this type maps to NoProviderAPI rather than the
            // HTTP_CredentialError that handleException gives it.
            rc = ReturnCode.NoProviderAPI;
            Log.exception(this, METHOD, nsee);
        }
        catch (Exception e) {

            // Closes any context already assigned before the failure is mapped.
            if (ctx != null) {
                ctx.close();
            }

            rc = handleException(METHOD, e);
        }

        return rc;
    }


    @Override
    public ReturnCode close() {
        // Can be called when not connected; afterwards object operations hit a null blob store and
        // return JVM_InternalError through handleException until connect runs again.
        if (ctx != null) {
            ctx.close();
        }
        ctx = null;
        bStore = null;
        return ReturnCode.Success;
    }


    @Override
    public ReturnCode createContainer(final String containerName) {
        String METHOD = "createContainer";
        ReturnCode rc = ReturnCode.InternalError;
        try {
            // A null location leaves the choice to the provider's default; the boolean result is
            // ignored, so an existing container also yields Success.
            bStore.createContainerInLocation(null, containerName);
            cloudStats.incrementPutCount();
            rc = ReturnCode.Success;
        }
        catch (Throwable e) {
            // Catches Throwable, so errors are mapped too; anything handleException does not
            // recognise ends as JVM_InternalError.
            rc = handleException(METHOD, containerName, e);
        }

        return rc;
    }


    @Override
    public ReturnCode deleteContainer(final String containerName) {
        String METHOD = "deleteContainer";
        ReturnCode rc = ReturnCode.InternalError;

        Log.entry(this, METHOD);
        try {
            // First check if container exists
            if (bStore.containerExists(containerName)) {
                bStore.deleteContainer(containerName);
                cloudStats.incrementDeleteCount();
            }
            else {
                Log.trace(this, METHOD, "WARN: Tried to delete container: " + containerName + " but did not exist.");
            }
            // Counts the containerExists request on both branches; the delete counter moves only
            // when a delete was sent.
            cloudStats.incrementHeadCount();

            rc = ReturnCode.Success;

        }
        catch (Exception e) {
            rc = handleException(METHOD, containerName, e);
        }

        Log.exit(this, METHOD, rc);
        return rc;
    }


    @Override
    public ReturnCode writeObject(final String containerName, final String key, final ByteBuffer header,
                                  final ByteBuffer buffer,

                                  final String storageClass) {
        String METHOD = "writeObject";
        ReturnCode rc = ReturnCode.InternalError;

        Log.entry(this, METHOD, key);
        try {
            // The header and buffer are wrapped in one stream, and its length becomes the blob's
            // content length, so the upload size is fixed before putBlob.
            DualByteBufferInputStream stream = new DualByteBufferInputStream(header, buffer);
            stream.rewind();
            BlobBuilder blobBuilder = bStore.blobBuilder(key);
            Blob blob = null;
            String putResult = "";
            long contentLength = stream.length();
            blobBuilder.payload(stream).contentLength(contentLength);

            blob = blobBuilder.build();

            putResult = bStore.putBlob(containerName, blob);

            // Counted only after putBlob returns, so failed uploads add nothing to the stats.
            cloudStats.incrementPutCount();
            cloudStats.addBytesSent(contentLength);

            // The returned ETag is only logged, never compared here.
            if (putResult == null) {
                Log.trace(this, METHOD, "No Etag returned");
            }
            else {
                Log.trace(this, METHOD, "Returned Etag = " + putResult);
            }

            rc = ReturnCode.Success;
        }

        catch (Exception e) {

            rc = handleException(METHOD, containerName, e);
        }

        Log.exit(this, METHOD, rc);
        return rc;
    }


    @Override
    public ReturnCode readObject(final String containerName, final String key, final ByteBuffer buffer, final long offset,
                                 final long length) {
        String METHOD = "readObject";
        ReturnCode rc = ReturnCode.InternalError;

        Log.entry(this, METHOD, "key %s; offset %d, length %d", key, offset, length);
        try {

            // The whole object is fetched; the offset and length window is applied while copying
            // below, not in the request.
            Blob blob = bStore.getBlob(containerName, key);

            // If we got this far, this counts as a GET REQUEST
            cloudStats.incrementGetCount();

            if (blob == null) {
                Log.trace(this, METHOD, "blob is null; not found in cloud.");
                // A null blob means the key is absent; this is reported directly, not through
                // handleException.
                rc = ReturnCode.HTTP_NotFound;
            }
            else {
                long bytesRead = 0;
                long bytesPut = 0;
                BufferedInputStream inStream = null;

                try {

                    Payload payload = blob.getPayload();
                    MutableContentMetadata metaData = payload.getContentMetadata();
                    long actualContentLength = metaData.getContentLength();

                    Log.trace(this, METHOD, "Expecting " + buffer.capacity() + " getting " + actualContentLength);

                    inStream = new BufferedInputStream(payload.openStream());
                    // clear sets position to 0 and limit to capacity, so the buffer is filled from
                    // its start whatever it held before.
                    buffer.clear();

                    // skip the first offset bytes, then copy up to length bytes
                    int data = inStream.read();
                    // Example: offset 2, length 3 over a six-byte object b0 to b5: b0 and b1 are
                    // skipped, b2 to b4 are put, bytesPut reaches 3 and the loop ends with
                    // bytesRead 5. If length exceeds the buffer's space, put throws
                    // BufferOverflowException, which the generic catch maps to JVM_InternalError.
                    while (data > -1 && bytesPut < length) {
                        if (bytesRead >= offset) {
                            buffer.put((byte) data);
                            bytesPut++;
                        }
                        data = inStream.read();
                        bytesRead++;
                    }

                    // flip sets the limit to the bytes copied and the position to 0, so the caller
                    // sees exactly bytesPut bytes.
                    buffer.flip();

                    Log.trace(this, METHOD, "Bytes Read: " + bytesRead + ", Bytes Put: " + bytesPut);
                    // Records bytes consumed from the stream, skipped offset bytes included, not
                    // only those copied.
                    cloudStats.addBytesReceived(bytesRead);
                    rc = ReturnCode.Success;

                }
                catch (IOException e) {
                    Log.exception(this, METHOD, e);
                    Log.trace(this, METHOD, "Bytes Read: " + bytesRead);

                    // A full buffer still counts as success
                    if (bytesPut == buffer.capacity()) {
                        buffer.flip();
                        cloudStats.addBytesReceived(bytesRead);
                        rc = ReturnCode.Success;
                    }
                    else {
                        // A partial copy cut short by an I/O failure becomes JVM_InternalError
                        // without going through handleException.
                        rc = ReturnCode.JVM_InternalError;
                    }
                }
                catch (Exception e) {
                    Log.exception(this, METHOD, e);

                    rc = handleException(METHOD, containerName, e);
                }
                finally {
                    if (inStream != null) {
                        inStream.close();
                    }

                    // Runs on success and failure alike, so the payload's resources are released.
                    blob.getPayload().release();
                }
            }
        }
        catch (Exception e) {
            rc = handleException(METHOD, containerName, e);

        }

        Log.exit(this, METHOD, rc);
        return rc;
    }


    @Override
    public AuditResult auditObject(final String containerName, final String key, final String eTag) {

        String METHOD = "auditObject";
        Log.entry(this, METHOD, containerName + " " + key);
        // Uses only a metadata request. Example: stored ETag abc and passed abd gives
        // ObjectDamaged, while a null eTag skips the comparison and gives Success.
        AuditResult result = new AuditResult(ReturnCode.InternalError);

        ReturnCode rc = ReturnCode.InternalError;
        BlobMetadata obj;
        try {
            obj = bStore.blobMetadata(containerName, key);
            // Metadata is attached even when null, so the caller gets the values that were
            // compared.
            result.setBlobMetadata(obj);
            cloudStats.incrementHeadCount();
            if (obj == null) {
                result.setReturnCode(ReturnCode.ObjectMissing);
            }
            else if (eTag != null && !eTag.equals(obj.getETag())) {
                result.setReturnCode(ReturnCode.ObjectDamaged);
            }
            else {
                result.setReturnCode(ReturnCode.Success);
            }
        }
        catch (Exception e) {
            result.setReturnCode(handleException(METHOD, e));
        }

        Log.exit(this, METHOD, result.toString());
        return result;
    }


    // This method uses a callable class and throws multiple objects into a list and uses the built in methods
    // for waiting for the results
    @Override
    public ReturnCode deleteObjects(final String containerName, final String[] keys) {
        // Removes the keys in parallel on the shared pool and waits for all of them; a missing
        // container is ignored, and the first other failure found is mapped and returned.
        String METHOD = "deleteObjects";
        ReturnCode rc = ReturnCode.InternalError;

        Log.entry(this, METHOD, "size = " + keys.length);

        try {
            // synchronize thread pool access
            synchronized (THREAD_POOL_LOCK) {
                if (threadPool == null) {
                    // Created once per JVM under the lock and reused by every instance; the shown
                    // code never shuts it down.
                    threadPool = new ThreadPoolExecutor(CORE_THREADS_SIZE, MAX_THREADS_SIZE, KEEP_ALIVE_TIME,
                            TimeUnit.MINUTES, queue, new ThreadPoolExecutor.CallerRunsPolicy());
                    threadPool.allowCoreThreadTimeOut(true);
                }

            }
            // One task per key, so duplicate keys send duplicate removeBlob requests.
            List<Callable<Object>> tasks = new ArrayList<Callable<Object>>();
            for (final String k : keys) {
                Callable<Object> c = new Callable<Object>() {

                    @Override
                    public Object call() throws Exception {

                        bStore.removeBlob(containerName, k);
                        cloudStats.incrementDeleteCount();

                        return null;
                    }
                };

                tasks.add(c);

            }
            // invokeAll blocks until every task has finished; with CallerRunsPolicy, tasks that do
            // not fit in the queue run on this thread instead of being rejected.
            List<Future<Object>> results = threadPool.invokeAll(tasks);
            // Futures are checked in order and the first failure of another kind is thrown, but by
            // then every deletion has already been attempted.
            for (Future<Object> future : results) {
                try {
                    future.get();
                }
                catch (ExecutionException ee) {
                    if (ee.getCause() instanceof ContainerNotFoundException) {
                        // don't throw, just ignore...
                    }
                    else {
                        // Unwraps the cause so handleException sees the underlying jclouds
                        // exception, such as AuthorizationException, rather than the
                        // ExecutionException wrapper.
                        if (ee.getCause() instanceof Exception) {
                            throw (Exception) ee.getCause();
                        }
                        else
                            throw ee;
                    }
                }

            }
            rc = ReturnCode.Success;
        }
        catch (Exception e) {
            // Under CallerRunsPolicy the executor rejects tasks only once it has been shut down.
            if (e instanceof RejectedExecutionException) {
                // only logged; the return code stays InternalError
                Log.exception(this, METHOD, e);
            }
            else {
                rc = handleException(METHOD, containerName, e);
            }
        }

        Log.exit(this, METHOD, rc);
        return rc;
    }


    /*-
     * Returns the names of the blobs in the container (names longer than 100
     * characters are left out), followed by the next marker if there are more
     * results, and finally the return code value.
     */
    @Override
    public String[] sortedListOfObjects(final String containerName, final String initialMarker) {
        String METHOD = "sortedListOfObjects";
        ReturnCode rc = ReturnCode.InternalError;
        // Sized for one page of up to 9998 names plus the marker and the return code.
        ArrayList<String> objectList = new ArrayList<String>(10000);
        StorageMetadata storageMetadata = null;
        String objectName = "";
        String marker = initialMarker;

        Log.entry(this, METHOD);
        try {

            PageSet<? extends StorageMetadata> results;

            // A null marker lists from the beginning; otherwise listing resumes after the given
            // name.
            if (marker == null) {
                // recursive includes blobs under nested paths, not just the top level.
                results = bStore.list(containerName, ListContainerOptions.Builder.maxResults(LIST_MAX_RESULTS).recursive());
            }
            else {
                results = bStore.list(containerName,
                        ListContainerOptions.Builder.maxResults(LIST_MAX_RESULTS).recursive().afterMarker(marker));
            }
            cloudStats.incrementListCount();
            Iterator<? extends StorageMetadata> listIterator = results.iterator();

            // Read before iterating; a non-null next marker means this page did not reach the end
            // of the container.
            marker = results.getNextMarker();
            Log.trace(this, METHOD, "Finished getting iterator");
            while (listIterator.hasNext()) {
                storageMetadata = listIterator.next();
                // Folders and other non-blob entries are skipped.
                if (storageMetadata.getType() == StorageType.BLOB) {
                    objectName = storageMetadata.getName();
                    // sorted list excludes any entry > 100 characters
                    if (objectName != null && objectName.length() <= 100)
                        objectList.add(objectName);
                }
            }
            // MoreResults if a next marker was returned
            if (marker == null) {
                rc = ReturnCode.Success;
            }
            else {
                rc = ReturnCode.MoreResults;
            }
        }
        catch (Exception e) {

            // Names gathered before the failure stay in the list, and no marker is added since rc
            // is not MoreResults.
            rc = handleException(METHOD, e);

        }

        // Example: a page with blobs a and b and next marker b returns a, b, b, then the
        // MoreResults value, so callers take the second-to-last element as the next marker.
        if (rc == ReturnCode.MoreResults) {
            // MoreData we were in the middle of a List
            objectList.add(marker);
        }

        // Return code appended to the list
        objectList.add("" + rc.getValue());
        Log.exit(this, METHOD, rc);

        return objectList.toArray(new String[objectList.size()]);

    }


    /*
     * Override returning a specific context builder - Test can override to mock
     * context builder
     */
    protected ContextBuilder getContextBuilder(final String name) {
        return ContextBuilder.newBuilder(name);
    }


    private ReturnCode handleException(final String method, final Exception e) {
        // Used where no container is known; the protocol branch then skips its container check.
        return handleException(method, null, e);
    }


    /**
     * Tests the exception's own type in order and returns on the first match; only the
     * HttpResponseException branch looks at the cause and the response.
     */
    private ReturnCode handleException(final String method, final String containerName, final Throwable e) {
        Log.trace(this, method, e.toString());

        ReturnCode rc = ReturnCode.InternalError;

        if (e instanceof AuthorizationException) {
            return ReturnCode.HTTP_Unauthorized;
        }
        else if (e instanceof URISyntaxException) {
            return ReturnCode.BadCloudLocation;
        }

        else if (e instanceof CreationException) {
            return ReturnCode.InjectorCreationError;
        }

        else if (e instanceof NoSuchElementException) {
            return ReturnCode.HTTP_CredentialError;
        }

        else if (e instanceof UncheckedExecutionException) {
            Log.exception(this, method, e);
            Log.ffdc(this, method, e.getMessage());
            return ReturnCode.BadCloudLocation;
        }
        else if (e instanceof ContainerNotFoundException) {
            return ReturnCode.ContainerNotFoundException;
        }

        else if (e instanceof HttpResponseException) {
            HttpResponseException hre = (HttpResponseException) e;

            // Timeouts and other socket errors both map to ConnectException_LostConnection and
            // differ only in what is logged.
            if (hre.getCause() instanceof SocketTimeoutException) {
                Log.trace(this, method, "SocketTimeoutException with " + containerName);
                Log.ffdc(this, method, "SocketTimeoutException: " + hre.getCause().getMessage());
                return ReturnCode.ConnectException_LostConnection;
            }
            else if (hre.getCause() instanceof SocketException) {
                Log.exception(this, method, hre);
                if (hre.getResponse() != null) {
                    Log.trace(this, method, "Socket Exception status code: " + hre.getResponse().getStatusCode());
                }
                Log.trace(this, method, "Socket Exception content: " + hre.getContent());
                Log.ffdc(this, method, "SocketException: " + hre.getCause().getMessage());
                return ReturnCode.ConnectException_LostConnection;
            }
            else if (hre.getCause() instanceof ProtocolException) {
                Log.exception(this, method, hre);
                if (hre.getResponse() != null) {
                    Log.trace(this, method, "Protocol Exception status code: " + hre.getResponse().getStatusCode());
                }
                Log.trace(this, method, "Protocol Exception content: " + hre.getContent());
                Log.ffdc(this, method, "Protocol Exception: " + hre.getCause().getMessage());

                // One extra existence request separates a missing container from other protocol
                // errors; with no container name, ProtocolException_NoContainer is returned at
                // once.
                try {
                    if (!(containerName == null || containerName.isEmpty())) {
                        if (!bStore.containerExists(containerName)) {
                            return ReturnCode.ContainerNotFoundException;
                        }
                    }
                }
                // Will pick up cases where we couldn't check for some reason
                catch (Exception e2) {
                    Log.ffdc(this, method, "When checking if container exists, got: " + e2.getClass().getName() + " -- "
                            + e2.getMessage());
                    // If the check itself fails, the connection is treated as lost.
                    return ReturnCode.ConnectException_LostConnection;
                }
                return ReturnCode.ProtocolException_NoContainer;
            }
            else if (hre.getResponse() != null) {
                int httpStatus = hre.getResponse().getStatusCode();
                Log.trace(this, method, "HTTP status code: " + httpStatus);
                Log.exception(this, method, hre);
                Log.ffdc(this, method, "HTTP " + httpStatus + " - " + hre.getMessage());
                // Any other error that carries an HTTP response is mapped by its status code
                // through ReturnCode.lookupHTTPStatus.
                return ReturnCode.lookupHTTPStatus(httpStatus);
            }
            else {
                String httpContent = hre.getContent();
                Log.trace(this, method, "HTTP content: " + httpContent);
                Log.trace(this, method, "HTTP Unknown exception: " + hre);
                Log.exception(this, method, hre);
                Log.trace(this, method, "Caused By: " + hre.getCause());
                Log.exception(this, method, hre.getCause());
                Log.ffdc(this, method, "Unhandled HTTP exception: " + hre.getClass().getName() + " message: " + hre.getMessage());
                if (hre.getCause() != null) {
                    Log.ffdc(this, method,
                            "Caused by: " + hre.getCause().getClass().getName() + " message " + hre.getCause().getMessage());
                }
                // Reached when there is no response and the cause is none of the socket or
                // protocol types.
                return ReturnCode.HTTP_Unknown;
            }
        }
        else {
            // Anything unmatched, including a NullPointerException from a null blob store, becomes
            // JVM_InternalError.
            Log.exception(this, method, e);
            rc = ReturnCode.JVM_InternalError;
        }
        return rc;
    }


    @Override
    public CloudStats getStats() {
        return this.cloudStats;
    }

}
