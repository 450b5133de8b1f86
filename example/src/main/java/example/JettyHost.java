package example;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Embedded Jetty serving the web app of example/hosts/webapp (its WEB-INF/web.xml declares the security
 * filter and AccessLogFilter) at http://127.0.0.1:PORT/demo/ (README, Hosts). Argument: the port (8080).
 */
public class JettyHost {

	public static void main(String[] args) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080));
		server.setHandler(new WebAppContext("example/hosts/webapp", "/demo"));
		server.start();
		server.join();
	}
}
