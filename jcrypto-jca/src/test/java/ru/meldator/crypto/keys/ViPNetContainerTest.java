/*
 * Checks that a ViPNetContainer round-trips one entry through bytes: the write helper serializes a
 * container holding the entry, and the read helper parses it back and requires exactly one entry.
 * A recovered key is judged by behaviour rather than by its bytes. A secret key must encrypt a
 * block exactly as the original does, and a private key must sign so that the original public key
 * verifies. Unwrapping with the same kek must succeed, and unwrapping with any freshly generated
 * key must throw UnrecoverableKeyException. Truncated files and files with a damaged first byte
 * must be rejected with IOException.
 */
package ru.meldator.crypto.keys;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.asn1.x509.AlgorithmIdentifier;
import ru.meldator.asn1.x509.Validity;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.crypto.gost28147.Gost28147ParamSet;
import ru.meldator.crypto.gost28147.Gost28147SecretKey;
import ru.meldator.crypto.gost3410.GostR341012v256KeyPairGeneratorParameterSpec;
import ru.meldator.crypto.gost3410.GostR341012v256KeyPairGeneratorSpi;
import ru.meldator.crypto.gost3410.GostR341012v256ParamSet;
import ru.meldator.crypto.gost3410.GostR341012v256PrivateKey;
import ru.meldator.crypto.gost3410.GostR341012v256PublicKey;
import ru.meldator.crypto.random.ViPNetRandom;
import ru.meldator.oid.TK26ObjectIdentifiers;

class ViPNetContainerTest {

    /**
     * Shared by the tests of one instance; JUnit Jupiter creates a new instance per test method by
     * default, so each test wraps under its own random kek.
     */
    private final Gost28147SecretKey kek = newKey();

    @Test
    void secretKeyComesBackWithTheRightKek() throws Exception {
        Gost28147SecretKey key = newKey();
        // The info record pairs a record for the stored key with a record describing the kek, and
        // the entry is written encrypted under kek.
        byte[] file = write(new ViPNetContainerEntry(new ViPNetInfoRecord(new ViPNetKeyInfoRecord(key),
                new ViPNetKeyInfoRecord(kek, 64, ViPNetKeyInfoRecord.SECRET_KEY_TYPE, false)), key, kek));
        // The written file must start with the four ASCII bytes "ITCS".
        assertArrayEquals("ITCS".getBytes("US-ASCII"), Arrays.copyOf(file, 4));

        ViPNetContainerEntry entry = read(file);
        Gost28147SecretKey back = (Gost28147SecretKey) entry.getKey(kek);
        // Both arrays start as the same two-word block, and encrypt works on them in place, so
        // equal results show that the recovered key matches the original.
        int[] expected = {1, 2};
        int[] actual = {1, 2};
        key.encrypt(Gost28147ParamSet.CryptoPro_A, expected);
        back.encrypt(Gost28147ParamSet.CryptoPro_A, actual);
        assertArrayEquals(expected, actual);
        // A different random key must be refused with an exception, not turned into a wrong key.
        assertThrows(UnrecoverableKeyException.class, () -> entry.getKey(newKey()));
    }

    @Test
    void privateKeyAndCertificateComeBack() throws Exception {
        GostR341012v256KeyPairGeneratorSpi generator = new GostR341012v256KeyPairGeneratorSpi();
        generator.initialize(new GostR341012v256KeyPairGeneratorParameterSpec(GostR341012v256ParamSet.CryptoPro_A), null);
        KeyPair pair = generator.generateKeyPair();
        GostR341012v256PrivateKey key = (GostR341012v256PrivateKey) pair.getPrivate();
        GostR341012v256PublicKey publicKey = (GostR341012v256PublicKey) pair.getPublic();
        // The public point is packed into 64 bytes: X little-endian in bytes 0 to 31, then Y in
        // bytes 32 to 63.
        byte[] point = new byte[64];
        ByteOrder.LittleEndian.bigIntegerToBytes(publicKey.getPointQ().getAffineX(), point, 0, 32);
        ByteOrder.LittleEndian.bigIntegerToBytes(publicKey.getPointQ().getAffineY(), point, 32, 32);
        X509Certificate certificate = certificate(publicKey);
        // This entry also carries the certificate and the packed point, so both can be compared
        // after reading.
        byte[] file = write(new ViPNetContainerEntry(new ViPNetInfoRecord(new ViPNetKeyInfoRecord(key, certificate),
                new ViPNetKeyInfoRecord(kek, 64, ViPNetKeyInfoRecord.SECRET_KEY_TYPE, false), certificate, point), key, kek));

        ViPNetContainerEntry entry = read(file);
        assertEquals(certificate, entry.getInfo().getCertificate());
        assertArrayEquals(point, entry.getInfo().getPublicKey());
        GostR341012v256PrivateKey back = (GostR341012v256PrivateKey) entry.getKey(kek);
        // A 32-byte digest that is all zero except the first byte; the 64-byte signature is
        // written at offset 0.
        byte[] digest = new byte[32];
        digest[0] = 7;
        byte[] signature = new byte[64];
        back.sign(digest, signature, 0);
        assertTrue(publicKey.verify(digest, signature, 0));
        assertThrows(UnrecoverableKeyException.class, () -> entry.getKey(newKey()));
    }

