/*
 * Mutable pair of nullable strings, and clear() resets both to null.
 */
package com.melvira.emphealth.datas

data class voAltitudeItem (
    var dataTime: String? = null,
    var dataValue: String? = null

) {

    fun clear() {

        dataTime = null
        dataValue = null
    }
}
