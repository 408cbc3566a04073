package com.melvira.emphealth.util

import android.view.View

object layoutUtil{
    fun setViewLayoutHeight(view: View, nHeight:Int){
        val lp = view.layoutParams
        // Params are reassigned only when the height actually changes.
        if (lp.height != nHeight){
            lp.height = nHeight
            view.layoutParams = lp
        }
    }

    /**
     * Multiplies the current pixel height, so repeated calls compound. A wrap_content or
     * match_parent height starts from the height the view was laid out at.
     */
    fun setViewLayoutHeightx3(view: View){
        val lp = view.layoutParams
        logUtil.show("lp height:${lp.height}")
        lp.height = (if (lp.height < 0) view.height else lp.height) * 3
        view.layoutParams = lp
    }

}
