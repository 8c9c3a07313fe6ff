/*
 * Each method writes one public method straight into the given ClassVisitor as hand-spelled
 * instructions. The caller must also keep the original under its org_ name, since every method
 * here calls it with invokevirtual. onPause and onResume share fragmentMethod, which differs only
 * in whether the hook runs before or after the original.
 */
package com.ca.dxapm.sdk.gradle.plugin.dumps

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Opcodes

/**
 * Writes the methods that take the original names after the visitors rename the originals with an
 * org_ prefix. Each keeps the original behaviour by calling its org_ method and hands the object to
 * one static hook of the SDK's runtime in HOOKS.
 */
class MethodDumps {

    companion object {
        const val HOOKS = "com/ca/android/app/CaMDOHooks"
        private const val BUILDER = "okhttp3/OkHttpClient\$Builder"
        private const val FRAGMENT = "android/support/v4/app/Fragment"
    }

    /** build() hands the builder to the SDK before it builds, then returns org_build()'s client. */
    fun okHttpBuildMethod(cv: ClassVisitor) {
        val mv = cv.visitMethod(Opcodes.ACC_PUBLIC, "build", "()Lokhttp3/OkHttpClient;", null, null)
        mv.visitCode()
        mv.visitVarInsn(Opcodes.ALOAD, 0)
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, "okHttpBuild", "(L$BUILDER;)V", false)
        mv.visitVarInsn(Opcodes.ALOAD, 0)
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, BUILDER, "org_build", "()Lokhttp3/OkHttpClient;", false)
        mv.visitInsn(Opcodes.ARETURN)
        // Stack depth 1 and one local hold because each call is preceded by a single ALOAD 0 of
        // this, and only the returned client stays on the stack.
        mv.visitMaxs(1, 1)
        mv.visitEnd()
    }

    /** onPause() hands the fragment to the SDK, then runs org_onPause(). */
    fun fragmentOnPause(cv: ClassVisitor) {
        fragmentMethod(cv, "onPause", "fragmentPaused", true)
    }

    /** onResume() runs org_onResume(), then hands the fragment to the SDK. */
    fun fragmentOnResume(cv: ClassVisitor) {
        fragmentMethod(cv, "onResume", "fragmentResumed", false)
    }

    private fun fragmentMethod(cv: ClassVisitor, name: String, hook: String, hookFirst: Boolean) {
        val mv = cv.visitMethod(Opcodes.ACC_PUBLIC, name, "()V", null, null)
        val callHook = {
            mv.visitVarInsn(Opcodes.ALOAD, 0)
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, hook, "(L$FRAGMENT;)V", false)
        }
        mv.visitCode()
        // hookFirst is true for onPause and false for onResume, so the pause hook runs before
        // org_onPause and the resume hook after org_onResume.
        if (hookFirst) callHook()
        mv.visitVarInsn(Opcodes.ALOAD, 0)
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, FRAGMENT, "org_$name", "()V", false)
        if (!hookFirst) callHook()
        mv.visitInsn(Opcodes.RETURN)
        mv.visitMaxs(1, 1)
        mv.visitEnd()
    }
}
