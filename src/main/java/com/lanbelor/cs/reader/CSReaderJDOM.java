/*
 * Builds code systems from directories of XML files parsed with JDOM. A load lists the .xml files
 * under the code-system directory and picks the implementation class. It parses each file into one
 * new code system, then follows its Inherit objects to read more files or directories. After that
 * it resolves variables and references, fails on any Link still unresolved, and calls afterInitCS
 * on every object in a fixed order. Relative names resolve against the static
 * SPIRIT_CODESYSTEM_DIR, and COB functions are registered once when the class is initialized.
 */
package com.lanbelor.cs.reader;

import com.lanbelor.codesystem.COBOnDemandCleanThread;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemNotExistsException;
import com.lanbelor.codesystem.exception.CodeSystemReaderException;
import com.lanbelor.codesystem.model.COB;
import com.lanbelor.codesystem.model.COBAttribute;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.codesystem.model.COBType;
import com.lanbelor.codesystem.model.CS;
import com.lanbelor.codesystem.model.CSFactory;
import com.lanbelor.codesystem.model.IteratorCOB;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.codesystem.model.Link;
import com.lanbelor.codesystem.reader.CSReader;
import com.lanbelor.cs.model.ext.Inherit;
import com.lanbelor.cs.thread.COBReloadThread;
import com.lanbelor.cs.util.CSFileSystemUtil;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.xml.XmlFileParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.xml.sax.SAXException;

/**
 * The reader handed to CSFactory.initCS for each code system it creates, and the place where
 * loadCL and reloadCS come back for later reads; the class model loader policy it holds decides
 * whether failed includes are skipped and whether .loadClass files are honoured.
 */
public class CSReaderJDOM implements CSReader {

    /**
     * Returns the JVM system property named by the argument, or null when that property is not
     * set; the code object argument is not used.
     */
    public static final COB.COBFunction<String, String> FUNCTION_SYS_PROP = new COB.COBFunction<String, String>() {

        @Override
        public String handle(CodeObject cob, String property) throws CodeSystemException {
            return System.getProperty(property);
        }
    };

    /**
     * Returns the address text of the host that SUtil.localHost reports, ignoring both arguments.
     */
    public static final COB.COBFunction<String, Object> FUNCTION_LOCAL_IP = new COB.COBFunction<String, Object>() {

        @Override
        public String handle(CodeObject cob, Object notUsed) throws CodeSystemException {
            return SUtil.localHost().getHostAddress();
        }
    };

    /**
     * Returns the host name of the same SUtil.localHost address used by FUNCTION_LOCAL_IP.
     */
    public static final COB.COBFunction<String, Object> FUNCTION_LOCAL_HOST = new COB.COBFunction<String, Object>() {

        @Override
        public String handle(CodeObject cob, Object notUsed) throws CodeSystemException {
            return SUtil.localHost().getHostName();
        }
    };

    /**
     * Produces a new random UUID string on every call, so two evaluations never share a value.
     */
    public static final COB.COBFunction<String, Object> FUNCTION_GENERATE_UUID = new COB.COBFunction<String, Object>() {

        @Override
        public String handle(CodeObject cob, Object notUsed) throws CodeSystemException {
            return UUID.randomUUID().toString();
        }
    };

    /**
     * Any exception from SUtil.processID is wrapped in a CodeSystemException, so callers of the
     * function only deal with that one checked type.
     */
    public static final COB.COBFunction<String, Object> FUNCTION_GET_PROC_ID = new COB.COBFunction<String, Object>() {

        @Override
        public String handle(CodeObject cob, Object notUsed) throws CodeSystemException {
            try {
                return SUtil.processID();
            } catch (Exception e) {
                throw new CodeSystemException(e);
            }
        }
    };

    /**
     * Same wrapping as FUNCTION_GET_PROC_ID, applied to SUtil.processName.
     */
    public static final COB.COBFunction<String, Object> FUNCTION_GET_PROC_NAME = new COB.COBFunction<String, Object>() {

        @Override
        public String handle(CodeObject cob, Object notUsed) throws CodeSystemException {
            try {
                return SUtil.processName();
            } catch (Exception e) {
                throw new CodeSystemException(e);
            }
        }
    };

    /**
     * Returns the environment variable named by the argument, or null when it is not defined.
     */
    public static final COB.COBFunction<String, String> FUNCTION_ENV_VAR = new COB.COBFunction<String, String>() {

        @Override
        public String handle(CodeObject cob, String property) throws CodeSystemException {
            return System.getenv(property);
        }
    };

