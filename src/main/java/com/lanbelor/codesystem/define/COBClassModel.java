/*
 * Maps element names used in CS.xml files to implementation class names and keeps per-class
 * metadata beside them. Each registered name gets a COBElementInfo stored in the map itself.
 * elementInfoCreate groups the names by class into a shared COBClassInfo in classesMap, and
 * insertSuperClasses records that class's superclass chain and COBType. The constructor seeds the
 * built-in names and also stores them in baseModelClasses under both element name and class name;
 * classForElementName and baseClass4ClassInfo consult that map to pick an implementation by
 * strategy. A single model is reached through instance(), its public registration methods lock on
 * it, and setCobKlb must be called before the knowledge-base strategy can work.
 */
package com.lanbelor.codesystem.define;

import com.lanbelor.codesystem.access.COBCfgValueBase;
import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.exception.COBModelClassNotFound;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.BoolValue;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.codesystem.model.CL;
import com.lanbelor.codesystem.model.COB;
import com.lanbelor.codesystem.model.COBKLB;
import com.lanbelor.codesystem.model.COBType;
import com.lanbelor.codesystem.model.CP;
import com.lanbelor.codesystem.model.CS;
import com.lanbelor.codesystem.model.IntValue;
import com.lanbelor.codesystem.model.Language;
import com.lanbelor.codesystem.model.Link;
import com.lanbelor.codesystem.model.StringValue;
import com.lanbelor.cs.model.ext.Inherit;
import com.lanbelor.cs.reader.COBClassModelLoaderPolicy;
import com.lanbelor.generalpurpose.utils.map.UnmodifiableMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The COBClassModel maps the COB element names used in the respective CS.xml to
 * their implementing classes. Additionally the model can be used as central
 * lookup and registration store for class / model definitions.
 */
@SuppressWarnings("serial")
public class COBClassModel extends UnmodifiableMap<String, COBClassModel.COBElementInfo> {

	private static final long serialVersionUID = -5648908836077828034L;
	/**
	 * Eagerly built singleton; its constructor registers all built-in element names, so they are
	 * present before instance() first returns.
	 */
	private static final COBClassModel instance = new COBClassModel();
	/**
	 * Keys are implementation class names flagged for priority init; the values are always null,
	 * so only key presence counts in isPrioInitClass.
	 */
	private Map<String, COBElementInfo> prioInitClasses = new HashMap<String, COBElementInfo>();
	// mapped with class names
	private Map<String, COBClassInfo> classesMap = new HashMap<String, COBClassInfo>();
	// base model classes mapped with element name and class name as key
	private Map<String, COBElementInfo> baseModelClasses = new HashMap<String, COBElementInfo>();

	/**
	 * Knowledge base read only by KNOWLEDGE_BASE_INSTANTIATION; it stays null until setCobKlb is
	 * called, and that strategy fails until then.
	 */
	private COBKLB klb = null;

