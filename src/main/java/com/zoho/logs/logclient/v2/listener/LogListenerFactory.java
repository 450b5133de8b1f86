/*
 * Builds the listener chains for a log stream key by creating each listener class reflectively
 * through its ProjectServiceLogTypeNames constructor. The pre-queue chain holds the classes for
 * all keys plus those registered for the key's log type name: ThrottlingLogListener for
 * "application" and "javaapplication". The main chain holds the default fields, local logging and
 * metrics listeners plus a type the caller gives. The shorten chain holds only the caller's type.
 * Chains are sorted by order and returned as immutable lists.
 */
package com.zoho.logs.logclient.v2.listener;

import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.shaded.com.google.common.collect.ImmutableList;
import com.zoho.logs.shaded.com.google.common.collect.ImmutableMap;
import com.zoho.logs.shaded.com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogListenerFactory {
    private static final Logger LOGGER = Logger.getLogger(LogListenerFactory.class.getName());

    private static LogListenerInternal newInstance(Class<? extends LogListenerInternal> type, ProjectServiceLogTypeNames id) {
        try {
            // Any reflective failure, including a missing constructor or a constructor that
            // throws, yields a NoOPLogListener instead, so a chain never holds null.
            return type.getConstructor(ProjectServiceLogTypeNames.class).newInstance(id);
        } catch (ReflectiveOperationException e) {
            LOGGER.log(Level.INFO, "Exception while creating listener {0} due to {1}.", new Object[]{type, e});
            return new NoOPLogListener(id);
        }
    }

    private static final Set<Class<? extends LogListenerInternal>> PRE_QUEUE_ALL_LISTENERS =
            ImmutableSet.of();

    private static final Map<String, Set<Class<? extends LogListenerInternal>>> PRE_QUEUE_LOGTYPE_ALL_LISTENERS;

    static {
        final ImmutableMap.Builder<String, Set<Class<? extends LogListenerInternal>>> builder = ImmutableMap.builder();
        builder.put("application", ImmutableSet.of(ThrottlingLogListener.class));
        builder.put("javaapplication", ImmutableSet.of(ThrottlingLogListener.class));
        PRE_QUEUE_LOGTYPE_ALL_LISTENERS = builder.build();
    }

    private static final Set<Class<? extends LogListenerInternal>> ALL_LISTENERS =
            ImmutableSet.of(DefaultFieldsLogListener.class,
                    LocalLoggingLogListener.class,
                    MetricsLogListener.class);

    private static final Map<String, Set<Class<? extends LogListenerInternal>>> LOGTYPE_ALL_LISTENERS = ImmutableMap.of();


    public static Collection<LogListenerInternal> getPreQueueAllMessageListeners(ProjectServiceLogTypeNames id) {
        final Set<LogListenerInternal> listeners = getListener(id, PRE_QUEUE_ALL_LISTENERS, PRE_QUEUE_LOGTYPE_ALL_LISTENERS);
        return ImmutableList.copyOf(listeners);
    }

    public static Collection<LogListenerInternal> getAllMessageListeners(ProjectServiceLogTypeNames id, Class<? extends LogListenerInternal> type) {
        final Set<LogListenerInternal> listeners = getListener(id, ALL_LISTENERS, LOGTYPE_ALL_LISTENERS);
        // Passing NoOPLogListener as the type adds nothing. Example: a LogListener subclass at
        // order 0 gives the order -900, 0, 900, 1000.
        if (!type.equals(NoOPLogListener.class)) {
            listeners.add(newInstance(type, id));
        }
        return ImmutableList.copyOf(listeners);
    }


    public static Collection<LogListenerInternal> getShortenMessageListeners(ProjectServiceLogTypeNames id, Class<? extends LogListenerInternal> type) {
        return ImmutableList.of(newInstance(type, id));
    }


    private static Set<LogListenerInternal> getListener(ProjectServiceLogTypeNames id, Set<Class<? extends LogListenerInternal>> all, Map<String, Set<Class<? extends LogListenerInternal>>> logtype) {
        // The set compares by order() alone, so listeners with equal order count as duplicates.
        // The first one added is kept and any later one is discarded. Iteration runs from the
        // lowest order up.
        final TreeSet<LogListenerInternal> listeners = new TreeSet<>(Comparator.comparingInt(LogListenerInternal::order));
        for (Class<? extends LogListenerInternal> c : all) {
            listeners.add(newInstance(c, id));
        }
        // A log type with no entry gets an empty set, so only the classes for all keys are
        // created.
        for (Class<? extends LogListenerInternal> c : logtype.getOrDefault(id.logTypeName, ImmutableSet.of())) {
            listeners.add(newInstance(c, id));
        }
        return listeners;
    }
}
