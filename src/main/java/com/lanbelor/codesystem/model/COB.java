/*
 * Base behaviour shared by every code system object: each holds an attribute map, an ordered child
 * list, a parent link, a code system link and an index map. The index lets CodeItem and CodeList
 * children be found by their key attributes under the form "<type>__<value>". Construction always
 * goes through _init, which reads reference, on-demand, clone and alternative-key settings from
 * the attributes and then registers the object with its code system. addChild indexes a child
 * before linking and appending it. getCI and getCL read that index, and getCL loads an on-demand
 * list through the code system on first access. Most accessors set the touched flag, which
 * unLoadOnDemand clears again, and a static registry maps COBFunctions names to handlers that
 * functionValue dispatches to.
 */
package com.lanbelor.codesystem.model;

import com.google.gwt.user.client.rpc.GwtTransient;
import com.lanbelor.codesystem.access.AttrCfgStr;
import com.lanbelor.codesystem.access.COBCfgValueBase;
import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.CodeProperty;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.define.COBReferenceTypes;
import com.lanbelor.codesystem.exception.CodeSystemAttributeNotFoundException;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemItemNotFoundException;
import com.lanbelor.codesystem.exception.CodeSystemUniqueAttributeConstraintViolation;
import com.lanbelor.codesystem.reader.CSReader;

import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Super class for the Codesystem core objects.
 */
public abstract class COB implements CodeObject, Serializable
{    
    /**
     * The other fields hold per-instance state; the GWT and XML annotations keep the reader, the
     * code system, the reference data and the class info out of the client and XML forms.
     */
    private static final long serialVersionUID = -5198314072004875374L;
    @GwtTransient
    private COBType _type = null;
    /**
     * Element text content, kept apart from the attribute map; exposed through getText and read by
     * getCPText on property children.
     */
    private String _text = null;
    /**
     * True when the configuration marks this object as loaded on demand; _init derives _loaded
     * from it, so an on-demand object starts out not loaded.
     */
    private boolean _onDemand = false;
    /**
     * Becomes true once the content is present; on-demand lists are loaded by getCL, and
     * unLoadOnDemand resets this to false.
     */
    private boolean _loaded = false;
    @XmlTransient
    private HashMap<String, String> attributes = null;
    /**
     * Children in insertion or explicit order; the iterators, toString and findObjects walk this
     * list.
     */
    private ArrayList<CodeObject> _childs = null;
    /**
     * Lookup table from "<type>__<value>" (or a raw selfIndex key) to child; created lazily by the
     * first indexed addChild.
     */
    private HashMap<String, CodeObject> _indexMap = null;
    private CodeObject _parent = null;
    @GwtTransient
    private Object _dataSrcRef = null;
    @GwtTransient
    @XmlTransient
    private SpiritCodeSystem _cs = null;
    @GwtTransient
    private CSReader _reader = null;
    @GwtTransient
    private COBReference _reference = null;
    /**
     * Set for reference or referenceChilds objects, when the clone attribute is true, or by
     * clearCsRef/setIsClone; addChild uses it to decide whether a referenced child gets this
     * object as parent.
     */
    private boolean _clone = false;
    /**
     * Set by most read accessors so callers can tell whether the object was used since the last
     * setTouched(false).
     */
    private boolean touched = false;
    /**
     * Stored and returned only, with no further use here.
     */
    private String elementClassRef = null;
    @GwtTransient
    private COBClassModel.COBClassInfo classInfo = null;
    @GwtTransient
    private static final HashMap<COBFunctions, COBFunction> functions = new HashMap<>(); 
    
    /**
     * Names under which handlers are kept in the functions registry; only PATH_VALUE and
     * ATTRIBUTE_VALUE get handlers inside this class.
     */
    public enum COBFunctions {
    	GENERATE_UUID,
    	/**
    	 * Returns the path which is used in the cfg file.
    	 */
    	PATH_VALUE, 
    	SYS_PROP, LOCAL_HOST, LOCAL_IP, PROC_ID, PROC_NAME, 
    	ATTRIBUTE_VALUE, 
        /**
         * Retrievs an environemt variable
         */
        ENV_VAR
    };
    
    /**
     * Handler called with the object it acts on and a typed input; it returns a computed value or
     * throws CodeSystemException.
     */
    public interface COBFunction<A, B> {
    	public A handle(CodeObject cob, final B input) throws CodeSystemException;
    }
    
    /**
     * Returns the slash-joined key path of the object, such as "cs/lists/x/"; the input is
     * ignored.
     */
    public final static COBFunction<String, Object> FUNCTION_PATH_VALUE = new COBFunction<String, Object> () {
		@Override
		public String handle(CodeObject cob, final Object _unused) {
			return cob.buildCfgHierarchyInfo();
		}};
		
	/**
	 * Returns the display value (display, then value, then key) for "display" and the raw
	 * attribute value for any other name, which may be null.
	 */
	public final static COBFunction<String, String> FUNCTION_ATTRIBUTE_VALUE = new COBFunction<String, String> () {
			@Override
			public String handle(CodeObject cob, final String attribute) {
				if (attribute.equals("display")) {
					return cob.getDisplay();
				} else {
					return cob.getAttrVal(attribute);
				}
			}}; 
		
    /**
     * The first registration of a name wins, and later ones are only reported on stderr; because
     * the static block already registers PATH_VALUE and ATTRIBUTE_VALUE, those two cannot be
     * replaced this way.
     */
    public static void addFunction (COBFunctions name, COBFunction<?, ?> function) {
    	if (!functions.containsKey(name)) {
    		functions.put(name, function);
    	} else {
    		System.err.println ("trying to add a COBFunction a second time - ignore :" + name);
    	}
    }
		
    //***************************************************
    public COB ()
    {    	
    }
    
    /**
     * Sets only the type; with no attributes, onDemand stays false, so the object counts as
     * loaded.
     */
    COB (COBType objType)
    {
        this (objType, null, null, null, null);
    }
    
    /**
     * objType is ignored here because initCS always fixes the type to CodeSystem and stores the
     * key as the only attribute.
     */
    COB (COBType objType, String key, CSReader reader)
    {
        // initCS only!
        initCS (key, reader);
    }

    /**
     * Delegates with no text and no reader; the code system is notified of the new object when cs
     * is non-null.
     */
    COB (COBType objType, HashMap<String, String> attributes, SpiritCodeSystem cs)
    {
    	this (objType, attributes, null, null, cs);
    }
    
    COB (COBType objType, HashMap<String, String> attributes, String text, SpiritCodeSystem cs)
    {
    	this (objType, attributes, text, null, cs);
    }
    
    /**
     * Every constructor that takes a type ends here, so _init is the single place where
     * attribute-driven state is set up.
     */
    private COB (COBType objType, HashMap<String, String> attributes, String text, CSReader reader, SpiritCodeSystem cs)
    {       
        _init (objType, attributes, text, reader, cs);
    } 
    
    /**
     * Re-initialises an existing object; a null type makes _init keep the current _type.
     */
    void init (HashMap<String, String> attributes, String text, CSReader reader, SpiritCodeSystem cs)
    {       
        _init (null, attributes, text, reader, cs);
    }
    
    /**
     * Cached result of buildCfgHierarchyInfo; setParent, addChild and printPathes reset it so the
     * next call recomputes the path.
     */
    private String hierarchyInfo = null;
    /**
     * Holds the single entry "key" after the static block runs; it is used when no class info or
     * alternative list applies and for any child that has a reference.
     */
    private static List<String> defaultIndexKeys;

