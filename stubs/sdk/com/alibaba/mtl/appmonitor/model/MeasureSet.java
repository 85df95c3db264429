// Stand-in for the AppMonitor SDK's MeasureSet, which no registry serves. Keeps nothing.
package com.alibaba.mtl.appmonitor.model;

public class MeasureSet {
    public static MeasureSet create() { return new MeasureSet(); }
    public MeasureSet addMeasure(Measure measure) { return this; }
    public MeasureSet addMeasure(String name) { return this; }
}
