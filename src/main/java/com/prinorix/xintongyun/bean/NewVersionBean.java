/*
 * Carries one version string, which only reflective parsing can fill.
 */
package com.prinorix.xintongyun.bean;

/**
 * The version of the page bundle the server holds.
 */
public class NewVersionBean {
    private String version;

    public String getVersion() {
        return version;
    }
}
