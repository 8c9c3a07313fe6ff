/*
 * Drives an app project as a build would, through Gradle's ProjectBuilder, then pushes the given
 * class folders and jars through what the plugin registered with AGP. run must fill the static
 * inputs, refs and out before copyAll, invocation or classLoader read them. Registered transforms
 * run first and the first variant's ASM factories after. Both write out/NAME, so where both exist,
 * the factories' files replace the transform's. Every AGP interface value handed to them is a
 * proxy from fake.
 */
import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.api.variant.AndroidComponentsExtension;
import com.android.build.api.variant.Variant;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.internal.dsl.InstrumentationImpl;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencyArtifact;
import org.gradle.api.artifacts.ModuleDependency;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * Plays the host's part: Gradle evaluates the app folder's build.gradle, each variant's config task
 * runs as a build runs it before preBuild, and the class folders and jars given go through what the
 * plugin registered with AGP, as AGP's class step would hand them on, into APP_DIR/build/instrumented.
 * Usage: Runner APP_DIR [CLASS_FOLDER_OR_JAR ...] [--ref JAR ...] (referenced jars are only read).
 */
public class Runner {
    /**
     * inputs are rewritten into out. refs only join the class loader's path, after the inputs, and
     * reach transforms as referenced inputs.
     */
    static List<File> inputs = new ArrayList<>(), refs = new ArrayList<>();
    static File out;

