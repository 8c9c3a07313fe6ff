/*
 * Turns one class file's bytes into instrumented bytes by running them through
 * CaMaaInstrumentationVisitor into a ClassWriter that recomputes max stack sizes and frames. A
 * class loader over the runtime classpath stays open for the instance's lifetime, so close should
 * be called when instrumenting is done.
 */
package com.ca.dxapm.sdk.gradle.plugin.instrument

import com.ca.dxapm.sdk.gradle.plugin.InstrumentationConfig
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser
import java.io.Closeable
import java.net.URLClassLoader
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter

class CaMaaClassInstrumenter(private val config: InstrumentationConfig, private val xmlParser: XmlParser) : Closeable {

    /**
     * ClassWriter uses this loader to look up classes while it computes frames.
     */
    private val cl: URLClassLoader =
        URLClassLoader(config.runtimeClasspath.toTypedArray())

    fun instrument(input: ByteArray): ByteArray {
        val cr = ClassReader(input)
        val cw = object : ClassWriter(ClassWriter.COMPUTE_MAXS or ClassWriter.COMPUTE_FRAMES) {
            override fun getClassLoader(): ClassLoader {
                return cl
            }
        }
        val cv = CaMaaInstrumentationVisitor(cw, config, xmlParser)
        try {
            cr.accept(cv, ClassReader.EXPAND_FRAMES)
        }catch (e:Exception){
            Logger.print("Exception while accepting class " + e.message)
            // If accepting the class throws, the original bytes are returned, so the class passes
            // through uninstrumented.
            return input
        }
        return cw.toByteArray()
    }

    override fun close() = cl.close()
}
