/*
 * Builds an in-memory code-system tree from a parsed JDOM document, mapping each XML element to a
 * code object through the class model and attaching it to its parent. Parsing runs either over the
 * whole document with parse() or under a single on-demand code list with parse(CodeList). While
 * parsing, objects that carry references are collected in a shared list and objects with variable
 * attributes in another. resolveVariables then substitutes ${...} placeholders in place, and
 * _replaceCLR resolves the collected references, cloning the target where the object is a clone.
 * Both lists belong to the caller and are emptied as they are handled.
 */
package com.lanbelor.cs.reader;

import com.lanbelor.codesystem.COBOnDemandCleanThread;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.define.COBReferenceTypes;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemReaderException;
import com.lanbelor.codesystem.model.COB;
import com.lanbelor.codesystem.model.COBAttribute;
import com.lanbelor.codesystem.model.COBReference;
import com.lanbelor.codesystem.model.COBType;
import com.lanbelor.codesystem.model.CSFactory;
import com.lanbelor.cs.store.CSStoreImpl;
import com.lanbelor.xml.XmlHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class CSParserJDOM
{
  /**
   * Shared by all instances; the trace and debug output of the whole parse goes through it.
   */
  private static final Logger logger = LogManager.getLogger(CSParserJDOM.class.getName());

  /**
   * Source document; XPath selections and on-demand lookups run against it, and its root namespace
   * scopes XPath expressions.
   */
  private Document _csDoc = null;

  /**
   * Root of the tree; it receives the root element's attributes and is where every reference path
   * starts.
   */
  private SpiritCodeSystem _cs = null;
  /**
   * Recorded on each parsed code list, item and property as its data source.
   */
  private File _xmlFile = null;

  /**
   * Set only by parse(CodeList); _parseCL compares keys against it to stop re-entering the same
   * list.
   */
  private CodeList _onDemandCL = null;

  /**
   * References collected during parsing; _replaceCLR removes each one as it is handled and may
   * drop the list entirely. It is created lazily if the caller passed null.
   */
  private ArrayList<CodeObject> _mapCLR = null;
  /**
   * Objects whose attributes may hold ${...} variables, as passed to
   * XmlHelper.createJDOMAttributeMap; resolveVariables walks and then clears it.
   */
  private ArrayList<CodeObject> _mapVariables = null;
  
  /**
   * Decides how class models are loaded and whether failed variable links or COB references throw
   * or are only printed to stderr.
   */
  private final COBClassModelLoaderPolicy classModelLoaderPolicy;

  
  /**
   * Keeps the caller's lists by reference, so entries added or removed here are visible to the
   * caller.
   */
  public CSParserJDOM(SpiritCodeSystem cs, Document doc, File xmlFile, ArrayList<CodeObject> mapCLR, ArrayList<CodeObject> mapVariables, COBClassModelLoaderPolicy classModelLoaderPolicy) throws CodeSystemException
  {
    _cs = cs;
    _csDoc = doc;
    _xmlFile = xmlFile;
    _mapCLR = mapCLR;
    _mapVariables = mapVariables;
    this.classModelLoaderPolicy = classModelLoaderPolicy;
  }

  /**
   * Copies the root element's attributes onto the code system itself, then parses every child
   * element into it.
   */
  public void parse() throws CodeSystemException
  {
    Element rootEl = _csDoc.getRootElement();
    logger.debug("parse: found rootElement= <" + rootEl.getName() + ">");
    ((COB)_cs).setAttributes(XmlHelper.createJDOMAttributeMap(rootEl, _cs, _mapVariables));
    _parseChilds(rootEl, _cs);
  }

  /**
   * Finds the element of the given list by element name and key, marks the list loaded before
   * parsing, and parses the element's children into that existing object rather than creating a
   * new one.
   */
  public void parse(CodeList onDemandCL) throws CodeSystemException, JDOMException
  {
    _onDemandCL = onDemandCL;

    String key = onDemandCL.getKey();
    logger.trace("parse: searching for " + onDemandCL.toStringShort());
    Element el = XmlHelper.getCL(_csDoc, onDemandCL.getElemName(), key, null);
    logger.trace("parse:\n" + XmlHelper.jdomToString(el));
    CSFactory.setLoaded(onDemandCL);
    _parseChilds(el, onDemandCL);
  }

  /**
   * Resolves each attribute value of each collected object by calling handleVariable until it
   * returns null, so a value with several placeholders is replaced one at a time. For example,
   * "a${SysProp.x}b${SysProp.y}" with x=1 and y=2 becomes "a1b${SysProp.y}" and then "a12b". A
   * null return from an ignored failed link also stops the loop, which leaves the rest of the
   * value unresolved. The value is written back through the map entry, and a changed value also
   * updates the parent's index and the object's reference, so references read later see the
   * substituted path.
   */
  void resolveVariables() throws CodeSystemException
  {
    logger.debug("resolveVariables: found '" + _mapVariables.size() + "' variables");
    for (CodeObject co : _mapVariables)
    {
      HashMap<String, String> map = co.getAttributes();
      Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
      while (it.hasNext())
      {
        Map.Entry<String, String> e = it.next();
        String value = e.getValue();
        String key = e.getKey();
        logger.trace("resolveVariables: handle '" + value + "' of COB :" + co.buildCfgHierarchyInfo() + "." + e.getKey());
        String newValue = null;
        do
        {
          newValue = handleVariable(value, co);
          if (newValue != null)
          {
            value = newValue;
          }
        }
        while (newValue != null);

        // Read before the write, because the parent index is keyed by the old value and has to be
        // moved from old to new.
        String oldValue = e.getValue();
        e.setValue(value);

        // only switch the index if the COB has a parent
        if (co.getParent() != null && !oldValue.equals(value))
        {
          ((COB)co.getParent()).switchIndex(e.getKey(), oldValue, value, co);
          logger.trace("switch index from :" + oldValue + ", TO :" + value);
        }
        handleVariableForCobLinkOrReference(co, key, oldValue, value);

        ((COB)co).clearHierarchyInfo();
        logger.trace("resolveVariables: newValue '" + newValue + "' of COB :" + co.buildCfgHierarchyInfo() + "." + e.getKey());
      }
    }

    // Emptied so a later call does not resolve the same objects again.
    _mapVariables.clear();
  }

  /**
   * Resolves the variables of a single attribute, writing each intermediate result back to the
   * object and rereading it, so every ${...} occurrence is replaced in turn. Unlike
   * resolveVariables, it does not switch the parent's index.
   */
  public void handleVariableForCob(CodeObject co, String key) throws CodeSystemException
  {
    logger.trace("resolveVariables: handleVariableForCob with key: " + key);
    String newValue = null;
    do
    {
      String oldValue = co.getAttrVal(key);
      newValue = handleVariable(oldValue, co);
      if (newValue != null)
      {
        co.setAttribute(key, newValue);
        handleVariableForCobLinkOrReference(co, key, oldValue, newValue);
        ((COB)co).clearHierarchyInfo();
        logger.trace("resolveVariables: newValue '" + newValue + "' of COB :" + co.buildCfgHierarchyInfo() + "." + key);
      }
    }
    while (newValue != null);
  }

  /**
   * Replaces only the first ${...} in val and returns the whole string with the text before and
   * after kept, or null when val is null or has no placeholder. SysProp.name and EnvVar.name read
   * a system property or environment variable. Anything else is a path ending in .attribute, for
   * example "${../list/item.value}". Missing properties, variables or attributes throw. An
   * unresolvable path step throws unless the policy ignores failed links, in which case it returns
   * null.
   */
  public String handleVariable(String val, CodeObject o) throws CodeSystemException
  {
    if (val == null)
      return null;

    String endMarker = "}";
    String path = val;

    int i = path.indexOf("${");
    if (i == -1)
      return null;
    String start = "";
    if (i > 0)
    {
      start = path.substring(0, i);
    }
    path = path.substring(i + 2);

    // Prefixes are recognised only in this order: (B64), (LOWER), (UPPER), then (NOT) or (!). For
    // example, "(LOWER)(B64)" leaves "(B64)" inside the path. Only one transform is applied, with
    // B64 taking precedence over LOWER, UPPER and NOT. It applies to the variable's value alone,
    // not to the text around it.
    boolean b64 = false;
    if (path.startsWith("(B64)"))
    {
      b64 = true;
      path = path.substring(5);
    }

    boolean lower = false;
    if (path.startsWith("(LOWER)"))
    {
      lower = true;
      path = path.substring(7);
    }

    boolean upper = false;
    if (path.startsWith("(UPPER)"))
    {
      upper = true;
      path = path.substring(7);
    }

    boolean not = false;
    if (path.startsWith("(NOT)"))
    {
      not = true;
      path = path.substring(5);
    }
    else if (path.startsWith("(!)"))
    {
      not = true;
      path = path.substring(3);
    }

    // The first "}" after the prefixes closes the placeholder, so a value cannot contain a nested
    // brace.
    int endI = path.indexOf(endMarker);
    if (endI == -1)
    {
      String msg = "Link found but NO end marker '" + endMarker + "' found in COB :" + o.buildCfgHierarchyInfo() + ", link :" + val;
      throw new CodeSystemException(msg);
    }

    // Text after the closing brace, kept as is and appended after the substituted value.
    String end = path.substring(endI + 1, path.length());
    path = path.substring(0, endI);

    // if sysVar then handle and return
    if (path.startsWith("SysProp."))
    {
      String sysPropKey = path.substring(8);
      String value = System.getProperty(sysPropKey);
      if (value == null)
      {
        String msg = "SysProp variable '" + sysPropKey + "' not found for COB" + o.buildCfgHierarchyInfo() + ", link :" + val;
        throw new CodeSystemException(msg);
      }
      return start + transform(value, b64, lower, upper, not) + end;
    }
    // if envVar then handle and return
    else if (path.startsWith("EnvVar."))
    {
      String envVarKey = path.substring(7);
      String value = System.getenv(envVarKey);
      if (value == null)
      {
        String msg = "Environment variable '" + envVarKey + "' not found for COB" + o.buildCfgHierarchyInfo() + ", link :" + val;
        throw new CodeSystemException(msg);
      }
      return start + transform(value, b64, lower, upper, not) + end;
    }

    // The attribute key is whatever follows the last dot, so an attribute key cannot itself
    // contain a dot, while earlier path steps such as ".." may.
    int iAttrKey = path.lastIndexOf(".");
    if (iAttrKey == -1)
    {
      String msg = "Link found but NO key attribute '.' (use: 'a/b/c.x') in cob :" + o.buildCfgHierarchyInfo() + ", link :" + path;
      throw new CodeSystemException(msg);
    }

    String attrKey = path.substring(iAttrKey + 1, path.length());
    path = path.substring(0, iAttrKey);

    String[] pathA = path.split("/");

    // Named steps start from the code system root unless a ".." or "this" step has moved co first.
    CodeObject co = o.getCS();

    // Tracks where ".." climbs from. It starts at o and changes only on ".." steps, so a ".."
    // after a named step still climbs from o's ancestors and not from the named object.
    CodeObject parentCo = o;
    for (int j = 0; j < pathA.length; j++)
    {
      if (pathA[j].equals(".."))
      {
        CodeObject cob = parentCo.getParent();
        if (cob == null)
        {
          throw new CodeSystemReaderException("Variable link cannot be resolved parent of COB '" + parentCo.buildCfgHierarchyInfo() + "' is null'" + path + "' in COB :" + o.buildCfgHierarchyInfo() + ", failed link is :" + pathA[j] + " - fullString :" + val);
        }
        co = cob;
        parentCo = co;
      }
      else if (pathA[j].equals("this"))
      {
        co = o;
      }
      else
      {
        // Each named step is looked up as a child item first, then as a list, then as a property
        // of the current object.
        CodeObject cob = co.getCI(pathA[j]);
        if (cob == null)
        {
          cob = co.getCL(pathA[j]);
        }
        if (cob == null)
        {
          cob = co.getCP(pathA[j]);
        }
        if (cob == null)
        {
          if (!this.classModelLoaderPolicy.ignoreFailedLinks())
          {
            throw new CodeSystemReaderException("Variable link cannot be resolved '" + path + "' in COB :" + o.buildCfgHierarchyInfo() + ", failed link is :" + pathA[j] + " - fullString :" + val);
          }
          else
          {
            // With failed links ignored, the message goes to stderr and null ends the caller's
            // resolution loop for this value.
            System.err.println("Variable link cannot be resolved '" + path + "' in COB :" + o.buildCfgHierarchyInfo() + ", failed link is :" + pathA[j] + " - fullString :" + val);
            return null;
          }
        }
        co = cob;
      }
    }

    String value = co.getAttrVal(attrKey);
    if (value == null)
    {
      String msg = "Variable attributeKey '" + attrKey + "' of '" + path + "' in COB :" + o.buildCfgHierarchyInfo() + ", cannot be resolved - fullString :" + val;
      throw new CodeSystemReaderException(msg);
    }
    return start + transform(value, b64, lower, upper, not) + end;
  }

  /**
   * The one transform chosen by the variable's prefix; NOT turns "true" into "false" and back,
   * ignoring case, and leaves any other value as it is.
   */
  private static String transform(String value, boolean b64, boolean lower, boolean upper, boolean not)
  {
    // Encodes with the platform default charset; for example, "abc" becomes "YWJj".
    if (b64)
      return Base64.getEncoder().encodeToString(value.getBytes());
    else if (lower)
      return value.toLowerCase();
    else if (upper)
      return value.toUpperCase();
    else if (not)
    {
      if (value.equalsIgnoreCase("true"))
      {
        return "false";
      }
      else if (value.equalsIgnoreCase("false"))
      {
        return "true";
      }
    }
    return value;
  }

  /**
   * Handles only the clone entries, or only the non-clone entries, of the collected references,
   * and removes each through the iterator so the list can be edited while it is walked. An entry
   * is removed even when handleOneCOB gave up because a failed reference was ignored. When
   * clearMapCLR is true, entries of the other kind must already have been handled by an earlier
   * call, or this throws. On success the list is then released.
   */
  void _replaceCLR(boolean clones, boolean clearMapCLR) throws CodeSystemException
  {
    // resolve the collected references, either only clones or only non-clones
    if (_mapCLR == null)
      return; // no reference at all

    Iterator<CodeObject> it = _mapCLR.iterator();
    while (it.hasNext())
    {
      CodeObject clr = it.next();
      if (clr.isClone())
      {
        if (!clones)
          continue; // ignore clones if false
      }
      else
      {
        if (clones)
          continue; // ignore not clones if true
      }

      handleOneCOB(clr);
      
      it.remove(); // remove from list!
    }

    if (clearMapCLR)
    {
      if (_mapCLR.size() != 0)
      {
        throw new CodeSystemException("not all CLR handled :" + _mapCLR);
      }
      _mapCLR.clear();
      _mapCLR = null;
    }
  }

  /**
   * Resolves one referencing object. Except for collect references, it walks the slash-separated
   * reference path from the code-system root, matching each step by the referencing object's own
   * type and falling back to a property. If the target itself carries a reference, that is
   * resolved first and the target is looked up again, since resolving may have replaced it in the
   * tree. Clones get a deep copy of the target that takes on the referencing object's key. Finally
   * nested references inside the target are resolved, CSFactory.replaceCLR swaps the target in,
   * and the reference is marked resolved. For a collect reference, refCL stays null.
   */
  private void handleOneCOB(CodeObject clr) throws CodeSystemException
  {
    logger.trace("_replaceCLR: start " + clr.toStringShort());

    String key = clr.getKey();
    COBReference ref = clr.getReference();
    // Several entries can lead here for the same object, since checkAddNewRef also reaches objects
    // still in the list; the resolved flag stops a second replacement.
    if (ref.isResolved())
    {
      if (logger.isTraceEnabled())
      {
        logger.trace("COB is already resolved - ignore " + clr.toStringShort());
      }
      return;
    }

    if (logger.isDebugEnabled())
    {
      logger.debug("_replaceCLR: CLR [#" + clr.hashCode() + "] '" + key + "', reference=" + ref + ", clone=" + clr.isClone());
    }

    boolean referenceHasReference = false;
    CodeObject refCL = null;

    if (!ref.getType().equals(COBReferenceTypes.collect))
    {
      String[] refs = ref.getValue().split("/");

      for (int i = 0; i < refs.length; i++)
      {
        CodeObject parent = (refCL != null) ? refCL : _cs;

        refCL = CSFactory.getCodeObject(parent, refs[i], clr.getType());
        if (refCL == null)
        {
          refCL = CSFactory.getCodeObject(parent, refs[i], COBType.CodeProperty);
        }

        if (refCL == null)
        {
          if (!classModelLoaderPolicy.ignoreFailedCOBRef())
          {
            throw new CodeSystemReaderException("referenced COB '" + clr.buildCfgHierarchyInfo() + ":" + clr.getType() + "[" + ref.getValue() + "] refStep '" + refs[i] + "' not found in parent " + parent.getType() + "[" + parent.buildCfgHierarchyInfo() + ", file :" + ref.getOrgCobRef().getDatasourceInfo() +"], referencedIN :" + clr.getParent().getKey());
          }
          else
          {
            System.err.println("referenced COB '" + clr.buildCfgHierarchyInfo() + ":" + clr.getType() + "[" + ref.getValue() + "] refStep '" + refs[i] + "' not found in parent " + parent.getType() + "[" + parent.buildCfgHierarchyInfo() + ", file :" + ref.getOrgCobRef().getDatasourceInfo() + "], referencedIN :" + clr.getParent().getKey());
            return;
          }
        }
      }

      if (logger.isDebugEnabled())
        logger.debug("_replaceCLR: found referenced " + refCL.toStringShort());
      if (logger.isTraceEnabled())
        logger.trace("_replaceCLR:\n" + refCL);

      referenceHasReference = refCL.getReference() != null;
      if (logger.isDebugEnabled())
        logger.debug("_replaceCLR: referenceHasReference: " + referenceHasReference);

      if (referenceHasReference)
      {
        if (logger.isDebugEnabled())
          logger.debug("_replaceCLR: referenceHasReference! -> resolve now before continuing");
        checkAddNewRef(refCL);

        if (logger.isDebugEnabled())
          logger.debug("_replaceCLR: referenceHasReference! -> now try to get it already resolved");
        // Repeats the path walk because checkAddNewRef may have put a different object at the same
        // path; the original is kept when the lookup yields null.
        CodeObject refCLNew = getReferencedCob(clr);
        if (refCLNew != null)
        {
          if (logger.isDebugEnabled())
          {
            logger.debug("_replaceCLR: refCL-original: " + refCL.toStringShort());
            logger.debug("_replaceCLR: refCLNew-found: " + refCLNew.toStringShort());
          }
          refCL = refCLNew;
        }
      }

      if (clr.isClone())
      {
        if (logger.isTraceEnabled())
          logger.trace("_replaceCLR: cloning: " + refCL.toStringShort());
        // The copy takes the referencing object's key, so it occupies that object's place rather
        // than duplicating the target's key.
        CodeObject clClone = CSStoreImpl.cloneMe((COB)refCL, true);
        CSFactory.replaceAttributeValue(clClone, COBAttribute.key, clr.getKey());

        if (logger.isDebugEnabled())
          logger.debug("_replaceCLR: cloned to " + clClone.toStringShort());
        if (logger.isTraceEnabled())
          logger.trace("_replaceCLR:\n" + clClone);

        CSFactory.mergeCOB(clr, clClone);
        refCL = clClone;
      }
    }

    // Resolves any still-unresolved references inside the target's subtree before it is attached,
    // so the replaced object is complete.
    checkAddNewRef(refCL);

    CSFactory.replaceCLR(clr, refCL, _cs, ref);

    // Set only after replacement; a return on an ignored failure leaves the reference unresolved.
    ref.setResolved(true);
    
    logger.trace("_replaceCLR: end " + clr.toStringShort());
  }

  /**
   * Walks the subtree depth-first, resolving the node's own pending reference before visiting its
   * children. The child list and its size are read again on every pass, because resolving can
   * change the children.
   */
  private void checkAddNewRef(CodeObject cob) throws CodeSystemException
  {
    if (cob == null)
      return;

    if (logger.isTraceEnabled())
      logger.trace("checkAddNewRef start: " + cob.toStringShort());

    COBReference ref = cob.getReference();
    if (ref != null && !ref.isResolved())
    {
      if (logger.isTraceEnabled())
        logger.trace("checkAddNewRef: has a reference to resolve -> handleOneCOB");
      handleOneCOB(cob);
    }

    if (cob.getChilds() != null)
    {
      for (int i = 0; i < cob.getChilds().size(); i++)
      {
        CodeObject cobc = cob.getChilds().get(i);
        checkAddNewRef(cobc);
      }
    }
    if (logger.isTraceEnabled())
      logger.trace("checkAddNewRef end: " + cob.toStringShort());
  }

  /**
   * Maps one element to a code object and attaches it to parent. An XPath element produces no
   * object of its own; the elements it selects are parsed into the same parent. An unknown element
   * name is skipped, together with its subtree, when it has ignoreUnknownCOB="true"
   * (case-insensitive); otherwise the error propagates. The catch also covers failures of
   * CSFactory.instantiate.
   */
  private CodeObject _parseElement(Element el, CodeObject parent) throws CodeSystemException
  {
    CodeObject cob = null;

    String elName = el.getName();
    if (logger.isTraceEnabled())
      logger.trace("_parseElement: \n" + XmlHelper.jdomToString(el));

    if (!elName.equals(ModelKnownXmlElementName.XPath.name()))
    {
      try
      {
        COBClassModel.COBElementInfo info = COBClassModel.instance().classForElementName(elName, false, this.classModelLoaderPolicy.loadStrategy());
        if(info == null)
        {
          throw new CodeSystemException("NO COBElementInfo found for element name :" + elName);
        }
  
        cob = CSFactory.instantiate(info.classToLoad());
        // Fills in the element info's type lazily, using the first instance created for that
        // element name.
        if (info.cobType() == null)
        {
          info.cobType(cob.getType());
        }
      }
      catch(CodeSystemException e)
      {
        String ignore = el.getAttributeValue("ignoreUnknownCOB");
        if(ignore != null && ignore.equalsIgnoreCase("true"))
        {
          logger.info("the COB '" + elName + "' is unknown (not registered) in the actual class path but ignoreUnknownCOB is set to TRUE - the COB will be not loaded and related functions will be not availalbe!");
          return null;
        }
        else
        {
          throw e;
        }
      }
    }
    else
    {
      _parseXPath(el, parent);
    }

    if (cob != null)
    {
        COBType type = cob.getType();
        switch (type)
        {
          case CodeList:
            cob = _parseCL(el, cob, parent);
            break;
          
          case CodeItem:
            cob = _parseCI(el, cob, parent);
            break;
           
          case CodeProperty:
            cob = _parseCP(el, cob, parent);
            break;
            
          // Types other than list, item and property are attached without reading their attributes
          // or children.
          default:
            break;
        }      
    }
    
    if(cob != null)
    {
      CSFactory.addChild(parent, cob, _cs);
    }
    return cob;
  }
  
  /**
   * Evaluates the element's text as an XPath over the whole document, using the root element's
   * namespace. A missing or non-"true" allowEmptySelection makes an empty result an error. When
   * exactly one node is selected, a non-empty key attribute on the XPath element is written onto
   * the selected element in the document itself before parsing, which lets one source element be
   * included under a different key. With several nodes the key is not applied. Any selected node
   * that is not an element throws.
   */
  private void _parseXPath(Element xpathElement, CodeObject parent) throws CodeSystemException
  {
    XPath xPath = null;
    try
    {
      xPath = XmlHelper.createJDOMXPath(xpathElement.getText(), _csDoc.getRootElement().getNamespace());
      @SuppressWarnings("unchecked")
      List<Element> xPathSelection = xPath.selectNodes(this._csDoc);
      
      boolean attrAllowEmptySelection = Boolean.parseBoolean(xpathElement.getAttributeValue("allowEmptySelection"));
      
      if(xPathSelection.size() == 0 && !attrAllowEmptySelection)
            throw new CodeSystemException("Nothing found with xPath: " + xpathElement.getText());
      logger.debug("_parseXPath: xPath selected " + xPathSelection.size() + " Nodes");
      
      if(xPathSelection.size() == 1)
      {
        Object xPathNode = xPathSelection.get(0);
        if(!(xPathNode instanceof Element))
          throw new CodeSystemException("selected xPathNode '" + xPathNode + "' is no Element");
        Element selectedElement = (Element) xPathNode;
          
        String attrKey = xpathElement.getAttributeValue("key");
        if(attrKey != null && attrKey.length() > 0)
        {
          Attribute attr = new Attribute("key", attrKey);
          selectedElement.setAttribute(attr);
        }
        
        _parseElement(selectedElement, parent);
      }
      else
        // parse all selected elements
        for(Object xPathNode : xPathSelection)
        {
          if(!(xPathNode instanceof Element))
            throw new CodeSystemException("selected xPathNode '" + xPathNode + "' is no Element");
          _parseElement((Element)xPathNode, parent);
        }      
    }
    catch(JDOMException e)
    {
      throw new CodeSystemException("could not create XPath", e);
    }
  }

  /**
   * Initialises the list from the element's attributes and registers it for later reference
   * resolution if it is a reference. Non-clone, non-link references get a key made unique by their
   * hash code, for example "colors" becoming "colors_REF12345". An on-demand list keeps its
   * children unparsed until parse(CodeList) loads it, and it is monitored for unloading only when
   * unloadAfter is set.
   */
  private CodeList _parseCL(Element el, CodeObject cl, CodeObject parent) throws CodeSystemException
  {
    cl = CSFactory.initCL(cl, XmlHelper.createJDOMAttributeMap(el, cl, _mapVariables), _cs);
    boolean isRef = CSFactory.isReference(cl);
    if (isRef)
    {
      if (_mapCLR == null)
        _mapCLR = new ArrayList<CodeObject>();

      // add a unique key only for references, clones and links
      // must have the same key+XMLtag to match the referenced COB!
      if (!cl.isClone() && cl.getReference().getType() != COBReferenceTypes.link)
      {
        cl.getAttributes().put(COBAttribute.key.name(), cl.getKey() + "_REF" + cl.hashCode());
      }
      _mapCLR.add(cl);
    }

    // Returns before setDataSrcRef and child parsing, so the matching inner list is attached
    // without its children.
    if (_onDemandCL != null && _onDemandCL.getKey().equals(cl.getKey()))
    {
      return (CodeList)cl; // break recursion of that same CL, because it is
      // already loaded and exists in the CS!
    }

    // store reference to the datasrc, for later persisting
    CSFactory.setDataSrcRef(cl, _xmlFile);

    if (!CSFactory.isOnDemand(cl))
    {
      _parseChilds(el, cl);
    }
    else
    {
      // if OnDemand with unloadAfter attribute then create
      // COBOnDemandCleanThread instance and
      // add this CL to the to monitor list
      String unloadAfter = cl.getAttrVal(COBAttribute.unloadAfter.name());
      if (unloadAfter != null)
      {
        COBOnDemandCleanThread.instance().addOnDemandCOB2Monitor(cl);
      }
    }

    return (CodeList)cl;
  }

  /**
   * Same registration and key rule as _parseCL, but children are always parsed, with no on-demand
   * handling.
   */
  private CodeObject _parseCI(Element el, CodeObject ci, CodeObject parent) throws CodeSystemException
  {
    ci = CSFactory.initCI(ci, XmlHelper.createJDOMAttributeMap(el, ci, _mapVariables), _cs);
    boolean isRef = CSFactory.isReference(ci);
    if (isRef)
    {
      if (_mapCLR == null)
        _mapCLR = new ArrayList<CodeObject>();
      if (!ci.isClone() && ci.getReference().getType() != COBReferenceTypes.link)
      {
        ci.getAttributes().put(COBAttribute.key.name(), ci.getKey() + "_REF" + ci.hashCode());
      }
      _mapCLR.add(ci);
    }
    CSFactory.setDataSrcRef(ci, _xmlFile);
    _parseChilds(el, ci);
    return ci;
  }

  /**
   * As _parseCI, except that the element's text is passed on as the property's value.
   */
  private CodeObject _parseCP(Element el, CodeObject cp, CodeObject parent) throws CodeSystemException
  {
    cp = CSFactory.initCP(cp, XmlHelper.createJDOMAttributeMap(el, cp, _mapVariables), el.getText(), _cs);
    boolean isRef = CSFactory.isReference(cp);
    if (isRef)
    {
      if (_mapCLR == null)
        _mapCLR = new ArrayList<CodeObject>();
      if (!cp.isClone() && cp.getReference().getType() != COBReferenceTypes.link)
      {
        cp.getAttributes().put(COBAttribute.key.name(), cp.getKey() + "_REF" + cp.hashCode());
      }
      _mapCLR.add(cp);
    }

    CSFactory.setDataSrcRef(cp, _xmlFile);
    _parseChilds(el, cp);
    return cp;
  }

  /**
   * Parses the direct children in document order, and the recursion goes through _parseElement to
   * the full subtree.
   */
  private void _parseChilds(Element el, CodeObject parent) throws CodeSystemException
  {
    List<Element> listChilds = el.getChildren();
    for (Element child : listChilds)
    {
      _parseElement(child, parent);
    }
  }

  /**
   * Copies a changed value into the object's COBReference, and only when the attribute key names a
   * reference kind (link, reference, linkChilds or referenceChilds). Blank or null input and
   * unchanged values leave the reference untouched, as does an object that has no COBReference.
   */
  public void handleVariableForCobLinkOrReference(CodeObject co, String key, String oldValue, String newValue)
  {
    logger.debug("_handleVariableForCobLinkOrReference for cob='" + co.toStringShort() + "'");
    logger.debug("_handleVariableForCobLinkOrReference for key='" + key + "' oldValue='" + oldValue + "' newValue='" + newValue + "'");
    if (co == null || key == null || key.trim().isEmpty() || oldValue == null || oldValue.trim().isEmpty() || newValue == null || newValue.trim().isEmpty())
    {
      // silently ignore incomplete input
      return;
    }
    if (!oldValue.equals(newValue))
    {
      logger.trace("handleVariableForCobLinkOrReference: old and new value are different");
      if (COBReferenceTypes.link.name().equals(key) || COBReferenceTypes.reference.name().equals(key) || COBReferenceTypes.linkChilds.name().equals(key) || COBReferenceTypes.referenceChilds.name().equals(key))
      {
        logger.trace("handleVariableForCobLinkOrReference: key is a link/reference/linkChilds/referenceChilds");
        COBReference cobRef = co.getReference();
        if (cobRef != null)
        {
          logger.trace("handleVariableForCobLinkOrReference: cob has a COBReference");
          String cobRefOldValue = cobRef.getValue();
          logger.trace("handleVariableForCobLinkOrReference: setting value of COBReference '" + key + "' FROM '" + cobRefOldValue + "' TO '" + newValue + "'");
          cobRef.setValue(newValue);
        }
      }
    }
    else
    {
      logger.trace("handleVariableForCobLinkOrReference: old and new value are the same -> do nothing");
    }
  }

  /**
   * Walks the same path as handleOneCOB without resolving or cloning anything. It returns null for
   * collect references, or when an ignored failed step stops the walk, and otherwise returns
   * whatever now sits at the path.
   */
  private CodeObject getReferencedCob(CodeObject clr) throws CodeSystemException
  {
    COBReference ref = clr.getReference();

    CodeObject refCL = null;

    if (!ref.getType().equals(COBReferenceTypes.collect))
    {
      String[] refs = ref.getValue().split("/");

      for (int i = 0; i < refs.length; i++)
      {
        CodeObject parent = (refCL != null) ? refCL : _cs;
        refCL = CSFactory.getCodeObject(parent, refs[i], clr.getType());
        if (refCL == null)
        {
          refCL = CSFactory.getCodeObject(parent, refs[i], COBType.CodeProperty);
        }
        if (refCL == null)
        {
          if (!this.classModelLoaderPolicy.ignoreFailedCOBRef())
          {
            throw new CodeSystemReaderException("referenced COB '" + clr.buildCfgHierarchyInfo() + ":" + clr.getType() + "[" + ref.getValue() + "] refStep '" + refs[i] + "' not found in parent " + parent.getType() + "[" + parent.buildCfgHierarchyInfo() + ", file :" + ref.getOrgCobRef().getDatasourceInfo() + "], referencedIN :" + clr.getParent().getKey());
          }
          else
          {
            System.err.println("referenced COB '" + clr.buildCfgHierarchyInfo() + ":" + clr.getType() + "[" + ref.getValue() + "] refStep '" + refs[i] + "' not found in parent " + parent.getType() + "[" + parent.buildCfgHierarchyInfo() + ", file :" + ref.getOrgCobRef().getDatasourceInfo() + "], referencedIN :" + clr.getParent().getKey());
            return null;
          }
        }
      }

      if (logger.isDebugEnabled())
        logger.debug("_getReferencedCob: found referenced " + refCL.toStringShort());
      if (logger.isTraceEnabled())
        logger.trace("_getReferencedCob:\n" + refCL);
    }
    return refCL;
  }

}
