/*
 * Maps wheel indexes to a range of integers and their display text; index 0 is minValue.
 */
package com.fentero.datepicker.wheelview.adapter;

import android.content.Context;

/**
 * Numeric wheel adapter: the values min..max, each formatted and followed by the label.
 */
public class NumericWheelAdapter {

    private int minValue;
    private int maxValue;
    private String format;
    private String label = "";

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this(context, minValue, maxValue, null);
    }

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getItemsCount() {
        // Both ends are included: 1 to 12 gives 12 items.
        return maxValue - minValue + 1;
    }

    public String getItemText(int index) {
        int value = minValue + index;
        // E.g. min 1, format "%02d" and label "月": index 2 gives "03月"; without a format the value
        // is plain digits.
        return (format != null ? String.format(format, value) : Integer.toString(value)) + label;
    }
}
