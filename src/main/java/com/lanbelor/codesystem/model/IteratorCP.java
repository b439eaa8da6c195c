/*
 * Iterates only the CodeProperty entries of a child list, filtering by COBType.CodeProperty;
 * getArray is inherited, so its array is a CodeObject[].
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.CodeProperty;

import java.util.ArrayList;

public class IteratorCP extends IteratorCOBImpl<CodeProperty>
{

   IteratorCP(ArrayList<CodeObject> list)
   {
      super(COBType.CodeProperty, list);
   }
   
   @Override
   public CodeProperty next()
   {
      return super.next();
   }
   
}
