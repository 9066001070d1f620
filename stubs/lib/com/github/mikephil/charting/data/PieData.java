// Stand-in for MPAndroidChart com.github.mikephil.charting.data.PieData (unserved).
package com.github.mikephil.charting.data;

public class PieData {
    private final PieDataSet dataSet;
    private boolean drawValues = true;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    /** Sum of the entry values above zero. */
    public float getYValueSum() {
        float sum = 0f;
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            sum += Math.max(0f, dataSet.getEntryForIndex(i).getValue());
        }
        return sum;
    }
}
