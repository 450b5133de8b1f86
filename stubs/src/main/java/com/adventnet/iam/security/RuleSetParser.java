// Stand-in for the IAM security framework (not on any registry): reads a rule file into a
// SecurityFilterProperties.
package com.adventnet.iam.security;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Rule file format of this stand-in:
 * <pre>
 * &lt;security service-name="ZohoLogs"&gt;
 *   &lt;regex name="hostname" value="[a-z0-9.-]+"/&gt;
 *   &lt;url path="/api/x" method="POST" operation-param="mode" operation-value="add"
 *        internal="true" scoped-services="ZohoLogs,all"/&gt;
 * &lt;/security&gt;
 * </pre>
 * Every attribute but name/value and path/method may be left out.
 */
public class RuleSetParser {

    public static void initSecurityRules(SecurityFilterProperties filterConfig, File ruleFile) throws Exception {
        Document doc = SecurityUtil.getDocumentBuilder(false, false).parse(ruleFile);
        Element root = doc.getDocumentElement();
        if (root.hasAttribute("service-name")) {
            SecurityFilterProperties.setServiceName(root.getAttribute("service-name"));
        }

        NodeList regexes = doc.getElementsByTagName("regex");
        for (int i = 0; i < regexes.getLength(); i++) {
            Element regex = (Element) regexes.item(i);
            filterConfig.addRegexPattern(regex.getAttribute("name"), Pattern.compile(regex.getAttribute("value")));
        }

        NodeList urls = doc.getElementsByTagName("url");
        for (int i = 0; i < urls.getLength(); i++) {
            Element url = (Element) urls.item(i);
            filterConfig.addActionRule(new ActionRule(url.getAttribute("path"), url.getAttribute("method"),
                    attribute(url, "operation-param"), attribute(url, "operation-value"),
                    Boolean.parseBoolean(url.getAttribute("internal")), scopedServices(url)));
        }
    }

    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static List<String> scopedServices(Element url) {
        if (!url.hasAttribute("scoped-services")) {
            return null;
        }
        List<String> services = new ArrayList<>();
        for (String service : url.getAttribute("scoped-services").split(",")) {
            if (!service.trim().isEmpty()) {
                services.add(service.trim());
            }
        }
        return services;
    }
}
