package example;

import com.zoho.logs.manager.LogManagerServer;
import com.zoho.logs.manager.agent.AgentManager;
import com.zoho.logs.manager.agent.ServiceConfigurationsDataUpdater;
import com.zoho.logs.manager.kafka.CommonMMOrServerConf;
import com.zoho.logs.manager.metrics.MMMetrics;
import com.zoho.logs.manager.util.ServerIdentifier;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The multi-master's part as host of the ingest server (README, "Multi-master host"): the console
 * configuration, the running place, then its Kafka configuration (MultimasterKafkaConf), then
 * LogManagerServer with the same arguments, and the MM metrics logged once a minute.
 */
public class MultiMasterHost {

	private static final Logger LOGGER = Logger.getLogger(MultiMasterHost.class.getName());

	public static void main(String[] args) throws Exception {
		// As an agent loads it for the service "demo": the state file ../logs/serviceconfigurations.json, then
		// getmyconfigurations.zl now (in multi-master mode the updater asks serviceconfigurations.zl instead).
		AgentManager.registerService("demo");
		AgentManager.initAgent();
		ServiceConfigurationsDataUpdater.getInstance().run();
		// The running place alone keeps the agent's Kafka configuration; the host swaps in the multi-master's
		// (MultimasterKafkaConf), which takes over the loaded tables.
		ServerIdentifier.setRunningPlace(ServerIdentifier.RunningPlace.MULTIMASTER);
		CommonMMOrServerConf.setLogServerOrMMImplementationForKafka();
		LogManagerServer.main(args);
		Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(
				() -> LOGGER.log(Level.INFO, "MM stats {0}", new Object[] { MMMetrics.getCurrentMMStats() }), 1, 1, TimeUnit.MINUTES);
	}
}
