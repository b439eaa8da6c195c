/*
 * Accepts a code object only when its parent, looked up by the indexed key, returns that same
 * object. The parent's item lookup is tried first and its list lookup only when no item exists.
 * Objects without a parent never match.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;

public class COBIteratorFilterIndexed extends COBIteratorFilter {
  
  private final String indexedKey;

  public COBIteratorFilterIndexed(String indexedKey) {
    this.indexedKey = indexedKey;
  }
  
  @Override
  public final boolean matches(CodeObject c) {
    if (c.getParent() != null) {
      try {
        CodeObject cc = c.getParent().getCI(indexedKey);
        if (cc != null && cc.equals(c)) {
          return true;
        }
        if (cc == null) {
          // The list lookup is skipped when an item was found but differs from c.
          cc = c.getParent().getCL(indexedKey);
        }
        if (cc != null && cc.equals(c)) {
          return true;
        }
      } catch (CodeSystemException e) {
        // The checked exception is wrapped because matches cannot declare it.
        throw new IllegalArgumentException(e);
      }
    }
    return false;
  }
  
  @Override
  public String toString() {
    return getClass().getSimpleName()+":indexedKey="+indexedKey;
  }

  public String indexedKey() {
    return indexedKey;
  }
}
