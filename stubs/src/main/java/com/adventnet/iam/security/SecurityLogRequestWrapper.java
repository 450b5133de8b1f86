// Stand-in for the IAM security framework (not on any registry): the request wrapper that
// SecurityFilter puts on the request for the access log; headers and parameters come from the
// wrapped request.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityLogRequestWrapper extends HttpServletRequestWrapper {

    public SecurityLogRequestWrapper(HttpServletRequest request) {
        super(request);
    }
}
