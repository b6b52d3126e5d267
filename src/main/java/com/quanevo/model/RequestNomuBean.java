/*
 * Request data whose type and shopper number insertTransaction stores; Lombok @Data generates the
 * accessors.
 */
package com.quanevo.model;

import lombok.Data;

@Data
public class RequestNomuBean extends CommonNomuBean {
    
    private String trxType;     // Transaction Type
    private int shopperRefNo;   // Shopper Ref No.
    private String redirectURL;
    private String callbackURL;
    
}
