package com.syrerio.dsm.cloud.api;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.syrerio.dsm.cloud.demote.SPContainerHandler;
import com.syrerio.dsm.cloud.log.Log;
import com.syrerio.dsm.cloud.log.SPLogLevel;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

/**
 * Cloud Handler - performs all of the operations that are specific to a Cloud Provider.<br>
 * The handler determines which type of provider has been requested and creates an appropriate
 * AbstractCloudProvider.<br>
 * After an instance has been created, the connect() method must be called to enable operations on the provider.<br>
 *
 */
public class CloudHandler {
	/**
	 * Counts constructed handlers minus those finalized, so it tracks handlers not yet garbage
	 * collected, not handlers in use.
	 */
	private static AtomicInteger cloudHandlerCount = new AtomicInteger();

	private AbstractCloudProvider provider = null;
	private AtomicBoolean isConnected = new AtomicBoolean(false);
	/**
	 * Serializes replacing the provider in connect and verifyCredentials with closing it in close,
	 * so none of them acts on a provider another is swapping.
	 */
	private Object CONNECT_DISCONNECT_LOCK = new Object();

	private static TimerTask task = new TimerTask() {
		public void run() {
			// Figures are in bytes; used is heap held by objects, e.g. 512 MB total with 200 MB
			// free gives 312 MB used.
			long total = Runtime.getRuntime().totalMemory();
			long max = Runtime.getRuntime().maxMemory();
			long free = Runtime.getRuntime().freeMemory();
			long used = total - free;
			Log.trace(this, "run", "Memory update: %d bytes total, %d bytes max, %d bytes free, %d bytes used.", total, max, free, used);
		}
	};

	static {
		// Set at class load, before any provider is built, so crypto set up later in the process
		// can read it.
		System.setProperty("com.ibm.crypto.provider.doAESInHardware", "true");
		// Runs the memory trace at once and then every 120 000 ms (two minutes); nothing here
		// cancels the timer, so it and the thread below are daemons that do not hold the JVM
		// open at shutdown.
		new Timer(true).schedule(task, 0, 120 * 1000);
		// Started once per class load, not once per handler.
		Thread containerHandler = new Thread(new SPContainerHandler());
		containerHandler.setDaemon(true);
		containerHandler.start();
	}

	/**
	 * Default constructor
	 *
	 */
	public CloudHandler() {
		final String METHOD = "<init>";

		// The constructor builds no provider; connect or verifyCredentials must run before any
		// provider operation.
		int count = cloudHandlerCount.incrementAndGet();
		Log.entry(this, METHOD, "CloudHandler created; count %d", count);

		Log.exit(this, METHOD);
	}

