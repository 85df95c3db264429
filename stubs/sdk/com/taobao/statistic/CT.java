// Stand-in for the UT/TBS SDK's control-type enum (com.taobao.statistic), which no registry serves.
package com.taobao.statistic;

public enum CT {
    Button
}
