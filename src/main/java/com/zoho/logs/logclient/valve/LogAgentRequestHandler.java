/*
 * Recognises log-agent URLs ending in ".lo" and maps the last path segment, minus the suffix, to a
 * Url constant. It then checks that the caller's remote address is private and writes one line to
 * the response: a "FAILED" variant or "SUCCESS" plus optional extra text. executeOnMatch is the
 * entry point, and its boolean tells the caller whether the request is fully handled. Both
 * declared constants use the no-arg constructor, so process is false and process() returns
 * RESPONSE.
 */
package com.zoho.logs.logclient.valve;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.logclient.LogClientUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogAgentRequestHandler {
    private static final Logger LOGGER = Logger.getLogger(LogAgentRequestHandler.class.getName());

    public static final String LOG_AGENT_URL_SUFFIX = ".lo";
    public static final String RESPONSE = "V2";

    private static class Params {
        @SuppressWarnings("unused")
        public static final String NO_OF_MESSAGES = "noOfMessages";
        @SuppressWarnings("unused")
        public static final String SAMPLE_TIME_IN_SEC = "sampleTimeInSec";
        public static final String LOG_TYPE = "logType";
        public static final String SERVICE = "service";
    }

    private enum Url {
        changeLogLevel,
        writetolocal,
        ;

        private boolean process = false;

        Url() {
        }

        Url(boolean process) {
            this.process = process;
        }

        public String process(HttpServletRequest req, HttpServletResponse res) throws Exception {
            if (process) {
                return getLogMessagesCount(req, res);
            }
            return RESPONSE;
        }

    }

    /**
     * Handles the log agent requests
     *
     * @return true if the request needs to be not processed any more
     */
    @SuppressWarnings("Duplicates")
    public static boolean executeOnMatch(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String requestURI = req.getRequestURI();
        if (!requestURI.endsWith(LOG_AGENT_URL_SUFFIX)) {
            return false;
        }
        int startIdx = requestURI.lastIndexOf('/');
        // Keeps only the text between the last '/' and the suffix, so "/x/changeLogLevel.lo" gives
        // "changeLogLevel". With no '/', lastIndexOf gives -1 and the substring starts at 0.
        String transformedUrl = requestURI.substring(startIdx + 1, requestURI.length() - LOG_AGENT_URL_SUFFIX.length());
        try {
            // valueOf is case-sensitive and throws IllegalArgumentException for unknown names.
            // That exception is caught below and false is returned, and because this lookup comes
            // before isValid, an unknown name writes nothing to the response.
            Url url = Url.valueOf(transformedUrl);
            // On rejection "FAILED:..." is already written to the response and true is returned
            // so the caller stops handling the request.
            if (!isValid(req, res)) {
                return true;
            }
            LOGGER.log(Level.INFO, "Ticket validation success for {0}", requestURI);
            try {
                String additionalInfo = url.process(req, res);
                // With RESPONSE the line is "SUCCESS-V2", and a null result prints bare "SUCCESS".
                res.getWriter().println("SUCCESS" + (additionalInfo != null ? "-" + additionalInfo : ""));
            } catch (Exception e) {
                // The request parameters are logged as JSON so the failing call can be traced.
                LOGGER.log(Level.INFO, "Exception while processing LogAgent Request Params : " + new JSONObject(req.getParameterMap()), e);
                res.getWriter().println("FAILED");
            }
            // True is returned after both success and failure, since a response line has already
            // been written either way.
            return true;
        } catch (IllegalArgumentException iae) {
            LOGGER.log(Level.FINER, "Invalid log agent url matched {0}.", requestURI);
        }
        return false;
    }

    @SuppressWarnings("SameReturnValue")
    private static boolean isValid(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The remote address being private, as judged by LogClientUtil, is the only condition
        // checked here.
        if(LogClientUtil.isPrivateIP(request.getRemoteAddr())){
            return true;
        }
        response.getWriter().println("FAILED:Ticket validation failed or not a private ip");
        LOGGER.log(Level.INFO, "Ticket validation failed or ip not allowed");
        return false;
    }

    private static String getLogMessagesCount(HttpServletRequest request, HttpServletResponse response) throws Exception {
        return "{}";
    }

}
