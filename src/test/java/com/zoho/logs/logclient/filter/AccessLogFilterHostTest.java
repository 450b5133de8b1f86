package com.zoho.logs.logclient.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zoho.logs.logclient.HostTestServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Embedded Jetty as the host: the web app of example/hosts/webapp. Needs a JVM of its own. */
public class AccessLogFilterHostTest {

	private static HostTestServer host;
	private static Server jetty;

	@BeforeClass
	public static void start() throws Exception {
		host = HostTestServer.start();
		jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		jetty.setHandler(new WebAppContext(HostTestServer.HOSTS.resolve("webapp").toString(), "/demo"));
		jetty.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		host.stop();
	}

	private static HttpURLConnection get(String path) throws Exception {
		int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/demo" + path).openConnection();
		connection.setRequestProperty("X-Tenant", "acme");
		connection.setRequestProperty("Authorization", "secret");
		return connection;
	}

	@Test
	public void eachRequestThroughTheSecurityFilterGivesOneAccessLog() throws Exception {
		assertEquals(200, get("/public.txt").getResponseCode());
		try (InputStream in = get("/changeLogLevel.lo").getInputStream()) {
			assertEquals("SUCCESS-V2", new String(in.readAllBytes(), "UTF-8").trim());
		}
		assertEquals(200, get("/app/hello.txt?lang=en").getResponseCode());
		assertEquals(404, get("/app/missing.txt").getResponseCode());

		JSONObject hello = host.await("access", log -> log.getString("request_uri").equals("/demo/app/hello.txt"));
		assertEquals(200, hello.getInt("status"));
		assertEquals("GET", hello.getString("method"));
		assertEquals("lang=en", hello.getJSONArray("params").getJSONObject(0).getString("param_name") + "=" + hello.getJSONArray("params").getJSONObject(0).getString("param_value"));
		assertEquals("acme", hello.getString("X-Tenant"));
		String headers = hello.getJSONArray("request_headers").toString();
		assertTrue(headers, headers.contains("X-Tenant") && !headers.contains("secret"));
		assertTrue(hello.has("time_taken"));
		assertEquals(404, host.await("access", log -> log.getString("request_uri").equals("/demo/app/missing.txt")).getInt("status"));
		// Logged before the others, these would have arrived with them.
		assertNull(host.find("access", log -> !log.getString("request_uri").startsWith("/demo/app/")));
	}
}
