/*
 * An entry with an id, a name, a coin count and an icon URL.
 */
package com.calnelin.peipei.model;

public class Flower {
    public int id;
    public String name;
    public int beansCoinNum;
    public String iconUrl;
}
