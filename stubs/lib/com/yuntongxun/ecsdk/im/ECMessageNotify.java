/*
 * Stand-in for the IM service SDK (com.yuntongxun.ecsdk), which no registry serves: a small
 * in-process service written from the app's calls. See README, "Stand-ins".
 */
package com.yuntongxun.ecsdk.im;

/** A notice about a message (read, withdrawn); the stand-in sends none. */
public class ECMessageNotify {
}
