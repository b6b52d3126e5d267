/*
 * Supplies merchant and payment settings read from a properties file at a fixed path. The first
 * getter that finds the Properties object empty loads the file into it, and later getters read
 * from memory. Each getter looks up one key and copies it into its own field. When
 * NomuUtil.isEmpty rejects the value, the getter throws a plain Exception whose message names the
 * setting.
 */
package com.quanevo.common;

import com.quanevo.utils.NomuUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class CommonProperties  {
    
    private static final String PROPERTIES_PATH = "/data/quanevo/";
    private static final String PROPERTIES_FILENAME_DEFAULT = "quanevo.properties";
    
    /**
     * Each getter reads from this object, and it stays empty until a load succeeds; it is per
     * instance, so separate instances each read the file themselves.
     */
    private Properties prop = new Properties();
    private String merchantId;
    private String merchantPassword;
    private String action;
    private String type;
    private String paymentURL;
    private String redirectURL;
    private String signature;
    private String merchantCountryCode;
    
    // Loading properties file
    private Properties getProp() throws IOException {
        
        // The read is triggered by emptiness rather than a loaded flag, so a file with no entries
        // is reread on every getter call, and a missing file fails each call with
        // FileNotFoundException.
        if (prop.isEmpty()) {
            // The location is fixed as /data/quanevo/quanevo.properties, so moving the file
            // needs a code change.
            try (FileInputStream fis = new FileInputStream(PROPERTIES_PATH + PROPERTIES_FILENAME_DEFAULT)) {
                prop.load(fis);
            } catch (FileNotFoundException fe) {
                throw fe;
            } catch (IOException ie) {
                throw ie;
            }
        }
        
        return prop;
    }
    
    public String getMerchantId() throws Exception {
        // The field is reassigned on every call rather than used as a cache; an absent key makes
        // getProperty return null, which then goes through the same isEmpty check.
        merchantId = getProp().getProperty("merchant.id");
        if (NomuUtil.isEmpty(merchantId)) {
            throw new Exception("Merchant ID cannot be empty!");
        }
        return merchantId;
    }
    
    public String getAction() throws Exception {
        action = getProp().getProperty("action");
        if (NomuUtil.isEmpty(action)) {
            throw new Exception("Action is empty!");
        }
        return action;
    }
    
    public String getType() throws Exception {
        type = getProp().getProperty("type");
        if (NomuUtil.isEmpty(type)) {
            throw new Exception("Type is empty!");
        }
        return type;
    }
    
    public String getPaymentURL() throws Exception {
        paymentURL = getProp().getProperty("payment.url");
        if (NomuUtil.isEmpty(paymentURL)) {
            throw new Exception("Payment URL cannot be empty!");
        }
        return paymentURL;
    }
    
    public String getRedirectURL() throws Exception {
        redirectURL = getProp().getProperty("redirect.url");
        if (NomuUtil.isEmpty(redirectURL)) {
            throw new Exception("Redirect URL cannot be empty!");
        }
        return redirectURL;
    }
    
    /**
     * Returned exactly as it sits in the file, with nothing here transforming it.
     */
    public String getMerchantPassword() throws Exception {
        merchantPassword = getProp().getProperty("merchant.password");
        if (NomuUtil.isEmpty(merchantPassword)) {
            throw new Exception("Merchant password cannot be empty!");
        }
        return merchantPassword;
    }
    
    public String getMerchantCountryCode() throws Exception {
        merchantCountryCode = getProp().getProperty("merchant.country.code");
        if (NomuUtil.isEmpty(merchantCountryCode)) {
            throw new Exception("Merchant Country Code cannot be empty!");
        }
        return merchantCountryCode;
    }
    
    /**
     * Read like the other settings, as a fixed value from the file rather than one computed from
     * request data.
     */
    public String getSignature() throws Exception {
        signature = getProp().getProperty("signature");
        if (NomuUtil.isEmpty(signature)) {
            throw new Exception("Signature cannot be empty!");
        }
        return signature;
    }
    
}
