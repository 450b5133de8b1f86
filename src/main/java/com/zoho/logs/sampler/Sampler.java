/*
 * Command-line tool that attaches to a JVM over JMX and samples every thread a set number of
 * times, a set number of seconds apart. It then writes a text report to a file, with threads
 * ordered by their CPU share. The arguments are parsed into SamplerArgParser's shared static state
 * before any connection is made. One ThreadInfoBean per thread id keeps the previous CPU times, so
 * each sample after the first yields a percentage for the time since the one before.
 */
package com.zoho.logs.sampler;

import com.zoho.logs.common.date.DateUtil;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class Sampler {
	public static final String SYNTAX = "Sampler -port <port-number> [-host <host-or-ip]| -pid <pid> | -file <file-name>| -interval <sampling-interval>| -count <sampling-count>";

	private static final Logger LOGGER = Logger.getLogger(Sampler.class.getName());

	public static void main(String[] args) throws Exception {

		// The list keeps the order for the report, and the map finds a thread's bean by its id
		// across samples.
		List<ThreadInfoBean> beanList = new ArrayList<ThreadInfoBean>();
		Map<Long,ThreadInfoBean> threadIdBeanMap =  new HashMap<Long,ThreadInfoBean>();
		DataOutputStream out = null;
		try{
			SamplerArgParser argParser = new SamplerArgParser();
			SamplerArgParser.parseArgs(args);
			JMXServiceURL target = argParser.getJMXServiceURL();
			JMXConnector connector = JMXConnectorFactory.connect(target);
			MBeanServerConnection remote = connector.getMBeanServerConnection();

			ThreadMXBean tBean = ManagementFactory.newPlatformMXBeanProxy(
					remote, ManagementFactory.THREAD_MXBEAN_NAME,
					ThreadMXBean.class);

			File file = new File(argParser.getFileName());
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			
			// Converts seconds to milliseconds for Thread.sleep.
			long sampleInterval = argParser.getSamplingInterval()*1000;
			int sampleCount = argParser.getSamplingCount();
			LOGGER.log(Level.INFO, "Sampling Started. SamplingCount:{0} Interval:{1} second(s) File:{2}", new Object[]{sampleCount,argParser.getSamplingInterval(),file.getAbsolutePath()});
			final long startTime = DateUtil.getCurrentTimeMillis();
			long sampleTime = System.nanoTime();
			for(int i=1;i<=sampleCount;i++){
				LOGGER.log(Level.INFO, "Processing Sampling Count:{0}", i);
				// This is the time since the previous sample began, and adding it moves sampleTime
				// to now. On the first pass it is near zero but goes unused, since every bean is
				// new; later it covers the sleep plus the time the previous pass spent collecting.
				long elapsed = System.nanoTime() - sampleTime;
				sampleTime += elapsed;
				// Threads that start after an earlier sample get a fresh bean here, while threads
				// that have ended keep their last values.
				for(long id : tBean.getAllThreadIds()){
					if(threadIdBeanMap.containsKey(id)){
						ThreadInfoBean bean =threadIdBeanMap.get(id); 
						bean.updateCPUUsageTime(tBean.getThreadCpuTime(id), tBean.getThreadUserTime(id), elapsed);
						bean.setThreadInfo(tBean.getThreadInfo(id, 20));
					}else{
						//thread info with up to 20 stack frames
						ThreadInfoBean bean = new ThreadInfoBean(tBean.getThreadInfo(id, 20),tBean.getThreadCpuTime(id), tBean.getThreadUserTime(id));
						threadIdBeanMap.put(id, bean);
						beanList.add(bean);
					}
				}
				if(i!=sampleCount){//last iteration no need to wait
					Thread.sleep(sampleInterval);
				}
			}

			// compareTo orders by descending CPU percentage, so the busiest threads come first.
			Collections.sort(beanList);
			//write bean to file
			for (int i = 0; i < beanList.size(); i++) {
				// writeBytes keeps only the low byte of each char.
				out.writeBytes(beanList.get(i).toString());
			}
			connector.close();
			final long endTime = DateUtil.getCurrentTimeMillis();
			LOGGER.log(Level.INFO, "Sampling process completed in {0} secs", DateUtil.convertMillisToSeconds(endTime-startTime));
		}finally{
			if(out!=null){
				out.close();
			}
		}
	}
}
