/*
 * Build helper with two modes chosen in main. unpack copies the classes of a folder of AARs into
 * one flat class folder and their resources into one folder per AAR. aapt copies those per-library
 * resource folders with framework names the installed framework-res.apk lacks removed or replaced,
 * runs aapt once over app and library resources, and then writes each library's R class from its
 * R.txt using the ids aapt gave in the app's R.txt. The modes share nothing but files: aapt's
 * --libs folders must be laid out as NAME/res, NAME/R.txt and NAME/AndroidManifest.xml, which is
 * how unpack writes them. Inside aapt the order matters: the framework names come first because
 * sanitizing and manifest merging need them, and the R classes come last because they read the
 * R.txt that aapt writes.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper run by Maven (exec-maven-plugin, `java AarTool.java ...`, JDK 11+ source launch).
 *  unpack AARDIR CLASSES_OUT UNPACKED_OUT
 *     flattens classes.jar + libs/*.jar of every AAR into CLASSES_OUT (kotlin_module name clashes are
 *     renamed, META-INF/services files are concatenated) and extracts res/, R.txt, AndroidManifest.xml,
 *     assets/ into UNPACKED_OUT/<aar-name>/.
 *  aapt ... (see aapt())
 */
public class AarTool {
  /**
   * The first argument picks the mode and the rest are passed on; any other mode throws
   * IllegalArgumentException naming it.
   */
  public static void main(String[] a) throws Exception {
    switch (a[0]) {
      case "unpack": unpack(Paths.get(a[1]), Paths.get(a[2]), Paths.get(a[3])); break;
      case "aapt": aapt(Arrays.copyOfRange(a, 1, a.length)); break;
      default: throw new IllegalArgumentException(a[0]);
    }
  }

  // ---------------------------------------------------------------- unpack
  static void unpack(Path aarDir, Path classesOut, Path unpackedOut) throws IOException {
    Files.createDirectories(classesOut);
    Files.createDirectories(unpackedOut);
    // Keyed by entry path in a TreeMap; each jar's copy of a service file is appended here and
    // written only after every AAR has been read.
    Map<String, ByteArrayOutputStream> services = new TreeMap<>();
    List<Path> aars;
    // AARs are sorted so the run is repeatable; Files.write overwrites, so when two jars hold the
    // same class path, the AAR that sorts last wins.
    try (Stream<Path> s = Files.list(aarDir)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    for (Path aar : aars) {
      // Only a trailing ".aar" is cut, e.g. "core-1.2.aar" gives "core-1.2", used both as the
      // unpacked folder and as the kotlin_module suffix.
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      Path dest = unpackedOut.resolve(name);
      try (ZipFile z = new ZipFile(aar.toFile())) {
        for (ZipEntry e : Collections.list(z.entries())) {
          String n = e.getName();
          if (e.isDirectory()) continue;
          // Any jar under libs/, at any depth, matches, since only the prefix and suffix are
          // checked.
          if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
            try (InputStream in = z.getInputStream(e)) { flattenJar(in, classesOut, services, name); }
          } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("R.txt") || n.equals("AndroidManifest.xml") || n.equals("public.txt")) {
            Path out = dest.resolve(n);
            Files.createDirectories(out.getParent());
            try (InputStream in = z.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
          }
        }
      }
    }
    // Written last so each file holds every contribution, e.g. two jars each naming one provider
    // give a file with both lines.
    for (Map.Entry<String, ByteArrayOutputStream> s : services.entrySet()) {
      Path out = classesOut.resolve(s.getKey());
      Files.createDirectories(out.getParent());
      Files.write(out, s.getValue().toByteArray());
    }
    System.out.println("AarTool: flattened " + aars.size() + " AARs into " + classesOut);
  }

