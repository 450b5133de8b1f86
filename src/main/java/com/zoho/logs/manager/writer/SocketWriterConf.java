/*
 * Reads socket writer settings from the writer parameter map and turns the configured host into
 * the address to connect to. getHost appends the domain suffix, and getHostWithoutSuffix removes
 * it again for comparison with the agent host. updateHost and updatePort overwrite the stored
 * values when the agent conf changes.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.common.exception.LogManagerException.LogManagerErrorCodes;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.common.util.NumberUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.manager.LogManager;
import com.zoho.logs.manager.LogManagerUtil;

import java.util.Map;

public class SocketWriterConf extends WriterConf
{
    public SocketWriterConf(LogManager logManager, Map<String, Object> socketWriterConf)
    {
        super(logManager, socketWriterConf);
    }

    @Override
    public String getHost() throws Exception
    {
        String host = String.valueOf(writerParams.get("host"));
        // With test_writer set, the host is returned exactly as configured, skipping the IP check,
        // the localhost mapping and the suffix.
        if (StringUtil.isTrue(writerParams, "test_writer", false))
        {
            return host;
        }
        if (LogManagerUtil.isHostIp(host))
        {
            throw new LogManagerException(LogManagerErrorCodes.INVALID_HOST_NAME, "PLEASE CONTACT LOGS-TEAM FOR DOMAIN NAME INSTEAD OF CONFIGURING IP ADDRESS IN logging.properties");
        }
        if (host.equals("localhost"))
        {
            // localhost is replaced with this machine's IP address from CommonUtil and gets no
            // suffix.
            return CommonUtil.getHostIpAddress();
        }
        // Example: host "collector" with suffix ".corp" gives "collector.corp".
        return host + getDomainSuffix();
    }

    /**
     * Returns host as present in logging properties or agent conf file
     */
    public String getHostWithoutSuffix() throws Exception
    {
        // localhost stays as configured, not the IP address that getHost gives for it
        if ("localhost".equals(writerParams.get("host")))
        {
            return "localhost";
        }
        // an empty suffix would split the host into single characters
        if (getDomainSuffix().isEmpty())
        {
            return getHost();
        }
        // Example: "collector.corp" split on ".corp" gives "collector".
        return getHost().split(getDomainSuffix())[0];
    }

    public void updateHost(String host)
    {
        writerParams.put("host", host);
    }

    public void updatePort(Object port)
    {
        // Any object is accepted; getPort parses it back with NumberUtil.
        writerParams.put("port", port);
    }

    public int getPort()
    {
        return NumberUtil.parseInt(writerParams.get("port"));
    }

    public String getDomainSuffix()
    {
        String domainSuffix = null;
        if (writerParams.containsKey("domain_suffix"))
        {
            // The value is cast to String, so a domain_suffix of another type fails here.
            domainSuffix = (String) writerParams.get("domain_suffix");
        }
        // An absent or null suffix becomes empty, so getHost appends nothing.
        if (domainSuffix == null)
        {
            domainSuffix = "";
        }
        return domainSuffix;
    }
}