	/**
	 * Registers the built-in names through the private overload with the base flag set, so each
	 * also lands in baseModelClasses. Several names share one class: Item, COBClass, COBElement,
	 * COBLink, CodeItem and Properties all map to CI and therefore share one COBClassInfo.
	 */
	protected COBClassModel() {
		// CodeObject maps to the abstract COB; classForElementName rejects it unless allowCOB is
		// true.
		addClassDef("CodeObject", COB.class, "Base class of all other COBs - cannot be used within the CS.xml", true);
		addClassDef("Language", Language.class,
				"The Language COB is extended from the CodeList and using the onDemand = true property to "
						+ "handle language specific CodeLists. If the CS is loaded with a specific "
						+ "language, specific language CodeLists are loaded and the display attribute "
						+ "of the COBs in the CS is set to the correct language. A complete new instance "
						+ "of the full CS is loaded for each language and unloaded onDemand if not used "
						+ "for a configurable time. Per default all keys of the CS will be translated "
						+ "using a flat language list - e.g LANG_EN for EN. This behaviour can be changed "
						+ "using the langRef property in the COB that should be translated.",
				true);
		addClassDef("Item", CI.class, "Item is equivalent to CodeItem", true);
		addClassDef("COBDictionary", CL.class, "knowledge base COB - a code list holding information about the COB "
				+ "elements and classes", true);
		addClassDef("COBClass", CI.class, "knowledge base COB - includes information about one COB element", true);
		addClassDef("COBElement", CI.class, "knowledge base COB - includes information about one COB element", true);
		addClassDef("COBLink", CI.class,
				"knowledge base COB - includes information about linkage from this element to configValues", true);
		addClassDef("StringValue", StringValue.class,
				"STRING key value pair", true);
		addClassDef("BoolValue", BoolValue.class,
				"BOOLEAN key value pair", true);
		addClassDef("IntValue", IntValue.class,
				"INTEGER key value pair", true);
		addClassDef("CodeItem", CI.class,
				"The CodeItem (CI) is a parent COB wide indexed COB and can only exists once in a COB with "
						+ "the same key. The key attribute is used to uniquely identify the CodeItem within its "
						+ "parent COB. Therefore the CodeItem is only indexed in its parent COB and also only "
						+ "available there using the key attribute. In contrast to the CodeList a CodeItem can "
						+ "exist with the same key in different parent COB within the same CS.",
				true);
		addClassDef("Properties", CI.class, "Properties is equivalent to CodeItem", true);
		addClassDef("List", CL.class, "List is equivalent to CodeList", true);
		addClassDef("CodeList", CL.class,
				"The CodeList (CL) is an code system wide indexed COB and can only exists once in a CS with "
						+ "the same key. The key attribute is used to uniquely identify the CodeList. Regardless "
						+ "where the CodeList is added within the CS/XML structure it is indexed CS wide on the "
						+ "root level of the CS but it will still be present at the correct point (parent child "
						+ "relation) in the CS. The CodeList also supports on demand load and unload for big "
						+ "redundant CodeLists within one CS - examples are language CodeLists",
				true);
		addClassDef("CodeProperty", CP.class,
				"The CodeProperty (CP) is a not indexed COB class that can exists multiple times with "
						+ "the same or without key within one parent COB. The CodeProperty is not indexed "
						+ "within the parent COB but can still be filtered for a list of CPs or even unique "
						+ "CPs using the COB filter methods. A typical use case for CPs is to have a list of "
						+ "ordered COBs where no index for each individual COB is needed e.g a list of values "
						+ "to be validated.",
				true);
		addClassDef("Property", CP.class, "Property is equivalent to CodeProperty", true);
		addClassDef("SpiritCodeSystem", CS.class,
				"The CodeSystem (CS) is extended from the CodeList and can only exists once in a model. "
						+ "All other COBs of the CS will be added into the designated place/hierarchy of the "
						+ "CS. A CodeSystem COB can only be used as root node in any CS.xml. If different "
						+ "CodeSystem COBs are used in different files of the same CS all subsequent COBs "
						+ "of CodeSystems will be added to the first instantiated CodeSystem of the CS. "
						+ "Also if not implemented as singleton a CodeSystem will result up in a single "
						+ "instance within a CS.",
				true);
		addClassDef("Inherit", Inherit.class,
				"The Inherit COB can be used to inherit other CS or parts of other CS. The inherit COB "
						+ "will be read and processed before any other COB is created. The watchFile "
						+ "attribute can be used to watch the inherited CS for reload triggers - this will "
						+ "also reload the CS inheriting the watched CS",
				true);
		addClassDef("Link", Link.class,
				"The Link is a placeholder in the CS.xml for a specific instance linked to this place within "
						+ "the CS while the CS is loaded. A Link does NOT create a new instance of the linked "
						+ "COB but does reuse the exact linked instance. A link exists as COB and also as "
						+ "attribute 'link' that points to the instance that should be linked to this point of "
						+ "the CS. If the Link does not use a key attribute the linked COB is indexed in the "
						+ "parent of the Link with the key of the linked COB. If a key attribute is used the "
						+ "linked COB is indexed with the provided key attribute. The 'linkChilds' attribute is "
						+ "not only using one specific COB element but all child COBs of the given COB element path.",
				true);
		// add basic COB classes
		baseModelClasses.put("ValueSet", new COBElementInfo("ValueSet", CI.class.getName(), ""));
		// ValueSet and SchemeSet go only into baseModelClasses, not into the element map, so get
		// returns null for them and only BASE_MODEL_ONLY_INSTANTIATION finds them; their class
		// names are already base keys from the CI and CL registrations above.
		baseModelClasses.put("SchemeSet", new COBElementInfo("SchemeSet", CL.class.getName(), ""));
	}

