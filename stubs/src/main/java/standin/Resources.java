// Host-only helper of the stand-in (no game class): lists classpath resources for datapacks and translations.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class Resources {
    private Resources() {}

    /** Every resource whose path starts with the folder, from directories and jars, the first root winning. */
    public static Map<String, URL> list(String folder) {
        Map<String, URL> found = new TreeMap<>();
        try {
            Enumeration<URL> roots = Thread.currentThread().getContextClassLoader().getResources(folder);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    Path base = Path.of(URI.create(root.toString()));
                    try (Stream<Path> files = Files.walk(base)) {
                        for (Path file : files.filter(Files::isRegularFile).toList())
                            found.putIfAbsent(folder + "/" + base.relativize(file).toString().replace('\\', '/'), file.toUri().toURL());
                    }
                } else if (root.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        String base = connection.getJarFileURL().toString();
                        jar.stream().filter(e -> !e.isDirectory() && e.getName().startsWith(folder + "/"))
                                .forEach(e -> found.putIfAbsent(e.getName(), url("jar:" + base + "!/" + e.getName())));
                    }
                }
            }
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        }
        return found;
    }

    /** The namespaces under a top folder such as assets or data. */
    public static Map<String, Map<String, URL>> byNamespace(String top) {
        Map<String, Map<String, URL>> result = new LinkedHashMap<>();
        list(top).forEach((path, url) -> {
            String rest = path.substring(top.length() + 1);
            int slash = rest.indexOf('/');
            if (slash > 0) result.computeIfAbsent(rest.substring(0, slash), k -> new TreeMap<>()).put(rest.substring(slash + 1), url);
        });
        return result;
    }

    public static String read(URL url) {
        try (InputStream in = url.openStream()) { return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8); }
        catch (IOException failed) { throw new UncheckedIOException(failed); }
    }

    private static URL url(String text) {
        try { return URI.create(text).toURL(); } catch (IOException failed) { throw new UncheckedIOException(failed); }
    }
}
