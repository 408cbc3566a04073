// Replacement for the LitePal library: the base class of the app's stored beans.
package org.litepal.crud

import org.litepal.LitePal

abstract class LitePalSupport {

    // The row of this object once it is saved or found; 0 before.
    @Transient
    internal var baseObjId: Long = 0

    /** Inserts this object as a new row the first time, and updates its row after that. */
    fun save(): Boolean = LitePal.save(this)
}