	/**
	 * registers the given element info - an element name already registered for
	 * another class is rejected, one registered for the same class is kept
	 */
	public void addClassDef(COBElementInfo info) {
		// Check and put happen under one lock, so two threads cannot bind the same name to
		// different classes.
		synchronized (this) {
			COBElementInfo existing = get(info.elemName());
			if (existing != null) {
				if (!existing.classToLoad().equals(info.classToLoad()))
					throw new IllegalArgumentException("COB element with name '" + info.elemName()
							+ "' already registered for class '" + existing + "', new class :" + info.classToLoad());
				else
					return;
			}
			// No class tree or COBType is derived here because only a class name is known; a
			// cobType already set on the info is copied to the class info by elementInfoCreate.
			put(info.elemName(), info);
			elementInfoCreate(info);
		}
	}

	/**
	 * Passes null index keys and key attributes, which replace any stored earlier for the same
	 * class when the name is new.
	 */
	public void addClassDef(String name, Class<?> c, String dsc) {
		addClassDef(name, c, dsc, null, null);
	}

	/**
	 * A name already bound to a different class is skipped silently, unlike the throwing
	 * overloads. A name already bound to the same class only gets its class tree filled, and only
	 * if that tree is still empty.
	 */
	public void addClassDef(String name, Class<?> c, String dsc, List<String> indexKeys, List<String> keyAttributes) {
		synchronized (this) {
			COBElementInfo existing = get(name);
			if (existing != null) {
				if (!existing.classToLoad().equals(c.getName())) {
					return;
				}
			}
			if (existing == null) {
				COBElementInfo info = new COBElementInfo(name, c.getName(), dsc);
				put(name, info);
				elementInfoCreate(info);
				// Non-null because elementInfoCreate just created or found the entry for this
				// class name; keys are stored per class, so the last new name registered for a
				// class decides them.
				COBClassInfo cInfo = classInfo(c.getName());
				cInfo.indexKeys = indexKeys;
				cInfo.keyAttributes = keyAttributes;
				// The tree is shared per class, so it is walked only for the first name of a
				// class; later names for the same class keep the cobType they were built with.
				if (cInfo.classTree().size() == 0) {
					// lets add all base classes for this class
					insertSuperClasses(c, info, cInfo);
				}
			} else {
				// The tree can still be empty here if the name was first registered through the
				// String-class overload, which cannot walk superclasses.
				COBClassInfo cInfo = classInfo(c.getName());
				if (cInfo.classTree().size() == 0) {
					// lets add all base classes for this class
					insertSuperClasses(c, existing, cInfo);
				}
			}
		}
	}

	/**
	 * Throws on a conflicting class and can mark the class for priority init. It is told apart
	 * from the private overload by argument order, with the boolean before the description.
	 */
	public void addClassDef(String name, Class<?> c, boolean prioInitClass, String dsc) {
		synchronized (this) {
			COBElementInfo existing = get(name);
			if (existing != null) {
				if (!existing.classToLoad().equals(c.getName()))
					throw new IllegalArgumentException("COB element with name '" + name
							+ "' already registered for class '" + existing + "', new class :" + c);
				else
					return;
			}
			if (existing == null) {
				COBElementInfo info = new COBElementInfo(name, c.getName(), dsc);
				put(name, info);
				elementInfoCreate(info);
				COBClassInfo cInfo = classInfo(c.getName());
				if (cInfo.classTree().size() == 0) {
					// lets add all base classes for this class
					insertSuperClasses(c, info, cInfo);
				}
				if (prioInitClass) {
					// Only the class name is recorded, and isPrioInitClass compares the exact
					// runtime class name, so subclasses are not covered.
					prioInitClasses.put(c.getName(), null);
				}
			}
		}
	}

