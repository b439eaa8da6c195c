/*
 * Walks an ArrayList of code objects in place, optionally skipping entries that fail a single
 * filter or any of a set of filters that must all match. The object is both Iterator and Iterable,
 * and iterator() returns itself, so every for-each loop, including the ones in getList and
 * getKeyMap, shares and advances one cursor; reset() starts it again from the front. remove
 * deletes from the wrapped list itself.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IteratorCOBImpl<A> implements IteratorCOB<A>
{
   private ArrayList<CodeObject> _list = null;
   /**
    * _index is the next position to examine; _lastIndex is the position last returned by next, or
    * -1 when remove is not allowed.
    */
   private int _index = 0;
   private int _lastIndex = -1;
   private COBIteratorFilter filter = null;
   private COBIteratorFilter[] filters = null;
   /**
    * Only the list-only constructor turns filtering off; every other constructor relies on filter
    * or filters being set.
    */
   private boolean useFilter = true;
   
   public IteratorCOBImpl(ArrayList<CodeObject> list)
   {
      this._list = list;
      this.useFilter = false;
   }
   
   public IteratorCOBImpl(COBType filter, ArrayList<CodeObject> list)
   {
      this.filter = new COBIteratorFilterType(filter);
      this._list = list;
   }
   
   public IteratorCOBImpl(Class<?> filter, ArrayList<CodeObject> list)
   {
      this.filter = new COBIteratorFilterClass(filter);
      this._list = list;
   }
   
   public IteratorCOBImpl(COBIteratorFilter filter, ArrayList<CodeObject> list)
   {
      this.filter = filter;
      this._list = list;
   }
   
   public IteratorCOBImpl(ArrayList<CodeObject> list, COBIteratorFilter ... filters)
   {
      this.filters = filters;
      this._list = list;
   }
   
   @Override
   public Iterator<A> iterator()
   {
      return this;
   }
   
   
   @Override
   public boolean hasNext()
   {
      if (_list != null && _index < _list.size())
      {
         if (!useFilter)
            return true;
         // Scans ahead for a match without moving the cursor, so next repeats the same scan.
         for (int i=_index; i<_list.size(); i++)
         {
            if (doesMatch(_list.get(i)))
               return true;
         }
         return false;
      }
      return false;
   }
   
   private boolean doesMatch(CodeObject c)
   {
      if (filter != null)
      {
         return filter.matches(c);
      }
      else if (filters != null)
      {
         for (COBIteratorFilter f : filters)
         {
            if (! f.matches(c))
               return false;
         }
         return true;
      }
      // Reached only when a filtering constructor was given a null filter.
      throw new RuntimeException("filter and filters NULL");
   }

   @Override
   public A next()
   {
      // At the end of the list, or when no further entry matches, null is returned instead of
      // throwing NoSuchElementException.
      if (this._list != null && _index < _list.size())
      {
         if (!useFilter)
         {
            CodeObject o = this._list.get(this._index);
            _lastIndex = _index;
            _index++;
            return (A)o;
         }
         
         // iterator over all elements and search for the next matching element
         for (int i=_index; i<_list.size(); i++)
         {
            if (doesMatch(_list.get(i)))
            {
               _index = i;
               CodeObject o = this._list.get(this._index);
               _lastIndex = _index;
               _index++;
               return (A)o;
            }
         }
         //no next match found
         return null;
      }
      return null;
   }


   @Override
   public void remove()
   {
      if (this._list == null)
         return;
      
      if (_lastIndex == -1)
         throw new IllegalStateException("next() must be called before remove is called");
      
      // Stepping _index back keeps the cursor on the element that slid into the removed slot; e.g.
      // with [a, b, c], next returns a, remove deletes it, and the following next returns b.
      _list.remove(_lastIndex);
      _lastIndex = -1;
      _index--;
   }
   
   
   @Override
   public int calculateCount()
   {
      // A null list yields -1 and an empty one 0; the count ignores the cursor and covers the
      // whole list.
      if (this._list == null)
         return -1;
      
      if (!useFilter)
         return this._list.size();
      
      int cnt = 0;
      for (int i=0; i<_list.size(); i++)
      {
         if (doesMatch(_list.get(i)))
         {
            cnt++;
         }
      }
      return cnt;
   }
   
   
   @Override
   public void reset()
   {
      _index = 0;
      _lastIndex = -1;
   }

   
   @Override
   public A[] getArray()
   {
      List<A> l = getList();
      // The array's runtime type is CodeObject[], whatever A is; IteratorCI and IteratorCL return
      // their own array types.
      return (A[])l.toArray(new CodeObject[l.size()]);
   }

   
   @Override
   public List<A> getList()
   {
      ArrayList<A> list = new ArrayList<A>();
      // Starts at the current cursor, not at the front, and leaves the iterator exhausted.
      for (A a : this)
      {
         list.add(a);
      }
      return list;
   }
   
   @Override
   public Map<String,A> getKeyMap(boolean linkedMap)
   {
      Map<String,A> map = null;
      if (linkedMap)
         map = new LinkedHashMap<String,A>();
      else
         map = new HashMap<String,A>();
      for (A a : this)
      {
         // Entries with the same key overwrite earlier ones, so the map keeps the last.
         map.put(((CodeObject)a).getKey(), a);
      }
      return map;
   }
}
