package com.quanevo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NomuUtilTest {

    @Test
    void hashesAsSha512InLowerCaseHexKeepingLeadingZeros() {
        // FIPS 180-2 test vector for "abc"; its bytes 0a and 0e need their leading zero.
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f",
                NomuUtil.getSHA512SecurePassword("abc"));
    }
}