    public void clearHierarchyInfo () {
    	hierarchyInfo = null;
    }
    
    @Override
    public String buildCfgHierarchyInfo ()
    {
    	// The path is computed once and reused until clearHierarchyInfo or setParent resets the
    	// cache.
    	if (hierarchyInfo == null) {
    		hierarchyInfo = buildCfgHierarchyInfo ("", this);
    	}
    	return hierarchyInfo; 
    }
    
    /**
     * Prepends each ancestor key while walking up the parent chain. Example: item "x" under
     * "lists" under root "cs" gives "x/", then "lists/x/", then "cs/lists/x/", always with a
     * trailing slash.
     */
    private String buildCfgHierarchyInfo (String sb, CodeObject cob)
    {               
        // A null key is written as "null" by string concatenation.
        sb = cob.getKey() + "/" + sb;
        if (cob.getParent() != null) 
        { 
            sb = buildCfgHierarchyInfo (sb, cob.getParent());
        }
        return sb;
    }
    
    /**
     * Set only from the altIndexKeys and altKeyAttributes attributes in _init; when they are
     * present they take priority over class info.
     */
    private List<String> indexKeys = null;
    private List<String> keyAttributes = null;
    
    /**
     * Priority order: altIndexKeys from the attributes, then the class model's index keys, then
     * alternativeIndexAttributes, which defaults to ["key"].
     */
    public List<String> indexKeys () {
    	if (indexKeys != null) return indexKeys;
    	List<String> l = classInfo != null ? classInfo.indexKeys() : null;
    	if (l == null) {
    		l = alternativeIndexAttributes();
    	}
    	return l;
    }
    
    /**
     * Same priority as indexKeys, but the final fallback alternativeKeyAttribute returns null, so
     * the result may be null.
     */
    public List<String> keyAttributes () {
    	if (keyAttributes != null) return keyAttributes;
    	List<String> l = classInfo != null ? classInfo.keyAttributes() : null;
    	if (l == null) {
    		l = alternativeKeyAttribute ();
    	}
    	return l;
    }
    
    /**
     * Subclass hook for the last index-key fallback; it returns the shared static list, so callers
     * must not modify it.
     */
    protected List<String> alternativeIndexAttributes () {
    	return defaultIndexKeys;
    };
    
    protected List<String> alternativeKeyAttribute () {
    	return null;
    };
    
    /**
     * Builds a one-entry attribute map holding the key and initialises the object as a CodeSystem
     * with no code system link, so no cobCreated notification is sent.
     */
    void initCS (String key, CSReader reader)
    {
        HashMap<String, String> attrib = new HashMap<> ();
        attrib.put (COBAttribute.key.name(), key);
        _init (COBType.CodeSystem, attrib, null, reader, null);
    }
    
    /**
     * Order matters here: the attributes are read first, _loaded is derived from the final
     * _onDemand, and the code system is told about the object last, once all fields are set.
     */
    protected void _init (COBType objType, HashMap<String, String> attributes, String text, CSReader reader, SpiritCodeSystem cs)
    {    
        if (objType != null) {
            _type = objType;
        }
        // Class info is looked up on every init, so indexKeys and keyAttributes reflect the
        // concrete subclass.
        classInfo = COBClassModel.instance().classInfo(getClass().getName());
        this.attributes = attributes;
        if (attributes != null)
        {
            // Set value on demand attribute:
            if (!_onDemand) {
                // Only raises the flag when it is not already set, so an on-demand flag set
                // earlier, for example by setOnDemand, is not cleared. Any value other than
                // "true", ignoring case, reads as false.
                _onDemand = Boolean.parseBoolean(attributes.get(COBAttribute.onDemand.name()));
            }
            // Examine Reference Type:
            String ref = attributes.get (COBAttribute.reference.name());    
            // The reference kinds are checked in fixed precedence: reference, then link, then
            // collect, then referenceChilds, then linkChilds; only the first one found is used.
            if (ref != null) {
                _reference = new COBReference (COBReferenceTypes.reference, ref, this);
                // A plain reference makes this object a clone; link and collect leave the clone
                // flag to the clone attribute.
                _clone = true;
            }
            if (ref == null) {
                ref = attributes.get (COBReferenceTypes.link.name());  
                if (ref != null) {
                    _reference = new COBReference (COBReferenceTypes.link, ref, this);
                }
            }
            if (ref == null) {
                ref = attributes.get (COBReferenceTypes.collect.name());  
                if (ref != null) {
                    _reference = new COBReference (COBReferenceTypes.collect, ref, this);
                }
            }
            // referenceChilds is checked before linkChilds, and like reference it forces the clone
            // flag.
            if (ref == null) {
                ref = attributes.get (COBAttribute.referenceChilds.name());   
                if (ref == null) {
                    ref = attributes.get (COBAttribute.linkChilds.name());   
                    if (ref != null) {
                        _reference = new COBReference (COBReferenceTypes.linkChilds, ref, this);
                    }
                } else {
                    _reference = new COBReference (COBReferenceTypes.referenceChilds, ref, this);
                    _clone = true;
                }
            }
            //***
            if (!_clone) {
                // Reads the explicit clone attribute only when no reference kind has already set
                // the flag.
                _clone = Boolean.parseBoolean(attributes.get(COBAttribute.clone.name()));
            }
            
            //***
           
            String keys = attributes.get("altIndexKeys");
            // A comma-separated list such as "key,value" becomes ["key","value"] with no trimming,
            // so "key, value" would yield " value".
            if (keys != null && keys.length() > 0) {
            	String[] args = keys.split(",");
            	indexKeys = new ArrayList<>(args.length);
            	for (String arg : args) {
            		indexKeys.add(arg);
            	}
            }
            
            keys = attributes.get("altKeyAttributes");
            if (keys != null && keys.length() > 0) {
            	String[] args = keys.split(",");
            	keyAttributes = new ArrayList<>(args.length);
            	for (String arg : args) {
            		keyAttributes.add(arg);
            	}
            }
        }        
        // Non-on-demand objects count as loaded at once; on-demand objects wait for the code
        // system's loadCL.
        _loaded = !_onDemand;
        _text = text;
        _reader = reader;
        _cs = cs;
        // The cast assumes the SpiritCodeSystem passed in is the CS implementation.
        if (cs != null) {
            ((CS)cs).cobCreated(this);
        }
    }
    
    //*************************************************************
    /**
     * Removes the code system and parent references of the COB hierarchy
     * and marks all COBs of the hierarchy as clones.
     * 
     * @param c
     */
    public static void clearCsRef (COB c)
    {
        // Detaches the whole subtree recursively, dropping the code system and parent links and
        // marking every node as a clone; every child must be a COB.
        c._cs = null;
        c.setParent(null);
        c._clone = true;
        ArrayList <CodeObject> childs = c.getChilds ();
        if (childs != null) {
            for (CodeObject cc: childs) {
                clearCsRef ((COB) cc);
            }
        }
    }
    
    /**
     * Set all clone flags of a COB hierarchy to true
     * @param c
     */
    public static void setIsClone (COB c) {
        // Same recursion as clearCsRef, but only the clone flag changes; links stay as they are.
        c._clone = true;
        ArrayList <CodeObject> childs = c.getChilds ();
        if (childs != null) {
            for (CodeObject cc: childs) {
                setIsClone ((COB) cc);
            }
        }
    }
    
