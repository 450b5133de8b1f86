/*
 * Stores each value in three levels of nested maps (backingMap, then a key2 map, then a key3 map),
 * and each Cube operation walks them. put creates missing inner maps through the two supplied
 * factories, and remove deletes any inner map it empties, so neither leaves an empty inner map
 * behind; isEmpty and the unit iterator depend on that. put refuses null keys and values, and
 * lookups with nulls simply miss. The unit set and values collection are lazily created live views
 * over the same maps, and equals and hashCode are defined through the unit set.
 */
package com.zoho.logs.util.collections;

import com.zoho.logs.shaded.com.google.common.base.Preconditions;
import com.zoho.logs.shaded.com.google.common.base.Supplier;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

class StandardCube<K1,K2,K3,V> implements Cube<K1,K2,K3,V>, Serializable
{
  /**
   * A triple (k1, k2, k3) is present only when backingMap.get(k1).get(k2) contains k3.
   */
  final Map<K1, Map<K2, Map<K3, V>>> backingMap;
  /**
   * Called once for each new key1 to make its key2 map; level2Factory is called once for each new
   * (key1, key2) pair to make its key3 map.
   */
  final Supplier<? extends Map<K2, Map<K3, V>>> level1Factory;
  final Supplier<? extends Map<K3, V>> level2Factory;
  
  StandardCube(Map<K1, Map<K2, Map<K3, V>>> backingMap, Supplier<? extends Map<K2, Map<K3, V>>> level1Factory, Supplier<? extends Map<K3, V>> level2Factory)
  {
    this.backingMap = backingMap;
    this.level1Factory = level1Factory;
    this.level2Factory = level2Factory;
  }

  /**
   * Only the outer level is wrapped read-only; the inner maps reached through it are the cube's
   * own maps.
   */
  public final Map<K1, Map<K2, Map<K3, V>>> getBackingMap()
  {
    return Collections.unmodifiableMap(this.backingMap);
  }

  /**
   * Returns false for any null key before touching a map; otherwise descends one level per key and
   * stops at the first missing map.
   */
  public boolean contains(Object key1, Object key2, Object key3)
  {
    if ((key1 == null) || (key2 == null) || (key3 == null)) {
      return false;
    }
    Map<K2, Map<K3, V>> level1Map = safeGet(this.backingMap, key1);
    if (level1Map == null) {
      return false;
    }
    Map<K3, V> level2Map = safeGet(level1Map, key2);

    return (level2Map != null) && (safeContainsKey(level2Map, key3));
  }

  /**
   * Turns a ClassCastException that a map may throw for a key of the wrong type into a miss.
   * Queries with foreign key types therefore return false or null instead of failing; safeGet does
   * the same for lookups.
   */
  static boolean safeContainsKey(Map<?, ?> map, Object key)
  {
    try {
      return map.containsKey(key); } catch (ClassCastException ignored) {
    }
    return false;
  }

  static <V> V safeGet(Map<?, V> map, Object key)
  {
    try {
      return map.get(key); } catch (ClassCastException ignored) {
    }
    return null;
  }

  public boolean containsKey1(Object key1)
  {
    return (key1 != null) && (safeContainsKey(this.backingMap, key1));
  }

  /**
   * Scans the key2 map of every key1, so the cost grows with the number of first keys.
   * containsKey3 and containsValue likewise scan every (key1, key2) map.
   */
  public boolean containsKey2(Object key2)
  {
    if (key2 == null) {
      return false;
    }
    for (Map level1Map : this.backingMap.values()) {
      if (safeContainsKey(level1Map, key2)) {
        return true;
      }
    }
    return false;
  }

  public boolean containsKey3(Object key3)
  {
    if (key3 == null) {
      return false;
    }
    for (Map<K2, Map<K3, V>> level1Map : this.backingMap.values())
      for (Map<K3, V> level2Map : level1Map.values())
        if (safeContainsKey(level2Map, key3))
          return true;
    return false;
  }

