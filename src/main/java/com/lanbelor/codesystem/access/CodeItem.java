/*
 * Code item type that redeclares getCPText from CodeObject unchanged and is excluded from JAXB
 * binding.
 */
package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.exception.CodeSystemException;

import jakarta.xml.bind.annotation.XmlTransient;

@XmlTransient
public interface CodeItem extends CodeObject {

    @Override
    public String getCPText(String key) throws CodeSystemException;

}