	/**
	 * Registers normally, then for base classes reads the info back and stores it under both the
	 * element name and the class name. The class-name key lets baseClass4ClassInfo match fully
	 * qualified names from a class tree.
	 */
	private void addClassDef(String name, Class<?> c, String dsc, boolean isBaseClass) {
		addClassDef(name, c, dsc);
		if (isBaseClass) {
			try {
				// allowCOB is true so the abstract CodeObject entry is accepted here.
				COBElementInfo eI = classForElementName(name, true,
						COBClassModelLoaderPolicy.COBClassModelLoadStrategy.IMPL_CLASS_INSTANTIATION);
				baseModelClasses.put(name, eI);
				// For a class reached by several names, each later name replaces this class-name
				// entry; baseClass4ClassInfo only tests for the key, so its result does not depend
				// on which info is stored.
				baseModelClasses.put(c.getName(), eI);
			} catch (COBModelClassNotFound e) {
				new RuntimeException(e);
			}
		}
	}

	/**
	 * Registers by class name alone, so no Class object is needed; the class info gets no class
	 * tree and no COBType because neither can be derived without one.
	 */
	public void addClassDef(String name, String c, String dsc) {
		if (c == null)
			throw new IllegalArgumentException("class to load is null for element :" + name);
		synchronized (this) {
			COBElementInfo existing = get(name);
			if (existing != null) {
				if (!existing.classToLoad().equals(c))
					throw new IllegalArgumentException("COB element with name '" + name
							+ "' already registered for class '" + existing + "', new class :" + c);
				else
					return;
			}
			if (existing == null) {
				COBElementInfo info = new COBElementInfo(name, c, dsc);
				put(name, info);
				elementInfoCreate(info);
			}
		}
	}

	/**
	 * Plain lookup with no strategy or abstract-class check; gives null for unknown names and for
	 * base-only names such as ValueSet.
	 */
	public COBElementInfo elementInfo(String name) {
		return get(name);
	}

	/**
	 * Keeps classesMap in step with the element map: one COBClassInfo per class name, listing
	 * every element name bound to it. All callers hold the model lock.
	 */
	private void elementInfoCreate(COBElementInfo infoE) {
		COBClassInfo info = classesMap.get(infoE.classToLoad());
		if (info == null) {
			info = new COBClassInfo();
			if (infoE.classToLoad() == null)
				throw new RuntimeException("COB classToLoad is null for element :" + infoE.elemName());
			classesMap.put(infoE.classToLoad(), info);
		}
		if (!info.elements().contains(infoE.elemName()))
			info.elements().add(infoE.elemName());
		// The first element info that carries a type fixes the class type; later differing types
		// are ignored.
		if (infoE.cobType() != null) {
			if (info.type() == null)
				info.type = infoE.cobType();
		}
	}

	public COBClassInfo classInfo(String c) {
		return classesMap.get(c);
	}

	/**
	 * Same lookup as classInfo but throws instead of returning null.
	 */
	public COBClassInfo classInfoNN(String c) throws COBModelClassNotFound {
		COBClassInfo cInfo = classesMap.get(c);
		if (cInfo == null)
			throw new COBModelClassNotFound("NO COBClassInfo found for class :" + c);
		return cInfo;
	}