  /**
   * No null is ever stored, so a null query answers false without scanning.
   */
  public boolean containsValue(Object value)
  {
    if (value == null) {
      return false;
    }
    for (Map<K2, Map<K3, V>> level1Map : this.backingMap.values())
      for (Map<K3, V> level2Map : level1Map.values())
        if (level2Map.containsValue(value))
          return true;
    return false;
  }

  public V get(Object key1, Object key2, Object key3)
  {
    if ((key1 == null) || (key2 == null) || (key3 == null)) {
      return null;
    }
    Map<K2, Map<K3, V>> level1Map = safeGet(this.backingMap, key1);
    if (level1Map == null) {
      return null;
    }
    Map<K3, V> level2Map = safeGet(level1Map, key2);
    return level2Map == null ? null : safeGet(level2Map, key3);
  }

  public boolean isEmpty()
  {
    return this.backingMap.isEmpty();
  }

  /**
   * Sums the sizes of the key3 maps instead of keeping a counter. For example, {a:{x:{p,q}},
   * b:{y:{r}}} gives 2 + 1 = 3.
   */
  public int size()
  {
    int size = 0;
    for (Map<K2, Map<K3, V>> level1Map : this.backingMap.values()) {
      for (Map<K3, V> level2Map : level1Map.values()) {
        size += level2Map.size();
      }
    }
    return size;
  }

  /**
   * Compares unit sets, so the cube equals any Cube whose unit set holds the same units. hashCode
   * uses the same set, so equal cubes hash alike.
   */
  public boolean equals(Object obj)
  {
    if (obj == this) {
      return true;
    }
    if ((obj instanceof Cube)) {
      Cube other = (Cube)obj;
      return unitSet().equals(other.unitSet());
    }
    return false;
  }

  public int hashCode()
  {
    return unitSet().hashCode();
  }

  public String toString()
  {
    return this.backingMap.toString();
  }

  public void clear()
  {
    this.backingMap.clear();
  }

  /**
   * The new map is put into backingMap before it is returned, so the caller's later insertions
   * land inside the cube.
   */
  private Map<K2, Map<K3, V>> getOrCreate(K1 key1)
  {
    Map<K2, Map<K3, V>> level1Map = this.backingMap.get(key1);
    if (level1Map == null) {
      level1Map = this.level1Factory.get();
      this.backingMap.put(key1, level1Map);
    }
    return level1Map;
  }

  private Map<K3, V> getOrCreate(Map<K2, Map<K3, V>> level1Map, K2 key2) {
    Map<K3, V> level2Map = level1Map.get(key2);
    if (level2Map == null) {
      level2Map = this.level2Factory.get();
      level1Map.put(key2, level2Map);
    }
    return level2Map;
  }

  /**
   * Nulls throw NullPointerException before any map is created, so a rejected put adds no empty
   * inner map. Returns the previous value for the triple, or null if there was none.
   */
  public V put(K1 key1, K2 key2, K3 key3, V value)
  {
    Preconditions.checkNotNull(key1);
    Preconditions.checkNotNull(key2);
    Preconditions.checkNotNull(key3);
    Preconditions.checkNotNull(value);
    Map<K2, Map<K3, V>> level1Map = getOrCreate(key1);
	Map<K3, V> level2Map = getOrCreate(level1Map, key2);
	return level2Map.put(key3, value);
  }

  public void putAll(Cube<? extends K1, ? extends K2, ? extends K3, ? extends V> cube) {
    for (Cube.Unit<? extends K1, ? extends K2, ? extends K3, ? extends V> cell : cube.unitSet())
      put(cell.getKey1(), cell.getKey2(), cell.getKey3(),cell.getValue());
  }

  /**
   * Null or unknown keys return null and change nothing.
   */
  public V remove(Object key1, Object key2, Object key3)
  {
    if ((key1 == null) || (key2 == null) || (key3 == null)) {
      return null;
    }
    Map<K2, Map<K3, V>> level1Map = safeGet(this.backingMap, key1);
    if (level1Map == null) {
      return null;
    }
    Map<K3, V> level2Map = safeGet(level1Map, key2);
    if (level2Map == null) {
      return null;
    }
    V value = level2Map.remove(key3);
    // Prunes from the bottom up: an emptied key3 map is dropped from its key1 map, and if that
    // empties the key1 map, it is dropped from backingMap. Removing the last unit therefore leaves
    // backingMap empty, which isEmpty relies on.
    if (level2Map.isEmpty()) {
      level1Map.remove(key2);
      if (level1Map.isEmpty()) {
        this.backingMap.remove(key1);
      }
    }
    return value;
  }

