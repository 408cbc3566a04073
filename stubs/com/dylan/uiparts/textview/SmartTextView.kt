// Replacement for the author's helper library com.dylan.uiparts: the text view of the app's title bar buttons.
package com.dylan.uiparts.textview

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class SmartTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs)
