/*
 * Drives NomuService and NomuInterface against an in-memory Derby table, after copying the bundled
 * settings file to the fixed path that the tests edit. All tests share one static connection and
 * that file, so each test uses its own order IDs, T1 to T6, and any test that edits the file
 * restores it. order places a fixed request, callback rebuilds a gateway post from encoded field
 * text, and row fetches an order's stored row. Expected signatures are the SHA-512 hex of the
 * sorted, encoded field text with KEY appended.
 */
package com.quanevo.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanevo.common.CommonConstant;
import com.quanevo.dao.NomuInterface;
import com.quanevo.model.RequestNomuBean;
import com.quanevo.model.ResponseNomuBean;

import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The library's calls as a merchant's page makes them, on embedded Derby with the shipped schema
 * and the shipped settings written to /data/quanevo/quanevo.properties.
 */
class NomuServiceTest {

    /**
     * This absolute path must be writable. setUp overwrites any file already there.
     */
    static final Path SETTINGS = Path.of("/data/quanevo/quanevo.properties");
    /**
     * This must equal the signature value in the bundled settings file, or every expected
     * signature below will differ.
     */
    static final String KEY = "TestSignatureKey"; // signature in the shipped settings
    /**
     * The connection stays open for all tests, so rows from earlier tests remain visible to later
     * ones.
     */
    static Connection conn;

    @BeforeAll
    static void setUp() throws Exception {
        Files.createDirectories(SETTINGS.getParent());
        Files.copy(NomuServiceTest.class.getResourceAsStream("/quanevo.properties"), SETTINGS,
                StandardCopyOption.REPLACE_EXISTING);
        // The database name differs from the example's, so the two never share a table.
        conn = DriverManager.getConnection("jdbc:derby:memory:nomutest;create=true");
        conn.createStatement().execute(new String(
                NomuServiceTest.class.getResourceAsStream("/nomu_interface.sql").readAllBytes(),
                StandardCharsets.UTF_8));
    }