    /**
     * Sets the code system and parent references of the COB hierarchy.
     * 
     * @param c
     */
    public static void setCsRef (COB c, CS cs, CodeObject parent)
    {
        // Each child gets the same code system and its direct COB parent, so the parent links are
        // rebuilt down the whole tree.
        c._cs = cs;
        c.setParent(parent);
        ArrayList <CodeObject> childs = c.getChilds ();
        if (childs != null) {
            for (CodeObject cc: childs) {
                setCsRef ((COB) cc, cs, c);
            }
        }
    }
    
    /**
     * Sub class might override this method !
     * @return
     */
    public COBLangMapping [] getLangKeyMappings ()
    {
        // Default mapping for every subclass that does not override this method.
        touched = true;
        return COBLangMapping.DefaultLangMapping;
    }
    
    //*********************************************************************
    
    /** 
     * All COB for this class<br>
     * THE CALLER HAS TO CHECK IF THE RETURNED COBS ARE
     * 1. ON DEMAND and/or 2. NOT LOADED !!!
     * 
     * @return
     */
    @Override
    public IteratorCP iteratorCP ()
    {
        // Wraps the live child list, which may be null; on-demand children returned here may not
        // yet be loaded.
        touched = true;
        return new IteratorCP (_childs);        
    }
    
    /**
     * All COB for this class<br>
     * THE CALLER HAS TO CHECK IF THE RETURNED COBS ARE
     * 1. ON DEMAND and/or 2. NOT LOADED !!!
     * 
     * @return
     */
    @Override
    public IteratorCI iteratorCI ()
    {
        // Same live child list as iteratorCP, wrapped by the CodeItem iterator type.
        touched = true;
        return new IteratorCI (_childs);        
    }

    /**
     * All COB for this class<br>
     * THE CALLER HAS TO CHECK IF THE RETURNED COBS ARE
     * 1. ON DEMAND and/or 2. NOT LOADED !!!
     * @return
     */
    @Override
    public IteratorCL iteratorCL ()
    {
        // Same live child list, wrapped by the CodeList iterator type.
        touched = true;
        return new IteratorCL (_childs);        
    }
  
    /**
     * All COB for this class<br>
     * THE CALLER HAS TO CHECK IF THE RETURNED COBS ARE
     * 1. ON DEMAND and/or 2. NOT LOADED !!!
     * @return
     */
    @Override
    public IteratorChilds iteratorChilds ()
    {
        // Same live child list, wrapped by the general child iterator.
        touched = true;
        return new IteratorChilds (_childs);        
    }
    
    //*************************************************************************
  
    @Override
    public CodeProperty getCPNotNull (String key) throws CodeSystemException
    {
        touched = true;
        // Uses the same first-match lookup as getCP, but a missing property raises
        // IllegalArgumentException carrying the object's path.
        CodeProperty cpReturn = getCPNoWarn(key);
        
        if (cpReturn == null) {
            throw new IllegalArgumentException ("getCPNotNull - value for key '" + key +
            		"' is null in COB :" + buildCfgHierarchyInfo());
        }
        return cpReturn;
    }
    
    @Override
    public CodeProperty getCP(String key)
    {
    	// Returns null when no property has the key; nothing is loaded.
    	touched = true;
        return getCPNoWarn(key);
    }

    
    /**
     * Linear scan over the properties from iteratorCP that returns the first one with an equal
     * key, so later duplicates are only reachable through getCPs.
     */
    CodeProperty getCPNoWarn(String key)
    { 
        touched = true;
        CodeProperty cpReturn = null;
        Iterator<CodeProperty> it = iteratorCP();
        while (it.hasNext())
        {
            CodeProperty cp = it.next();
            // Assumes every property has a non-null key.
            if (cp.getKey().equals (key)) {
                cpReturn = cp;
                break;
            }           
        }
        return cpReturn;
    }
    
    @Override
    public ArrayList <CodeProperty> getCPs (String key) throws CodeSystemException
    {
        // Collects every property with the key in child-list order; the result is an empty list,
        // not null, when none match.
        touched = true;
        ArrayList <CodeProperty> list = new ArrayList <CodeProperty> ();
        Iterator <CodeProperty> it = iteratorCP ();
        while (it.hasNext()) {
            CodeProperty cp = it.next();
            if (cp.getKey().equals (key)) {
                list.add(cp);
            }
        }
        return list;
    }
    
    @Override
    public CodeList getCL (String key) throws CodeSystemException
    {
        // Loads an on-demand list on first access; use getCLNoLoad to avoid that.
        return _getCL (key, false);
    }

    @Override
    public CodeList getCLNotNull (String key) throws CodeSystemException
    {
        // A missing list raises IllegalArgumentException with the object's path.
        CodeList cl = getCL (key);
        if (cl == null) {
            throw new IllegalArgumentException ("getCLNotNull - value for key '" + key +
                    "' is null in COB :" + buildCfgHierarchyInfo ());
        }
        return cl;
    }
    
    /**
     * Index lookup only, without triggering on-demand loading; clExists and clIsLoaded rely on
     * this.
     */
    CodeList getCLNoLoad (String key) throws CodeSystemException
    {
        return _getCL (key, true);
    }
    
    /**
     * Finds the list in the index under "<CodeList type>__key" and, unless ignoreOnDemand is set,
     * loads an on-demand list that is not loaded yet through the owning code system.
     */
    private CodeList _getCL (String key, boolean ignoreOnDemand) throws CodeSystemException
    {        
        touched = true;
        if (_indexMap == null) {
            return null;
        }              
        // A CodeItem with the same raw key cannot collide here because the type prefix differs.
        CL cl = (CL) _indexGet (COBType.CodeList, key);
       
        if (cl == null) {
            return null;
        }
        // The load runs at most while the flag is unset; a list that is already loaded or not on
        // demand is returned as it is.
        if (!ignoreOnDemand && cl.isOnDemand() && !cl.isLoaded())
        {  
            try 
            {
                ((CS)getCS()).loadCL (cl);
            }
            catch (Exception e)
            {
                // Any failure in loadCL, including runtime exceptions, is wrapped so callers see
                // one checked type with the list's path.
                throw new CodeSystemException ("Unable to load onDemand :" + cl.buildCfgHierarchyInfo(), e);
            }
        }
        return cl;
    }
    
    /**
     * Builds the index key by prefixing the type's string form and "__". For a type printing as
     * CodeItem, "A1" becomes "CodeItem__A1", and a key that already starts with that prefix is
     * returned unchanged, so repeated prefixing is harmless.
     */
    private static String _createIndexKey (COBType type, String key)
    {
        String typMarker = type + "__";
        if (key != null && key.startsWith(typMarker)) {
            return key;
        }
        return typMarker + key;
    }
    
    /**
     * A null type means the key is used raw, which is how selfIndex entries are found.
     */
    CodeObject _indexGet (COBType type, String key)
    {       
        touched = true;
        
        if (_indexMap == null) {
            return null;
        }
        String index = null;
        if (type != null) {
            index = _createIndexKey(type, key);
        } else {
            index = key;
        }
        // CodeList or Code Item:
        return _indexMap.get(index);
    }
 
