// Stand-in for the AppMonitor SDK's MeasureValueSet, which no registry serves. Keeps nothing.
package com.alibaba.mtl.appmonitor.model;

public class MeasureValueSet {
    public static MeasureValueSet create() { return new MeasureValueSet(); }
    public MeasureValueSet setValue(String name, double value) { return this; }
}
