// Stand-in for the IAM security framework (not on any registry): the response wrapper that
// SecurityFilter puts on the request for the access log; headers come from the wrapped response.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class SecurityLogResponseWrapper extends HttpServletResponseWrapper {

    public SecurityLogResponseWrapper(HttpServletResponse response) {
        super(response);
    }
}
