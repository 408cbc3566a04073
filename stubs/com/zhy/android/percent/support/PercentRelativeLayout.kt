// Replacement for the percent-support-extends library: the RelativeLayout that the app's layouts name (they set no percent attributes).
package com.zhy.android.percent.support

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

class PercentRelativeLayout(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs)