    static {
        // Runs when the class is initialized, so these functions are only registered with COB once
        // CSReaderJDOM has been loaded or referenced.
        COB.addFunction(COB.COBFunctions.SYS_PROP, FUNCTION_SYS_PROP);
        COB.addFunction(COB.COBFunctions.LOCAL_IP, FUNCTION_LOCAL_IP);
        COB.addFunction(COB.COBFunctions.LOCAL_HOST, FUNCTION_LOCAL_HOST);
        COB.addFunction(COB.COBFunctions.GENERATE_UUID, FUNCTION_GENERATE_UUID);
        COB.addFunction(COB.COBFunctions.PROC_ID, FUNCTION_GET_PROC_ID);
        COB.addFunction(COB.COBFunctions.PROC_NAME, FUNCTION_GET_PROC_NAME);
        COB.addFunction(COB.COBFunctions.ENV_VAR, FUNCTION_ENV_VAR);
    }

    private static final Logger logger = LogManager.getLogger(CSReaderJDOM.class.getName());
    /**
     * Read once at class load: the spiritCfgCsDir system property if set, otherwise spiritCfg/cs
     * under the working directory at that moment, e.g. /opt/app/spiritCfg/cs when started in
     * /opt/app.
     */
    private static String SPIRIT_CODESYSTEM_DIR =
            System.getProperty("spiritCfgCsDir", new File("spiritCfg").getAbsolutePath() + File.separatorChar + "cs");
    private final COBClassModelLoaderPolicy classModelLoaderPolicy;

    public CSReaderJDOM(COBClassModelLoaderPolicy classModelLoaderPolicy) {
        this.classModelLoaderPolicy = classModelLoaderPolicy;
    }

    @Override
    public COBClassModelLoaderPolicy classModelLoaderPolicy() {
        return classModelLoaderPolicy;
    }

    /**
     * Reports existence by listing the directory: File.list returns null when the path is missing
     * or not a directory, so a missing path, a plain file or an empty directory all give false,
     * while a directory holding only subdirectories gives true.
     */
    @Override
    public boolean csExists(String cs) {
        if (cs == null) {
            throw new IllegalArgumentException("Given CodeSystemName (DirectoryName) to check existence for is NULL!");
        }
        if (cs.length() == 0) {
            throw new IllegalArgumentException("Given CodeSystemName (DirectoryName) to check existence for is EMPTY!");
        }
        // The name is appended to the base directory as it stands, so a name containing separators
        // addresses a nested directory.
        File f = new File(SPIRIT_CODESYSTEM_DIR + File.separatorChar + cs);
        String[] files = f.list();
        if (files == null || files.length == 0) {
            return false;
        }
        return true;
    }

    /**
     * Loads by name relative to SPIRIT_CODESYSTEM_DIR; a directory that exists but holds no .xml
     * file makes _createCS return null and is reported as not existing.
     */
    @Override
    public SpiritCodeSystem loadCS(String cs) throws CodeSystemException {
        if (cs == null) {
            throw new IllegalArgumentException("Given CodeSystemName (DirectoryName) to load is NULL!");
        }
        if (cs.length() == 0) {
            throw new IllegalArgumentException("Given CodeSystemName (DirectoryName) to load is EMPTY!");
        }
        File f = new File(SPIRIT_CODESYSTEM_DIR + File.separatorChar + cs);
        if (!f.exists()) {
            throw new CodeSystemNotExistsException("CodeSystem with name '" + cs + "' not found :" + f.getAbsolutePath());
        }
        SpiritCodeSystem codeSystem = null;
        try {
            codeSystem = _createCS(f);
            if (codeSystem == null) {
                throw new CodeSystemNotExistsException(
                        "CodeSystem with name '" + cs + "' not found :" + f.getAbsolutePath() + " (directory empty ?)");
            }

            // A positive reloadScanTime attribute on the loaded code system is passed to
            // COBReloadThread; absent or non-positive values fall back to -1 or stay as given and
            // leave the scan time untouched.
            int reloadTime = codeSystem.getAttrValInt("reloadScanTime", -1);
            if (reloadTime > 0) {
                COBReloadThread.setScanTimeSec(reloadTime);
            }
            return codeSystem;
        } catch (CodeSystemException e) {
            throw new CodeSystemReaderException("could not create CS for name '" + cs + "' [" + e.getMessage() + "]", e);
        }
    }

