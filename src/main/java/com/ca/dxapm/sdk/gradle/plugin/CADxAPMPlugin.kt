/*
 * Turns an Android application project into one whose classes are instrumented by the CA DX APM
 * SDK, driven by rules in <root>/cadxapmsdk/android.xml. If that rule file is missing, a bundled
 * copy is extracted from the plugin jar. The parsed XmlParser and project details are stored in
 * ProjectUtil. A dependency scan across every configuration sets the Cordova and hybrid flags
 * there, and the hybrid flag later decides whether sdk-core is added. On Gradle major version 8 or
 * higher, classes go through the Android instrumentation API; on older versions a
 * CADxAPMTransformer is registered. Each variant also gets a config task that preBuild depends on.
 */
package com.ca.dxapm.sdk.gradle.plugin

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import com.ca.dxapm.sdk.gradle.plugin.extension.CADxAPMExtension
import com.ca.dxapm.sdk.gradle.plugin.extension.CADxAPMExtensionTask
import com.ca.dxapm.sdk.gradle.plugin.instrument.CaMaaClassVisitorFactory
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
import com.ca.dxapm.sdk.gradle.plugin.parser.ProjectUtil
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.Dependency
import org.gradle.api.logging.LogLevel
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Properties

class CADxAPMPlugin : Plugin<Project> {
    companion object {
        const val PLUGIN_NAME = "CADxAPMPlugin"
        var extension: CADxAPMExtension? = null
        // The SDK's own packages, which neither class step rewrites.
        val INSTRUMENTATION_EXCLUDES = listOf("com/ca/android/bluetooth/", "com/ca/mdo/", "com/ca/android/integrations/", "com/ca/org/", "com/ca/integration/")
    }

    /**
     * Filled in by apply and used only in its log line.
     */
    private var projGradleVersion: String = ""
    private var projectParentName: String = ""

    override fun apply(project: Project) {
        project.logger.log(LogLevel.INFO, "${PLUGIN_NAME} applied")
        projGradleVersion = project.gradle.gradleVersion
        projectParentName = project.parent?.name ?: project.name
        Logger.printCritical("Project [${projectParentName}] is running with Gradle Version: $projGradleVersion")
        // Takes the text before the first dot, so "8.2.1" gives 8 and "7.6" gives 7; a non-numeric
        // prefix gives null, which sends the build down the legacy transform path.
        val gradleMajorVersion = projGradleVersion.split(".")[0].toIntOrNull()
        // check Cordova and hybrid app dependencies
        project.configurations.configureEach{ config ->
            checkConfiguration(config)
        }
        // configure CADxAPMPlugin extension
        val androidExt = project.extensions.findByName("android")
        // Only the application plugin registers AppExtension under "android", so library or plain
        // JVM modules stop here with an exception.
        if ((androidExt == null) || (!(androidExt is AppExtension))) {
            throw Exception ("CA DX APM SDK plugin may only be applied to Android app projects")
        } else {
            project.logger.log(LogLevel.INFO, "Registering transform")
            // Must run before configureCADxAPMExtension, whose getByType call would throw if the
            // extension were not yet registered.
            project.extensions.create("cadxapmsdk", CADxAPMExtension::class.java, project.objects)
            // Either returns a parser built from android.xml or throws, so the value passed on
            // below is in practice not null.
            var xmlParser = readXmlProperties(project)
            ProjectUtil.setProjectDetails(project)
            ProjectUtil.setXmlParser(xmlParser)
            configureCADxAPMExtension(project)
            if (gradleMajorVersion != null && gradleMajorVersion >= 8) {
                    Logger.printCritical("@CADxAPMPlugin:Using Instrumentation API")
                    val androidComponents = project.extensions.getByType(AndroidComponentsExtension::class.java)
                    // The selector matches all variants, so every build type and flavour gets the
                    // same class visitor, excludes and frame mode.
                    androidComponents.onVariants(androidComponents.selector().all()) { variant ->
                        INSTRUMENTATION_EXCLUDES.forEach { variant.instrumentation.excludes.add("$it**") }
                        // ALL applies the visitor to dependency classes as well as the project's
                        // own.
                        variant.instrumentation.transformClassesWith(CaMaaClassVisitorFactory::class.java, InstrumentationScope.ALL) {}
                        // Stack map frames are recomputed only for classes the visitor actually
                        // instruments, leaving other classes untouched.
                        variant.instrumentation.setAsmFramesComputationMode(FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES)
                    }

            }

                else{
                    Logger.printCritical("@${PLUGIN_NAME}:Using registerTransform API as gradle version is less than 8.0 for supporting backward compatibility")
                    // The legacy transform receives the same parsed rules directly rather than
                    // reading them from ProjectUtil.
                    androidExt.registerTransform(CADxAPMTransformer(project, xmlParser))
                }
        }
    }

