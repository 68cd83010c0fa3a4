/*
 * Registers the ViPNet provider and asks the user for a new container and for randomness. It
 * generates a GOST R 34.10-2012 256-bit key pair from that randomness and stores the private key,
 * with a self-signed certificate, in a ViPNetContainer3 key store written to the chosen file. It
 * then reopens the file through the open dialog and reads the key back with the password given
 * there. Finally it signs a fixed message and checks the signature against the public key still
 * held in memory. main starts the JavaFX toolkit and hands run to its application thread, where
 * the dialogs are shown.
 */
package ru.meldator.example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javafx.application.Platform;
import javax.security.auth.x500.X500Principal;

import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.asn1.x509.AlgorithmIdentifier;
import ru.meldator.asn1.x509.Validity;
import ru.meldator.crypto.ViPNetProvider;
import ru.meldator.crypto.gost3410.GostR341012v256KeyPairGeneratorParameterSpec;
import ru.meldator.crypto.gost3410.GostR341012v256ParamSet;
import ru.meldator.crypto.random.BioRandomResult;
import ru.meldator.crypto.widgets.fx.ContainerDescription;
import ru.meldator.crypto.widgets.fx.ContainerDialog;
import ru.meldator.crypto.widgets.fx.RouletteDialog;
import ru.meldator.oid.TK26ObjectIdentifiers;

/**
 * Creates a container with a new GOST R 34.10-2012 key gathered from the user's randomness, opens it
 * again and signs a message with the key read back. Run with -Djcrypto.home set.
 */
public final class Example {

    /**
     * One algorithm name serves the certificate, the signing and the verification, so all three
     * use the same digest and key size; its output is 64 bytes for a 256-bit key, as GostR3410Test
     * checks.
     */
    private static final String SIGNATURE = "GOST3411-2012-256withGOST3410-2012-256";

    public static void main(String[] args) {
        // Platform.startup must come once before runLater; the empty runnable adds nothing on
        // start.
        Platform.startup(() -> { });
        Platform.runLater(() -> {
            try {
                run();
            } catch (Exception e) {
                e.printStackTrace();
                // A failure ends the JVM with status 1 and skips the Platform.exit below.
                System.exit(1);
            }
            // Platform.exit shuts the toolkit down once run has returned, whether it finished or
            // stopped at a cancelled dialog.
            Platform.exit();
        });
    }

    private static void run() throws Exception {
        // Every later getInstance names the provider "ViPNet", so it must be registered first;
        // addProvider ignores a second provider of the same name.
        Security.addProvider(new ViPNetProvider());
        System.out.println("Provider registered: " + Security.getProvider("ViPNet"));

        ContainerDialog dialog = new ContainerDialog();
        // The owner window is null. A null result means the user cancelled, and run stops before
        // anything is generated or written.
        ContainerDescription created = dialog.showCreateDialog(null);
        if (created == null) {
            System.out.println("Cancelled.");
            return;
        }
        // This randomness reaches the generator only through the parameter spec below, together
        // with the CryptoPro_A set.
        BioRandomResult randomness = new RouletteDialog().showDialog(null);
        if (randomness == null) {
            System.out.println("Cancelled.");
            return;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("GOST3410-2012-256", "ViPNet");
        generator.initialize(new GostR341012v256KeyPairGeneratorParameterSpec(
                GostR341012v256ParamSet.CryptoPro_A, randomness));
        KeyPair pair = generator.generateKeyPair();
        System.out.println("Generated a " + pair.getPrivate().getAlgorithm() + " key pair");

        // KeyStore.setKeyEntry takes a private key only with a certificate chain: a self-signed one.
        File file = new File(created.getLocation(), created.getName());
        // mkdirs returns false when the folder already exists, and its result is not needed:
        // FileOutputStream fails on its own if the folder cannot be made.
        created.getLocation().mkdirs();
        KeyStore store = KeyStore.getInstance("ViPNetContainer3", "ViPNet");
        // load(null, null) initialises an empty key store; setKeyEntry on a store never loaded
        // throws KeyStoreException.
        store.load(null, null);
        // The alias "key" is the one read back after reopening, and the same password is passed
        // again to store.
        store.setKeyEntry("key", pair.getPrivate(), created.getPassword(),
                new Certificate[] {selfSignedCertificate(pair, "CN=" + created.getName())});
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, created.getPassword());
        }
        // dispose comes after store, the last call that reads the password from this description.
        created.dispose();
        System.out.println("Stored the private key in " + file);