    /**
     * Same flow as loadCS(String), but dirStr is used as a path on its own instead of being joined
     * to SPIRIT_CODESYSTEM_DIR, and an empty string is not rejected up front.
     */
    @Override
    public SpiritCodeSystem loadCS(String dirStr, boolean add2ReloadMonitor) throws CodeSystemException {
        if (dirStr == null) {
            throw new IllegalArgumentException("Given CodeSystemName (DirectoryName) to load is NULL!");
        }
        File f = new File(dirStr);
        if (!f.exists()) {
            throw new CodeSystemNotExistsException("CodeSystem with name '" + dirStr + "' not found :" + f.getAbsolutePath());
        }
        SpiritCodeSystem codeSystem = null;
        try {
            codeSystem = _createCS(f);
            if (codeSystem == null) {
                throw new CodeSystemNotExistsException(
                        "CodeSystem with name '" + dirStr + "' not found :" + f.getAbsolutePath() + " (directory empty ?)");
            }
            int reloadTime = codeSystem.getAttrValInt("reloadScanTime", -1);
            if (reloadTime > 0) {
                COBReloadThread.setScanTimeSec(reloadTime);
            }
            return codeSystem;
        } catch (CodeSystemException e) {
            throw new CodeSystemReaderException("could not create CS for name '" + dirStr + "' [" + e.getMessage() + "]", e);
        }
    }

    @Override
    public SpiritCodeSystem reloadCS(SpiritCodeSystem cs) throws CodeSystemException {
        // The code system is read again from the directory it was loaded from, and a new instance
        // is returned.
        File f = new File(cs.getCsDir());
        logger.debug("load CS :" + f.getAbsolutePath());
        // Builds a completely new code system from the stored directory; unlike loadCS it does not
        // apply reloadScanTime, and an emptied directory turns into a reader exception rather than
        // a not-exists exception.
        SpiritCodeSystem reloadedCS = _createCS(f);
        if (reloadedCS == null) {
            throw new CodeSystemReaderException("reload failed for " + COBType.CodeSystem + " '" + cs.getKey() + "'");
        }
        return reloadedCS;
    }

    @Override
    public void loadCL(CodeList cl, SpiritCodeSystem cs) throws CodeSystemException {
        logger.debug("loadCL: '" + cl.getKey() + "'");
        // The file a code list was read from is recorded on the list by CSFactory; the cast relies
        // on that data source being a File.
        File csFile = (File) CSFactory.getDataSrcRef(cl);
        try {
            Document jDomDoc = new XmlFileParser().readWithJDom(csFile);
            logger.trace("csFile :" + csFile.getAbsolutePath());
            // Parses only this one list, with fresh empty reference and variable lists, so nothing
            // collected here is shared with the lists used when the code system was first created.
            new CSParserJDOM(cs, jDomDoc, csFile, new ArrayList<>(), new ArrayList<>(), this.classModelLoaderPolicy).parse(cl);
        } catch (JDOMException e) {
            throw new CodeSystemException("unable to load CL:" + cl.getKey(), e);
        } catch (IOException e) {
            throw new CodeSystemException("unable to load CL:" + cl.getKey(), e);
        }
    }

    /**
     * Thin private entry point that just delegates to _createCS.
     */
    @SuppressWarnings("unused")
    private SpiritCodeSystem createCS(File subDir) throws CodeSystemException {
        return _createCS(subDir);
    }

