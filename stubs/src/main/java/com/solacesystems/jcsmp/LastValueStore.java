// Stand-in written for this project: it replaces the maker's client API, which can't be used here.
package com.solacesystems.jcsmp;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The JVM-wide store: queue name to the map of its last message, saved to one file per queue.
 * A new map object is stored on every send, so browsers tell messages apart by identity.
 */
final class LastValueStore {

  static final String DIR_PROPERTY = "jcsmp.stub.dir";

  private static final Map<String, Map<String, String>> LAST = new HashMap<>();
  private static final Set<String> LOADED = new HashSet<>();

  private LastValueStore() {}

  /** The queue's last map, or null if nothing was ever sent to it. */
  static synchronized Map<String, String> last(String queue) throws IOException {
    if (LOADED.add(queue)) {
      Path file = file(queue);
      if (Files.exists(file)) {
        Properties saved = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
          saved.load(in);
        }
        Map<String, String> map = new LinkedHashMap<>();
        saved.stringPropertyNames().forEach(key -> map.put(key, saved.getProperty(key)));
        LAST.put(queue, map);
      }
    }
    return LAST.get(queue);
  }

  /** Replaces the queue's last map with a copy of the given one and saves it. */
  static synchronized void replace(String queue, Map<String, String> map) throws IOException {
    Map<String, String> copy = new LinkedHashMap<>(map);
    Properties saved = new Properties();
    saved.putAll(copy);
    Path file = file(queue);
    Files.createDirectories(file.getParent());
    Path part = file.resolveSibling(file.getFileName() + ".part");
    try (Writer out = Files.newBufferedWriter(part, StandardCharsets.UTF_8)) {
      saved.store(out, "Last message of queue " + queue);
    }
    Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
    LOADED.add(queue);
    LAST.put(queue, copy);
  }

  private static Path file(String queue) {
    String dir = System.getProperty(DIR_PROPERTY,
        Paths.get(System.getProperty("user.home"), ".jcsmp-stub").toString());
    return Paths.get(dir, URLEncoder.encode(queue, StandardCharsets.UTF_8) + ".properties");
  }
}
