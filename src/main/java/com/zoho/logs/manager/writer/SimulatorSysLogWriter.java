/*
 * Sends each log entry to a syslog receiver as one UDP datagram. open reads the syslog settings,
 * resolves the host, opens the socket and builds the priority and the optional timestamp
 * formatter. write and sendData then prefix each entry with the priority, timestamp, host address,
 * org id, service name and log type before sending. Entries with no data are skipped, and
 * datagrams larger than DATAGRAM_MAXSIZE are dropped. There are no headers, no flush and no
 * rotation.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.date.DateFormat;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.manager.LogManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends Logs to a SysLogWriter.
 */
public class SimulatorSysLogWriter extends LogWriter
{
    private static final Logger     LOGGER = Logger.getLogger(SimulatorSysLogWriter.class.getName());

    /**
     * This symbolizes the "time=" part of the firewall logs
     */
    private static final String FW_TIME = "time=(?<time>(\\d{2}:){2}\\d{2})";
    /**
     * Largest UDP payload over IPv4; longer datagrams are dropped in sendData.
     */
    private static final int    DATAGRAM_MAXSIZE = 65507;

    private DatagramPacket          dp = null;
    private DatagramSocket          datasocket = null;

    private InetAddress             host = null;
    private String                  priority;
    private boolean                 proto;
    private String                  logType;
    private DateTimeFormatter       dateFormat    = null;

    public SimulatorSysLogWriter(LogManager logManager, WriterConf writerConf)
    {
        super(logManager, writerConf);
        LOGGER.log(Level.INFO, "Syslog''s Host is {0}, Port is {1}", new Object[]
        { getSysLogWriterConf().getHost(), getSysLogWriterConf().getPort() });
    }

    @Override
    public void open() throws Exception
    {
        proto = getSysLogWriterConf().isProto();
        logType = logManager.getLogHeaderConf().getLogType();

        host = InetAddress.getByName(getSysLogWriterConf().getHost());
        datasocket = new DatagramSocket();
        // The packet is built once with the destination address and port; sendData only swaps its
        // data before each send.
        dp = new DatagramPacket(ByteUtil.DUMMY_BYTE, 0, host, getSysLogWriterConf().getPort());

        String priorityValue = getSysLogWriterConf().getPriorityValue();
        // Example: facility 1 and severity 5 give the prefix "<13> ".
        priority = "<" + priorityValue + "> ";
        //write TimeStamp Format
        String timeStampFormat = getSysLogWriterConf().getTimeStampFormat();
        if(timeStampFormat != null){
            dateFormat = DateFormat.getFormatter(timeStampFormat);
        }
    }

    @Override
    public void writeHeader(byte[] data)
    {
        // no headers for sysLog
    }

    @Override
    public int write(byte[] data) throws Exception
    {
        // Returns 1 for null or empty data without sending anything.
        if (data == null || data.length == 0) {
            return 1;
        }
        if(logType.equalsIgnoreCase("firewall")){
        	// Firewall lines get the same prefix as the other log types.
        	sendData(data,false);
        } else {
        	sendData(data,false);
        }
        return 1;
    }
    
    public void sendData(byte[] logData) throws Exception {
    	sendData(logData,false);
    }

    /**
     * With skipHeaderConf true, the bytes are sent as given, with no prefix.
     */
    public void sendData(byte[] logData, boolean skipHeaderConf) throws Exception {
    	StringBuilder sb = new StringBuilder();
        if(!skipHeaderConf){
        	long ts = DateUtil.getCurrentTimeMillis();
        	
        	sb.append(priority);
        	// The timestamp follows the priority when a timestamp_format is configured.
        	if (dateFormat != null) {
        		sb.append(DateFormat.getFormatted(dateFormat, ts)).append(" ");
        	}
        	// The address added is the syslog destination host resolved in open.
        	sb.append(host.getHostAddress()).append(" ");
        	// When the org id is null, the fixed number 5403254 is written in its place.
        	sb.append(logManager.getLogHeaderConf().getOrgId() == null ? 5403254 : logManager.getLogHeaderConf().getOrgId()).append("#");
        	sb.append(logManager.getLogHeaderConf().getServiceName()).append("#");
        	sb.append(logManager.getLogHeaderConf().getLogType()).append(":").append(" ");
            String prefix = sb.toString();
            // The buffer is sized by the prefix's encoded byte count.
            byte[] prefixBytes = prefix.getBytes();
            byte[] syslogData = new byte[prefixBytes.length+logData.length];
            int nextPos = ByteUtil.putByteArray(syslogData, 0, prefixBytes);
            ByteUtil.putByteArray(syslogData, nextPos, logData);
        	logData = syslogData;
        	LOGGER.log(Level.FINE, "Skippping Datagram as it exceeds the maximum size");
        }
        
        // The check is on the prefixed length, so an entry under the limit can still be dropped
        // once its prefix is added.
        if (logData.length > DATAGRAM_MAXSIZE)
        {
            LOGGER.log(Level.INFO, "Skippping Datagram as it exceeds the maximum size");
            return;
        }
        // setData resets the packet's offset to 0 and its length to the whole array.
        dp.setData(logData);
        LOGGER.log(Level.FINER, "The length of sysLogData datagram is {0}", dp.getLength());
        
        datasocket.send(dp);
    }

    @Override
    public void flush()
    {
    }

    @Override
    public void close()
    {
        // Guards against close before open, when no socket exists.
        if (datasocket != null)
        {
            datasocket.close();
        }
    }

    @Override
    public boolean isRotateSupported()
    {
        return false;
    }

}
