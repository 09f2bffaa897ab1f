/*
 * Plain data holder with four public String fields and no behavior; even the count is a String.
 */
package com.prinorix.xintongyun.jpush;

public class MessageExtrasBean {
    /**
     * 指令
     */
    public String command;
    /**
     * 跳转地址
     */
    public String forwardUrl;
    /**
     * 更新角标数
     */
    public String msgCount;
    /**
     * 短信提示
     */
    public String shortMsg;
}
