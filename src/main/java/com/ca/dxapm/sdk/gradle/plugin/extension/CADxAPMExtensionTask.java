/*
 * Gradle task that copies the SDK configuration files for one build variant into the app's assets
 * folder. setupSDK reads the project's CADxAPMExtension, hands it to the plugin companion and
 * points the logger at cadxapmsdk/logger.txt under the root directory. It then resolves the assets
 * folder before setupPlist and setupInterceptor, because both build their target paths from it. A
 * disabled variant skips only the plist step; the interceptor copy still runs. A missing input or
 * a failed copy is raised as an Exception with a message, which fails the task.
 */
package com.ca.dxapm.sdk.gradle.plugin.extension;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.AndroidSourceSet;
import com.ca.dxapm.sdk.gradle.plugin.CADxAPMPlugin;
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger;
import com.ca.dxapm.sdk.gradle.plugin.parser.ProjectUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.tasks.TaskAction;

public class CADxAPMExtensionTask extends DefaultTask {

	/**
	 * Supplies both the extensions that are looked up and the root directory that holds the
	 * cadxapmsdk folder.
	 */
	Project parentProject;
	String variantName;
	String plistAbsolutePath;

	/**
	 * The variant name is matched case-insensitively against the extension's variants container to
	 * choose a per-variant plist and enabled flag.
	 */
	@Inject
	public CADxAPMExtensionTask(Project project, String variant) {
		this.parentProject = project;
		this.variantName = variant;
	}

	@TaskAction
	public void setupSDK() throws Exception {

		Logger.printCritical("Configuring CAExtension for variant " + variantName);

		CADxAPMExtension ext = this.parentProject.getExtensions()
				.getByType(CADxAPMExtension.class);

		Logger.printCritical("CAExtension logInstrumentation [" + ext.logInstrumentation
				+ "]-----addCoreSdkDependency [" + ext.addCoreSdkDependency + "]");

		// Publishes the extension through the plugin companion before any of the steps below can
		// throw.
		CADxAPMPlugin.Companion.setExtension(ext);
		// Create the logfile if 'logInstrumentation' is enabled.
		createLogFile(ext);

		// set up asset path
		String assetsPath = getAssetPath(ext);

		// setup plist file..
		setupPlist(ext, assetsPath);

		// setup interceptor
		setupInterceptor(ext, assetsPath);

		// The Cordova flag comes from ProjectUtil's static state and is only logged here.
		if (ProjectUtil.isCordovaApp()) {
			Logger.printCritical("Cordova app identified by checking project config.. ");
		}
	}

	/**
	 * Copies root/cadxapmsdk/CaMDOInterceptor.js to assets/CaMDOInterceptor.js, overwriting any
	 * existing copy; a missing source makes copyFile throw, which is rewrapped with both paths.
	 */
	private void setupInterceptor(CADxAPMExtension ext, String assetsPath) throws Exception {
		// Copy CaMDOInterceptor.js file from the ${rootFolder}/cadxapmsdk folder
		// to the assets folder in the project.

		String interceptorPathToUse = parentProject.getRootDir().getAbsolutePath() + File.separator +  
										"cadxapmsdk" + File.separator + "CaMDOInterceptor.js";
		File interceptorPath = new File(interceptorPathToUse);
		File assetsPathToCopy = new File(assetsPath + File.separator + "CaMDOInterceptor.js");
		try {
			FileUtils.copyFile(interceptorPath, assetsPathToCopy);
		} catch (Exception e) {
			String msg = "CA DX APM SDK can not be configured. Error copying CaMDOInterceptor file '" + interceptorPathToUse
					+ "' to the assets folder: " + " " + assetsPathToCopy.getAbsolutePath() + ". Reason " + e;

			throw new Exception(msg);
		}

	}

