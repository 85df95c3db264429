/*
 * Declares a static helper taking a string and returning a JSONObject.
 */
package com.bravirel.publish.utils;

import org.json.JSONObject;

public class NetDataFormat {

    public static JSONObject getJSons(String str){
        return  null;
    }
}
