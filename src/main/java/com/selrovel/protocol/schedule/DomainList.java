/*
 * Plain data holder for a list of domains, each with a name, a sticky IP, ordinary and fast IP
 * node lists and an expiry value. RouteUtils obtains one from DomainParser.parse and reads IP
 * lists and a default domain from it.
 */
package com.selrovel.protocol.schedule;

import java.util.List;

public class DomainList {

    private List<Domain> domains;

    public List<Domain> getDomains() {
        return domains;
    }

    public void setDomains(List<Domain> domains) {
        this.domains = domains;
    }

    static public class Domain {

        private String name;

        private String stickyIp;

        private List<String> ipNodes;
        
        private List<String> fastIpNodes;

        /**
         * Has only a setter, so the expiry can be filled in but not read back through this class.
         */
        private long expire;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getStickyIp() {
            return stickyIp;
        }

        public void setStickyIp(String stickyIp) {
            this.stickyIp = stickyIp;
        }

        public List<String> getIpNodes() {
            return ipNodes;
        }

        public void setIpNodes(List<String> ipNodes) {
            this.ipNodes = ipNodes;
        }
        
        public List<String> getFastIpNodes() {
            return fastIpNodes;
        }

        public void setFastIpNodes(List<String> fastIpNodes) {
            this.fastIpNodes = fastIpNodes;
        }

        public void setExpire(long expire) {
            this.expire = expire;
        }
    }
}
