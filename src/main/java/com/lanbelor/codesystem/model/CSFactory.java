/*
 * Builds and rewires the object tree of a code system: it creates code objects by reflection or as
 * default CI, CP, CL and CS instances, initialises them from attribute maps, and reorganises
 * parent-child links when placeholder objects are resolved. Every method is static and takes the
 * public CodeObject interfaces, but most cast to the model classes COB, CL or CS to reach their
 * internal setters, so the objects passed in must be instances of those classes. initCS creates
 * the root, which the init methods receive as their code system argument and which addChild uses
 * to register nested lists.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.CodeProperty;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.define.COBReferenceTypes;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.reader.CSReader;
import com.lanbelor.cs.reader.COBClassModelLoaderPolicy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class CSFactory
{
   private static final Logger LOGGER = LogManager.getLogger(CSFactory.class.getName());

   
   /**
    * Creates a CodeObject instance of the given full qualified class name
    * @throws CodeSystemException 
    */
   public static CodeObject instantiate(String fullQName) throws CodeSystemException
   {
      // Null or blank names yield null instead of an exception, so callers must check the result.
      if (fullQName == null || fullQName.trim().length() == 0)
         return null;
      
      try
      {
         // newInstance needs an accessible no-arg constructor; a loaded class that is not a COB
         // fails the cast with ClassCastException, which the generic catch below wraps like any
         // loading error.
         @SuppressWarnings("rawtypes")
         Class c = Class.forName(fullQName);
         COB cob = (COB)c.newInstance();
         // Records the class name on the new object so it knows which implementation it was built
         // from.
         cob.setElementClassRef(fullQName);
         return cob;
      }
      catch(IllegalArgumentException ilex)
      {
         // IllegalArgumentException is passed through unwrapped, unlike the other exceptions.
         throw ilex;      
      }
      catch (Exception e)
      {
         throw new CodeSystemException("Unable to instantiate :"+fullQName, e); 
      }
   }
   
   /**
    * Initialises a CodeItem with attributes (steady Model create CodeItem)
    * @param cob new CodeObject .. instantiated by implClass (from CfgModel), or null for a plain CI
    */
   public static CodeItem initCI(CodeObject cob, HashMap<String,String> attributes, SpiritCodeSystem cs) 
   {
      // A pre-instantiated object is initialised in place and must be a COB that also implements
      // CodeItem; an item is initialised without text.
      if (cob != null)
      {
         ((COB)cob).init(attributes, null, null, cs);
         return (CodeItem)cob;
      }
      // Without an implementation object a plain CI is built from the same attributes.
      return new CI(attributes, cs); 
   }
   
   
   public static CodeProperty initCP(CodeObject cob, HashMap<String,String> attributes, String text, SpiritCodeSystem cs)
   {
      // Same pattern as initCI, but the element text is passed on to the property.
      if (cob != null)
      {
         ((COB)cob).init(attributes, text, null, cs);
         return (CodeProperty)cob;
      }
      return new CP(attributes, text, cs); 
      
   }
   
   public static CodeList initCL(CodeObject cob, HashMap<String,String> attributes, SpiritCodeSystem cs)
   {
      // Unlike initCI and initCP, a missing object is replaced by a fresh CL, which then goes
      // through the same init call as a supplied one.
      if (cob == null)
      {
         cob = new CL();
      }
      ((COB)cob).init(attributes, null, null, cs);
      return (CodeList)cob;
   }   

   
   /**
    * Creates a CodeSystem instance
    *
    * @param implClass the implClass; if null it is taken from enum CodeSystemDef
    * @throws CodeSystemException
    */
   public static SpiritCodeSystem initCS(String key, String implClass, CSReader reader)
   throws CodeSystemException
   {
      // Without an explicit class, the key must name a CodeSystemDef constant, since Enum.valueOf
      // throws IllegalArgumentException otherwise; the constant's class name may itself be null.
      if (implClass == null)
      {
         CodeSystemDef cs = CodeSystemDef.valueOf(key);
         implClass = cs.getImplClass();
      }
      SpiritCodeSystem cob = null;
      // The reader's load strategy picks the root type: the two impl-class strategies instantiate
      // implClass only when one is known, while the base-model and knowledge-base strategies
      // always build a plain CS. For example, IMPL_CLASS_INSTANTIATION with no class name anywhere
      // falls through to the exception below.
      if (reader.classModelLoaderPolicy().loadStrategy().equals(COBClassModelLoaderPolicy.COBClassModelLoadStrategy.IMPL_CLASS_INSTANTIATION) && implClass != null)
      {
         cob = (SpiritCodeSystem) instantiate(implClass);
      }
      //DEFAULT MODEL RAPIDSTART
      else if (reader.classModelLoaderPolicy().loadStrategy().equals(COBClassModelLoaderPolicy.COBClassModelLoadStrategy.BASE_MODEL_ONLY_INSTANTIATION))
      {
         cob = new CS();
      }
      //TODO: KNOWLEDGE_BASE_INSTANTIATION
      else if (reader.classModelLoaderPolicy().loadStrategy().equals(COBClassModelLoaderPolicy.COBClassModelLoadStrategy.KNOWLEDGE_BASE_INSTANTIATION))
      {
         cob = new CS();
      }
      //TODO: IMPL_CLASS_KNOWLEDGE_BASE_INSTANTIATION
      else if (implClass != null && reader.classModelLoaderPolicy().loadStrategy().equals(COBClassModelLoaderPolicy.COBClassModelLoadStrategy.IMPL_CLASS_KNOWLEDGE_BASE_INSTANTIATION))
      {
         cob = (SpiritCodeSystem) instantiate(implClass);
      }
      else
      {
         throw new CodeSystemException("NO implClass found for COBClassModelLoadStrategy :"+reader.classModelLoaderPolicy().loadStrategy()+", and CS :"+key);
      }
      ((COB)cob).initCS(key, reader);
      return cob; 
   }
   
   public static void addChild(CodeObject parent, CodeObject child, SpiritCodeSystem cs)
   throws CodeSystemException
   {
      if (parent == null || child == null)
         return;
      
      // nested, non-referencing code lists are also registered at the code system itself
      if (child instanceof CodeList && child.getReference() == null && !(parent instanceof SpiritCodeSystem))
      {
         // Recursing with the code system as parent skips this branch, because that parent is a
         // SpiritCodeSystem, so the list is attached once to the code system and once more to its
         // real parent below.
         addChild(cs, child, cs);
      }
      ((COB)parent).addChild(child);
   }
   
   
   public static void replaceCLR(CodeObject toBeReplaced, CodeObject replacer, SpiritCodeSystem cs, COBReference ref) 
   throws CodeSystemException
   {
      // The placeholder's current parent is the node whose children are rewritten; the
      // placeholder's position there decides where replacements go, except for collect.
      COB parent = (COB) toBeReplaced.getParent();
      if (LOGGER.isTraceEnabled())
      {
         LOGGER.trace("replaceCLR: toBeReplaced: "+toBeReplaced.toStringShort());
         LOGGER.trace("replaceCLR: parent: "+parent.toStringShort());
      }
      
      // collect ignores the replacer entirely, and its matches are appended at the end of the
      // parent's children rather than at the placeholder's position.
      if (ref.getType() == COBReferenceTypes.collect)
      {
         LOGGER.trace("replaceCLR: is type collect");
         
         // go through, and search matching clr objects which needs to be added (collect/where)
         parent.removeChild(toBeReplaced); // remove clr
         
         List<CodeObject> matches = new COBMatcher<CodeObject>(toBeReplaced.getAttrValNotNull("collect"), toBeReplaced.getAttrVal("where")).getMatchingChilds(cs);
         // Added as references, so the collected objects keep their own parent and path.
         for (CodeObject c : matches)
         {
            parent.addChild(c, true);
         }
      }
      else if (ref.getType() == COBReferenceTypes.link)
      {
         LOGGER.trace("replaceCLR: is type link");
         int indexToSet = parent.getChilds().indexOf(toBeReplaced);
         if (indexToSet == -1)
         {
            for (CodeObject cob : parent.getChilds())
            {
               // Each sibling's hierarchy is printed to standard error before failing, so the
               // mismatch can be traced.
               System.err.println(cob.buildCfgHierarchyInfo());
            }
            throw new CodeSystemException("toBeReplaced '"+toBeReplaced.toStringShort()+"' NOT found in parent COB :"+parent.buildCfgHierarchyInfo());
         }
         parent.removeChild(toBeReplaced);
         
         //ORG ATTRIBUTES rescue
         CodeObject orgParent = replacer.getParent();
         String orgKey = replacer.getKey();
         // der 'key' attribut Wert vom replacer muss ersetzt werden
         if (toBeReplaced.getKey().equals(toBeReplaced.getAttrVal("link")))
         {
            //TODO improve
            replacer.getAttributes().put("key",orgKey);
         }
         else
         {
            replacer.getAttributes().put("key",toBeReplaced.getKey());
         }
         if (LOGGER.isTraceEnabled())
         {
            LOGGER.trace("replace: "+toBeReplaced.toStringShort());
            LOGGER.trace("with: "+replacer.toStringShort());
         }
         // Inserted as a reference at the placeholder's old position.
         parent.addChild(replacer, true, indexToSet);
         //have to for buildHierarchie !!!!!!!!!!
         ((COB)replacer).setParent(orgParent);
         //ORG ATTRIBUTES re-set
         replacer.getAttributes().put("key",orgKey);
      }
      else if (ref.getType() == COBReferenceTypes.reference)
      {
         LOGGER.trace("replaceCLR: is type reference");
         // reference swaps the replacer in at the same position without touching its key or
         // parent.
         int indexToSet = parent.getChilds().indexOf(toBeReplaced);
         if (LOGGER.isTraceEnabled())
         {
            LOGGER.trace("replace: "+toBeReplaced.toStringShort());
            LOGGER.trace("with: "+replacer.toStringShort());
         }
         if (indexToSet == -1)
            throw new CodeSystemException("toBeReplaced '"+toBeReplaced.toStringShort()+"' NOT found in :"+parent.buildCfgHierarchyInfo());
         parent.removeChild(toBeReplaced);
         parent.addChild(replacer, true, indexToSet);
      }
      else if (ref.getType() == COBReferenceTypes.linkChilds)
      {
         LOGGER.trace("replaceCLR: is type linkChilds");
         if (LOGGER.isTraceEnabled())
         {
            LOGGER.trace("parent before linkChilds:");
            LOGGER.trace(parent);
         }
         int indexToSet = parent.getChilds().indexOf(toBeReplaced);
         if (indexToSet == -1)
            throw new CodeSystemException("toBeReplaced '"+toBeReplaced.toStringShort()+"' NOT found in :"+parent.buildCfgHierarchyInfo());
         parent.removeChild(toBeReplaced);
         // The replacer itself is dropped and only its children take the placeholder's slot; e.g.
         // with the placeholder at index 2 and children a, b, a lands at 2, b at 3, and the former
         // index-3 child moves to 4.
         ArrayList<CodeObject> replacerChilds = (replacer.getChilds() != null) ? replacer.getChilds() : new ArrayList<CodeObject>();
         
         if (LOGGER.isTraceEnabled())
         {
            LOGGER.trace("replacerChilds-size: "+replacerChilds.size());
            for (CodeObject currentReplacerChild : replacerChilds)
            {
               LOGGER.trace("currentReplacerChild: "+currentReplacerChild.toStringShort());
            }
         }
         // Children go straight into the list, bypassing addChild, which is why the replacer's
         // index map is merged separately below; putAll lets the replacer's entries overwrite
         // parent entries with the same key.
         for (int i = 0; i < replacerChilds.size(); i++)
         {
            //the ArrayList-Model MUST NOT hold nulls ..
            parent.getChilds().add(indexToSet+i, replacerChilds.get(i));
         }
         if (((COB)replacer).getIndexMap() != null)
         {
            if (parent.getIndexMap() == null)
               parent.setIndexMap(new HashMap<String, CodeObject>());
            parent.getIndexMap().putAll(((COB)replacer).getIndexMap());
         }
         if (LOGGER.isTraceEnabled())
         {
            LOGGER.trace("parent after linkChilds:");
            LOGGER.trace(parent);
         }
      }
      else // referenceChilds
      {
         LOGGER.trace("replaceCLR: is type referenceChilds");
         if (LOGGER.isTraceEnabled())
         {
            LOGGER.trace("parent before referenceChilds:");
            LOGGER.trace(parent);
         }
         int indexToSet = parent.getChilds().indexOf(toBeReplaced);
         if (indexToSet == -1)
            throw new CodeSystemException("toBeReplaced '"+toBeReplaced.toStringShort()+"' NOT found in :"+parent.buildCfgHierarchyInfo());
         parent.removeChild(toBeReplaced);
         // With no replacer children an empty list is used, so the placeholder is simply removed.
         ArrayList<CodeObject> replacerChilds = (replacer.getChilds() != null) ? replacer.getChilds() : new ArrayList<CodeObject>();
         
         if (LOGGER.isTraceEnabled())
         {
            LOGGER.trace("replacerChilds-size: "+replacerChilds.size());
            for (CodeObject currentReplacerChild : replacerChilds)
            {
               LOGGER.trace("currentReplacerChild: "+currentReplacerChild.toStringShort());
            }
         }
         for (int i = 0; i < replacerChilds.size(); i++)
         {
            // Unlike linkChilds, each child is added through addChild as a reference at
            // consecutive positions, and no index map is copied from the replacer.
            parent.addChild(replacerChilds.get(i), true, indexToSet+i);
         }
         
         if (LOGGER.isTraceEnabled())
         {
            LOGGER.trace("parent after referenceChilds:");
            LOGGER.trace(parent);
         }
      }
   }
   
   /**
    * The attribute's enum name is used as the attribute key.
    */
   public static void replaceAttributeValue(CodeObject cob, COBAttribute attribute, String newValue)
   {
      ((COB)cob).replaceAttrVal(attribute.name(), newValue);
   }
   
   
   /**
    * Merges the attributes and children of clrNew into cl
    */
   public static void mergeCOB(CodeObject clrNew, CodeObject cl)
   throws CodeSystemException
   {
      //Merge ATTRIBUTES
      Iterator<String> ite = clrNew.getAttributes().keySet().iterator();
      // Attributes of clrNew overwrite same-named attributes of cl, and attributes found only in
      // cl survive.
      while (ite.hasNext())
      {
         String key = ite.next();
         cl.getAttributes().put(key, clrNew.getAttributes().get(key));
      }
      
      //Merge Properties
      Iterator<CodeObject> it = clrNew.iteratorChilds();
      while (it.hasNext())
      {
         CodeObject cpFromRef = it.next();
         // Children are matched by key and type; a match is merged recursively, so the merge
         // reaches every depth of clrNew.
         CodeObject cpFromList = ((COB)cl).getChild(cpFromRef.getKey(),cpFromRef.getType());
         if (cpFromList != null)
         {
            mergeCOB(cpFromRef, cpFromList);
         }
         else
         {
            // An unmatched child is attached to cl; if clrNew indexes it under a different key,
            // that key is set on the child while it is added and its own key is restored
            // afterwards.
            String key = ((COB)clrNew).lookupIndexKeyforObject(cpFromRef);
            String orgKey = cpFromRef.getKey();
            if (key != null)
            {
               //TODO: FALSCH ???
               cpFromRef.getAttributes().put("key", key);
            }
            ((COB)cl).addChild(cpFromRef, false); //TODO set index
            if (key != null)
            {
               cpFromRef.getAttributes().put("key",orgKey);
            }
         }
      }
   }
   
   /**
    * oldCS is given the index map of newCS.
    */
   public static void replaceIndexMap(SpiritCodeSystem oldCS, SpiritCodeSystem newCS)
   {
      ((COB)oldCS).setIndexMap(((COB)newCS).getIndexMap());
   }
   
   public static void setLoaded(CodeList cl)
   {
      ((CL)cl).setLoaded(true);
   }
  
   public static void setDataSrcRef(CodeObject cob, File _xml)
   {
      ((COB)cob).setDataSrcRef(_xml);
   }
   
   public static CodeList getCLNoLoad(SpiritCodeSystem cs, String key) throws CodeSystemException
   {
      return ((COB)cs).getCLNoLoad(key);
   }
   
   /**
    * The code system must be a CS, since loading is done by CS.loadCL.
    */
   public static void loadCL(CodeList cl, SpiritCodeSystem cs) throws CodeSystemException
   {
      ((CS)cs).loadCL(cl);
   }
   
   public static boolean isOnDemand(CodeObject cob)
   {
      return ((COB)cob).isOnDemand();
   }
   
   public static CodeObject getCodeObject( CodeObject cob, String key, COBType keyCobType )
   {
      // Properties are looked up by key alone; other types search the CodeItem index first and
      // then the CodeList index, so when an item and a list share a key the item wins, and null
      // means neither matched.
      if ( keyCobType.equals( COBType.CodeProperty ) )
      {
         return ( (COB) cob ).getCP( key );
      }
      else
      {
         CodeObject cb = ((COB)cob)._indexGet(COBType.CodeItem,key);
         if (cb == null)
         {
            cb = ((COB)cob)._indexGet(COBType.CodeList,key);
         }
         return cb;
      }
   }
   
   public static boolean isReference(CodeObject cob)
   {
      return cob.getReference() != null;
   }
   
   @SuppressWarnings("rawtypes")
   public static Object getDataSrcRef(CodeObject cob)
   {
      return ((COB)cob).getDataSrcRef();
   }
   
}
