package example;

import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.json.ZLMap;

import java.util.Collections;

/**
 * The host's part of the log client: events of two log types through LogAPI.log, and a counter
 * through LogAPI.metricCount (sent as "metricbeat" events every 5 minutes). The agent starts on the
 * first call and reads example/logging.properties. Argument: minutes to run (default 10).
 */
public class LogApiExample {

	public static void main(String[] args) throws Exception {
		long end = System.currentTimeMillis() + (args.length > 0 ? Long.parseLong(args[0]) : 10) * 60_000;
		for (int n = 1; System.currentTimeMillis() < end; n++) {
			ZLMap order = new ZLMap();
			order.put("message", "order placed");
			order.put("order_id", n);
			order.put("amount", 12.5 * n);
			order.put("paid", n % 2 == 0);
			if (n == 1) {
				// Over every transport's limit, so the agent shortens it (_zl_tag truncated_log).
				order.put("attachment", new String(new char[300_000]).replace('\0', 'x'));
			}
			LogAPI.log("application", order);

			ZLMap access = new ZLMap();
			access.put("request_uri", "/orders/" + n);
			access.put("method", "POST");
			access.put("status", 200);
			access.put("time_taken", 15L + n);
			LogAPI.log("access", access);

			LogAPI.metricCount(Collections.singletonMap("name", "orders_placed"), 1);
			System.out.println("logged order " + n);
			Thread.sleep(10_000);
		}
		System.exit(0);
	}
}
