/*
 * Stand-in for the IM service SDK (com.yuntongxun.ecsdk), which no registry serves: a small
 * in-process service written from the app's calls. See README, "Stand-ins".
 */
package com.yuntongxun.ecsdk;

public class ECError {
    /** 200 is success. */
    public int errorCode;

    public ECError(int errorCode) {
        this.errorCode = errorCode;
    }
}
