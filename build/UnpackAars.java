/*
 * Unpacks Android library archives so that their classes sit in a plain directory and their
 * resource ids become Java source. main takes its first argument as the classes output directory
 * and its second as the R source root; each later argument is a directory scanned for .aar files.
 * unpackAll opens each archive, hands each embedded jar to unpackJar, and reads the manifest and
 * R.txt. Once both of those are found, writeR turns R.txt into an R class for the archive's
 * package. Copies replace existing files, so a class found in two jars ends up as the one unpacked
 * last.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper: puts AARs on a class path, which Maven can't. Usage: UnpackAars classesDir rSourceDir aarDir...
 * Each AAR's classes.jar and libs/*.jar are unpacked into classesDir, and its R.txt becomes an R class
 * of the AAR's package in rSourceDir.
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        // With fewer than two arguments this throws ArrayIndexOutOfBoundsException; with exactly
        // two, nothing is unpacked.
        Path classes = Paths.get(args[0]), rDir = Paths.get(args[1]);
        for (int i = 2; i < args.length; i++) unpackAll(Paths.get(args[i]), classes, rDir);
    }

    private static void unpackAll(Path aars, Path classes, Path rDir) throws IOException {
        // A missing or non-directory argument is skipped without error.
        if (!Files.isDirectory(aars)) return;
        try (Stream<Path> files = Files.list(aars)) {
            // The cast turns the stream's iterator into an Iterable for the enhanced for loop, so
            // an IOException from the body propagates without being wrapped inside a lambda.
            for (Path aar : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".aar"))::iterator) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    // The empty defaults mean that an archive without a manifest or an R.txt
                    // produces no R class.
                    String manifest = "", rTxt = "";
                    for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                        String name = e.getName();
                        // Only classes.jar at the archive root and jars under libs/ are unpacked;
                        // other entries, such as resources, are ignored.
                        if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                            unpackJar(zip.getInputStream(e).readAllBytes(), classes);
                        } else if (name.equals("AndroidManifest.xml")) {
                            manifest = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        } else if (name.equals("R.txt")) {
                            rTxt = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        }
                    }
                    // Takes the first package attribute in the manifest text; for example,
                    // package="com.example.lib" yields com.example.lib.
                    Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    if (!rTxt.isBlank() && pkg.find()) writeR(pkg.group(1), rTxt, rDir);
                }
            }
        }
    }

    private static void unpackJar(byte[] jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // META-INF entries are skipped, so the signatures and manifests of separate jars
                // are not copied into the shared classes directory.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path target = out.resolve(e.getName());
                // Parent directories are created for each entry because directory entries are
                // skipped and may be absent from the jar.
                Files.createDirectories(target.getParent());
                // Copies only the current entry's bytes, because ZipInputStream stops each read at
                // the entry's end.
                Files.copy(in, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** R.txt lines read "int type name 0x7f010000" or "int[] styleable name { 0x7f.., 0x7f.. }". */
    private static void writeR(String pkg, String rTxt, Path rDir) throws IOException {
        Map<String, StringBuilder> types = new LinkedHashMap<>();
        for (String line : rTxt.split("\n")) {
            // A limit of four fields keeps a styleable array literal such as "{ 0x7f01, 0x7f02 }"
            // whole as the initializer; blank or short lines give fewer than four fields and are
            // dropped.
            String[] f = line.trim().split(" ", 4);
            if (f.length < 4) continue;
            // Fields are grouped by resource type in first-seen order and are not final; for
            // example, "int attr foo 0x7f010000" adds "public static int foo = 0x7f010000;" to the
            // nested class attr.
            types.computeIfAbsent(f[1], t -> new StringBuilder())
                    .append("    public static ").append(f[0]).append(' ').append(f[2]).append(" = ")
                    .append(f[3]).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, fields) -> src.append("  public static final class ").append(type)
                .append(" {\n").append(fields).append("  }\n"));
        // Package dots become directories, so package a.b.c writes rDir/a/b/c/R.java, replacing
        // any earlier file there.
        Path file = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, src.append("}\n"));
    }
}
