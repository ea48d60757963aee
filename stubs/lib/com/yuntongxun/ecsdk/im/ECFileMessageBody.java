/*
 * Stand-in for the IM service SDK (com.yuntongxun.ecsdk), which no registry serves: a small
 * in-process service written from the app's calls. See README, "Stand-ins".
 */
package com.yuntongxun.ecsdk.im;

import com.yuntongxun.ecsdk.ECMessageBody;

public class ECFileMessageBody extends ECMessageBody {
    private String fileName;
    private String fileExt;
    private String localUrl;
    private String remoteUrl;

    @Override
    protected ECMessageBody copy() {
        ECFileMessageBody copy = (ECFileMessageBody) super.copy();
        copy.localUrl = null;
        return copy;
    }

    public void setFileName(String fileName) { this.fileName = fileName; }

    public String getFileExt() { return fileExt; }

    public void setFileExt(String fileExt) { this.fileExt = fileExt; }

    public String getLocalUrl() { return localUrl; }

    public void setLocalUrl(String localUrl) { this.localUrl = localUrl; }

    public String getRemoteUrl() { return remoteUrl; }

    public void setRemoteUrl(String remoteUrl) { this.remoteUrl = remoteUrl; }
}
