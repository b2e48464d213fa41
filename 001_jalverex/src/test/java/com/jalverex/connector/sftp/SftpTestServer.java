package com.jalverex.connector.sftp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * An SFTP server for tests (Apache MINA SSHD) on 127.0.0.1 and a free port, serving a temporary
 * directory to one password account.
 */
public final class SftpTestServer implements AutoCloseable {

    public static final String USER = "tester";

    /** Holds characters that a URL-encoded query would break. */
    public static final String PASSWORD = "p@ss+w&rd=1 %x)";

    private final SshServer server = SshServer.setUpDefaultServer();

    private final Path root;

    public SftpTestServer() throws IOException {
        root = Files.createTempDirectory("sftp-root");
        server.setHost("127.0.0.1");
        // Port 0 takes a free port; port() reads it after start.
        server.setPort(0);
        // A host key generated at start; clients must turn off strict host key checking, as the
        // tests do.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only this user and password are accepted.
        server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // "/" for clients is the temporary directory, so paths here are relative to root.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
    }

    /** For static fields: a failed start is thrown unchecked. */
    public static SftpTestServer startQuietly() {
        try {
            return new SftpTestServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getPort();
    }

    /** The directory the server shows as "/". */
    public Path root() {
        return root;
    }

    /** An sftp destination for the directory dir under the root. */
    public String uri(String dir) {
        // No credentials in the URI; they are passed as separate endpoint parameters.
        return "sftp://127.0.0.1:" + port() + "/" + dir;
    }

    /**
     * Writes a file under the root in one step (through a hidden file, which pollers skip),
     * creating its directories.
     */
    public void write(String relativePath, String content) throws IOException {
        Path file = root.resolve(relativePath);
        // The leading '.' keeps pollers from picking up the file while it is written.
        Path hidden = file.resolveSibling("." + file.getFileName());
        Files.createDirectories(file.getParent());
        Files.writeString(hidden, content);
        // An atomic move, so a poller never sees partial content; REPLACE_EXISTING lets tests
        // rewrite a file.
        Files.move(hidden, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @Override
    public void close() throws IOException {
        // Stops at once instead of waiting for open sessions.
        server.stop(true);
    }
}
