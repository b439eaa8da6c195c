/*
 * Enumerates named code systems and configuration areas, each constant carrying the fully
 * qualified name of its implementing class as a plain string. Nothing here resolves the names; a
 * caller can pass getImplClass() to something like CSFactory.instantiate, which loads the class by
 * reflection, so a misspelled entry only shows up at that point. Many constants share the same
 * class name, so the class alone does not tell constants apart; only the constant name does.
 */
package com.lanbelor.codesystem.model;

import java.io.Serializable;

public enum CSDefinition implements Serializable
{
   /**
    * The example constant has no class name, so getImplClass returns null for it and a caller that
    * instantiates by class name has nothing to load.
    */
   CS_Example                    (null)
   ,ErrorCodes                    ("com.lanbelor.valueset.model.impl.SchemeSetSystemImpl")
   ,A2R2Codes                     ("com.lanbelor.valueset.model.impl.SchemeSetSystemImpl")
   ,Audits                        ("com.lanbelor.valueset.model.impl.SchemeSetSystemImpl")
   ,XdsCodes                      ("com.lanbelor.valueset.model.impl.SchemeSetSystemImpl")
   ,Base                          ("com.lanbelor.valueset.model.impl.SchemeSetSystemImpl")
   ,CDA                           ("com.lanbelor.valueset.model.impl.SchemeSetSystemImpl")
   ,Config                        ("com.lanbelor.translog.log.cfg.STLConfig")
   ,STL                           ("com.lanbelor.translog.log.cfg.STLConfig")
   ,UserOrgs                      ("com.lanbelor.valueset.model.impl.SchemeSetSystemImpl")
   ,GeoAdminUnits                 ("com.lanbelor.valueset.model.impl.SchemeSetSystemImpl")
   ,PatientDemographics           ("com.lanbelor.valueset.model.impl.SchemeSetSystemImpl")
   ,UserManagement                ("com.lanbelor.valueset.model.impl.SchemeSetSystemImpl")
   ,XDW                           ("com.lanbelor.valueset.model.impl.SchemeSetSystemImpl")
   ,PAP                           ("com.lanbelor.valueset.model.impl.SchemeSetSystemImpl")
   ,AdminTasks                    ("com.lanbelor.sadmin.srv.tasks.TaskSystem")
   ,ACS                           ("com.lanbelor.susi.core.SusiCfgImpl")
   ,STLSoap                       ("com.lanbelor.susi.core.SusiCfgImpl")
   ,CDR                           ("com.lanbelor.cdr.CDRAppImpl")
   ,RFD                           ("com.lanbelor.rfd.RFDAppImpl")
   ,SGW                           ("com.lanbelor.sgw.SGWCfgImpl")
   ,SpiritHealthServiceBus        ("com.lanbelor.hsb.SpiritHealthServiceBusCfgImpl")
   ,STS                           ("com.lanbelor.stswar.STSCfgImpl")
   ,SpiritEhrPortal               ("com.lanbelor.susi.core.SusiCfgImpl")
   ,SpiritTransaktionslogNoebis   ("com.lanbelor.susi.core.SusiCfgImpl")
   ,general                       ("com.lanbelor.susi.core.SusiCfgImpl")
   ,spock                         ("com.lanbelor.spock.SpockAppImpl")
   ,WSTrustRole                   ("com.lanbelor.susi.core.SusiCfgImpl")
   ,CdaForms                      ("com.lanbelor.susi.core.SusiCfgImpl")
   ,HPDCodes                      ("com.lanbelor.valueset.model.impl.SchemeSetSystemImpl")
   ,DCMCodes                      ("com.lanbelor.valueset.model.impl.SchemeSetSystemImpl")
   ,ELGACodes                     ("com.lanbelor.valueset.model.impl.SchemeSetSystemImpl")
   ,LIC                           ("com.lanbelor.susi.core.SusiCfgImpl")
   ,FacilityMapping               ("com.lanbelor.valueset.model.impl.SchemeSetSystemImpl")
   ,SecurityQuestions             ("com.lanbelor.valueset.model.impl.SchemeSetSystemImpl")
   ; 
  
   /**
    * Fixed per constant when the enum is initialised; it is a String rather than a Class, so the
    * named class need not be on the classpath for the enum to load.
    */
   private final String implClass;
   
   CSDefinition(String implClass)
   {
      this.implClass = implClass;
   }

   /**
    * Returns the stored class name, which is null only for CS_Example.
    */
   public String getImplClass()
   {
      return implClass;
   }
   
}
