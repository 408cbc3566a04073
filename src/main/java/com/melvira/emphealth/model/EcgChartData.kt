/*
 * Holds a single integer signal value in one immutable field.
 */
package com.melvira.emphealth.model

data class EcgChartData(
    val signal: Int
)
