package com.melvira.emphealth.util

import android.view.View

object layoutUtil{
    fun setViewLayoutHeight(view: View, nHeight:Int){
        var  lp= view.getLayoutParams()
        // Params are reassigned only when the height actually changes.
        if (lp.height != nHeight){
            lp.height = nHeight
            view.setLayoutParams(lp);
        }
    }

    /**
     * Multiplies the current pixel height, so repeated calls compound. A wrap_content or
     * match_parent height starts from the height the view was laid out at.
     */
    fun setViewLayoutHeightx3(view: View){
        var  lp= view.getLayoutParams()
        logUtil.show("lp height:${lp.height}")
        lp.height = (if (lp.height < 0) view.height else lp.height) * 3
        view.setLayoutParams(lp);
    }

}
