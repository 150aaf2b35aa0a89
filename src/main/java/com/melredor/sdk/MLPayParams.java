/*
 * A mutable holder that MelreDorPay fills from the server's order reply before passing it to
 * AliSDK.pay; both fields start as null.
 */
package com.melredor.sdk;

/**
 * An order to pay: its id and its extension JSON (sign and amount).
 */
public class MLPayParams {
    private String orderID;
    private String extension;

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