        // The open dialog starts at the file just written, so the user need not look for it.
        dialog.setInitialContainerName(file.getName());
        dialog.setInitialContainerLocation(file.getParentFile());
        ContainerDescription opened = dialog.showOpenDialog(null);
        if (opened == null) {
            System.out.println("Cancelled.");
            return;
        }
        KeyStore reopened = KeyStore.getInstance("ViPNetContainer3", "ViPNet");
        try (InputStream in = new FileInputStream(new File(opened.getLocation(), opened.getName()))) {
            // No password is given at load time; the one from the open dialog is used only to read
            // the entry.
            reopened.load(in, null);
        }
        // The cast holds because the entry was stored from a PrivateKey.
        PrivateKey key = (PrivateKey) reopened.getKey("key", opened.getPassword());
        opened.dispose();
        System.out.println("Loaded the private key from " + new File(opened.getLocation(), opened.getName()));

        byte[] message = "Hello, GOST!".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance(SIGNATURE, "ViPNet");
        signer.initSign(key);
        signer.update(message);
        byte[] signature = signer.sign();
        System.out.println("Signed the message with " + SIGNATURE + ": " + signature.length + " bytes");
        Signature verifier = Signature.getInstance(SIGNATURE, "ViPNet");
        // The public key comes from the pair in memory, not from the file, so a true result shows
        // that the private key read back matches it.
        verifier.initVerify(pair.getPublic());
        verifier.update(message);
        System.out.println("Signature verified with the generated public key: " + verifier.verify(signature));
    }

    /** A self-signed X.509 certificate for the pair, valid from a day ago for a year. */
    public static Certificate selfSignedCertificate(KeyPair pair, String name) throws Exception {
        // Milliseconds are cut so both validity bounds fall on whole seconds: 12345 ms becomes
        // 12000 ms.
        long now = System.currentTimeMillis() / 1000 * 1000;
        // The same identifier goes inside the signed part and next to the signature, as X.509
        // requires both to agree.
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(TK26ObjectIdentifiers.id_tc26_signwithdigest_gost3410_12_256, null);
        byte[] subject = new X500Principal(name).getEncoded();
        // Fields follow the X.509 TBSCertificate order without the optional version, which makes a
        // version 1 certificate: serial number 1, signature algorithm, issuer, validity, subject,
        // public key.
        ByteArrayOutputStream tbs = new ByteArrayOutputStream();
        try (Asn1Writer writer = new Asn1Writer(tbs).writeConstructed(Asn1Tags.SEQUENCE_TAG)) {
            writer.writeInteger(1);
            algorithm.write(writer);
            // Issuer and subject are the same name, which makes the certificate self-signed.
            writer.writeElement(subject);
            // One day is 86,400,000 ms, so the year is 365 × 86,400,000 = 31,536,000,000 ms. The L
            // suffix keeps this in long arithmetic, since the product would overflow an int.
            new Validity(now - 86_400_000L, now + 365 * 86_400_000L).write(writer);
            writer.writeElement(subject);
            // The public key's encoding is written as the SubjectPublicKeyInfo element.
            writer.writeElement(pair.getPublic().getEncoded());
        }
        Signature signer = Signature.getInstance(SIGNATURE, "ViPNet");
        signer.initSign(pair.getPrivate());
        // The signed bytes are read only after the writer's try block has closed it.
        signer.update(tbs.toByteArray());
        ByteArrayOutputStream certificate = new ByteArrayOutputStream();
        // The certificate is a SEQUENCE of the TBS bytes, the algorithm identifier again and the
        // signature as a BIT STRING.
        try (Asn1Writer writer = new Asn1Writer(certificate).writeConstructed(Asn1Tags.SEQUENCE_TAG)) {
            writer.writeElement(tbs.toByteArray());
            algorithm.write(writer);
            writer.writeBitString(Asn1Tags.BIT_STRING_TAG, 0, signer.sign());
        }
        // The standard X.509 factory parses the DER into the Certificate that setKeyEntry needs;
        // malformed bytes throw CertificateException here.
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate.toByteArray()));
    }
}
