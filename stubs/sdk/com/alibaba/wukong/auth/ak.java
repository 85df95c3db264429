// Stand-in for the obfuscated crash-reporter configuration class (its SDK is not served by any
// registry); only DoraemonUT.initMotuCrashReporter calls it. Every setter does nothing.
package com.alibaba.wukong.auth;

public class ak {
    public void f(boolean b) { }
    public void g(boolean b) { }
    public void h(boolean b) { }
    public void i(boolean b) { }
    public void j(boolean b) { }
    public void k(boolean b) { }
    public void l(boolean b) { }
}
