package com.prinorix.xintongyun.listener;

public interface ReInvokeMsgCountListener {
    /**
     * @name reInvokeMsgCount()
     * @params [url 新页面链接, isNeedReInvokeMsgCount 是否重新统计消息数量]
     */
    void reInvokeMsgCount(String url, boolean isNeedReInvokeMsgCount);
}
