/*
 * The reply's payload sits in DataBean; isShow is an int flag, not a boolean, and screenUrl holds
 * the image address.
 */
package com.prinorix.xintongyun.bean;

/**
 * The splash ad: whether to show it, and its image's address.
 */
public class TcAdsBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int isShow;
        private String screenUrl;

        public int getIsShow() {
            return isShow;
        }

        public String getScreenUrl() {
            return screenUrl;
        }
    }
}