  /**
   * Reads the nested jar as a stream straight from the AAR entry; it is not unpacked to disk
   * first.
   */
  static void flattenJar(InputStream jarIn, Path classesOut, Map<String, ByteArrayOutputStream> services, String aarName) throws IOException {
    ZipInputStream zin = new ZipInputStream(jarIn);
    ZipEntry e;
    while ((e = zin.getNextEntry()) != null) {
      String n = e.getName();
      if (e.isDirectory()) continue;
      String up = n.toUpperCase(Locale.ROOT);
      // Manifests, signature files and module-info classes belong to one jar each and would
      // collide or misdescribe the merged folder, so they are dropped; the upper-case copy makes
      // the signature check case-insensitive.
      if (up.equals("META-INF/MANIFEST.MF") || up.endsWith(".SF") || up.endsWith(".RSA") || up.endsWith(".DSA") || n.equals("module-info.class") || n.endsWith("/module-info.class")) continue;
      byte[] data = zin.readAllBytes();
      if (n.startsWith("META-INF/services/")) {
        ByteArrayOutputStream b = services.computeIfAbsent(n, k -> new ByteArrayOutputStream());
        // The added newline keeps the last line of one contribution from running into the first
        // line of the next.
        b.write(data); b.write('\n');
        continue;
      }
      Path out = classesOut.resolve(n);
      // E.g. a second META-INF/foo.kotlin_module from AAR "lib-1.0" is written as
      // META-INF/foo__lib_1_0.kotlin_module.
      if (n.endsWith(".kotlin_module") && Files.exists(out)) {
        // the file name does not matter to kotlinc; keep both
        out = classesOut.resolve(n.replaceFirst("\\.kotlin_module$", "__" + aarName.replaceAll("[^A-Za-z0-9_]", "_") + ".kotlin_module"));
      }
      Files.createDirectories(out.getParent());
      Files.write(out, data);
    }
  }


