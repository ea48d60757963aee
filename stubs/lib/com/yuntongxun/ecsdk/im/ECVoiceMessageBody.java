/*
 * Stand-in for the IM service SDK (com.yuntongxun.ecsdk), which no registry serves: a small
 * in-process service written from the app's calls. See README, "Stand-ins".
 */
package com.yuntongxun.ecsdk.im;

import java.io.File;

public class ECVoiceMessageBody extends ECFileMessageBody {
    private int duration;
    private long length;

    public ECVoiceMessageBody(File file, int duration) {
        setFileName(file.getName());
        setFileExt(file.getName().substring(file.getName().lastIndexOf('.') + 1));
        setLocalUrl(file.getAbsolutePath());
        this.duration = duration;
    }

    public void setDuration(int duration) { this.duration = duration; }

    public void setLength(long length) { this.length = length; }
}