	/**
	 * Logs the garbage collection of a handler and the number of handlers that remain.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Decremented only when the collector finalizes a handler, so the logged count can lag
		// behind handlers no longer referenced.
		Log.trace(this, "finalize", "GC a CloudHandler; remain %d", cloudHandlerCount.decrementAndGet());
	}

	/**
	 * Verify credentials supplied to the Cloud Provider. The applicable provider is determined by the cloudType
	 * 
	 * @param cloudType This is the type of cloud provider
	 * @param cloudUrl This is the URL of the provider. Multiple, piped | parameters can be supplied
	 * @param userName This is the Cloud Provider-specific userName 
	 * @param password This is the Cloud Provider-specific password
	 * @param serverBucketName This is the server bucket to verify
	 * @param action Action to validate
	 * @return Success if the credentials are valid. Otherwise an error code such as NotConnected or InternalError
	 */
	public int verifyCredentials(String cloudType, String cloudUrl, String userName, String password, String serverBucketName, int action) {		
		final String METHOD = "verifyCredentials";
		final String delimiter = "\\|";
		ReturnCode rc = ReturnCode.Success;

		Log.entry(this, METHOD, " cloudType: " + cloudType + " cloudUrl: " + cloudUrl + " id: " + userName);

		// A null cloudUrl fails here, outside any try, and escapes as NullPointerException. An
		// empty one splits to a single empty entry, which new URL rejects, giving NotConnected.
		String[] urllist = cloudUrl.trim().split(delimiter);
		// Stops probing at the first URL that cannot be reached, so later URLs are not tried.
		for (int i = 0; i < urllist.length && rc == ReturnCode.Success; i++) {
			try {
				URL urlObj = new URL(urllist[i]);
				URLConnection conn = urlObj.openConnection();
				// Only a plain reachability check; no credentials are sent here.
				conn.connect();
				if (conn instanceof HttpURLConnection) {
					((HttpURLConnection) conn).disconnect();
				}
			} catch (Exception e) {
				// The first three are all IOException subtypes, so any I/O failure maps to
				// NotConnected and only other exceptions give InternalError.
				if (e instanceof MalformedURLException || 
					e instanceof SocketTimeoutException || 
					e instanceof ConnectException ||
					e instanceof IOException) {
					rc = ReturnCode.NotConnected;
				} else {
					rc = ReturnCode.InternalError;
				}
			}
		}

		if (rc == ReturnCode.Success) {
			try {
				// BucketNameAvailable counts as a pass, so checking goes on to the next URL; any
				// other code stops the loop and is returned.
				for (int i = 0; i < urllist.length && (rc == ReturnCode.Success || rc == ReturnCode.BucketNameAvailable); i++) {
					synchronized (CONNECT_DISCONNECT_LOCK) {
						// Each URL gets its own parser and provider, so each one is checked
						// against its own endpoint. A connected handler keeps its own provider.
						CloudTypeParser typeParser = new CloudTypeParser(cloudType, urllist[i]);			
						AbstractCloudProvider verifier = typeParser.getProvider();
						if (!isConnected.get()) {
							provider = verifier;
						}

						// A null user name, password or bucket name fails on trim and is returned
						// as InternalError.
						rc = verifier.verifyCredentials(userName.trim(), password.trim(), serverBucketName.trim(), ValidateCloudAction.getAction(action));
					}
				}
			} catch (Exception e) {
				handleException(METHOD, e);
				rc = ReturnCode.InternalError;
			} catch (Throwable t) {
				handleThrowable(METHOD, t);
				rc = ReturnCode.InternalError;
			}
		}

		Log.exit(this, METHOD, rc);
		return rc.getValue();
	}

	/**
	 * Connect to the Cloud Provider. A successful connection must be obtained before the remaining provider operations will function
	 * 
	 * @param cloudType This is the type of cloud provider
	 * @param cloudUrl This is the URL of the provider. Only one cloudUrl is supported in the connect method.
	 * @param userName This is the Cloud Provider-specific userName 
	 * @param password This is the Cloud Provider-specific password
	 * @return Success if the connection was successful. Otherwise an error code such as InternalError.
	 */
	public int connect(String cloudType, String cloudUrl, String userName, String password) {
		final String METHOD = "connect";
		ReturnCode rc = ReturnCode.InternalError;

		Log.entry(this, METHOD, " cloudType: %s cloudUrl: %s id: %s", cloudType, cloudUrl, userName);

		try {
			synchronized (CONNECT_DISCONNECT_LOCK) {
				// Only one URL is accepted; it is not split on the pipe character as in
				// verifyCredentials.
				CloudTypeParser typeParser = new CloudTypeParser(cloudType, cloudUrl.trim());			
				if (provider != null) {
					// The provider being replaced releases its connection first, and the handler
					// is not connected until the new one is.
					provider.close();
					isConnected.set(false);
				}
				provider = typeParser.getProvider();

				rc = provider.connect(userName.trim(), password.trim());

				if (rc == ReturnCode.Success) {
					// Only a Success result marks the handler connected.
					isConnected.set(true);
				}
			}
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			// Rethrowing compiles without a throws clause because the try body throws no checked
			// exceptions, so only unchecked Throwables reach this catch.
			throw t;
		}

		Log.exit(this, METHOD, rc);
		return rc.getValue();
	}

	/**
	 * Test to see if the connection has been achieved
	 * 
	 * @return True if the connection has been achieved and has not been disconnected by calling close(). Otherwise false.
	 */
	public boolean isConnected() {
		return isConnected.get();
	}

