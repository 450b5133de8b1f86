package example;

import com.zoho.instrument.InstrumentManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Embedded Jetty serving the web app of example/hosts/webapp (its WEB-INF/web.xml declares the security
 * filter and AccessLogFilter) at http://127.0.0.1:PORT/demo/ (README, Hosts). Argument: the port (8080).
 * As the application server's instrumentation does, each request runs with an ID (the X-Request-ID header,
 * else a counter), handed to the log client through the InstrumentManager stand-in.
 */
public class JettyHost {

	public static void main(String[] args) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080));
		AtomicLong requests = new AtomicLong();
		HandlerWrapper instrumentation = new HandlerWrapper() {
			@Override
			public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
				String id = request.getHeader("X-Request-ID");
				InstrumentManager.startRequest(id != null ? id : "mi" + requests.incrementAndGet());
				try {
					super.handle(target, base, request, response);
				} finally {
					InstrumentManager.endRequest();
				}
			}
		};
		instrumentation.setHandler(new WebAppContext("example/hosts/webapp", "/demo"));
		server.setHandler(instrumentation);
		server.start();
		server.join();
	}
}