    private fun configureCADxAPMExtension(project: Project) {
        val extension: CADxAPMExtension =
            project.extensions.getByType(CADxAPMExtension::class.java)
        // When the version lookup returns null this string reads "...:null@aar", but
        // configureVariant checks the version again before ever using it.
        val sdkCoreDependencyModule = "com.ca.dxapm:sdk-core:${getProjectVersion()}@aar"
        // configureEach runs lazily for each application variant, including any created after this
        // call.
        project.extensions.findByType(AppExtension::class.java)?.applicationVariants?.configureEach { variant ->
            configureVariant(project, extension,sdkCoreDependencyModule, variant)
        }
    }

    /**
     * Reads sdk-core-version from sdk-plugin.properties on the plugin's classpath; returns null if
     * the resource or the key is absent.
     */
    private fun getProjectVersion(): String? {
        var sdkCoreVersion : String?= null
        val properties = Properties()
        this::class.java.classLoader.getResourceAsStream("sdk-plugin.properties")?.use {
            properties.load(it)
            sdkCoreVersion = if (properties.containsKey("sdk-core-version")) {
                properties.getProperty("sdk-core-version")
            } else {
                null
            }
        }
        return sdkCoreVersion
    }

    private fun readXmlProperties(project: Project): XmlParser? {
        var xmlParser: XmlParser? = null
        // Always <root>/cadxapmsdk/android.xml under the root project, even when the plugin is
        // applied in a subproject.
        val completePath = "${project.rootDir.absolutePath}${File.separator}cadxapmsdk${File.separator}android.xml"
        Logger.print("Reading android.xml file")
        try {
            val xmlFile = File(completePath)
            if (xmlFile.exists()) {
                xmlParser = XmlParser()
                xmlParser.parseXML(completePath)
                // Keeps the version properties file in step on this path; the extraction path
                // below does the same through extractResourcesToLocalPath.
                addSdkPluginPropertiesFile("${project.rootDir.absolutePath}${File.separator}cadxapmsdk", project)
            } else {
                Logger.printCritical(" Missing rule file <project>/cadxapmsdk/android.xml , Extracting from Jar")
                extractResourcesToLocalPath(
                    "${project.rootDir.absolutePath}${File.separator}cadxapmsdk", project
                )
                // Checked again because extraction silently copies nothing when the jar lacks
                // android.xml.
                if (!xmlFile.exists()) {
                    Logger.printCritical(" Missing rule file <project>/cadxapmsdk/android.xml ")
                    throw Exception("Missing rule file <project>/cadxapmsdk/android.xml  ")
                } else {
                    xmlParser = XmlParser()
                    xmlParser.parseXML(completePath)
                }
            }
        } catch ( e : Exception) {
            // Every failure, including the missing-file exception above and parse errors, is
            // rewrapped so the message nests the original exception's text.
            throw Exception("CA DX APM SDK can not be configured. $e")
        }
        return xmlParser
    }
   private fun extractResourcesToLocalPath(destFolder: String,project: Project) {
        val parentDir = File(destFolder)
        if (!parentDir.exists()) {
            parentDir.mkdirs()
        }
        // A resource missing from the jar yields null, so its copy is simply skipped.
        this::class.java.classLoader.getResourceAsStream("android.xml")?.use {
            Files.copy(
                it,
                Paths.get(parentDir.absolutePath + File.separator + "android.xml")
            )
        }
        this::class.java.classLoader.getResourceAsStream("CaMDOInterceptor.js")?.use {
            Files.copy(
                it,
                Paths.get(parentDir.absolutePath + File.separator + "CaMDOInterceptor.js")
            )
        }
        addSdkPluginPropertiesFile(destFolder,project)

    }
    private fun addSdkPluginPropertiesFile(destFolder: String,project: Project) {
        val parentDir = File(destFolder)
        // The path is built from rootDir rather than destFolder; both callers pass that same
        // cadxapmsdk folder, so the read and write target one file.
        val propertiesFile = project.rootDir.absolutePath + File.separator + "cadxapmsdk" +  File.separator + "axa-sdk-plugin.properties";
        val propFile = File(propertiesFile)
        val properties = Properties()
        if (!propFile.exists()) {
            this::class.java.classLoader.getResourceAsStream("axa-sdk-plugin.properties")?.use {
                Files.copy(
                    it,
                    Paths.get(parentDir.absolutePath + File.separator + "axa-sdk-plugin.properties")
                )
            }
            // After copying the bundled file, it stamps the current Gradle version into it and
            // rewrites it.
            FileInputStream(propFile).use { properties.load(it) }
            properties["gradleVersion"] = project.gradle.gradleVersion
            val os = FileOutputStream(propertiesFile)
            properties.store(os, "AXA SDK Plugin Properties File")
            os.close()
        } else {
            FileInputStream(propFile).use{ input ->
                properties.load(input)
                val gradleVersion : String? = properties.getProperty("gradleVersion")
                // check for updated version
                if (gradleVersion != project.gradle.gradleVersion) {
                    properties.setProperty("gradleVersion", project.gradle.gradleVersion)
                    val os = FileOutputStream(propertiesFile)
                    properties.store(
                        os,
                        "AXA SDK Plugin Properties File"
                    )
                    os.close()
                }
            }
        }
    }

