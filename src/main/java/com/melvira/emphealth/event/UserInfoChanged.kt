package com.melvira.emphealth.event

/**
 * 描述: 当修改用户信息时发出通知
 */
class UserInfoChanged
