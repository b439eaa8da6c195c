package com.lanbelor.codesystem.model;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The iterator is its own Iterable. getList, getArray and getKeyMap consume it from its current
 * position, so call reset to start again.
 */
public interface IteratorCOB<A> extends Iterator<A>, Iterable<A>
{
   
   
   A[] getArray();
   List<A> getList();
   /**
    * Gets a map with the 'key' attribute as its as index. 
    * The entry is the current CodeItem or CodeList
    * @param linkedMap true=LinkedHashMap, false=HashMap
    * @return 
    */
   Map<String,A> getKeyMap(boolean linkedMap);
   
   /**
    * Set iterator back to start position 
    */
   void reset();
   
   /**
    * Calculates the size (of items) according the used filter
    * @return -1 if childs are NULL (instead of 0)
    */
   int calculateCount();
   
}
