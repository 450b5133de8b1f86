package com.zoho.logs.common.util;

import com.sun.tools.attach.VirtualMachine;

import java.net.MalformedURLException;

import javax.management.remote.JMXServiceURL;

/**
 * JMX service URLs for a local JVM (by pid, through the attach API) or a remote RMI connector.
 */
public class JMXConnectionUtil {

	private static final String LOCAL_CONNECTOR_ADDRESS = "com.sun.management.jmxremote.localConnectorAddress";

	/**
	 * Attaches to the JVM with the given pid and returns its local connector address, starting the
	 * local management agent there if it is not running yet.
	 */
	public static JMXServiceURL extractJMXServiceURL(String pid) throws Exception {
		VirtualMachine vm = VirtualMachine.attach(pid);
		try {
			String address = vm.getAgentProperties().getProperty(LOCAL_CONNECTOR_ADDRESS);
			if (address == null) {
				address = vm.startLocalManagementAgent();
			}
			return new JMXServiceURL(address);
		} finally {
			vm.detach();
		}
	}

	public static JMXServiceURL extractJMXServiceURL(String host, int port) throws MalformedURLException {
		return new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
	}
}
