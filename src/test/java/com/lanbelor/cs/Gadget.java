package com.lanbelor.cs;

import com.lanbelor.codesystem.model.CL;

/** A list class registered by the .loadClass file of the test code system ImplCs. */
public class Gadget extends CL {
	private static final long serialVersionUID = 1L;
}
