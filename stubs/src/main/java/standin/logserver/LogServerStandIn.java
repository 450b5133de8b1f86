/*
 * Stand-in for the log server and console (not to be had): a small HTTP server and UDP collector on
 * this machine. It serves the agent's dynamic configuration built from a settings file (JSON, see
 * example/logserver-settings.json) and stores every request and datagram it receives under a data
 * directory as <n>-<path>.body (the body as received; for multipart uploads the "file" part) and then
 * <n>-<path>.meta (method, query string, headers, form fields), numbered in arrival order.
 */
package standin.logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class LogServerStandIn {
	private static final Logger LOGGER = Logger.getLogger(LogServerStandIn.class.getName());
	private static final String JSON = "application/json;charset=UTF-8";
	/** Path prefixes of the calls that deliver data; each is stored and answered with SUCCESS (an upload without file content with FAILED). */
	private static final List<String> RECEIVERS = Arrays.asList("httplogapi", "uploadAgent", "uploadFileAgent",
			"updateIncomingRate", "updateThrottlingHistory", "updateTopRateMessages");
	/** Settings keys of a log type that the stand-in turns into other dynamic config fields. */
	private static final List<String> LOG_TYPE_KEYS = Arrays.asList("id", "topic", "partitions", "transport");

	private final Path settingsFile;
	private final JSONObject settings;
	private final Path dataDir;
	private final AtomicInteger counter = new AtomicInteger();
	private String host;
	private HttpServer http;
	private DatagramSocket udp;

	private LogServerStandIn(Path settingsFile, JSONObject settings, Path dataDir) {
		this.settingsFile = settingsFile;
		this.settings = settings;
		this.dataDir = dataDir;
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && args[0].equals("push")) {
			// The console's push after a settings change: the agent then pulls its configuration again.
			new LogServerStandIn(null, read(Paths.get(args[1])), null).push("true");
			return;
		}
		if (args.length != 2) {
			System.err.println("usage: LogServerStandIn <settings.json> <dataDir> | LogServerStandIn push <settings.json>");
			System.exit(2);
		}
		LogServerStandIn server = start(Paths.get(args[0]), Paths.get(args[1]));
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("log server stand-in at " + server.baseUrl() + ", UDP " + server.udpPort() + ", data in " + args[1]);
	}

	/** The settings file is read again for every configuration request, so edits apply at the agent's next refresh. */
	public static LogServerStandIn start(Path settingsFile, Path dataDir) throws IOException {
		return new LogServerStandIn(settingsFile, read(settingsFile), dataDir).open();
	}

	/** The settings object stays live: changes to it apply at the agent's next refresh. Port 0 picks a free port. */
	public static LogServerStandIn start(JSONObject settings, Path dataDir) throws IOException {
		return new LogServerStandIn(null, settings, dataDir).open();
	}

	private LogServerStandIn open() throws IOException {
		Files.createDirectories(dataDir);
		try (Stream<Path> files = Files.list(dataDir)) {
			counter.set((int) files.filter(p -> p.toString().endsWith(".meta")).count());
		}
		host = settings.optString("host", "127.0.0.1");
		InetAddress address = InetAddress.getByName(host);
		udp = new DatagramSocket(new InetSocketAddress(address, settings.getInt("udpPort")));
		http = HttpServer.create(new InetSocketAddress(address, settings.getInt("httpPort")), 0);
		http.createContext("/", this::handle);
		http.start();
		Thread receiver = new Thread(this::receive, "logserver-standin-udp");
		receiver.setDaemon(true);
		receiver.start();
		return this;
	}

	public void stop() {
		http.stop(0);
		udp.close();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int udpPort() {
		return udp.getLocalPort();
	}

	public String baseUrl() {
		return "http://" + host + ":" + httpPort();
	}

	/** The console's push: sends text ("true" or a listener JSON) to the agent's UDP listener (agentPushPort, 6111). */
	public void push(String text) throws IOException {
		byte[] bytes = text.getBytes(UTF_8);
		InetAddress address = InetAddress.getByName(settings().optString("host", "127.0.0.1"));
		try (DatagramSocket socket = new DatagramSocket(0, address)) {
			socket.send(new DatagramPacket(bytes, bytes.length, address, settings().optInt("agentPushPort", 6111)));
		}
	}

	private JSONObject settings() throws IOException {
		return settingsFile == null ? settings : read(settingsFile);
	}

	private static JSONObject read(Path file) throws IOException {
		return new JSONObject(new String(Files.readAllBytes(file), UTF_8));
	}

	private void receive() {
		byte[] buffer = new byte[65536];
		while (!udp.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				udp.receive(packet);
				store("udp", Arrays.copyOf(packet.getData(), packet.getLength()), "from: " + packet.getSocketAddress() + "\n");
			} catch (IOException e) {
				if (!udp.isClosed()) {
					LOGGER.log(Level.WARNING, "UDP receive failed", e);
				}
			}
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring(1);
			String query = exchange.getRequestURI().getRawQuery();
			byte[] body = exchange.getRequestBody().readAllBytes();
			StringBuilder meta = new StringBuilder();
			meta.append("method: ").append(exchange.getRequestMethod()).append('\n');
			meta.append("path: /").append(path).append('\n');
			meta.append("query: ").append(query == null ? "" : query).append('\n');
			meta.append("from: ").append(exchange.getRemoteAddress()).append('\n');
			for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
				for (String value : header.getValue()) {
					meta.append("header.").append(header.getKey()).append(": ").append(value).append('\n');
				}
			}
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			boolean upload = contentType != null && contentType.startsWith("multipart/form-data");
			if (upload) {
				body = fileParts(body, contentType, meta);
			}
			// Stored before the answer, so a client that got its reply finds the files in place.
			store(path, body, meta);
			if (upload && body.length == 0) {
				// Nothing to import: the uploader keeps its file and sends it again.
				send(exchange, 200, "text/plain", "FAILED");
			} else {
				answer(exchange, path, params(query));
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Request failed", e);
			send(exchange, 500, "text/plain", e.toString());
		}
	}

	private void answer(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		JSONObject settings = settings();
		if (path.equals("getAgentDomain.zl")) {
			JSONObject result = new JSONObject().put("validDomain", settings.optString("validDomain", baseUrl()));
			send(exchange, 200, JSON, new JSONObject().put("result", result).toString());
		} else if (path.startsWith("getAgentConfiguration") || path.startsWith("getConfiguration")) {
			if (!settings.getString("project").equals(params.get("appname")) || !settings.getString("service").equals(params.get("service"))) {
				// The agent turns to local logging when the message holds "Invalid service name".
				String message = "Invalid service name " + params.get("service") + " for " + params.get("appname");
				send(exchange, 400, JSON, new JSONObject().put("Message", message).toString());
			} else {
				send(exchange, 200, JSON, dynamicConfig(settings).toString());
			}
		} else if (path.equals("getmyconfigurations.zl")) {
			send(exchange, 200, JSON, settings.getJSONObject("console").getJSONObject("configurations").toString());
		} else if (path.equals("getMyPartition.zl")) {
			JSONObject partition = partition(settings, params.get("appid"), params.get("serviceId"));
			send(exchange, partition == null ? 404 : 200, JSON, String.valueOf(partition));
		} else if (RECEIVERS.stream().anyMatch(path::startsWith)) {
			send(exchange, 200, "text/plain", "SUCCESS");
		} else {
			send(exchange, 404, "text/plain", "Unknown path /" + path);
		}
	}

	/** The JSON that AgentDynamicConfig is read from; every endpoint in it points at this stand-in. */
	private JSONObject dynamicConfig(JSONObject settings) {
		JSONObject logTypes = new JSONObject();
		JSONObject given = settings.getJSONObject("logTypes");
		for (String name : given.keySet()) {
			JSONObject logType = given.getJSONObject(name);
			JSONArray topics = new JSONArray();
			for (int partition = 0; partition < logType.optInt("partitions", 1); partition++) {
				topics.put(new JSONObject().put("topic", logType.optString("topic", name)).put("partition", partition).put("isActive", true));
			}
			JSONObject info = new JSONObject().put("logTypeID", logType.getLong("id")).put("topicInfo", topics);
			if (logType.has("transport")) {
				info.put("logTypeSpecificTransportOverried", logType.getString("transport"));
			}
			for (String key : logType.keySet()) {
				if (!LOG_TYPE_KEYS.contains(key)) {
					info.put(key, logType.get(key));
				}
			}
			logTypes.put(name, info);
		}
		JSONObject self = new JSONObject().put("ip", host).put("port", httpPort());
		JSONObject config = new JSONObject()
				.put("logserverDomain", settings.optString("validDomain", baseUrl()))
				.put("orgName", settings.getString("project"))
				.put("serviceName", settings.getString("service"))
				.put("orgID", settings.getLong("orgID"))
				.put("serviceID", settings.getLong("serviceID"))
				.put("logTypeNameVsLogTypeInfo", logTypes)
				.put("udpServerInfo", new JSONObject().put("ip", host).put("port", udpPort()))
				.put("fileUploadInfo", new JSONArray().put(self))
				.put("consoleInfo", new JSONArray().put(self));
		JSONObject extra = settings.optJSONObject("dynamicConfig");
		if (extra != null) {
			for (String key : extra.keySet()) {
				config.put(key, extra.get(key));
			}
		}
		return config;
	}

	/** The topicPartition of the console service entry with this ORG_ID and SERVICE_ID. */
	private static JSONObject partition(JSONObject settings, String appId, String serviceId) {
		JSONObject configurations = settings.getJSONObject("console").getJSONObject("configurations");
		for (String key : configurations.keySet()) {
			JSONObject service = configurations.optJSONObject(key);
			if (service != null && String.valueOf(service.opt("ORG_ID")).equals(appId) && String.valueOf(service.opt("SERVICE_ID")).equals(serviceId)) {
				return service.optJSONObject("topicPartition");
			}
		}
		return null;
	}

	/** Returns the part named "file" (or any part with a file name); the other parts go to meta as fields. */
	private static byte[] fileParts(byte[] body, String contentType, StringBuilder meta) {
		String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		byte[] file = new byte[0];
		// ISO-8859-1 maps each byte to one char, so the file bytes come back unchanged.
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String head = part.substring(0, split);
			String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
			String name = attribute(head, "name");
			String fileName = attribute(head, "filename");
			if (fileName == null && !"file".equals(name)) {
				meta.append("field.").append(name).append(": ").append(new String(content.getBytes(ISO_8859_1), UTF_8)).append('\n');
			} else {
				meta.append("filename: ").append(fileName).append('\n');
				file = content.getBytes(ISO_8859_1);
			}
		}
		return file;
	}

	private static String attribute(String head, String key) {
		Matcher matcher = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static Map<String, String> params(String rawQuery) {
		Map<String, String> params = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
				}
			}
		}
		return params;
	}

	private void store(String name, byte[] body, CharSequence meta) throws IOException {
		String base = String.format("%06d-%s", counter.incrementAndGet(), name.replaceAll("[^A-Za-z0-9._-]", "_"));
		Files.write(dataDir.resolve(base + ".body"), body);
		// The meta file comes last: once it exists, the body is complete.
		Files.write(dataDir.resolve(base + ".meta"), meta.toString().getBytes(UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
