/*
 * Makes the IteratorCOBImpl constructor that takes a caller-supplied COBIteratorFilter public,
 * typed to a CodeObject subtype.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.ArrayList;

public class IteratorCOBFilter<A extends CodeObject> extends IteratorCOBImpl<A>
{

   public IteratorCOBFilter(COBIteratorFilter filter, ArrayList<CodeObject> list)
   {
      super(filter, list);
   }
   
}
