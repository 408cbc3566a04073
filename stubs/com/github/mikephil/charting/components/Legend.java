// Replacement for the chart library's legend: the data sets' labels under a chart, each after a square of its colour unless the form is NONE.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendForm {
        NONE,
        SQUARE
    }

    private LegendForm mForm = LegendForm.SQUARE;

    public LegendForm getForm() {
        return mForm;
    }

    public void setForm(LegendForm form) {
        if (form != null) mForm = form;
    }
}
