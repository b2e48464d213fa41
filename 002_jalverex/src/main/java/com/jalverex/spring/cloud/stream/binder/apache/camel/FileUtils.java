/*
 * Static helpers for the binder's local files: reading the home and temp directory properties,
 * building the default work directory path, deleting a directory tree, and turning paths into URIs
 * and back. The property readers return null when the security policy denies access, and callers
 * such as getDefaultLocalWorkDirectory pass that null on instead of failing.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {
    private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

    private static final String DEFAULT_LOCAL_WORK_DIRECTORY  = ".solace";

    private FileUtils() {
    }

    public static String getUserHomeDirectory() {
        try {
            return System.getProperty("user.home");
        } catch (SecurityException e) {
            log.error("Access to 'user.home' is restricted by the security policy.", e);
            return null;
        }
    }

    public static String getJavaTempDirectory() {
        try {
            return System.getProperty("java.io.tmpdir");
        } catch (SecurityException e) {
            log.error("Access to 'java.io.tmpdir' is restricted by the security policy.", e);
            return null;
        }
    }

    public static String getDefaultLocalWorkDirectory() {
        final String javaTempDirectory = getJavaTempDirectory();

        // Example: a temp directory of /tmp gives /tmp/.solace. The joining separator is always a
        // forward slash.
        return javaTempDirectory != null ? String.format("%s/%s", Path.of(javaTempDirectory), DEFAULT_LOCAL_WORK_DIRECTORY) : null;
    }

    public static void deleteDirectory(final Path path) throws IOException {

        // A missing path returns without error, so repeated shutdowns do not fail here.
        if (!Files.exists(path)) return;
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Files are deleted as they are visited and each directory only after its
                // contents, so every directory is empty when removed. The first failed delete
                // throws and stops the walk.
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public static String normalizePath(String pathUri) {
        try {
            URI uri = new URI(pathUri);
            Path path = Paths.get(uri);
            return path.toString();
        } catch (IllegalArgumentException | FileSystemNotFoundException | URISyntaxException e) {
            return pathUri;
        }
    }

    public static String toUriWithPrefix(String pathUri) {
        // Null, empty or whitespace-only input is rejected before any parsing.
        if (StringUtils.isBlank(pathUri)) {
            throw new IllegalArgumentException("Invalid pathUri: " + pathUri);
        }

        try {
            // Try to parse as URI
            log.debug("Parsing URI from path: {}", pathUri);
            URI uri = new URI(pathUri);
            // A one-letter scheme is a Windows drive letter (C:/x), converted as a path below.
            if (uri.getScheme() != null && uri.getScheme().length() > 1) {
                log.debug("URI already has a scheme, returning original path: {}", pathUri);
                return pathUri; // Already a URI with a scheme
            }
        } catch (URISyntaxException e) {
            // Not a valid URI, continue with Path conversion
            log.debug("Path is not a valid URI, treating it as a file path: {}", pathUri);
        }

        try {
            // Convert to absolute URI
            log.debug("Converting path to URI: {}", pathUri);
            Path path = Paths.get(pathUri);
            String uriString = path.toUri().toString();
            log.debug("Converted path to URI string: {}", uriString);
            return uriString;
        } catch (IllegalArgumentException e) {
            log.debug("Failed to convert path to URI, returning original path: {}", pathUri);
            return pathUri;
        }
    }
}
