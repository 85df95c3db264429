/*
 * Turns the route lookup body into a DomainList using fastjson, then flattens it into node lists
 * and a default domain name.
 */
package com.selrovel.protocol.schedule;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the route lookup body, JSON such as
 * {"domains":[{"name":"WK","stickyIp":"lws://a:1","ipNodes":["lws://b:1"],"fastIpNodes":[]}]}.
 */
class DomainParser {

    static DomainList parse(String body) {
        return JSON.parseObject(body, DomainList.class);
    }

    /**
     * Sticky node first, then the ip nodes, domain by domain.
     */
    static List<String> getIpList(DomainList list) {
        List<String> ips = new ArrayList<String>();
        if (list != null && list.getDomains() != null) {
            for (DomainList.Domain d : list.getDomains()) {
                if (d.getStickyIp() != null && d.getStickyIp().length() > 0) {
                    ips.add(d.getStickyIp());
                }
                if (d.getIpNodes() != null) {
                    ips.addAll(d.getIpNodes());
                }
            }
        }
        return ips;
    }

    static List<String> getFastIpList(DomainList list) {
        List<String> ips = new ArrayList<String>();
        if (list != null && list.getDomains() != null) {
            // Fast nodes of every domain are joined in domain order; the example gives an empty
            // list.
            for (DomainList.Domain d : list.getDomains()) {
                if (d.getFastIpNodes() != null) {
                    ips.addAll(d.getFastIpNodes());
                }
            }
        }
        return ips;
    }

    static String getDefaultDomain(DomainList list) {
        // Null when there are no domains; otherwise the first domain's name, which is "WK" in the
        // example.
        if (list == null || list.getDomains() == null || list.getDomains().isEmpty()) {
            return null;
        }
        return list.getDomains().get(0).getName();
    }
}
