/*
 * Abstract base whose only contract is a no-argument init step that subclasses must implement.
 */
package com.zoho.logs.common.format.transformations;

public abstract class DataTransform {
  public abstract void init();
}
