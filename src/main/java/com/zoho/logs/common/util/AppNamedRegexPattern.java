package com.zoho.logs.common.util;

import com.zoho.logs.common.regex.TimeOutCharSequence;
import com.zoho.logs.shaded.com.google.code.regexp.GroupInfo;
import com.zoho.logs.shaded.com.google.code.regexp.Pattern;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * <code>AppNamedRegexPattern</code> is a subclass of {@link Pattern} in logs-regex
 * to create a {@link com.zoho.logs.shaded.com.google.code.regexp.Pattern} object with timeout enabled character sequence
 */

public class AppNamedRegexPattern extends Pattern {

    private static final int DEFAULT_REGEX_TIMEOUT = 2000;

    /**
     * This is the java.util.regex form of the compiled pattern, taken once at construction; every
     * match below runs on it.
     */
    private java.util.regex.Pattern logsPattern = pattern();

    /**
     * Compile an expression into a pattern with timeout char sequence
     *
     * @param regex regex expression
     * @return com.zoho.logs.shaded.com.google.code.regexp.Pattern
     */
    public static AppNamedRegexPattern compile(String regex) {
        return compile(regex, 0);
    }

    /**
     * Compile an expression into a pattern with timeout char sequence
     *
     * @param regex regex expression
     * @param flags flags
     * @return com.zoho.logs.shaded.com.google.code.regexp.Pattern
     */
    public static AppNamedRegexPattern compile(String regex, int flags) {
        return new AppNamedRegexPattern(regex, flags);
    }

    /**
     *  AppNamedRegexPattern constructor
     * @param regex regex exp
     * @param flags flags
     */
    public AppNamedRegexPattern(String regex, int flags) {
        super(regex, flags);
    }

    /**
     * Captures the groups from the regex into the map
     * if its find something in the provided input.
     * else it returns null
     *
     * @param inputString text to use for regex
     * @return map of string object.
     */

    public Map<String,Object> captures(String inputString)
    {
        return captures(inputString, DEFAULT_REGEX_TIMEOUT, -1);
    }

    /**
     * creates a new map with provided map size
     * @param mapSize size of the map to create
     * @param inputString input string
     * @return map with mapsize provided
     */

    public Map<String, Object> captures(int mapSize, String inputString){
        return captures(inputString, DEFAULT_REGEX_TIMEOUT, mapSize);
    }

    /**
     * captures input text based on regex provided
     * @param inputString input text
     * @param timeOutMillis TimeOutMillis
     */
    public Map<String,Object> captures(String inputString,int timeOutMillis)
    {
        return captures(inputString, timeOutMillis, -1);
    }

    /**
     * captures input text based on regex provided
     * @param inputStr input text
     * @param timeOutMillis TimeOutMillis
     * @param mapSize map size
     */

    public Map<String,Object> captures(String inputStr,int timeOutMillis,int mapSize)
    {
        Map<String,Object> result = null;
        // Each call wraps the input afresh, so the timeout covers just this single find.
        TimeOutCharSequence charSequence=new TimeOutCharSequence(inputStr,timeOutMillis,logsPattern);
        Matcher matcher = logsPattern.matcher(charSequence);

        if(matcher.find()){
            result=new HashMap<>();
            List<String> groupNames=groupNames();
            // A mapSize of -1 or one above the number of group names means all groups; otherwise
            // only the first mapSize names are kept.
            int mapMaxSize = (mapSize == -1 || groupNames.size() < mapSize) ? groupNames.size() :mapSize;
            for(int i=0;i<mapMaxSize;i++){
                String entry = groupNames.get(i);
                // Only the first group with a given name is read; the +1 converts the zero-based
                // group index to java.util.regex numbering, where group 0 is the whole match.
                int groupIndex  = groupInfo().get(groupNames.get(i)).get(0).groupIndex() + 1;
                result.put(entry, matcher.group(groupIndex));
            }
        }
        // Null, not an empty map, when there is no match.
        return result;
    }
    /**
     * Returns java.util.regex matcher with TimeOutCharSequence.
     *
     * @param inputStr text
     * @return returns java mNatcher
     */

    public java.util.regex.Matcher matcher(String inputStr) {
        return matcher(inputStr,DEFAULT_REGEX_TIMEOUT);
    }
    /**
     * Returns java.util.regex matcher
     * with TimeOutCharSequence and use
     * provided timeoutMillis.
     *
     * @param inputStr text
     * @param timeOutMillis timeout
     * @return returns java mNatcher
     */

    public java.util.regex.Matcher matcher(String inputStr,int timeOutMillis) {
        // The deadline starts now, so the caller must finish all find calls on this matcher within
        // timeOutMillis.
        TimeOutCharSequence charSequence=new TimeOutCharSequence(inputStr,timeOutMillis,logsPattern);
        return logsPattern.matcher(charSequence);

    }

    /**
     * Fetches logs-regex pattern
     * @return pattern
     */

    public java.util.regex.Pattern getPattern()
    {
        return this.logsPattern;
    }
}
