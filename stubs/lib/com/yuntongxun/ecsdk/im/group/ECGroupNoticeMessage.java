/*
 * Stand-in for the IM service SDK (com.yuntongxun.ecsdk), which no registry serves: a small
 * in-process service written from the app's calls. See README, "Stand-ins".
 */
package com.yuntongxun.ecsdk.im.group;

/** A group notice; the stand-in has no groups and sends none. */
public class ECGroupNoticeMessage {
}