    /**
     * Returns null when the directory tree holds no .xml file. Otherwise any failure unloads the
     * partly built code system and rethrows, so callers never receive a half-initialized one.
     */
    private SpiritCodeSystem _createCS(File subDir) throws CodeSystemException {
        ArrayList<File> xmlFiles = new ArrayList<File>();

        CSFileSystemUtil.listFiles(subDir, ".xml", xmlFiles, true);
        if (xmlFiles.size() == 0) {
            logger.trace("_createCS: ignoring empty CS-Dir: " + subDir.getAbsolutePath());
            return null;
        }
        // Start time for the total build duration logged at the end.
        long stop = System.currentTimeMillis();
        String implClass = _findCSImpl(subDir);
        logger.info(
                "CS <" + subDir.getName() + "> create " + COBType.CodeSystem + " with implClass from file '" + implClass + "'");
        SpiritCodeSystem cs = null;

        try {
            // The code system's key and name are both the directory's last path element, and csDir
            // keeps the absolute path that reloadCS reads from later.
            cs = CSFactory.initCS(subDir.getName(), implClass, this);
            ((CS) cs).setName(subDir.getName());
            ((CS) cs).setCsDir(subDir.getAbsolutePath());

            // These two lists are passed to every parser created for this code system, top-level
            // and inherited, so references and variables from all files collect in one place for
            // the final resolution.
            ArrayList<CodeObject> _mapCLR = new ArrayList<>();
            ArrayList<CodeObject> mapVariables = new ArrayList<>();
            ArrayList<String> _inheritHierachy = new ArrayList<>(0);
            CSParserJDOM parser = null;
            logger.info("CS <" + subDir.getName() + "> having '" + xmlFiles.size() + "' files to read");
            Iterator<File> itXmlFiles = xmlFiles.iterator();
            // After this loop parser holds the parser of the last top-level file read. The xml
            // list is non-empty here and a failed read throws, so parser is set. That parser is
            // used below for all Inherit variable handling and the final resolution.
            while (itXmlFiles.hasNext()) {
                File csFile = itXmlFiles.next();
                try {
                    parser = _readFile(csFile, cs, _mapCLR, mapVariables);
                } catch (Throwable e) {
                    throw new CodeSystemReaderException(
                            "Unable to read CSFile :" + csFile.getAbsolutePath() + " [" + e.getMessage() + "]", e);
                }
            }

            // find all inherits
            IteratorCOBImpl<Inherit> inherits = new IteratorCOBImpl<Inherit>(cs.getChilds(),
                    new COBIteratorFilterClass(Inherit.class)) {};
            // Counted before any inherit is processed; the value goes into the count statistics as
            // the number of inherits.
            int inheritsCnt = inherits.calculateCount();
            logger.info("CS <" + subDir.getName() + "> having '" + inheritsCnt + "' inherits for CS :" + cs.getName());
            Iterator<Inherit> itInherits = inherits.iterator();
            while (itInherits.hasNext()) {
                Inherit i = itInherits.next();
                logger.debug("createCS: read inherit :" + i.toString());
                // Variables in the file, dir and watchFile attributes are resolved first, so the
                // getters below already return the substituted paths.
                parser.handleVariableForCob(i, "file");
                parser.handleVariableForCob(i, "dir");
                parser.handleVariableForCob(i, "watchFile");
                String dir = i.getDir();
                String file = i.getFile();

                // --- dir and file handling
                if (logger.isDebugEnabled()) {
                    logger.debug("createCS: printing current inheritHierarchy-Entries");
                    for (String inheritEntry : _inheritHierachy) {
                        logger.debug("createCS: inheritHierarchy-Entry: " + inheritEntry);
                    }
                }
                // Exact string match against paths already read: a later Inherit naming the same
                // dir or file text as an earlier one is skipped entirely, including its watchFile.
                if (this.isAlreadyInherited(_inheritHierachy, dir, file)) { // check if file or dir is already inherited
                    logger.info("createCS: this CS was already inherited and created -> skip");
                    continue; // skip this file or directory, as it has been already inherited
                }

                // --- watchFile handling
                String watchFile = i.getWatchFile();
                // A leading slash marks an absolute path; anything else resolves against the
                // current SPIRIT_CODESYSTEM_DIR. The resolved path is added to the watched files
                // only once.
                if (watchFile != null) {
                    logger.debug("createCS: inherit watchFile :" + watchFile + " TO :" + subDir.getName());
                    String watchFileAbsolutPath;
                    if (watchFile.startsWith("/")) {
                        watchFileAbsolutPath = new File(watchFile).getAbsolutePath();
                    } else {
                        watchFileAbsolutPath = new File(SPIRIT_CODESYSTEM_DIR, watchFile).getAbsolutePath();
                    }

                    if (!cs.filesWatched().contains(watchFileAbsolutPath)) {
                        cs.filesWatched().add(watchFileAbsolutPath);
                    }

                }
                // --- file handling
                if (file != null) {
                    logger.debug("createCS: inherit file :" + file + " TO :" + subDir.getName());
                    // A file that turns out to be a directory always fails the load, whatever the
                    // policy; only read failures can be ignored.
                    if (file.startsWith("/")) {
                        File f = new File(file);
                        if (f.isDirectory()) {
                            throw new CodeSystemReaderException(
                                    "Unable to read inherited CSFile :" + f.getAbsolutePath() + ", - inherited file is a directory");
                        }
                        logger.debug("createCS: inherit file :" + f.getAbsolutePath() + " TO :" + subDir.getName());
                        try {
                            _readFileHierachyAware(f, cs, _mapCLR, mapVariables, parser, _inheritHierachy, file);

                        } catch (Throwable e) {
                            // With ignoreFailedIncludes, continue moves on to the next Inherit, so
                            // a dir attribute on this same Inherit is not processed.
                            if (this.classModelLoaderPolicy.ignoreFailedIncludes()) {
                                System.err.println("failed to laod Include :" + e.getMessage());
                                continue;
                            }
                            throw new CodeSystemReaderException(
                                    "Unable to read inherited CSFile :" + f.getAbsolutePath(), e);
                        }
                    } else {
                        // Relative inherit files resolve against SPIRIT_CODESYSTEM_DIR, not
                        // against the code system's own directory.
                        File f = new File(SPIRIT_CODESYSTEM_DIR, file);
                        if (f.isDirectory()) {
                            throw new CodeSystemReaderException(
                                    "Unable to read inherited CSFile :" + f.getAbsolutePath() + ", - inherited file is a directory");
                        }
                        logger.debug("createCS: inherit file :" + f.getAbsolutePath() + " TO :" + subDir.getName());
                        try {
                            // The raw file text is passed as an extra hierarchy entry so that
                            // isAlreadyInherited can match it on a later Inherit that names the
                            // same file.
                            _readFileHierachyAware(f, cs, _mapCLR, mapVariables, parser, _inheritHierachy, file);
                        } catch (Throwable e) {
                            if (this.classModelLoaderPolicy.ignoreFailedIncludes()) {
                                System.err.println("failed to laod Include :" + e.getMessage());
                                continue;
                            }
                            throw new CodeSystemReaderException(
                                    "Unable to read inherited CSFile :" + f.getAbsolutePath(), e);
                        }
                    }
                }
                // --- dir handling
                if (dir != null) {
                    logger.debug("createCS: inherit dir :" + dir + " TO :" + subDir.getName());
                    ArrayList<File> files = new ArrayList<File>();
                    // An absolute dir that is not a directory always fails; a relative one that is
                    // not a directory can be skipped under ignoreFailedIncludes.
                    if (dir.startsWith("/")) {
                        File f = new File(dir);
                        if (!f.isDirectory()) {
                            throw new CodeSystemReaderException(
                                    "Unable to read inherited CSDir :" + f.getAbsolutePath() + ", - inherited dir is NO directory");
                        }
                        CSFileSystemUtil.listFiles(f, ".xml", files, true);

                    } else {
                        File f = new File(SPIRIT_CODESYSTEM_DIR, dir);
                        if (!f.isDirectory()) {
                            if (this.classModelLoaderPolicy.ignoreFailedIncludes()) {
                                System.err.println("failed to laod Include :Unable to read inherited CSDir :" + f.getAbsolutePath()
                                        + ", - inherited dir is NO directory");
                                continue;
                            }
                            throw new CodeSystemReaderException(
                                    "Unable to read inherited CSDir :" + f.getAbsolutePath() + ", - inherited dir is NO directory");
                        }
                        CSFileSystemUtil.listFiles(f, ".xml", files, true);
                    }
                    Iterator<File> de = files.iterator();
                    while (de.hasNext()) {
                        File f = de.next();
                        try {
                            logger.debug("createCS: inherit file :" + f.getAbsolutePath() + " TO :" + subDir.getName());
                            // Here continue only skips the one failing file; the rest of the
                            // directory is still read.
                            _readFileHierachyAware(f, cs, _mapCLR, mapVariables, parser, _inheritHierachy);
                        } catch (Throwable e) {
                            if (this.classModelLoaderPolicy.ignoreFailedIncludes()) {
                                System.err.println("failed to laod Include :" + e.getMessage());
                                continue;
                            }
                            throw new CodeSystemReaderException(
                                    "Unable to read inherited CSFile :" + f.getAbsolutePath(), e);
                        }
                    }
                    // The dir text is recorded after its files are read, even when some were
                    // skipped, so the same dir string is not inherited twice.
                    addToInheritHierarchy(_inheritHierachy, dir);
                }
            }

            // Counts are taken before resolution and stored later as statistics.
            int vars = mapVariables.size();
            int clrs = _mapCLR.size();
            if (parser != null) {
                logger.info("CS <" + cs.getName() + "> having '" + mapVariables.size() + "' variables and '" + _mapCLR.size()
                        + "' references to resolve");
                // Variables are resolved before references are replaced, and the two _replaceCLR
                // passes run in this order over the shared lists.
                parser.resolveVariables();
                parser._replaceCLR(false, false);
                parser._replaceCLR(true, true);
            }
            long stopL = System.currentTimeMillis();
            List<Link> links = new ArrayList<Link>();
            // Any Link object still in the tree after resolution counts as unresolved; each one is
            // diagnosed below and the load then fails.
            cs.findObjects(new COBIteratorFilterClass(Link.class), links, false);
            logger.debug("checked unresolved links :" + links.size() + ", in :" + (System.currentTimeMillis() - stopL));
            for (Link l : links) {
                logger.error(l);
                logger.error("having LINK - (resolved:" + (l.getReference() == null ? "" : l.getReference().isResolved())
                        + " => " + l.buildCfgHierarchyInfo() + " -> " + l.toStringShort() + " in parent :"
                        + (l.getParent() != null ? l.getParent().buildCfgHierarchyInfo() : "null"));
                // The link or linkChilds path is split on slashes and walked from the code system,
                // each step looked up under the previous hit using the Link's own type; for
                // link="a/b", "a" is found under the CS and "b" under "a".
                String[] refs = null;
                if (l.getAttrVal("link") != null) {
                    refs = l.getAttrVal("link").split("/");
                } else if (l.getAttrVal("linkChilds") != null) {
                    refs = l.getAttrVal("linkChilds").split("/");
                } else {
                    throw new CodeSystemException(
                            "you must use link or linkChilds attribute in a Link COB :" + l.buildCfgHierarchyInfo());
                }
                CodeObject refCL = null;
                for (int i = 0; i < refs.length; i++) {
                    CodeObject parent = null;
                    if (refCL != null) {
                        parent = refCL;
                    } else {
                        parent = l.getCS();
                    }
                    refCL = CSFactory.getCodeObject(parent, refs[i], l.getType()); // first reference step point to CS,
                                                                                   // or take last found
                    if (refCL == null) {
                        // A missing step stops the diagnosis with a message naming the step and
                        // the parent it was searched in.
                        throw new CodeSystemReaderException("referenced COB '" + l.getAttrVal("link") + ":" + l.getType()
                                + " refStep '" + refs[i] + "' not found in parent " + parent.getType() + "[" + parent.getKey()
                                + " referencedIN :" + l.getParent().getKey());
                    }
                }
                // When the whole path can be found, only the would-be target is logged; the Link
                // stays unresolved and still fails the check below.
                logger.error("resolvedLink would be :" + refCL);
                logger.error("link path :" + l.buildCfgHierarchyInfo());
                logger.error("link parent :" + l.getParent().toStringShort());
            }
            if (links.size() > 0) {
                throw new CodeSystemException("having unresolved LINKS :" + links);
            }
            String lang = cs.getAttrVal(COBAttribute.lang.name());
            HashMap<String, String> called = new HashMap<>();
            ArrayList<CodeObject> prioInitList = new ArrayList<CodeObject>();
            ArrayList<CodeObject> reverseOrderList = new ArrayList<CodeObject>();
            // The code system is put first so that, with the list walked backwards, its
            // afterInitCS runs after every one of its descendants.
            reverseOrderList.add(cs); // last is cs
            // The children are listed in pre-order, which gives [CS, A, A1, B] for a CS with
            // children A and B where A holds A1. Walking backwards then runs B, A1, A, CS, so
            // children are initialized before their parents.
            this.createReverseOrderList(cs.iteratorChilds(), reverseOrderList, prioInitList, called, false);
            HashMap<String, String> hashCheckLang = new HashMap<String, String>();
            // The code system's lang attribute is applied across the tree before any afterInitCS
            // call runs.
            LangUtil.switchLangInCOB(cs, null, lang, hashCheckLang);
            // PART 1 : call afterInitCS() in prioInitList first
            for (int i = prioInitList.size() - 1; i >= 0; i--) {
                CodeObject cob = prioInitList.get(i);
                // The flag check keeps an object from being initialized twice when an earlier call
                // has already run its afterInitCS.
                if (!cob.isAfterInitCsCalled()) {
                    ((COB) cob).afterInitCS();
                }
            }
            // PART 2 : call afterInitCS() all in reverse Order
            for (int i = reverseOrderList.size() - 1; i >= 0; i--) {
                CodeObject cob = reverseOrderList.get(i);
                if (!cob.isAfterInitCsCalled()) {
                    ((COB) cob).afterInitCS();
                }
            }
            // Runs after all afterInitCS calls, once nothing in this build still needs the
            // language data.
            COBOnDemandCleanThread.instance().unloadLangLanguage(lang);

            ((CS) cs).setCountStat(inheritsCnt, clrs, vars);
            logger.info(((CS) cs).toCountString() + " - fully created in :" + (System.currentTimeMillis() - stop) + ".ms");
            return cs;
        } catch (Exception e) {
            // Unloads what was already built so a failed load leaves no partial code system
            // behind, then rethrows the original exception.
            if (cs != null) {
                ((CS) cs).unLoadOnDemand();
                cs = null;
            }
            throw e;
        }
    }

