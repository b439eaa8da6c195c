/*
 * Iterator filter that accepts a code object when a named attribute equals a given value, or fully
 * matches it as a regular expression. It can also require a given key.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

public class COBIteratorFilterAttribute extends COBIteratorFilter {
	private String attributeName = null;
	private String attributeValue = null;
	private String keyValue = null;
	private boolean useRegex;

	public COBIteratorFilterAttribute(final String attributeName, final String attributeValue, boolean regex) {
		super();
		this.attributeName = attributeName;
		this.attributeValue = attributeValue;
		this.useRegex = regex;
	}

	public COBIteratorFilterAttribute(final String keyValue, final String attributeName, final String attributeValue, boolean regex) {
		super();
		this.keyValue = keyValue;
		this.attributeName = attributeName;
		this.attributeValue = attributeValue;
		this.useRegex = regex;
	}

	@Override
	public boolean matches(final CodeObject c) {
		// The key test runs first and rejects early. With no key given, any key passes.
		if (this.keyValue != null) {
			// Wenn ein KeyValue hinterlegt wurde dann haben wir ein Matching wenn der keyValue auf das COB passt
			if (!c.getKey().equals(keyValue))
				return false;
		}

		final String v = c.getAttrVal(this.attributeName);
		// A missing attribute never matches, even when attributeValue is null too.
		if (v == null)
			return false;
		
		if(useRegex) {
			// String.matches needs the whole value to match: "ab.*" accepts "abc", but "b" rejects
			// "abc".
			return v.matches(attributeValue);
		}
		
		// With a null attributeValue this returns false for every present attribute.
		return v.equals(attributeValue);
	}

	@Override
	public String toString() {
		// Example: key "k", attribute "lang", value "EN" and no regex give
		// "COBIteratorFilterAttribute:keyVal:k:attrName:lang:attrVal:EN"; regex appears only when
		// true.
		String s = this.getClass().getSimpleName();
		
		if(keyValue != null) {
			s += ":keyVal:" + keyValue;
		}
		if(attributeName != null) {
			s += ":attrName:" + attributeName;
		}
		if(useRegex) {
			s += ":regex:" + useRegex;
		}
		if(attributeValue != null) {
			s += ":attrVal:" + attributeValue;
		}
		
		return s;
	}	

}
