// Replacement for the author's helper library com.dylan.uiparts: calls the @ActivityResult methods of an Activity or Fragment for a returned request code.
package com.dylan.uiparts.activity

import android.content.Intent
import java.lang.reflect.InvocationTargetException

object ActivityResultDispatch {
    /**
     * Calls each method of [target] annotated with [requestCode], by its parameters: a method
     * taking (Int, Intent?) gets every result with its code, a method taking () runs for every
     * result, and a method taking (Intent) runs when the result carries data.
     */
    @JvmStatic
    fun onActivityResult(target: Any, requestCode: Int, resultCode: Int, data: Intent?) {
        var type: Class<*>? = target.javaClass
        while (type != null && type != Any::class.java) {
            for (method in type.declaredMethods) {
                if (method.getAnnotation(ActivityResult::class.java)?.requestCode != requestCode) continue
                val params = method.parameterTypes
                val args: Array<Any?> = when {
                    params.size == 2 && (params[0] == Int::class.javaPrimitiveType || params[0] == Int::class.javaObjectType) ->
                        arrayOf(resultCode, data)
                    params.isEmpty() -> arrayOf()
                    params.size == 1 && data != null -> arrayOf(data)
                    else -> continue
                }
                method.isAccessible = true
                try {
                    method.invoke(target, *args)
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
            type = type.superclass
        }
    }
}
