/*
 * Connects a CloudHandler with the command-line arguments, then takes one object through the whole
 * cycle: create the container, write, read back, audit, list, print the statistics and vendor,
 * delete the object and the container, and close. Each call's integer return code goes through
 * print. No step stops the run on failure, so every later step still runs and reports its own
 * code.
 */
import com.syrerio.dsm.cloud.api.AuditResult;
import com.syrerio.dsm.cloud.api.CloudHandler;
import com.syrerio.dsm.cloud.api.ReturnCode;
import com.syrerio.dsm.cloud.log.SPLogLevel;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Does the host's part, and no more: creates a CloudHandler and runs one object through it.
 *
 * java -cp target/classes:$(cat target/classpath.txt) example/CloudExample.java TYPE URL USER PASSWORD CLOUDPATH
 */
public class CloudExample {

	/**
	 * Prints the call's name and the text ReturnCode.lookupHTTPStatus gives for its code.
	 */
	private static void print(String call, int rc) {
		System.out.println(call + ": " + ReturnCode.lookupHTTPStatus(rc));
	}

	public static void main(String[] args) {
		if (args.length != 5) {
			System.err.println("usage: CloudExample TYPE URL USER PASSWORD CLOUDPATH");
			System.exit(2);
		}
		String type = args[0], url = args[1], user = args[2], password = args[3], path = args[4];
		CloudHandler.setRootLogLevel(SPLogLevel.ERROR.getValue());

		CloudHandler handler = new CloudHandler();
		print("connect", handler.connect(type, url, user, password));
		print("createContainer", handler.createContainer(path));

		ByteBuffer header = ByteBuffer.wrap("header:".getBytes(StandardCharsets.UTF_8));
		ByteBuffer data = ByteBuffer.wrap("Hello from the example".getBytes(StandardCharsets.UTF_8));
		// The read buffer is sized for header and data together, 7 + 22 = 29 bytes, since the
		// object holds the header's bytes before the data's.
		int length = header.limit() + data.limit();
		print("writeObject", handler.writeObject(path, "example-object", header, data, 0));

		ByteBuffer read = ByteBuffer.allocate(length);
		print("readObject", handler.readObject(path, "example-object", read, 0, length));
		System.out.println("  read back: " + StandardCharsets.UTF_8.decode(read));

		AuditResult audit = handler.auditObject(path, "example-object", null);
		print("auditObject", audit.getReturnCode().getValue());

		String[] list = handler.sortedListOfObjects(path, null);
		// The listing's last element is the status code as a decimal string and the names come
		// before it, so copyOf drops that last element.
		print("sortedListOfObjects", Integer.parseInt(list[list.length - 1]));
		System.out.println("  objects: " + Arrays.toString(Arrays.copyOf(list, list.length - 1)));

		System.out.println("getCloudStats: " + Arrays.toString(handler.getCloudStats()));
		System.out.println("getVendorType: " + handler.getVendorType());

		print("deleteObject", handler.deleteObject(path, "example-object", 0));
		print("deleteContainer", handler.deleteContainer(path));
		print("close", handler.close());
		// The providers' worker threads outlive close (ProviderJClouds' delete pool idles for a minute).
		System.exit(0);
	}
}
