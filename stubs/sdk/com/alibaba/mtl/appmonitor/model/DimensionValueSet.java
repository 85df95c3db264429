// Stand-in for the AppMonitor SDK's DimensionValueSet, which no registry serves. Keeps nothing.
package com.alibaba.mtl.appmonitor.model;

public class DimensionValueSet {
    public static DimensionValueSet create() { return new DimensionValueSet(); }
    public DimensionValueSet setValue(String name, String value) { return this; }
}
