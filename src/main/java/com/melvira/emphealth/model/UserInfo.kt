/*
 * Mutable profile record where both ids default to zero while every other field starts null, so a
 * value that was never set stays distinguishable from a real zero or empty value.
 */
package com.melvira.emphealth.model

import java.util.Date

data class UserInfo(
        //自增id
        var userInfoId: Long = 0L,
        //用户id
        var userId: Long = 0L,
        //昵称
        var nickname: String? = null,
        //头像
        var headUrl: String? = null,
        //性别
        var sex: String? = null,
        //生日
        var birth: Date? = null,
        // 身高/cm
        var height: Int? = null,
        //体重/kg
        var weight: Double? = null,
        //收缩压
        var sbp: Int? = null,
        //舒张压
        var dbp: Int? = null)