	/**
	 * Closes the Storage Provider.
	 * @return Success if the connection was successfully closed. Otherwise NotConnected, or InternalError
	 */
	public int close() {
		final String METHOD = "close";
		ReturnCode rc = ReturnCode.InternalError;

		Log.entry(this, METHOD);

		try {
			synchronized (CONNECT_DISCONNECT_LOCK) {
				try {
					// Checked inside the lock so a concurrent connect cannot change the state
					// between the check and the close.
					checkConnected();
					rc = provider.close();
					// Cleared whenever provider.close returns, whatever code it returns; if close
					// throws, the flag stays set.
					isConnected.set(false);
				} catch (NotConnectedException e) {
					rc = ReturnCode.NotConnected;
				}
			}
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		}

		Log.exit(this, METHOD, rc);
		return rc.getValue();
	}

	/**
	 * Create a container through the connected provider.
	 * 
	 * @param cloudPath The path to the container in the cloud.
	 * @return Success if the container was created. Otherwise NotConnected, InternalError or the provider's error code
	 */
	public int createContainer(String cloudPath) {
		final String METHOD = "createContainer";
		ReturnCode rc = ReturnCode.InternalError;

		Log.entry(this, METHOD);

		try {
			checkConnected();
			rc = provider.createContainer(cloudPath);
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		}

		Log.exit(this, METHOD, rc);
		return rc.getValue();
	}

	private void checkConnected() throws NotConnectedException {
		// Both the flag and a provider are required; connect can assign a provider without setting
		// the flag.
		if (isConnected.get() == false || provider == null) {
			throw new NotConnectedException();
		}
	}

	/**
	 * Checked only so checkConnected can return early to the caller's catch; it is mapped to
	 * NotConnected and never leaves this class.
	 */
	private static class NotConnectedException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Delete a container through the connected provider.
	 * 
	 * @param cloudPath The path to the container in the cloud.
	 * @return Success if the container was successfully deleted. Otherwise NotConnected, InternalError or the provider's error code
	 */
	public int deleteContainer(String cloudPath) {
		final String METHOD = "deleteContainer";
		ReturnCode rc = ReturnCode.InternalError;

		Log.entry(this, METHOD);

		try {
			checkConnected();
			rc = provider.deleteContainer(cloudPath);
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		}

		Log.exit(this, METHOD, rc);
		return rc.getValue();
	}

	/**
	 * Store an object using a header and buffer contained in local memory
	 *
	 * @param cloudPath The path to the bucket in the cloud.
	 * @param objectName The object name within the cloud.
	 * @param header ByteBuffer containing header data which will be added to the object.
	 * @param buffer ByteBuffer containing the object which is to be stored under the object name.
	 * @param storageClass The storage class value to use for the object
	 * @return Success if the object was successfully stored. Otherwise NotConnected, InternalError or the provider's error code.
	 */
	public int writeObject(String cloudPath, String objectName, ByteBuffer header, ByteBuffer buffer, int storageClass) {
		final String METHOD = "writeObject";
		ReturnCode rc = ReturnCode.InternalError;

		Log.entry(this, METHOD, objectName);

		try {
			checkConnected();
			// Any storage class value other than 2 maps to null, which is passed on to the
			// provider as is.
			String sc = CloudStorageClass.getCloudStorageClassBySPValue(storageClass);
			rc = provider.writeObject(cloudPath, objectName, header, buffer, sc);
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		}

		Log.exit(this, METHOD, rc);
		return rc.getValue();
	}

	/**
	 * Store an object from a byte buffer 
	 *
	 * @param cloudPath The path to the bucket in the cloud.
	 * @param objectName The object name within the cloud.
	 * @param buffer ByteBuffer containing the object which is to be stored under the object name
	 * @param storageClass The storage class value to use for the object
	 * @return The UploadResult that gives the status of the write operation.
	 */
	public UploadResult writeBuffer(String cloudPath, String objectName, ByteBuffer buffer, int storageClass) {
		final String METHOD = "writeBuffer";
		UploadResult result = new UploadResult(ReturnCode.InternalError);

		Log.entry(this, METHOD, "%s, %s", cloudPath, objectName);

		try {
			checkConnected();
			String sc = CloudStorageClass.getCloudStorageClassBySPValue(storageClass);
			result = provider.writeBuffer(cloudPath, objectName, buffer, sc);
		} catch (NotConnectedException e) {
			// The default result is reused and only its code changed, so the caller still gets a
			// non-null UploadResult.
			result.setReturnCode(ReturnCode.NotConnected);
		} catch (Exception e) {
			handleException(METHOD, e);
			result.setReturnCode(ReturnCode.InternalError);
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		}

		Log.exit(this, METHOD, "UploadResult = %s", result);
		return result;
	}

