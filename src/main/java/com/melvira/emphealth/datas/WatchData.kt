/*
 * Holds a set of watch readings as mutable nullable properties that all start as null, so null
 * marks a value not yet set. Because it is a data class, its equality and hash follow the current
 * values.
 */
package com.melvira.emphealth.datas

data class WatchData(
       var pulseRate: Int? = null,
       var systolic: Int? = null,
       var diastolic: Int? = null,
       var heartRate: Int? = null,
       var steps: Int? = null,
       var distance: Int? = null,
       var calorie: Int? = null,
       var spo2: Int? = null,
       var longitude: Float? = null,
       var latitude: Float? = null,
       var altitude: Float? = null,
       var pressure: Float? = null,
       var fireware : Int? = null,
       var version : Int? = null,
       var showVersion1 : Int? = null,
       var showVersion2 : Int? = null,
       var showVersion3 : Int? = null,
       var battery : Int? = null,
){
       /**
        * Sets all eighteen properties back to null so the same instance can be reused. Any
        * property added to the constructor must be added here too, or it keeps its old value after
        * a reset.
        */
       fun clear(){
              pulseRate = null
              systolic = null
              diastolic = null
              heartRate = null
              steps = null
              distance = null
              calorie = null
              spo2 = null
              longitude = null
              latitude = null
              altitude = null
              pressure = null
              fireware = null
              version = null
              showVersion1 = null
              showVersion2 = null
              showVersion3 = null
              battery = null
       }
}
