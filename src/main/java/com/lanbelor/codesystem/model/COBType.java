package com.lanbelor.codesystem.model;

import java.io.Serializable;

/**
 * Type of the CodeObject
 */
public enum COBType implements Serializable {
  /**
   * Constants are compared by identity in COBIteratorFilterType and used as map keys in
   * COBUniqueAttributeConstrains.
   */
  CodeSystem, // CS
  CodeList, // CL
  CodeItem, // CI
  CodeProperty // CP
}
