/*
 * Declares a map that files each value under an ordered triple of keys. It can look up or remove
 * an entry by the full triple, test membership by any single key position, and present all stored
 * entries as Unit objects that carry the three keys and the value.
 */
package com.zoho.logs.util.collections;

import java.util.Collection;
import java.util.Set;

public interface Cube<K1, K2, K3, V> {
  boolean contains(Object key1, Object key2, Object key3);

  boolean containsKey1(Object key1);

  boolean containsKey2(Object key2);

  boolean containsKey3(Object key3);

  boolean containsValue(Object value);

  V get(Object key1, Object key2, Object key3);

  boolean isEmpty();

  int size();

  boolean equals(Object obj);

  int hashCode();

  void clear();

  V put(K1 key1, K2 key2, K3 key3, V value);

  void putAll(Cube<? extends K1, ? extends K2, ? extends K3, ? extends V> cube);

  V remove(Object key1, Object key2, Object key3);

  Set<Cube.Unit<K1, K2, K3, V>> unitSet();

  Collection<V> values();

  public static interface Unit<K1, K2, K3, V>
  {
    K1 getKey1();

    K2 getKey2();
    
    K3 getKey3();

    V getValue();

    boolean equals(Object obj);

    int hashCode();
  }
  
}
