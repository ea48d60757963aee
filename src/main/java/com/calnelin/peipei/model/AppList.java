/*
 * One list entry: an id, a name, an icon URL and a description.
 */
package com.calnelin.peipei.model;

public class AppList {
    public int id;
    public String name;
    public String iconUrl;
    public String description;
}
