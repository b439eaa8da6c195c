/*
 * A CodeItem type whose getValue simply returns the inherited CI value.
 */
package com.lanbelor.codesystem.model;

public class IntValue extends CI
{
   private static final long serialVersionUID = 1L;
   
   @Override
   public String getValue() {
      return super.getValue();
   }

}
