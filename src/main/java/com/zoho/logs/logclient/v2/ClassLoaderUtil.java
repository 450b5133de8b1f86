package com.zoho.logs.logclient.v2;

import com.zoho.logs.shaded.com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClassLoaderUtil {
    private static final Logger LOGGER = Logger.getLogger(ClassLoaderUtil.class.getName());
    private static List<ClassLoader> classLoaders = null;
    
    static {
        try {
          ImmutableList.Builder<ClassLoader> builder = ImmutableList.builder();
          for (ClassLoader loader : new ClassLoader[] {Util.class.getClassLoader(), Thread.currentThread().getContextClassLoader(), ClassLoader.getSystemClassLoader()}) {
              if (loader != null) {
                  builder.add(loader);
              }
          }
          classLoaders = builder.build();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while getting class loaders", ex);
        }
    }
    
    /**
     * Returns null if building the list failed.
     */
    public static List<ClassLoader> getClassLoader(){
        return classLoaders;
    }
}
