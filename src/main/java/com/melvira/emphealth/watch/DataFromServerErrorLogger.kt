/*
 * Error callback that prints the throwable's stack trace and logs its message after a fixed
 * prefix.
 */
package com.melvira.emphealth.watch

import com.melvira.emphealth.util.logUtil

internal object DataFromServerErrorLogger : Function1<Throwable, Unit> {
    override fun invoke(it: Throwable) {
        it.printStackTrace()
        logUtil.show("findMotionById err:" + it.message)
    }
}
