// Stand-in for the Baidu location SDK's result class (com.baidu.location), which no registry serves.
package com.baidu.location;

public class BDLocation {
    private String mCity;

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }
}
