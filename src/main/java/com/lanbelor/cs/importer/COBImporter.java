/*
 * Registers COBImporter with the class model under two names, COBImporter and COBImporterCsv, both
 * mapped to this one class, when the class is first initialized.
 */
package com.lanbelor.cs.importer;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.model.CI;

public class COBImporter extends CI {
    
    private static final long serialVersionUID = 1L;

    static {
        COBClassModel.instance().addClassDef("COBImporter", COBImporter.class, "a CodeObject importer that can import csv files and create COB xmls like ValueSets");
        COBClassModel.instance().addClassDef("COBImporterCsv", COBImporter.class, "same as COBImporter");
    }
}
