package com.lanbelor.cs.reader;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COB;
import com.lanbelor.codesystem.model.COBAttribute;
import com.lanbelor.codesystem.model.COBLangMapping;
import com.lanbelor.codesystem.model.IteratorCOB;
import com.lanbelor.codesystem.model.Language;

import java.util.HashMap;

/**
 * Translates the display attributes of code objects from the Language lists of their code system.
 */
public class LangUtil {

	/**
	 * The list that translates cob: its langRef list (langRef + "_" + lang) where that is a
	 * Language, else the given list, else the flat list "LANG_" + lang; null when there is none or
	 * no language is given.
	 */
	public static Language getLangList(CodeObject cob, Language langList, String lang) throws CodeSystemException {
		if (lang == null) {
			return null;
		}
		String langRef = cob.getAttrVal(COBAttribute.langRef.name());
		if (langRef != null) {
			CodeList refList = cob.getCS().getCL(langRef + "_" + lang);
			if (refList instanceof Language) {
				return (Language) refList;
			}
		}
		if (langList != null) {
			return langList;
		}
		CodeList flatList = cob.getCS().getCL("LANG_" + lang);
		return flatList instanceof Language ? (Language) flatList : null;
	}

	/**
	 * Sets the display attributes of cob and its children from the language list; each object is
	 * handled once, Language lists are left as they are.
	 */
	public static void switchLangInCOB(CodeObject cob, Language langList, String lang, HashMap<String, String> hashCheck)
			throws CodeSystemException {
		if (lang == null || hashCheck.containsKey(cob.hashCode() + "")) {
			return;
		}
		hashCheck.put(cob.hashCode() + "", null);
		if (cob instanceof Language) {
			return;
		}
		Language list = getLangList(cob, langList, lang);
		if (list != null) {
			for (COBLangMapping mapping : ((COB) cob).getLangKeyMappings()) {
				String keyValue = cob.getAttrVal(mapping.getKeyAttribute());
				CodeItem item = keyValue == null ? null : list.getCI(keyValue);
				if (item != null) {
					cob.setAttribute(mapping.getDisplayAttribute(), item.getDisplay());
				}
			}
		}
		switchLangInChilds(cob.iteratorChilds(), list, lang, hashCheck);
	}

	public static void switchLangInChilds(IteratorCOB<CodeObject> childs, Language langList, String lang,
			HashMap<String, String> hashCheck) throws CodeSystemException {
		for (CodeObject child : childs) {
			switchLangInCOB(child, langList, lang, hashCheck);
		}
	}
}