    /**
     * Exit status is 0 when run returns and 1 after printing any Throwable, including a missing
     * APP_DIR argument.
     */
    public static void main(String[] args) {
        try {
            run(args);
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    static void run(String[] args) throws Exception {
        File appDir = new File(args[0]).getAbsoluteFile();
        // ref switches once, and later --ref flags change nothing; e.g. app a.jar --ref b.jar
        // c.jar gives inputs [a.jar] and refs [b.jar, c.jar].
        for (int i = 1, ref = 0; i < args.length; i++) {
            if (args[i].equals("--ref")) ref = 1;
            else (ref == 0 ? inputs : refs).add(new File(args[i]).getAbsoluteFile());
        }
        out = new File(appDir, "build/instrumented");
        Project project = ProjectBuilder.builder().withProjectDir(appDir)
                .withGradleUserHomeDir(new File(appDir, "build/userHome")).build();
        project.apply(Map.of("from", new File(appDir, "build.gradle")));
        List<Variant> variants = new ArrayList<>();
        AndroidComponentsExtension components = project.getExtensions().getByType(AndroidComponentsExtension.class);
        // Registered before evaluate so the callback sees each variant as AGP creates it;
        // otherwise variants stays empty and variants.get(0) below fails.
        components.onVariants(components.selector().all(), (Action<Variant>) variants::add);
        ((ProjectInternal) project).evaluate();

        AppExtension android = project.getExtensions().getByType(AppExtension.class);
        // Only the direct dependencies of each preBuild run, by calling their actions in order,
        // without up-to-date checks or their own dependencies.
        android.getApplicationVariants().forEach(variant -> {
            Task preBuild = variant.getPreBuildProvider().get();
            for (Task task : preBuild.getTaskDependencies().getDependencies(preBuild)) {
                System.out.println("Running " + task.getName() + " before " + preBuild.getName());
                task.getActions().forEach(action -> action.execute(task));
            }
        });
        // Prints group:name:version plus @extension per artifact, e.g. g:n:1.0@aar; a dependency
        // that is not a ModuleDependency gets no suffix.
        for (Dependency d : project.getConfigurations().getByName("implementation").getDependencies()) {
            Set<DependencyArtifact> artifacts = d instanceof ModuleDependency ? ((ModuleDependency) d).getArtifacts() : Set.of();
            System.out.println("implementation " + d.getGroup() + ":" + d.getName() + ":" + d.getVersion()
                    + artifacts.stream().map(a -> "@" + a.getExtension()).collect(Collectors.joining()));
        }
        if (inputs.isEmpty()) return;

        for (Transform transform : android.getTransforms()) {
            System.out.println("Running transform " + transform.getName());
            transform.transform(invocation());
        }
        InstrumentationImpl instrumentation = (InstrumentationImpl) variants.get(0).getInstrumentation();
        // The first variant's registrations are configured and locked with ASM9 before the
        // registered factories are read on the next line.
        instrumentation.configureAndLockAsmClassesVisitors(project.getObjects(), Opcodes.ASM9);
        List<AsmClassVisitorFactory<?>> factories = instrumentation.getRegisteredProjectClassesVisitors();
        if (!factories.isEmpty()) {
            System.out.println("Running " + factories + " of variant " + variants.get(0).getName());
            instrument(factories, instrumentation.getExcludes().get());
        }
        System.out.println("Wrote " + out);
    }

    /** AGP's class step on Gradle 8: the factories' visitors in front of a ClassWriter. */
    static void instrument(List<AsmClassVisitorFactory<?>> factories, Set<String> excludes) throws Exception {
        List<PathMatcher> excluded = excludes.stream()
                .map(glob -> FileSystems.getDefault().getPathMatcher("glob:" + glob)).collect(Collectors.toList());
        ClassLoader loader = classLoader();
        copyAll(path -> bytes -> {
            // Non-class entries and excluded classes pass through as the same byte array.
            if (!path.endsWith(".class") || excluded.stream().anyMatch(m -> m.matches(Path.of(path)))) return bytes;
            ClassReader reader = new ClassReader(bytes);
            // COMPUTE_FRAMES finds common super classes by loading classes, so getClassLoader
            // points the writer at inputs and refs; passing the reader lets unchanged parts be
            // copied.
            ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_FRAMES) {
                @Override
                protected ClassLoader getClassLoader() {
                    return loader;
                }
            };
            // The name is dotted and annotations, interfaces and super classes are empty lists, so
            // a factory sees only the name; other ClassData methods answer null.
            ClassData data = fake(ClassData.class, Map.of("getClassName", reader.getClassName().replace('/', '.'),
                    "getClassAnnotations", List.of(), "getInterfaces", List.of(), "getSuperClasses", List.of()));
            ClassContext context = fake(ClassContext.class, Map.of("getCurrentClassData", data));
            ClassVisitor visitor = writer;
            // Each instrumentable factory wraps the chain so far, so the last one sees events
            // first: factories [A, B] give B, then A, then the writer.
            for (AsmClassVisitorFactory<?> factory : factories) {
                if (factory.isInstrumentable(data)) visitor = factory.createClassVisitor(context, visitor);
            }
            reader.accept(visitor, ClassReader.EXPAND_FRAMES);
            return writer.toByteArray();
        });
    }

    /** Writes each class folder to out/NAME and each jar to out/NAME.jar, each entry through rewrite. */
    static void copyAll(Function<String, Function<byte[], byte[]>> rewrite) throws Exception {
        for (File input : inputs) {
            if (input.isDirectory()) {
                List<Path> files = Files.walk(input.toPath()).filter(Files::isRegularFile).collect(Collectors.toList());
                for (Path file : files) {
                    // Always '/'-separated, e.g. classes/com/x/A.class under input classes gives
                    // com/x/A.class, written to out/classes/com/x/A.class.
                    String path = input.toPath().relativize(file).toString().replace(File.separatorChar, '/');
                    Path target = out.toPath().resolve(input.getName()).resolve(path);
                    Files.createDirectories(target.getParent());
                    Files.write(target, rewrite.apply(path).apply(Files.readAllBytes(file)));
                }
                continue;
            }
            // A jar needs out to exist before its output stream opens; the folder branch creates
            // parents per file instead.
            out.mkdirs();
            try (ZipFile zip = new ZipFile(input);
                 ZipOutputStream zipOut = new ZipOutputStream(Files.newOutputStream(new File(out, input.getName()).toPath()))) {
                // Directory entries are dropped, and each file gets a new ZipEntry carrying only
                // its name, so old sizes never clash with rewritten bytes.
                for (ZipEntry entry : zip.stream().filter(e -> !e.isDirectory()).collect(Collectors.toList())) {
                    zipOut.putNextEntry(new ZipEntry(entry.getName()));
                    zipOut.write(rewrite.apply(entry.getName()).apply(zip.getInputStream(entry).readAllBytes()));
                }
            }
        }
    }

    /** AGP's transform task below Gradle 8: class folders and jars in, out/NAME out. */
    static TransformInvocation invocation() {
        // One TransformInput holds every file: folders become PROJECT DirectoryInputs, regular
        // files EXTERNAL_LIBRARIES JarInputs; anything else is left out.
        Function<List<File>, List<TransformInput>> asInput = files -> List.of(fake(TransformInput.class, Map.of(
                "getDirectoryInputs", files.stream().filter(File::isDirectory).map(f -> fake(DirectoryInput.class, content(f, QualifiedContent.Scope.PROJECT))).collect(Collectors.toList()),
                "getJarInputs", files.stream().filter(File::isFile).map(f -> fake(JarInput.class, content(f, QualifiedContent.Scope.EXTERNAL_LIBRARIES))).collect(Collectors.toList()))));
        // getContentLocation answers out/NAME from its first argument alone, ignoring content
        // types, scopes and format.
        Function<Object[], Object> location = args -> new File(out, (String) args[0]);
        TransformOutputProvider output = fake(TransformOutputProvider.class, Map.of("getContentLocation", location));
        // isIncremental answers false, and every method not in the map answers null.
        return fake(TransformInvocation.class, Map.of("getInputs", asInput.apply(inputs),
                "getReferencedInputs", asInput.apply(refs), "getOutputProvider", output, "isIncremental", false));
    }

    static Map<String, Object> content(File file, QualifiedContent.Scope scope) {
        return Map.of("getName", file.getName(), "getFile", file, "getScopes", Set.of(scope),
                "getContentTypes", Set.of(QualifiedContent.DefaultContentType.CLASSES));
    }

    static ClassLoader classLoader() throws Exception {
        List<URL> urls = new ArrayList<>();
        for (File file : inputs) urls.add(file.toURI().toURL());
        for (File file : refs) urls.add(file.toURI().toURL());
        return new URLClassLoader(urls.toArray(new URL[0]));
    }

    /** An interface whose methods answer from the map: a value, or a Function of the arguments. */
    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(Runner.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Lookup is by method name only, so overloads share an answer; an unmapped method
            // answers null, which Proxy turns into a NullPointerException for a primitive return
            // type.
            Object answer = answers.get(method.getName());
            return answer instanceof Function ? ((Function<Object[], Object>) answer).apply(args) : answer;
        }));
    }
}
