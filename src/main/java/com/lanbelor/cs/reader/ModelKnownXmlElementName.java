package com.lanbelor.cs.reader;

/**
 * Element names the reader knows by name: the root element of every code-system file, and the
 * XPath element that puts the elements it selects in its place.
 */
public enum ModelKnownXmlElementName {
	SpiritCodeSystem,
	XPath
}
