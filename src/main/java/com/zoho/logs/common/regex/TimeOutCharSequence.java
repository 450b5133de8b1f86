package com.zoho.logs.common.regex;

import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.RuntimeLogException;

import java.util.regex.Pattern;

/*
 *
 * This class used for avoid endless loop in regex matching. Every time charAt invoked,
 * its increment the iteration counter, and check whether exceed the time out
 * limit. If exceed, its throws RuntimeLogException with proper reason.
 *
 *
 */
public class TimeOutCharSequence implements CharSequence {
    //inner CharSequence used for maintain the orgnal reference
    private final CharSequence inner;
    //upto this time match must be completed
    private final long timeoutTime;
    //used for check the time corresponding current and timeoutTime
    private final int checkForEach = 10_000_000;
    //used to limit max char should be display in error message
    private final int maxCharInException = 100;
    private final  int timeoutMillis;
    private int iterationCount = 0;
    private final Pattern regularExpression;
    private final Object hint; // Just for developer debugging

    /**
     * The deadline is fixed here, so the timeout runs from construction, not from the first match
     * call; reusing one instance for later matches shares the same deadline.
     */
    public TimeOutCharSequence(CharSequence inner, int timeoutMillis, Pattern regularExpression, Object hint) {
        this.inner = inner;
        this.timeoutMillis = timeoutMillis;
        timeoutTime = DateUtil.getCurrentTimeMillis() + timeoutMillis;
        this.regularExpression = regularExpression;
        this.hint = hint;
    }

    public TimeOutCharSequence(CharSequence inner, int timeoutMillis, Pattern regularExpression) {
        this(inner, timeoutMillis, regularExpression, null);
    }

    @Override
    public int length() {
        return inner.length();
    }

    @Override
    public char charAt(int index) {
        //if iterationCount exceed checkForEach then reset it and check the timeout
        if (iterationCount >= checkForEach) {
            iterationCount = 0;
            // The clock is read only once every ten million charAt calls, so a timeout is noticed
            // late by however long that many calls take.
            if (DateUtil.getCurrentTimeMillis() > timeoutTime) {
                throw new RuntimeLogException(LogException.LogErrorCodes.REGEX_TIMEOUT, prepareErrorMessage());
            }
        }
        iterationCount++;
        return inner.charAt(index);
    }


    private String prepareErrorMessage() {
        // subSequence goes straight to the inner sequence, so building the message never advances
        // the counter or triggers a second timeout.
        CharSequence shortInner = length() <= maxCharInException ? inner : subSequence(0, maxCharInException);
        StringBuilder sb = new StringBuilder()
                .append("Timeout after ").append(timeoutMillis);
        sb.append(" ms using regex '").append(regularExpression);
        sb.append("' on input '").append(shortInner).append("'");
        if (length() > maxCharInException) {
            sb.append(" [partial text]");
        }
        if (hint != null) {
            sb.append(" (hint: ").append(hint).append(")");
        }
        return sb.toString();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // The returned sequence is the plain inner one, so any matching done on it has no timeout
        // check.
        return this.inner.subSequence(start, end);
    }

}
