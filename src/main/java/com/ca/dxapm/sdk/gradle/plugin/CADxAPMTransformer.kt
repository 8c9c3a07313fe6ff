/*
 * Rewrites the class files AGP hands in and writes every entry, rewritten or not, where the output
 * provider points. transform first clears the output. It then builds one CaMaaClassInstrumenter
 * from the extension's flags, the Cordova flag and a class path of inputs, referenced inputs and
 * boot class path. Every folder file and jar entry goes through rewrite, and the instrumenter is
 * closed only after the last input.
 */
package com.ca.dxapm.sdk.gradle.plugin

import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.AppExtension
import com.android.build.gradle.internal.pipeline.TransformManager
import com.ca.dxapm.sdk.gradle.plugin.extension.CADxAPMExtension
import com.ca.dxapm.sdk.gradle.plugin.instrument.CaMaaClassInstrumenter
import com.ca.dxapm.sdk.gradle.plugin.parser.ProjectUtil
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser
import org.gradle.api.Project
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * The class step below Gradle 8: every class of the project, its sub-projects and its external
 * libraries goes through CaMaaClassInstrumenter, except those under INSTRUMENTATION_EXCLUDES.
 */
class CADxAPMTransformer(private val project: Project, private val xmlParser: XmlParser?) : Transform() {

    override fun getName(): String = "CADxAPMTransformer"

    override fun getInputTypes(): Set<QualifiedContent.ContentType> = TransformManager.CONTENT_CLASS

    override fun getScopes(): MutableSet<in QualifiedContent.Scope> = TransformManager.SCOPE_FULL_PROJECT

    override fun isIncremental(): Boolean = false

    override fun transform(invocation: TransformInvocation) {
        val output = invocation.outputProvider
        output.deleteAll()
        // Referenced inputs only join the class path; the loops below write invocation.inputs
        // alone.
        val contents = (invocation.inputs + invocation.referencedInputs).flatMap { it.directoryInputs + it.jarInputs }
        // Without an Android SDK there is no boot classpath; the referenced inputs then stand alone.
        val bootClasspath = runCatching { project.extensions.getByType(AppExtension::class.java).bootClasspath }.getOrDefault(emptyList())
        // CADxAPMPlugin.extension wins when set; otherwise the project's registered extension is
        // read.
        val extension = CADxAPMPlugin.extension ?: project.extensions.getByType(CADxAPMExtension::class.java)
        // xmlParser must be non-null, or !! throws after the output was cleared and before any
        // class is written.
        val instrumenter = CaMaaClassInstrumenter(
            InstrumentationConfig(
                (contents.map { it.file } + bootClasspath).map { it.toURI().toURL() },
                extension.logVisits,
                extension.logInstrumentation,
                extension.disableHttp,
                extension.disableUI,
                ProjectUtil.isCordovaApp()
            ),
            xmlParser!!
        )
        // Exclusion is a prefix test on the '/'-separated path: prefix com/x/ skips com/x/A.class
        // while com/xy/B.class passes; non-class entries are copied unchanged.
        val rewrite = { path: String, bytes: ByteArray ->
            if (path.endsWith(".class") && CADxAPMPlugin.INSTRUMENTATION_EXCLUDES.none { path.startsWith(it) }) {
                instrumenter.instrument(bytes)
            } else {
                bytes
            }
        }
        for (input in invocation.inputs) {
            for (dir in input.directoryInputs) {
                // Each folder gets its own destination from its name, content types and scopes, in
                // directory format.
                val dest = output.getContentLocation(dir.name, dir.contentTypes, dir.scopes, Format.DIRECTORY)
                // invariantSeparatorsPath gives '/' on every platform, so exclude prefixes and the
                // written layout match everywhere.
                dir.file.walk().filter { it.isFile }.forEach { file ->
                    val path = file.relativeTo(dir.file).invariantSeparatorsPath
                    File(dest, path).apply { parentFile.mkdirs() }.writeBytes(rewrite(path, file.readBytes()))
                }
            }
            for (jar in input.jarInputs) {
                val dest = output.getContentLocation(jar.name, jar.contentTypes, jar.scopes, Format.JAR)
                dest.parentFile.mkdirs()
                // Directory entries are dropped and each file entry gets a new ZipEntry with only
                // its name, so the original sizes never clash with rewritten bytes.
                ZipInputStream(jar.file.inputStream()).use { zipIn ->
                    ZipOutputStream(dest.outputStream()).use { zipOut ->
                        generateSequence { zipIn.nextEntry }.filterNot { it.isDirectory }.forEach { entry ->
                            zipOut.putNextEntry(ZipEntry(entry.name))
                            zipOut.write(rewrite(entry.name, zipIn.readBytes()))
                        }
                    }
                }
            }
        }
        instrumenter.close()
    }
}
