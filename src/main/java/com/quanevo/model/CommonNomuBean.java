package com.quanevo.model;

import lombok.Data;

/**
 * Fields shared by the request and the response.
 */
@Data
public class CommonNomuBean {
    
    private String orderId;
    private String currencyCode;
    private double amount;
    
}
