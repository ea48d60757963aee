/*
 * An order's number, its paid flag and a coin count.
 */
package com.calnelin.peipei.model;

public class BeansCoinPayStatus {
    public String orderSn;
    /** 0 unpaid, 1 paid */
    public int payStatus;
    public int beansCoinNum;
}
