/*
 * Sends log messages as single UDP datagrams to a fixed host and port. The host is resolved once
 * in the constructor, one unconnected socket serves every send, and close releases that socket.
 */
package com.zoho.logs.logclient;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPMessageForwarder implements MessageForwarder{

	/**
	 * 61440 bytes, which is under the 65507-byte payload limit of an IPv4 UDP datagram.
	 */
	public static final int MAX_LENGTH = 60*1024;
	String host;
	int port;
	InetAddress address;
	DatagramSocket ds;
	
	public UDPMessageForwarder(String host, int port) throws Exception{

		this.host = host;
		this.port = port;

		address = InetAddress.getByName(host);
		ds = new DatagramSocket();
	}

	public int getMaxLength()
	{
		return MAX_LENGTH;
	}

	public void submitMessage(String message) throws Exception
	{
		// Encodes with the platform default charset.
		submitMessage(message.getBytes());
	}

	public void submitMessage(byte[]message ) throws Exception
	{
		int length = message.length;
		// A message longer than the limit is dropped silently, with no exception and no partial
		// send.
		if (length <= MAX_LENGTH)
		{
			DatagramPacket packet = new DatagramPacket(message, 0, length, address, port);
			ds.send(packet);
		}
	}

	public void close()
	{
		ds.close();
	}

}
