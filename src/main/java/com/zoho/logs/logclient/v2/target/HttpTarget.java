/*
 * Batches log records into an in-memory JSON array and posts the whole array in one HTTP request
 * when the batch is rotated. open0 starts a buffer holding "[", and send0 appends each record with
 * a comma separator and may call rotate() once the byte count reaches the size limit. rotate0
 * closes the array, builds the POST on the first attempt, executes it and retries on 5xx replies
 * or I/O failures up to retryLimit. The buffer, request, response and counters are instance fields
 * shared across these calls with no locking. Every rotate0 that finds a buffer ends in close(), so
 * open0 must run before the next send0.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.http.ConnectionUtil;
import com.zoho.logs.common.wrapper.WrappedByteArrayOutputStream;
import com.zoho.logs.logclient.v2.AgentConnectionUtil;
import com.zoho.logs.logclient.v2.Util;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.shaded.org.apache.http.HttpResponse;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpPost;
import com.zoho.logs.shaded.org.apache.http.client.utils.URIBuilder;
import com.zoho.logs.shaded.org.apache.http.entity.InputStreamEntity;
import com.zoho.logs.shaded.org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

//Note : Not Thread Safe
public class HttpTarget extends Target {

    /**
     * Query parameter names attached to the upload URL in setHttpPost.
     */
    public static class Params{
        private static final String WAR_NAME = "warName";
        private static final String SERVICE = "service";
        private static final String APPNAME = "appname";
        private static final String LOGTYPE = "logtype";
    }
    private static final Logger LOGGER = Logger.getLogger(HttpTarget.class.getName());

    /**
     * Byte threshold used by checkSize. Only the first constructor sets it, as the given total
     * minus getMaxSizeSupported(); with the other constructors it stays 0, so checkSize is true
     * for any open batch.
     */
    private long maxTotalSize;
    private WrappedByteArrayOutputStream stream;
    /**
     * Bytes in the buffer, counting the leading "[" and each comma but not the closing "]". For
     * example, records of 10 and 20 bytes give 1 + 10 = 11, then 11 + 1 + 20 = 32.
     */
    private int messageSize;
    private int retryLimit;
    /**
     * Retries spent on the current batch; rotate0 keeps retrying while this differs from
     * retryLimit.
     */
    private int retriesUsed;
    private int messageCount;
    /**
     * Built on the first upload attempt of a batch and reused by its retries, so the closing "]"
     * is written only once per batch.
     */
    private HttpPost post = null;
    private HttpResponse response;


    public HttpTarget(ProjectServiceLogTypeNames idKey
            , AgentConfig agentConfig
            , long rotationTime, TimeUnit timeUnit
            , long maxTotalSize
            , int retryLimit) {
        this(idKey, agentConfig, timeUnit.toMillis(rotationTime));
        this.maxTotalSize = maxTotalSize - getMaxSizeSupported();
        this.retryLimit = retryLimit;
    }

    public HttpTarget(ProjectServiceLogTypeNames idKey
            , AgentConfig agentConfig
            , int retryLimit) {
        // A rotation interval of -1 keeps send0 from ever calling rotate() itself.
        super(idKey, agentConfig, -1);
        this.retryLimit = retryLimit;
    }
	
    public HttpTarget(ProjectServiceLogTypeNames idKey
            , AgentConfig agentConfig
            , long rotationTimeInMillis) {
        super(idKey, agentConfig, rotationTimeInMillis);
    }


    protected void open0() throws IOException {
        stream = new WrappedByteArrayOutputStream(262144); // 256 KB
        stream.write("[".getBytes());

        // Counts the "[" already written, which is also how send0 tells the first record from
        // later ones.
        messageSize = 1;
        messageCount = 0;
    }

    protected boolean send0(byte[] bytes, ZLMap log
    ) throws IOException, LogException {
        if (messageSize != 1) {
            stream.write(",".getBytes());
            ++messageSize;
        }
        stream.write(bytes);
        ++messageCount;
        messageSize += bytes.length;
        // Only size-based rotation is started here; targets built with an interval of -1 never
        // rotate from send0.
        if(checkSize() && rotationIntervalInMillis != -1) {
            rotate();
        }
        return true;
    }

    protected boolean rotate0() throws IOException {

        if (stream == null) {
            return false;
        }

        try  {
            // Retries take the else branch and give the request a fresh entity over the same
            // buffered bytes, because an InputStreamEntity can be read only once.
            if (post == null) {
                setHttpPost();
            } else {
                post.setEntity(getstreamEntity());
            }
            response = AgentConnectionUtil.execute(post);


            int statusCode = response.getStatusLine().getStatusCode();

            if (ConnectionUtil.isSuccess(response)) {
                EntityUtils.consumeQuietly(response.getEntity());
                return true;
            }

            // Server errors are retried by recursion, and each level increments retriesUsed before
            // recursing, so the chain stops after retryLimit retries. Any other non-success status
            // is logged and the batch is dropped.
            if (statusCode >= 500 && statusCode <= 599) {
                if (retriesUsed != retryLimit) {
                    // retriesUsed counts the retries of the current batch and is reset when
                    // the batch is closed.
                    ++retriesUsed;
                    EntityUtils.consumeQuietly(response.getEntity());
                    return rotate0();
                }


                LOGGER.log(Level.WARNING,
                        "HttpConnection failed with status {0} - {1} and {2} log messages of size {3} lost during this attempt . ",
                        new Object[]{statusCode, ConnectionUtil.getResponseAsString(response), messageCount,
                                StringUtil.humanReadableByteCount(messageSize)});

            } else {
                LOGGER.log(Level.WARNING,
                        "HttpConnection failed with status  {0} - {1} and {2} log messages of size {3} lost during this attempt. ",
                        new Object[]{statusCode, ConnectionUtil.getResponseAsString(response), messageCount,
                                StringUtil.humanReadableByteCount(messageSize)});

            }

            EntityUtils.consumeQuietly(response.getEntity());
            return false;


        } catch (NullPointerException | IOException e) {
            // response may be null when the request itself failed
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
            // These two exception types get the same retry budget as server errors, while any
            // other exception below is logged without a retry.
            if (retriesUsed != retryLimit) {
                ++retriesUsed;
                return rotate0();
            }

            LOGGER.log(Level.WARNING,
                    "Exception {0} in making HttpConnection and so {1} log messages of size {2} lost during this attempt . ",
                    new Object[]{e, messageCount, StringUtil.humanReadableByteCount(messageSize)});

            return false;
        } catch (Exception e) {
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
            LOGGER.log(Level.WARNING,
                    "Exception {0} in making HttpConnection and so {1} log messages of size {2} lost during this attempt . ",
                    new Object[]{e, messageCount, StringUtil.humanReadableByteCount(messageSize)});

            return false;
        }
        finally {
        	// The batch is discarded after success, final failure or a recursive retry alike; no
        	// data is kept for a later attempt.
        	close();
        }
    }

    protected void setHttpPost() throws IOException {
        // Closes the JSON array; this runs only when post is null, so once per batch.
        stream.write("]".getBytes());

        URIBuilder builder = new URIBuilder();
        builder.addParameter( Params.APPNAME, AgentConfigManager.AGENT_CONFIG.getString("project.name"));
        builder.addParameter( Params.SERVICE, AgentConfigManager.AGENT_CONFIG.getString("service.name"));
        builder.addParameter( Params.LOGTYPE, idKey.logTypeName);
        if (StringUtil.isNotEmpty(Util.getWarName())) {
            builder.addParameter(Params.WAR_NAME, Util.getWarName());
        }
        // The domain and path come from the HTTP_API URL type; the lines above set only the query.
        AgentConnectionUtil.UrlType.HTTP_API.fillDomainAndPath(builder);

        post = new HttpPost(builder.toString());
        InputStreamEntity requestEntity = getstreamEntity();
        post.setEntity(requestEntity);
    }

    protected InputStreamEntity getstreamEntity() throws IOException {
        return new InputStreamEntity(stream.toInputStream());
    }

    public void close() throws IOException {
        // a retried rotate0 may already have closed the stream
        if (stream != null) {
            stream.close();
        }
        stream = null;
        post = null;
        retriesUsed = 0;
    }

    /**
     * Nothing to flush, since data leaves only in rotate0.
     */
    public void flush() throws IOException {
    }

    /**
     * True once the buffered byte count reaches maxTotalSize.
     */
    public boolean checkSize(){
    	if(messageSize >= this.maxTotalSize)
    		return true;
    	else 
    		return false;
    }
}