    /**
     * Stores the object under the exact key given, with no type prefix, and refuses a key that is
     * already present; the index map must already exist.
     */
    @Override
    public void selfIndex (String key, CodeObject cob) throws CodeSystemException
    {
        CodeObject cobInIndex = _indexMap.get(key);
        if (cobInIndex != null)
        {
            throw new CodeSystemUniqueAttributeConstraintViolation ("'" + key + "' of COB '" + cob.buildCfgHierarchyInfo() +
                    "' already exists in index of :" + buildCfgHierarchyInfo () + "\n - INDEX :" +_indexMap.keySet() +
                    ", class :" + cob.getClass().getName() + ", file :" + getDatasourceInfo());
        }
        _indexMap.put (key, cob);
    }
    
    /**
     * Called when an attribute value changes; it acts only if the attribute is one of the child's
     * index keys and the old value is indexed.
     */
    public void switchIndex (String attribute, String oldKey, String newKey, CodeObject cob) throws CodeSystemException
    {
        touched = true;
        
        if (_indexMap == null) {
            return;
        }        
        //*** Check modified attribute in index ?
        List<String> indexKeys = null;
        // Referenced children are indexed by the default ["key"] list in _indexAdd, so the same
        // list is used here.
        if (cob.getReference() != null) {
            indexKeys = defaultIndexKeys;
        } else {
            indexKeys = ((COB) cob).indexKeys ();
        }
        boolean isIndexKey = false;
        for (String key: indexKeys) 
        {
            if (key.equals (attribute))
            {
                isIndexKey = true;
                break;
            }
        }
        if (!isIndexKey) {
            return;
        }
        //***
        String index = _createIndexKey (cob.getType(), oldKey);
        CodeObject cobInIndex = _indexMap.get(index);
        if (cobInIndex == null) {
            return;
        }
        String indexNew = _createIndexKey (cob.getType(), newKey);
        cobInIndex = _indexMap.get(indexNew);
        if (cobInIndex != null)
        {
            // The new key already points at this same child, so nothing needs to change.
            if (cobInIndex.equals(cob)) {
                return;
            }
            // Another COB of the same type already uses the new index key
            throw new CodeSystemUniqueAttributeConstraintViolation ("'" + indexNew + "' of COB '" + cob.buildCfgHierarchyInfo() +
                    "' already exists in index of :" + buildCfgHierarchyInfo () + "\n - INDEX :" +_indexMap.keySet() +
                    ", class :" + cob.getClass().getName() + ", file :" + getDatasourceInfo());
        }
        
        // Switch Index
        _indexMap.put (indexNew, cob);
    }
    
    /**
     * Adds one entry per index-key attribute of the child under its typed index key, refusing any
     * key already taken by another object.
     */
    private void _indexAdd (CodeObject cob) throws CodeSystemException
    {
        if (_indexMap == null)
        {	
            _indexMap = new HashMap <String, CodeObject> ();
        }   
        
        // References use only ["key"], so other index attributes are not required on a referencing
        // object.
        List<String> indexKeys = null;
        if (cob.getReference() != null) {
            indexKeys = defaultIndexKeys;
        } else {
            indexKeys = ((COB) cob).indexKeys ();
        }
        String lastKeyAdded = null;
        for (String key: indexKeys) 
        {
            String keyVal = cob.getAttributes().get(key);
            if (keyVal == null) {
                // Every index attribute must be present on the child; a missing one aborts
                // addChild before the child is linked or appended.
                throw new CodeSystemAttributeNotFoundException ("key attribute :" +key+", not found in COB :" + cob.buildCfgHierarchyInfo ());
            }
            // An empty value is tolerated only after at least one key has been indexed. Example:
            // keys ["key","value"] with key "A" and value "" index only "A", while an empty first
            // key throws.
            if (keyVal.length () == 0)
            {
                if (lastKeyAdded != null) {
                    continue;
                }
                throw new CodeSystemAttributeNotFoundException ("key attribute :" +key+", is empty in COB :" + cob.buildCfgHierarchyInfo ());
            }
            String index = _createIndexKey (cob.getType(), keyVal);

            // Skips a value equal to the one just added. Example: key "A" and value "A" produce
            // "CodeItem__A" once instead of colliding with itself.
            if (lastKeyAdded != null && index.equals (lastKeyAdded)) {
                continue;
            }
            CodeObject cobInIndex = _indexMap.get(index);
            if (cobInIndex != null)
            {
                throw new CodeSystemUniqueAttributeConstraintViolation ("'" +index+ "' key:" +keyVal+ " of COB '" + cob.buildCfgHierarchyInfo() +
                    "', already exists in index of :" + buildCfgHierarchyInfo () + "\n - INDEX :" +_indexMap.keySet() +
                    ", class :" + cob.getClass().getName() + ", file :" + getDatasourceInfo());
            }
            // Entries added before a later key fails stay in the index, because there is no
            // rollback within this loop.
            _indexMap.put (index, cob);       
            lastKeyAdded = index;
        }        
    }
  
    /**
     * Reverse lookup by scanning every entry; when an object sits under several keys, the one
     * returned depends on HashMap iteration order.
     */
    String lookupIndexKeyforObject (CodeObject cob)
    {                   
        if (_indexMap == null) {
            return null;
        }
        Iterator <String> keys = _indexMap.keySet().iterator();
        while (keys.hasNext()) 
        {
            String key = keys.next();
            CodeObject cIndex = _indexMap.get(key);
            if (cIndex.equals(cob)) 
            {
                return key;
            }
        }
        return null;
    }
    
    /**
     * Removes the typed entry for each non-empty index attribute; entries added through selfIndex
     * or switchIndex under other keys are not touched.
     */
    private void _indexRemove (CodeObject cob)
    {                       
        touched = true;
        
        if (_indexMap == null) {
            return;
        }   
        // Unlike _indexAdd, this uses the child's own indexKeys even for references.
        List<String> indexKeys = ((COB) cob).indexKeys ();
        for (String key: indexKeys) 
        {
            String keyVal = cob.getAttributes().get(key);
            if (keyVal == null || keyVal.length () == 0)
            {
                continue;
            }
            String index = _createIndexKey (cob.getType(), keyVal);
            //CodeList or Code Item:
            _indexMap.remove (index);        
        }        
    }    
    
    @Override
    public CodeItem getCINotNull (String key) throws CodeSystemException
    {
        // Missing items raise CodeSystemItemNotFoundException, a different type than getCLNotNull
        // and getCPNotNull use.
        CodeItem cl = getCI (key);
        if (cl == null) {
            throw new CodeSystemItemNotFoundException ("getCINotNull - value for key '" + key +
                    "' is null in COB :" + buildCfgHierarchyInfo());
        } else {
            return cl;
        }    
    }
    
    @Override
    public CodeObject getSelfIndexed (String key)
    {
        // Raw-key lookup matching selfIndex entries.
        return _indexGet(null, key);
    }
    
    @Override
    public CodeItem getCI (String key) throws CodeSystemException
    {
        touched = true;
        
        if (_indexMap == null) {
            return null;
        }      
        // Typed lookup "<CodeItem type>__key"; item children are never loaded on demand here.
        return (CodeItem) _indexGet (COBType.CodeItem, key);
    }
    
    //*************************************************************************
    
    /**
     * Returns the parent COB or null if no parent is set.
     * @return
     */
    @Override
    @XmlTransient
    public CodeObject getParent ()
    {
        // Null for a root or for a detached subtree, such as one passed through clearCsRef.
        touched = true;
        return _parent;
    }
    
