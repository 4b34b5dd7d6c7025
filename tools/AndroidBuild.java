/*
 * Build step that Maven runs before compiling (exec-maven-plugin, a single-file Java program):
 * Maven copies the AARs to target/aars but puts none on a class path, so this unpacks each one's
 * classes (classes.jar and libs/*.jar) into target/classes, or target/test-classes for test-only
 * ones, and its res/ beside them, then runs Debian's aapt to make R for the app and each library
 * package with resources, and the resource package that Robolectric loads.
 *
 * Arguments: the project folder, the framework-res.apk to link against.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Unpacks every AAR in aars/all, in sorted name order, using list for the names and unjar and copy
 * for the writes, and lets membership in aars/main decide both the class folder and whether
 * resources are taken. Resource folders and manifest packages gathered in the loop feed one aapt
 * command at the end. So an AAR reaches R only if it is main, has res/ files and its manifest has
 * a package attribute. Files with the same path are overwritten, so later AARs and later entries
 * win.
 */
public class AndroidBuild {

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        // Main status rests on the file name alone: foo.aar found in both folders counts as main.
        Set<String> mainAars = new TreeSet<>(list(target.resolve("aars/main")));
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (String aar : list(target.resolve("aars/all"))) {
            boolean main = mainAars.contains(aar);
            Path classes = target.resolve(main ? "classes" : "test-classes");
            Path res = target.resolve("aar-res").resolve(aar);
            try (ZipFile zip = new ZipFile(target.resolve("aars/all").resolve(aar).toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String name = e.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (main && name.startsWith("res/") && !e.isDirectory()) {
                        copy(zip.getInputStream(e), res.resolve(name));
                    }
                }
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                // The res folder exists once copy has written a res/ file under it, so AARs
                // without resources are skipped here.
                if (main && Files.isDirectory(res.resolve("res")) && manifest != null) {
                    String text = new String(zip.getInputStream(manifest).readAllBytes(), "UTF-8");
                    // Only the first package="..." match is used. With no match the AAR is left
                    // out of both lists, so packages and resDirs stay the same length.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text);
                    if (m.find()) {
                        packages.add(m.group(1));
                        resDirs.add(res.resolve("res").toString());
                    }
                }
            }
        }

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // --auto-add-overlay lets the extra -S folders add resources that the app's own res lacks.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", args[1],
                "-A", base.resolve("src/main/assets").toString(),
                "-J", rDir.toString(),
                "-F", target.resolve("resources.apk").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir);
        }
        cmd.add("--extra-packages");
        // Packages are joined by colons, so a.b and c.d give "a.b:c.d", and aapt makes an R class
        // for each.
        cmd.add(String.join(":", packages));
        // inheritIO sends aapt's output to the calling console. A non-zero exit fails the build
        // and shows the full command.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + cmd);
        }
    }

    static List<String> list(Path dir) throws IOException {
        List<String> names = new ArrayList<>();
        // A missing folder gives an empty list, so the build still runs aapt for the app alone.
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> s = Files.newDirectoryStream(dir, "*.aar")) {
                for (Path p : s) {
                    names.add(p.getFileName().toString());
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        // Each getNextEntry moves the shared stream to the next entry, and copy reads only to that
        // entry's end.
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (!e.isDirectory() && !e.getName().equals("META-INF/MANIFEST.MF")) {
                copy(jar, dir.resolve(e.getName()));
            }
        }
    }

    static void copy(InputStream in, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        // The stream is not closed here, which unjar relies on, since it keeps reading after each
        // entry.
        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
    }
}
