// Stand-in internals: the JSON metadata (metadata/<number>.json) and preset data (data/*.json) on the classpath.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class MetaFiles {

    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();

    private MetaFiles() {
    }

    /** The metadata of a form or entity, or null when there is none. */
    public static JSONObject get(String number) {
        if (number == null) {
            return null;
        }
        JSONObject meta = CACHE.get(number);
        if (meta == null) {
            String text = read("metadata/" + number + ".json");
            if (text == null) {
                return null;
            }
            meta = JSON.parseObject(text);
            CACHE.put(number, meta);
        }
        return meta;
    }

    /** The numbers of every metadata file. */
    public static List<String> numbers() {
        List<String> numbers = new ArrayList<>();
        for (String file : list("metadata")) {
            numbers.add(file.substring(0, file.length() - ".json".length()));
        }
        return numbers;
    }

    /** The preset data files, each {"entity": number, "rows": [...]}. */
    public static List<JSONObject> presetData() {
        List<JSONObject> files = new ArrayList<>();
        for (String file : list("data")) {
            files.add(JSON.parseObject(read("data/" + file)));
        }
        return files;
    }

    private static String read(String resource) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(resource, e);
        }
    }

    private static TreeSet<String> list(String folder) {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(folder);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                // Only folders on the file system are listed, so metadata or data packed in a jar
                // is left out of numbers() and presetData(), though get() can still read a named
                // file from a jar.
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                Path dir = Paths.get(url.toURI());
                try (Stream<Path> files = Files.list(dir)) {
                    files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".json")).forEach(names::add);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(folder, e);
        }
        return names;
    }
}
