/*
 * Builds, once at class load, an immutable list of class loaders in order: the one that loaded
 * Util, the context loader of the thread running this initialization, and the system loader. Null
 * entries are left out.
 */
package com.zoho.logs.logclient.v2;

import com.zoho.logs.shaded.com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class ClassLoaderUtil {
    private static final Logger LOGGER = Logger.getLogger(ClassLoaderUtil.class.getName());
    /**
     * Stays null if building the list throws, so callers of getClassLoader can get null.
     */
    private static List<ClassLoader> classLoaders = null;
    
    static {
        try {
          classLoaders = Stream.of(Util.class.getClassLoader(), Thread.currentThread().getContextClassLoader(), ClassLoader.getSystemClassLoader())
                  .filter(Objects::nonNull).collect(ImmutableList.toImmutableList());
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while getting class loaders", ex);
        }
    }
    
    public static List<ClassLoader> getClassLoader(){
        return classLoaders;
    }
}
