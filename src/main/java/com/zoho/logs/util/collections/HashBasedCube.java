/*
 * Builds a cube from hash maps nested three deep. It hands StandardCube a HashMap for the first
 * key and two factories, each of which makes a fresh HashMap whenever a new second or third level
 * is needed. The factory methods differ only in how those maps are presized: the no-argument form
 * uses zero, the sized form passes its three counts on, and the copying form starts empty and then
 * adds every unit of the given cube. All lookup and update logic lives in StandardCube.
 */
package com.zoho.logs.util.collections;

import com.zoho.logs.shaded.com.google.common.base.Preconditions;
import com.zoho.logs.shaded.com.google.common.base.Supplier;
import com.zoho.logs.shaded.com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class HashBasedCube<K1, K2, K3, V> extends StandardCube<K1, K2, K3, V>
{
  private static final long serialVersionUID = 0L;
  
  
  /**
   * This class and the level 2 factory are Serializable because StandardCube keeps them as fields
   * and is serialized with them. Each get returns a new map presized for expectedSize keys.
   */
  private static class Level1Factory<K2, K3, V> implements Supplier<Map<K2, Map<K3, V>>>, Serializable {
	    private static final long serialVersionUID = 0L;
	    final int expectedSize;

	    Level1Factory(int expectedSize) {
	      this.expectedSize = expectedSize;
	    }

		@Override
		public Map<K2, Map<K3, V>> get() {
		    return Maps.newHashMapWithExpectedSize(expectedSize);
		}
	  }

	  private static class Level2Factory<K3, V> implements Supplier<Map<K3, V>>, Serializable {
	    private static final long serialVersionUID = 0L;
	    final int expectedSize;

	    Level2Factory(int expectedSize) {
	      this.expectedSize = expectedSize;
	    }

		@Override
		public Map<K3, V> get() {
		    return Maps.newHashMapWithExpectedSize(expectedSize);
		}
	  }
	  
  public HashBasedCube() {
    this(new HashMap(), new Level1Factory(0), new Level2Factory(0));
  }

  public static <K1, K2, K3, V> HashBasedCube<K1, K2, K3, V> create() {
    return new HashBasedCube();
  }

  /**
   * Only the two per-level counts are checked here; a negative one fails with
   * IllegalArgumentException. Each new inner map is presized from them, so create(10, 4, 2) gives
   * every new second-level map room for four keys and every third-level map room for two.
   */
  public static <K1, K2, K3, V> HashBasedCube<K1, K2, K3, V> create(int expectedKey1s, int expectedKey2sPerKey1, int expectedKey3sPerKey2)
  {
    Preconditions.checkArgument(expectedKey2sPerKey1 >= 0);
    Preconditions.checkArgument(expectedKey3sPerKey2 >= 0);
    Map backingMap = Maps.newHashMapWithExpectedSize(expectedKey1s);
    return new HashBasedCube(backingMap, new Level1Factory(expectedKey2sPerKey1), new Level2Factory(expectedKey3sPerKey2));
  }

  /**
   * Copies the source through putAll, so a null key or value in the source throws
   * NullPointerException partway through the copy.
   */
  public static <K1, K2, K3, V> HashBasedCube<K1, K2, K3, V> create(Cube<? extends K1, ? extends K2, ? extends K3, ? extends V> table) {
    HashBasedCube result = create();
    result.putAll(table);
    return result;
  }

  HashBasedCube(Map<K1, Map<K2, Map<K3, V>>> backingMap, Level1Factory<K2, K3, V> level1Factory, Level2Factory<K3, V> level2Factory)
  {
    super(backingMap, level1Factory, level2Factory);
  }
  
  /**
   * This override and the others below pass each call unchanged to StandardCube.
   */
  @Override
  public boolean contains(Object key1, Object key2, Object key3) {
    return super.contains(key1, key2, key3);
  }

  @Override
  public boolean containsKey1(Object key1) {
    return super.containsKey1(key1);
  }

  @Override
  public boolean containsKey2(Object key2) {
    return super.containsKey2(key2);
  }

  @Override
  public boolean containsValue(Object value) {
    return super.containsValue(value);
  }

  @Override
  public V get(Object key1, Object key2, Object key3) {
    return super.get(key1, key2, key3);
  }

  @Override
  public V remove(Object key1, Object key2, Object key3) {
    return super.remove(key1, key2, key3);
  }
}
