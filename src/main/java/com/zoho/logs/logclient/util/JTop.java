/*
 * Command-line tool that, on each pass, runs jstack on a pid to map native thread ids to Java
 * thread names. It then runs top once in thread mode for that pid, clears the screen, and prints
 * top's rows with the thread name inserted before the bracketed command. Passes repeat
 * "repetition" times, sleeping between them. The id-to-name map is a shared static that each pass
 * adds to and never clears, so names from earlier dumps persist. The thread count, extra top
 * options, debug output and repetitions come from system properties.
 */
package com.zoho.logs.logclient.util;

import com.zoho.logs.shaded.com.google.common.base.Charsets;
import com.zoho.logs.shaded.com.google.common.collect.Maps;
import com.zoho.logs.shaded.com.google.common.io.CharStreams;
import com.zoho.logs.shaded.com.google.common.io.LineProcessor;

import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JTop {

    /**
     * Captures the quoted thread name and the hexadecimal nid from a jstack thread header line.
     */
    private static final Pattern JSTACK_PATTERN = Pattern.compile("[\"](?<ThreadName>.+)[\"].+nid=0x(?<ThreadIDHex>[0-9a-fA-F]+).+");
    /**
     * Matches a top row: leading spaces, decimal thread ID, the ten columns up to TIME+, and the
     * command (the JVM names the native threads, so it is often not "java"), which gets replaced by
     * the thread name.
     */
    private static final Pattern TOP_PATTERN = Pattern.compile("(?<space>\\s*)(?<ThreadID>[0-9]+)(?<rem>(\\s+\\S+){10}\\s+)(?<command>.+)");

    private static final PrintStream OUT = System.out;
    private static boolean debug = false;

    /**
     * Keys are decimal strings so they compare directly with top's TID column.
     */
    private static Map<String, String> threadIDVsThreadName = Maps.newHashMap();

    public static void main(String[] args) throws Exception {
        // pid and interval are both required
        if(args.length < 2) {
            printUsage();
            return;
        }
        String pid = args[0];
        // Seconds become milliseconds: an argument of 5 gives a 5000 ms sleep between passes.
        int interval = Integer.parseInt(args[1]) * 1000;
        int numThreads = Integer.parseInt(System.getProperty("numThread","40"));
        int times = Integer.parseInt(System.getProperty("repetition", "1000"));
        String extraOpts = System.getProperty("extraOpts", "");
        debug = Boolean.parseBoolean(System.getProperty("debug","false"));

        for(int i = 0 ;i < times ;i++) {
            getThreadIDVsThreadNameFromJStack(pid);
            processTop(pid, extraOpts, threadIDVsThreadName, numThreads);
            Thread.sleep(interval);
        }
    }

    private static void processTop(final String pid, String extraOpts, Map<String, String> tIDVsTName, final int numThreads) throws Exception {
        debugMessage("Start top");
        // -H lists threads, -b gives batch text output, and -n 1 takes one snapshot.
        // Runtime.exec(String) splits on whitespace with no shell, so extraOpts cannot use
        // quoting.
        final String topCmd = "top -p "+pid+" -H -b -n 1 "+ extraOpts;
        Process exec = Runtime.getRuntime().exec(topCmd);
        // Waits at most one second. On timeout the output is still read, and the process is
        // destroyed afterwards.
        boolean completed = waitForProcessCompletion(exec, "Top");
        debugMessage("End top");

        InputStreamReader reader = new InputStreamReader(exec.getInputStream(), Charsets.UTF_8);
        clearScreen();
        infoMessage(OffsetDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME) + "  :  "+topCmd);

        CharStreams.readLines(reader, new LineProcessor<String>() {
            private boolean startProcess = false;
            private int count = 0;

            public String getResult() {
                return null;
            }

            // Lines up to and including the header containing "PID" are echoed. After the header,
            // each row is rewritten if it matches TOP_PATTERN and echoed as-is otherwise, and
            // reading stops once numThreads rows are counted.
            public boolean processLine(String line) {
                if(startProcess) {
                    count++;
                    Matcher matcher = TOP_PATTERN.matcher(line);
                    if(matcher.matches()) {
                        String tid = matcher.group("ThreadID");
                        String space = matcher.group("space");
                        // A row "  1234 user ... 0:01.23 java" prints as "  1234 user ... 0:01.23
                        // main [java]" when 1234 maps to "main"; unknown ids get an empty name.
                        infoMessage((space == null ? "" : space)+ tid + matcher.group("rem") + tIDVsTName.getOrDefault(tid, "") +" ["+ matcher.group("command") +"]");
                    }
                    else {
                        infoMessage(line);
                    }
                    // Stops reading once numThreads rows following the header line are printed.
                    return count < numThreads;
                }
                else {
                    if(line.contains("PID")) {
                        startProcess = true;
                        // The header is rewritten so that its columns line up with the rewritten
                        // rows.
                        line = line.replace("COMMAND", "THREAD_NAME");
                        line = line + "\t[COMMAND]";
                    }
                    infoMessage(line);
                    return true;
                }
            }
        });
        // The reader is closed before any destroy, and destroy happens only when the wait timed
        // out.
        reader.close();
        if(!completed) {
            exec.destroy();
        }
    }

    private static void getThreadIDVsThreadNameFromJStack(String pid) throws Exception {
        debugMessage("Start jstack");
        Process exec = Runtime.getRuntime().exec("jstack "+pid);
        boolean completed = waitForProcessCompletion(exec, "JStack");
        debugMessage("End jstack");
        InputStreamReader reader = new InputStreamReader(exec.getInputStream(), Charsets.UTF_8);
        CharStreams.readLines(reader, new LineProcessor<String>() {
            public String getResult() {
                return null;
            }

            public boolean processLine(String line) {
                // Only lines containing "nid" are tried. Those that fail the pattern are reported
                // and skipped, and reading continues either way.
                if(line.contains("nid")) {
                    Matcher matcher = JSTACK_PATTERN.matcher(line);
                    if(!matcher.matches()) {
                        infoMessage("match failed for :"+ line);
                        return true;
                    }
                    String threadName = matcher.group("ThreadName");
                    String threadIDHex = matcher.group("ThreadIDHex");
                    // The hex nid becomes a decimal key to match top: nid=0x4d2 is stored as
                    // "1234".
                    int threadID = Integer.parseInt(threadIDHex, 16);
                    threadIDVsThreadName.put(threadID+"",threadName);
                }
                return true;
            }
        });
        reader.close();
        if(!completed) {
            exec.destroy();
        }
    }



    private static void infoMessage(String message) {
        OUT.println(message);
    }

    private static void debugMessage(String message) {
        if(debug) {
            OUT.println(message);
        }
    }

    private static void printUsage() {
        infoMessage("Usage: [<options>] JTop <pid> <interval in sec>");
        infoMessage("");
        infoMessage("Options:");
        infoMessage("-DnumThread=<>; number of thread info to display (Default 40)");
        infoMessage("-DextraOpts=<>; extra Option to pass to top cmd");
        infoMessage("-Ddebug=<>; print debug info (Default false)");
        infoMessage("-Drepetition=<>; Number of times to refresh the info before quitting (Default 1000)");
        infoMessage("");
        infoMessage("Note: $JAVA_HOME/bin must be in PATH variable");
    }

    private static void clearScreen() {
        // ANSI escapes move the cursor home and clear the terminal so that each pass redraws in
        // place.
        OUT.print("\033[H\033[2J");
        OUT.flush();
    }

    private static boolean waitForProcessCompletion(Process exec, String name) throws Exception {
        return waitForProcessCompletion(exec, name, 1000);
    }

    /**
     * Returns false on timeout without killing the process. A nonzero exit throws, which
     * propagates out of main and ends the loop.
     */
    private static boolean waitForProcessCompletion(Process exec, String name, long timeOut) throws Exception {
        boolean waitFor = exec.waitFor(timeOut, TimeUnit.MILLISECONDS);
        if(! waitFor) {
            debugMessage("ERROR!!! TimeOut "+timeOut+" reached for "+name);
            return false;
        }
        if(exec.exitValue() != 0) {
            throw new Exception(name +" quit abnormally!!!");
        }
        return true;
    }
}