    /**
     * HexFormat writes lower-case hex with two digits per byte, which keeps leading zeros.
     */
    static String sha512(String text) throws Exception {
        return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Every order is a USD SALE for shopper 1001 with localhost:8080 URLs. The first test expects
     * exactly these values in the signed text.
     */
    static String order(String orderId, double amount) throws Exception {
        RequestNomuBean bean = new RequestNomuBean();
        bean.setOrderId(orderId);
        bean.setAmount(amount);
        bean.setCurrencyCode(CommonConstant.CURRENCY_USD);
        bean.setTrxType("SALE");
        bean.setShopperRefNo(1001);
        bean.setCallbackURL("http://localhost:8080/callback");
        bean.setRedirectURL("http://localhost:8080/callback?allowRedirect=Y");
        return new NomuService().getURL(conn, bean);
    }

    /** Posts the fields of the sorted, encoded text, signed as given, plus any extra field. */
    static ResponseNomuBean callback(String text, String signature, String... extra) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/callback");
        for (String pair : text.split("&")) {
            // The limit of 2 keeps any '=' inside a value. Values are decoded because a servlet
            // request holds decoded parameters, for example %3A becomes ':' and '+' becomes a
            // space.
            String[] field = pair.split("=", 2);
            request.addParameter(field[0], URLDecoder.decode(field[1], StandardCharsets.UTF_8));
        }
        // The signature is added after the signed fields, so it is never part of the text it
        // signs.
        request.addParameter("signature", signature);
        // extra holds name and value pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extra.length; i += 2) {
            request.addParameter(extra[i], extra[i + 1]);
        }
        return new NomuService().updateTransaction(conn, request);
    }

    /**
     * Fails the test if the order has no row. Otherwise it returns the result set positioned on
     * the first row.
     */
    static ResultSet row(String orderId) throws Exception {
        PreparedStatement select = conn.prepareStatement("SELECT * FROM NOMU_INTERFACE WHERE ORDER_ID=?");
        select.setString(1, orderId);
        ResultSet rs = select.executeQuery();
        assertTrue(rs.next());
        return rs;
    }

    @Test
    void getURLRecordsTheOrderAndSignsTheRoundedAmount() throws Exception {
        // Fields are in alphabetical order and URL-encoded. amount=1999 comes from 19.99 times
        // 100, which as a double is 1998.9999999999998, so the library must round rather than
        // truncate.
        String fields = "action=SALE&amount=1999"
                + "&callbackURL=http%3A%2F%2Flocalhost%3A8080%2Fcallback&countryCode=344"
                + "&currencyCode=840&merchantID=000000"
                + "&redirectURL=http%3A%2F%2Flocalhost%3A8080%2Fcallback%3FallowRedirect%3DY"
                + "&transactionUnique=T1&type=1";
        // paymentURL follows the signature and is not part of the signed text.
        assertEquals("http://localhost:8080/redirect?" + fields + "&signature=" + sha512(fields + KEY)
                + "&paymentURL=http://localhost:8080/paymentform/", order("T1", 19.99));

        ResultSet rs = row("T1");
        assertEquals("SALE", rs.getString("TRX_TYPE"));
        assertEquals(1001, rs.getInt("SHOPPER_REF_NO"));
        assertEquals("840", rs.getString("CURRENCY"));
        // The stored charge keeps the unscaled amount.
        assertEquals(19.99, rs.getDouble("CHARGE_AMT"));
        // A new order stays invalid until a successful callback.
        assertEquals("N", rs.getString("IS_VALID"));
    }

    @Test
    void signedCallbackStoresTheResultAndOnlySuccessMakesTheOrderValid() throws Exception {
        order("T2", 19.99);
        String paid = "amount=1999&responseCode=0&responseMessage=AUTHCODE%3A123456&responseStatus=0"
                + "&timestamp=2026-12-16+10%3A20%3A30&transactionID=154863042&transactionUnique=T2";
        // The shopper's return carries allowRedirect, which the signature leaves out.
        assertTrue(callback(paid, sha512(paid + KEY), "allowRedirect", "Y").isValid());
        ResultSet rs = row("T2");
        assertEquals("154863042", rs.getString("TRAN_ID"));
        assertEquals("0", rs.getString("STATUS"));
        assertEquals("0", rs.getString("ERROR_CODE"));
        assertEquals("AUTHCODE:123456", rs.getString("ERROR_DESC"));
        assertEquals("Y", rs.getString("IS_VALID"));
        // PAY_DATE keeps only the date part of the timestamp field.
        assertEquals("2026-12-16", rs.getDate("PAY_DATE").toString());

        String declined = "amount=1999&responseCode=5&responseMessage=DECLINED&responseStatus=2"
                + "&timestamp=2026-12-17+09%3A00%3A00&transactionID=154863043&transactionUnique=T2";
        // Once T2 is valid, a later declined callback still reports valid and leaves the first
        // transaction ID stored.
        assertTrue(callback(declined, sha512(declined + KEY)).isValid());
        assertEquals("154863042", row("T2").getString("TRAN_ID"));

        order("T3", 5);
        // Only transactionUnique contains "T2", so this retargets the declined fields to T3, and
        // the signature is recomputed over the new text.
        String other = declined.replace("T2", "T3");
        ResponseNomuBean bean = callback(other, sha512(other + KEY));
        assertFalse(bean.isValid());
        rs = row("T3");
        // A declined callback still stores its status, but IS_VALID stays N.
        assertEquals("2", rs.getString("STATUS"));
        assertEquals("N", rs.getString("IS_VALID"));
    }

    @Test
    void wronglySignedCallbackIsRefused() throws Exception {
        order("T4", 10);
        String paid = "amount=1000&responseCode=0&responseMessage=AUTHCODE%3A1&responseStatus=0"
                + "&timestamp=2026-12-16+10%3A20%3A30&transactionID=1&transactionUnique=T4";
        // Fields signed with another key get the fixed codes 9999 and 99 with "Invalid Signature".
        ResponseNomuBean bean = callback(paid, sha512(paid + "WrongKey"));
        assertEquals("9999", bean.getResponseCode());
        assertEquals("99", bean.getResponseStatus());
        assertEquals("Invalid Signature", bean.getResponseMessage());
        assertFalse(bean.isValid());
        assertEquals("N", row("T4").getString("IS_VALID"));
        // The order's row is left as it was.
        assertNull(row("T4").getString("STATUS"));
    }

    @Test
    void isTrxValidAnswersAndClosesItsStatement() throws Exception {
        // An unknown order gives false rather than an exception.
        assertFalse(new NomuInterface().isTrxValid(conn, "NO-SUCH-ORDER"));

        order("T6", 1);
        List<Statement> statements = new ArrayList<>();
        // The proxy forwards every call to the real connection and records each Statement it
        // returns, including prepared ones, so the test can check what isTrxValid closed.
        Connection watched = (Connection) Proxy.newProxyInstance(NomuServiceTest.class.getClassLoader(),
                new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                    Object result = method.invoke(conn, args);
                    if (result instanceof Statement) statements.add((Statement) result);
                    return result;
                });
        assertFalse(new NomuInterface().isTrxValid(watched, "T6"));
        // The first statement recorded is the one isTrxValid opened for its query.
        assertTrue(statements.get(0).isClosed());
    }

    @Test
    void emptySettingStopsGetURLWithItsMessage() throws Exception {
        // The original text is kept so the finally block can restore it, because later tests sign
        // with KEY.
        String settings = Files.readString(SETTINGS);
        try {
            // (?m) makes ^ and $ match at each line, so only the signature line is blanked and
            // other settings are kept.
            Files.writeString(SETTINGS, settings.replaceAll("(?m)^signature=.*$", "signature="));
            Exception e = assertThrows(Exception.class, () -> order("T5", 1));
            assertEquals("Signature cannot be empty!", e.getMessage());
        } finally {
            Files.writeString(SETTINGS, settings);
        }
    }
}
