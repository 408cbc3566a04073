/*
 * Empty public class in the api package, with no fields or methods.
 */
package com.melvira.emphealth.api;

public class ApiResult2_$$ExternalSynthetic0 {
}
