/*
 * Holds nested string lists plus min, average and max floats, defaulting to empty or zero.
 */
package com.melvira.emphealth.model

data class HistoryResult(val ecgs: List<List<String>> = emptyList(), val minValue: Float = 0f,
                         val avgValue: Float = 0f, val maxValue: Float = 0f)
