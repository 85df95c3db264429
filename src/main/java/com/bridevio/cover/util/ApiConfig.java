/*
 * Static request endpoints, each built once at class load by appending an "m" query value to
 * BASE_URL, next to two string result codes and an icons field left null.
 */
package com.bridevio.cover.util;

public class ApiConfig {
    public static String NEED_LOGIN = "-1";

    public static String ONSUCESS = "0";

    /**
     * Can be overridden with the cover.api.base system property, which must be set before this
     * class loads: every endpoint below copies the value at that point, and later changes to
     * BASE_URL do not reach them.
     */
    public static String BASE_URL = System.getProperty("cover.api.base", "https://api.app.example/");

    public static String SMS_CODE = BASE_URL + "?m=vcode";

    public static String REGISTER = BASE_URL + "?m=reg";

    public static String LOGIN = BASE_URL + "?m=login";

    public static String LOGIN_AUTO = BASE_URL + "?m=login_auto";

    public static String LOGIN_SHANGHU_LIST = BASE_URL
            + "?m=my_c_business";

    public static String GET_USERINFO = BASE_URL
            + "?m=get_c_info";

    public static String EDIT_INFO = BASE_URL
            + "?m=update_c_info";

    public static String GET_NEW_MESSAGE = BASE_URL
            + "?m=message";

    public static String GET_SYSTEM_MESSAGE = BASE_URL
            + "?m=sysmessagelist";

    public static String GET_REMINE_MESSAGE = BASE_URL
            + "?m=remindmessagelist";

    public static String GET_MESSAGE_DETAILS = BASE_URL
            + "?m=messagedetail";

    public static String BUILD_SHANGHU = BASE_URL
            + "?m=bind_business";

    public static String UNBUILD_SHANGHU = BASE_URL
            + "?m=unbind_business";

    public static String JOB_LIST = BASE_URL + "?m=career_list";

    /**
     * Uses the same query value as LOGIN_AUTO, so both constants hold an equal URL.
     */
    public static String AUTO_LOGIN = BASE_URL + "?m=login_auto";

    public static String EXIT_LOGIN = BASE_URL + "?m=logout";

    public static String EDIT_PASSWORD = BASE_URL + "?m=update_pwd";

    public static String FIND_PASSWORD = BASE_URL + "?m=findpwd";

    public static String FIND_PUSH = BASE_URL + "?m=baidu_push_code";

    public static String wukongAuth = BASE_URL + "?m=wukong_auth";

    public static String icons = null;
}
