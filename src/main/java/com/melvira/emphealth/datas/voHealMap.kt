/*
 * Four nullable string fields, and clear() sets each one back to its null default.
 */
package com.melvira.emphealth.datas

data class voHealMap (
    var time: String? = null,
    var heart: String? = null,
    var step: String? = null,
    var dis: String? = null,
) {

    fun clear() {
        time = null
        heart = null
        step = null
        dis = null

    }
}
