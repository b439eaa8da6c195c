package com.lanbelor.cs;

import com.lanbelor.codesystem.model.CS;

/** Implementation class named by the csImpl file of the test code system ImplCs. */
public class ShopSystem extends CS {
	private static final long serialVersionUID = 1L;
}
