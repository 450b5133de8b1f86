/*
 * Supplies the Unit implementation for cube entries. AbstractUnit builds equality, hashing and
 * text from the four getters alone, and ImmutableUnit fixes those four values when it is
 * constructed. As a result, an ImmutableUnit compares equal to any Cube.Unit whose keys and value
 * are equal.
 */
package com.zoho.logs.util.collections;

import com.zoho.logs.shaded.com.google.common.base.Objects;

import java.io.Serializable;

public final class Cubes {
  
  /**
   * The unit keeps the references it is given, nulls included, in final fields that are never
   * reassigned.
   */
  public static <K1, K2, K3, V> Cube.Unit<K1, K2, K3, V> immutableUnit(K1 key1, K2 key2, K3 key3, V value) {
    return new Cubes.ImmutableUnit(key1, key2, key3, value);
  }  

  static final class ImmutableUnit<K1, K2, K3, V> extends Cubes.AbstractUnit<K1, K2, K3, V> implements Serializable {
    private final K1 key1;
    private final K2 key2;
    private final K3 key3;
    private final V value;
    private static final long serialVersionUID = 0L;

    ImmutableUnit(K1 key1, K2 key2, K3 key3, V value) {
      this.key1 = key1;
      this.key2 = key2;
      this.key3 = key3;
      this.value = value;
    }

    public K1 getKey1() {
      return this.key1;
    }

    public K2 getKey2() {
      return this.key2;
    }

    public K3 getKey3() {
      return this.key3;
    }
    
    public V getValue() {
      return this.value;
    }
  }

  static abstract class AbstractUnit<K1, K2, K3, V> implements Cube.Unit<K1, K2, K3, V> {
    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }
      // Accepts any Cube.Unit implementation and compares all four parts with null-safe equality.
      // The value counts too, so units with the same keys but different values are unequal.
      if ((obj instanceof Cube.Unit)) {
        Cube.Unit o = (Cube.Unit)obj;
        return (Objects.equal(getKey1(), o.getKey1())) &&
          (Objects.equal(getKey2(), o.getKey2())) &&
          (Objects.equal(getKey3(), o.getKey3())) &&
          (Objects.equal(getValue(), o.getValue()));
      }
      return false;
    }

    public int hashCode() {
      // Hashes the same four parts in the same order that equals compares, so equal units hash
      // alike.
      return Objects.hashCode(new Object[] { getKey1(), getKey2(), getKey3(), getValue() });
    }

    public String toString() {
      // For keys "a", 1 and 'x' with value 5, this gives (a,1,x)=5.
      return "(" + getKey1() + "," + getKey2() + "," + getKey3() + ")=" + getValue();
    }
  }

  private Cubes() {  }
}