	/**
	 * Store an object using a filename.
	 *
	 * @param cloudPath The path to the bucket in the cloud.
	 * @param objectName The object name within the cloud
	 * @param filename The filename of the object to be stored
	 * @param length Indicates how many bytes from the file need to be uploaded
	 * @param headerAddress An address passed on to the provider for the upload
	 * @param storageClass The storage class value to use for the object
	 * @return The UploadResult that gives the status of the write operation
	 */
	public UploadResult uploadFile(String cloudPath, String objectName, String filename, long length, long headerAddress, int storageClass) {
		final String METHOD = "uploadFile";
		UploadResult result = new UploadResult(ReturnCode.InternalError);

		Log.entry(this, METHOD, "%s, %s, %s, %d", cloudPath, objectName, filename, length);

		try {
			checkConnected();
			String sc = CloudStorageClass.getCloudStorageClassBySPValue(storageClass);
			result = provider.uploadFile(cloudPath, objectName, filename, length, headerAddress, sc);
		} catch (NotConnectedException e) {
			result.setReturnCode(ReturnCode.NotConnected);
		} catch (Exception e) {
			handleException(METHOD, e);
			result.setReturnCode(ReturnCode.InternalError);
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		}

		Log.exit(this, METHOD, "UploadResult = %s", result);
		return result;
	}

	/**
	 * Read an object into a previously allocated ByteBuffer.  A range of bytes may be read at a specific offset.
	 *
	 * @param cloudPath The path to the bucket in the cloud.
	 * @param objectName The name of the object within the cloud
	 * @param buffer The byte buffer, already allocated to hold the bytes to be read.
	 * @param offset The offset in the object where the reading should begin 
	 * @param length The length of the buffer that is next to be read
	 * @return Success if the object was successfully read. Otherwise NotConnected, InternalError or the provider's error code.
	 */
	public int readObject(String cloudPath, String objectName, ByteBuffer buffer, long offset, long length) {
		// Defaults updateCntrInfo to false.
		return readObject(cloudPath, objectName, buffer, offset, length, false);
	}

	/**
	 * Read an object into a previously allocated ByteBuffer.  A range of bytes may be read at a specific offset.
	 *
	 * @param cloudPath The path to the bucket in the cloud.
	 * @param objectName The name of the object within the cloud
	 * @param buffer The byte buffer, already allocated to hold the bytes to be read.
	 * @param offset The offset in the object where the reading should begin 
	 * @param length The length of the buffer that is next to be read
	 * @param updateCntrInfo Whether or not to update information of data transfer for the specific container
	 * @return Success if the object was successfully read. Otherwise NotConnected, InternalError or the provider's error code.
	 */
	public int readObject(String cloudPath, String objectName, ByteBuffer buffer, long offset, long length, boolean updateCntrInfo) {
		final String METHOD = "readObject";
		ReturnCode rc = ReturnCode.InternalError;

		Log.entry(this, METHOD, objectName);

		try {
			checkConnected();
			rc = provider.readObject(cloudPath, objectName, buffer, offset, length, updateCntrInfo);
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		}

		Log.exit(this, METHOD, rc);
		return rc.getValue();
	}

	/**
	 * Audit an object using the object name and etag
	 *
	 * @param cloudPath The path to where the object is or should be in the cloud.
	 * @param objectName The name of the object within the cloud
	 * @param heliosETag The ETag that is supposed to identify the object
	 * @return An AuditResult indicating the outcome of the audit
	 */
	public AuditResult auditObject(String cloudPath, String objectName, String heliosETag) {
		final String METHOD = "auditObject";
		AuditResult result = null;

		Log.entry(this, METHOD, objectName);

		try {
			checkConnected();
			result = provider.auditObject(cloudPath, objectName, heliosETag);
		} catch (NotConnectedException e) {
			// Each failure path builds a new AuditResult carrying only the return code.
			result = new AuditResult(ReturnCode.NotConnected);
		} catch (Exception e) {
			handleException(METHOD, e);
			result = new AuditResult(ReturnCode.InternalError);
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		}

		Log.exit(this, METHOD, "rc = " + result.getReturnCode());
		return result;
	}

