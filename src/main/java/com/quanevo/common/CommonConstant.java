/*
 * Shared string codes: the Y/N validity flags for NOMU_INTERFACE, the success status value and a
 * currency code.
 */
package com.quanevo.common;

public class CommonConstant {
    
    public static final String IS_VALID_Y = "Y";

    public static final String IS_VALID_N = "N";

    // transaction status
    public static final String STATUS_SUCCESS = "0";
    
    // Currency
    public static final String CURRENCY_USD = "840";

}