    @Override
    public String toString ()
    {
        // Dumps the object and its whole subtree.
        return _toString (true, 0, new HashMap<> ());
    }
    
    public String toString (boolean dumpChilds)
    {
        return _toString (dumpChilds, 0, new HashMap<> ());
    }
    
    /**
     * Each visited object's hash code is recorded in hashCheck, and children whose hash code is
     * already present are skipped, which stops endless recursion on cycles but also hides distinct
     * objects that share a hash code.
     */
    private String _toString (boolean dumpChilds, int level, HashMap <String, String> hashCheck)
    {       
        hashCheck.put (""+ hashCode(), null);
        StringBuffer sb = new StringBuffer ();
        String className = getClass ().getName ();
        _prefixIt (level, sb, "*** <" + className + "> (" + getType ()  + ") [#" + hashCode()  + "] ***\n");
        
        if (_parent == null) {
            _prefixIt (level, sb, "* No Parent set\n");
        } else {
            _prefixIt (level, sb, "* Parent: <" + _parent.getClass().getName() + "> (" + _parent.getType() + ") [#" + _parent.hashCode()  + "] ***\n");
        }
        
        if (attributes == null || attributes.isEmpty()) {
            _prefixIt (level, sb, "No Attributes set\n");
        } else {
            StringBuffer ssb = new StringBuffer ("* Attributes (" + attributes.size () + "): ");
            for (String key: attributes.keySet ())
            {
                ssb.append(key + "=" + attributes.get(key) + ", ");
            }
            String s = ssb.toString();
            // Cuts the trailing ", " from the attribute list; the list is non-empty at this point,
            // so a comma is always found.
            _prefixIt (level, sb, s.substring (0, s.lastIndexOf (",")) + "\n");
        }
        if (_text != null) {
            _prefixIt (level, sb, "* Text: " + _text + "\n");
        }
        if (_childs != null && _childs.size () > 0)
        {
            _prefixIt (level, sb, "* Childs (" + _childs.size () + "):\n\n");
            if (dumpChilds)
            {
                for (int i = 0; i < _childs.size(); i++) {
                    COB cob = (COB) _childs.get (i);
                    // Stop recursive toString()
                    if (!hashCheck.containsKey(""+ cob.hashCode()))
                    {
                        // Children are numbered from 1 and indented one level deeper than this
                        // object.
                        _prefixIt (level+1, sb, "Child [" + (i+1) + "/" + _childs.size() + "]\n" + cob._toString (dumpChilds, level + 1, hashCheck));
                    }
                }
            }
        }
        sb.append ("\n");
        return sb.toString ();
    }    
    
    @Override
    public String toStringShort ()
    {
        // One-line summary with type, class, path and hash; it builds and caches the path if
        // needed.
        return getType() + "(" + getClass ().getName() + ") '" + buildCfgHierarchyInfo() + "' [#" + hashCode() + "]";
    }
    
    private void _prefixIt (int prefItLevel, StringBuffer sb, String s)
    {
        _prefixIt (prefItLevel, sb, s, true);
    }
    
    /**
     * Indents three spaces per level and, when addNr is set, adds the level number. Example: level
     * 2 gives six spaces then "[2] " before the text.
     */
    private void _prefixIt (int prefItLevel, StringBuffer sb, String s, boolean addNr)
    {
        String pref = "";
        for (int i = 0; i < prefItLevel; i++) {
            pref = "   " + pref;
        }
        
        if (addNr) {
            s = pref + "[" + prefItLevel + "] " + s;
        } else {
            s = pref + s;
        }
        sb.append (s);
    }
    
    /**
     * Add a CodeObject CodeItem or CodeList into the index<br>
     * The key attribute property index of the CodeObject<br>
     * The index is unique within a CodeObject<br>
     * An exception is thrown if the key already exists in the index
     * <br><br>
     * SYNCHRONIZED !
     * @param child the COB which should be added
     * @throws CodeSystemException 
     */
    public synchronized void addChild (CodeObject child) throws CodeSystemException
    {
        // Appends as a non-reference child, so the child's parent always becomes this object.
        addChild (child, false);
    } 
    
    /**
     * Dispatches to the typed lookup; any type other than CodeItem, CodeList or CodeProperty is
     * rejected.
     */
    synchronized CodeObject getChild (String key, COBType type) throws CodeSystemException
    {
        touched = true;
        if (type == COBType.CodeItem) {
            return getCI (key); 
        } 
        if (type == COBType.CodeList) {
            // This path can trigger on-demand loading of the list.
            return getCL (key); 
        } 
        if (type == COBType.CodeProperty) {
            return getCPNoWarn (key); 
        } 
        throw new CodeSystemException ("Unknown COBType :" + type);
    }
    
    
    /**
     * SYNCHRONIZED !
     * @param child the COB which should be added
     * @param isRef
     * @throws CodeSystemException 
     */
    synchronized void addChild (CodeObject child, boolean isRef) throws CodeSystemException
    {
        // -1 appends at the end of the child list.
        addChild (child, isRef, -1);
    }
    
    /**
     * SYNCHRONIZED !
     * @param child the COB which should be added
     * @param isRef
     * @param childListIndex position in the child list, -1 to append
     * @throws CodeSystemException 
     */
	protected synchronized void addChild(CodeObject child, boolean isRef, int childListIndex) throws CodeSystemException {
        touched = true;
        if (child == null) {
            return;
        }   
        // Only items and lists are indexed; properties and other types go into the child list
        // only.
        if (child.getType () == COBType.CodeItem || child.getType() == COBType.CodeList) {
            _indexAdd (child);
        }       
        // A referenced child that is not a clone keeps its own parent, so shared originals are not
        // re-parented; both cached paths are cleared because the child's path changes.
        if(!isRef || (isRef && child.isClone())) {
            ((COB) child).clearHierarchyInfo();
            clearHierarchyInfo();
            ((COB) child).setParent(this);
        }
        if (_childs == null) {
            _childs = new ArrayList<> ();
        }
        // The list is kept free of duplicates for unindexed types; re-adding an indexed item or
        // list with a non-empty key fails earlier in _indexAdd.
        if (!_childs.contains (child)) {
        	if (childListIndex == -1) {
        		_childs.add (child);
        	} else {
        		// A non-negative index inserts at that position; it must lie within 0..size or
        		// ArrayList throws IndexOutOfBoundsException.
        		_childs.add (childListIndex, child);
        	}
        }       
    }
    
    /**
     * Drops the index entries before removing the child from the list; the return value says
     * whether the list held the child. The parent link of the removed child is left unchanged.
     */
    public synchronized boolean removeChild (CodeObject child) 
    {
        touched = true;
        if (child == null) {
            return false;
        }   
        if (_childs == null) {
            return false;
        }                
        if (child.getType () == COBType.CodeItem || child.getType() == COBType.CodeList) {
            _indexRemove (child);
        }       
        return _childs.remove (child);
    }   
    
    public void setParent (CodeObject cob) {
        touched = true;
        _parent = cob;
        // Only this object's cached path is reset here; descendants keep their own caches until
        // cleared.
        hierarchyInfo = null;
    }
    
    //*********************************
    @Override
    public String getElemName ()
    {
        return getAttrVal (COBAttribute.elemName);
    }
    
    @Override
    public String getKey ()
    {
        // Key attribute; getCode and the default index key ("key") both go through it.
        return getAttrVal (COBAttribute.key);
    }
   
