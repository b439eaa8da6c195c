/*
 * Extends CodeList with what a whole code system exposes: its directory, name and language, unload
 * and reload hooks, watched files and listeners.
 */
package com.lanbelor.codesystem.access;

import com.google.gwt.core.shared.GwtIncompatible;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.cs.store.CSLoadInfo;

import java.util.ArrayList;

public interface SpiritCodeSystem extends CodeList {

    String getCsDir();

    String getName();

    String getLanguage();

    Object unload();

    void loaded(Object changedFile);

    void reloadError(CodeSystemException ex);

    boolean useOldInstanceOnReloadError();

    ArrayList<String> filesWatched();

    void addListener(CSListener p);

    /**
     * GwtIncompatible makes the GWT compiler drop this method and getLoadInfo, so client code
     * compiled with GWT cannot call them.
     */
    @GwtIncompatible
    void setLoadInfo(CSLoadInfo newLoadInfo);

    @GwtIncompatible
    CSLoadInfo getLoadInfo();

}
