/*
 * Iterates only the CodeList entries of a child list, filtering by COBType.CodeList, and returns
 * the matches as a real CodeList array.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.CodeObject;

import java.util.ArrayList;

public class IteratorCL extends IteratorCOBImpl<CodeList>
{

   IteratorCL(ArrayList<CodeObject> list)
   {
      super(COBType.CodeList, list);
   }
   
   @Override
   public CodeList next()
   {
      return super.next();
   }
   
   @Override
   public CodeList[] getArray()
   {
      return getList().toArray(new CodeList[0]);
   }
   
}