	/**
	 * resolves the element info for the given element name - the following
	 * strategies are available: IMPL_CLASS_INSTANTIATION (or null) = the element
	 * info registered for the name, BASE_MODEL_ONLY_INSTANTIATION = the base model
	 * class registered for the name, CodeProperty otherwise,
	 * KNOWLEDGE_BASE_INSTANTIATION = the base class found in the class tree of the
	 * knowledge base entry for the name. Any other strategy is rejected.
	 */
	public COBElementInfo classForElementName(String name, boolean allowCOB,
			COBClassModelLoaderPolicy.COBClassModelLoadStrategy strategy) throws COBModelClassNotFound {
		COBElementInfo f = null;
		if (strategy == null
				|| strategy.equals(COBClassModelLoaderPolicy.COBClassModelLoadStrategy.IMPL_CLASS_INSTANTIATION)) {
			// Direct registry lookup; the null and abstract checks after the branches still apply.
			f = get(name);
		} else if (strategy.equals(COBClassModelLoaderPolicy.COBClassModelLoadStrategy.BASE_MODEL_ONLY_INSTANTIATION)) {
			f = baseModelClasses.get(name);
			// Unknown names fall back to CodeProperty: name Foo yields the CodeProperty info,
			// while ValueSet yields its CI-based entry.
			if (f == null) {
				f = get("CodeProperty");
			}
		} else if (strategy.equals(COBClassModelLoaderPolicy.COBClassModelLoadStrategy.KNOWLEDGE_BASE_INSTANTIATION)) {
			if (klb == null)
				throw new COBModelClassNotFound(
						"COB_KLB (knowledge base) not set - unablet to use KNOWLEDGE_BASE_INSTANTIATION");
			try {
				CodeItem elemInfo = klb.elemInfo4Name(name);
				if (elemInfo == null)
					throw new COBModelClassNotFound("no KLB element info found for :" + name);
				// The KLB entry for an element names its class, and that class name is itself
				// looked up as an entry that carries a comma-separated classTree attribute.
				String cl = elemInfo.getAttrValNotNull("class");
				CodeItem classInfo = klb.elemInfo4Name(cl);
				if (classInfo == null)
					throw new COBModelClassNotFound("no KLB class info found for :" + cl);
				// A baseClass result comes from baseModelClasses and never names COB, so returning
				// here without the allowCOB check cannot yield the abstract base. The written tree
				// holds only the superclasses, so the class itself is put first.
				String baseClass = baseClass4ClassInfo(cl + "," + classInfo.getAttrValNotNull("classTree"));
				// The returned info is built on the fly and is not put into the map.
				if (baseClass != null)
					return new COBElementInfo(name, baseClass, elemInfo.getDisplay());
				else {
					// No base class in the tree, so the registered element is used if one exists.
					f = get(name);
					if (f == null)
						throw new COBModelClassNotFound(
								"no KLB base class found for classTree :" + classInfo.getAttrValNotNull("classTree"));
					else
						return f;
				}
			} catch (CodeSystemException e) {
				// Wraps KLB lookup failures so callers see one exception type.
				throw new COBModelClassNotFound(e);
			}
		} else if (strategy.equals(COBClassModelLoaderPolicy.COBClassModelLoadStrategy
				.IMPL_CLASS_KNOWLEDGE_BASE_INSTANTIATION)) {
			throw new COBModelClassNotFound("unknown COBClassModelLoadStrategy :" + strategy);
		} else
			throw new COBModelClassNotFound("unknown COBClassModelLoadStrategy :" + strategy);
		// Under IMPL an unregistered name leaves f null; under BASE_MODEL the CodeProperty
		// fallback was registered by the constructor.
		if (f == null)
			throw new COBModelClassNotFound("COBClassModel - no full class name found for name '" + name
					+ "' - element not registered in COBClassModel - call 'COBClassModel.instance().addClassDef(...' in your CS impl");
		// Example: CodeObject with allowCOB false fails here under both IMPL and BASE_MODEL, since
		// both resolve it to COB.
		if (!allowCOB && f.classToLoad().equals(COB.class.getName()))
			throw new COBModelClassNotFound(
					"COBClassModel - COB and CodeObject is abstract and cannot be used in the CS.xml");
		return f;
	}

