/*
 * Converts delimited text files into XML documents, driven by the COBImporter configuration read
 * from the code system. The constructor does the whole run for each importer key listed in
 * usedImporters. It builds a chain of nested elements from cobElementPath, then reads the import
 * file line by line. Lines are grouped by the value at keyAttributeCsvIndex, with one
 * ValueSetImporter per group, and each line adds one child element whose attributes come from csv
 * columns or fixed values. A distinct-value map shared by all groups of one importer drops
 * repeated lines, and printXml serializes the finished document before it is written to
 * exportFile.
 */
package com.lanbelor.cs.importer;

import com.lanbelor.codesystem.access.CSAccess;
import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class COBImporterCsv {
    
    public static void main(String[] args) throws Exception {
        // All the work happens in the constructor; a failure surfaces as a RuntimeException from
        // it, so the exit below is reached only after every importer succeeded.
        new COBImporterCsv();
        
        System.exit( 0);
    }
    
    /**
     * reads COBImporter configuration and reads a csv file (delimiter configurable, default ;) containing values 
     * and creates a COB xml e.g. a valueSet xml as defined in COBImporter model from the csv entries.
     * a header line is not allowed and will lead to errors !
     * so if a csv file has a header line the file must be edited to remove the header line.
     */
    @SuppressWarnings("null")
    public COBImporterCsv() {
        // Creating an instance forces COBImporter's static block to run, registering its class
        // names with COBClassModel before the code system is accessed below.
        new COBImporter();
        try {
            long start = System.currentTimeMillis();
            CSAccess<SpiritCodeSystem> access = new CSAccess<>("COBImporter", null);
            SpiritCodeSystem cs = access.cs();
            // Importers are processed in array order; an exception in one aborts all later ones
            // through the catch at the end of the constructor.
            String[] usedImporters = cs.getAttrValStrgANotNull("usedImporters");
            for (String importerKey : usedImporters) {
                System.out.println("\n\nhandle importer :" + importerKey);
                // Throws ClassCastException if the configured item is not a COBImporter.
                COBImporter importer = (COBImporter)cs.getCINotNull(importerKey);
                System.out.println("used importer is :" + importer.buildCfgHierarchyInfo());
                String encoding = importer.getAttrVal("encoding", "UTF-8");
                // The same encoding is also passed explicitly to the reader that opens importFile.
                System.setProperty("file.encoding",encoding );
                File importFile = new File(importer.getAttrValNotNull("importFile"));
                System.out.println("importFile :" + importFile.getAbsolutePath());
                File exportFile = new File(importer.getAttrValNotNull("exportFile"));
                System.out.println("exportFile :" + exportFile.getAbsolutePath());
                String cobElementPath = importer.getAttrValNotNull("cobElementPath");
                System.out.println("cobElementPath :" + cobElementPath);
                String cobElement = importer.getAttrValNotNull("cobElement");
                System.out.println("cobElement :" + cobElement);
                // The delimiter goes to String.split, so it is a regular expression: "|" would
                // need escaping. Split also drops trailing empty fields, so "a;b;;" yields only
                // two values.
                String csvDelim = importer.getAttrVal("csvDelim", ";");
                System.out.println("csvDelim :" + csvDelim);
                boolean addCsvAsComment = importer.getAttrValBool("addCsvAsComment", true);
                if (!importFile.exists()) {
                    throw new Exception("importFile does not exist :" + importFile.getAbsolutePath());
                }

                // Example: "valueSets/valueSet" gives two segments; every segment but the last is
                // created once here, and the last names the group element made per key value.
                String[] xmlElementTree = cobElementPath.split("/");

                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                Document doc = docBuilder.newDocument();
                String comment = "COB xml creaed by '" + importer.buildCfgHierarchyInfo() + "' at '" + new Date() + "' from importFile '" + importFile.getName() + "' on host '" + InetAddress.getLocalHost().getHostName() + "'";
                System.out.println("create root COB xml body with :" + cobElementPath);
                Element actElem = null;
                String valueSetElem = null;
                // Trace for "a/b/c": a becomes the document root and gets the comment, b is
                // appended under a and becomes actElem, c is kept in valueSetElem.
                for (int i = 0; i < xmlElementTree.length; i++) {
                    String element = xmlElementTree[i];
                    if (i == xmlElementTree.length - 1) {
                        valueSetElem = element;//valueSet xml elements will be created and appended singular in importFile reading loop
                        break;
                    }
                    if (actElem == null) { //first element is root
                        actElem = doc.createElement(element);
                        doc.appendChild(actElem);
                        actElem.appendChild(doc.createComment(comment));
                    } else {
                        Element elem = doc.createElement(element);
                        actElem.appendChild(elem);
                        actElem = elem;
                    }
                }

                // Each child maps an attribute key to a zero-based csv column index held in its
                // value, unless it carries a fixedValue.
                CodeItem cobElementAttributes = importer.getCINotNull("cobElementAttributes");
                List<CodeObject> attrMappings = cobElementAttributes.getChilds();

                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(importFile),encoding))) {
                    String line = null;
                    int lineNr = 0;
                    // Shared by all groups of this importer, so distinct attributes are enforced
                    // over the whole file, not per group.
                    Map<String,Set<String>> distinctValues = new HashMap<>();
                    // Group elements are appended to the document when created, so they appear in
                    // order of first occurrence of their key value.
                    Map<String,ValueSetImporter> valueSet = new HashMap<>();
                    String keyAttribute = importer.getAttrVal("keyAttribute",null);
                    int keyAttributeCsvIndex = importer.getAttrValInt("keyAttributeCsvIndex",-1);
                    // -1 is the "unset" default; a key attribute without a column index cannot
                    // group lines.
                    if (keyAttribute != null && (keyAttributeCsvIndex == -1)) {
                        throw new Exception("if keyAttribute is set keyAttributeCsvIndex must also be set to > -1 ");
                    }
                    while ((line = br.readLine()) != null) {
                        String[] lineValues = line.split(csvDelim);
                        // Without keyAttribute every line has key "", so all lines land in a
                        // single group element.
                        String keyValue = "";
                        if (keyAttribute!= null) {
                            // A line with fewer fields than this index throws
                            // ArrayIndexOutOfBoundsException and aborts the run.
                            keyValue = lineValues[keyAttributeCsvIndex];
                        }
                        ValueSetImporter vsImporter = valueSet.get(keyValue);
                        if (vsImporter == null) {
                            vsImporter = new ValueSetImporter(valueSetElem, keyAttribute, keyValue, actElem, importer);
                            valueSet.put(keyValue, vsImporter);
                        }
                        vsImporter.addLine(lineValues, distinctValues, attrMappings, cobElement, addCsvAsComment, lineNr, line);
                        // Zero-based and counted for every line read, including lines later
                        // dropped as duplicates; it is used only in the comment text.
                        lineNr++;
                    }
                }
                
                if (importer.getAttrValBool("printXml", true)) System.out.println("COB xml is :\n");
                // The whole document is serialized in memory and written to exportFile in one
                // step.
                byte[] xmlBytes = printXml(doc, importer.getAttrValBool("printXml", true));

                System.out.println("store xml file to :" + exportFile.getAbsolutePath());
                FileSystemUtil.writeBytesToFile(exportFile, xmlBytes);
                System.out.println("done in " + (System.currentTimeMillis() - start) + ".ms");
            }
            
        } catch (Exception e) {
            // Checked failures are wrapped, ending the run and skipping remaining importers.
            throw new RuntimeException(e);
        }
    }

    /**
     * Serializes with indentation and a 500-character line width; the echo decodes the bytes with
     * the platform default charset.
     */
    private static byte[] printXml(Document doc, boolean printXml) throws Exception {
        OutputFormat format = new OutputFormat(doc);
        format.setIndenting(true);
        format.setLineWidth(500);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        XMLSerializer serializer = new XMLSerializer(out, format);
        serializer.serialize(doc);
        byte[] xmlBytes = out.toByteArray();
        if (printXml) System.out.println(new String(xmlBytes));
        return xmlBytes;
    }

    /**
     * One instance per distinct key value; it owns a single group element appended beneath the
     * last path element.
     */
    class ValueSetImporter {
        
        private final Element valueSet;
        
        /**
         * Copies the optional cobElementPathAttributes children onto the new element, then writes
         * the key attribute.
         */
        ValueSetImporter(String elemName, String keyAttribute, String keyValue, Element xml, COBImporter importer) throws Exception {
            valueSet = xml.getOwnerDocument().createElement(elemName);
            xml.appendChild(valueSet);
            
            CodeItem cobElementPathAttributes = importer.getCI("cobElementPathAttributes");
            if (cobElementPathAttributes != null) {
                for (CodeObject attr : cobElementPathAttributes.getChilds()) {
                    System.out.println("set attr :" + attr.getKey() + " to value :" + attr.getValue());
                    valueSet.setAttribute(attr.getKey(), attr.getValue());
                }
            }
            
            // If a path attribute already set the same name, keyValue is appended to it: fixed
            // "id"="vs-" and key "A" give "vs-A".
            if (keyAttribute!= null) {
                String key = valueSet.getAttribute(keyAttribute);
                if (key == null) key = "";
                valueSet.setAttribute(keyAttribute, key + "" + keyValue);
            }
        }
        
        /**
         * Builds one element per csv line and appends it to this group unless a distinct attribute
         * repeats an earlier value.
         */
        void addLine(String[] lineValues, Map<String,Set<String>> distinctValues, List<CodeObject> attrMappings, String cobElement, boolean addCsvAsComment, int lineNr, String line) throws Exception {
            Element elem = valueSet.getOwnerDocument().createElement(cobElement);
            boolean addLine = true;
            for (CodeObject attribute : attrMappings) {
                // A fixedValue takes precedence over the column mapping, giving every line the
                // same value.
                String fixedValue = attribute.getAttrVal("fixedValue",null);
                String value;
                if (fixedValue== null) { //default
                    // A non-numeric mapping value throws NumberFormatException.
                    int i = Integer.valueOf(attribute.getValue());
                    // Because split drops trailing empty fields, a line "x;y;;" has length 2, so a
                    // mapping to column 2 lands here.
                    if (i >= lineValues.length) {
                        boolean ignoreCsvLineIndexOutOfRange = attribute.getAttrValBool("ignoreCsvLineIndexOutOfRange", false);
                        if (ignoreCsvLineIndexOutOfRange) {
                            System.err.println("ignoreCsvLineIndexOutOfRange is '" + ignoreCsvLineIndexOutOfRange + "' - CSV line index for attribuate is >= CSV line array size - configured csv line index to read is :" + i + ", array size is :" + lineValues.length);
                            // Skips only this attribute; the element is still added without it.
                            continue;
                        }
                        throw new Exception("ignoreCsvLineIndexOutOfRange is '" + ignoreCsvLineIndexOutOfRange + "' - CSV line index for attribuate is >= CSV line array size - configured csv line index to read is :" + i + ", array size is :" + lineValues.length);
                    }
                    value = lineValues[i];
                } else {
                    value = fixedValue;
                }
                // Values are recorded as attributes are visited. With code and name both distinct,
                // line "B;X" after "A;X" records B before X is found repeated and the line
                // dropped, so a later "B;Y" is dropped too.
                if (attribute.getAttrValBool("distinct", false)) {
                    Set<String> values = distinctValues.get(attribute.getKey());
                    if (values == null) {
                        Set<String> set = new HashSet<>();
                        set.add(value);
                        distinctValues.put(attribute.getKey(), set);
                    }
                    else if (values.contains(value)) {
                        addLine = false;
                        // The partly filled element is discarded, along with any csv comment.
                        break;
                    } else {
                        values.add(value);
                    }
                }
                elem.setAttribute(attribute.getKey(), value);
            }
            if (addLine) {
                // The comment goes directly before its element, holding the trimmed raw line for
                // tracing.
                if (addCsvAsComment) valueSet.appendChild(valueSet.getOwnerDocument().createComment("CSV_Line[" + lineNr + "] " + line.trim()));
                valueSet.appendChild(elem);
            }
        }
    }
}
