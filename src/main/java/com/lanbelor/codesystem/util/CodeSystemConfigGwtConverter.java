/*
 * Rebuilds code object trees in two ways, all through static methods. The recreate methods look up
 * the class registered in COBClassModel for each object's element name and instantiate it through
 * CSFactory. They copy the attributes and element class reference, then repeat this depth first
 * for every child; the AndInit variants then run afterInitCS over the new tree, children before
 * parents. The convert methods instead build plain CS, CL, CI and CP objects with copied attribute
 * maps and record the source class name in an "originalClass" attribute.
 */
package com.lanbelor.codesystem.util;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.codesystem.model.CL;
import com.lanbelor.codesystem.model.COB;
import com.lanbelor.codesystem.model.COBType;
import com.lanbelor.codesystem.model.CP;
import com.lanbelor.codesystem.model.CS;
import com.lanbelor.codesystem.model.CSFactory;
import com.lanbelor.codesystem.model.IteratorCOB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class to recreate a CodeSystemConfig-Object.
 */
public class CodeSystemConfigGwtConverter {
	
	public static Logger LOGGER = LogManager.getLogger(CodeSystemConfigGwtConverter.class);
	
	
	private CodeSystemConfigGwtConverter() {
		super();
	}

	/**
	 * Builds one object without children: the element name selects the class, and the original's
	 * attribute map and element class reference are handed over. Unlike convertToCodeObject, the
	 * map is passed as is rather than wrapped in a new HashMap.
	 */
	public static COB recreateCodeObjectSingle(CodeObject codeObjectOriginal) throws Exception {
		if (codeObjectOriginal == null) {
			throw new Exception("Given CodeObject is NULL!");
		}
		String elementName = codeObjectOriginal.getElemName();
		// Blank names such as "  " are rejected as well as null, since trim() leaves them empty.
		if (elementName == null || elementName.trim().isEmpty()) {
			String msg = "Given CodeObject has no valid element name! '" + elementName + "'";
			throw new Exception(msg);
		}
		LOGGER.debug("recreateCodeObject: " + codeObjectOriginal.toStringShort());
		LOGGER.debug("recreateCodeObject-elementName: " + elementName);

		// Findet die Klasse ueber den Elementnamen
		COBClassModel.COBElementInfo foundCOBElementInfo = COBClassModel.instance().classForElementName(
				elementName,
				false,
				null);
		LOGGER.debug("recreateCodeObject-foundCOBElementInfo: " + foundCOBElementInfo);

		// An unregistered element name stops recreation here, before any class name reaches
		// CSFactory.
		if (foundCOBElementInfo == null) {
			throw new CodeSystemException("NO COBElementInfo found for element name: " + elementName);
		}
		String foundClass = foundCOBElementInfo.classToLoad();

		// Create instance of class reflection
		COB codeObjectRecreated = (COB) CSFactory.instantiate(foundClass);

		// Set attributes
		codeObjectRecreated.setAttributes(codeObjectOriginal.getAttributes());
		codeObjectRecreated.setElementClassRef(codeObjectOriginal.getElementClassRef());

		return codeObjectRecreated;
	}

	public static CS recreateCodeObjectCodeSystem(SpiritCodeSystem codeSystemOriginal) throws Exception {
		// Checked before anything is built; the cast below also requires the class registered for
		// the system's element name to be a CS.
		if (!(codeSystemOriginal instanceof CS)) {
			throw new CodeSystemException("Given CodeObject is not a CodeSystem!");
		}
		CS codeSystemRecreated = (CS) recreateCodeObjectSingle(codeSystemOriginal);

		// Set CS attributes
		codeSystemRecreated.setCsDir(codeSystemOriginal.getCsDir());
		// Directory and name are carried over in addition to what recreateCodeObjectSingle copies,
		// before the children are rebuilt.
		codeSystemRecreated.setName(codeSystemOriginal.getName());

		recreateCodeObjectChildren(codeSystemOriginal, codeSystemRecreated);

		return codeSystemRecreated;
	}
	
	public static CS recreateCodeObjectCodeSystemAndInit(SpiritCodeSystem codeSystemOriginal) throws Exception {
		// The whole tree is rebuilt before any afterInitCS runs, so initialisation sees every
		// child already attached.
		CS codeSystemRecreated = recreateCodeObjectCodeSystem(codeSystemOriginal);
		
		afterInitCob(codeSystemRecreated);
		
		return codeSystemRecreated;
	}

	/**
	 * Recreates a CodeSystemConfigObject with the same base attributes, including its children.
	 * 
	 * @param codeObjectOriginal
	 * @return recreated CodeSystemConfigObject
	 * @throws Exception
	 */
	public static COB recreateCodeObject(CodeObject codeObjectOriginal) throws Exception {
		COB codeObjectRecreated = recreateCodeObjectSingle(codeObjectOriginal);

		recreateCodeObjectChildren(codeObjectOriginal, codeObjectRecreated);

		return codeObjectRecreated;
	}
	
