/*
 * Holds one code system that is looked up by name and language and cast to the caller's type A,
 * and offers static existence and loaded checks against the shared store. The constructors use
 * either the shared store instance or a new store built from a loader policy. Each constructor
 * throws CodeSystemNotExistsException when the lookup returns null, so cs() on a constructed
 * object never returns null. The cast is unchecked: after erasure it only checks SpiritCodeSystem,
 * so a wrong A shows up as a ClassCastException where the caller uses cs().
 */
package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemNotExistsException;
import com.lanbelor.cs.reader.COBClassModelLoaderPolicy;
import com.lanbelor.cs.store.CSStoreImpl;

public class CSAccess<A extends SpiritCodeSystem> {

    private A cs = null;

    public CSAccess(CodeSystemDef csDef, String lang) throws CodeSystemException {
        if (csDef == null) {
            throw new IllegalArgumentException("Given CodeSystemDef to create CSAccess for is NULL!");
        }
        // Only the definition's name is used for the lookup, while the error message below prints
        // the whole definition through its toString.
        this.cs = (A) CSStoreImpl.instance().getCS(csDef.getName() , lang);
        if (this.cs == null) {
            throw new CodeSystemNotExistsException("CS with name '" + csDef + "' not found - used lang :" + lang);
        }
    }

    public CSAccess(String csDef, String lang, COBClassModelLoaderPolicy loadPolicy) throws CodeSystemException {
        if (csDef == null) {
            throw new IllegalArgumentException("Given CodeSystemDef to create CSAccess for is NULL!");
        }
        // A new store is created on every call with the given policy instead of using the shared
        // instance, and here csDef is already the name.
        this.cs = (A) CSStoreImpl.newCsStoreImpl(loadPolicy).getCS(csDef, lang);
        if (this.cs == null) {
            throw new CodeSystemNotExistsException("CS with name '" + csDef + "' not found - used lang :" + lang);
        }
    }

    public CSAccess(String csName, String lang) throws CodeSystemException {
        this.cs = (A) CSStoreImpl.instance().getCS(csName, lang);
        if (this.cs == null) {
            throw new CodeSystemNotExistsException("CS with name '" + csName + "' not found - used lang :" + lang);
        }
    }

    public static boolean csExists(CodeSystemDef codeSystem) throws CodeSystemException {
        if (codeSystem == null) {
            throw new IllegalArgumentException("Given CodeSystemDef to check existence for is NULL!");
        }
        return CSStoreImpl.instance().exists(codeSystem.getName());
    }

    public static boolean csExists(String codeSystem) throws CodeSystemException {
        if (codeSystem == null) {
            throw new IllegalArgumentException("Given CodeSystemDef to check existence for is NULL!");
        }
        return CSStoreImpl.instance().exists(codeSystem);
    }

    public static boolean csLoaded(CodeSystemDef codeSystem) throws CodeSystemException {
        if (codeSystem == null) {
            throw new IllegalArgumentException("Given CodeSystemDef to check if loaded is NULL!");
        }
        return CSStoreImpl.instance().loaded(codeSystem.getName());
    }

    public A cs() {
        return this.cs;
    }
}
