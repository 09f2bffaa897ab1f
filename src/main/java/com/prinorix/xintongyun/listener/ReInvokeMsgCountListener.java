package com.prinorix.xintongyun.listener;

/**
 * The badge count is passed as a String, like MessageExtrasBean.msgCount.
 */
public interface ReInvokeMsgCountListener {
    /**
     * @name reInvokeMsgCount()
     * @params [msgCount  msg 角标数字, isRead 是否隐藏]
     */
    void reInvokeMsgCount(String msgCount, boolean isRead);
}
