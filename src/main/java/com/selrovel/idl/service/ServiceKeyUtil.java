package com.selrovel.idl.service;

/**
 * RPC URIs are PATH_START + domain + PATH_SEP + method, e.g. "/r/IDLSend/send".
 */
public class ServiceKeyUtil {

    public static final String PATH_START = "/r/";
    public static final String PATH_SEP = "/";
    private static final String SUFFIX = "Service";

    /**
     * The interface name without its "Service" suffix: "IDLSendService" gives "IDLSend".
     */
    public static String getServiceDomainFromClass(String simpleName) {
        if (simpleName.endsWith(SUFFIX) && simpleName.length() > SUFFIX.length()) {
            return simpleName.substring(0, simpleName.length() - SUFFIX.length());
        }
        return simpleName;
    }
}
