/*
 * Turns the app's AAR dependencies into what a plain Maven build can compile and Robolectric can
 * load. main first compares a stamp of every input with the one saved by the last run, and does
 * nothing when they match. Otherwise it unpacks each AAR into a Lib record, merges the manifests,
 * and runs aapt once over all resource directories. It then reads aapt's symbol ids back and
 * rewrites each library's own R.txt into a compiled R class. The stamp is saved only after every
 * step has succeeded.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Android build step for plain Maven (run by exec-maven-plugin before kotlinc):
 * unpacks each AAR's classes into target/classes (test-only AARs into target/test-classes), packages the
 * libraries' and the app's resources with Debian's aapt against framework-res.apk, writes each library package's
 * R class with the ids aapt assigned, merges the libraries' manifests into the app's, and writes Robolectric's
 * com/android/tools/test_config.properties.
 *
 * Args: project dir, build dir, framework-res.apk.
 */
public class AndroidPrep {
    /**
     * Replaces ${applicationId} in the merged manifest and becomes android_custom_package in the
     * Robolectric properties.
     */
    static final String APP_PACKAGE = "dev.timefield.app";

    public static void main(String[] args) throws Exception {
        // Arguments are positional; fewer than three makes this throw before any work starts.
        Path base = Paths.get(args[0]);
        Path build = Paths.get(args[1]);
        Path frameworkRes = Paths.get(args[2]);
        Path appManifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");

        List<Path> mainAars = readList(build.resolve("aars-main.txt"));
        List<Path> testAars = new ArrayList<>(readList(build.resolve("aars-test.txt")));
        // Drops AARs already on the main list, so an AAR on both lists is unpacked once, into
        // classes.
        testAars.removeAll(mainAars);

        // Covers this script's source, both AAR lists, the app manifest, and every resource path
        // with its modification time; a change to any of them forces a full rerun.
        String stampText = Files.readString(base.resolve("build/AndroidPrep.java")) + mainAars + "\n" + testAars + "\n" + Files.readString(appManifest) + "\n" + resListing(appRes);
        Path stamp = build.resolve("android-prep.stamp");
        // The R class check also forces a rerun when the classes directory was wiped but the stamp
        // survived.
        if (Files.exists(stamp) && Files.readString(stamp).equals(stampText)
                && Files.exists(build.resolve("classes/androidx/core/R.class"))) {
            return;
        }

        Path classes = build.resolve("classes");
        Path testClasses = build.resolve("test-classes");
        Path work = build.resolve("android");
        // Wiping the work directory keeps resources from a removed AAR away from aapt; classes and
        // test-classes are not wiped.
        deleteTree(work);
        Files.createDirectories(work);

        List<Lib> libs = new ArrayList<>();
        int i = 0;
        // The counter runs across both loops, so every AAR gets its own aarN directory, and main
        // AARs come before test AARs in libs.
        for (Path aar : mainAars) libs.add(unpack(aar, classes, work.resolve("aar" + (i++))));
        for (Path aar : testAars) libs.add(unpack(aar, testClasses, work.resolve("aar" + (i++))));

        // Robolectric reads the manifest that aapt puts in the resource APK, so aapt gets the merged one.
        Path merged = work.resolve("AndroidManifest.xml");
        // This must run before aapt, which reads the merged file through -M.
        mergeManifests(appManifest, libs, merged);

        // Resources: app first (highest priority), then each library.
        Path rTxtDir = work.resolve("rtxt");
        Files.createDirectories(rTxtDir);
        Path apk = work.resolve("resources.ap_");
        // --auto-add-overlay lets a later -S directory add new resources rather than only override
        // existing ones; --output-text-symbols puts R.txt into rtxt, and the R.java that -J writes
        // there is never compiled.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", merged.toString(), "-I", frameworkRes.toString(), "-F", apk.toString(),
                "--output-text-symbols", rTxtDir.toString(), "-J", rTxtDir.toString()));
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        // Libraries without a res directory add no -S entry.
        for (Lib lib : libs) if (lib.res != null) { cmd.add("-S"); cmd.add(lib.res.toString()); }
        run(cmd, work);

        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(rTxtDir.resolve("R.txt"))) {
            // An R.txt line such as "int color primary 0x7f040003" splits into type "int", kind,
            // name and value; the limit of 4 keeps the value intact.
            String[] p = line.split(" ", 4);
            // Only plain int lines are kept, since int[] lines fail the "int" check; for example,
            // ids gets "color/primary" → "0x7f040003".
            if (p.length == 4 && p[0].equals("int")) ids.put(p[1] + "/" + p[2], p[3]);
        }

        // R classes: one per library package, from the library's own R.txt, with aapt's ids.
        Path gen = work.resolve("gen");
        List<File> sources = new ArrayList<>();
        Map<String, List<Lib>> byPackage = new TreeMap<>();
        // Libraries without a non-empty R.txt or without a package get no R class; libraries that
        // share a package share one class.
        for (Lib lib : libs) if (lib.rTxt != null && lib.pkg != null) byPackage.computeIfAbsent(lib.pkg, k -> new ArrayList<>()).add(lib);
        for (Map.Entry<String, List<Lib>> e : byPackage.entrySet()) {
            List<String> lines = new ArrayList<>();
            // The lines are concatenated in libs order, so in rClass a later library's entry for
            // the same name replaces an earlier one.
            for (Lib lib : e.getValue()) lines.addAll(Files.readAllLines(lib.rTxt));
            // For example, androidx.core becomes gen/androidx/core/R.java.
            Path f = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, rClass(e.getKey(), lines, ids));
            sources.add(f.toFile());
        }
        // Every R class, including those of test-only libraries, is compiled into classes.
        compile(sources, classes);


        Path props = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(props.getParent());
        // Absolute paths keep the properties valid whatever directory the tests run from.
        Files.writeString(props, "android_merged_manifest=" + merged.toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
        // This is written last, so a run that throws leaves an older stamp that no longer matches,
        // and the next build repeats everything.
        Files.writeString(stamp, stampText);
    }

    /**
     * A field stays null when the AAR lacks that part; pkg is also null when the manifest has no
     * package attribute.
     */
    static class Lib {
        String pkg;
        Path res, rTxt, manifest;
    }

    static List<Path> readList(Path f) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.exists(f)) return out;
        // Entries are split on the platform path separator; a missing file gives an empty list,
        // and blank entries are skipped.
        for (String s : Files.readString(f).trim().split(File.pathSeparator)) if (!s.isBlank()) out.add(Paths.get(s.trim()));
        return out;
    }

    static String resListing(Path res) throws IOException {
        if (!Files.isDirectory(res)) return "";
        StringBuilder sb = new StringBuilder();
        try (var s = Files.walk(res)) {
            // The walk is sorted, so the listing changes only when a path is added or removed or
            // its modification time changes; file contents themselves are not read.
            for (Path p : (Iterable<Path>) s.sorted()::iterator) sb.append(p).append(' ').append(Files.getLastModifiedTime(p)).append('\n');
        }
        return sb.toString();
    }

    static Lib unpack(Path aar, Path classesOut, Path dir) throws IOException {
        Lib lib = new Lib();
        Files.createDirectories(dir);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unzipJar(in, classesOut); }
                } else if (name.startsWith("res/") || name.equals("R.txt") || name.equals("AndroidManifest.xml")) {
                    Path out = dir.resolve(name);
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                }
            }
        }
        // fixRes edits the unpacked copy, never the AAR itself.
        if (Files.isDirectory(dir.resolve("res"))) { lib.res = dir.resolve("res"); fixRes(lib.res); }
        // An empty R.txt counts as absent, so that library gets no R class.
        if (Files.exists(dir.resolve("R.txt")) && Files.size(dir.resolve("R.txt")) > 0) lib.rTxt = dir.resolve("R.txt");
        if (Files.exists(dir.resolve("AndroidManifest.xml"))) {
            lib.manifest = dir.resolve("AndroidManifest.xml");
            // The package is taken from the first package="..." in the raw text, with no XML
            // parsing.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(lib.manifest));
            if (m.find()) lib.pkg = m.group(1);
        }
        return lib;
    }

    static void unzipJar(InputStream in, Path out) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            // Each jar's MANIFEST.MF is skipped, so jars do not overwrite one another's manifest
            // in the output.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path p = out.resolve(e.getName());
            Files.createDirectories(p.getParent());
            // Copying from z reads only up to the end of the current entry.
            Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The two things Debian's aapt 10 can't read: {@code <id name=.../>} and the newer android:lStar attribute. */
    static void fixRes(Path res) throws IOException {
        try (var s = Files.walk(res)) {
            for (Path p : (Iterable<Path>) s.filter(f -> f.toString().endsWith(".xml"))::iterator) {
                String t = Files.readString(p);
                // For example, <id name="x"/> becomes <item type="id" name="x"/>; lStar attribute
                // declarations and android:lStar="..." attributes are removed.
                String u = t.replaceAll("<id name=", "<item type=\"id\" name=").replace("</id>", "</item>")
                        .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                        .replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
                // Unchanged files are not rewritten, so their modification times stay as they
                // were.
                if (!u.equals(t)) Files.writeString(p, u);
            }
        }
    }

    /**
     * Plain entries take aapt's id when aapt listed the same kind and name, and otherwise keep the
     * library's value; styleable index entries keep their index; int[] arrays get their attribute
     * ids replaced.
     */
    static String rClass(String pkg, List<String> lines, Map<String, String> ids) {
        Map<String, Map<String, String>> types = new TreeMap<>();
        // Arrays keep their order of appearance, while the other kinds are sorted by the TreeMaps.
        Map<String, String[]> arrays = new LinkedHashMap<>();
        Map<String, Integer> indexes = new HashMap<>();
        for (String line : lines) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            if (p[0].equals("int[]")) {
                // For example, "{ 0x7f010001, 0x7f010002 }" gives two elements, and "{ }" gives an
                // empty array.
                String body = p[3].replaceAll("[{}\\s]", "");
                arrays.put(p[2], body.isEmpty() ? new String[0] : body.split(","));
            } else if (p[1].equals("styleable")) {
                // A styleable index must be a decimal int; any other value throws
                // NumberFormatException.
                indexes.put(p[2], Integer.parseInt(p[3].trim()));
                types.computeIfAbsent("styleable", k -> new TreeMap<>()).put(p[2], p[3].trim());
            } else {
                types.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], ids.getOrDefault(p[1] + "/" + p[2], p[3].trim()));
            }
        }
        // Each styleable array keeps the library's index order, with aapt's id for each of its attributes.
        for (Map.Entry<String, String[]> a : arrays.entrySet()) {
            String[] v = a.getValue().clone();
            for (Map.Entry<String, Integer> ix : indexes.entrySet()) {
                String k = ix.getKey();
                // Index names are the array name plus "_" plus the attribute: for example, Foo_bar
                // = 1 makes slot 1 of Foo take aapt's id for attr/bar. Indexes past the array's
                // end are skipped.
                if (!k.startsWith(a.getKey() + "_") || ix.getValue() >= v.length) continue;
                String attr = k.substring(a.getKey().length() + 1);
                // Attributes whose names start with android_ keep the library's value, and so does
                // any attribute aapt did not list.
                if (!attr.startsWith("android_")) {
                    String id = ids.get("attr/" + attr);
                    if (id != null) v[ix.getValue()] = id;
                }
            }
            a.setValue(v);
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
        Set<String> all = new TreeSet<>(types.keySet());
        // The styleable class is emitted even when the lines hold arrays but no index entries.
        if (!arrays.isEmpty()) all.add("styleable");
        for (String type : all) {
            sb.append("  public static final class ").append(type).append(" {\n");
            for (Map.Entry<String, String> f : types.getOrDefault(type, Map.of()).entrySet())
                sb.append("    public static int ").append(f.getKey()).append(" = ").append(f.getValue()).append(";\n");
            if (type.equals("styleable"))
                for (Map.Entry<String, String[]> a : arrays.entrySet())
                    sb.append("    public static int[] ").append(a.getKey()).append(" = {").append(String.join(",", a.getValue())).append("};\n");
            sb.append("  }\n");
        }
        return sb.append("}\n").toString();
    }

    static void compile(List<File> sources, Path out) throws IOException {
        // With no R sources, the system compiler is never looked up.
        if (sources.isEmpty()) return;
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            Files.createDirectories(out);
            // A null diagnostic listener sends compiler errors to System.err, and --release 17
            // fixes the class-file target.
            boolean ok = javac.getTask(null, fm, null, List.of("-d", out.toString(), "-nowarn", "--release", "17"), null,
                    fm.getJavaFileObjectsFromFiles(sources)).call();
            if (!ok) throw new IOException("R classes did not compile");
        }
    }

    static void mergeManifests(Path appManifest, List<Lib> libs, Path out) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is what lets getAttributeNS find android:name.
        f.setNamespaceAware(true);
        Document app = f.newDocumentBuilder().parse(appManifest.toFile());
        Element root = app.getDocumentElement();
        Element application = first(root, "application");
        if (application == null) { application = app.createElement("application"); root.appendChild(application); }
        Set<String> permissions = new HashSet<>();
        // Permissions are seeded from the app, so a library repeating one adds nothing; a
        // permission with no android:name counts under the empty string.
        for (Element e : children(root, "uses-permission")) permissions.add(e.getAttributeNS(ANDROID, "name"));
        for (Lib lib : libs) {
            if (lib.manifest == null) continue;
            Document d = f.newDocumentBuilder().parse(lib.manifest.toFile());
            Element r = d.getDocumentElement();
            for (Element e : children(r, "uses-permission")) {
                // Library permissions go just before application, in the order the libraries come.
                if (permissions.add(e.getAttributeNS(ANDROID, "name"))) root.insertBefore(app.importNode(e, true), application);
            }
            Element a = first(r, "application");
            if (a == null) continue;
            for (Node n = a.getFirstChild(); n != null; n = n.getNextSibling()) {
                // Only element children of each library's application are merged; the attributes
                // of that application element and its text nodes are dropped.
                if (n instanceof Element) mergeInto(application, (Element) app.importNode(n, true));
            }
        }
        // This runs after merging, so placeholders from library manifests are replaced too.
        replacePlaceholders(root);
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(app), new StreamResult(out.toFile()));
    }

    static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /** Adds e to parent, or, where parent has an element of the same tag and android:name, merges e into that one. */
    static void mergeInto(Element parent, Element e) {
        // The first element with the same tag and the same android:name wins; two elements without
        // android:name match each other, because both names read as empty.
        for (Element same : children(parent, e.getTagName())) {
            if (!same.getAttributeNS(ANDROID, "name").equals(e.getAttributeNS(ANDROID, "name"))) continue;
            NamedNodeMap attrs = e.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr a = (Attr) attrs.item(i);
                // Attributes already present keep their value, so the app's and earlier libraries'
                // settings take priority; the clone avoids taking a node that still belongs to e.
                if (!same.hasAttributeNS(a.getNamespaceURI(), a.getLocalName())) same.setAttributeNodeNS((Attr) a.cloneNode(true));
            }
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) mergeInto(same, (Element) n.cloneNode(true));
            return;
        }
        parent.appendChild(e);
    }

    static void replacePlaceholders(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            // Every occurrence in an attribute value is replaced; text content is left alone.
            if (a.getValue().contains("${applicationId}")) a.setValue(a.getValue().replace("${applicationId}", APP_PACKAGE));
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) replacePlaceholders((Element) n);
    }

    static Element first(Element parent, String name) {
        List<Element> l = children(parent, name);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Only direct children are searched, and names are compared as written, including any prefix.
     */
    static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) out.add((Element) n);
        return out;
    }

    static void run(List<String> cmd, Path dir) throws Exception {
        // Stderr is merged into stdout, so one read drains both and the process cannot stall on a
        // full pipe.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        // The output is read fully before waitFor, which lets the process finish writing.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("aapt failed:\n" + output);
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            // Reverse path order deletes each directory's contents before the directory itself.
            for (Path q : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(q);
        }
    }
}
