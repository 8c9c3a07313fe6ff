/*
 * Tests the class transform the plugin registers below Gradle 8 by running it over a directory of
 * generated classes. Main, an Activity subclass, must come out based on CaMDOActivity.
 * OkHttpClient$Builder.build must first call a static hook and then org_build, and Pick must be
 * written unchanged. Apps.fake builds the TransformInvocation, the input and the output provider
 * from maps of method name to result, and a Function result answers from the call's arguments.
 */
package com.ca.dxapm.sdk.gradle.plugin;

import static com.ca.dxapm.sdk.gradle.plugin.Apps.calls;
import static com.ca.dxapm.sdk.gradle.plugin.Apps.fake;
import static com.ca.dxapm.sdk.gradle.plugin.Apps.type;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.AppExtension;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import org.gradle.api.Project;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;

/** The class step below Gradle 8: runs in the build's gradle7 execution, on gradle-api 7.6. */
@Tag("gradle7")
class TransformTest {
    @TempDir
    File dir;

    ClassNode written(File out, String name) throws Exception {
        ClassNode node = new ClassNode();
        // The output provider puts the content named classes under out/classes, so each written
        // class is read back from there.
        new ClassReader(Files.readAllBytes(new File(out, "classes/" + name + ".class").toPath())).accept(node, 0);
        return node;
    }

    @Test
    void registeredTransformRebasesAnAppClassAndGivesTheBuilderItsBuild() throws Exception {
        Project project = Apps.app(dir, "");
        List<Transform> transforms = project.getExtensions().getByType(AppExtension.class).getTransforms();
        // Exactly one transform is registered, and it is the plugin's own.
        assertEquals(List.of(CADxAPMTransformer.class), transforms.stream().map(Object::getClass).collect(java.util.stream.Collectors.toList()));

        File classes = new File(dir, "in/classes");
        String builder = "okhttp3/OkHttpClient$Builder";
        new File(classes, "com/example").mkdirs();
        new File(classes, "okhttp3").mkdirs();
        // Instructions are written as opcode followed by owner.name and descriptor, where 183 is
        // invokespecial, 182 invokevirtual and 184 invokestatic.
        Files.write(new File(classes, "com/example/Main.class").toPath(),
                type("com/example/Main", "android/app/Activity", "<init>()V", "183 android/app/Activity.<init>()V"));
        Files.write(new File(classes, builder + ".class").toPath(), type(builder, "java/lang/Object", "build()Lokhttp3/OkHttpClient;"));
        // pick's frames need the common super class of two classes that are on no classpath.
        ClassWriter pick = new ClassWriter(0);
        pick.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "com/example/Pick", null, "java/lang/Object", null);
        MethodVisitor mv = pick.visitMethod(Opcodes.ACC_STATIC, "pick", "(ZLcom/example/A;Lcom/example/B;)Ljava/lang/Object;", null, null);
        Label second = new Label(), end = new Label();
        mv.visitVarInsn(Opcodes.ILOAD, 0);
        // When the boolean is false, control jumps to load the second argument, so A and B merge
        // at end and only their common super class can type that point.
        mv.visitJumpInsn(Opcodes.IFEQ, second);
        mv.visitVarInsn(Opcodes.ALOAD, 1);
        mv.visitJumpInsn(Opcodes.GOTO, end);
        mv.visitLabel(second);
        mv.visitVarInsn(Opcodes.ALOAD, 2);
        mv.visitLabel(end);
        mv.visitInsn(Opcodes.ARETURN);
        // The stack holds at most one reference, and the static method has three locals: the
        // boolean and the two arguments.
        mv.visitMaxs(1, 3);
        Files.write(new File(classes, "com/example/Pick.class").toPath(), pick.toByteArray());
        File out = new File(dir, "out");
        // A single project-scope class directory, with the name that the output location below
        // turns into out/classes.
        DirectoryInput input = fake(DirectoryInput.class, Map.of("getName", "classes", "getFile", classes,
                "getScopes", Set.of(QualifiedContent.Scope.PROJECT), "getContentTypes", Set.of(QualifiedContent.DefaultContentType.CLASSES)));
        // The first argument of getContentLocation is the content name, so each output goes to
        // out/<name>.
        Function<Object[], Object> location = args -> new File(out, (String) args[0]);
        transforms.get(0).transform(fake(TransformInvocation.class, Map.of(
                "getInputs", List.of(fake(TransformInput.class, Map.of("getDirectoryInputs", List.of(input), "getJarInputs", List.of()))),
                "getReferencedInputs", List.of(),
                "getOutputProvider", fake(TransformOutputProvider.class, Map.of("getContentLocation", location)))));

        ClassNode main = written(out, "com/example/Main");
        assertEquals("com/ca/android/app/CaMDOActivity", main.superName);
        // The super constructor call is moved to the new base class together with the superclass.
        assertEquals(List.of("183 com/ca/android/app/CaMDOActivity.<init>()V"), calls(main, "<init>()V"));
        // The hook receives the builder before build continues through org_build on the same
        // builder.
        assertEquals(List.of("184 com/ca/android/app/CaMDOHooks.okHttpBuild(L" + builder + ";)V",
                "182 " + builder + ".org_build()Lokhttp3/OkHttpClient;"), calls(written(out, builder), "build()Lokhttp3/OkHttpClient;"));
        // A class that cannot be rewritten is written as it came.
        assertArrayEquals(pick.toByteArray(), Files.readAllBytes(new File(out, "classes/com/example/Pick.class").toPath()));
    }
}