  /**
   * A null value never matches. Otherwise the stored value must equal it, so the right keys with
   * another value do not count.
   */
  private boolean containsMapping(Object key1, Object key2, Object key3, Object value)
  {
    return (value != null) && (value.equals(get(key1, key2, key3)));
  }

  /**
   * Used by the unit set's remove: deletes the triple only when its stored value matches.
   */
  private boolean removeMapping(Object key1, Object key2, Object key3, Object value)
  {
    if (containsMapping(key1, key2, key3, value)) {
      remove(key1, key2, key3);
      return true;
    }
    return false;
  }

  /**
   * This class and CubeSet answer isEmpty and clear straight from backingMap without iterating, so
   * clearing a view clears the whole cube.
   */
  private abstract class CubeCollection<T> extends AbstractCollection<T>
  {
    private CubeCollection()
    {
    }

    public boolean isEmpty()
    {
      return StandardCube.this.backingMap.isEmpty();
    }

    public void clear()
    {
      StandardCube.this.backingMap.clear();
    }
  }

  private abstract class CubeSet<T> extends AbstractSet<T>
  {
    private CubeSet()
    {
    }

    public boolean isEmpty()
    {
      return StandardCube.this.backingMap.isEmpty();
    }

    public void clear()
    {
      StandardCube.this.backingMap.clear();
    }
  }

  private transient StandardCube<K1, K2, K3, V>.UnitSet unitSet;

	/**
	 * Created on the first call and reused afterwards. The field is transient, so a deserialized
	 * cube builds a fresh view.
	 */
	public Set<Cube.Unit<K1, K2, K3, V>> unitSet() {
    UnitSet result = this.unitSet;
    return result == null ? (this.unitSet = new UnitSet()) : result;
  }

  private class UnitSet extends StandardCube<K1, K2, K3, V>.CubeSet<Cube.Unit<K1, K2, K3, V>>
  {
    private UnitSet()
    {
    }

    public Iterator<Cube.Unit<K1, K2, K3, V>> iterator()
    {
      return new UnitIterator();
    }

    public int size()
    {
      return StandardCube.this.size();
    }

    /**
     * A unit is contained only when its value matches as well as its keys.
     */
    public boolean contains(Object obj)
    {
      if ((obj instanceof Cube.Unit)) {
        Cube.Unit cell = (Cube.Unit)obj;
        return containsMapping(cell.getKey1(), cell.getKey2(), cell.getKey3(), cell.getValue());
      }
      return false;
    }

    public boolean remove(Object obj)
    {
      if ((obj instanceof Cube.Unit)) {
        Cube.Unit cell = (Cube.Unit)obj;
        return removeMapping(cell.getKey1(), cell.getKey2(), cell.getKey3(), cell.getValue());
      }
      return false;
    }
  }

  private transient StandardCube<K1, K2, K3, V>.Values values;
  private static final long serialVersionUID = 0L;
  /**
   * Serves as the starting key2 and key3 iterator. It yields nothing, and its remove throws
   * IllegalStateException, so calling remove before the first next fails.
   */
  private static final Iterator<Object> EMPTY_MODIFIABLE_ITERATOR = new Iterator() {
	    public boolean hasNext() {
	      return false;
	    }

	    public Object next()
	    {
	      throw new NoSuchElementException();
	    }

	    public void remove()
	    {
	      throw new IllegalStateException();
	    }
	  };
	  
  
  static <T> Iterator<T> emptyModifiableIterator() {
    return (Iterator<T>) EMPTY_MODIFIABLE_ITERATOR;
  }

