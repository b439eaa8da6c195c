/*
 * Defines shared attribute configurations for code objects in static fields. Each is an AttrCfg
 * instance built from an attribute name, an owning class, a resolver, a fourth value, a boolean
 * flag and a help text. Almost all entries use CodeObject as owner and the COB_ONLY resolver.
 * COBCHILDS instead configures the child list with COB_AND_CHILD. A static block then creates key
 * and value entries for BoolValue, IntValue and StringValue. Because these fields and the block
 * run only when this class initializes, none of these entries exist until something first touches
 * the class, for example by reading one of its constants.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.AttrCfgBool;
import com.lanbelor.codesystem.access.AttrCfgInt;
import com.lanbelor.codesystem.access.AttrCfgStr;
import com.lanbelor.codesystem.access.COBCfg;
import com.lanbelor.codesystem.access.COBCfgValueBase;
import com.lanbelor.codesystem.access.CodeObject;

import java.util.List;

public class COBBaseCfgAttributes {
	/**
	 * The fifth argument is false here and for every other CodeObject attribute in this class,
	 * unlike the key entries of CI, CL and the value classes.
	 */
	public static final AttrCfgStr ATTR_DISPLAY = new AttrCfgStr("display", CodeObject.class, COBCfgValueBase.COBCfgValueResolver.COB_ONLY, null, false, "The attribute 'display' represents a display value / name for the COB. The getDisplay method of the COB will return the display attribute if not null - if null it returns the value attribute - if null the key attribute will be returned as display value. If a specific language is used the display value is used for translation purposes.");
	public static final AttrCfgStr ATTR_VALUE = new AttrCfgStr("value", CodeObject.class, COBCfgValueBase.COBCfgValueResolver.COB_ONLY, null, false, "the value attribute can be used from all COBs to represent a value of a COB");
	public static final AttrCfgStr ATTR_LINK = new AttrCfgStr("link", CodeObject.class, COBCfgValueBase.COBCfgValueResolver.COB_ONLY, null, false, "The attribute 'link' usually used within the COB Link is linking one already existing COB Instance without creation of a new one (no clone). If no key element is used the linked cob will be indexed in the parent COB of the COB where the link attribute is used using the original key of the linked COB. If also key attribute is specified the linked COB will be indexed using this key attribute. The linked COB will replace the COB where the link attribute is used in the CS.");
	public static final AttrCfgStr ATTR_LINKCHILDS = new AttrCfgStr("linkChilds", CodeObject.class, COBCfgValueBase.COBCfgValueResolver.COB_ONLY, null, false, "The attribute 'linkChilds' usually used within the COB Link is linking all existing COB Instance of the linked COB without creation of a new one (no clone). All child COBs of the linked COB will replace the COB using the attribute 'linkChilds'.");
	public static final AttrCfgStr ATTR_REFERENCE = new AttrCfgStr("reference", CodeObject.class, COBCfgValueBase.COBCfgValueResolver.COB_ONLY, null, false, "The attribute 'reference' works identical like the 'link' attribute except that reference will clone the referenced COB and link will use the same COB instance. Take care using reference since the memory of the CS will increase dramatically based on the deep cloning of referenced COBs");
	public static final AttrCfgStr ATTR_REFERENCECHILDS = new AttrCfgStr("referenceChilds", CodeObject.class, COBCfgValueBase.COBCfgValueResolver.COB_ONLY, null, false, "The attribute 'referenceChilds' works identical like the 'linkChilds' attribute except that reference will clone the referenced COBs and link will use the same COB instance. Take care using reference since the memory of the CS will increase dramatically based on the deep cloning of referenced COBs");
	public static final AttrCfgStr ATTR_COLLECT = new AttrCfgStr("collect", CodeObject.class, COBCfgValueBase.COBCfgValueResolver.COB_ONLY, null, false, "The attribute 'collect' works similar to linkChilds with the difference that collect is working with the element names and not with the key values of the COBs and also some expressions can be used.");
	/**
	 * One of three boolean configurations here, together with onDemand and ignoreUnknownCOB;
	 * unloadAfter is the only integer one, and the rest are strings.
	 */
	public static final AttrCfgBool ATTR_ACTIVE = new AttrCfgBool("active", CodeObject.class, COBCfgValueBase.COBCfgValueResolver.COB_ONLY, null, false, "The attribute 'active' indicates if this COB is active or not. Except some filters and iterators the core CS implementation does not consider this property but does only delegate its existence to upper level CS implementations like STL or SUSI. A typical use case is to flag instances of services or transactions to be active or not.");
	public static final AttrCfgInt ATTR_UNLOAD_AFTER = new AttrCfgInt("unloadAfter", CodeObject.class, COBCfgValueBase.COBCfgValueResolver.COB_ONLY, null, false, "The attribute 'unloadAfter' defines after what time period onDeman CodeLists (e.g Language) if they are not actively used should be unloaded. The attribute is defined on the CodeSystem COB.");
	/**
	 * Passes false in the fourth position, matching the default false that the description of
	 * ignoreUnknownCOB states. All string attributes and unloadAfter pass null there instead.
	 */
	public static final AttrCfgBool ATTR_ONDEMAND = new AttrCfgBool("onDemand", CodeObject.class, COBCfgValueBase.COBCfgValueResolver.COB_ONLY, false, false, "The attribute 'onDemand' defines a codeList to be loaded only if it is accessed (not at startup) and also to be unloaded again after not used for >  'unloadAfter'.");
	public static final AttrCfgStr ATTR_LANGREF = new AttrCfgStr("langRef", CodeObject.class, COBCfgValueBase.COBCfgValueResolver.COB_ONLY, null, false, "The attribute 'langRef' enables to use specific language CodeLists for the translation of this COB. The used language is added to the langRef - in this example if the requested language is EN the COB and the child COBs will be translated using the Language CodeList with the key ConfidentialityCode_EN.");
	public static final AttrCfgBool ATTR_IGNOREUNKNOWNCOB = new AttrCfgBool("ignoreUnknownCOB", CodeObject.class, COBCfgValueBase.COBCfgValueResolver.COB_ONLY, false, false, "if the attribute ‘ignoreUnknownCOB’ is true (default false) no exception is thrown if the COB xml elmement name is unkown to the ClassPath. The COB is simple ignored and not created.");

	/**
	 * Unlike the attributes, the owner is COB.class, and the filter admits any CodeObject, so
	 * every child qualifies. The list type comes from the generic parameter rather than a typed
	 * AttrCfg subclass.
	 */
	public final static COBCfg<List<CodeObject>> COBCHILDS = new COBCfg<List<CodeObject>>(new COBIteratorFilterClass(CodeObject.class), COB.class, COBCfgValueBase.COBCfgValueResolver.COB_AND_CHILD, CodeObject.class, null, false, "any COB child can be added to a CodeObject");

	static {
		// The results are discarded, so these statements matter only through what the AttrCfgStr
		// constructor does with them. All six entries pass true as the fifth argument.
		new AttrCfgStr("key", BoolValue.class, COBCfgValueBase.COBCfgValueResolver.COB_ONLY, null, true, "the key of the BOOLEAN value");
		// Even for BoolValue and IntValue the value is configured as a string. Conversion happens
		// in getters such as getAttrValBool, which BoolValue uses.
		new AttrCfgStr("value", BoolValue.class, COBCfgValueBase.COBCfgValueResolver.COB_ONLY, null, true, "the BOOLEAN value");

		new AttrCfgStr("key", IntValue.class, COBCfgValueBase.COBCfgValueResolver.COB_ONLY, null, true, "the key of the INTEGER value");
		new AttrCfgStr("value", IntValue.class, COBCfgValueBase.COBCfgValueResolver.COB_ONLY, null, true, "the INTEGER value");

		new AttrCfgStr("key", StringValue.class, COBCfgValueBase.COBCfgValueResolver.COB_ONLY, null, true, "the key of the STRING value");
		new AttrCfgStr("value", StringValue.class, COBCfgValueBase.COBCfgValueResolver.COB_ONLY, null, true, "the STRING value");
	}
	
}
