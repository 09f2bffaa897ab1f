/*
 * Callback contract through which a decoded scan result string is delivered.
 */
package com.prinorix.xintongyun.scj

interface OnInfraredDecodeResultListener {

    fun onSuccess(result: String)

}