	/**
	 * Returns the first entry of the comma-separated tree that is a registered base class name.
	 * Order therefore matters, nearest superclass first, as insertSuperClasses writes it. Entries
	 * are not trimmed, so a space after a comma prevents a match. For example,
	 * "a.B,com.lanbelor.codesystem.model.CL,java.lang.Object" gives CL's name. The abstract COB maps
	 * to CodeProperty, and no match gives null.
	 */
	public String baseClass4ClassInfo(String clTree) throws CodeSystemException {
		// An empty string splits into one empty entry, which matches no key, so the result is
		// null.
		String clTreeA[] = clTree.split(",");
		for (String c : clTreeA) {
			if (baseModelClasses.containsKey(c)) {
				// The literal is the name of the imported COB class, which the constructor stores
				// as a base key through CodeObject.
				if (c.equals("com.lanbelor.codesystem.model.COB"))
					return CP.class.getName();
				else
					return c;
			}
		}
		return null;
	}

	/**
	 * Must be set before KNOWLEDGE_BASE_INSTANTIATION lookups; setting null makes them fail again.
	 */
	public void setCobKlb(COBKLB klb) {
		this.klb = klb;
	}

	public static COBClassModel instance() {
		return instance;
	}

	/**
	 * Metadata shared by all element names bound to one class. As a non-static inner class, each
	 * instance holds its enclosing model, and serialization writes that model too.
	 */
	public class COBClassInfo implements Serializable {
		private static final long serialVersionUID = -6120454064486419460L;
		private List<COBCfgValueBase<?>> cfgValues = new ArrayList<COBCfgValueBase<?>>();
		private COBType type;
		private List<String> elements = new ArrayList<String>();
		/**
		 * Superclass names nearest first, ending with java.lang.Object, filled by
		 * insertSuperClasses.
		 */
		private List<String> classTree = new ArrayList<String>();
		/**
		 * callerClass plus ident keys already seen, used to keep cfgValues free of duplicates.
		 */
		private Set<String> classes = new HashSet<String>();
		/**
		 * Set by the five-argument addClassDef; null when the class came in through another
		 * overload.
		 */
		private List<String> indexKeys = null;
		private List<String> keyAttributes = null;

		public List<String> indexKeys() {
			return indexKeys;
		}

		public List<String> keyAttributes() {
			return keyAttributes;
		}

		public COBType type() {
			return type;
		}

		public List<String> classTree() {
			return classTree;
		}

		public List<String> elements() {
			return elements;
		}

		public List<COBCfgValueBase<?>> cfgValues() {
			return cfgValues;
		}

		public List<COBCfgValueBase<?>> addCfgValues(COBCfgValueBase<?> cfgValue) {
			// First registration for a key wins; a later value with the same caller class and
			// ident is dropped.
			if (!classes.contains(cfgValue.callerClass() + cfgValue.ident())) {
				cfgValues.add(cfgValue);
				classes.add(cfgValue.callerClass() + cfgValue.ident());
			}
			// Only a warning with stack trace once past 100 entries; nothing is removed, and it
			// repeats on every call above that size.
			if (cfgValues.size() > 100) {
				System.err.println(
						"cfgValues size of :" + this.toString() + ", increased to :" + cfgValues.size() + "");
				new Exception("cfgValues size of :" + this.toString() + ", increased to :" + cfgValues.size()
						+ " - do NOT create cfgValues dynamically - " + cfgValue).printStackTrace();
			}
			return cfgValues;
		}

	}

	public Map<String, COBClassInfo> classesMap() {
		return classesMap;
	}

	/**
	 * Registry entry for one element name; as a non-static inner class it is created with an
	 * enclosing model, e.g. instance().new COBElementInfo(...).
	 */
	public class COBElementInfo implements Serializable {
		private static final long serialVersionUID = 7342517713933501487L;
		private String classToLoad;
		private String description;
		private String elemName;
		private List<COBCfgValueBase<?>> cfgValues = new ArrayList<COBCfgValueBase<?>>();
		private COBType type;

		public COBElementInfo(String elemName, String classToLoad, String description) {
			this.elemName = elemName;
			this.classToLoad = classToLoad;
			this.description = description;
		}

