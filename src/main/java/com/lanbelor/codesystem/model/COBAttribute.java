package com.lanbelor.codesystem.model;

/**
 * Namen der Attribute, die an einem COB verwendet werden.
 */
public enum COBAttribute {
	/**
	 * Spelling matches attribute strings such as "key" and "value" used elsewhere.
	 */
	key, 
	onDemand,
	display,
	clone,
	reference,
	referenceChilds,
	linkChilds, 
	lang, 
	langRef, 
	value,
	elemName,
	unloadAfter,
	mainService,
	production,
	link,
	importLang
}
