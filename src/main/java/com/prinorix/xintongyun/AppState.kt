/*
 * The two app lifecycle states, each holding its name as a string.
 */
package com.prinorix.xintongyun

enum class AppState(val state: String) {
    Foreground("Foreground"), Background("Background")
}