		/**
		 * Also sets the type, which elementInfoCreate copies to the class info when the entry is
		 * registered through addClassDef(COBElementInfo) and the class has no type yet.
		 */
		public COBElementInfo(COBType type, String elemName, String classToLoad, String description,
				String classTree) {
			this.type = type;
			this.elemName = elemName;
			this.classToLoad = classToLoad;
			this.description = description;
		}

		public List<COBCfgValueBase<?>> cfgValues() {
			return cfgValues;
		}

		/**
		 * Unlike the class-level list, the last registration wins: any entry with the same caller
		 * class plus ident is removed first, so the new value replaces it at the end of the list.
		 */
		public List<COBCfgValueBase<?>> addCfgValues(COBCfgValueBase<?> cfgValue) {
			Iterator<COBCfgValueBase<?>> it = cfgValues.iterator();
			while (it.hasNext()) {
				COBCfgValueBase<?> c = it.next();
				String s = c.callerClass() + c.ident();
				if (s.equals(cfgValue.callerClass() + cfgValue.ident()))
					it.remove();
			}
			if (!cfgValues.contains(cfgValue))
				cfgValues.add(cfgValue);
			// Warning only, with a limit of 1000 here.
			if (cfgValues.size() > 1000) {
				System.err.println(
						"cfgValues size of :" + this.toString() + ", increased to :" + cfgValues.size() + "");
				new Exception("cfgValues size of :" + this.toString() + ", increased to :" + cfgValues.size()
						+ " - do NOT create cfgValues dynamically - " + cfgValue).printStackTrace();
			}
			return cfgValues;
		}

		public String classToLoad() {
			return classToLoad;
		}

		public String description() {
			return description;
		}

		public String elemName() {
			return elemName;
		}

		public void cobType(COBType type) {
			this.type = type;
		}

		public COBType cobType() {
			return type;
		}

		@Override
		public String toString() {
			// Reads the shared class info for the tree and element list, so the element is
			// expected to be registered.
			COBClassInfo info = classInfo(classToLoad);
			return "COBElement <" + elemName + "> of type '" + type + "' with class [" + classToLoad()
					+ "] extended from:" + info.classTree() + ", elements :" + info.elements();
		}
	}

	private static CodeList DICT = null;

	public boolean isPrioInitClass(Object obj) {
		return prioInitClasses.containsKey(obj.getClass().getName());
	}

	/**
	 * Walks getSuperclass recursively, appending each superclass name nearest first, so CI's tree
	 * ends with java.lang.Object. The first of CI, CS, CL or CP met on the way up, starting at c
	 * itself, sets the type on both info and cInfo; later matches are skipped because cobType is
	 * then non-null.
	 */
	public void insertSuperClasses(Class<?> c, COBElementInfo info, COBClassInfo cInfo) {
		Class<?> sc = c.getSuperclass();
		if (sc != null) {
			cInfo.classTree().add(sc.getName());
			if (info.cobType() == null) {
				if (c.equals(CI.class)) {
					info.type = COBType.CodeItem;
					cInfo.type = info.cobType();
				}
				else if (c.equals(CS.class)) {
					info.type = COBType.CodeSystem;
					cInfo.type = info.cobType();
				}
				else if (c.equals(CL.class)) {
					info.type = COBType.CodeList;
					cInfo.type = info.cobType();
				}
				else if (c.equals(CP.class)) {
					info.type = COBType.CodeProperty;
					cInfo.type = info.cobType();
				}
			}
			insertSuperClasses(sc, info, cInfo);
		}
	}

	/**
	 * Joins the elements with the delimiter, a comma when null, with no trailing delimiter: [a, b,
	 * c] with ";" gives a;b;c, and an empty or null list gives an empty string. With the default
	 * delimiter the result has the shape baseClass4ClassInfo splits.
	 */
	public static String list2Str(List array, String delimiter) {
		if (array == null)
			return "";
		if (delimiter == null)
			delimiter = ",";
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < array.size(); i++) {
			if (i < array.size() - 1)
				s.append(array.get(i) + delimiter);
			else
				s.append(array.get(i));
		}
		return s.toString();
	}

}
