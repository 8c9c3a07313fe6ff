/*
 * Holds the settings a build script writes into the cadxapmsdk block. These are boolean switches,
 * a global plist, an assets path, a disabled-variants regex and a container of per-variant configs
 * built through Gradle's ObjectFactory. CADxAPMExtensionTask reads these settings and stores each
 * variant's enabled result in vairantStatusMap.
 */
package com.ca.dxapm.sdk.gradle.plugin.extension;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.model.ObjectFactory;

public class CADxAPMExtension {
	
	public static final String extensionDSLName = "cadxapmsdk";
	
	public boolean logVisits = false;
	public boolean disableHttp = false;
	public boolean disableUI = false;
	public boolean logInstrumentation = false;
	public boolean addCoreSdkDependency = true;
	public String[] ignoreClasses = new String[0];
	public final NamedDomainObjectContainer<VariantConfig> variants;
	public String plist; 
	public String assetsPath;
	public String disabledVariants;
	
	public int isCordova = -1;
	
	public Map<String, Boolean> vairantStatusMap = new HashMap<String, Boolean>() ; 

	@Inject
	public CADxAPMExtension(ObjectFactory objectFactory){
		 variants = objectFactory.domainObjectContainer(VariantConfig.class);
	 }
}
