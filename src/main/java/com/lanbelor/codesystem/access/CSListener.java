/*
 * Callback interface that is told when a code system starts and finishes reloading.
 */
package com.lanbelor.codesystem.access;

public interface CSListener {

    public void reloadStart(SpiritCodeSystem cs);

    public void reloadFinihsed(SpiritCodeSystem cs);

}
