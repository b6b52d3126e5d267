/*
 * Reads and writes the NOMU_INTERFACE table, one row per order keyed by ORDER_ID.
 * insertTransaction stores the outgoing request, updateStatusByOrderNo records the gateway
 * response, and isTrxValid reads back the IS_VALID flag that the update sets. Every method takes a
 * Connection from the caller and closes only its own statements and result sets, so committing and
 * closing the connection are left to the caller. The update matches only rows still flagged N, so
 * once a success response has marked a row Y, later responses change nothing and return 0.
 */
package com.quanevo.dao;

import com.quanevo.common.CommonConstant;
import com.quanevo.model.RequestNomuBean;
import com.quanevo.model.ResponseNomuBean;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NomuInterface {
    
    // insert QuaneVo request record
    public int insertTransaction(Connection conn, RequestNomuBean bean) throws SQLException {

        int updatedRecords = 0;
        // Advanced after each setter, so the setter order must follow the placeholder order in the
        // column list.
        int paramIndex = 1;
        PreparedStatement sqlStmt = null;
        StringBuilder sb = null;
        
        try {
            
            sb = new StringBuilder();
            sb.append("INSERT INTO NOMU_INTERFACE ");
            sb.append("(ORDER_ID, TRX_TYPE, SHOPPER_REF_NO, CURRENCY, CHARGE_AMT ) ");
            sb.append("VALUES (?,?,?,?,?) ");

            sqlStmt = conn.prepareStatement(sb.toString());
            sqlStmt.setString(paramIndex ++, bean.getOrderId());
            sqlStmt.setString(paramIndex ++, bean.getTrxType());
            sqlStmt.setInt(paramIndex ++, bean.getShopperRefNo());
            sqlStmt.setString(paramIndex ++, bean.getCurrencyCode());
            sqlStmt.setDouble(paramIndex ++, bean.getAmount());

            // Returns the inserted row count, which is 1 when the insert succeeds.
            updatedRecords =sqlStmt.executeUpdate();
            
        } catch (Exception e) {
            // Precise rethrow lets this compile under the throws SQLException clause; only
            // SQLException or unchecked exceptions can reach here.
            throw e;
        } finally {
            if(sqlStmt!=null) sqlStmt.close();
        }
        
        return updatedRecords;
    }
    
    // Callback to update QuaneVo transaction
    public int updateStatusByOrderNo(Connection conn, ResponseNomuBean res) throws SQLException {

        // Returns 0 when no row matches. A database error is printed and goes to the caller.
        int updatedRecords = 0;
        PreparedStatement sqlStmt = null;
        StringBuilder sb = null;

        int paramIndex = 1;
        try {
            
            sb = new StringBuilder();
            sb.append("UPDATE NOMU_INTERFACE SET ");
            sb.append("TRAN_ID=?, STATUS=?, ERROR_CODE=?, ERROR_DESC=?, ");
            // MODIFY_DATETIME takes the database clock, not a value from the response.
            sb.append("IS_VALID=?, PAY_DATE=?, MODIFY_DATETIME=CURRENT TIMESTAMP ");
            sb.append("WHERE ORDER_ID=? AND IS_VALID=? ");
            
            sqlStmt = conn.prepareStatement(sb.toString());
            sqlStmt.setString(paramIndex++, res.getTransactionId());
            sqlStmt.setString(paramIndex++, res.getResponseStatus());
            sqlStmt.setString(paramIndex++, res.getResponseCode());
            sqlStmt.setString(paramIndex++, res.getResponseMessage());
            // A status of "0" maps to Y and any other status, such as "5", maps to N; the
            // comparison ignores case.
            sqlStmt.setString(paramIndex++, res.getResponseStatus().equalsIgnoreCase(CommonConstant.STATUS_SUCCESS) ? CommonConstant.IS_VALID_Y : CommonConstant.IS_VALID_N );
            if (res.getResponseUpdateTime()!=null) {
                // Only the calendar date is kept, and the time of day in the response is dropped.
                sqlStmt.setDate(paramIndex++, Date.valueOf(res.getResponseUpdateTime().toLocalDate()));
            } else {
                sqlStmt.setNull(paramIndex++, Types.DATE);
            }
            sqlStmt.setString(paramIndex++, res.getOrderId());
            // Limits the update to rows not yet marked valid, which keeps a recorded success from
            // being overwritten.
            sqlStmt.setString(paramIndex++, CommonConstant.IS_VALID_N);
            
            updatedRecords = sqlStmt.executeUpdate();
        } catch (SQLException se) {
            System.out.println("Update STATUS fail for Order No["+ res.getOrderId() +"]");
            se.printStackTrace();
            throw se;
        } finally {
            if(sqlStmt!=null) {
                try {
                    // A failure while closing is ignored so it cannot hide the update result or an
                    // exception already thrown.
                    sqlStmt.close();
                } catch (SQLException se) {}
            }
        }
        
        return updatedRecords;
    }
    
    // Check existing valid transaction or not
    public boolean isTrxValid(Connection conn, String orderId) throws SQLException {

        boolean valid = false;
        PreparedStatement sqlStatement = null;
        ResultSet rs = null;

        try {
            sqlStatement = conn.prepareStatement("SELECT IS_VALID FROM NOMU_INTERFACE WHERE ORDER_ID=? ");
            sqlStatement.setString(1, orderId);
            rs = sqlStatement.executeQuery();

            // Only the first matching row is read, and no matching row leaves the result false.
            if (rs.next()) {
                valid = rs.getObject("IS_VALID").equals(CommonConstant.IS_VALID_Y);
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            if(rs!=null) rs.close();
            if(sqlStatement!=null) sqlStatement.close();
        }

        return valid;
    }

}
