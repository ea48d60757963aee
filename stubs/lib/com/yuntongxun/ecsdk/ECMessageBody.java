/*
 * Stand-in for the IM service SDK (com.yuntongxun.ecsdk), which no registry serves: a small
 * in-process service written from the app's calls. See README, "Stand-ins".
 */
package com.yuntongxun.ecsdk;

public abstract class ECMessageBody implements Cloneable {
    /** What the recipient gets of this body. */
    protected ECMessageBody copy() {
        try {
            return (ECMessageBody) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
