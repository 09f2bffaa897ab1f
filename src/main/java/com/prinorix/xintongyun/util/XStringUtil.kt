/*
 * Extracts one query-parameter value from a URL, returning an empty string when it is absent.
 */
package com.prinorix.xintongyun.util

class XStringUtil {
    companion object {
        fun getParam(url: String, key: String): String {
            if (url.length > 0 && url.contains("?")) {
                val map = mutableMapOf<String, String>()
                // Only text after the first "?" counts, so "a?x=1&y" maps y to "", and a later
                // duplicate key overwrites an earlier one.
                url.split("?")[1].split("&").forEach {
                    val params = it.split("=")
                    map.put(params[0], params.getOrElse(1) { "" })
                }
                return map.get(key) ?: ""
            } else return ""
        }
    }
}