	public int deleteLargeObjects(String cloudConstruct, String[] objectNames) {
		final String METHOD = "deleteLargeObjects";
		ReturnCode rc = ReturnCode.InternalError;

		// objectNames must not be null; its length is read before the try, so null escapes as
		// NullPointerException.
		Log.entry(this, METHOD, "size = " + objectNames.length);

		try {
			checkConnected();
			rc = provider.deleteLargeObjects(cloudConstruct, objectNames);
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		}

		Log.exit(this, METHOD, rc);
		return rc.getValue();
	}

	/**
	 * Delete an object from the cloud
	 *
	 * @param cloudPath The path to the bucket in the cloud.
	 * @param objectName The name of the object from the cloud
	 * @param minAgeInDays Minimum age in days, passed on to the provider
	 * @return Success if the object was successfully deleted. Otherwise NotConnected, InternalError or the provider's error code.
	 */
	public int deleteObject(String cloudPath, String objectName, int minAgeInDays) {
		// Wraps the single name in a one-element array so all deletes go through one path.
		return deleteObject(cloudPath, new String[] { objectName }, minAgeInDays);
	}

	/**
	 * Delete multiple objects from the cloud
	 *
	 * @param cloudPath The path to the bucket in the cloud.
	 * @param objectsToDelete An array of objects to delete
	 * @return Success if the objects were successfully deleted. Otherwise NotConnected, InternalError or the provider's error code.
	 */
	public int deleteObject(String cloudPath, String[] objectsToDelete) {
		// Passes a minimum age of 0 days.
		return deleteObject(cloudPath, objectsToDelete, 0);
	}

	/**
	 * Delete multiple objects from the cloud
	 *
	 * @param cloudPath The path to the bucket in the cloud.
	 * @param objectsToDelete An array of objects to delete
	 * @param minAgeInDays Minimum age in days, passed on to the provider
	 * @return Success if the objects were successfully deleted. Otherwise NotConnected, InternalError or the provider's error code.
	 */
	public int deleteObject(String cloudPath, String[] objectsToDelete, int minAgeInDays) {
		final String METHOD = "deleteObject";
		ReturnCode rc = ReturnCode.InternalError;

		// objectsToDelete must not be null; its length is read outside the try, so null is not
		// mapped to a return code.
		Log.entry(this, METHOD, "size = " + objectsToDelete.length);

		try {
			checkConnected();
			rc = provider.deleteObjects(cloudPath, objectsToDelete, minAgeInDays);
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		}

		Log.exit(this, METHOD, rc);
		return rc.getValue();
	}

	/**
	 * Retrieve statistical information for cloud operations. The values returned vary depending on the cloud provider type
	 *
	 * @return array of statistics containing information about cloud operations
	 */
	public long[] getCloudStats() {
		// Unlike the other operations, this does not check the connection; it reads whatever
		// provider was last assigned, and gives zeros before there is one.
		return (provider == null ? new CloudStats() : provider.getStats()).toLongArray();
	}

	/**
	 * Retrieves a sorted list of objects from the cloud in the specified cloudPath, starting from the supplied marker.
	 * The last element of the returned array holds the HTTP status of the listing.
	 * 
	 * @param cloudPath The path to the bucket in the cloud.
	 * @param initialMarker This is where the list should begin
	 * @return The list of objects, or null if the listing could not be performed
	 */
	public String[] sortedListOfObjects(String cloudPath, String initialMarker) {
		final String METHOD = "sortedListOfObjects";
		ReturnCode rc = ReturnCode.InternalError;
		String[] resultArray = null;

		Log.entry(this, METHOD);

		try {
			checkConnected();
			// The provider's array carries the HTTP status as its last element, and it is returned
			// with that element included.
			resultArray = provider.sortedListOfObjects(cloudPath, initialMarker);
			if (resultArray.length > 0) {
				// rc is used only for the exit log; callers must read the status from the last
				// element themselves. A non-numeric last element is caught as InternalError, and
				// the array is still returned.
				rc = ReturnCode.lookupHTTPStatus(Integer.parseInt(resultArray[resultArray.length - 1]));
			}
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		}

		Log.exit(this, METHOD, rc);
		// Null when not connected or when the provider call throws; callers must check before
		// indexing.
		return resultArray;
	}

