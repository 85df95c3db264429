/*
 * Mutable holder pairing an integer type and a session with JSON data and a flag that starts
 * false.
 */
package com.bridevio.cover.model;

import com.alibaba.wukong.demo.imkit.session.model.Session;

import org.json.JSONObject;

public class DataContent {
    public int type;
    public Session session;
    public JSONObject data;

    public boolean isUmessage = false;
}
