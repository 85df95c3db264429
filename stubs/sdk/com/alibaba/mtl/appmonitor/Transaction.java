// Stand-in for the AppMonitor SDK's timing transaction, which no registry serves. Does nothing.
package com.alibaba.mtl.appmonitor;

public class Transaction {
    public void begin(String measure) { }
    public void end(String measure) { }
}
