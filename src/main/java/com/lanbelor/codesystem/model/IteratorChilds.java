/*
 * Package-private iterator over every entry of a child list, with no filtering at all.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.ArrayList;

class IteratorChilds extends IteratorCOBImpl<CodeObject>
{

   IteratorChilds(ArrayList<CodeObject> list)
   {
      super(list);
   }
   
   @Override
   public CodeObject next()
   {
      return super.next();
   }
   
}
