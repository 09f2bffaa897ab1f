package com.prinorix.xintongyun.bean;

/**
 * An ad of the ads endpoints, which the app doesn't call.
 */
public class AdsBean {
}
