/*
 * Iterates only the CodeItem entries of a child list, filtering by COBType.CodeItem, and returns
 * the matches as a real CodeItem array.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeObject;

import java.util.ArrayList;

public class IteratorCI extends IteratorCOBImpl<CodeItem>
{

   IteratorCI(ArrayList<CodeObject> list)
   {
      super(COBType.CodeItem, list);
   }
   
   @Override
   public CodeItem next()
   {
      return super.next();
   }
   
   @Override
   public CodeItem[] getArray()
   {
      return getList().toArray(new CodeItem[0]);
   }
   
}
