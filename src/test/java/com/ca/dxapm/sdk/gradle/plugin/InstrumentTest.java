/*
 * Builds one app for the whole class and sends hand-made classes through the plugin's visitor,
 * checking super classes and call lists as text. The project, its extension, and the ProjectUtil
 * flags and parser lists are shared static state, so any test that changes them must undo it.
 * reset clears disableHttp, disableUI and the Cordova flag after each test, and the method-rule
 * test removes its added rule in finally.
 */
package com.ca.dxapm.sdk.gradle.plugin;

import static com.ca.dxapm.sdk.gradle.plugin.Apps.calls;
import static com.ca.dxapm.sdk.gradle.plugin.Apps.instrument;
import static com.ca.dxapm.sdk.gradle.plugin.Apps.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ca.dxapm.sdk.gradle.plugin.extension.CADxAPMExtension;
import com.ca.dxapm.sdk.gradle.plugin.parser.MethodDetails;
import com.ca.dxapm.sdk.gradle.plugin.parser.ProjectUtil;
import java.io.File;
import java.util.List;
import java.util.Map;
import org.gradle.api.Project;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.tree.ClassNode;

/** Classes through the visitor that the plugin's factory makes on Gradle 8, by the rules of android.xml. */
class InstrumentTest {
    /**
     * Internal name of the crosswalk stub used by the stub test.
     */
    static final String XWALK = "com/ca/android/integrations/crosswalk/IStub_XWalkViewInternal";
    static Project project;
    static CADxAPMExtension extension;

    /**
     * Static with TempDir, so one project and one temp folder serve every test.
     */
    @BeforeAll
    static void app(@TempDir File dir) throws Exception {
        project = Apps.app(dir, "");
        extension = project.getExtensions().getByType(CADxAPMExtension.class);
    }

    @AfterEach
    void reset() {
        ProjectUtil.setCordovaApp(false);
        extension.disableHttp = false;
        extension.disableUI = false;
    }

    @Test
    void classRuleRebasesASubclassAndItsSuperCalls() {
        ClassNode node = instrument(type("com/example/Main", "android/app/Activity", "<init>()V",
                "183 android/app/Activity.<init>()V", "182 android/app/Activity.finish()V"));
        assertEquals("com/ca/android/app/CaMDOActivity", node.superName);
        // Only the 183 super constructor call moves onto the new super class; the 182 call to
        // finish keeps Activity as owner.
        assertEquals(List.of("183 com/ca/android/app/CaMDOActivity.<init>()V", "182 android/app/Activity.finish()V"),
                calls(node, "<init>()V"));
    }

    @Test
    void regexRuleMovesTheOwnerAndMethodRuleReplacesTheCall() {
        // Four calls from a class whose super is Object. The one-argument loadUrl is expected to
        // become a static CaMDOWebView call taking the view first, while the Map overload only
        // gets WebView as owner. The 183 call on WebView is not a super call here and stays, as
        // does reload on MyWebView.
        ClassNode node = instrument(type("com/example/Main", "java/lang/Object", "run()V",
                "182 com/example/MyWebView.loadUrl(Ljava/lang/String;)V",
                "182 com/example/MyWebView.loadUrl(Ljava/lang/String;Ljava/util/Map;)V",
                "183 android/webkit/WebView.loadUrl(Ljava/lang/String;)V",
                "182 com/example/MyWebView.reload()V"));
        assertEquals("java/lang/Object", node.superName);
        assertEquals(List.of("184 com/ca/android/app/CaMDOWebView.loadUrl(Landroid/webkit/WebView;Ljava/lang/String;)V",
                "182 android/webkit/WebView.loadUrl(Ljava/lang/String;Ljava/util/Map;)V",
                "183 android/webkit/WebView.loadUrl(Ljava/lang/String;)V",
                "182 com/example/MyWebView.reload()V"), calls(node, "run()V"));

        // A method rule also holds for a call that no regex rule matches.
        Map<MethodDetails, MethodDetails> rules = ProjectUtil.getXmlParser().methodReplacementList;
        MethodDetails reload = new MethodDetails(182, "android/webkit/WebView", "reload", "()V");
        rules.put(reload, new MethodDetails(184, "com/ca/android/app/CaMDOWebView", "reload", "(Landroid/webkit/WebView;)V"));
        // The parser's rule map is shared across tests, so the added rule is removed in finally
        // whatever the assertion does.
        try {
            assertEquals(List.of("184 com/ca/android/app/CaMDOWebView.reload(Landroid/webkit/WebView;)V"),
                    calls(instrument(type("com/example/Main", "java/lang/Object", "run()V", "182 android/webkit/WebView.reload()V")), "run()V"));
        } finally {
            rules.remove(reload);
        }
    }

