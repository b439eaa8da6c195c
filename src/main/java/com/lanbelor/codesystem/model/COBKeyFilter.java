/*
 * Searches a code object and then its descendants, depth-first, for the first child looked up by
 * key whose value fully matches a regex. Child levels deeper than searchInChildsLayer are not
 * searched; with 0, only the starting object is checked, with 1 its direct children as well.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;

import java.util.ArrayList;

/**
 * Get First CodeObject with given Key.
 */
public class COBKeyFilter<A extends CodeObject> {
  private CodeObject co;
  
  private int searchInChildsLayer;
  
  private String key;
  
  private String value;
  
  public COBKeyFilter(CodeObject co, String key, String value, int searchInChildsLayer) {
    this.co = co;
    this.key = key;
    this.value = value;
    this.searchInChildsLayer = searchInChildsLayer;
  }
  
  public A filter() throws CodeSystemException {
    A result = isMatching(co);
    if (result != null) {
      return result;
    }
    return getMatchingChilds(co.getChilds(), 0);
  }
  
  private A getMatchingChilds(ArrayList<CodeObject> childs, int pathIndex) throws CodeSystemException {
    // Stops descending once pathIndex reaches the layer limit.
    if (childs == null || pathIndex >= searchInChildsLayer) {
      return null;
    }
    for (CodeObject c : childs) {
      A ci = isMatching(c);
      if (ci != null) {
        return ci;
      }
      ci = getMatchingChilds(c.getChilds(), pathIndex+1);
      if (ci != null) {
        return ci;
      }
    }
    return null;
  }

  
  @SuppressWarnings("unchecked")
  private A isMatching(CodeObject co) throws CodeSystemException {
    // A null key or value means nothing can match.
    if (key == null || value == null) {
      return null;
    }
    CodeObject coF = co.getCI(key);
    // The list lookup is tried only when no item exists or the item has a null value; an item
    // whose value fails the regex ends the check.
    if (coF != null && coF.getValue()!=null) {
      // String.matches needs the whole value to match the regex.
      if (coF.getValue().matches(value)) {
        return (A) coF;
      } 
    } else {
      coF = co.getCL(key);
      if (coF != null && coF.getValue() != null && coF.getValue().matches(value)) {
        return (A) coF;
      }
    }
    return null;
  }
}
