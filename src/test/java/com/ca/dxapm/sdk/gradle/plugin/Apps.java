/*
 * Test helpers around one evaluated app. app writes and evaluates a build.gradle and records its
 * variants, and visitor asks the first variant's first registered factory for a ClassVisitor. type
 * assembles a small class from text, instrument runs bytes through that visitor into a ClassNode,
 * and calls reads a method's calls back in the same text form, so tests compare strings. The
 * static variants list is shared and each app call clears and refills it, so visitor and
 * instrument always use the latest app.
 */
package com.ca.dxapm.sdk.gradle.plugin;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.variant.AndroidComponentsExtension;
import com.android.build.api.variant.Variant;
import com.android.build.gradle.internal.dsl.InstrumentationImpl;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** App projects as Gradle builds them from a build.gradle, and classes for the class step. */
class Apps {
    static final List<Variant> variants = new ArrayList<>();

    /** An evaluated app project in dir that applies the plugin, with script after the android block. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static Project app(File dir, String script) throws Exception {
        Files.writeString(new File(dir, "build.gradle").toPath(), "apply plugin: 'com.android.application'\n"
                + "apply plugin: 'com.ca.dxapm.sdk'\nandroid {\n namespace 'com.example'\n compileSdkVersion 33\n}\n" + script);
        Project project = ProjectBuilder.builder().withProjectDir(dir).build();
        project.apply(Map.of("from", "build.gradle"));
        // Cleared before the callback is registered so variants of an earlier app do not linger at
        // index 0.
        variants.clear();
        AndroidComponentsExtension components = project.getExtensions().getByType(AndroidComponentsExtension.class);
        // Registered before evaluate, since AGP creates the variants during evaluation; after
        // evaluation the first variant's registrations are configured and locked so visitor can
        // read its factories.
        components.onVariants(components.selector().all(), (Action<Variant>) variants::add);
        ((ProjectInternal) project).evaluate();
        ((InstrumentationImpl) variants.get(0).getInstrumentation()).configureAndLockAsmClassesVisitors(project.getObjects(), Opcodes.ASM9);
        return project;
    }

    /** Runs a variant's config task as a build does. */
    static void config(Project project, String variant) {
        // e.g. variant debug gives CADxAPMSDKConfig-debug; getByName throws if no such task
        // exists, and only the task's own actions run, not its dependencies.
        Task task = project.getTasks().getByName("CADxAPMSDKConfig-" + variant);
        task.getActions().forEach(action -> action.execute(task));
    }

    /** What the plugin registered with the first variant, as AGP makes it, in front of next. */
    static ClassVisitor visitor(ClassVisitor next) {
        AsmClassVisitorFactory<?> factory = ((InstrumentationImpl) variants.get(0).getInstrumentation())
                .getRegisteredProjectClassesVisitors().get(0);
        // The ClassContext map is empty, so every method of it answers null.
        return factory.createClassVisitor(fake(ClassContext.class, Map.of()), next);
    }

    /** An interface whose methods answer from the map: a value, or a Function of the arguments. */
    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(Apps.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Object answer = answers.get(method.getName());
            return answer instanceof Function ? ((Function<Object[], Object>) answer).apply(args) : answer;
        }));
    }

    static ClassNode instrument(byte[] input) {
        ClassNode node = new ClassNode(Opcodes.ASM9);
        // The result stays a tree, so no frames are computed and no classes need loading.
        new ClassReader(input).accept(visitor(node), ClassReader.EXPAND_FRAMES);
        return node;
    }

    /**
     * A class with one method, method ("name(desc)"), whose body makes each call ("opcode
     * owner.name(desc)") on this with null arguments and returns null or nothing.
     */
    static byte[] type(String name, String superName, String method, String... calls) {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, superName, null);
        // e.g. run()V splits into name run and descriptor ()V.
        int paren = method.indexOf('(');
        MethodVisitor mv = writer.visitMethod(Opcodes.ACC_PUBLIC, method.substring(0, paren), method.substring(paren), null, null);
        mv.visitCode();
        for (String call : calls) {
            // Splits at space, '.' or '(' into at most 4 parts: 183 a/B.<init>()V gives 183, a/B,
            // <init> and )V, so the '(' is put back before parsing.
            String[] parts = call.split("[ .(]", 4);
            int opcode = Integer.parseInt(parts[0]);
            Type desc = Type.getMethodType("(" + parts[3]);
            if (opcode != Opcodes.INVOKESTATIC) {
                mv.visitVarInsn(Opcodes.ALOAD, 0);
            }
            for (Type argument : desc.getArgumentTypes()) {
                mv.visitInsn(Opcodes.ACONST_NULL);
            }
            mv.visitMethodInsn(opcode, parts[1], parts[2], desc.getDescriptor(), false);
            if (desc.getReturnType() != Type.VOID_TYPE) {
                mv.visitInsn(Opcodes.POP);
            }
        }
        // An object return type gets return null; any other type, arrays included, gets a plain
        // RETURN.
        if (Type.getReturnType(method.substring(paren)).getSort() == Type.OBJECT) {
            mv.visitInsn(Opcodes.ACONST_NULL);
            mv.visitInsn(Opcodes.ARETURN);
        } else {
            mv.visitInsn(Opcodes.RETURN);
        }
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }

    /** The calls that a method makes, as "opcode owner.name(desc)". */
    static List<String> calls(ClassNode node, String method) {
        List<String> calls = new ArrayList<>();
        for (MethodNode m : node.methods) {
            if ((m.name + m.desc).equals(method)) {
                for (AbstractInsnNode insn : m.instructions) {
                    if (insn instanceof MethodInsnNode) {
                        MethodInsnNode call = (MethodInsnNode) insn;
                        // The same text form that type reads, with the opcode as a number.
                        calls.add(call.getOpcode() + " " + call.owner + "." + call.name + call.desc);
                    }
                }
                // Returns for the first method with that signature: an empty list means the method
                // exists without calls, while null below means it does not exist, which the tests
                // tell apart.
                return calls;
            }
        }
        return null;
    }
}
