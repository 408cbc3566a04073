// Replacement for the author's helper library com.dylan.uiparts: marks a screen's method that handles the outcome of one permission request code.
package com.dylan.uiparts.activity

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class RequestPermissionResult(val requestCode: Int)