    /**
     * Builds the two initialization lists in pre-order. Children holding a reference are skipped
     * and not descended into. The called map is keyed by the hashCode text, so an object is listed
     * at most once, and so are objects sharing a hash code. Once an object is a priority-init
     * class, its whole subtree goes to prioInitList.
     */
    private void createReverseOrderList(IteratorCOB<CodeObject> childs, ArrayList<CodeObject> reverseOrderList,
            ArrayList<CodeObject> prioInitList, HashMap<String, String> called, boolean callPrioChilds) {
        Iterator<CodeObject> ic = childs.iterator();

        while (ic.hasNext()) {
            CodeObject c = ic.next();
            if (c.getReference() != null) {
                continue;
            }
            if (called.containsKey(c.hashCode() + "")) {
                continue;
            }
            called.put(c.hashCode() + "", null);

            // callPrioChilds passes priority status down, so descendants of a priority object go
            // into prioInitList even when their own class is not a priority class.
            if (callPrioChilds || COBClassModel.instance().isPrioInitClass(c)) {
                prioInitList.add(c);

                this.createReverseOrderList(c.iteratorChilds(), reverseOrderList, prioInitList, called, true);
            } else {
                reverseOrderList.add(c);

                this.createReverseOrderList(c.iteratorChilds(), reverseOrderList, prioInitList, called, false);
            }
        }
    }

