/*
 * Code item that reports dir and file as its alternative key attributes and reads its file, dir
 * and watchFile attributes, each null when unset.
 */
package com.lanbelor.cs.model.ext;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CI;

import java.util.ArrayList;
import java.util.List;

public class Inherit extends CI implements CodeItem {
    
    private static final long serialVersionUID = 8323969870406162558L;
    /**
     * One static list is returned to every instance, so changes through the getter affect all of
     * them.
     */
    private static final List<String> altKeys = new ArrayList<>();
    static {
        altKeys.add("dir");
        altKeys.add("file");
    }
    
    @Override
    public List<String> alternativeKeyAttribute() {
        return altKeys;
    }
    
    public String getFile() throws CodeSystemException {
        return getAttrVal("file", null);
    }
    
    public String getDir() throws CodeSystemException {
        return getAttrVal("dir", null);
    }
    
    public String getWatchFile() throws CodeSystemException {
        return getAttrVal("watchFile", null);
    }
}
