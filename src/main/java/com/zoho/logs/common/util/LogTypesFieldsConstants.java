/*
 * Maps numeric field IDs to system field names in both directions through a BiMap, seeded with 1L
 * for "_zl_timestamp" and 2L for "_zl_received_time".
 */
package com.zoho.logs.common.util;

import com.zoho.logs.shaded.com.google.common.collect.BiMap;
import com.zoho.logs.shaded.com.google.common.collect.HashBiMap;

public class LogTypesFieldsConstants {

  public static BiMap<Long, String> fieldIDVsFieldName = HashBiMap.create();

  static {
    fieldIDVsFieldName.put(1L,"_zl_timestamp");
    fieldIDVsFieldName.put(2L,"_zl_received_time");
  }
  
  public static String getFieldNameForID(Long id){
    return fieldIDVsFieldName.get(id);
  }
  
   /**
    * Uses the inverse view; BiMap values are unique, so each name has at most one ID, and an
    * unknown name returns null.
    */
   public static Long getFieldIDForFieldName(String fieldName){
    return fieldIDVsFieldName.inverse().get(fieldName);
   }
  
}
