// Stand-in for the AppMonitor SDK's Measure, which no registry serves. Keeps nothing.
package com.alibaba.mtl.appmonitor.model;

public class Measure {
    public Measure(String name) { }
}
