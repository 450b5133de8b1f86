/*
 * Keeps a file target's output in an in-memory buffer instead of a file and uploads that buffer as
 * a named file when the target rotates. getOutputStream hands the parent a fresh buffer in place
 * of a file stream. rotate1 uploads the buffer under fileName with the project, service and log
 * type names from idKey, then drops it.
 */
package com.zoho.logs.logclient.v2.target;

import com.zoho.logs.common.wrapper.WrappedByteArrayOutputStream;
import com.zoho.logs.logclient.v2.config.AgentConfig;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.upload.FileUploadAPI;
import com.zoho.logs.shaded.org.apache.http.entity.mime.content.InputStreamBody;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

//Note : Not Thread Safe
public class MemoryFileTarget extends FileTarget {
    private static final Logger LOGGER = Logger.getLogger(MemoryFileTarget.class.getName());

    private WrappedByteArrayOutputStream bao;

    public MemoryFileTarget(ProjectServiceLogTypeNames idKey
        , AgentConfig agentConfig
        , long rotationTime, TimeUnit timeUnit
        , long maxTotalSize) {
        super(idKey, agentConfig, rotationTime, timeUnit, maxTotalSize);
    }
    public MemoryFileTarget(ProjectServiceLogTypeNames idKey
        , AgentConfig agentConfig
        , long rotationIntervalInMillis
        , long maxTotalSize) {
        super(idKey, agentConfig, rotationIntervalInMillis, maxTotalSize);
    }
	@Override
	protected void open1() { }

	@Override
	protected OutputStream getOutputStream(String fileName) {
		// fileName is not used for the stream, and each call replaces the previous buffer.
		bao = new WrappedByteArrayOutputStream(262144); // 256 KB
		return bao;
	}

    @Override
    protected void rotate1() {
        LOGGER.log(Level.INFO, "Accumulated {0} for {1}."
                , new Object[]{bao.size(), this});

        InputStream inputStream = bao.toInputStream();
        // An upload failure is only logged; the buffered data is dropped either way when bao is
        // cleared below.
        boolean status = FileUploadAPI.uploadFile(new InputStreamBody(inputStream, fileName), fileName, idKey.projectName, idKey.serviceName, idKey.logTypeName);
        if(!status) {
            LOGGER.log(Level.SEVERE, "FileUpload failed for {0}.", new Object[]{fileName});
        }
        bao = null;
    }

    @Override
    public int retryTimeInSec() {
        // Seconds that RetryRunner waits between pings for this target.
        return 45;
    }
}
