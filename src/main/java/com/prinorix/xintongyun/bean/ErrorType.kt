/*
 * An enum of error kinds; only an unzip failure is defined so far.
 */
package com.prinorix.xintongyun.bean

enum class ErrorType {
    UnZipError//解压失败
}