  /**
   * Walks the three levels with one iterator each and remembers the current key1 and key2 entries,
   * so each returned unit can carry all three keys.
   */
  private class UnitIterator implements Iterator<Cube.Unit<K1, K2, K3, V>>
  {
    final Iterator<Map.Entry<K1, Map<K2, Map<K3, V>>>> key1Iterator = StandardCube.this.backingMap
      .entrySet().iterator();
    Map.Entry<K1, Map<K2, Map<K3, V>>> key1Entry;
    Iterator<Map.Entry<K2, Map<K3, V>>> key2Iterator = StandardCube.emptyModifiableIterator();
    Map.Entry<K2, Map<K3, V>> key2Entry;
    Iterator<Map.Entry<K3, V>> key3Iterator = StandardCube.emptyModifiableIterator();

    private UnitIterator() { }

    /**
     * Returns true while any level still has entries. This is correct only while no inner map is
     * empty, because then any remaining key1 entry leads to at least one unit.
     */
    public boolean hasNext() {
      return (this.key1Iterator.hasNext()) || (this.key2Iterator.hasNext()) || (this.key3Iterator.hasNext());
    }

    public Cube.Unit<K1, K2, K3, V> next() {
      // Climbs only as far up as needed. For {a:{x:{p=1}}, b:{y:{q=2, r=3}}}, the first call finds
      // both inner iterators spent, takes a, x and p, and returns (a,x,p)=1. The second call
      // climbs to key1 again and returns (b,y,q)=2. The third call still has r in the key3
      // iterator and returns (b,y,r)=3 without moving up.
      if (!this.key3Iterator.hasNext()) {
        if (!this.key2Iterator.hasNext()) {
          this.key1Entry = this.key1Iterator.next();
          this.key2Iterator = this.key1Entry.getValue().entrySet().iterator();
        }
        this.key2Entry = this.key2Iterator.next();
        this.key3Iterator = this.key2Entry.getValue().entrySet().iterator();
      }
      Map.Entry<K3, V> key3Entry = this.key3Iterator.next();
      
      return Cubes.immutableUnit(this.key1Entry.getKey(), this.key2Entry.getKey(), key3Entry.getKey(), key3Entry.getValue());
    }

    /**
     * Removes the last returned unit, then drops its key3 map and, if needed, its key2 map through
     * the outer iterators, which keeps the walk valid and leaves no empty inner maps.
     */
    public void remove() {
      this.key3Iterator.remove();
      if (this.key2Entry.getValue().isEmpty()) {
        this.key2Iterator.remove();
        if (this.key1Entry.getValue().isEmpty())
          this.key1Iterator.remove();
      }
    }
  }
  
  /**
   * Created lazily and cached, in the same way as unitSet.
   */
  public Collection<V> values()
  {
    StandardCube<K1, K2, K3, V>.Values result = this.values;
    return result == null ? (this.values = new Values()) : result;
  }

  private class Values extends StandardCube<K1, K2, K3, V>.CubeCollection<V>
  {
    private Values()
    {
    }

    public Iterator<V> iterator()
    {
      // Yields the value of each unit. Removal goes through the unit iterator, so it prunes
      // emptied maps too.
      return new TransformedIterator<Cube.Unit<K1, K2, K3, V>, V>(unitSet().iterator()) {
        V transform(Cube.Unit<K1, K2, K3, V> unit) {
          return unit.getValue();
        } } ;
    }

    public int size() {
      return StandardCube.this.size();
    }
  }
  
  /**
   * Adapts an iterator by passing each element through transform; hasNext and remove go straight
   * to the backing iterator.
   */
  private abstract class TransformedIterator<F, T> implements Iterator<T>
  {
    final Iterator<? extends F> backingIterator;

    TransformedIterator(Iterator<? extends F> backingIterator)
    {
      this.backingIterator = Preconditions.checkNotNull(backingIterator);
    }

    abstract T transform(F paramF);

    public final boolean hasNext()
    {
      return this.backingIterator.hasNext();
    }

    public final T next() {
      return transform(this.backingIterator.next());
    }

    public final void remove() {
      this.backingIterator.remove();
    }
  }
}