	public static COB recreateCodeObjectAndInit(CodeObject codeObjectOriginal) throws Exception {
		COB codeObjectRecreated = recreateCodeObject(codeObjectOriginal);
		
		afterInitCob(codeObjectRecreated);
		
		return codeObjectRecreated;
	}

	// TODO Test for multiple occurrences for hierarchy of the same objects.
	// Is an object added to the wrong parent?
	@SuppressWarnings("unchecked")
	public static <T extends CodeObject> T recreateCodeObjectAndInitTyped(T codeObjectOriginal) throws Exception {
		COB codeObjectRecreated = recreateCodeObject(codeObjectOriginal);
		
		afterInitCob(codeObjectRecreated);
		
		// The cast is unchecked: the real type is the class registered for the element name, so a
		// mismatch with T surfaces only where the caller uses the result.
		return (T) codeObjectRecreated;
	}

	/**
	 * Each child is rebuilt and attached with addChild before its own children, so the new tree
	 * keeps the original's child order. Null parents are errors, while a null or empty child list
	 * just ends that branch.
	 */
	protected static void recreateCodeObjectChildren(CodeObject codeObjectOriginalParent, COB codeObjectRecreatedParent)
			throws Exception {
		if (codeObjectOriginalParent == null) {
			throw new Exception("Given CodeObjectParentOriginal is NULL!");
		}
		if (codeObjectRecreatedParent == null) {
			throw new Exception("Given CodeObjectParentRecreated is NULL!");
		}
		if (codeObjectOriginalParent.getChilds() == null || codeObjectOriginalParent.getChilds().isEmpty()) {
			return;
		}

		// Recreate children
		for (CodeObject currentCodeObjectOriginalChild : codeObjectOriginalParent.getChilds()) {
			COB codeObjectChildRecreated = recreateCodeObjectSingle(currentCodeObjectOriginalChild);

			// Adds child to parent
			codeObjectRecreatedParent.addChild(codeObjectChildRecreated);

			// Recreate children of this child
			recreateCodeObjectChildren(currentCodeObjectOriginalChild, codeObjectChildRecreated);
		}
	}

	/**
	 * Appends descendants in preorder, each child followed by its whole subtree; a null iterator
	 * adds nothing. For A with children B (holding D) and C, afterInitCob gets A, B, D, C.
	 */
	private static void createChildrenList(IteratorCOB<CodeObject> children, ArrayList<CodeObject> reverseOrderList) {
		if (children != null) {
			for (CodeObject currentChild : children) {
				reverseOrderList.add(currentChild);
				createChildrenList(currentChild.iteratorChilds(), reverseOrderList);
			}
		}
	}
	
	public static void afterInitCobSingle(COB codeObject) throws CodeSystemException {
		LOGGER.debug("AfterInit for: " + codeObject.toStringShort());

		// Objects whose afterInitCS already ran are only logged, so initialising the same tree
		// again does not run it twice.
		if (codeObject.isAfterInitCsCalled()) {
			LOGGER.debug("Is already initialized");
		}
		else {
			codeObject.afterInitCS();
		}
	}
	
	/**
	 * Walking the preorder list backwards initialises every object after all of its descendants:
	 * A, B, D, C is processed as C, D, B, A.
	 */
	public static void afterInitCob(COB codeObject) throws CodeSystemException {
		ArrayList<CodeObject> reverseOrderList = new ArrayList<CodeObject>();
		reverseOrderList.add(codeObject);
		createChildrenList(codeObject.iteratorChilds(), reverseOrderList);

		// iterate over the list in reverse order from last to first
		for (int j = reverseOrderList.size() - 1; j >= 0; j--) {
			CodeObject currentCodeObject = reverseOrderList.get(j);
			
			afterInitCobSingle((COB) currentCodeObject);
		}
	}
	
	/**
	 * Converts a CodeSystem to a simple CS element object without CodeSystemConfigAttributes.
	 * 
	 * @param codeSystem the CodeSystem that needs to be converted
	 * @return a simple CS element object without CodeSystemConfigAttributes
	 * @throws CodeSystemException 
	 */
	public static CS convertToSimpleCodeSystem(SpiritCodeSystem codeSystem) throws CodeSystemException {
		// The result is always a plain CS whatever the input's class. Its attribute map is a new
		// HashMap, so later changes on one side do not reach the other. The parent is converted
		// alone, without its children, and stays null when there is none.
		CS codeSystemSimple = new CS();

		codeSystemSimple.setAttributes(new HashMap<String, String>(codeSystem.getAttributes()));
		codeSystemSimple.setCsDir(codeSystem.getCsDir());
		codeSystemSimple.setName(codeSystem.getName());
		codeSystemSimple.setElementClassRef(codeSystem.getElementClassRef());

		// Convert parent	
		codeSystemSimple.setParent(convertToCodeObject(codeSystem.getParent()));
		
		// Add class of codeSystem to move it back later when needed
		codeSystemSimple.setAttribute("originalClass", codeSystem.getClass().getName());

		// Convert children
		convertChildren(codeSystem, codeSystemSimple);

		return codeSystemSimple;
	}

