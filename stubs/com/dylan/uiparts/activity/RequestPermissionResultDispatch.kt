// Replacement for the author's helper library com.dylan.uiparts: asks for permissions and calls the @RequestPermissionResult methods of an Activity or Fragment with the outcome.
package com.dylan.uiparts.activity

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import java.lang.reflect.InvocationTargetException

/**
 * A method taking () runs only when every permission is granted; a method taking (Boolean) runs
 * always, with whether all were granted. When all are granted already, the methods run at once.
 */
object RequestPermissionResultDispatch {
    @JvmStatic
    fun requestPermissions(activity: Activity, requestCode: Int, vararg permissions: String) {
        request(activity, requestCode, arrayOf(*permissions))
    }

    @JvmStatic
    @JvmName("requestPermissionArray")
    fun requestPermissions(activity: Activity, requestCode: Int, permissions: Array<String>) {
        request(activity, requestCode, permissions)
    }

    @JvmStatic
    fun requestPermissions(fragment: Fragment, requestCode: Int, permissions: Array<String>) {
        if (allGranted(fragment.requireContext(), permissions)) dispatch(fragment, requestCode, true)
        else fragment.requestPermissions(permissions, requestCode)
    }

    @JvmStatic
    fun onRequestPermissionsResult(target: Any, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        dispatch(target, requestCode, grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    private fun request(activity: Activity, requestCode: Int, permissions: Array<String>) {
        if (allGranted(activity, permissions)) dispatch(activity, requestCode, true)
        else ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    private fun allGranted(context: android.content.Context, permissions: Array<String>): Boolean =
            permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    private fun dispatch(target: Any, requestCode: Int, granted: Boolean) {
        var type: Class<*>? = target.javaClass
        while (type != null && type != Any::class.java) {
            for (method in type.declaredMethods) {
                if (method.getAnnotation(RequestPermissionResult::class.java)?.requestCode != requestCode) continue
                val args: Array<Any?> = when (method.parameterTypes.size) {
                    0 -> if (granted) arrayOf() else continue
                    1 -> arrayOf(granted)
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
