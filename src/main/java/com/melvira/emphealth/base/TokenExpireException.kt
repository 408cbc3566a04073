package com.melvira.emphealth.base

import java.io.IOException

/**
 * Thrown for an HTTP 401 answer. Its message is null, which is how the screens tell an expired
 * login from other errors.
 */
class TokenExpireException : IOException()