	private void setupPlist(CADxAPMExtension ext, String assetsPath) throws Exception {
		// Read the plist from the 'cadxapmsdk' block; fail if it is missing.
		// Clear the assets/conf folder, then copy the plist and the properties
		// file into it.

		String globalPlist = ext.plist;
		// This check runs before the enabled test, so a null plist fails the task even for a
		// disabled variant.
		if (globalPlist == null) {
			Logger.printCritical(
					"CA DX APM SDK is enabled, but no plist is specified. Please specify the plist value in the 'cadxapmsdk' block in build.gradle file");
			throw new Exception(
					"CA DX APM SDK is enabled, but no plist is specified. Please specify the plist value in the 'cadxapmsdk' block in build.gradle file");
		}

		Logger.printCritical("Global plist " + globalPlist);

		String variantPlist;

		boolean isVariantEnabled = isVariantEnabled(this.variantName, ext);

		// The status is recorded before the early return, so the map holds disabled variants too.
		ext.vairantStatusMap.put(this.variantName, isVariantEnabled);

		if (!isVariantEnabled) {
			Logger.printCritical("CA DX APM SDK is disabled for variant " + this.variantName + ", based on configuration ");
			return;
		}

		variantPlist = getVariantPlist(this.variantName, ext);
		if (variantPlist != null) {
			Logger.printCritical("Using Variant plist " + variantPlist);
		}

		// A variant plist overrides the global one; for example, global "app/camdo.plist" with
		// variant debug set to "dbg/camdo.plist" gives "dbg/camdo.plist" for debug only, while
		// other variants keep the global file.
		String plistToUse = (variantPlist != null ? variantPlist : globalPlist);
		Logger.printCritical("@CAExtensionTask plist-path: " + plistToUse + ", assetPath: " + assetsPath);

		// A relative plist path is resolved by java.io.File against the JVM working directory, not
		// the project directory.
		File plistPath = new File(plistToUse);

		File assetsPathToCopy = new File(assetsPath + "/conf/" + plistPath.getName());
		File propFileName = new File (parentProject.getRootDir().getAbsolutePath() + File.separator + "cadxapmsdk" + File.separator + "axa-sdk-plugin.properties");
		File propFileToCopy = new File(assetsPath + "/conf/" + propFileName.getName());

		File assetsConfigFolder = new File(assetsPath + "/conf/");

		// Emptying conf keeps a plist left by another variant or an earlier run out of the assets;
		// delete removes plain files and empty folders but returns false for non-empty ones, and a
		// null listing throws inside the swallowing catch.
		if (assetsConfigFolder.exists() && assetsConfigFolder.isDirectory()) {
			// Delete my contents.
			File[] listFiles = assetsConfigFolder.listFiles();

			try {
				for (File file: listFiles) {
					file.delete();
				};
			} catch (Exception e) {
				// ignore ..
			}
		} else {
			try {
				// createDirectories also creates any missing parent folders.
				Files.createDirectories(Paths.get(assetsConfigFolder.getAbsolutePath()));
			} catch (Exception e) {
				Logger.printCritical("CA DX APM SDK can not be configured. Error creating folder "
						+ assetsConfigFolder.getAbsolutePath() + ". Reason " + e);
				throw new Exception("CA DX APM SDK can not be configured.. Error creating folder "
						+ assetsConfigFolder.getAbsolutePath() + ". Reason " + e);
			}
		}

		// These checks run after conf has been emptied, so a failure here leaves the folder empty.
		if (!plistPath.exists()) {
			String msg = "CA DX APM SDK can not be configured. Provided plist file does not exists:" + plistToUse;
			throw new Exception(msg);
		}

		// The test is on the whole path string; "cfg/prod-camdo.plist" passes,
		// "cfg/camdo.plist.bak" fails.
		if (!plistToUse.endsWith("camdo.plist")) {
			String msg = "CA DX APM SDK can not be configured. Provided plist does not have a valid name. The file name should end with '"
					+ "camdo.plist" + "': '" + plistToUse + "'";
			throw new Exception(msg);
		}
		// Copy Files from plistPath to assetsPathToCopy

		try {
			// Both copies share one catch, so a missing properties file also aborts the task.
			FileUtils.copyFile(plistPath, assetsPathToCopy);
			FileUtils.copyFile(propFileName, propFileToCopy);
		} catch (Exception e) {
			String msg = "CA DX APM SDK can not be configured. Error copying plist file '" + plistPath.getAbsolutePath()
					+ "' to the assets folder: " + " " + assetsPathToCopy.getAbsolutePath() + ". Reason " + e;

			throw new Exception(msg);
		}
	}

	/**
	 * Creates the log file only when logInstrumentation is true and the file is absent, but always
	 * sets Logger.debugFilePath; errors, such as a missing cadxapmsdk folder, are printed and not
	 * thrown.
	 */
	private void createLogFile(CADxAPMExtension ext) {
		String path = parentProject.getRootDir().getAbsolutePath() + File.separator + "cadxapmsdk" + File.separator
				+ "logger.txt";
		try {
			File logFile = new File(path);
			if ((ext.logInstrumentation == true && logFile.exists() == false)) {
				logFile.createNewFile();
			}
			Logger.debugFilePath = path;
		} catch (Exception e) {
			System.out.println("Error creating logfile" + path);
		}
	}

