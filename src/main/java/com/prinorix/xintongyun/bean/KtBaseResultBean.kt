/*
 * An immutable result that pairs a message with a Code; both fields are non-null.
 */
package com.prinorix.xintongyun.bean

class KtBaseResultBean(
    val msg: String,
    val code: Code
) {


}
