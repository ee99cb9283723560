/*
 * Status codes for the cloud provider operations, each tied to a fixed integer. Values from 301 to
 * 503 match HTTP statuses, and the rest are the program's own codes. lookupHTTPStatus maps an
 * integer back to its constant, which the retry provider uses to read list results.
 */
package com.syrerio.dsm.cloud.api;

public enum ReturnCode {

        Success(0),
        NotConnected(1),
        NoProviderAPI(10),
        BadCloudLocation(100),
        
        HTTP_MovedPermanently(301),
        HTTP_BadRequest(400),
        HTTP_Unauthorized(401),
        HTTP_Forbidden(403),
        HTTP_NotFound(404),
        HTTP_MethodNotFound(405), // / Indicates that the HTTP method is not supported on the cloud.
        HTTP_NotAcceptable(406),
        HTTP_ProxyAuthenticationRequired(407),
        HTTP_RequestTimeout(408),
        HTTP_Conflict(409),
        HTTP_Gone(410),
        HTTP_LengthRequired(411),
        HTTP_PreconditionFailed(412),
        HTTP_RequestEntityTooLarge(413),
        HTTP_InternalError(500),
        HTTP_CredentialError(501),
        HTTP_503Error(503),
        HTTP_Unknown(1000),
	      ProcessCanceled(1052),
		
        CloudWriteError(2901),
        ContainerNotFoundException(2911),
        MoreResults(2912),
        
        NoCloudContainerTemplate(2913),
        CloudInvalidUrl(2914),
        ObjectDamaged(2916),
        PrefixBasedListingNotSupported(2918),
        ObjectMissing(2921),
        
        ProtocolException_NoContainer(9100),
        ConnectException_LostConnection(9101),
        InjectorCreationError(9102),
        ReadNotAllowed(9200),
        WriteNotAllowed(9201),
        DeleteNotAllowed(9202),
        ListNotAllowed(9203),
        BucketCreationNotAllowed(9204),
        ContainerCreationNotAllowed(9205),
        IllegalArgument(9300),
        BucketNameNotAuthorized(9301),
        BucketNameAvailable(9302),
        InternalError(9991),
        JVM_InternalError(9999),
	;
        
	/**
	 * The code's number, set once by the constructor; no two constants share a value.
	 */
	private int value;

	ReturnCode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Scans every constant, not only the HTTP ones, so 0 gives Success and 2912 gives MoreResults.
	 * Any number without a constant, such as 502, gives HTTP_Unknown.
	 */
	public static ReturnCode lookupHTTPStatus(int value) {
		for (ReturnCode rc : ReturnCode.values()) {
			if (rc.getValue() == value) {
				return rc;
			}
		}
		return ReturnCode.HTTP_Unknown;
	}
}
