/*
 * The avg, max and min Ppg values are all Strings, alongside a List of VoFindPpgGroup.
 */
package com.melvira.emphealth.model

data class HistoryPpgResult(
    val avgPpg: String,
    val maxPpg: String,
    val minPpg: String,
    val voFindPpgGroups: List<VoFindPpgGroup>
)
