/*
 * Copies data class instances by reflection: clone rebuilds one through its primary constructor
 * from same-named property values, recursing into data-class-typed arguments, and copyTo writes
 * each declared field into an existing target. Any other receiver passes through unchanged.
 */
package com.melvira.emphealth.util

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor

@Suppress("UNCHECKED_CAST")
fun <T : Any> T.clone(): T {
    val klass = this::class
    if (!klass.isData) return this

    val copyFun = klass.primaryConstructor!!
    // first throws if a constructor parameter has no member property with the same name.
    return copyFun.callBy(copyFun.parameters.map { cp ->
        cp to (klass.memberProperties.first { mp ->
            mp.name == cp.name
        } as KProperty1<T, *>).get(this).let {
            // Nested data class values are cloned as well
            if ((cp.type.classifier as? KClass<*>)?.isData == true) (it)?.clone() else it
        }
    }.toMap()) as T
}

infix inline fun <T : Any> T.copyTo(target: T) {
    val klass = this::class
    if (!klass.isData)  return
    this.javaClass.declaredFields.forEach {
        it.isAccessible = true
        it.set(target, it.get(this))
    }
}
