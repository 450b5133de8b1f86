/*
 * Parses the sampler's command line into static fields, which the instance getters then return, so
 * parseArgs must run before any getter. The target is given either by -pid or by -host and -port.
 * parseArgs walks the flags, then builds the JMX URL, then checks the file, count and interval.
 * Every error goes through throwSyntaxError, which logs the message and the syntax and then throws
 * IllegalArgumentException.
 */
package com.zoho.logs.sampler;

import com.zoho.logs.common.util.JMXConnectionUtil;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.remote.JMXServiceURL;

public class SamplerArgParser {
	private static final Logger LOGGER = Logger.getLogger(SamplerArgParser.class.getName());
	/**
	 * These fields are static, so all instances share one parse result and a second parse
	 * overwrites it.
	 */
	private static JMXServiceURL jmxURL;
	private static String fileName;
	private static int sampleInterval;
	private static int sampleCount;

	public static void parseArgs(String[] args){
		String host=null;
		int port=0;
		String pid = null;
		for (int i = 0; i < args.length; i++) {
			// Flags match by prefix, so -hostname is read as -host.
			if (args[i].startsWith("-host")) {
				// This conflict is caught whichever of the two flags comes first, because -pid
				// also checks the host and the port.
				if(pid!=null){
					throwSyntaxError("-pid and -host are mutually exclusive");
				}
				i++;
				if (i >= args.length) {
					throwSyntaxError("missing host after -host");
				} else {
					try {
						// Resolving the name rejects a host that cannot be looked up before any
						// connection is tried.
						InetAddress.getByName(args[i]);
						host = args[i];
					} catch (Exception x) {
						throwSyntaxError("bad host after -url: " + x);
					}
				}
			} else if (args[i].startsWith("-port")) {
				if(pid!=null){
					throwSyntaxError("-pid and -port are mutually exclusive");
				}
				i++;
				if (i >= args.length) {
					throwSyntaxError("missing port number after -port");
				} else {
					try {
						port = Integer.parseInt(args[i]);
						// The exception thrown here is itself caught just below, so the error is
						// logged twice and the final message wraps the first one.
						if (port <= 0) {
							throwSyntaxError("bad port number after -port: must be positive");
						}
					} catch (Exception x) {
						throwSyntaxError("bad port number after -port: " + x);
					}
				}
			}else if (args[i].startsWith("-pid")) {
				if(port > 0){
					throwSyntaxError("-port and -pid are mutually exclusive");
				}
				if(host != null){
					throwSyntaxError("-host and -pid are mutually exclusive");
				}
				i++;
				if (i >= args.length) {
					throwSyntaxError("missing pid after -pid");
				} else {
					try {
						pid = args[i];
					} catch (Exception x) {
						throwSyntaxError("bad pid after -pid: " + x);
					}
				}
			}else if(args[i].startsWith("-file")){
				i++;
				if (i >= args.length) {
					throwSyntaxError("missing file after -file");
				} else {
					fileName = args[i];
				}
			}else if(args[i].startsWith("-interval")){
				i++;
				if (i >= args.length) {
					throwSyntaxError("missing interval value after -interval");
				} else {
					try {
						sampleInterval = Integer.parseInt(args[i]);
						if (sampleInterval <= 0) {
							throwSyntaxError("bad interval value after -value: must be positive");
						}
					} catch (Exception x) {
						throwSyntaxError("bad interval value after -interval: " + x);
					}
				}
			}else if(args[i].startsWith("-count")){
				i++;
				if (i >= args.length) {
					throwSyntaxError("missing count value after -count");
				} else {
					try {
						sampleCount = Integer.parseInt(args[i]);
						if (sampleCount <= 0) {
							throwSyntaxError("bad count value after -count: must be positive");
						}
					} catch (Exception x) {
						throwSyntaxError("bad count value after -count: " + x);
					}
				}
			}else {
				throwSyntaxError("Unknown argument: " + args[i]);
			}
		}
		// For example, -port 9010 -file out.txt -interval 5 -count 3 builds a URL from localhost
		// and 9010, and asks for 3 samples taken 5 seconds apart, written to out.txt.
		peformJMXUrlExtraction(host, port, pid);
		performSamplerConstraintChecks();
	}
	

	private static void peformJMXUrlExtraction(String host, int port, String pid) {
		// A port takes precedence, and localhost is used when no host was given.
		if(port > 0){
			if(host == null){
				host="localhost";
			}
			try {
				jmxURL = JMXConnectionUtil.extractJMXServiceURL(host, port);
			}catch(Exception x){
				throwSyntaxError("Bad host or port number: "+x);
			}
		}else if(pid!=null){
			try {
				jmxURL = JMXConnectionUtil.extractJMXServiceURL(pid);
			} catch (Exception x) {
				throwSyntaxError("cannot attach to target vm " + pid + ": " + x);
			}
		}else {
			throwSyntaxError("-pid (or) -port|- host not available.");
		}
	}

	private static void performSamplerConstraintChecks() {
		// Filename,interval, count
		if (fileName == null) {
			throwSyntaxError("Specify -file attribute");
		}

		// Zero here can only mean the flag was absent, because parsing rejects values that are not
		// positive.
		if (sampleCount == 0) {
			throwSyntaxError("Specify -count attribute");
		}

		if (sampleInterval == 0) {
			throwSyntaxError("Specify -interval attribute");
		}
	}

	private static void throwSyntaxError(String msg) {
		LOGGER.log(Level.SEVERE, "Error:{0}",msg);
		LOGGER.log(Level.INFO, "Syntax:{0}",Sampler.SYNTAX);
		throw new IllegalArgumentException(msg);
	}
	public String getFileName(){
		return fileName;
	}

	public int getSamplingInterval() {
		return sampleInterval;
	} 

	public int getSamplingCount(){
		return sampleCount;
	}

	public JMXServiceURL getJMXServiceURL() {
		return jmxURL;
	}
}
