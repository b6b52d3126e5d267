/*
 * Runs a small web server, on the port given as the first argument or 8080, with two servlets that
 * share one in-memory Derby connection. The connection gets the schema script before the server
 * starts, because both servlets read and write its table. GET /pay builds a request bean from
 * query parameters and answers with the payment URL from NomuService.getURL. POST /callback hands
 * the whole servlet request to updateTransaction and answers with the resulting bean as text.
 */
package com.quanevo.example;

import com.quanevo.model.RequestNomuBean;
import com.quanevo.service.NomuService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The README's example: a merchant's two pages in embedded Jetty, calling the library, with
 * in-memory Derby standing in for the merchant's database.
 */
public class NomuExample {

    public static void main(String[] args) throws Exception {
        // A non-numeric first argument makes parseInt throw NumberFormatException before anything
        // starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        // create=true makes the in-memory database on first use. It lives only as long as this
        // JVM.
        Connection conn = DriverManager.getConnection("jdbc:derby:memory:nomu;create=true");
        try (InputStream schema = NomuExample.class.getResourceAsStream("/nomu_interface.sql")) {
            // The script's whole text goes to a single execute call.
            conn.createStatement().execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
        }

        ServletContextHandler context = new ServletContextHandler();
        // Asks for the payment URL of an order.
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                RequestNomuBean bean = new RequestNomuBean();
                bean.setOrderId(req.getParameter("orderId"));
                // A missing amount or shopperRefNo makes these parse calls throw outside the try
                // block below, so they are not wrapped as ServletException.
                bean.setAmount(Double.parseDouble(req.getParameter("amount")));
                bean.setCurrencyCode(req.getParameter("currencyCode"));
                bean.setTrxType(req.getParameter("trxType"));
                bean.setShopperRefNo(Integer.parseInt(req.getParameter("shopperRefNo")));
                // Both URLs point back at /callback. Only the shopper's return carries
                // allowRedirect=Y.
                bean.setCallbackURL("http://localhost:" + port + "/callback");
                bean.setRedirectURL("http://localhost:" + port + "/callback?allowRedirect=Y");
                try {
                    answer(resp, new NomuService().getURL(conn, bean));
                } catch (Exception e) {
                    // Wrapping lets a checked exception from the library leave doGet, which may
                    // only throw ServletException or IOException.
                    throw new ServletException(e.getMessage(), e);
                }
            }
        }), "/pay");
        // Takes the gateway's callback, or the shopper's return.
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                try {
                    // Only doPost is overridden, so a GET to /callback gets HttpServlet's default
                    // refusal.
                    answer(resp, new NomuService().updateTransaction(conn, req).toString());
                } catch (Exception e) {
                    throw new ServletException(e.getMessage(), e);
                }
            }
        }), "/callback");

        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        // join blocks main until the server stops, which keeps the JVM and the shared connection
        // alive.
        server.join();
    }

    /**
     * The content type is set before getWriter so the writer uses UTF-8. println adds a line
     * separator after the text.
     */
    static void answer(HttpServletResponse resp, String text) throws IOException {
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().println(text);
    }
}
