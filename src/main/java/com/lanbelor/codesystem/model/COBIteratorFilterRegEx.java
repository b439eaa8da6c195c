/*
 * Matches a code object's display and/or key against a regular expression, ignoring case by
 * lowercasing both the pattern and the values. The display is tried first and the key only when
 * the display did not match. The whole value must match.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Iterator Filter with regex filtering on Key,Display or Both
 */
public class COBIteratorFilterRegEx extends COBIteratorFilter {
  private boolean matchKey;
  
  private boolean matchDisplay;
  
  /**
   * One Matcher is reused and reset per call, so calls on one instance must not overlap.
   */
  private Matcher matcher = null;

  public COBIteratorFilterRegEx(String regex, boolean matchKey, boolean matchDisplay) {
    this.matchDisplay = matchDisplay;
    this.matchKey = matchKey;
    if (regex == null) {
      throw new IllegalArgumentException("Given Regex to filter is NULL!");
    }
    matcher = Pattern.compile(regex.toLowerCase()).matcher("");
  }
  
  @Override
  public final boolean matches(CodeObject c) {
    boolean matched = false;
    if (matchDisplay) {
      matched = matcher.reset(c.getDisplay().toLowerCase()).matches();
    } 
    if (!matched && matchKey) {
      matched = matcher.reset(c.getKey().toLowerCase()).matches();
    }
    return matched;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName()+":matcher:"+matcher.toString();
  }
}
