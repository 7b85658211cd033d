/*
 * Prepares the Android inputs for a Maven build without Gradle. main takes the .aar and .jar files
 * under target/aar in sorted order and jetifies those whose name starts with a JETIFY prefix. It
 * copies every class into one merged jar, where the first copy of a duplicate entry wins, and
 * unpacks each AAR and rewrites its res folder. It then merges the library manifests into the
 * app's and runs aapt over the app's and libraries' resources. Everything goes into
 * target/android-new, which replaces target/android only after every step has succeeded.
 */
import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build step run by `mvn -Pprepare initialize`: what the Android Gradle plugin would do for this project, in plain Java.
 * Unpacks the AARs Maven copied to target/aar, jetifies the support-library artifacts, merges their classes into
 * target/android/aar-classes.jar, rewrites their resources for Debian's aapt (v1), merges the manifests, links all
 * resources with aapt (R classes and the resource APK), writes se.kh.play.BuildConfig and Robolectric's test config.
 */
public class Prepare {
    /**
     * Paths resolve against the working directory, which must be the project root, since src/main
     * is read from there too.
     */
    static final Path TARGET = Paths.get("target");
    static final Path AARS = TARGET.resolve("aar");
    /**
     * The final location; the Robolectric config written by main points here, not at OUT.
     */
    static final Path DONE = TARGET.resolve("android");
    /** Built beside target/android and swapped in at the end, so builds running meanwhile keep a whole set. */
    static final Path OUT = TARGET.resolve("android-new");
    /**
     * Lies outside OUT, so aapt's R sources and BuildConfig are written in place rather than
     * swapped.
     */
    static final Path GEN = TARGET.resolve("generated-sources/android");
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Each entry is matched as a prefix followed by a dash, so a file named glide-something.aar is
     * jetified.
     */
    static final Set<String> JETIFY = Set.of("floatingsearchview", "viewpropertyobjectanimator", "parse-android", "glide");

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new LinkedHashMap<>();
        // Each argument is KEY=VALUE, split at the first '=', so values may contain '='; an
        // argument without '=' makes substring throw. A repeated key keeps its last value but its
        // first position, and that order is the order of BuildConfig's fields.
        for (String a : args) settings.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        // Without this, leftovers of an interrupted run would be merged into this one.
        deleteTree(OUT);
        Files.createDirectories(OUT);
        Files.createDirectories(GEN);
        Config config = ConfigParser.INSTANCE.loadDefaultConfig();
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        List<Document> libManifests = new ArrayList<>();
        // Holds the entry names already written to the merged jar; the first jar to supply a name
        // wins and later copies are dropped.
        Set<String> seen = new HashSet<>();
        try (ZipOutputStream merged = new ZipOutputStream(Files.newOutputStream(OUT.resolve("aar-classes.jar")))) {
            List<Path> inputs;
            try (Stream<Path> s = Files.list(AARS)) {
                // Sorted, so which duplicate class or resource wins is the same on every run.
                inputs = s.filter(p -> p.toString().endsWith(".aar") || p.toString().endsWith(".jar")).sorted().toList();
            }
            for (Path input : inputs) {
                String file = input.getFileName().toString();
                // Drops only the last extension: glide-x.aar gives glide-x.
                String name = file.substring(0, file.lastIndexOf('.'));
                if (JETIFY.stream().anyMatch(j -> name.startsWith(j + "-"))) {
                    Path jetified = OUT.resolve("jetified").resolve(file);
                    Files.createDirectories(jetified.getParent());
                    // Writes the rewritten artifact under OUT/jetified with the same file name;
                    // from here on that copy is read instead of the original.
                    Processor.Companion.createProcessor3(config, false, false, true, false, true, null)
                            .transform2(Set.of(new FileMapping(input.toFile(), jetified.toFile())), true, false);
                    input = jetified;
                }
                // Tested on the original file name, which the jetified copy shares. A plain jar
                // contributes classes only: no manifest and no resources.
                if (file.endsWith(".jar")) {
                    copyClasses(Files.readAllBytes(input), merged, seen);
                    continue;
                }
                Path dir = OUT.resolve("aar").resolve(name);
                unzip(input, dir);
                // classes.jar is optional in an AAR; the jars under libs/ are merged too.
                if (Files.exists(dir.resolve("classes.jar"))) copyClasses(Files.readAllBytes(dir.resolve("classes.jar")), merged, seen);
                if (Files.isDirectory(dir.resolve("libs"))) {
                    try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
                        for (Path lib : libs.toList()) copyClasses(Files.readAllBytes(lib), merged, seen);
                    }
                }
                // Every AAR needs a manifest, or parsing throws and the build stops. The manifest
                // is kept for merging even when the AAR has no resources.
                Document manifest = parse(dir.resolve("AndroidManifest.xml"));
                String pkg = manifest.getDocumentElement().getAttribute("package");
                libManifests.add(manifest);
                Path res = dir.resolve("res");
                // A res tree holding only empty directories is skipped, and its package gets no R
                // class.
                if (Files.isDirectory(res) && hasFiles(res)) {
                    rewriteResources(res);
                    resDirs.add(res);
                    // Each package is kept once, in input order, for aapt's --extra-packages.
                    if (!packages.contains(pkg)) packages.add(pkg);
                }
            }
        }
        Path manifest = OUT.resolve("AndroidManifest.xml");
        // APPLICATION_ID fills ${applicationId} in the copied library entries.
        mergeManifests(Paths.get("src/main/AndroidManifest.xml"), libManifests, settings.get("APPLICATION_ID"), manifest);
        // -m makes package directories under -J. --auto-add-overlay lets later -S directories add
        // new resources, not only override existing ones. aapt gives precedence to the first -S
        // directory, so the app's own resources win over any library's, and earlier libraries win
        // over later ones.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", GEN.toString(), "-F", OUT.resolve("resources.ap_").toString(), "-S", "src/main/res"));
        for (Path r : resDirs) { aapt.add("-S"); aapt.add(r.toString()); }
        aapt.add("--extra-packages");
        // aapt writes an R class for each of these packages besides the manifest's, with the same
        // ids, so library code finds its resources.
        aapt.add(String.join(":", packages));
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        // Throwing here happens before the swap, so target/android stays as it was.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        writeBuildConfig(settings);
        Path testConfig = OUT.resolve("test-config/com/android/tools/test_config.properties");
        Files.createDirectories(testConfig.getParent());
        // These paths point at DONE, where the files will be after the move below, not at OUT.
        Files.writeString(testConfig, "android_merged_manifest=" + DONE.resolve("AndroidManifest.xml").toAbsolutePath() + "\n"
                + "android_resource_apk=" + DONE.resolve("resources.ap_").toAbsolutePath() + "\n"
                + "android_custom_package=" + settings.get("APPLICATION_ID") + "\n");
        // The swap moves the old set aside, moves the new one in, then deletes the old one. The
        // first deleteTree clears an android-old left by a swap that stopped half-way.
        Path old = TARGET.resolve("android-old");
        deleteTree(old);
        // On the first build there is no target/android to move.
        if (Files.exists(DONE)) Files.move(DONE, old);
        Files.move(OUT, DONE);
        deleteTree(old);
    }

    /**
     * Returns true if any regular file lies at any depth; Files.walk also yields dir itself and
     * its subdirectories.
     */
    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path to = dir.resolve(e.getName()).normalize();
                if (e.isDirectory()) { Files.createDirectories(to); continue; }
                // Archives may list files without entries for their directories, so the parent is
                // created for each file.
                Files.createDirectories(to.getParent());
                // Copies only up to the end of the current entry, replacing any file from an
                // earlier unpack.
                Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Streams each entry of one jar into the merged jar. Directory entries and signature files are
     * left out, since signatures describe the source jar. Any name already in seen is skipped, so
     * only the first META-INF/MANIFEST.MF is kept.
     */
    static void copyClasses(byte[] jar, ZipOutputStream out, Set<String> seen) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // seen.add runs last, so only entries that are actually written get recorded; it
                // returns false for a name already taken.
                if (e.isDirectory() || n.matches("META-INF/.*\\.(SF|RSA|DSA)") || !seen.add(n)) continue;
                // Uses a fresh entry, so the source's compressed size and CRC are not applied to
                // the re-deflated data.
                out.putNextEntry(new ZipEntry(n));
                in.transferTo(out);
                out.closeEntry();
            }
        }
    }

    /** The three rewrites Debian's aapt (v1) needs in resources made by newer tools. */
    static void rewriteResources(Path res) throws IOException {
        // Turns <id name="x"/> into <item type="id" name="x"/>.
        Pattern id = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
        // Matches only format written before name on a framework attribute, e.g. <attr
        // format="reference" name="android:foo", and drops the format.
        Pattern attr = Pattern.compile("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"");
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(x -> x.toString().endsWith(".xml")).toList()) {
                // The folder name decides which rewrite applies, so qualified folders such as
                // values-sv or layout-land are included.
                String dir = f.getParent().getFileName().toString();
                String text = Files.readString(f);
                String now = text;
                if (dir.startsWith("values")) {
                    now = id.matcher(now).replaceAll("<item type=\"id\" name=\"$1\"/>");
                    now = attr.matcher(now).replaceAll("<attr name=\"$1\"");
                } else if (dir.startsWith("layout")) {
                    // Every @id/ reference becomes @+id/, which declares the id if no values file
                    // does.
                    now = now.replace("\"@id/", "\"@+id/");
                }
                // Files with no change are left untouched on disk.
                if (!now.equals(text)) Files.writeString(f, now);
            }
        }
    }

    static Document parse(Path file) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Needed so that getAttributeNS(ANDROID, ...) finds android:name.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(file.toFile());
    }

    /** Adds the libraries' permissions and components to the app's manifest, as the Gradle manifest merger does. */
    static void mergeManifests(Path app, List<Document> libs, String appId, Path out) throws Exception {
        Document doc = parse(app);
        Element root = doc.getDocumentElement();
        // The app manifest must contain an application element; the first one receives the library
        // components.
        Element application = (Element) root.getElementsByTagName("application").item(0);
        Set<String> names = new HashSet<>();
        // Keys are the tag name plus android:name, e.g. activitycom.lib.Foo. The app's own names
        // are taken as written, without qualifying them.
        for (Element e : children(root)) names.add(e.getTagName() + e.getAttributeNS(ANDROID, "name"));
        for (Element e : children(application)) names.add(e.getTagName() + e.getAttributeNS(ANDROID, "name"));
        for (Document lib : libs) {
            Element libRoot = lib.getDocumentElement();
            String pkg = libRoot.getAttribute("package");
            for (Element e : children(libRoot)) {
                // Of a library's top-level elements only uses-permission and application are used;
                // new permissions go before application.
                if (e.getTagName().equals("uses-permission") && names.add(e.getTagName() + e.getAttributeNS(ANDROID, "name"))) {
                    root.insertBefore(adopt(doc, e, pkg, appId), application);
                }
                if (!e.getTagName().equals("application")) continue;
                for (Element c : children(e)) {
                    // Other children of a library's application, such as uses-library, are not
                    // copied.
                    if (!Set.of("activity", "service", "receiver", "provider", "meta-data").contains(c.getTagName())) continue;
                    // A relative name such as .Foo in package com.lib becomes com.lib.Foo before
                    // the duplicate check.
                    String name = qualify(c.getAttributeNS(ANDROID, "name"), pkg);
                    if (names.add(c.getTagName() + name)) {
                        application.appendChild(adopt(doc, c, pkg, appId));
                        continue;
                    }
                    // The same component from several libraries (e.g. Firebase's ComponentDiscoveryService): join their children.
                    for (Element existing : children(application)) {
                        if (!existing.getTagName().equals(c.getTagName()) || !existing.getAttributeNS(ANDROID, "name").equals(name)) continue;
                        Set<String> have = new HashSet<>();
                        // Children are matched by android:name. Those without one share the empty
                        // name, so after the first nameless child, nameless children such as
                        // intent-filter are not added.
                        for (Element m : children(existing)) have.add(m.getAttributeNS(ANDROID, "name"));
                        for (Element m : children(c)) if (have.add(m.getAttributeNS(ANDROID, "name"))) existing.appendChild(adopt(doc, m, pkg, appId));
                    }
                }
            }
        }
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out.toFile()));
    }

    static Element adopt(Document doc, Element e, String pkg, String appId) {
        // Makes a deep copy owned by doc, because a node from a library's document cannot be
        // inserted into doc directly.
        Element copy = (Element) doc.importNode(e, true);
        fix(copy, pkg, appId);
        return copy;
    }

    static void fix(Element e, String pkg, String appId) {
        NamedNodeMap attrs = e.getAttributes();
        // Runs backwards, since removing an attribute shifts the indices of those after it.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            // The xmlns:tools declaration has the xmlns namespace, so it is matched by name.
            if ("http://schemas.android.com/tools".equals(a.getNamespaceURI()) || "xmlns:tools".equals(a.getName())) {
                e.removeAttributeNode(a);
            } else {
                // For example, ${applicationId}.provider with appId se.kh.play becomes
                // se.kh.play.provider.
                a.setValue(a.getValue().replace("${applicationId}", appId));
            }
        }
        // Names on meta-data and uses- elements are left as they are; only other elements get
        // their names qualified.
        if (e.hasAttributeNS(ANDROID, "name") && !e.getTagName().equals("meta-data") && !e.getTagName().startsWith("uses-")) {
            e.setAttributeNS(ANDROID, "android:name", qualify(e.getAttributeNS(ANDROID, "name"), pkg));
        }
        // Applies the same changes through the whole copied subtree.
        for (Element c : children(e)) fix(c, pkg, appId);
    }

    static String qualify(String name, String pkg) {
        // Only names starting with a dot are relative; others are returned unchanged.
        return name.startsWith(".") ? pkg + name : name;
    }

    static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        // Collects element children only, skipping text and comments. The list is a snapshot, so
        // callers may append to the node while looping.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) list.add((Element) n);
        return list;
    }

    static void writeBuildConfig(Map<String, String> settings) throws IOException {
        StringBuilder b = new StringBuilder("/** Generated by build/Prepare.java. */\npackage se.kh.play;\n\npublic final class BuildConfig {\n")
                .append("  public static final boolean DEBUG = false;\n")
                .append("  public static final String VERSION_NAME = \"1.0\";\n")
                .append("  public static final int VERSION_CODE = 1;\n");
        // Each setting becomes a String constant named by its key, so keys must be valid Java
        // identifiers. Backslashes are doubled before quotes are escaped, so the value a"b is
        // written as a\"b.
        settings.forEach((k, v) -> b.append("  public static final String ").append(k).append(" = \"")
                .append(v.replace("\\", "\\\\").replace("\"", "\\\"")).append("\";\n"));
        Path file = GEN.resolve("se/kh/play/BuildConfig.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, b.append("}\n").toString());
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each path after everything beneath it, e.g. a/b before a, so
            // directories are empty when they are deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