    @Override
    public String getValue ()
    {
        return getAttrVal (COBAttribute.value);
    }
    
    public void setValue (String s) {
    	setAttribute(COBAttribute.value.name(), s);
    }
    
    /**
     * Fallback order display, then value, then key. Example: with only key="k" set, the result is
     * "k"; with no attributes at all it is null.
     */
    @Override
    public String getDisplay ()
    {
        String d = getAttrVal (COBAttribute.display);
        if (d == null) {
        	d = getValue ();
        }
        if (d == null) {
        	d = getKey ();
        }
        return d;
    }

    public void setDisplay (String s) {
    	setAttribute(COBAttribute.display.name(), s);
    }
    
    /**
     * Same as getDisplay without the key fallback, so the result can be null when only the key is
     * set.
     */
    public String getDisplayOrValueAttr ()
    {
        String d = getAttrVal (COBAttribute.display);
        if (d == null) {
        	d = getValue ();
        }
        return d;
    }
    
    @Override
    public COBType getType ()
    {
        return _type;
    }
    
    public String getAttrVal (COBAttribute attribute)
    {            
        // Uses the enum constant's name as the attribute name.
        return getAttrVal (attribute.name());
    }
    
    /**
     * Gets the value specified by the given attribute and defined in the configuration
     * If the value is not set the defValue is returned
     * @param attribute name of the attribute to be evaluated
     * @param defValue value returned if value is not set
     * @return
     */
    @Override
    public String getAttrVal(String attribute, String defValue) {
    	// Only a missing attribute gives defValue; an empty string is returned as it is.
    	String val = getAttrVal(attribute);
    	if (val == null) return defValue;
    	return val;
    }
    
    /**
     * Returns null if attribute not found or has no attributes at all
     * @param attribute
     * @return
     */
    @Override
    public String getAttrVal (String attribute)
    {
        // Null when the map is absent or the attribute is not set.
        touched = true;
        if (attributes == null) {
            return null;
        }
        return attributes.get (attribute);
    }
    
    @Override
    public String getAttrValNotNull (String attribute) throws CodeSystemAttributeNotFoundException
    {
        String v = getAttrVal (attribute);
        // A blank value counts as missing, and the exception carries the path and the hash code.
        if (v == null || v.trim().length() == 0) {
            throw new CodeSystemAttributeNotFoundException ("attribute :" + attribute + ", not found in :" + buildCfgHierarchyInfo() + "\n" + hashCode());
        }   
        return v;        
    }
    
    /**
     * Returns <pre>def</pre> if attribute not defined.
     * @param attribute
     * @return
     */
    @Override
    public Boolean getAttrValBool (String attribute, boolean def)
    {
        // def applies only when the attribute is absent; a blank value reads as false even when
        // def is true.
        String val = getAttrVal (attribute);
        if (val == null) {
            return def;
        }
        // Surrounding spaces are trimmed, but the text must then be exactly "true" or "false".
        return safeParseBoolean (val.trim(), attribute);
    }  
   
    /**
     * Returns <pre>false</pre> if attribute not defined.
     * @param attribute
     * @return
     */
    @Override
    public Boolean getAttrValBool (String attribute)
    {
        // Same parsing as the two-argument form with false as the default.
        String val = getAttrVal (attribute);
        if (val == null) {
            return false;
        }
        return safeParseBoolean (val.trim(), attribute);
    }
    
    @Override
    public Boolean getAttrValBoolNotNull (String attribute) throws CodeSystemException
    {
        String val = getAttrVal (attribute);
        if (val == null) {
            // The message includes the full toString dump of this object and its children.
            throw new CodeSystemException ("attribute :" + attribute + ", not found in :" + this); 
        } 
        return safeParseBoolean (val.trim(), attribute);
    }
    
    @Override
    public Integer getAttrValInt (String attribute, int i)
    {
        // Both missing and blank values give the default; other text goes straight to
        // Integer.parseInt.
        String val = getAttrVal (attribute);
        if (val == null || val.trim().length() == 0) {
            return i;
        }
        // Non-numeric text makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt (val);
    }
  
    /**
     * Returns -1 if the value is not set
     * @param attribute
     * @return
     */
    @Override
    public Integer getAttrValInt (String attribute)
    {
        // -1 is the marker for missing or blank, so a stored "-1" cannot be told apart from an
        // unset value.
        String val = getAttrVal (attribute);
        if (val == null || val.trim().length() == 0) {
            return -1;
        }
        return Integer.parseInt (val);
    }
    
    /**
     * Strict parse: blank gives false, only the exact lowercase "true" and "false" are accepted,
     * and anything else, such as "TRUE" or "yes", throws IllegalArgumentException naming the key.
     */
    private boolean safeParseBoolean (String val, String key)
    {
        if (val == null || val.trim().length() == 0) {
            return false;
        }
        if (val.equals("true")) {
            return true;
        }
        if (val.equals("false")) {
            return false;
        }
        throw new IllegalArgumentException ("The Boolean value for key :" + key + ", in the COB :" + buildCfgHierarchyInfo() + " is not true and not false - probably a typo :" + val);
    }
    
    @Override
    public Integer getAttrValIntNotNull (String attribute) throws CodeSystemException
    {
        // Blank counts as missing; the message includes the full toString dump.
        String val = getAttrVal (attribute);
        if (val == null || val.trim().length() == 0) {
            throw new CodeSystemException ("attribute :" + attribute + ", not found in :" + this); 
        }
        return Integer.parseInt (val);
    }
      
    @Override
    public String [] getAttrValStrgA (String attribute)
    {
        return getAttrValStrgA (attribute, null);
    }
    
    public String [] getAttrValStrgA (String attribute, String defaultV)
    {
        // Splits on commas without trimming. Example: "a,b" gives ["a","b"]; a blank value with a
        // null default gives an empty array; a blank value with default "x,y" gives ["x","y"].
        String val = getAttrVal (attribute);
        if (val == null || val.trim().length() == 0) {
            if (defaultV == null) {
                return new String[0];
            } 
            return defaultV.split (",");
        }
        return val.split (",");
    }
    
    @Override
    public List<String> getAttrValStrgList (String attribute, String defaultV) {
    	// Same split as getAttrValStrgA, copied into a new modifiable list.
    	List<String> l = new ArrayList<> ();
    	String[] stra = getAttrValStrgA(attribute, defaultV);
    	for (String s: stra) {
    		l.add(s);
    	}
    	return l;
    }
    
    @Override
    public String [] getAttrValStrgANotNull (String attribute) throws CodeSystemException
    {
        // Blank counts as missing; otherwise the comma split is the same as in getAttrValStrgA.
        String val = getAttrVal (attribute);
        if (val == null || val.trim().length() == 0) {
            throw new CodeSystemException ("attribute :" + attribute + ", not found in :" + this); 
        }       
        return val.split (",");
    }   
    
    /**
     * Writes straight to the map without touching the index; the attribute map must already exist.
     */
    synchronized void replaceAttrVal (String attribute, String newValue)
    {
        attributes.put (attribute, newValue);
    }
    
    boolean isOnDemand ()
    {
        return _onDemand;
    }    
    
    boolean isLoaded ()
    {
        return _loaded;
    }
    
    void setLoaded (boolean loaded)
    {
        _loaded = loaded;
    }
    
    String getText ()
    {
        touched = true;
        return _text;
    }
    
    CSReader getReader ()
    {
        return _reader;
    }
    
