// Replacement for the percent-support-extends library: the LinearLayout that the app's layouts name (they set no percent attributes).
package com.zhy.android.percent.support

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class PercentLinearLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs)
