/*
 * Runs GOST 28147-89 in electronic codebook mode on top of the buffered block engine, and wraps
 * keys. Each 8-byte block goes straight through the key's encrypt or decrypt, and a running byte
 * count caps the total per instance. Wrapping derives a diversified key-encryption key from an
 * 8-byte UKM, encrypts the content key under it and appends a MAC. Unwrapping reverses these steps
 * with a fresh decrypting instance of this class and checks the MAC.
 */
package ru.meldator.crypto.gost28147;

import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.common.util.Hex;
import ru.meldator.crypto.random.ViPNetRandom;

@ExcludeObfuscation
final class Gost28147CipherECBMode extends BufferedBlockMode {

    /**
     * 4 * 1024 * 1024 = 4194304 bytes, which is 524288 blocks of 8 bytes.
     */
    private static final long MAX_ECB_DATA_SIZE = 4 * 1024 * 1024L;

    /**
     * Counts bytes passed through this instance in either direction. Nothing in this class resets
     * it, so it keeps growing across re-inits.
     */
    private long processed;

    @Override
    protected final String getName() {
        return "ECB";
    }

    @Override
    protected final boolean isIVRequired(int opmode) {
        // Only wrapping takes an IV, because the IV supplies the UKM; unwrap reads its UKM from
        // the wrapped bytes instead.
        return opmode == Cipher.WRAP_MODE;
    }

    @Override
    protected final boolean isWrappingSupported() {
        return true;
    }

    @Override
    protected final void encryptBlock(int[] block) {
        // The block is transformed before the limit is checked. With 4194304 bytes already done,
        // the next block is still encrypted in place, the count becomes 4194312, and only then is
        // the exception thrown.
        key.encrypt(paramSet, block);
        processed += 8;
        if (processed > MAX_ECB_DATA_SIZE) {
            throw new IllegalStateException("It is forbidden to encrypt data of more than 4 Mb");
        }
    }

    @Override
    protected final void decryptBlock(int[] block) {
        key.decrypt(paramSet, block);
        processed += 8;
        if (processed > MAX_ECB_DATA_SIZE) {
            throw new IllegalStateException("It is forbidden to decrypt data of more than 4 Mb");
        }
    }

    @Override
    protected final byte[] wrap(final Key keyToWrap) {
        // UKM taken from the IV
        byte[] ukm = new byte[8];
        // The two IV words are written back little-endian, the same order init used to read them,
        // so the UKM equals the 8 IV bytes the caller gave.
        ByteOrder.LittleEndian.intToBytes(iv[0], ukm, 0);
        ByteOrder.LittleEndian.intToBytes(iv[1], ukm, 4);

        final Gost28147SecretKey divKek = diverseKey(ukm);
        byte[] encryptedCek = ((Gost28147SecretKey) keyToWrap).getEncryptedECB(paramSet, divKek);
        byte[] mac = divKek.countKeyMac(paramSet, (Gost28147SecretKey) keyToWrap, ukm);

        // The result is laid out as UKM, then encrypted key, then MAC, the order unwrap parses.
        final byte[] wrapped = new byte[ukm.length + encryptedCek.length + mac.length];
        System.arraycopy(ukm, 0, wrapped, 0, ukm.length);
        System.arraycopy(encryptedCek, 0, wrapped, ukm.length, encryptedCek.length);
        System.arraycopy(mac, 0, wrapped, ukm.length + encryptedCek.length, mac.length);
        return wrapped;
    }

    @Override
    protected final Key unwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException {
        if (wrappedKeyType != Cipher.SECRET_KEY) {
            throw new InvalidKeyException("Wrong wrappedKeyType! Only SECRET_KEY type is supported");
        }
        // Holds 8 bytes of UKM, 32 of encrypted key and 4 of MAC.
        if (wrappedKey.length != 8 + 32 + 4) {
            throw new InvalidKeyException("wrong wrappedKey size");
        }

        final byte[] ukm = new byte[8];
        System.arraycopy(wrappedKey, 0, ukm, 0, ukm.length);

        final byte[] encryptedCek = new byte[32];
        System.arraycopy(wrappedKey, 8, encryptedCek, 0, encryptedCek.length);

        final byte[] mac = new byte[4];
        System.arraycopy(wrappedKey, 8 + 32, mac, 0, mac.length);

        final Gost28147SecretKey divKek = diverseKey(ukm);
        final byte[] cek;
        final Gost28147SecretKey unwrapped;
        // A separate decrypting instance with a zero IV undoes the ECB encryption under the
        // diversified key. Its 32 bytes are four blocks, far below the 1024 bytes at which meshing
        // would change the key.
        Gost28147CipherECBMode dec = new Gost28147CipherECBMode();
        dec.init(Cipher.DECRYPT_MODE, paramSet, divKek, new byte[8]);
        try {
            cek = new byte[32];
            dec.decryptFinal(encryptedCek, 0, encryptedCek.length, cek, 0);
            try {
                unwrapped = new Gost28147SecretKey(cek, key.getRandom());
            } finally {
                // The plaintext key bytes are refilled from the random source whether or not
                // building the key succeeds.
                ViPNetRandom.getViPNetRandom().nextSynchroBytes(cek);
            }
        } catch (BadPaddingException e) {
            throw new InvalidKeyException("Encrypted key size should be 32");
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException("Encrypted key size should be 32");
        } catch (ShortBufferException e) {
            throw new InvalidKeyException("Encrypted key size should be 32");
        }

        // The MAC is recomputed over the recovered key and the UKM, and any difference rejects the
        // key.
        final byte[] expectedMac = divKek.countKeyMac(paramSet, unwrapped, ukm);
        if (!Arrays.equals(expectedMac, mac)) {
            throw new InvalidKeyException(String.format("Wrong mac! Expected: %s, but was: %s", Hex.encode(mac, 1), Hex.encode(expectedMac, 1)));
        }
        return unwrapped;
    }
}
