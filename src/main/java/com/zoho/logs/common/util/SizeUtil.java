/*
 * Provides binary size constants, a bucketing of byte counts into coarse size ranges, and
 * conversion of byte counts into larger units by repeated division by 1024.
 * getBytesinReadableFormat picks the largest unit whose truncated value is above zero.
 */
package com.zoho.logs.common.util;

public class SizeUtil {
	
    public static final long ONE_BYTE = 1;
    public static final long ONE_KB   = ONE_BYTE << 10; // 1024
    public static final long ONE_MB   = ONE_KB   << 10; // 1024 * 1024
    public static final long ONE_GB   = ONE_MB   << 10; // 1024 * 1024 * 1024
    public static final long ONE_TB   = ONE_GB   << 10; // 1024 * 1024 * 1024 * 1024
    public static final long ONE_PB   = ONE_TB   << 10; // 1024 * 1024 * 1024 * 1024 * 1024
    
    public static enum SizeCategory {
        
        /**
         * Entries are in ascending size order, and getSizeCategory relies on that order to return
         * the first bound the value falls below.
         */
        ZERO(0L, "Zero"),
        ONEGB(ONE_GB,"<1GB"),
        FIVEGB(ONE_GB * 5L,">1GB & <5GB"),
        TENGB(ONE_GB * 10L,">5GB & <10GB"),
        FIFTYGB(ONE_GB * 50L,">10GB & <50GB"),
        HUNDREDGB(ONE_GB * 100L,">50GB & <100GB"),
        FIVEHUNDREDGB(ONE_GB * 500L,">100GB & <500GB"),
        ONETB(ONE_TB,">500GB & <1TB"),
        FIVETB(ONE_TB * 5L,">1TB & <5TB");
        
       private SizeCategory(Long size,String desc){
           this.size = size;
           this.desc = desc;
       }
       
       private Long size;
       
       private String desc;
        
         /**
          * Maps an ordinal back to its constant name; a value outside 0 to 8 throws
          * ArrayIndexOutOfBoundsException.
          */
         public static String getName(final int type) {
             return values()[type].name();
         }

         public int getNumber() {
             return ordinal();
         }
         
         public Long getSize() {
             return size;
         }
         
         public String getDescription() {
             return desc;
         }
         
         public static String getSizeCategory(Long value) {
             for(SizeCategory sizeCateg : SizeCategory.values()) {
                 // Checked inside the loop, so the zero and 5 TB cases are decided on the first
                 // pass, and ZERO's own bound is never reached for a positive value.
                 if(value <= 0) {
                     return SizeCategory.ZERO.desc;
                 }
                 if(value >= (5L * ONE_TB)) {
                     return ">5TB";
                 }
                 // Bounds are exclusive: 3 GB stops at FIVEGB, and exactly 1 GB also skips ONEGB
                 // and lands in ">1GB & <5GB".
                 if(value < sizeCateg.getSize()) {
                     return sizeCateg.getDescription();
                 }
             }
             return null;
         }
    }
    
    /**
     * Integer division, so any remainder is dropped.
     */
    public static long covertBytesToKB(long val) {
        return val/1024;
    }
    
    public static long covertBytesToMB(long val) {
        return covertBytesToKB(val)/1024;
    }
    
    public static long covertBytesToGB(long val) {
        return covertBytesToMB(val)/1024;
    }
    
    public static long covertBytesToTB(long val) {
        return covertBytesToGB(val)/1024;
    }
    
    public static long covertBytesToPB(long val) {
        return covertBytesToTB(val)/1024;
    }
    
    public static long covertBytesToEB(long val) {
        return covertBytesToPB(val)/1024;
    }
    
    public static long covertBytesToZB(long val) {
        return covertBytesToEB(val)/1024;
    }
    
    /**
     * Truncates rather than rounds, so 1536 gives "1 KB" and 1023 gives "1023 Bytes"; negative
     * values fall through to the Bytes form.
     */
    public static String getBytesinReadableFormat(long val) {
        if(covertBytesToZB(val)>0) {
            return covertBytesToZB(val)+" ZB";
        }
        if(covertBytesToEB(val)>0) {
            return covertBytesToEB(val)+" EB";
        }
        if(covertBytesToPB(val)>0) {
            return covertBytesToPB(val)+" PB";
        }
        if(covertBytesToTB(val)>0) {
            return covertBytesToTB(val)+" TB";
        }
        if(covertBytesToGB(val)>0) {
            return covertBytesToGB(val)+" GB";
        }
        if(covertBytesToMB(val)>0) {
            return covertBytesToMB(val)+" MB";
        }
        if(covertBytesToKB(val)>0) {
            return covertBytesToKB(val)+" KB";
        }
        return val+" Bytes";
    }
}
