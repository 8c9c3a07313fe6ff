/*
 * Tests what the com.ca.dxapm.sdk plugin does to an Android app project: on apply it adds an
 * extension, unpacks SDK files and may add sdk-core, and its config task copies plist and SDK
 * files into the app's assets. Projects come from Apps.app, which takes a DSL fragment as build
 * script, and Apps.config runs the config step for one variant. ProjectUtil keeps the cordova and
 * hybrid flags as static state, so they are reset before every test.
 */
package com.ca.dxapm.sdk.gradle.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.dxapm.sdk.gradle.plugin.extension.CADxAPMExtension;
import com.ca.dxapm.sdk.gradle.plugin.parser.ProjectUtil;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginTest {
    /**
     * JUnit gives each test a new directory, which serves as the project dir, so the unpacked
     * files under cadxapmsdk and the copied assets never carry over between tests.
     */
    @TempDir
    File dir;

    @BeforeEach
    void clearFlags() {
        // The flags are static and set while a project is built, so without this reset a hybrid or
        // cordova result from one test would still hold in the next.
        ProjectUtil.setCordovaApp(false);
        ProjectUtil.setHybridApp(false);
    }

    /**
     * Renders each implementation dependency as group:name:version so whole lists can be compared,
     * for example com.ca.dxapm:sdk-core:1.0.0.
     */
    List<String> implementation(Project project) {
        return project.getConfigurations().getByName("implementation").getDependencies().stream()
                .map(d -> d.getGroup() + ":" + d.getName() + ":" + d.getVersion()).collect(Collectors.toList());
    }

    File plist(String name) throws Exception {
        File plist = new File(dir, name);
        // A minimal plist with an empty dict is enough for the config task, which checks the path,
        // the existence and the name suffix of the file.
        Files.writeString(plist.toPath(), "<plist version=\"1.0\"><dict/></plist>");
        return plist;
    }

    @Test
    void applyingToAnAppExtractsTheSdkFilesAndAddsSdkCore() throws Exception {
        Project project = Apps.app(dir, "");

        assertNotNull(project.getExtensions().findByType(CADxAPMExtension.class));
        File sdk = new File(dir, "cadxapmsdk");
        assertTrue(new File(sdk, "android.xml").isFile());
        assertTrue(new File(sdk, "CaMDOInterceptor.js").isFile());
        Properties properties = new Properties();
        properties.load(Files.newInputStream(new File(sdk, "axa-sdk-plugin.properties").toPath()));
        // The unpacked properties file records the Gradle version the project runs on.
        assertEquals(project.getGradle().getGradleVersion(), properties.getProperty("gradleVersion"));
        assertEquals(List.of("com.ca.dxapm:sdk-core:1.0.0"), implementation(project));
    }

    @Test
    void refusesAProjectThatIsNotAnAndroidApp() {
        Project project = ProjectBuilder.builder().withProjectDir(dir).build();
        Exception e = assertThrows(Exception.class, () -> project.getPluginManager().apply("com.ca.dxapm.sdk"));
        // The plugin's message is checked on the cause, because the exception thrown from apply
        // wraps it.
        assertTrue(e.getCause().getMessage().contains("may only be applied to Android app projects"));
    }

    @Test
    void sdkCoreIsLeftOutWhenSwitchedOffOrForAHybridApp() throws Exception {
        assertEquals(List.of(), implementation(Apps.app(dir, "cadxapmsdk { addCoreSdkDependency = false }")));

        // Adding react-native marks the app as hybrid, and sdk-core is then left out, so only the
        // declared dependency remains.
        Project hybrid = Apps.app(dir, "dependencies { implementation 'com.facebook.react:react-native:0.70.0' }");
        assertTrue(ProjectUtil.isHybridApp());
        assertFalse(ProjectUtil.isCordovaApp());
        assertEquals(List.of("com.facebook.react:react-native:0.70.0"), implementation(hybrid));

        Apps.app(dir, "dependencies { implementation 'org.apache.cordova:CordovaLib:10.0.0' }");
        assertTrue(ProjectUtil.isCordovaApp());
    }

    @Test
    void configTaskCopiesThePlistOfEachVariantUnlessItIsDisabled() throws Exception {
        File global = plist("app_camdo.plist");
        File release = plist("release_camdo.plist");
        // The release plist overrides the global one for release, and debug is switched off.
        Project project = Apps.app(dir, "cadxapmsdk {\n plist = '" + global + "'\n variants {\n"
                + "  release { plist = '" + release + "' }\n  debug { enabled = false }\n }\n}\n");
        File assets = new File(dir, "src/main/assets");

        Apps.config(project, "release");
        assertTrue(new File(assets, "conf/release_camdo.plist").isFile());
        assertTrue(new File(assets, "conf/axa-sdk-plugin.properties").isFile());
        assertTrue(new File(assets, "CaMDOInterceptor.js").isFile());
        // Only the variant's own plist is copied, never the global one it overrides.
        assertFalse(new File(assets, "conf/app_camdo.plist").exists());

        Apps.config(project, "debug");
        // The release plist is still here from the earlier run, and a disabled variant leaves the
        // assets as they were.
        assertTrue(new File(assets, "conf/release_camdo.plist").isFile());
        assertEquals(false, project.getExtensions().getByType(CADxAPMExtension.class).vairantStatusMap.get("debug"));
    }

    @Test
    void configTaskFailsOnABadPlistOrAssetsPath() throws Exception {
        // Each case pairs a DSL fragment with part of the expected message, for example app.plist
        // exists but fails the camdo.plist suffix check. The last case needs a valid plist so that
        // the assets path check is reached.
        String[][] cases = {
            {"", "no plist is specified"},
            {"plist = '" + new File(dir, "missing_camdo.plist") + "'", "plist file does not exists"},
            {"plist = '" + plist("app.plist") + "'", "should end with 'camdo.plist'"},
            {"plist = '" + plist("app_camdo.plist") + "'\n assetsPath = '" + new File(dir, "nowhere") + "'", "assets path doesnot exists"},
        };
        for (String[] c : cases) {
            Project project = Apps.app(dir, "cadxapmsdk {\n " + c[0] + "\n}\n");
            Exception e = assertThrows(Exception.class, () -> Apps.config(project, "debug"));
            // The actual message is given as the failure text, so a mismatch shows what was
            // thrown.
            assertTrue(e.getMessage().contains(c[1]), e.getMessage());
        }
    }
}