    /**
     * defaultValue is used only when there is no text at all; empty text is returned as it is.
     */
    String getText (String defaultValue)
    {
        touched = true;
        if (_text == null) {
            return defaultValue;
        }
        return _text;
    }
    
    @Override
    public String getCPText (String key) throws CodeSystemException
    {
        return getCPText (key, null);
    }
    
    /**
     * Reads the text of the first property with the key; defaultValue replaces only a missing
     * property, not a property whose text is null.
     */
    @Override
    public String getCPText (String key, String defaultValue) throws CodeSystemException
    {
        touched = true;
        CodeProperty cp = getCP (key);
        if (cp == null && defaultValue != null) {
            return defaultValue;
        } 
        if (cp == null) {
            return null;
        }
        return cp.getText();
    }
    
    void setText (String text)
    {
        _text = text;
    }
    
    void setDataSrcRef (Object dataSrcRef)
    {
        _dataSrcRef = dataSrcRef;
    }
    
    /**
     * Creates the map on first use; values set here are not re-read for reference, on-demand or
     * clone settings, which only _init evaluates.
     */
    @Override
    public void setAttribute (String key, String value)
    {
    	touched = true;
        if (attributes == null) {
            attributes = new HashMap<String, String> ();
        }
        attributes.put (key, value);
    }    
    
    /**
     * Replaces the map reference without re-running _init, so the reference, clone and index
     * settings keep their earlier values.
     */
    public void setAttributes (HashMap<String, String> attributes) {
    	this.attributes = attributes;
    }
    
    Object getDataSrcRef ()
    {
        return _dataSrcRef;
    }

    /**
     * Returns the live index map, so changes made through it affect getCI and getCL directly.
     */
    public HashMap<String, CodeObject> getIndexMap() {
        return _indexMap;
    }

    void setIndexMap(HashMap<String, CodeObject> _indexMap) {
        this._indexMap = _indexMap;
    }

    /**
     * <b>Warning :</b> This method can cause null pointer exceptions if the COB is not attached to a code system 
     * @return
     */
    @Override
    @XmlTransient
    public SpiritCodeSystem getCS() {
        return (SpiritCodeSystem) (_type == COBType.CodeSystem ? this : _cs);
    }
    
    public void setCS (SpiritCodeSystem cs)
    {
        _cs = cs;
    }

    @Override
    public COBReference getReference() {
        return _reference;
    }

    @Override
    public boolean isClone() {
        return _clone;
    }

    /**
     * Live list, null until the first child is added.
     */
    @Override
    public ArrayList<CodeObject> getChilds() {
        return _childs;
    }  
    
    public void setChilds(ArrayList<CodeObject> childs) {
        _childs = childs;
    }
    
    @Override
    public ArrayList<?> getChildCOBs() {
        return getChilds();
    }

    @Override
    public String getDatasourceInfo() {
    	// A missing source gives the text "null".
    	return "" + _dataSrcRef;
    }

    @Override
    public HashMap<String, String> getAttributes() {
        touched = true;
        return attributes;
    }

    public String getCode() {
        touched = true;
        return getKey();
    }
    
    public void setCode(String s) {
        setAttribute(COBAttribute.key.name(), s);
    }

    boolean afterInitCsCalled = false;

	/**
	 * Records only that the call happened; subclasses that override it should call this version to
	 * keep isAfterInitCsCalled accurate.
	 */
	@Override
	public void afterInitCS() throws CodeSystemException {
		afterInitCsCalled = true;
	}    
	
	@Override
	public boolean isAfterInitCsCalled () {
		return afterInitCsCalled;
	}
	
	protected void setOnDemand (boolean b) {
		_onDemand = b;
	}
	
	boolean isTouched() {
		return touched;
	}

	void setTouched(boolean b) {
		this.touched = b;
	}

    /**
     * Recursively empties the whole subtree, clearing both children and index, and marks this
     * object untouched and not loaded, so the next getCL reloads it if it is on demand.
     */
    public void unLoadOnDemand() {
        if (_childs != null) {
            for (CodeObject c : getChilds()) {
                ((COB)c).unLoadOnDemand();
            }
            _childs.clear();
        }
        if (_indexMap != null) {
            _indexMap.clear();            
        }    
        setTouched(false);        
        setLoaded(false);
    }

	@Override
	public String getElementClassRef() {
		return elementClassRef;
	}

	public void setElementClassRef(String elementClassRef) {
		this.elementClassRef = elementClassRef;
	}

	/**
	 * Adds the attributes of attrToMerge which are not yet set in this COB
	 * @param attrToMerge
	 */
	public void mergeAttributes(CodeObject attrToMerge) {
		Iterator<String> it = attrToMerge.getAttributes().keySet().iterator();
		while(it.hasNext()) {
			String key = it.next();
			if(attributes == null || !attributes.containsKey(key)) {
				setAttribute(key, attrToMerge.getAttributes().get(key));
			}
		}
	}

	@Override
	public CodeObject filterKey(String keyValue, String valueValue) throws CodeSystemException {
		// Passes Integer.MAX_VALUE as the last argument to the key filter and returns its result.
		return new COBKeyFilter<> (this, keyValue, valueValue, Integer.MAX_VALUE).filter();
	}
	
