/*
 * A CodeItem holding an int value and a string key, set directly by the two-argument constructor
 * or, for instances created by reflection, read from the "value" and "key" attributes in
 * afterInitCS.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.exception.CodeSystemException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IntStringKey extends CI
{
   private static final long serialVersionUID = 1L;
   
   private Integer integer = null;
   private String string = null;

   
   
   @Override
   public List<String> alternativeIndexAttributes()
   {
      return IntStringKey.altKeys;
   }
   /**
    * Shared by all instances, it offers "key" and "value" as extra index attributes.
    */
   private static final List<String> altKeys = new ArrayList<String>();
   static {
      altKeys.add("key");
      altKeys.add("value");
   };
   /**
    * for reflection only
    */
   public IntStringKey()
   {
      super();
   }
   
   @Override
   public boolean equals(Object o)
   {
      if (! (o instanceof IntStringKey))
         return false;
      // Only the int value is compared, so two instances with the same value and different keys
      // are equal.
      return (integer.intValue() == ((IntStringKey)o).intValue().intValue());
   }
   
   @Override
   public int hashCode()
   {
      return super.hashCode();
   }
   
   /**
    * 
    * @param value
    * @param key must be UNIQUE !!
    */
   public IntStringKey(int value, String key)
   {
      // The attributes are filled alongside the fields; e.g. (3, "ok") stores value "3" and key
      // "ok", and toString gives "ok (3)".
      setAttributes(new HashMap<String, String>(2));
      getAttributes().put("value",value+"");
      getAttributes().put("key",key);
      integer = Integer.valueOf(value);
      string = key;
   }
   
   @Override
   public void afterInitCS()
   throws CodeSystemException
   {
      super.afterInitCS();
      integer = getAttrValIntNotNull("value");
      string = getAttrValNotNull("key");
   }
   
   public Integer intValue()
   {
      return integer;
   }
   
   public String stringValue()
   {
      return string;
   }

   @Override
   public String toString()
   {
      return stringValue()+" ("+intValue()+")";
   }

}
