/*
 * Holds app-wide static state (access token, passenger flag, page size) plus a helper that parses
 * a string into a JSONObject.
 */
package com.bravirel.publish.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPub {

    /**
     * Access token
     */
    public static String TOKEN = null;

    public static boolean isPassenger = false;

    public static int PAGE_SIZE = 20;

    public static JSONObject getJsonObej(String results) throws JSONException{
        JSONObject object =new JSONObject(results);
        return object;
    }



}
