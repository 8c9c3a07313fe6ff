/*
 * Rewrites one class as ASM streams it. visit picks the superclass and decides whether the class
 * is an SDK stub, visitMethod renames or re-describes methods and wraps each one so its calls get
 * rewritten, and visitEnd emits extra methods through MethodDumps. Rules come from the XmlParser
 * lists through ReplaceUtil, and feature switches come from InstrumentationConfig. State set in
 * visit is read by the later callbacks, so this relies on ASM calling visit first, then the
 * methods, then visitEnd.
 */
package com.ca.dxapm.sdk.gradle.plugin.instrument

import com.ca.dxapm.sdk.gradle.plugin.InstrumentationConfig
import com.ca.dxapm.sdk.gradle.plugin.dumps.MethodDumps
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
import com.ca.dxapm.sdk.gradle.plugin.parser.MethodDetails
import com.ca.dxapm.sdk.gradle.plugin.parser.ReplaceUtil
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser
import org.gradle.api.logging.Logging
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter

class CaGradleInstrumentVisitor(private val apiVersion: Int, private val classVisitor: ClassVisitor, private val config: InstrumentationConfig, private val xmlParser: XmlParser) : ClassVisitor(apiVersion, classVisitor), Opcodes {
    var canDisplay = false
    /**
     * Set in visit for classes whose name contains com/ca/android/app. It then switches both
     * method descriptors and call rewriting to the special-replacement list. Nothing here sets it
     * back to false.
     */
    var stubReplacement = false
    var currentClassName = ""
    var originalSuperName = ""
    /**
     * True when ReplaceUtil.checkFileSkip says so for this class name. It turns off only the
     * method-list pass in call rewriting, never the regex pass.
     */
    var skipTheFile = false

    private val logger = Logging.getLogger(CaGradleInstrumentVisitor::class.java)

    override fun visit(version: Int, access: Int, className: String, signature: String?, superName: String, interfaces: Array<String>?) {

        // lastClassName and isModified live in the companion, so every instance shares them. This
        // class only ever sets isModified to true and never resets it.
        lastClassName = className
        currentClassName = className
        var changedSuperClassName: String = superName
        originalSuperName = superName

        Logger.print("Instrumenting class $className")

        if (config.logVisits) {

        }

        // With Cordova on, CaMDOSystemWebViewClient gets SystemWebViewClient as its superclass and
        // is not treated as a stub, while other com/ca/android/app classes are stubs. Without
        // Cordova, every com/ca/android/app class, that one included, is a stub.
        if (config.isCordova) {

            if (className.contains("com/ca/android/app/CaMDOSystemWebViewClient")) {

                try {
                    Logger.print("Processing CaMDOSystemWebViewClient. Changing super class")

                    changedSuperClassName = "org/apache/cordova/engine/SystemWebViewClient"
                    isModified = true
                    Logger.print("Instrumenting super class:: " + className + " :: new super :: " + changedSuperClassName)

                } catch (e: Exception) {
                    Logger.printCritical("Skipping Processing of CaMDOSystemWebViewClient, since this is not a cordova app $e")
                }

            }
            else if (className.contains("com/ca/android/app")) {
                Logger.print("Processing stub instrumentation")
                stubReplacement = true
            }
        }
        else if (className.contains("com/ca/android/app")) {
            Logger.print("Processing stub instrumentation")
            stubReplacement = true
        }

        // Superclass replacement runs for non-stub classes and for stubs that extend the crosswalk
        // bitmap-callback stub. It also runs for CaMDOSystemWebViewClient under Cordova, where a
        // non-null result overrides the SystemWebViewClient chosen above.
        if (!stubReplacement || superName.contains("com/ca/android/integrations/crosswalk/IStub_XWalkGetBitmapCallbackInternal")) {
            val newSuperClassName = ReplaceUtil.processClassReplacements(xmlParser.classReplacementList, superName)

            if (newSuperClassName != null) {
                changedSuperClassName = newSuperClassName
                isModified = true
                Logger.print("Instrumenting super class:: " + className + " :: new super :: " + changedSuperClassName)
            }
        }

        skipTheFile = ReplaceUtil.checkFileSkip(xmlParser.methodReplacementList, className)

        super.visit(version, access, className, signature, changedSuperClassName, interfaces)
    }

