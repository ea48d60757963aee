/*
 * Pairs an id with a download URL, as plain public fields.
 */
package com.calnelin.peipei.model;

public class AppDownloadResult {
    public int id;
    public String downloadUrl;
}
