/*
 * Starts an embedded Jetty server with the example web app at /demo, behind a handler that opens
 * and closes an instrumented request around each call. Sends four requests and checks the access
 * logs that reach the host agent. The host and Jetty are started once for the class and stopped in
 * reverse order.
 */
package com.zoho.logs.logclient.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zoho.instrument.InstrumentManager;
import com.zoho.logs.logclient.v2.config.StandInAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Embedded Jetty as the host: the web app of example/hosts/webapp. Needs a JVM of its own. */
public class AccessLogFilterHostTest {

	private static StandInAgent host;
	private static Server jetty;

	@BeforeClass
	public static void start() throws Exception {
		host = StandInAgent.hosts();
		// Port 0 lets the system pick a free port on the loopback address; get reads it back from
		// the first connector.
		jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		// The instrumentation, as example.JettyHost runs it: each request with the ID of its X-Request-ID header.
		HandlerWrapper instrumentation = new HandlerWrapper() {
			@Override
			public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
				// The request is started with the X-Request-ID header and ended in finally, so an
				// exception in the web app still closes it.
				InstrumentManager.startRequest(request.getHeader("X-Request-ID"));
				try {
					super.handle(target, base, request, response);
				} finally {
					InstrumentManager.endRequest();
				}
			}
		};
		instrumentation.setHandler(new WebAppContext(StandInAgent.HOSTS.resolve("webapp").toString(), "/demo"));
		jetty.setHandler(instrumentation);
		jetty.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		host.stop();
	}

	private static HttpURLConnection get(String path) throws Exception {
		int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
		// Each request carries a tenant header, an Authorization value and a request ID made of
		// "mi-" plus the path with its query string.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/demo" + path).openConnection();
		connection.setRequestProperty("X-Tenant", "acme");
		connection.setRequestProperty("Authorization", "secret");
		connection.setRequestProperty("X-Request-ID", "mi-" + path);
		return connection;
	}

	@Test
	public void eachRequestThroughTheSecurityFilterGivesOneAccessLog() throws Exception {
		// The two requests outside /demo/app/ come first; the final assertion expects no access
		// log for either.
		assertEquals(200, get("/public.txt").getResponseCode());
		try (InputStream in = get("/changeLogLevel.lo").getInputStream()) {
			// The changeLogLevel.lo endpoint is expected to answer with a body of "SUCCESS-V2".
			assertEquals("SUCCESS-V2", new String(in.readAllBytes(), "UTF-8").trim());
		}
		assertEquals(200, get("/app/hello.txt?lang=en").getResponseCode());
		assertEquals(404, get("/app/missing.txt").getResponseCode());

		JSONObject hello = host.await("access", log -> log.getString("request_uri").equals("/demo/app/hello.txt"));
		assertEquals(200, hello.getInt("status"));
		assertEquals("GET", hello.getString("method"));
		// The query string lang=en is expected as one params entry, with its name and value split
		// apart.
		assertEquals("lang=en", hello.getJSONArray("params").getJSONObject(0).getString("param_name") + "=" + hello.getJSONArray("params").getJSONObject(0).getString("param_value"));
		// The X-Tenant header value is expected as a field of its own.
		assertEquals("acme", hello.getString("X-Tenant"));
		String headers = hello.getJSONArray("request_headers").toString();
		// Request headers are logged with X-Tenant but without the Authorization value.
		assertTrue(headers, headers.contains("X-Tenant") && !headers.contains("secret"));
		assertTrue(hello.has("time_taken"));
		// req_id carries the X-Request-ID header as sent, path and query included, through the
		// instrumentation's request.
		assertEquals("mi-/app/hello.txt?lang=en", hello.getString("req_id"));
		// A 404 response still yields an access log with that status.
		assertEquals(404, host.await("access", log -> log.getString("request_uri").equals("/demo/app/missing.txt")).getInt("status"));
		// Logged before the others, these would have arrived with them.
		assertNull(host.find("access", log -> !log.getString("request_uri").startsWith("/demo/app/")));
	}
}
