-- NOMU_INTERFACE: one row an order; NomuInterface inserts it and updates it from the callback.
CREATE TABLE NOMU_INTERFACE (
    ORDER_ID        VARCHAR(50),
    TRX_TYPE        VARCHAR(20),
    SHOPPER_REF_NO  INTEGER,
    CURRENCY        VARCHAR(3),
    CHARGE_AMT      DOUBLE,
    TRAN_ID         VARCHAR(50),
    STATUS          VARCHAR(10),
    ERROR_CODE      VARCHAR(10),
    ERROR_DESC      VARCHAR(255),
    IS_VALID        CHAR(1) DEFAULT 'N',
    PAY_DATE        DATE,
    MODIFY_DATETIME TIMESTAMP
)
