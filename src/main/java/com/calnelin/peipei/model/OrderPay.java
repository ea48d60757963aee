/*
 * An order's number, subject, price and platform, as plain fields.
 */
package com.calnelin.peipei.model;

public class OrderPay {
    public String orderSn;
    public String subject;
    public double price;
    public String platform;
}