    @Test
    void truncatedOrForeignFileIsRefused() throws Exception {
        Gost28147SecretKey key = newKey();
        // A null kek record is accepted, so the entry carries only the stored key's record.
        byte[] file = write(new ViPNetContainerEntry(new ViPNetInfoRecord(new ViPNetKeyInfoRecord(key), null), key, kek));
        // Each prefix must fail, including the 4-byte one that holds the whole magic and the one
        // that lacks only the final byte.
        for (int length : new int[] {2, 4, 10, file.length - 1})
            assertThrows(IOException.class, () -> new ViPNetContainer(new ByteArrayInputStream(Arrays.copyOf(file, length))));
        // The full-length file with its first magic byte changed must also be refused.
        file[0] = 'X';
        assertThrows(IOException.class, () -> new ViPNetContainer(new ByteArrayInputStream(file)));
    }

    private static Gost28147SecretKey newKey() {
        // 32 bytes drawn from the shared ViPNetRandom session stream, which also goes to the key.
        byte[] value = new byte[32];
        ViPNetRandom.getViPNetRandom().nextSessionBytes(value);
        return new Gost28147SecretKey(value, ViPNetRandom.getViPNetRandom());
    }

    private static byte[] write(ViPNetContainerEntry entry) throws IOException {
        ViPNetContainer container = new ViPNetContainer();
        container.getEntries().add(entry);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        container.write(out);
        return out.toByteArray();
    }

    private static ViPNetContainerEntry read(byte[] file) throws Exception {
        ViPNetContainer container = new ViPNetContainer(new ByteArrayInputStream(file));
        assertEquals(1, container.getEntries().size());
        return container.getEntries().get(0);
    }

    /** A certificate for the key, valid for an hour either side of now; its signature is not checked here. */
    private static X509Certificate certificate(PublicKey key) throws Exception {
        long now = System.currentTimeMillis() / 1000 * 1000;
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(TK26ObjectIdentifiers.id_tc26_signwithdigest_gost3410_12_256, null);
        byte[] name = new X500Principal("CN=test").getEncoded();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The nested writers follow the ASN.1 nesting: the inner block ends the TBSCertificate
        // before the outer SEQUENCE gets its signatureAlgorithm and signature.
        try (Asn1Writer certificate = new Asn1Writer(out).writeConstructed(Asn1Tags.SEQUENCE_TAG)) {
            try (Asn1Writer tbs = certificate.writeConstructed(Asn1Tags.SEQUENCE_TAG)) {
                // Serial number 1, with no version field, then signature algorithm, issuer,
                // validity, subject (the same name as the issuer) and SubjectPublicKeyInfo from
                // getEncoded.
                tbs.writeInteger(1);
                algorithm.write(tbs);
                tbs.writeElement(name);
                new Validity(now - 3600000, now + 3600000).write(tbs);
                tbs.writeElement(name);
                tbs.writeElement(key.getEncoded());
            }
            algorithm.write(certificate);
            // The signature is 64 zero bytes with 0 unused bits; generateCertificate parses it
            // without verifying it.
            certificate.writeBitString(Asn1Tags.BIT_STRING_TAG, 0, new byte[64]);
        }
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(out.toByteArray()));
    }
}
