/*
 * Pairs a start date with an org.json JSONArray of motion entries; clear() nulls both.
 */
package com.melvira.emphealth.datas

import org.json.JSONArray

data class sportListData2 (var startDate: String? = null,
                          var motionInfos: JSONArray? = null){
       fun clear(){
              startDate = null
              motionInfos = null
       }
}
