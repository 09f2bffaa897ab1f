package com.prinorix.xintongyun.listener;

/**
 * The color arrives as an unparsed string; implementers do the parsing.
 */
public interface SetStatusBarColorListener {
    /**
     * @name onStatusBarListener(String color)
     * @description 设置状态栏颜色
     * @params [color] 颜色
     */
    void onStatusBarListener(String color);
}
