/*
 * Carries user id, IM id, token and issue time; issuedAt defaults to construction time.
 */
package com.melvira.emphealth.model

import java.util.Date

data class LoginResult(
        //用户id
        val userId: Long = 0L,
        //IM账号
        val imId: Long = 0L,
        //Token
        val token: String = "", //Token
        //发行时间
        val issuedAt: Date = Date())
