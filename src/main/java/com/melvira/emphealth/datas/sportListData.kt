/*
 * Holds one sport record as mutable nullable properties that default to null, with time kept as a
 * String and the rest as Int. clear() nulls all seven so the instance can be reused.
 */
package com.melvira.emphealth.datas

data class sportListData (var hr: Int? = null,
                          var step: Int? = null,
                          var duration: Int? = null,
                          var time: String? = null,
                          var distance: Int? = null,
                          var speed: Int? = null,
                          var pace: Int? = null,){
       fun clear(){
              hr = null
              step = null
              duration = null
              time = null
              distance = null
              speed = null
              pace = null
       }
}
