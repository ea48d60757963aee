/*
 * One price option: a coin count and what it costs.
 */
package com.calnelin.peipei.model;

public class BeansCoinPrice {
    public int id;
    public int beansCoinNum;
    /** in yuan */
    public double price;
}
