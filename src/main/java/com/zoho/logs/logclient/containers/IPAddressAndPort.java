/*
 * Key that pairs an IP string with a port, with KeyBase's hash and equal both computed from these
 * two fields, so two instances with the same ip and port match each other.
 */
package com.zoho.logs.logclient.containers;

import com.zoho.logs.common.util.HashUtil;
import com.zoho.logs.common.wrapper.KeyBase;

public class IPAddressAndPort extends KeyBase {
    public final String ip;
    public final int port;

    @SuppressWarnings("unused")
    private IPAddressAndPort() {
        this(null, 0);
    }

    public IPAddressAndPort(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public int hash() {
        return HashUtil.hash(this.ip, this.port);
    }

    @Override
    public boolean equal(Object obj) {
        if (obj instanceof IPAddressAndPort) {
            IPAddressAndPort o = (IPAddressAndPort) obj;
            // ip is dereferenced here, so comparing from an instance with a null ip, such as one
            // built by the private constructor, throws NullPointerException.
            return ip.equals(o.ip) && port == o.port;
        }
        return false;
    }

    @Override
    public String toString() {
        return "[" + ip + ":" + port + "]";
    }
}
