/*
 * A fixed local file handler for the agent's own application logs. It uses the handler name
 * "zlogsagent" for both the file pattern and the rotation config. Its column header is fixed, and
 * fields outside that header are still written.
 */
package com.zoho.logs.logclient.v2.local;

import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

import java.io.IOException;

public class LogServerLocalFileHandler extends LocalFileHandler {
    private static final String HEADER = "_zl_timestamp req_id thread_id class_name method level message throwable\n";
    private static final String HANDLER_NAME = "zlogsagent";


    public LogServerLocalFileHandler() throws IOException, SecurityException {
        super(new ProjectServiceLogTypeNames(null, null, "application"), HANDLER_NAME, LocalLoggingManager.getFileName(HANDLER_NAME), new LogToCSVTransformer(HEADER,true));
    }

    /**
     * Since a transformer is supplied, this header is used only for the head line of each file,
     * upper-cased there.
     */
    @Override
    protected String getHeader(final ProjectServiceLogTypeNames idKey, final String handlerName) {
        return HEADER;
    }
}