	/**
	 * Returns the parsed type of storage provider
	 * @return the type of the storage provider
	 */
	public String getVendorType() {
		final String METHOD = "getVendorType";
		String type = CloudVendor.Unknown.getDisplayName();

		Log.entry(this, METHOD);

		try {
			// Works without connect; with no provider the Unknown display name is returned.
			if (provider != null) {
				type = provider.getVendorType().getDisplayName();
			}
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		}

		Log.exit(this, METHOD, "type = %s", type);
		return type;
	}

	private void handleException(String method, Exception e) {
		Log.exception(this, method, e);
		Log.ffdc(this, method, "Unhandled Exception " + e.getClass().getName() + " " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()), e);
	}

	private void handleThrowable(String method, Throwable t) {
		Log.exception(this, method, t);
		Log.ffdc(this, method, "Unhandled Throwable " + t.getClass().getName() + " " + t.getMessage(), t);
	}

	/**
	 * Perform clean up actions for cloud library
	 * @return Success 
	 */
	public static int cleanupJVMEnvironment() {
		final Class<CloudHandler> CLASS = CloudHandler.class;
		final String METHOD = "cleanupJVMEnvironment";
		
		try {
			// First make a quick effort to cleanup.
			System.gc();

			// The snapshot is taken once; threads started during the loop are not visited.
			Map<Thread, StackTraceElement[]> threadMap = Thread.getAllStackTraces();
			int countBefore = threadMap.size();
			int countAfter = 0;

			for (Thread t : threadMap.keySet()) {
				traceThreadInfo(t);

				// Forcefully stop the known lingering helper threads
				if ("Keep-Alive-Timer".equals(t.getName()) || "com.google.inject.internal.util.$Finalizer".equals(t.getName())) {
					t.stop();
				}
			}

			Log.trace(CLASS, METHOD, "Checking threads again");
			System.gc();
			threadMap = Thread.getAllStackTraces();
			countAfter = threadMap.size();
			Log.trace(CLASS, METHOD, "Thread count before: " + countBefore + "; and after: " + countAfter);
		} catch (Exception e) {			
			Log.exception(CLASS, METHOD, e);
		}

		// Always reports Success; failures above are only logged.
		return ReturnCode.Success.getValue();
	}


	/**
	 * Utility method to trace work done by a thread
	 * @param t a thread to trace
	 */
	private static void traceThreadInfo(Thread t) {
		final Class<CloudHandler> CLASS = CloudHandler.class;
		final String METHOD = "traceThreadInfo";
		
		final StringBuilder sb = new StringBuilder("\nThread: " + t.getId() + " : " + t.getName() + "\n" +
				"\tstate: " + t.getState() + "\n" +
				"\tisDaemon? " + t.isDaemon() + "\n" +
				"\tStack:");

		for (StackTraceElement e : t.getStackTrace()) {
			sb.append("\t\t" + e + "\n");
		}

		Log.trace(CLASS, METHOD, sb.toString());
	}
	
	/**
	 * Set Log Level. 
	 * When new log messages are written, they are processed according to the level assigned to the class.
	 * 
	 * @param logLevelValue Level to set. Valid values are SPLogLevel.ERROR and SPLogLevel.DEBUG. For all others, the root level is left unchanged.
	 */
	public static void setRootLogLevel(int logLevelValue) {
		final Class<CloudHandler> CLASS = CloudHandler.class;
		final String METHOD = "setRootLogLevel";
		
		Log.entry(CLASS, METHOD, "Setting Logback log level.");

		// The cast requires Logback to be the SLF4J backend; any other binding throws
		// ClassCastException here.
		Logger root = (Logger) LoggerFactory.getLogger( Logger.ROOT_LOGGER_NAME );

		// Only ERROR and DEBUG are applied; any other value leaves the current root level in place
		// and is traced.
		if (logLevelValue == SPLogLevel.ERROR.getValue()){
			root.setLevel( Level.ERROR );
		}else if (logLevelValue == SPLogLevel.DEBUG.getValue()){
			root.setLevel( Level.DEBUG );
		}else{
			Log.trace(CLASS, METHOD, "Unsupported level, code = " + logLevelValue + ".");
		}

		Log.exit(CLASS, METHOD, "Logback level set to " + root.getLevel().levelStr +  ".");
	}

	/**
	 * Initialize an object upload in order to allow it to be uploaded in parts later
	 *
	 * @param cloudPath The path to the bucket in the cloud.
	 * @param objectName The object name within the cloud.
	 * @param storageClass The storage class value to use for the object
	 * @return The UploadResult of preparing the object for a multipart upload.
	 */
	public UploadResult initiatePartUpload(String cloudPath, String objectName, int storageClass) {
		final String METHOD = "initiatePartUpload";
		UploadResult ur = new UploadResult(ReturnCode.InternalError);

		Log.entry(this, METHOD, objectName);

		try {
			checkConnected();
			String sc = CloudStorageClass.getCloudStorageClassBySPValue(storageClass);
			// If this call or the storage class lookup throws, ur keeps its initial InternalError,
			// so the Exception branch need not set it.
			ur = provider.initiateWriteObjectPart(cloudPath, objectName, sc);
		} catch (NotConnectedException e) {
			// Builds a new result here rather than updating the default.
			ur = new UploadResult(ReturnCode.NotConnected);
		} catch (Exception e) {
			handleException(METHOD, e);
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		}

		Log.exit(this, METHOD, ur.getReturnCodeEnum());
		return ur;
	}

	/**
	 * Upload one part of an object from a byte buffer 
	 *
	 * @param cloudPath The path to the bucket in the cloud.
	 * @param objectName The object name within the cloud.
	 * @param buffer ByteBuffer containing the part which is to be stored
	 * @param multipartUploadID The id of the multipart upload
	 * @param partNumber The number of the part
	 * @return The UploadResult that gives the status of the write operation.
	 */
	public UploadResult uploadPart(String cloudPath, String objectName, ByteBuffer buffer, String multipartUploadID, int partNumber) {
		final String METHOD = "uploadPart";
		UploadResult result = new UploadResult(ReturnCode.InternalError);

		Log.entry(this, METHOD, objectName);

		try {
			checkConnected();
			result = provider.writeObjectPart(cloudPath, objectName, multipartUploadID, buffer, partNumber);
		} catch (NotConnectedException e) {
			result.setReturnCode(ReturnCode.NotConnected);
		} catch (Exception e) {
			handleException(METHOD, e);
			result.setReturnCode(ReturnCode.InternalError);
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		}

		Log.exit(this, METHOD, "UploadResult = %s", result);
		return result;
	}

	/**
	 * Complete the upload of the object that was sent in parts.
	 *
	 * @param cloudPath The path to the bucket in the cloud.
	 * @param objectName The object name within the cloud.
	 * @return The UploadResult that gives the status of the write operation.
	 */
	public UploadResult completePartUpload(String cloudPath, String objectName, String uploadID, ArrayList<String> partsList) {
		final String METHOD = "completePartUpload";
		UploadResult result = new UploadResult(ReturnCode.InternalError);

		Log.entry(this, METHOD, objectName);

		try {
			checkConnected();
			result = provider.completeWriteObjectPart(cloudPath, objectName, uploadID, partsList);
		} catch (NotConnectedException e) {
			result.setReturnCode(ReturnCode.NotConnected);
		} catch (Exception e) {
			handleException(METHOD, e);
			result.setReturnCode(ReturnCode.InternalError);
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		}

		Log.exit(this, METHOD, result.getReturnCodeEnum());
		return result;
	}

	/**
	 * Cancel the upload of the object that was sent in parts.
	 *
	 * @param cloudPath The path to the bucket in the cloud.
	 * @param objectName The object name within the cloud.
	 * @return success or failure upon finishing an abort part upload
	 */
	public int abortPartUpload(String cloudPath, String objectName, String uploadID) {
		final String METHOD = "abortPartUpload";
		ReturnCode rc = ReturnCode.InternalError;

		Log.entry(this, METHOD, objectName);

		try {
			checkConnected();
			rc = provider.abortWriteObjectPart(cloudPath, objectName, uploadID);
		} catch (NotConnectedException e) {
			rc = ReturnCode.NotConnected;
		} catch (Exception e) {
			handleException(METHOD, e);
			rc = ReturnCode.InternalError;
		} catch (Throwable t) {
			handleThrowable(METHOD, t);
			throw t;
		}

		Log.exit(this, METHOD, rc);
		return rc.getValue();
	}

}