    /**
     * Picks the implementation class name. The text of a single csImpl file wins; when there is
     * none, the CodeSystemDef registered under the directory name is used; otherwise the result
     * stays null. More than one csImpl file is an error.
     */
    private String _findCSImpl(File subDir) throws CodeSystemException {
        logger.trace("_findCSImpl for subDir :" + subDir.getAbsolutePath());
        String implClass = null;
        ArrayList<File> csImpl = new ArrayList<File>();
        CSFileSystemUtil.listFiles(subDir, "csImpl", csImpl, false);
        if (csImpl.size() > 1) {
            throw new CodeSystemException("multiple csImpl files found in :" + csImpl);
        } else if (csImpl.size() == 1) {
            // load class to be used
            try {
                // The file content is trimmed, so a trailing newline or spaces around the class
                // name do no harm.
                implClass = new String(FileSystemUtil.readFromFile(csImpl.get(0))).trim();
                logger.trace("CS impl class read from .csImpl is :" + implClass);
            } catch (Throwable e) {
                throw new CodeSystemException(e);
            }
        } else {
            logger.trace("no .csImpl found in  :" + subDir.getAbsolutePath());
        }
        if (csImpl.size() == 0) {
            CodeSystemDef def = CodeSystemDef.get(subDir.getName());
            if (def != null) {
                implClass = def.getImplClass();
                logger.trace("CS impl class read from CodeSystemDef[" + subDir.getName() + "] is :" + implClass);
            }
        }
        // .loadClass files are only honoured when the policy allows it; otherwise each one is
        // logged and ignored.
        ArrayList<File> loadExtClasses = new ArrayList<File>();
        CSFileSystemUtil.listFiles(subDir, ".loadClass", loadExtClasses, false);
        logger.trace("found '" + (loadExtClasses.size()) + "' .loadClass files" + implClass + " for subDir :"
                + subDir.getAbsolutePath());
        for (File f : loadExtClasses) {
            if (!this.classModelLoaderPolicy.allowLoadClassFile()) {
                logger.warn("found '" + f.getAbsolutePath() + "' file for implClass:" + implClass + ", for subDir :"
                        + subDir.getAbsolutePath() + " but classModelLoaderPolicy.allowLoadClassFile is :false - ignore "
                        + f.getName());
                continue;
            }
            try {
                // Split on any line-break sequence; blank lines are skipped. A line like
                // "key,pkg.Cls" registers pkg.Cls in COBClassModel under key before loading it,
                // and a line with no comma just loads the named class.
                String[] classesToLoad = new String(FileSystemUtil.readFromFile(f)).split("\\R");
                for (String c : classesToLoad) {
                    if (c.trim().length() == 0) {
                        continue;
                    }
                    String[] registerCOB = c.split(",");
                    if (registerCOB.length > 1) {
                        COBClassModel.instance().addClassDef(registerCOB[0], registerCOB[1],
                                "loaded via " + f.getAbsolutePath());
                        logger.trace("registeredCOB '" + registerCOB[0] + "' loading .loadClass " + registerCOB[1]);
                        // Class.forName runs the class's static initializer and newInstance builds
                        // one throwaway instance, which requires a public no-argument constructor;
                        // any failure aborts the load with the file name in the message.
                        Class.forName(registerCOB[1]).newInstance();
                    } else {
                        logger.trace("loading .loadClass " + c);
                        Class.forName(c).newInstance();
                    }
                }
            } catch (Exception e) {
                throw new CodeSystemException(
                        "unable to laod .loadClass file '" + f.getAbsolutePath() + "' msg :" + e.getMessage(), e);
            }
        }

        return implClass;
    }

