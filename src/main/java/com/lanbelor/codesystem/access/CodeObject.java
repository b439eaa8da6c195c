/*
 * Declares what any node of a code system tree offers. This covers attributes read as text,
 * boolean, integer or string arrays, with default-taking variants and NotNull variants that can
 * throw, and lookup of child items, lists and properties by key. It also covers iterators over
 * those children, filtering, and resolution of paths through the hierarchy. Each node exposes its
 * parent and its owning code system, so callers can walk up the tree as well as down.
 */
package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COB;
import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.codesystem.model.COBReference;
import com.lanbelor.codesystem.model.COBType;
import com.lanbelor.codesystem.model.IteratorCOB;

import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@XmlTransient
public interface CodeObject {

    COBType getType();

    String getKey();

    String getElemName();

    String getDisplay();

    String getValue();

    CodeObject getParent();

    HashMap<String, String> getAttributes();

    void setAttribute(String attr, String val);

    String getAttrVal(String string);

    String getAttrVal(String attr, String defValue);

    Boolean getAttrValBool(String attr);

    Boolean getAttrValBool(String attr, boolean defValue);

    Integer getAttrValInt(String attr);

    Integer getAttrValInt(String attr, int defValue);

    String[] getAttrValStrgA(String attr);

    List<String> getAttrValStrgList(String attr, String splitPtrn);

    /**
     * The NotNull getters declare CodeSystemException while the plain and default-taking attribute
     * getters above do not, so only these can report failure through a checked exception.
     */
    String getAttrValNotNull(String string) throws CodeSystemException;

    Boolean getAttrValBoolNotNull(String string) throws CodeSystemException;

    Integer getAttrValIntNotNull(String string) throws CodeSystemException;

    String[] getAttrValStrgANotNull(String string) throws CodeSystemException;

    CodeItem getCI(String key) throws CodeSystemException;

    CodeItem getCINotNull(String key) throws CodeSystemException;

    CodeList getCL(String key) throws CodeSystemException;

    CodeList getCLNotNull(String key) throws CodeSystemException;

    CodeProperty getCP(String key) throws CodeSystemException;

    CodeProperty getCPNotNull(String key) throws CodeSystemException;

    /**
     * Returns a list of properties for one key, where getCP returns a single one.
     */
    ArrayList<CodeProperty> getCPs(String key) throws CodeSystemException;

    String getCPText(String key) throws CodeSystemException;

    String getCPText(String key, String defValue) throws CodeSystemException;

    SpiritCodeSystem getCS();

    IteratorCOB<CodeProperty> iteratorCP();

    IteratorCOB<CodeItem> iteratorCI();

    IteratorCOB<CodeList> iteratorCL();

    IteratorCOB<CodeObject> iteratorChilds();

    String toStringShort();

    /**
     * Redeclared from Object only to make it part of the interface contract, since any
     * implementing class already inherits a toString.
     */
    @Override
    String toString();

    COBReference getReference();

    boolean isClone();

    ArrayList<CodeObject> getChilds();

    /**
     * The wildcard element type means callers can read entries only as Object and cannot add
     * anything but null without casts.
     */
    ArrayList<?> getChildCOBs();

    String getDatasourceInfo();

    String getElementClassRef();

    CodeObject filterKey(String key, String criteria) throws CodeSystemException;

    CodeObject filterValue(String key, int i) throws CodeSystemException;

    boolean clExists(String cLName) throws CodeSystemException;

    public boolean clIsLoaded(String listName) throws CodeSystemException;

    boolean ciExists(String cINameAttr) throws CodeSystemException;

    boolean ciActive(String cIName) throws CodeSystemException;

    boolean isActive();

    public boolean isAfterInitCsCalled();

    void afterInitCS() throws CodeSystemException;

    String buildCfgHierarchyInfo();

    void selfIndex(String key, CodeObject codeObject) throws CodeSystemException;

    CodeObject getSelfIndexed(String elemName);

    CodeObject resolveHierarchical(String hierarchicalKey) throws CodeSystemException;

    CodeObject resolveHierarchical(COBIteratorFilter filter) throws CodeSystemException;

    CodeObject resolveHierarchicalByElemName(String elemName) throws CodeSystemException;

    Object functionValue(COB.COBFunctions calc, Object cobData) throws CodeSystemException;

    Object functionValue(String functionName) throws CodeSystemException;

    /**
     * The list parameter is raw, so the compiler does not check what element types are put into it
     * or read from it, and the method returns nothing for its results.
     */
    void findObjects(COBIteratorFilter f, List foundCodeObjects, boolean deepSearch) throws CodeSystemException;

    StringBuffer printPathes();

}
