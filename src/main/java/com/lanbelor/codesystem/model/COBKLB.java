package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.exception.CodeSystemException;

/**
 * CodeObject Keyed Lookup Bean.
 */
public interface COBKLB {
  /**
   * Get Elemtent information for ListName
   * @param elemName
   * @return
   * @throws CodeSystemException 
   */
  public CodeItem elemInfo4Name(String elemName) throws CodeSystemException;
}
