/*
 * Declares a class with no fields or methods, so instances carry no data.
 */
package com.melvira.emphealth.event

class Section5Changed
