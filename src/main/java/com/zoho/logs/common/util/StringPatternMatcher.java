/*
 * Splits a string into named fields by walking an ordered list of delimiter rules and handing each
 * field name and its text to a callback. The Builder collects the rules in order and freezes them,
 * and match then consumes the input left to right, with each rule starting where the previous one
 * stopped.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.shaded.com.google.common.collect.ImmutableList;
import com.zoho.logs.shaded.com.google.common.collect.Lists;

import java.util.List;
import java.util.function.BiConsumer;

public class StringPatternMatcher {

  private final List<Element> elements;
  /**
   * A space here marks an element with no enclosing character, so a space cannot act as one.
   */
  private static final char DEFAULT_ENCLOSING_CHAR = ' ';

  private StringPatternMatcher(List<Element> elements) {
    this.elements = elements;
  }

  public void match(String type, BiConsumer<String, String> function)  {
    int nextIndex = 0;
    for(Element entry : elements) {
      int endIdx = nextIndex;
      for(int i=0;i<entry.matchCount;i++) {
        char matchChar = entry.match;
        // An enclosed field searches for the enclosing character instead and skips the opening
        // one: with '"', "\"ab\" c" yields "ab", and the extra skip after it moves past the space.
        if(entry.enclosingChar != DEFAULT_ENCLOSING_CHAR) {
          matchChar = entry.enclosingChar;
          endIdx++;
          if(i == 0) {
            nextIndex++;
          }
        }
        endIdx = type.indexOf(matchChar, endIdx)+1;
        // A missing delimiter runs the field to the end of the input, and once past the end the
        // Math.min below yields empty strings.
        if(endIdx == 0){
          endIdx = type.length()+1;
        }
      }
      function.accept(entry.name, type.substring(Math.min(nextIndex, endIdx-1), endIdx-1));
      if(entry.enclosingChar != DEFAULT_ENCLOSING_CHAR) {
        endIdx++;
      }
      nextIndex = endIdx;
    }
  }

  public static class Builder {

    private List<Element> elements;

    public Builder() {
      elements = Lists.newArrayList();
    }

    public void add(String name, char match, int matchCount, char enclosingChar) {
      elements.add(new Element(name, match, matchCount, enclosingChar));
    }

    public void add(String name, char match, int matchCount) {
      elements.add(new Element(name, match, matchCount));
    }

    public StringPatternMatcher build() {
      return new StringPatternMatcher(ImmutableList.copyOf(elements));
    }
  }

  private static class Element {
    final String name;
    final char match;
    final int matchCount;
    final char enclosingChar;


    private Element(String name, char match, int matchCount, char enclosingChar) {
      this.name = name;
      this.match = match;
      this.matchCount = matchCount;
      this.enclosingChar = enclosingChar;
    }

    private Element(String name, char match, int matchCount) {
      this(name, match, matchCount, DEFAULT_ENCLOSING_CHAR);
    }
  }
}
