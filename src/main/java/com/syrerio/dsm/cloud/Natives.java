package com.syrerio.dsm.cloud;

/**
 * Calls into the host, the native server that embeds this JVM and registers these methods. This
 * code loads no library of its own.
 */
public class Natives {

	/**
	 * @param ctlAddress the address of the host's control block for the upload
	 * @return true when the host has canceled the upload
	 */
	public static native boolean tsmNativeIsUploadCanceled(long ctlAddress);
}
