/*
 * Builds a TLS SSLContext from PEM files and returns its socket factory. Every certificate in the
 * CA file becomes a trusted entry of an in-memory trust store. The client key and its certificate
 * chain become the only entry of an in-memory key store. getSocketFactory drives these steps,
 * readCertificates and readPrivateKey parse the files, and path resolves each file name. Security
 * and I/O failures surface as IllegalStateException.
 */
package com.jalverex.spring.cloud.stream.binder.mqtt;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the TLS socket factory of the MQTT clients from PEM files: the CA certificate(s) to trust,
 * the client certificate and its PKCS#8 private key (encrypted when a password is given). Files are
 * given as paths or file: URIs. Host name checking is set on the connection options, not here.
 */
final class SslUtil {

    private SslUtil() {
    }

    static SocketFactory getSocketFactory(String caFile, String clientCertificateFile, String clientKeyFile,
                                          String password, boolean sslHostNameVerification) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store; without it, setting entries throws
            // KeyStoreException.
            trustStore.load(null, null);
            int i = 0;
            for (Certificate ca : readCertificates(certificateFactory, caFile)) {
                // A CA file with three certificates gives the aliases ca-0, ca-1 and ca-2, so no
                // entry overwrites another.
                trustStore.setCertificateEntry("ca-" + i++, ca);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);

            // The same characters protect the key entry and unlock it in kmf.init, so the two
            // always match; a null password throws NullPointerException, which the catch does not
            // wrap.
            char[] keyPassword = password.toCharArray();
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setKeyEntry("client", readPrivateKey(clientKeyFile, keyPassword), keyPassword,
                    readCertificates(certificateFactory, clientCertificateFile).toArray(new Certificate[0]));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, keyPassword);

            SSLContext context = SSLContext.getInstance("TLS");
            // Passing null for the SecureRandom selects the default source.
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Could not set up TLS for the MQTT client", e);
        }
    }

    private static Collection<? extends Certificate> readCertificates(CertificateFactory factory, String file)
            throws IOException, GeneralSecurityException {
        try (InputStream in = Files.newInputStream(path(file))) {
            // generateCertificates returns every PEM certificate block in the stream, in file
            // order.
            return factory.generateCertificates(in);
        }
    }

    private static PrivateKey readPrivateKey(String file, char[] password) throws IOException, GeneralSecurityException {
        String pem = Files.readString(path(file), StandardCharsets.US_ASCII);
        // Only the PKCS#8 forms are parsed: "PRIVATE KEY" as is and "ENCRYPTED PRIVATE KEY" after
        // decryption.
        boolean encrypted = pem.contains("ENCRYPTED PRIVATE KEY");
        // The regex strips the BEGIN and END marker lines, and the MIME decoder skips the
        // remaining line breaks.
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]+-----", ""));
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(der);
        if (encrypted) {
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
            // PBES2 (openssl's default) names its real scheme in the parameters, e.g. PBEWithHmacSHA256AndAES_256.
            String algorithm = "PBES2".equals(info.getAlgName()) ? info.getAlgParameters().toString() : info.getAlgName();
            // The cipher and the secret key factory share the algorithm name;
            // info.getAlgParameters() supplies the salt and iteration count.
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password)),
                    info.getAlgParameters());
            // getKeySpec decrypts and replaces the spec, which was built from the still-encrypted
            // bytes.
            keySpec = info.getKeySpec(cipher);
        }
        // PKCS#8 does not tell the key type up front, so RSA is tried first and EC second; any
        // other key type fails with the EC attempt's exception.
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(keySpec);
        } catch (InvalidKeySpecException e) {
            return KeyFactory.getInstance("EC").generatePrivate(keySpec);
        }
    }

    private static Path path(String file) {
        // "file:/etc/my%20ca.pem" is decoded to the path "/etc/my ca.pem"; a plain name such as
        // "certs/ca.pem" resolves against the working directory.
        return file.startsWith("file:") ? Path.of(URI.create(file)) : Path.of(file);
    }
}
