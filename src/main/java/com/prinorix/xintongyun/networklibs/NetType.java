/*
 * Five network kinds, read through the NetWork annotation's netType to decide when a request may
 * run.
 */
package com.prinorix.xintongyun.networklibs;

/**
 * 基础网络类型
 */
public enum NetType {
    /**
     * 任意网络，在wifi和3G/4G情况下均发起网络请求，仅在断网情况下不发起请求
     */
    AUTO,
    /**
     * 仅在wifi下发起网络请求，否则不发起
     */
    WIFI,

    /**
     * 只在3G/4G网络下发起请求
     */
    CMNET,

    /**
     * 只在wap(非wifi)网络下发起请求
     */
    CMWAP,


    NONE
}
