/*
 * Shared static session token, user id and job list, with a job-name lookup by id.
 */
package com.bridevio.cover.util;

import com.bridevio.cover.model.Jobs;

import java.util.ArrayList;

/**
 * 全局配置信息
 */
public class AppConfig {
    public static String Token;
    public static String UID;
    
    public static ArrayList<Jobs> mJobData;

    public static String FUNC_FLAG = "app.example";

    /**
     * 获取工作名
     */
    public static String getJobName(String id) {
        String name = "";
        if (mJobData != null) {
            for (int i = 0; i < mJobData.size(); i++) {
                Jobs jb = mJobData.get(i);
                if (id.equals(jb.getId())) {
                    name = jb.getCareer_name();
                    break;
                }
            }
        }
        return name;
    }
}
