package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.ArrayList;

/**
 * Collects children matching the filter, depth-first; the start object itself is never tested.
 */
public class COBListFilter<A extends CodeObject>  {
  private CodeObject co;
  
  private COBIteratorFilter filter;
  
  private int searchInChildsLayer;
  
  private boolean stopIfOneFound;

  
  public COBListFilter(CodeObject co, COBIteratorFilter filter, int searchInChildsLayer, boolean stopIfOneFound) {
    if (co == null) {
      throw new IllegalArgumentException("Given CodeObject to filter its children is NULL!");
    }
    if (filter == null) {
      throw new IllegalArgumentException("Given Filter to filter is NULL!");
    }
    this.co = co;
    this.filter = filter;
    // 0 tests only the direct children; each increment adds one deeper level.
    this.searchInChildsLayer = searchInChildsLayer;
    this.stopIfOneFound = stopIfOneFound;
  }
  
  /** Get ArrayList with matching CodeObjects */
  public ArrayList<A> filter() {
    ArrayList<CodeObject> result = new ArrayList<CodeObject>();
    getMatchingChilds(co.getChilds(), 0, result);
    // This cast is okay because we can include only CodeObject into result added objects since result arraylist is made of CodeObject.class
    return (ArrayList<A>)result;
  }
  
  /** 
   * Recursive method to go through all existing CodeObject code list etc. and search with matcher
   * @param childs
   * @param pathIndex
   * @param result
   * @return true if one was found and stopIfOneFound is set
   */
  private boolean getMatchingChilds(ArrayList<CodeObject> childs, int pathIndex, ArrayList<CodeObject> result) {
    if (childs == null) {
      return false;
    }
    for (CodeObject c : childs) {
      if (filter.matches(c)) {
        result.add(c);
        // With stopIfOneFound the result holds at most one object, the first one in depth-first
        // order.
        if (stopIfOneFound) {
          return true;
        }
        
      }
      // Descends whether or not this child matched.
      if (pathIndex < searchInChildsLayer) {
        boolean found = getMatchingChilds(c.getChilds(), pathIndex+1, result);
        if (found && stopIfOneFound) {
          return true;
        }
      }
    }
    return false;
  }  
}
