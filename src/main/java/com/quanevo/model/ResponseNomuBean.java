/*
 * Gateway response read by updateStatusByOrderNo, which stores its status, code, message and
 * transaction ID, and only the date of responseUpdateTime; Lombok generates the accessors.
 */
package com.quanevo.model;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class ResponseNomuBean extends CommonNomuBean {
    
    private String responseCode;
    private String responseStatus;
    private String responseMessage;
    private String transactionId;
    private String authCode;
    private LocalDateTime responseUpdateTime;
    private String xRef;
    private boolean valid;
    
}
