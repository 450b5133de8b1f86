// Stand-in for the IAM security framework (not on any registry): the response wrapper that
// SecurityFilter puts on the request for the access log; it remembers the headers set through it.
package com.adventnet.iam.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class SecurityLogResponseWrapper extends HttpServletResponseWrapper {

    /**
     * Header name (lower-cased) to its first value, for headers set or added through this wrapper.
     */
    private final Map<String, String> headers = new ConcurrentHashMap<>();

    public SecurityLogResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public void setHeader(String name, String value) {
        super.setHeader(name, value);
        remember(name, value, true);
    }

    @Override
    public void addHeader(String name, String value) {
        super.addHeader(name, value);
        remember(name, value, false);
    }

    @Override
    public void setIntHeader(String name, int value) {
        super.setIntHeader(name, value);
        remember(name, String.valueOf(value), true);
    }

    @Override
    public void addIntHeader(String name, int value) {
        super.addIntHeader(name, value);
        remember(name, String.valueOf(value), false);
    }

    private void remember(String name, String value, boolean replace) {
        String key = name.toLowerCase();
        if (value == null) {
            if (replace) {
                headers.remove(key);
            }
        } else if (replace) {
            headers.put(key, value);
        } else {
            headers.putIfAbsent(key, value);
        }
    }

    /**
     * The value set through this wrapper, else the wrapped response's value.
     */
    @Override
    public String getHeader(String name) {
        String value = headers.get(name.toLowerCase());
        return value != null ? value : super.getHeader(name);
    }
}
