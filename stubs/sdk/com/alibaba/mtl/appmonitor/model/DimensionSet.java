// Stand-in for the AppMonitor SDK's DimensionSet, which no registry serves. Keeps nothing.
package com.alibaba.mtl.appmonitor.model;

public class DimensionSet {
    public static DimensionSet create() { return new DimensionSet(); }
    public DimensionSet addDimension(String name) { return this; }
}