    /**
     * Parses one XML file with JDOM and fills the code system through a new parser bound to the
     * shared reference and variable lists. The parser is returned so the caller can use it for
     * later resolution.
     */
    private CSParserJDOM _readFile(File csFile, SpiritCodeSystem cs, ArrayList<CodeObject> mapCLR,
            ArrayList<CodeObject> mapVariables) throws JDOMException, IOException, ParserConfigurationException, SAXException,
            CodeSystemException {
        logger.debug("_readFile: " + csFile.getAbsolutePath());
        Document jDomDoc = new XmlFileParser().readWithJDom(csFile);
        CSParserJDOM parser = new CSParserJDOM(cs, jDomDoc, csFile, mapCLR, mapVariables, this.classModelLoaderPolicy);
        parser.parse();
        return parser;
    }

    /**
     * Read each time it is used, so relative inherit and watchFile paths in a build resolve
     * against the value current at that moment.
     */
    public static String getSPIRIT_CODESYSTEM_DIR() {
        return SPIRIT_CODESYSTEM_DIR;
    }

    /**
     * Affects only later loads. Code systems already created keep their csDir and reload from it.
     */
    public static void setSPIRIT_CODESYSTEM_DIR(String sPIRIT_CODESYSTEM_DIR) {
        SPIRIT_CODESYSTEM_DIR = sPIRIT_CODESYSTEM_DIR;
    }