    private fun checkConfiguration(config: Configuration) {
        // check for cordova or hybrid (capacitor, react-native) android app
        config.allDependencies.configureEach {
           checkDependency(it)
        }
    }

    private fun checkDependency(dependency: Dependency) {
        // Dependencies reporting the name "unspecified" are ignored; flags are only ever set to
        // true, never cleared, so one match anywhere marks the whole project.
        if (dependency.name != "unspecified") {
            val name = dependency.name
            if (name.contains("CordovaLib")) {
                ProjectUtil.setCordovaApp(true)
            }
        }

        if (dependency.name != "unspecified") {
            val name = dependency.name
            // Matching is by substring, so any artifact name containing these words counts, and a
            // hybrid app is kept from getting sdk-core.
            if (name.contains("capacitor-android") || name.contains("react-native")) {
                ProjectUtil.setHybridApp(true)
            }
        }
    }

    private fun wireBuildTask(variant:ApplicationVariant, plistTask: CADxAPMExtensionTask, buildTask: Task) {
        Logger.debug("created task CADxAPMSDKConfig-${variant.name}.... $plistTask, build task $buildTask")
        // Makes the config task run before the variant's preBuild and so before compilation.
        buildTask.dependsOn(plistTask)
    }

    private fun configureVariant(project: Project, ext: CADxAPMExtension, sdkCoreDependencyModule: String,variant: ApplicationVariant) {
        Logger.debug("configureVariant......${variant.name}..")
        // Created eagerly per variant, for example CADxAPMSDKConfig-debug, with the project and
        // variant name passed to the task's constructor.
        val plistTask = project.tasks.create("CADxAPMSDKConfig-${variant.name}", CADxAPMExtensionTask::class.java,project, variant.name)
        try {
            variant.preBuildProvider.configure { buildTask ->
                wireBuildTask(variant, plistTask, buildTask)
            }

            // add SDK dependencies
            if ((getProjectVersion() != null) && (ext.addCoreSdkDependency) && (!ProjectUtil.isHybridApp())) {
                // Adds com.ca.dxapm:sdk-core:<version>@aar only when the version is known,
                // addCoreSdkDependency is set and no hybrid dependency was seen.
                project.dependencies.add("implementation", sdkCoreDependencyModule)
            }
        }catch ( e: Exception) {
            // Failures are only logged, so the build goes on without the task wiring or the
            // dependency.
            Logger.printCritical("CA DX APM SDK can not be configured.. Error creating configuration task $e")
        }
    }
}
