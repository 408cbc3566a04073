/*
 * Names the two outcomes, success or failure, that an animation can show.
 */
package com.melvira.emphealth.views

enum class AnimationType

{
    SUCCESSFUL,
    FAILED,
}