  // ---------------------------------------------------------------- aapt
  /**
   * aapt --manifest M --res APPRES --libs DIR... --framework framework-res.apk --work W --gen G --apk OUT.ap_
   *      [--test-config DIR] [--test-activities-from DIR...] [--aapt aapt]
   * 1. copies every library res/ into W/res/NAME, rewriting what Debian's aapt (Android 10) cannot
   *    compile: <id name=".."/> (aapt2 shorthand) becomes <item type="id">, references to framework
   *    resources newer than framework-res.apk (android:lStar, @android:color/system_*) are dropped or
   *    replaced by a literal colour;
   * 2. runs aapt once over app + library res: app R.java, R.txt, resource APK;
   * 3. writes an R class for every library package from the library's R.txt, with the ids from the
   *    app's R.txt (styleables re-sorted by attr id, the way the Android Gradle plugin does it);
   * 4. writes com/android/tools/test_config.properties. The manifest given to aapt and Robolectric is the
   *    app manifest plus the <activity> entries of the libraries named by --test-activities-from.
   */
  static void aapt(String[] args) throws Exception {
    Map<String, List<String>> o = new HashMap<>();
    // Arguments are read as flag/value pairs; repeated flags such as --libs, --assets and
    // --test-activities-from collect every value, and an odd count throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < args.length; i += 2) o.computeIfAbsent(args[i], k -> new ArrayList<>()).add(args[i + 1]);
    // --manifest, --res, --framework, --work, --gen and --apk are required; a missing one throws
    // NullPointerException here.
    Path manifest = Paths.get(o.get("--manifest").get(0)).toAbsolutePath();
    Path appRes = Paths.get(o.get("--res").get(0)).toAbsolutePath();
    Path framework = Paths.get(o.get("--framework").get(0));
    Path work = Paths.get(o.get("--work").get(0)).toAbsolutePath();
    Path gen = Paths.get(o.get("--gen").get(0)).toAbsolutePath();
    Path apk = Paths.get(o.get("--apk").get(0)).toAbsolutePath();
    String aaptBin = o.getOrDefault("--aapt", List.of("aapt")).get(0);
    long t0 = System.currentTimeMillis();

    // Loaded before any copying because sanitizeTree and the manifest merge both test names
    // against this set.
    Set<String> fw = frameworkNames(aaptBin, framework, work);
    String appPkg = manifestPackage(manifest);

    // 1. libraries: sanitized res copies, R.txt per package
    List<Path> libs = new ArrayList<>();
    for (String d : o.getOrDefault("--libs", List.of())) {
      // Each subfolder of a --libs folder is one unpacked library; sorting keeps the -S order, and
      // so aapt's precedence, the same between runs.
      try (Stream<Path> s = Files.list(Paths.get(d))) { s.filter(Files::isDirectory).sorted().forEach(libs::add); }
    }
    // Earlier copies and generated sources are removed so that a library dropped from the build
    // leaves no stale resources or R class behind.
    deleteTree(work.resolve("res"));
    deleteTree(gen);
    List<Path> resDirs = new ArrayList<>();
    // A TreeMap, so R classes are written in package order; one package can gather several R.txt
    // files, which are merged later.
    Map<String, List<Path>> pkgToRtxt = new TreeMap<>();
    Set<String> seen = new HashSet<>();
    for (Path lib : libs) {
      String name = lib.getFileName().toString();
      if (!seen.add(name)) continue; // same AAR unpacked by two modules
      Path res = lib.resolve("res");
      if (Files.isDirectory(res)) {
        Path dst = work.resolve("res").resolve(name);
        sanitizeTree(res, dst, fw);
        resDirs.add(dst);
      }
      Path rtxt = lib.resolve("R.txt");
      Path man = lib.resolve("AndroidManifest.xml");
      // An R class is only written for a library with a non-empty R.txt and a manifest; a library
      // whose package equals the app's is skipped because aapt already writes that R.
      if (Files.exists(rtxt) && Files.size(rtxt) > 0 && Files.exists(man)) {
        String pkg = manifestPackage(man);
        if (pkg != null && !pkg.equals(appPkg)) pkgToRtxt.computeIfAbsent(pkg, k -> new ArrayList<>()).add(rtxt);
      }
    }

    // 2. manifest for aapt and Robolectric: the app's, plus the <activity> entries of the libraries named by
    //    --test-activities-from (e.g. ui-test-manifest's ComponentActivity, needed by createComposeRule())
    Path testManifest = manifest;
    if (o.containsKey("--test-activities-from")) {
      StringBuilder acts = new StringBuilder();
      // Matches either a self-closing <activity .../> or an element up to the nearest </activity>;
      // DOTALL lets the match span lines.
      Pattern act = Pattern.compile("<activity\\b(?:[^>]*/>|.*?</activity>)", Pattern.DOTALL);
      for (String d : o.get("--test-activities-from")) {
        List<Path> ms;
        try (Stream<Path> s = Files.list(Paths.get(d))) { ms = s.map(x -> x.resolve("AndroidManifest.xml")).filter(Files::exists).sorted().collect(Collectors.toList()); }
        for (Path m : ms) { Matcher mm = act.matcher(Files.readString(m)); while (mm.find()) acts.append("        ").append(mm.group()).append("\n"); }
      }
      // String.replace inserts the collected activities before every "</application>" in the app
      // manifest.
      String merged = Files.readString(manifest).replace("</application>", acts + "    </application>");
      // aapt (Android 10) rejects names newer than its framework-res: drop those attributes, and the API 34
      // foreground service type (the running host does not check it)
      merged = replaceUnknown(ANDROID_XML_ATTR, merged, m -> fw.contains("attr/" + m.group(1)) ? m.group() : "")
          .replaceAll("\\s+android:foregroundServiceType=\"specialUse\"", "");
      testManifest = work.resolve("manifest/AndroidManifest.xml"); // aapt insists on this file name
      Files.createDirectories(testManifest.getParent());
      Files.writeString(testManifest, merged);
    }

    // 3. aapt (with the merged manifest: Robolectric resolves activities from the one compiled into the APK)
    Files.createDirectories(gen);
    Path sym = work.resolve("symbols");
    Files.createDirectories(sym);
    Files.createDirectories(apk.getParent());
    // -m writes R.java under package folders in -J; --auto-add-overlay accepts library resources
    // the app does not define; the app's -S comes first, and aapt gives the earliest -S folder
    // precedence.
    List<String> cmd = new ArrayList<>(List.of(aaptBin, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
        "-M", testManifest.toString(), "-I", framework.toString(), "-S", appRes.toString()));
    for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
    for (String a : o.getOrDefault("--assets", List.of())) { cmd.add("-A"); cmd.add(a); }
    cmd.addAll(List.of("-J", gen.toString(), "--output-text-symbols", sym.toString(), "-F", apk.toString()));
    // The full command is saved so a failure message can point to it for rerunning by hand.
    Files.write(work.resolve("aapt-command.txt"), String.join(" ", cmd).getBytes(StandardCharsets.UTF_8));
    // inheritIO puts aapt's messages in the build log.
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: see " + work.resolve("aapt-command.txt"));

    // 4. library R classes
    Symbols app = Symbols.read(sym.resolve("R.txt"));
    // One counter for all libraries and for both plain ids and styleable children, e.g. the first
    // missing symbol gets 0x7f7f0000 and the next 0x7f7f0001.
    int placeholder = 0x7f7f0000; // ids for symbols that the sanitized resources no longer define
    for (Map.Entry<String, List<Path>> e : pkgToRtxt.entrySet()) {
      Symbols lib = new Symbols();
      for (Path r : e.getValue()) lib.merge(Symbols.read(r));
      StringBuilder sb = new StringBuilder("/* generated by AarTool from R.txt */\npackage " + e.getKey() + ";\n\npublic final class R {\n");
      for (Map.Entry<String, Map<String, String>> t : lib.ints.entrySet()) {
        if (t.getKey().equals("styleable")) continue;
        sb.append("  public static final class ").append(t.getKey()).append(" {\n");
        for (String n : t.getValue().keySet()) {
          // aapt compiled every library's resources together with the app's, so the app's R.txt
          // holds the final ids; the values in the library's own R.txt are not used here.
          String v = app.ints.getOrDefault(t.getKey(), Map.of()).get(n);
          if (v == null) v = "0x" + Integer.toHexString(placeholder++);
          sb.append("    public static final int ").append(n).append(" = ").append(v).append(";\n");
        }
        sb.append("  }\n");
      }
      if (!lib.styleables.isEmpty()) {
        sb.append("  public static final class styleable {\n");
        for (Map.Entry<String, List<String[]>> s : lib.styleables.entrySet()) {
          // children: [childName, libraryId]; resolve ids, then order by id like aapt does
          List<long[]> ids = new ArrayList<>();
          List<String> names = new ArrayList<>();
          for (String[] c : s.getValue()) {
            String attr = c[0];
            long id;
            // Framework attributes keep the id from the library's R.txt; only the other attributes
            // are looked up in the app's attr table.
            if (attr.startsWith("android_")) id = Long.decode(c[1]);
            else {
              String v = app.ints.getOrDefault("attr", Map.of()).get(attr);
              id = v != null ? Long.decode(v) : placeholder++;
            }
            // Each id is paired with its position in names, so the name can be found again after
            // sorting.
            ids.add(new long[] {id, names.size()});
            names.add(attr);
          }
          // E.g. children a (0x7f010005) and android_text (0x0101014f) sort to { 0x101014f,
          // 0x7f010005 }, so Foo_android_text = 0 and Foo_a = 1.
          ids.sort(Comparator.comparingLong(x -> x[0]));
          sb.append("    public static final int[] ").append(s.getKey()).append(" = {");
          for (int i = 0; i < ids.size(); i++) sb.append(i == 0 ? " " : ", ").append("0x").append(Long.toHexString(ids.get(i)[0]));
          sb.append(" };\n");
          for (int i = 0; i < ids.size(); i++)
            sb.append("    public static final int ").append(s.getKey()).append('_').append(names.get((int) ids.get(i)[1])).append(" = ").append(i).append(";\n");
        }
        sb.append("  }\n");
      }
      sb.append("}\n");
      // E.g. package com.example.lib becomes gen/com/example/lib/R.java.
      Path out = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
      Files.createDirectories(out.getParent());
      Files.write(out, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    // 5. Robolectric test config
    if (o.containsKey("--test-config")) {
      // Robolectric reads the resource APK, the manifest and the package from this properties file
      // on the test classpath.
      Path f = Paths.get(o.get("--test-config").get(0)).resolve("com/android/tools/test_config.properties");
      Files.createDirectories(f.getParent());
      Properties props = new Properties();
      props.setProperty("android_resource_apk", apk.toString());
      props.setProperty("android_merged_manifest", testManifest.toString());
      props.setProperty("android_custom_package", appPkg);
      try (OutputStream out = Files.newOutputStream(f)) { props.store(out, "generated by AarTool"); }
    }
    // The +1 counts the app's own res folder.
    System.out.println("AarTool: aapt over " + (resDirs.size() + 1) + " res dirs, " + pkgToRtxt.size() + " library R classes, " + (System.currentTimeMillis() - t0) + " ms");
  }

  /**
   * Parsed R.txt. Lines read "int TYPE NAME VALUE" or "int[] styleable NAME { id, ... }"; plain
   * ints go into ints by type and name, and arrays end up in styleables as [childName, id] lists.
   */
  static final class Symbols {
    final Map<String, Map<String, String>> ints = new TreeMap<>();      // type -> name -> value
    final Map<String, List<String[]>> styleables = new TreeMap<>();    // name -> [child, libId]
    static Symbols read(Path f) throws IOException {
      Symbols s = new Symbols();
      Map<String, List<String>> arrays = new HashMap<>();
      for (String line : Files.readAllLines(f)) {
        line = line.trim();
        if (line.isEmpty()) continue;
        // A limit of 4 keeps an array value such as "{ 0x1, 0x2 }" as one word.
        String[] w = line.split("\\s+", 4);
        if (w[0].equals("int[]")) {
          String body = w[3].replaceAll("[{}]", "").trim();
          // An empty "{ }" gives an empty list rather than one empty string.
          arrays.put(w[2], body.isEmpty() ? List.of() : Arrays.asList(body.split("\\s*,\\s*")));
        } else if (w[1].equals("styleable")) {
          // child index; resolved against the arrays after reading
          s.ints.computeIfAbsent("styleable", k -> new TreeMap<>()).put(w[2], w[3]);
        } else {
          s.ints.computeIfAbsent(w[1], k -> new TreeMap<>()).put(w[2], w[3]);
        }
      }
      // attach children to arrays: child "X_attr" belongs to the longest array name X that is a prefix
      Map<String, String> childIdx = s.ints.getOrDefault("styleable", Map.of());
      List<String> arrayNames = new ArrayList<>(arrays.keySet());
      // Longer names are tried first, e.g. child "Foo_Bar_baz" at index 0 goes to array Foo_Bar as
      // "baz" and not to Foo as "Bar_baz".
      arrayNames.sort(Comparator.comparingInt(String::length).reversed());
      Map<String, String[][]> slots = new HashMap<>();
      for (String a : arrays.keySet()) slots.put(a, new String[arrays.get(a).size()][]);
      for (Map.Entry<String, String> c : childIdx.entrySet()) {
        int idx = Integer.decode(c.getValue());
        for (String a : arrayNames) {
          // When the index is out of range or the slot is already filled, the next shorter prefix
          // is tried; a child matching no array is dropped.
          if (c.getKey().startsWith(a + "_") && idx < arrays.get(a).size() && slots.get(a)[idx] == null) {
            slots.get(a)[idx] = new String[] {c.getKey().substring(a.length() + 1), arrays.get(a).get(idx)};
            break;
          }
        }
      }
      for (String a : arrays.keySet()) {
        List<String[]> l = new ArrayList<>();
        // Slots no child filled are left out, so a list can be shorter than its array.
        for (String[] x : slots.get(a)) if (x != null) l.add(x);
        s.styleables.put(a, l);
      }
      // Children now live in styleables, so ints keeps only the plain types that the R writer
      // turns into nested classes.
      s.ints.remove("styleable");
      return s;
    }
    /**
     * When names repeat, the later file wins: ints are overwritten per name, and a styleable's
     * whole child list is replaced.
     */
    void merge(Symbols o) {
      o.ints.forEach((t, m) -> ints.computeIfAbsent(t, k -> new TreeMap<>()).putAll(m));
      styleables.putAll(o.styleables);
    }
  }

  static String manifestPackage(Path manifest) throws IOException {
    // Takes the first package="..." in the file as text, with no XML parsing; null when there is
    // none.
    Matcher m = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
    return m.find() ? m.group(1) : null;
  }

  /** names (type/name) that framework-res.apk defines, from `aapt dump resources`, cached in work/. */
  static Set<String> frameworkNames(String aaptBin, Path framework, Path work) throws Exception {
    // The cache name carries the framework file's size, e.g. framework-names-1234.txt, so a
    // framework-res.apk of another size is dumped again.
    Path cache = work.resolve("framework-names-" + Files.size(framework) + ".txt");
    if (!Files.exists(cache)) {
      Files.createDirectories(work);
      Process p = new ProcessBuilder(aaptBin, "dump", "resources", framework.toString()).redirectErrorStream(true).start();
      Set<String> names = new TreeSet<>();
      // From a spec line, e.g. "... android:attr/theme: flags=...", this takes "attr/theme"; the
      // colon ends the name.
      Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+/[A-Za-z0-9_.]+)");
      try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
        String l;
        while ((l = r.readLine()) != null) { Matcher m = spec.matcher(l); if (m.find()) names.add(m.group(1)); }
      }
      // An empty set also counts as failure, since sanitizing against it would strip every
      // android: reference.
      if (p.waitFor() != 0 || names.isEmpty()) throw new IllegalStateException("aapt dump resources " + framework + " failed");
      Files.write(cache, names);
    }
    return new HashSet<>(Files.readAllLines(cache));
  }

