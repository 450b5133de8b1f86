/*
 * Sends raw byte arrays as UDP datagrams to one fixed host and port. The constructor opens it
 * straight away; open() resolves the host again on each call and creates a socket only when none
 * exists or the old one is closed, so close() followed by open() gives a new socket.
 */
package com.zoho.logs.logclient.v2.target;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SimpleTarget {

    private String host;
    private int port;
    private InetAddress address;
    private DatagramSocket ds;

    public SimpleTarget(String hostStr, int portInt) throws IOException {
        this.host = hostStr;
        this.port = portInt;
        open();
    }

    public void open() throws IOException {
        address = InetAddress.getByName(host);
        if (ds == null || ds.isClosed() == true) {
            ds = new DatagramSocket();
        }
    }

    public void close() throws Exception {
        if (ds != null) {
            ds.close();
        }
    }

    public void send(byte[] bytes) throws IOException {
        // Uses the address resolved by the latest open().
        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, port);
        ds.send(packet);
    }
}
