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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javafx.application.Platform;
import javax.security.auth.x500.X500Principal;

import ru.meldator.crypto.ViPNetProvider;
import ru.meldator.crypto.gost3410.GostR341012v256KeyPairGeneratorParameterSpec;
import ru.meldator.crypto.gost3410.GostR341012v256ParamSet;
import ru.meldator.crypto.random.BioRandomResult;
import ru.meldator.crypto.widgets.fx.ContainerDescription;
import ru.meldator.crypto.widgets.fx.ContainerDialog;
import ru.meldator.crypto.widgets.fx.RouletteDialog;

/**
 * Creates a container with a new GOST R 34.10-2012 key gathered from the user's randomness, opens it
 * again and signs a message with the key read back. Run with -Djcrypto.home set.
 */
public final class Example {

    private static final String SIGNATURE = "GOST3411-2012-256withGOST3410-2012-256";

    public static void main(String[] args) {
        Platform.startup(() -> { });
        Platform.runLater(() -> {
            try {
                run();
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
            Platform.exit();
        });
    }

    private static void run() throws Exception {
        Security.addProvider(new ViPNetProvider());
        System.out.println("Provider registered: " + Security.getProvider("ViPNet"));

        ContainerDialog dialog = new ContainerDialog();
        ContainerDescription created = dialog.showCreateDialog(null);
        if (created == null) {
            System.out.println("Cancelled.");
            return;
        }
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
        created.getLocation().mkdirs();
        KeyStore store = KeyStore.getInstance("ViPNetContainer3", "ViPNet");
        store.load(null, null);
        store.setKeyEntry("key", pair.getPrivate(), created.getPassword(),
                new Certificate[] {selfSignedCertificate(pair, "CN=" + created.getName())});
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, created.getPassword());
        }
        created.dispose();
        System.out.println("Stored the private key in " + file);

        dialog.setInitialContainerName(file.getName());
        dialog.setInitialContainerLocation(file.getParentFile());
        ContainerDescription opened = dialog.showOpenDialog(null);
        if (opened == null) {
            System.out.println("Cancelled.");
            return;
        }
        KeyStore reopened = KeyStore.getInstance("ViPNetContainer3", "ViPNet");
        try (InputStream in = new FileInputStream(new File(opened.getLocation(), opened.getName()))) {
            reopened.load(in, null);
        }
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
        verifier.initVerify(pair.getPublic());
        verifier.update(message);
        System.out.println("Signature verified with the generated public key: " + verifier.verify(signature));
    }

    /** An X.509 v3 certificate for the pair, valid from a day ago for a year, signed with its own key. */
    private static Certificate selfSignedCertificate(KeyPair pair, String name) throws Exception {
        // AlgorithmIdentifier { id-tc26-signwithdigest-gost3410-12-256 (1.2.643.7.1.1.3.2) }
        byte[] algorithm = der(0x30, new byte[] {6, 8, 0x2A, (byte) 0x85, 3, 7, 1, 1, 3, 2});
        byte[] subject = new X500Principal(name).getEncoded();
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] validity = der(0x30,
                der(0x17, utc.format(new Date(now - 86_400_000L)).getBytes(StandardCharsets.US_ASCII)),
                der(0x17, utc.format(new Date(now + 365 * 86_400_000L)).getBytes(StandardCharsets.US_ASCII)));
        byte[] tbs = der(0x30, der(0xA0, der(2, new byte[] {2})), der(2, new byte[] {1}), algorithm,
                subject, validity, subject, pair.getPublic().getEncoded());
        Signature signer = Signature.getInstance(SIGNATURE, "ViPNet");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        return CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(der(0x30, tbs, algorithm, der(3, bits))));
    }

    /** A DER element: tag, definite length, then the parts one after another. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.writeBytes(part);
        }
        int length = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length >= 0x100) {
            out.write(0x82);
            out.write(length >> 8);
        } else if (length >= 0x80) {
            out.write(0x81);
        }
        out.write(length);
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }
}
