/*
 * Holds SDK constants; each Environment entry carries the string value that getValue returns.
 */
package com.alibaba.wukong;

/**
 * 悟空SDK的常量
 */
public class WKConstants {

    /**
     * 服务环境，参见{@link WKManager#setEnvironment(Environment)}
     */
    public enum Environment {
        /** 线上环境 */
        ONLINE("online");

        private final String value;

        Environment(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
