/*
 * Builds a signed redirect URL for a hosted payment request, and checks the signature on callback
 * parameters before updating the stored transaction. getURL puts the request fields into a TreeMap
 * so the keys come out in alphabetical order, signs them through getSignature, then appends them
 * and the signature to the configured redirect address and records the transaction through
 * NomuInterface. updateTransaction rebuilds a sorted map from the incoming request parameters and
 * recomputes the signature with the same secret from CommonProperties. Result fields are copied
 * and the database row updated only when that signature matches.
 */
package com.quanevo.service;

import com.quanevo.common.CommonProperties;
import com.quanevo.dao.NomuInterface;
import com.quanevo.model.RequestNomuBean;
import com.quanevo.model.ResponseNomuBean;
import com.quanevo.utils.NomuUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

public class NomuService {
	public NomuService() {}
	
	/**
	 * The URL is fully built before the insert, so an insert that does not affect exactly one row
	 * throws and the built URL is never returned.
	 */
	public String getURL(Connection conn, RequestNomuBean bean) throws Exception {
		StringBuilder url = new StringBuilder();
		NomuInterface db = null;
		// A TreeMap sorts the keys, so the signed string and the query string list the parameters
		// in the same order.
		Map<String, String> paramMap = new TreeMap<String, String>();
		
		try {
			CommonProperties prop = new CommonProperties();
			
			db = new NomuInterface();
			
			paramMap.put("action", prop.getAction());
			// Converts to minor units, and rounding absorbs binary floating error: 12.34 times 100
			// may evaluate just below 1234, and Math.round yields 1234.
			paramMap.put("amount", String.valueOf(Math.round(bean.getAmount()*100)));
			paramMap.put("countryCode", prop.getMerchantCountryCode());
			paramMap.put("currencyCode", bean.getCurrencyCode());
			paramMap.put("merchantID", prop.getMerchantId());
			// Both URLs are encoded before signing, so the signature covers the same encoded text
			// that goes into the query string.
			paramMap.put("callbackURL", URLEncoder.encode(bean.getCallbackURL(),"UTF-8"));
			paramMap.put("redirectURL", URLEncoder.encode(bean.getRedirectURL(),"UTF-8"));
			paramMap.put("transactionUnique", bean.getOrderId());
			paramMap.put("type", prop.getType());
			
			String signature = getSignature(paramMap, prop.getSignature());
			url.append(prop.getRedirectURL()).append("?");
			
			// Each pair ends with an ampersand, which lets the signature pair follow directly.
			paramMap.forEach((k, v) -> url.append(k).append("=").append(v).append("&"));
			
			url.append("signature=").append(signature).append("&");
			url.append("paymentURL=").append(prop.getPaymentURL());
			
			System.out.println("url[" + url + "]");
			
			if (db.insertTransaction(conn, bean) != 1) {
				throw new Exception("Insert Fail. Order ID[" + bean.getOrderId() + "].");
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			throw e;
		}
		
		return url.toString();
	}
	
	/**
	 * Takes an open connection and the callback request, and always returns a bean whose validity
	 * comes from the database, whether or not the signature matched.
	 */
	public ResponseNomuBean updateTransaction(Connection conn, HttpServletRequest request) throws Exception {
		ResponseNomuBean bean = new ResponseNomuBean();
		NomuInterface db = null;
		Map<String, String> paramMap = new TreeMap<String, String>();
		Map<String, String> paramUnencodedMap = new TreeMap<String, String>();
		
		try {
			CommonProperties prop = new CommonProperties();
			
			db = new NomuInterface();
			
			// Only the first value of each parameter is used, stored both URL-encoded and raw.
			request.getParameterMap().forEach((k, v) -> {
				try {
					paramMap.put(k, URLEncoder.encode(request.getParameter(k),"UTF-8"));
					paramUnencodedMap.put(k, request.getParameter(k));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			});
			
			bean.setValid(false);
			
			System.out.println("###################################");
			// The result is discarded; this call only logs the raw key/value pairs next to the
			// encoded ones for comparison.
			getSignature(paramUnencodedMap, prop.getSignature());
			System.out.println("###################################");
			bean.setOrderId(request.getParameter("transactionUnique"));
			
			// Case-insensitive comparison accepts a received hex digest in either upper or lower
			// case.
			if (request.getParameter("signature").equalsIgnoreCase(getSignature(paramMap, prop.getSignature()))) {
				bean.setResponseCode(request.getParameter("responseCode"));
				bean.setResponseStatus(request.getParameter("responseStatus"));
				bean.setResponseMessage(request.getParameter("responseMessage"));
				bean.setTransactionId(request.getParameter("transactionID"));
				bean.setAmount(Double.parseDouble(request.getParameter("amount")));
				bean.setXRef(request.getParameter("xref"));
				// The timestamp must match the pattern, e.g. 2000-01-31 13:05:00, or the parse
				// exception propagates to the caller.
				bean.setResponseUpdateTime(LocalDateTime.parse(request.getParameter("timestamp"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
				bean.setAuthCode(request.getParameter("authorisationCode"));
				
				System.out.println("updated[" + db.updateStatusByOrderNo(conn, bean) + "].");
			} else {
				// Fixed codes mark a signature mismatch, and no database update is made on this
				// path.
				bean.setResponseCode("9999");
				bean.setResponseStatus("99");
				bean.setResponseMessage("Invalid Signature");
			}
			
			bean.setValid(db.isTrxValid(conn, bean.getOrderId()));
		} catch (Exception e) {
			throw e;
		}
		
		return bean;
	}
	
	/**
	 * Joins key=value pairs in map order, skipping allowRedirect and signature, then appends the
	 * key with no separator and hashes the result. For {a=1, b=2} and key K the hashed text is
	 * "a=1&b=2K". Any exception, such as an empty map making the later deleteCharAt index -1, is
	 * caught and null is returned.
	 */
	private String getSignature(Map<String, String> paramMap, String key) {
		String signature = null;
		StringBuilder params = new StringBuilder();
		
		try {
			paramMap.forEach((k, v) -> {
				System.out.println("k[" + k + "]. v[" + paramMap.get(k) + "]");
				
				if (!k.equalsIgnoreCase("allowRedirect") && !k.equalsIgnoreCase("signature")) {
					params.append(k).append("=").append(v).append("&");
				}
			});
			
			// Removes the trailing ampersand so the key directly follows the last value.
			params.deleteCharAt(params.length()-1);
			
			signature = NomuUtil.getSHA512SecurePassword((params.append(key).toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return signature;
	}
}
