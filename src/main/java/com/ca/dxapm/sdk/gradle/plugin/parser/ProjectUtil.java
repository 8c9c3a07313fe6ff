/*
 * Static holder for facts shared across the plugin: the Gradle Project, an XmlParser, and flags
 * for Cordova, hybrid app and SDK core. Every field is static, so callers reached through this
 * class see the last value set. The flags start false, while the project and the parser are null
 * until their setters run.
 */
package com.ca.dxapm.sdk.gradle.plugin.parser;

import org.gradle.api.Project;

public class ProjectUtil {
    static Project projectDetails;
    static Boolean cordovaApp = false;
    static Boolean hybridApp = false;
    static XmlParser xmlParser;
    static Boolean sdkCore = false;

    public static Project getProjectDetails() {
        return projectDetails;
    }

    public static void setProjectDetails(Project project){
        ProjectUtil.projectDetails = project;
    }

    public static XmlParser getXmlParser() {
        return xmlParser;
    }

    public static void setXmlParser(XmlParser xmlParser) {
        ProjectUtil.xmlParser = xmlParser;
    }

    public static Boolean isSdkCoreApplied() {
        return sdkCore;
    }

    public static void addSdkCore(Boolean sdkCore) {
        ProjectUtil.sdkCore = sdkCore;
    }

    /**
     * CADxAPMExtensionTask reads this only to log a message.
     */
    public static Boolean isCordovaApp() {
        return ProjectUtil.cordovaApp;
    }

    public static void setCordovaApp(Boolean isCordova) {
        ProjectUtil.cordovaApp = isCordova;
    }

    public static void setHybridApp(Boolean isHybridApp) {
        hybridApp = isHybridApp;
    }

    public static Boolean isHybridApp() {
        return hybridApp;
    }
}