	/**
	 * Returns the plist of the first case-insensitive name match, which may itself be null; null
	 * makes the caller fall back to the global plist.
	 */
	private String getVariantPlist(String currentVariant, CADxAPMExtension extension) {
		// Get the list of variants from the extension configuration.
		// compare it with the provided variant name. If the variant has a plist then
		// return the path to it.

		Logger.debug("@getVariantPlist getting  plist for variant " + currentVariant);

		Iterator<VariantConfig> it = extension.variants.iterator();

		while (it.hasNext()) {
			VariantConfig variantConfig = it.next();
			Logger.debug("checking variant " + variantConfig.getName() + ", plist " + variantConfig.getPlist());

			if (currentVariant.equalsIgnoreCase(variantConfig.getName())) {
				return variantConfig.getPlist();
			}
		}

		return null;
	}

	/**
	 * A variant absent from the container is enabled whatever disabledVariants says; for a listed
	 * one, a pattern hit disables it, and otherwise its own enabled flag decides.
	 */
	private boolean isVariantEnabled(String currentVariant, CADxAPMExtension extension) {
		// Get the list of variants from the extension configuration.
		// compare it with the provided variant name. If it matches the
		// disabledVariants pattern it is disabled, otherwise its own flag is used.

		Logger.debug("@isVariantEnabled getting  plist for variant " + currentVariant);

		Iterator<VariantConfig> it = extension.variants.iterator();

		Pattern p = null;

		// An invalid regex is logged and leaves p null, so no variant is disabled by pattern.
		if (extension.disabledVariants != null) {
			try {
				p = Pattern.compile(extension.disabledVariants);
		    } catch(Exception e) {
				Logger.printCritical("Error: "  + e );
			}
		}

		Logger.debug("_disabledVariants: " + extension.disabledVariants + ", pattern: " + p);

		while (it.hasNext()) {
			VariantConfig variantConfig = it.next();
			Logger.debug("checking variant " + variantConfig.getName() + ", plist " + variantConfig.getPlist());

			if (currentVariant.equalsIgnoreCase(variantConfig.getName())) {

				// if pattern match.. then disable..
				if (p != null) {

					// find matches anywhere and is case-sensitive; the pattern "Debug" disables
					// "freeDebug" but not "freedebug".
					Matcher m = p.matcher(variantConfig.getName());

					if (m.find()) {
						Logger.printCritical("Disabling variant " + variantConfig.getName() + " since it matched the disablePattern " + p);
						return false;
					}
				}
				return variantConfig.isEnabled();
			}
		}
		
		// Default TRUE..
		return true;
	}

	/**
	 * An explicit assetsPath must already exist and is returned as given; otherwise the folder is
	 * main's manifest folder plus "/assets".
	 */
	private String getAssetPath(CADxAPMExtension ext) throws Exception {
		Logger.debug("getting main assets path");
		
		if (ext.assetsPath != null) {
			if ((new File(ext.assetsPath)).exists()) {
				return ext.assetsPath;
			} else {
				String msg = "CA DX APM SDK can not be configured. Provided assets path doesnot exists";
				throw new Exception(msg);
			}
		}

		// getByType throws if the project has no Android application extension.
		AppExtension androidExt = this.parentProject.getExtensions().getByType(AppExtension.class);

		// Only the 'main' source set is examined for the assets folder.

		if (androidExt.getSourceSets().getByName("main") == null) {
			// the source set is not there for the main folder.
			Logger.debug("Cant find the 'main' source set. ");
			String msg = "CA DX APM SDK can not be configured.Can not find assets folder The project is missing the 'main' source set. Since the project uses a non standard structure, please specify the assets folder location in the 'cadxapm' block as 'assetpath' ";
			throw new Exception(msg);
		}

		AndroidSourceSet mainSourceSet = androidExt.getSourceSets().getByName("main");

		// find the path to main-manifest folder.
		// get the assets folder
		// create it if necessary

		String mainSourceFolder = mainSourceSet.getManifest().getSrcFile().getParent();
		Logger.debug(" mainSourceFolder : " + mainSourceFolder);
		// For example, a manifest at app/src/main/AndroidManifest.xml gives app/src/main/assets.
		File assetsFolder = new File(mainSourceFolder + "/assets");
		Logger.debug(" constructed assetsFolder path : " + assetsFolder.getAbsolutePath());

		// A missing assets folder is created, with its parents, so the copies that follow have a
		// target.
		if (!assetsFolder.exists()) {
			Logger.debug(" The project is missing the 'main/assets' folder. Creating one ");

			// lets create that folder.
			Files.createDirectories(Paths.get(assetsFolder.getAbsolutePath()));
		}

		return assetsFolder.getAbsolutePath();
	}
}
