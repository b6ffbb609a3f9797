package com.obnomex.paylib.google;

/**
 * Enumeration of the possible response codes that can be returned in a
 * response bundle.
 * 
 */
public enum ResponseCode {
	RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, 
	RESULT_DEVELOPER_ERROR, RESULT_ERROR;

    /**
     * Out-of-range ordinals map to RESULT_ERROR, so unknown codes are treated as errors.
     */
    public static ResponseCode fromOrdinal(int ordinal) {
        ResponseCode[] values = ResponseCode.values();
        return (ordinal >= 0 && ordinal < values.length)
                ? values[ordinal]
                : RESULT_ERROR;
    }
}
