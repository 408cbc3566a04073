// Replacement for the author's helper library com.dylan.common: the string test that the app's title bar uses.
package com.dylan.common.data

object StrUtil {
    @JvmStatic
    fun isNotBlank(s: CharSequence?): Boolean = s != null && s.isNotBlank()
}
