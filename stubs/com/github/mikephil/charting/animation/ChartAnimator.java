// Replacement for the chart library's animator: the charts' animations just redraw, so it keeps no state; the app only hands it to its renderer.
package com.github.mikephil.charting.animation;

public class ChartAnimator {
}
