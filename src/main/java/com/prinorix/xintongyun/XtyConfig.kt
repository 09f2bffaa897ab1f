/*
 * Shared preference keys, URLs, hosts and integer codes, kept as compile-time constants in an
 * interface companion so any class reads them as XtyConfig.name without an instance. Most entries
 * are string keys whose value equals or echoes the constant's name. The three integer codes are
 * distinct, and SPLASH_WHAT is a separate small number.
 */
package com.prinorix.xintongyun

interface XtyConfig {
    companion object {
        const val localVersion = "localVersion"
        const val h5Version = "h5Version"
        /**
         * A bare host name with no scheme or path.
         */
        const val xtyHost = "mobile.vendor.example" //h5Host
        const val isAgreePrivacy="isAgreePrivacyKey"
        const val privacyAgreement ="http://img.vendor.example/admin/20220527/092935131cf751.pdf"
        const val serviceAgreement = "http://img.vendor.example/admin/20211209/1440073363f5c9.pdf"   //服务协议url地址
        const val SPLASH_WHAT = 3
        /**
         * Values 1000, 1001 and 1002 are distinct, so these request and result codes can't be
         * confused with one another.
         */
        const val request_camera_permission_code: Int = 1000
        const val reInvokeMsgCountRequestCode = 1001
        const val reInvokeMsgCountResultCode = 1002
        const val action_open_QrActivity = "openQrActivity"
        const val pushUrlKey = "openPage"
        const val pushUrlValue = "pushUrlValue"
        const val SET_TEST_SERVER_URL = "test_server_url"
        const val testZipUrl = "testZipUrl"
        const val isNewVersion="isNewVersion"
        const val AppState = "AppState"
        const val H5_URL = "H5_URL"
        const val SEPARATOR = "==="

        const val SCREEN_URL_WITH_DATA = "screenUrlWithData"
        const val AppStateForeground = "AppStateForeground"

    }
}