	/**
	 * The top object's child list must not be null; deeper objects are recursed into only when
	 * they have children.
	 */
	protected static void convertChildren(CodeObject codeObject, COB codeObjectSimple) throws CodeSystemException {
		// Convert children
		for (CodeObject currentCodeObject : codeObject.getChilds()) {
			
			COB codeObjectConverted = convertToCodeObject(currentCodeObject);
			codeObjectSimple.addChild(codeObjectConverted);
			if (currentCodeObject.getChilds() != null && currentCodeObject.getChilds().size() > 0) {
				convertChildren(currentCodeObject, codeObjectConverted);
			}
		}
	}
	
	/**
	 * Same traversal, but it returns detached lists that are attached with setChilds instead of
	 * addChild.
	 */
	protected static ArrayList<CodeObject> convertChildren(CodeObject codeObject) {
		ArrayList<CodeObject> childrenConverted = new ArrayList<CodeObject>();
		
		// Convert children
		for (CodeObject currentCodeObject : codeObject.getChilds()) {
			
			COB codeObjectConverted = convertToCodeObject(currentCodeObject);
			childrenConverted.add(codeObjectConverted);
			if (currentCodeObject.getChilds() != null && currentCodeObject.getChilds().size() > 0) {
				codeObjectConverted.setChilds(convertChildren(currentCodeObject));
			}
		}
		
		return childrenConverted;
	}

	/**
	 * Only CodeList, CodeItem and CodeProperty have a case, so the input must be one of these;
	 * null gives null, letting a missing parent pass through.
	 */
	protected static COB convertToCodeObject(CodeObject codeObject) {
		if (codeObject == null) {
			return null;
		}
		COB codeObjectConverted = null;
		
		COBType type = codeObject.getType();
		switch (type) {
		case CodeList:
			codeObjectConverted = new CL();
			break;
		case CodeItem:
			codeObjectConverted = new CI();
			break;
		case CodeProperty:
			codeObjectConverted = new CP();
			break;

		default:
			break;
		}
		// Attributes are copied first, so the originalClass entry written afterwards overrides any
		// source attribute of that name.
		codeObjectConverted.setAttributes(new HashMap<String, String>(codeObject.getAttributes()));
		codeObjectConverted.setElementClassRef(codeObject.getElementClassRef());
		
		// Add class of codeObject to move it back later when needed
		codeObjectConverted.setAttribute("originalClass", codeObject.getClass().getName());
		
		return codeObjectConverted;
	}

	/**
	 * Each value is recreated and initialised on its own under its original key. A null map gives
	 * null, and an empty one is returned itself, not copied.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends CodeObject> Map<String, T> recreateCodeObjectAndInitTyped(Map<String, T> codeObjectMap)
			throws Exception {
		Map<String, T> mapToReturn = null;
		if (codeObjectMap != null) {
			int size = codeObjectMap.size();
			if (codeObjectMap.isEmpty()) {
				return codeObjectMap;
			}
			// LinkedHashMap is tested first because it is also a HashMap, which keeps insertion
			// order. Other types, such as TreeMap, are rejected.
			if (codeObjectMap instanceof LinkedHashMap) {
				mapToReturn = new LinkedHashMap<String, T>(size);
			}
			else if (codeObjectMap instanceof HashMap) {
				mapToReturn = new HashMap<String, T>(size);
			}
			else {
				throw new IllegalArgumentException("Given Map-Type is not supported!");
			}
			for (Map.Entry<String, T> currentCodeObjectOriginalEntry : codeObjectMap.entrySet()) {
				String codeObjectOriginalKey = currentCodeObjectOriginalEntry.getKey();
				T codeObjectOriginal = currentCodeObjectOriginalEntry.getValue();

				COB codeObjectRecreated = recreateCodeObject(codeObjectOriginal);

				afterInitCob(codeObjectRecreated);

				mapToReturn.put(codeObjectOriginalKey, (T) codeObjectRecreated);
			}
		}
		return mapToReturn;
	}

	/**
	 * Works like the map version: null gives null, an empty list is returned itself, and each
	 * element is rebuilt and initialised in order.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends CodeObject> List<T> recreateCodeObjectAndInitTyped(List<T> codeObjectList)
			throws Exception {
		List<T> toReturn = null;

		if (codeObjectList != null) {
			int size = codeObjectList.size();
			if (codeObjectList.isEmpty()) {
				return codeObjectList;
			}
			// Only ArrayList and LinkedList are accepted; lists from Arrays.asList or
			// Collections.unmodifiableList raise IllegalArgumentException.
			if (codeObjectList instanceof ArrayList) {
				toReturn = new ArrayList<T>(size);
			}
			else if (codeObjectList instanceof LinkedList) {
				toReturn = new LinkedList<T>();
			}
			else {
				throw new IllegalArgumentException("Given List-Type is not supported!");
			}
			for (T codeObjectOriginal : codeObjectList) {
				COB codeObjectRecreated = recreateCodeObject(codeObjectOriginal);

				afterInitCob(codeObjectRecreated);

				toReturn.add((T) codeObjectRecreated);
			}
		}
		return toReturn;
	}

}
