package com.lanbelor.cs.reader;

import java.io.Serializable;

/**
 * Immutable: every setting is final and fixed at construction.
 */
public class COBClassModelLoaderPolicy implements Serializable {

	private static final long serialVersionUID = -4924739975298212706L;
    final COBClassModelLoadStrategy loadStrategy;
    final boolean allowLoadClassFile;
	final boolean ignoreFailedLinks;
	final boolean ignoreFailedIncludes;
	final boolean ignoreFailedCOBRef;
	
	public enum COBClassModelLoadStrategy {
		/**
		 * instantiate all classes from classModel that were read (include creation of their COB instances).
		 */
		IMPL_CLASS_INSTANTIATION,
		/**
		 * instantiate the classes from 'BaseMCCodeModel' only ! - for now these are 'Property','Links' and 'Script' -> classes must be known from BaseMCCodeModel class
		 */
		BASE_MODEL_ONLY_INSTANTIATION,
		/**
		 * analyzes all read elements from Classmodel, allow instantiation if already known from knowledge Base and elements are read as defined in model or must be correct readeable like e.g. _Links etc.
		 */
		KNOWLEDGE_BASE_INSTANTIATION,
		/**
		 * same  as KNOWLEDGE_BASE_INSTANTIATION but also allows classes defined in classModel to be instantiated for those that can be instantiated (needs IMPL class definiton e.g. Script and its javassist class file)
		 */
		IMPL_CLASS_KNOWLEDGE_BASE_INSTANTIATION
	};
	
	/**
	 * Default: class files may be loaded, and failed links, includes and COB refs are not ignored.
	 * Full implementation class instantiation is used.
	 */
	public COBClassModelLoaderPolicy() {
		this(true,false,false,false,COBClassModelLoadStrategy.IMPL_CLASS_INSTANTIATION);
	}

    /**
     * Parameter order differs from field order. All four booleans are positional, so callers must
     * keep this sequence.
     */
    public COBClassModelLoaderPolicy(        
    		boolean allowLoadClassFile,
    		boolean ignoreFailedLinks,
    		boolean ignoreFailedIncludes,
    		boolean ignoreFailedCOBRef,
    		COBClassModelLoadStrategy loadStrategy) {
    	this.allowLoadClassFile = allowLoadClassFile;
    	this.ignoreFailedIncludes = ignoreFailedIncludes;
    	this.loadStrategy = loadStrategy;
    	this.ignoreFailedLinks = ignoreFailedLinks;
    	this.ignoreFailedCOBRef = ignoreFailedCOBRef;
    }

	public boolean ignoreFailedCOBRef() {
		return ignoreFailedCOBRef;
	}
	
	public boolean ignoreFailedIncludes() {
		return ignoreFailedIncludes;
	}

	public boolean ignoreFailedLinks() {
		return ignoreFailedLinks;
	}

	public COBClassModelLoadStrategy loadStrategy() {
		return loadStrategy;
	}

	public boolean allowLoadClassFile() {
		return allowLoadClassFile;
	}
}