    /**
     * In non-stub classes, OkHttpClient$Builder.build and the support Fragment's onResume and
     * onPause are renamed with an org_ prefix, each guarded by its disable flag. visitEnd calls
     * MethodDumps under the same class and flag checks. In stub classes only the descriptor
     * changes, through the special list with an empty owner.
     */
    override fun visitMethod(access: Int, methodName: String, methodDesc: String, signature: String?, exceptions: Array<String>?): MethodVisitor {
        var newMethodName = methodName
        var newMethodDesc = methodDesc

        if (config.logVisits) {

        }

        if (!stubReplacement) {
            if (methodName.equals("build", ignoreCase = true) && methodDesc.equals("()Lokhttp3/OkHttpClient;", ignoreCase = true) && currentClassName.contains("okhttp3/OkHttpClient\$Builder", ignoreCase = true) && !config.disableHttp) {
                isModified = true
                newMethodName = "org_build"
            }
            else if (methodName == "onResume" && currentClassName.endsWith("android/support/v4/app/Fragment", ignoreCase = true) && !config.disableUI) {
                isModified = true
                newMethodName = "org_onResume"
            }
            else if (methodName == "onPause" && currentClassName.endsWith("android/support/v4/app/Fragment", ignoreCase = true) && !config.disableUI) {
                isModified = true
                newMethodName = "org_onPause"
            }
        }
        else {

            val updatedMethodDetails = ReplaceUtil.processSpecialReplacement(xmlParser.specialReplacementList, "", methodDesc)

            if (updatedMethodDetails != null) {
                isModified = true
                newMethodDesc = updatedMethodDetails.desc
            }
        }

        val mv = super.visitMethod(access, newMethodName, newMethodDesc, signature, exceptions)
        return CallReplacingMethodVisitor(apiVersion, mv, access, newMethodName, newMethodDesc)
    }

    private inner class CallReplacingMethodVisitor(api: Int, mv: MethodVisitor, access: Int, methodName: String, methodDesc: String) : AdviceAdapter(api, mv, access, methodName, methodDesc) {

        override fun visitMethodInsn(opcode: Int, owner: String, name: String, desc: String, itf: Boolean) {
            var updatedMethodDetails: MethodDetails?

            if (!stubReplacement) {

                // The regex pass runs first; the method-list pass gets its output, or the original
                // call where no regex rule matched.
                val regExUpdatedMethod = ReplaceUtil.processRegExReplacement(xmlParser.regExReplacementList, opcode, owner, name, desc, originalSuperName)

                updatedMethodDetails = regExUpdatedMethod

                if (!skipTheFile) {
                    updatedMethodDetails = ReplaceUtil.processMethodReplacement(xmlParser.methodReplacementList, regExUpdatedMethod?.opcodeInfo ?: opcode, regExUpdatedMethod?.owner ?: owner, regExUpdatedMethod?.name ?: name, regExUpdatedMethod?.desc ?: desc)
                }

                // This branch emits a method-list result whole with its own opcode, or the regex
                // result when skipTheFile bypassed that pass. The interface flag is always false
                // here.
                if (updatedMethodDetails != null) {

                    if (updatedMethodDetails.owner == "com/ca/android/app/CaMDOActivity") {
                        Logger.print("Replacing:" + owner + "---with---" + updatedMethodDetails.owner)
                    }

                    super.visitMethodInsn(updatedMethodDetails.opcodeInfo, updatedMethodDetails.owner, updatedMethodDetails.name, updatedMethodDetails.desc, false)
                }
                else if (regExUpdatedMethod != null) {
                    super.visitMethodInsn(opcode, regExUpdatedMethod.owner, name, desc, itf)
                }
                else {
                    super.visitMethodInsn(opcode, owner, name, desc, itf)
                }
            }
            else {

                // In stub classes a call keeps its opcode, name and interface flag, and only its
                // owner and descriptor can change.
                updatedMethodDetails = ReplaceUtil.processSpecialReplacement(xmlParser.specialReplacementList, owner, desc)

                if (updatedMethodDetails != null) {
                    Logger.print("Processing stub class insrumentation" + updatedMethodDetails)
                    super.visitMethodInsn(opcode, updatedMethodDetails.owner, name, updatedMethodDetails.desc, itf)
                }
                else {
                    super.visitMethodInsn(opcode, owner, name, desc, itf)
                }
            }
        }
    }

    /**
     * Extra methods are written straight to the delegate classVisitor before super.visitEnd,
     * because ASM accepts no methods after visitEnd. Any exception from MethodDumps is caught and
     * dropped, so the class is still finished.
     */
    override fun visitEnd() {

        try {

            if (currentClassName.contains("okhttp3/OkHttpClient\$Builder", ignoreCase = true) && !config.disableHttp) {
                MethodDumps().okHttpBuildMethod(classVisitor)
            }
            else if (currentClassName.endsWith("android/support/v4/app/Fragment", ignoreCase = true) && !config.disableUI) {
                MethodDumps().fragmentOnPause(classVisitor)
                MethodDumps().fragmentOnResume(classVisitor)
            }

        }
        catch (e: Exception) {

        }

        super.visitEnd()
    }

    companion object {

        private val ASM_API_VERSION = Opcodes.ASM7
        var lastClassName = ""
        var isModified = false
    }
}
