/*
 * An enum of result codes with a single success value, used as the code of KtBaseResultBean.
 */
package com.prinorix.xintongyun.bean

enum class Code {
    Sucess,
}