    /**
     * Reads csFile only when neither its absolute nor its canonical path is already in the
     * hierarchy. That catches the same file reached through links or dot segments. Returns the new
     * parser after a read, or currentParser unchanged after a skip.
     */
    private CSParserJDOM _readFileHierachyAware(File csFile, SpiritCodeSystem cs, ArrayList<CodeObject> mapCLR,
            ArrayList<CodeObject> mapVariables, CSParserJDOM currentParser, ArrayList<String> inheritHierachy,
            String... additionalFilePathsToAddToHierarchy)
            throws JDOMException, IOException, ParserConfigurationException, SAXException, CodeSystemException {

        CSParserJDOM parserToReturn = currentParser;

        String csFilePath = csFile.getAbsolutePath();
        String csFilePathReal = csFile.getCanonicalPath();

        if (logger.isDebugEnabled()) {
            logger.debug("createCS: check if given CS-File '" + csFilePath + "' ('" + csFilePathReal
                    + "') has already been inherited");
        }

        if (!inheritHierachy.contains(csFilePath) && !inheritHierachy.contains(csFilePathReal)) {
            if (logger.isDebugEnabled()) {
                logger.debug("createCS: NOT already inherited -> read and parse now");
            }
            parserToReturn = this._readFile(csFile, cs, mapCLR, mapVariables);
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "createCS: adding CS-File '" + csFilePath + "' ('" + csFilePathReal + "') to hierarchy");
            }
            // Both path forms are recorded, so either spelling found later is treated as already
            // read.
            addToInheritHierarchy(inheritHierachy, csFilePath);
            addToInheritHierarchy(inheritHierachy, csFilePathReal);

            // Extra entries are only added when the file was actually read, never on a skip.
            if (additionalFilePathsToAddToHierarchy != null && additionalFilePathsToAddToHierarchy.length > 0) {
                for (String currentFilePathToAdd : additionalFilePathsToAddToHierarchy) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("createCS: adding additional FilePathsToAdd '" + currentFilePathToAdd + "' to hierarchy");
                    }
                    addToInheritHierarchy(inheritHierachy, currentFilePathToAdd);
                }
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("createCS: already inherited -> skip");
            }
        }

        return parserToReturn;

    }

    /**
     * Returns true when either a non-null dir or a non-null file string is already in the
     * hierarchy; comparison is by exact text, so "a/b.xml" and "./a/b.xml" count as different.
     */
    private boolean isAlreadyInherited(List<String> inheritHierachy, String dir, String file) {
        boolean alreadyInherited = false;

        if (logger.isDebugEnabled()) {
            logger.debug("createCS: check if CS-DirName '" + dir + "' has been already inherited");
        }
        if ((dir != null) && inheritHierachy.contains(dir)) {
            alreadyInherited = true;

            if (logger.isDebugEnabled()) {
                logger.debug("createCS: CS-DirName already inherited");
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("createCS: CS-DirName NOT already inherited");
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("createCS: check if CS-FilePath '" + file + "' has been already inherited");
        }
        if ((file != null) && inheritHierachy.contains(file)) {
            alreadyInherited = true;

            if (logger.isDebugEnabled()) {
                logger.debug("createCS: CS-FilePath already inherited");
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("createCS: CS-FilePath NOT already inherited");
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("createCS: alreadyInherited: '" + alreadyInherited + "'");
        }

        return alreadyInherited;
    }

    /**
     * Keeps the hierarchy free of duplicates and ignores a null list or entry. contains is a
     * linear scan, so checks grow with the number of inherited paths.
     */
    private void addToInheritHierarchy(List<String> inheritHierachy, String entry) {
        if ((inheritHierachy == null) || (entry == null)) {
            return;
        }
        if (!inheritHierachy.contains(entry)) {
            if (logger.isDebugEnabled()) {
                logger.debug("createCS: adding to Inherit-Hierarchy: '" + entry + "'");
            }
            inheritHierachy.add(entry);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("createCS: not adding entry to Inherit-Hierarchy: '" + entry + "' -> duplicate");
            }
        }
    }

}
