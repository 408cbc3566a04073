/*
 * Wraps one file URL string, which defaults to empty when absent.
 */
package com.melvira.emphealth.model

data class UploadResult(val fileUrl: String = "")