  /**
   * aapt2 shorthand <id name="x"/>, rewritten to <item type="id" name="x"/>.
   */
  static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
  /**
   * The leading whitespace is part of each match, so a removed element leaves no indented blank
   * line.
   */
  static final Pattern STYLEABLE_ANDROID_ATTR = Pattern.compile("\\s*<attr\\s+name=\"android:([A-Za-z0-9_]+)\"\\s*/>");
  static final Pattern STYLE_ANDROID_ITEM = Pattern.compile("\\s*<item\\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*>[^<]*</item>");
  /**
   * Theme references in both forms, ?android:attr/x and ?android:x.
   */
  static final Pattern ANDROID_THEME_REF = Pattern.compile("\\?android:(?:attr/)?([A-Za-z0-9_]+)");
  static final Pattern ANDROID_XML_ATTR = Pattern.compile("\\s+android:([A-Za-z0-9_]+)\\s*=\\s*\"[^\"]*\"");
  static final Pattern ANDROID_REF = Pattern.compile("@android:([a-z]+)/([A-Za-z0-9_.]+)");

  static void sanitizeTree(Path src, Path dst, Set<String> fw) throws IOException {
    List<Path> files;
    try (Stream<Path> s = Files.walk(src)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
    for (Path f : files) {
      Path out = dst.resolve(src.relativize(f).toString());
      Files.createDirectories(out.getParent());
      if (!f.toString().endsWith(".xml")) { Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING); continue; }
      String x = Files.readString(f);
      String y = ID_TAG.matcher(x).replaceAll("<item type=\"id\" name=\"$1\"/>");
      // E.g. <attr name="android:lStar"/> in a declare-styleable is removed when the framework has
      // no attr/lStar.
      y = replaceUnknown(STYLEABLE_ANDROID_ATTR, y, m -> fw.contains("attr/" + m.group(1)) ? m.group() : "");
      y = replaceUnknown(STYLE_ANDROID_ITEM, y, m -> fw.contains("attr/" + m.group(1)) ? m.group() : "");
      y = replaceUnknown(ANDROID_THEME_REF, y, m -> {
        if (fw.contains("attr/" + m.group(1))) return m.group();
        throw new IllegalStateException(f + ": " + m.group() + " is not in framework-res.apk; teach AarTool.sanitizeTree about it");
      });
      // E.g. android:lStar="0.5" on an element is removed when the framework lacks that attribute.
      y = replaceUnknown(ANDROID_XML_ATTR, y, m -> fw.contains("attr/" + m.group(1)) ? m.group() : "");
      y = replaceUnknown(ANDROID_REF, y, m -> {
        if (fw.contains(m.group(1) + "/" + m.group(2))) return m.group();
        if (m.group(1).equals("color")) return "#FF808080";
        throw new IllegalStateException(f + ": " + m.group() + " is not in framework-res.apk; teach AarTool.sanitizeTree about it");
      });
      Files.writeString(out, y);
    }
  }

  /**
   * The function decides each match: returning m.group() keeps it, and returning "" deletes it;
   * quoteReplacement makes $ and \ in the result literal instead of group references.
   */
  static String replaceUnknown(Pattern p, String s, java.util.function.Function<Matcher, String> f) {
    Matcher m = p.matcher(s);
    StringBuilder sb = new StringBuilder();
    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m)));
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * A missing path does nothing; reverse order puts children before their folders, so each folder
   * is empty when it is deleted.
   */
  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) { for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x); }
  }
}
