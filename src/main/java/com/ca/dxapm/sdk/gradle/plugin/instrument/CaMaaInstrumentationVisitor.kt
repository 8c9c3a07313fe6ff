/*
 * Rewrites each class as ASM streams it through. visit may replace the superclass, using either
 * the Cordova web view client or the XML class replacement list. visitMethod renames selected
 * OkHttp and support Fragment methods, or rewrites descriptors in stub classes, and wraps every
 * method in CallReplacingMethodVisitor, which redirects call instructions through the XML
 * replacement lists. visitEnd then adds methods from MethodDumps. visit records the class name,
 * the declared superclass and the stub and skip flags, which the later callbacks read, so it must
 * run before any of them, as ASM's visit order ensures.
 */
package com.ca.dxapm.sdk.gradle.plugin.instrument

import com.ca.dxapm.sdk.gradle.plugin.InstrumentationConfig
import com.ca.dxapm.sdk.gradle.plugin.dumps.MethodDumps
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger.Companion.printCritical
import com.ca.dxapm.sdk.gradle.plugin.parser.ReplaceUtil
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser
import org.gradle.api.logging.Logging
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter

class CaMaaInstrumentationVisitor(
    private val classVisitor: ClassVisitor,
    private val config: InstrumentationConfig,
    private val xmlParser: XmlParser
) : ClassVisitor(ASM_API_VERSION, classVisitor), Opcodes {

    companion object {
        /**
         * This one API level is passed both to the superclass and to every
         * CallReplacingMethodVisitor.
         */
        private const val ASM_API_VERSION = Opcodes.ASM7
        /**
         * Companion fields are shared by every instance: lastClassName holds the last class
         * visited, and isModified is only ever set to true, never reset.
         */
        var lastClassName = ""
        var isModified = false;
    }


    private val logger = Logging.getLogger(CaMaaInstrumentationVisitor::class.java);
    var canDisplay = false
    /**
     * Set in visit for classes whose name contains com/ca/android/app, except the Cordova web view
     * client; it switches both method and call handling to the special replacement list.
     */
    var stubReplacement = false
    var currentClassName = ""
    /**
     * Holds the declared superclass even after visit changes it, so that regex rules see the
     * superclass the class was compiled with.
     */
    var originalSuperName = ""

    /**
     * When true, calls in this class get only regex replacements, not method list replacements.
     */
    var skipTheFile = false

    override fun visit(
        version: Int,
        access: Int,
        className: String,
        signature: String?,
        superName: String,
        interfaces: Array<String>?
    ) {
        lastClassName = className
        currentClassName = className
        var changedSuperclassName = superName
        originalSuperName = superName

        if (config.logVisits) {
        }

        // For example, com/ca/android/app/CaMDOSystemWebViewClient takes the first branch, so in a
        // Cordova app it is not treated as a stub.
        if (config.isCordova) {
            if (className.contains("com/ca/android/app/CaMDOSystemWebViewClient")) {
                try {
                    // switch the superclass to the Cordova web view client
                    changedSuperclassName =
                        "org/apache/cordova/engine/SystemWebViewClient"
                    isModified = true
                } catch (e: Exception) {
                    printCritical("Skipping Processing of CaMDOSystemWebViewClient, since this is not a cordova app $e")
                }

            } else if (className.contains("com/ca/android/app")) {
                stubReplacement = true
            }
        } else if (className.contains("com/ca/android/app")) {
            stubReplacement = true
        }
        // A match here also overrides the Cordova superclass chosen above, because the lookup uses
        // the original superName and writes the same variable.
        if (!stubReplacement ||
            superName.contains("com/ca/android/integrations/crosswalk/IStub_XWalkGetBitmapCallbackInternal")) {
            val newSuperClassName = ReplaceUtil.processClassReplacements(
                xmlParser.classReplacementList,
                superName
            )
            if (newSuperClassName != null) {
                changedSuperclassName = newSuperClassName
                isModified = true
            }
        }

        skipTheFile =
            ReplaceUtil.checkFileSkip(xmlParser.methodReplacementList, className);
        // The possibly replaced superclass goes downstream, while originalSuperName keeps the
        // declared one.
        super.visit(version, access, className, signature, changedSuperclassName, interfaces)
    }


    override fun visitMethod(
        access: Int,
        methodName: String,
        methodDesc: String,
        signature: String?,
        exceptions: Array<String>?,
    ): MethodVisitor {
        var changedMethodName = methodName
        var changedMethodDesc = methodDesc

        if (config.logVisits) {
        }

        if (!stubReplacement) {
            // Name and descriptor are compared case-insensitively; for example,
            // build()Lokhttp3/OkHttpClient; in okhttp3/OkHttpClient$Builder becomes org_build with
            // the same descriptor.
            if (methodName.equals("build", true) && methodDesc.equals(
                    "()Lokhttp3/OkHttpClient;",
                    true
                ) && currentClassName.contains("okhttp3/OkHttpClient\$Builder", true) && !config.disableHttp) {
                isModified = true
                changedMethodName = "org_build"
            } else if (methodName == "onResume" && currentClassName.endsWith(
                    "android/support/v4/app/Fragment",
                    true
                ) && !config.disableUI) {
                isModified = true
                changedMethodName = "org_onResume"
            } else if (methodName == "onPause" && currentClassName.endsWith(
                    "android/support/v4/app/Fragment",
                    true
                ) && !config.disableUI) {
                isModified = true
                changedMethodName = "org_onPause"
            }
        } else {
            // Only the descriptor is taken from the result; the empty owner means the lookup is
            // keyed on the descriptor alone.
            val updatedMethodDetails = ReplaceUtil.processSpecialReplacement(
                xmlParser.specialReplacementList,
                "",
                methodDesc
            )

            if (updatedMethodDetails != null) {
                isModified = true;
                changedMethodDesc = updatedMethodDetails.desc

            }
        }

        val methodVisitor = super.visitMethod(
            access,
            changedMethodName,
            changedMethodDesc,
            signature,
            exceptions
        )
        // The adapter receives the changed name and descriptor, so that it describes the method as
        // it is written downstream.
        return CallReplacingMethodVisitor(ASM_API_VERSION, methodVisitor, access, changedMethodName, changedMethodDesc)

    }

    /**
     * As an inner class, it reads the outer visitor's flags and parser state set during visit.
     */
    private inner class CallReplacingMethodVisitor(
        api: Int,
        mv: MethodVisitor,
        access: Int,
        name: String,
        desc: String
    ) : AdviceAdapter(api, mv, access, name, desc) {
        override fun visitMethodInsn(
            opcode: Int,
            owner: String,
            name: String,
            descriptor: String,
            isInterface: Boolean
        ) {

            if (config.logVisits) {
            }

            // Method replacement runs on the regex result, or on the original call where no regex
            // rule matched.
            // A full replacement is emitted as a non-interface call; a regex-only result changes
            // just the owner.
            if (!stubReplacement) {
                // The declared superclass is passed so that regex rules can depend on what the
                // visited class extends.
                val regExUpdatedMethod = ReplaceUtil.processRegExReplacement(
                    xmlParser.regExReplacementList,
                    opcode,
                    owner,
                    name,
                    descriptor,
                    originalSuperName
                )

                // Each field of the regex result falls back to the original call, so the method
                // list always sees a complete call.
                val updatedMethod = if (!skipTheFile) {
                    ReplaceUtil.processMethodReplacement(
                        xmlParser.methodReplacementList,
                        regExUpdatedMethod?.opcodeInfo ?: opcode,
                        regExUpdatedMethod?.owner ?: owner,
                        regExUpdatedMethod?.name ?: name,
                        regExUpdatedMethod?.desc ?: descriptor
                    )
                } else {
                    regExUpdatedMethod
                }

                if (updatedMethod != null) {

                    super.visitMethodInsn(
                        updatedMethod.opcodeInfo,
                        updatedMethod.owner,
                        updatedMethod.name,
                        updatedMethod.desc,
                        false
                    )
                } else if (regExUpdatedMethod != null) {

                    // Opcode, name, descriptor and interface flag stay as in the original call.
                    super.visitMethodInsn(
                        opcode,
                        regExUpdatedMethod.owner,
                        name,
                        descriptor,
                        isInterface
                    )
                } else {
                    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                }
            } else {
                // In stub classes the rule may change the owner and descriptor, while opcode, name
                // and interface flag are kept.
                val updatedMethodDetails = ReplaceUtil.processSpecialReplacement(
                    xmlParser.specialReplacementList,
                    owner,
                    descriptor
                )
                if (updatedMethodDetails != null) {
                    super.visitMethodInsn(opcode, updatedMethodDetails.owner, name, updatedMethodDetails.desc, isInterface)
                } else {
                    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                }

            }
        }
    }


    override fun visitEnd() {
        // add the missing methods before the class ends
        try {
            // MethodDumps receives classVisitor, the delegate given to the constructor, not this
            // visitor, so methods it writes skip the renaming and call rewriting above.
            if (currentClassName.contains("okhttp3/OkHttpClient\$Builder", true) && !config.disableHttp) {
                MethodDumps().okHttpBuildMethod(classVisitor)
            } else if (currentClassName.endsWith("android/support/v4/app/Fragment", true) &&(!config.disableUI)) {
                MethodDumps().fragmentOnPause(classVisitor);
                MethodDumps().fragmentOnResume(classVisitor)
            }
        } catch (e: Exception) {
        }
        // This runs after the added methods because ASM accepts no further visitMethod calls once
        // visitEnd has been called.
        super.visitEnd()


    }


}
