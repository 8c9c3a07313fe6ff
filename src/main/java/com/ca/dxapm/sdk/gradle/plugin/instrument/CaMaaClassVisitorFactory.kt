/*
 * Supplies the ASM class visitor that the Android build uses on every class. isInstrumentable
 * accepts all classes. createClassVisitor reads the project's CADxAPMExtension and copies its
 * logging and disable flags, plus the Cordova check, into an InstrumentationConfig. That config,
 * the project's XML parser and the instrumentation API version go to CaGradleInstrumentVisitor,
 * which wraps the next visitor in the chain.
 */
package com.ca.dxapm.sdk.gradle.plugin.instrument

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.instrumentation.InstrumentationParameters
import com.ca.dxapm.sdk.gradle.plugin.InstrumentationConfig
import com.ca.dxapm.sdk.gradle.plugin.extension.CADxAPMExtension
import com.ca.dxapm.sdk.gradle.plugin.parser.ProjectUtil
import org.objectweb.asm.ClassVisitor

abstract class CaMaaClassVisitorFactory : AsmClassVisitorFactory<InstrumentationParameters.None> {

    /**
     * Because this returns true, no class is filtered out before createClassVisitor.
     */
    override fun isInstrumentable(classData: ClassData): Boolean {
        return true
    }

    override fun createClassVisitor(
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor {

        // build the instrumentation configuration from the project extension
        val extension = ProjectUtil.getProjectDetails().extensions.findByType(
            CADxAPMExtension::class.java
        ) ?: CADxAPMExtension(
            ProjectUtil.getProjectDetails().objects
        )

        val instrumentationConfig = InstrumentationConfig(
            emptyList(),
            extension.logVisits,
            extension.logInstrumentation,
            extension.disableHttp,
            extension.disableUI,
            ProjectUtil.isCordovaApp()
        )


        return CaGradleInstrumentVisitor(
            instrumentationContext.apiVersion.get(),
            nextClassVisitor,
            instrumentationConfig,
            ProjectUtil.getXmlParser()
        )
    }


}
