/*
 * Has the same shape as sportListData2, but motionInfos is a Gson JsonArray; clear() nulls both.
 */
package com.melvira.emphealth.datas

import com.google.gson.JsonArray

data class sportListData3 (var startDate: String? = null,
                           var motionInfos: JsonArray? = null,){
       fun clear(){
              startDate = null
              motionInfos = null
       }
}