    @Test
    void stubClassGetsTheRealTypesAndKeepsItsSuperClass() {
        // The class is named CaMDOXWalkClient and both its parameter and its call name the stub;
        // the expected method has the real type in owner and descriptor, and the super class
        // stays.
        ClassNode node = instrument(type("com/ca/android/app/CaMDOXWalkClient", "android/app/Activity",
                "load(L" + XWALK + ";)V", "182 " + XWALK + ".load(L" + XWALK + ";)V"));
        assertEquals("android/app/Activity", node.superName);
        String real = "org/xwalk/core/internal/XWalkViewInternal";
        assertEquals(List.of("182 " + real + ".load(L" + real + ";)V"), calls(node, "load(L" + real + ";)V"));
        assertEquals(null, ProjectUtil.getXmlParser().specialReplacementList.get("com/ca/android/integrations/MAAStub"));
        // Pins how many stub entries parseXML kept from the table.
        assertEquals(7, ProjectUtil.getXmlParser().specialReplacementList.size());
    }

    @Test
    void cordovaAppRebasesTheSystemWebViewClient() {
        // The same bytes go through twice; the Cordova flag is read when a class is instrumented,
        // so setting it after app still changes the super class.
        byte[] client = type("com/ca/android/app/CaMDOSystemWebViewClient", "android/webkit/WebViewClient", "run()V");
        assertEquals("android/webkit/WebViewClient", instrument(client).superName);
        ProjectUtil.setCordovaApp(true);
        assertEquals("org/apache/cordova/engine/SystemWebViewClient", instrument(client).superName);
    }

    @Test
    void okHttpBuilderGetsABuildThatCallsTheHookUnlessHttpIsDisabled() {
        String builder = "okhttp3/OkHttpClient$Builder";
        byte[] input = type(builder, "java/lang/Object", "build()Lokhttp3/OkHttpClient;");
        ClassNode node = instrument(input);
        // The original build() comes back as org_build with its empty body, and a new build calls
        // the hook and then org_build.
        assertEquals(List.of(), calls(node, "org_build()Lokhttp3/OkHttpClient;"));
        assertEquals(List.of("184 com/ca/android/app/CaMDOHooks.okHttpBuild(L" + builder + ";)V",
                "182 " + builder + ".org_build()Lokhttp3/OkHttpClient;"), calls(node, "build()Lokhttp3/OkHttpClient;"));

        // Another class's build() keeps its name.
        assertEquals(List.of(), calls(instrument(type("com/example/Factory", "java/lang/Object", "build()Lokhttp3/OkHttpClient;")),
                "build()Lokhttp3/OkHttpClient;"));

        // With HTTP disabled, no org_build exists (null, not empty), and build keeps its original
        // empty body.
        extension.disableHttp = true;
        node = instrument(input);
        assertNull(calls(node, "org_build()Lokhttp3/OkHttpClient;"));
        assertEquals(List.of(), calls(node, "build()Lokhttp3/OkHttpClient;"));
    }

    @Test
    void supportFragmentGetsOnResumeAndOnPauseThatCallTheHooksUnlessUiIsDisabled() {
        String fragment = "android/support/v4/app/Fragment";
        // Only onResume is declared; onPause is added anyway, with the hook before org_onPause.
        byte[] input = type(fragment, "java/lang/Object", "onResume()V");
        ClassNode node = instrument(input);
        assertEquals(List.of(), calls(node, "org_onResume()V"));
        assertEquals(List.of("182 " + fragment + ".org_onResume()V",
                "184 com/ca/android/app/CaMDOHooks.fragmentResumed(L" + fragment + ";)V"), calls(node, "onResume()V"));
        assertEquals(List.of("184 com/ca/android/app/CaMDOHooks.fragmentPaused(L" + fragment + ";)V",
                "182 " + fragment + ".org_onPause()V"), calls(node, "onPause()V"));

        // With UI disabled, neither org_onResume nor the added onPause exists.
        extension.disableUI = true;
        node = instrument(input);
        assertNull(calls(node, "org_onResume()V"));
        assertNull(calls(node, "onPause()V"));
    }
}
