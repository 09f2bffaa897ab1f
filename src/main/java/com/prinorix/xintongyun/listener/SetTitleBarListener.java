package com.prinorix.xintongyun.listener;

/**
 * Like the status bar listener, the color is an unparsed string.
 */
public interface SetTitleBarListener {
    /**
     * @name setTitleBarColor(String titleBarColor)
     * @description 设置主页TitleBar 颜色
     * @params [titleBarColor] 颜色
     */
    void setTitleBarColor(String titleBarColor);
}
