/*
 * Holds string helpers and a SHA-512 hex digest used when signing payment parameters. main hashes
 * a fixed sample string and prints a reference hex string beneath it, so the two can be compared
 * by eye.
 */
package com.quanevo.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NomuUtil {
	
	/**
	 * Writes two lines to standard output: the computed digest followed by the expected one.
	 */
	public static void main(String[] args) {
		System.out.println(getSHA512SecurePassword("action=SALE&addressCheckPref=not+known%2Cnot+checked%2Cmatched%2Cnot+matched%2Cpartially+matched&amount=1001&amountRetained=0&avscv2CheckEnabled=N&caEnabled=Y&callbackURL=https%3A%2F%2F203.0.113.10%3A9093%2FTestPage%2Fresponse%2FQuaneVoProcesses.jsp&cardCVVMandatory=Y&cardExpiryDate=0123&cardExpiryDateMandatory=Y&cardExpiryMonth=1&cardExpiryYear=23&cardFlags=2031616&cardIssuer=Unknown&cardIssuerCountry=Unknown&cardIssuerCountryCode=XXX&cardNumberMask=**********0294&cardNumberValid=Y&cardScheme=Diners+Club&cardSchemeCode=DI&cardType=Diners+Club&cardTypeCode=DI&cftEnabled=N&countryCode=344&currencyCode=840&currencyExponent=2&currencySymbol=%24&customerName=testing+sample&customerNameMandatory=Y&customerReceiptsRequired=N&cv2CheckPref=not+known%2Cnot+checked%2Cmatched%2Cnot+matched%2Cpartially+matched&displayAmount=USD+10.01&displayCurrency=USD&eReceiptsEnabled=N&formAmountEditable=N&merchantCategoryCode=5399&merchantID=000000&notifyEmailRequired=Y&paymentMethod=card&postcodeCheckPref=not+known%2Cnot+checked%2Cmatched%2Cnot+matched%2Cpartially+matched&processMerchantID=000000&redirectURL=https%3A%2F%2F203.0.113.10%3A9093%2FTestPage%2Fresponse%2FQuaneVoProcesses.jsp%3FallowRedirect%3DY&remoteAddress=203.0.113.10&requestID=62130b507e348&requestMerchantID=000000&responseCode=65566&responseMessage=Invalid+cardnumber&responseStatus=2&riskCheckEnabled=N&rtsEnabled=Y&state=finished&surchargeEnabled=N&threeDSCheckPref=authenticated%2Cattempted+authentication&threeDSEnabled=Y&timestamp=2022-02-21+03%3A47%3A50&transactionID=154863042&transactionUnique=T1000009&type=1&vcsResponseCode=0&vcsResponseMessage=Success+-+no+velocity+check+rules+applied&xref=22022103BT47HL50YY70DDC&wafRequestID=2022-02-21T03%3A47%3A28Z%7C7f08c1aad2%7C203.0.113.10%7Cep4SAWa4W63Eds8x1O2N6Z"));
		System.out.println("089190e353506deab9e63df121b9a8737c53613aeebe4fd6b44f3ffb1375e4e78d24a81082485bfa2719cb69f4909dd85b89f23e74b02723b459e031abab395d");
	}
	
	public NomuUtil() {}
	
	/**
	 * Returns true for null, empty or whitespace-only input, because getTrimStr maps null to an
	 * empty string before the comparison.
	 */
	public static boolean isEmpty(String str){
        if(getTrimStr(str).equalsIgnoreCase("")){
            return true;
        } else {
        	return false;
        }
    }
	
	/**
	 * Null becomes an empty string, so callers can trim without a null check.
	 */
	public static String getTrimStr(String str){
        return str!=null? str.trim(): "";
    }
	
	/**
	 * Hashes the UTF-8 bytes and returns 128 lowercase hex characters for the 64-byte digest. It
	 * returns null if SHA-512 is unavailable, and a null argument throws at getBytes.
	 */
	public static String getSHA512SecurePassword(String passwordToHash) {
        String generatedPassword = null;
        StringBuilder sb = new StringBuilder();
        
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            
            byte[] bytes = md.digest(passwordToHash.getBytes(StandardCharsets.UTF_8));
            //Convert it to hexadecimal format
            
            for (int i =0; i < bytes.length; i++) {
                // Adding 0x100 forces three hex digits so that substring(1) keeps a leading zero:
                // byte 0x0a gives 266, which is "10a", and the method keeps "0a".
                sb.append(Integer.toString((bytes[i] & 0xff ) + 0x100, 16).substring(1));
            }
            
            //Get complete hashed password in hex format
            generatedPassword = sb.toString();
            
            System.out.println("generatedPassword[" + generatedPassword + "]");
        } 
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        
        return generatedPassword;
    }
}
