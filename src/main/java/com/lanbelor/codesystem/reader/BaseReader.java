/*
 * Reads a whole code system by name, or one code item from a source of type A.
 */
package com.lanbelor.codesystem.reader;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.SpiritCodeSystem;

public abstract class BaseReader<A> {

	public abstract SpiritCodeSystem readCodeSystem(String csName);
	
	public abstract CodeItem readCI(A source);
}