	@Override
	public CodeObject filterValue(String value, int searchInChildsLayer) throws CodeSystemException {
		// Searches for children whose value attribute equals value, up to searchInChildsLayer
		// levels, and returns the first match or null.
		ArrayList<CodeObject> list = new COBListFilter<> (this,
				new COBIteratorFilterAttribute ("value", value, false),
				searchInChildsLayer,
				true).filter();
		if (list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	@Override
	public StringBuffer printPathes() {
		StringBuffer sb = new StringBuffer ();
		sb.append ("======== COB => printPathes starting from => " + buildCfgHierarchyInfo() + " ===>>>>\n");
		printPathes (sb, 0);
		return sb;
	}
	
	/**
	 * Clears the cached path before printing, so each line shows the path from the current parent
	 * links; children are printed one level deeper.
	 */
	private void printPathes (StringBuffer sb, int level) {
		clearHierarchyInfo();
		_prefixIt (level, sb, buildCfgHierarchyInfo() + " - hash '" + hashCode() +"'\n");
		if (_indexMap != null) {
			_prefixIt (level, sb, " - Index => " + _indexMap.keySet() +"\n", false);
		}
		if (getChilds() != null) {
			for (CodeObject child: getChilds()) {
				((COB)child).printPathes(sb, level + 1);
			}
		}
	}
	
	@Override
	public boolean clExists (String key) throws CodeSystemException
	{
		// Index check only, so an on-demand list is not loaded by this call.
		return getCLNoLoad (key) != null;
	}
	
	@Override
	public boolean clIsLoaded (String key) throws CodeSystemException
	{
		// False both when the list is missing and when it exists but is not loaded; nothing is
		// loaded here.
		CL codeList = (CL) getCLNoLoad(key);
		if (codeList != null) {
			return codeList.isLoaded();
		}
		return false;
	}

	
	@Override
	public boolean ciExists (String key) throws CodeSystemException 
	{
		return getCI (key) != null;
	}
	
	/**
	 * False for a missing item; otherwise the item's own active flag.
	 */
	@Override
	public boolean ciActive (String key) throws CodeSystemException {
		CodeObject co = getCI(key);
		if (co == null) return false;
		return co.isActive();
	}
	
    /**
     * Cached result of isActive; null means it has not been computed yet.
     */
    private Boolean active = null;
	
    static {
    	// Static initialisers run in source order, so the handler constants declared above already
    	// exist here.
    	functions.put(COBFunctions.PATH_VALUE, FUNCTION_PATH_VALUE);
    	functions.put(COBFunctions.ATTRIBUTE_VALUE, FUNCTION_ATTRIBUTE_VALUE);
    	
    	defaultIndexKeys = new ArrayList<> ();
    	// Default index list used for references and by alternativeIndexAttributes.
    	defaultIndexKeys.add("key");
    }
	
    @Override
	public boolean isActive() {
    	// The active flag is computed once, defaulting to true, and later attribute changes do not
    	// alter it.
    	if (active == null) {
    		active = getAttrValBool("active", true);
    	}
    	return active;
	}
	
	@Override
	public final CodeObject resolveHierarchical(String key) throws CodeSystemException
	{
		CodeObject obj = getCI (key);
		if (obj == null) {
			obj = getCL(key);
		}
		if (obj == null && getParent() != null) {
			return getParent().resolveHierarchical(key);
		} else {
			return obj;
		}
	}
	
	@Override
	public final CodeObject resolveHierarchical (COBIteratorFilter filter) throws CodeSystemException
	{
		List<CodeObject> list = new IteratorCOBImpl<CodeObject> (getChilds(), filter, new COBIteratorFilterActive()).getList();
		if (list.size() == 0 && getParent() != null) {
			return getParent().resolveHierarchical(filter);
		}
		if (list.size() == 1) {
			return list.get(0);
		} 
		if (list.size() == 0) {
			return null;
		}
		else {
			StringBuffer resources = new StringBuffer ("found: ");
			for (CodeObject cob: list) {
				resources.append(cob.buildCfgHierarchyInfo() + ", ");
			}
			throw new CodeSystemException ("resolveHierarchical - multiple results found in COB :" + buildCfgHierarchyInfo() + ", " + resources);
		}
	}
	
	@Override
	public final CodeObject resolveHierarchicalByElemName(final String elemName) throws CodeSystemException
	{
		List<CodeObject> list = new IteratorCOBImpl<CodeObject> (getChilds(), new COBIteratorFilter() {					
					@Override
					public boolean matches(CodeObject c) {
						// Each candidate must have a non-null element name.
						if (c.isActive() && c.getElemName().equals(elemName)) {
							return true;
						}
						return false;
					}},
				new COBIteratorFilterActive()).getList();
		
		if (list.size() > 1) {
			StringBuffer resources = new StringBuffer ("found: ");
			for (CodeObject cob: list) {
				resources.append(cob.buildCfgHierarchyInfo() + ", ");
			}
			throw new CodeSystemException ("multiple resources found while resolveHierarchicalByElemName :" +
					elemName + ", in COB " + buildCfgHierarchyInfo() + ", " + resources);
		}

		if (list.size() == 0 && getParent() != null) {
			return getParent().resolveHierarchicalByElemName(elemName);
		} else {
			// Get the first element of list, null if nothing was found
			return list.isEmpty() ? null : list.get(0);
		}
	}
	
	@Override
	public Object functionValue(COBFunctions f, Object inputValue) throws CodeSystemException 
	{
		
		// The handler for f must already be registered; the static block registers only PATH_VALUE
		// and ATTRIBUTE_VALUE, and the rest come from addFunction.
		return functions.get(f).handle(this, inputValue);
	}
	
	
	/**
	 * this method parses and executes a function definition as string.
	 * For Example: 
	 * <pre>ATTR_VALUE:date_to_end_regular</pre> accesses the attribute date_to_end_regular of the current COB 
	 * and <pre>SYS_PROP:java.io.tmpdir</pre> passes java.io.tmpdir to the registered SYS_PROP function. 
	 * Any other value is taken as the name of a {@link COBFunctions} entry which is executed without input.
	 */
	@Override
	public Object functionValue(String functionToExecute) throws CodeSystemException {
		if (functionToExecute.startsWith("ATTR_VALUE:")) {
			return FUNCTION_ATTRIBUTE_VALUE.handle(this, functionToExecute.substring("ATTR_VALUE:".length()));
		}
		else if (functionToExecute.startsWith("SYS_PROP:")) {
			return functions.get(COBFunctions.SYS_PROP).handle(this, functionToExecute.substring("SYS_PROP:".length()));
		} else {
			COBFunctions f = COBFunctions.valueOf(functionToExecute);
			return functions.get(f).handle(this, null);
		}
	}

	/**
	 * Collects the matching direct children, then recurses into each child that has children; with
	 * stopIfFound the search ends as soon as the list holds anything, including entries it held
	 * before the call.
	 */
	@Override
	public void findObjects(COBIteratorFilter filter, List list, boolean stopIfFound)
			throws CodeSystemException {
		
		list.addAll(new IteratorCOBFilter(filter, getChilds()).getList());
		
		if (stopIfFound && list.size() > 0) {
			return;
		}
		
		if (getChilds() != null) {
			for (CodeObject o: getChilds()) {
				if (o.getChilds() != null) {
					o.findObjects(filter, list, stopIfFound);
				}
			}
		}
	}

	/**
	 * Joins the elements with the delimiter, defaulting to ",". Example: ["a","b"] gives "a,b";
	 * null gives "" and null elements are written as "null".
	 */
	public static String array2Str(Object[] array, String delimiter) {
		if (array == null) return "";
		if (delimiter == null) {
			delimiter = ",";
		}
		StringBuffer s = new StringBuffer ();
		for (int i = 0; i < array.length; i++) {
			if (i < array.length - 1) {
				s.append(array[i] + delimiter);				
			} else {
				s.append(array[i]);
			}				
		}
		return s.toString();
	}
	
	/**
	 * Maps a name to a core attribute constant, returning null instead of throwing for unknown or
	 * null names.
	 */
	public static COBAttribute COBCoreAttribute (String attribute){
		try {
			return COBAttribute.valueOf(attribute);
		} catch (Throwable th) {
			return null;
		} 
	}	
	
	/**
	 * Descriptor of the display attribute; its description repeats getDisplay's fallback order of
	 * display, then value, then key.
	 */
	private static final AttrCfgStr ATTR_DISPLAY = new AttrCfgStr("display", COB.class, COBCfgValueBase.COBCfgValueResolver.COB_ONLY,
			null, false,
			"an optional display attribute for each COB - The attribute 'display' represents a display value / name for the COB. The getDisplay method of the COB will return the display attribute if not null - if null it returns the value attribute - if null the key attribute will be returned as display value. If a specific language is used the display value is used for translation purposes."); 
	
	/**
	 * Descriptor of the elemName attribute, which the code system sets from the XML element name
	 * and getElemName returns.
	 */
	private static final AttrCfgStr ATTR_ELEMNAME = new AttrCfgStr("elemName", COB.class, COBCfgValueBase.COBCfgValueResolver.COB_ONLY,
			null, true,
			"iternal value set from the CS to the element name used in the XML");   
	/**
	 * Descriptor of the value attribute read by getValue and written by setValue.
	 */
	private static final AttrCfgStr ATTR_VAL = new AttrCfgStr("value", COB.class, COBCfgValueBase.COBCfgValueResolver.COB_ONLY,
			null, false,
			"standard value attribute used in varouse extended COBs");   
    
}
