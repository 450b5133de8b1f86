/*
 * Builds one multipart request over a single HttpURLConnection that the constructor opens and
 * whose output stream it takes straight away. The calls must come in order: any number of
 * addFormField and addFilePart, then finish, then close. Every part and the closing marker are
 * framed by the one boundary field.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.shaded.com.google.common.io.CharStreams;
import com.zoho.logs.shaded.com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * A multipart/form-data POST: form fields and files are streamed into the request body, and
 * {@link #finish()} returns the response body lines.
 */
public class MultiPartUtil {

	private static final String LINE_FEED = "\r\n";

	/**
	 * Each part opens with "--" plus this value, and finish ends the body with the same text
	 * followed by "--".
	 */
	private final String boundary = "----" + System.currentTimeMillis();
	private final String charset;
	private final HttpURLConnection connection;
	private final OutputStream out;

	public MultiPartUtil(String requestURL, String charset) throws IOException {
		this.charset = charset;
		connection = (HttpURLConnection) new URL(requestURL).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		// A chunk length of 0 picks the default chunk size, so the body is streamed without
		// knowing its total length in advance.
		connection.setChunkedStreamingMode(0);
		connection.setRequestProperty(HttpConstants.CONTENT_TYPE, "multipart/form-data; boundary=" + boundary);
		// Taking the output stream connects, and request properties can no longer be set after
		// that, so this must stay the last step.
		out = connection.getOutputStream();
	}

	public void addFormField(String name, Object value) throws IOException {
		write("--" + boundary + LINE_FEED + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
				+ "Content-Type: text/plain; charset=" + charset + LINE_FEED + LINE_FEED + value + LINE_FEED);
	}

	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		write("--" + boundary + LINE_FEED + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
				+ uploadFile.getName() + "\"" + LINE_FEED + "Content-Type: application/octet-stream" + LINE_FEED
				+ "Content-Transfer-Encoding: binary" + LINE_FEED + LINE_FEED);
		// The file's bytes are copied raw after the blank line that ends the part headers.
		Files.copy(uploadFile, out);
		// Ends the file data so the next boundary starts on its own line.
		write(LINE_FEED);
	}

	/**
	 * Ends the request body and reads the response; an HTTP error status throws IOException.
	 */
	public List<String> finish() throws IOException {
		write("--" + boundary + "--" + LINE_FEED);
		out.close();
		try (Reader reader = new InputStreamReader(connection.getInputStream(), charset)) {
			return CharStreams.readLines(reader);
		}
	}

	public void close() {
		connection.disconnect();
	}

	private void write(String text) throws IOException {
		// Headers and field values are encoded in the constructor's charset, while file content is
		// never re-encoded.
		out.write(text.getBytes(charset));
	}
}
