/*
 * Keeps a GOST R 34.10 elliptic-curve private key as a set of parts modulo the group order q,
 * whose product is the key, and applies the key by multiplying by each part in turn rather than by
 * the key itself. The constructor validates the given parts and remasks them. generatePublic, sign
 * and vko each walk every part of maskedD. getEncrypted and getDecrypted exchange the key as
 * exactly two parts enciphered with GOST 28147-89. Remasking and encryption rely on mask, which
 * rerandomizes the parts while keeping their product; subclasses supply the matching public key
 * type through createPublicInternal.
 */
package ru.meldator.crypto.gost3410;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.crypto.ViPNetKey;
import ru.meldator.crypto.gost28147.Gost28147CipherParameterSpec;
import ru.meldator.crypto.gost28147.Gost28147CipherSpi;
import ru.meldator.crypto.gost28147.Gost28147Engine;
import ru.meldator.crypto.gost28147.Gost28147ParamSet;
import ru.meldator.crypto.gost28147.Gost28147SecretKey;
import ru.meldator.crypto.gost3411.GostR3411Digest;
import ru.meldator.crypto.random.ViPNetRandom;
import ru.meldator.crypto.util.ModularContext;
import ru.meldator.crypto.util.ProjectivePoint;
import ru.meldator.oid.ObjectIdentifier;

@ExcludeObfuscation
public abstract class GostR3410ECPrivateKey<PS extends GostR3410ECParamSet> extends ViPNetKey implements PrivateKey {

    /**
     * Source of the curve and order contexts (pc, qc), the base point and the length used by every
     * operation; in vko it must also equal the peer key's parameter set.
     */
    protected final PS paramSet;

    /**
     * Supplies the masking factors used by mask and the per-signature nonce used by sign.
     */
    protected final ViPNetRandom random;

    /**
     * Маскированное значение закрытого ключа d.
     */
    private Gost28147Engine maskedD;

    GostR3410ECPrivateKey(String algorithm, ObjectIdentifier identifier, boolean ephemeral, PS paramSet, BigInteger[] d, ViPNetRandom random) {
        super(algorithm, identifier, ephemeral);

        if (paramSet == null) {
            throw new IllegalArgumentException("{paramSet} is null");
        }

        if (d == null) {
            throw new IllegalArgumentException("{d} is null");
        }

        if (d.length == 0) {
            throw new IllegalArgumentException("{d} is empty");
        }
        final BigInteger q = paramSet.getQ();
        // Each element of d is one factor of the key and must lie strictly between 0 and q; a null
        // element is rejected the same way.
        for (BigInteger dd: d) {
            if (dd == null || dd.compareTo(BigInteger.ZERO) <= 0 || dd.compareTo(q) >= 0) {
                throw new IllegalArgumentException("{d} contains element with the value not in (0, q)");
            }
        }

        if (random == null) {
            throw new IllegalArgumentException("{random} is null");
        }

        this.paramSet = paramSet;
        // Masking with max(d.length - 1, 1) masks always leaves at least two parts: one element
        // gives 2 parts, and three elements give 3.
        this.maskedD = mask(new Gost28147Engine(paramSet.qc.wrap(d)), paramSet.qc, Math.max(d.length - 1, 1), random);
        this.random = random;
    }

    /**
     * Reverses getEncrypted. encryptedKey holds two consecutive blocks of keyLengthBytes each,
     * deciphered in order by one cipher instance without reinitializing, and each block is read as
     * a little-endian integer. The result always has two entries, whose product is the key; for
     * example, keyLengthBytes 32 requires 64 input bytes.
     */
    protected static BigInteger[] getDecrypted(final Gost28147SecretKey decryptionKey, final Gost28147ParamSet decryptionParamSet, byte[] iv, byte[] encryptedKey, int keyLengthBytes) {
        if (decryptionParamSet == null) {
            throw new IllegalArgumentException("{decryptionParamSet} is null");
        }

        if (decryptionKey == null) {
            throw new IllegalArgumentException("{decryptionKey} is null");
        }

        if (iv == null || iv.length != 8) {
            throw new IllegalArgumentException("{iv} is null or its length is not 8");
        }

        if (encryptedKey == null || encryptedKey.length != (keyLengthBytes << 1)) {
            throw new IllegalArgumentException("{encryptedKey} is null or its length is not " + (keyLengthBytes << 1));
        }

        BigInteger[] d = {null, null};
        byte[] temp = new byte[keyLengthBytes];
        try {
            Gost28147CipherSpi cipher = new Gost28147CipherSpi();
            try {
                cipher.engineInit(Cipher.DECRYPT_MODE, decryptionKey, new Gost28147CipherParameterSpec(decryptionParamSet, iv), null);
                for (int i = 0; i < d.length; i++) {
                    cipher.engineUpdate(encryptedKey, i * keyLengthBytes, keyLengthBytes, temp, 0);
                    d[i] = ByteOrder.LittleEndian.bytesToBigInteger(temp, 0, temp.length);
                }
            } catch (ShortBufferException ex) {
                throw new IllegalArgumentException("Encrypted data size should be divisible by 8", ex);
            } catch (InvalidAlgorithmParameterException ex) {
                throw new IllegalArgumentException("Unsupported ParamSet", ex);
            } catch (InvalidKeyException ex) {
                throw new IllegalArgumentException("Unable to decrypt private key using specified secret key", ex);
            }
        } finally {
            // temp held plaintext key bytes, so it is overwritten with random bytes even when
            // decryption throws.
            ViPNetRandom.getViPNetRandom().nextSynchroBytes(temp);
        }
        return d;
    }

    @Override
    protected void disposeInternal() {
        // Replaces the stored parts with random values when the key is disposed.
        maskedD.randomizeKeys();
    }

    /**
     * @return Набор параметров алгоритма ГОСТ Р 34.10.
     */
     public final PS getParamSet() {
        return paramSet;
    }

    /**
     * @return Датчик случайных чисел, связанный с этим объектом.
     */
    public final ViPNetRandom getRandom() {
        return random;
    }

    /**
     * Маскирует закрытый ключ.
     * @param masks Максимальное количество фрагментов маски.
     */
    public final void remask(int masks) {
        // Replaces maskedD with a fresh set of masks + 1 parts that have the same product; masks =
        // 1 gives the two-part form.
        if (masks <= 0) {
            throw new IllegalArgumentException("{masks} is less than 1");
        }
        maskedD = mask(maskedD, paramSet.qc, masks, random);
    }

    /**
     * Returns a new engine of masks + 1 parts whose product modulo q equals the product of key's
     * parts. Slot 0 absorbs every random factor r, and the matching slot receives the inverse of
     * r. A draw is repeated whenever either result would be zero or equal to msOne. Old parts
     * after slot 0 are rerandomized, extra new slots get only the inverse of r, and surplus old
     * parts are folded into slot 0.
     */
    private static Gost28147Engine mask(Gost28147Engine key, ModularContext qc, int masks, ViPNetRandom random) {
        Gost28147Engine maskedKey = new Gost28147Engine(masks + 1);

        // Части ключа умножаются на случайные множители так, чтобы произведение всех частей не изменилось;
        // нулевая часть накапливает множители, остальные - обратные им значения.

        int[] part0 = key.getKey(0);
        // Only slots present in both engines are rerandomized here; with 3 old parts and masks 1,
        // keyCount is 2, so only slot 1 is touched.
        int keyCount = Math.min(key.getKeyCount(), maskedKey.getKeyCount());
        int[] newPart0;
        for (int i = 1; i < keyCount; ++i) {
            for (;;) {
                int[] r = random.nextSessionModularInteger(qc);
                newPart0 = qc.multiply(part0, r);
                if (!qc.isZero(newPart0) && !qc.isEqual(newPart0, qc.msOne)) {
                    int[] part = qc.multiply(key.getKey(i), qc.inverse(r));
                    if (!qc.isZero(part) && !qc.isEqual(part, qc.msOne)) {
                        part0 = newPart0;
                        maskedKey.setKey(i, part);
                        break;
                    }
                }
            }
        }

        // Runs only when the new engine is larger; with 2 old parts and masks 3, slots 2 and 3
        // receive inverses of fresh factors.
        for (int i = key.getKeyCount(); i < maskedKey.getKeyCount(); ++i) {
            for (;;) {
                int[] r = random.nextSessionModularInteger(qc);
                newPart0 = qc.multiply(part0, r);
                if (!qc.isZero(newPart0) && !qc.isEqual(newPart0, qc.msOne)) {
                    int[] part = qc.inverse(r);
                    if (!qc.isZero(part) && !qc.isEqual(part, qc.msOne)) {
                        part0 = newPart0;
                        maskedKey.setKey(i, part);
                        break;
                    }
                }
            }
        }

        // Runs only when the new engine is smaller; in the 3-to-2 case, old part 2 is multiplied
        // into slot 0 so the product is kept.
        for (int i = maskedKey.getKeyCount(); i < key.getKeyCount(); ++i) {
            part0 = qc.multiply(part0, key.getKey(i));
        }

        // Slot 0 is written last because it carries all the accumulated factors.
        maskedKey.setKey(0, part0);
        return maskedKey;
    }

    /**
     * Вычисляет соответствующий закрытому ключу открытый ключ.
     * @return Открытый ключ, соответствующий закрытому ключу.
     */
    public GostR3410ECPublicKey<PS> generatePublic() {
        checkDisposed();
        ModularContext pc = paramSet.pc;
        ModularContext qc = paramSet.qc;
        ProjectivePoint publicPoint = paramSet.getFastPointP();
        // Multiplies the base point by each part in turn, so the result is P times the product of
        // the parts, which is P·d, without d being formed.
        for (int i = 0; i < (maskedD.getKeyCount()); ++i) {
            int[] temp = maskedD.getKey(i);
            publicPoint = new ProjectivePoint(pc, publicPoint.multiplyWnaf(qc.toNormalForm(temp)), paramSet.miA, paramSet.miB, paramSet.aIsMinus3);
        }
        return createPublicInternal(publicPoint);
    }

    abstract GostR3410ECPublicKey<PS> createPublicInternal(ProjectivePoint q);

    /**
     * Записывает цифровую подпись в виде конкатенации значений s и r в big endian формате,
     * каждое длиной в половину длины параметров.
     * @param digest       Хеш подписываемого сообщения в little endian формате.
     * @param outSign      Ссылка на буфер для записи подписи.
     * @param outOffset    Смещение в буфере для записи подписи.
     * @throws SignatureException если срок действия ключа ещё не наступил или истёк.
     */
    public final void sign(final byte[] digest, byte[] outSign, final int outOffset) throws SignatureException {
        checkDisposed();
        long cur = System.currentTimeMillis();
        // The validity period is enforced only when one is set and the system property
        // jcrypto.key.validity.check is anything other than exactly "false".
        String disable = System.getProperty("jcrypto.key.validity.check");
        if ((getValidity() != null) && (disable == null || !disable.equals("false"))) {
            if (cur < getValidity().getNotBefore()) {
                 throw new SignatureException("Key validity has not yet come");
            }
            if (cur > getValidity().getNotAfter()) {
                throw new SignatureException("Key is expired");
            }
        }
        ModularContext pc = paramSet.pc;
        ModularContext qc = paramSet.qc;
        // Byte size of each half of the signature; a length of 256 gives 32 bytes, so 64 bytes are
        // written in total.
        int buffCount = paramSet.getLength() / 8;
        boolean ok = false;
        int[] mMQ = pc.fromLittleEndianBytes(digest, 0);
        // A zero digest value is replaced by 1, so the challenge e is never zero.
        if (pc.isZero(mMQ)) {
            mMQ[0] = 1;
        }
        int[] mqChallenge = qc.toSpecialForm(mMQ);
        int[] mqSignS = null, mqSignR, mqSignRNormal = null;
        ProjectivePoint publicPoint;
        int[] bk = null;
        publicPoint = paramSet.getFastPointP();
        // Picks a nonce k, takes r from the x coordinate of k·P, and forms s = r·d + k·e modulo q.
        // A zero r or a zero s discards k and draws a new one.
        do {
            bk = random.nextSessionModularInteger(qc);
            mqSignR = publicPoint.normalize(publicPoint.multiplyWnaf(bk))[0];
            if (!pc.isZero(mqSignR)) {
                mqSignR = qc.toSpecialForm(pc.toNormalForm(mqSignR));
                // r is saved here before mqSignR is reused to build r·d by multiplying in each key
                // part.
                mqSignRNormal = qc.toNormalForm(mqSignR);
                for (int i = 0; i < (maskedD.getKeyCount()); ++i) {
                    mqSignR = qc.multiply(mqSignR, maskedD.getKey(i));
                }
                mqSignS = qc.toSpecialForm(bk);
                mqSignS = qc.multiply(mqSignS, mqChallenge);
                mqSignS = qc.addUpdate(mqSignR, mqSignS);
                if (!qc.isZero(mqSignS)) {
                    ok = true;
                }
            }
        } while (!ok);
        // The signature is written as s followed by r, each big-endian, at outOffset and at
        // outOffset + buffCount.
        bk = qc.toNormalForm(mqSignS);
        pc.toBigEndianBytes(bk, outSign, outOffset);
        pc.toBigEndianBytes(mqSignRNormal, outSign, outOffset + buffCount);
    }

    /**
     * Performs the same computation as the public sign, but with the caller's nonce bk and no
     * validity check. A zero r or s throws IllegalStateException instead of retrying, because the
     * nonce cannot be redrawn here.
     */
    private void sign(final byte[] digest, byte[] outSign, final int outOffset, int[] bk) {
        checkDisposed();
        ModularContext pc = paramSet.pc;
        ModularContext qc = paramSet.qc;
        int buffCount = paramSet.getLength() / 8;
        int[] mMQ = pc.fromLittleEndianBytes(digest, 0);
        if (pc.isZero(mMQ)) {
            mMQ[0] = 1;
        }
        int[] mqChallenge = qc.toSpecialForm(mMQ);
        int[] mqSignS, mqSignR, mqSignRNormal;
        ProjectivePoint publicPoint;
        publicPoint = paramSet.getFastPointP();
        mqSignR = publicPoint.normalize(publicPoint.multiplyWnaf(bk))[0];
        if (pc.isZero(mqSignR)) {
            throw new IllegalStateException("mqSignR == 0");
        }
        mqSignR = qc.toSpecialForm(pc.toNormalForm(mqSignR));
        mqSignRNormal = qc.toNormalForm(mqSignR);
        for (int i = 0; i < (maskedD.getKeyCount()); ++i) {
            mqSignR = qc.multiply(mqSignR, maskedD.getKey(i));
        }
        mqSignS = qc.toSpecialForm(bk);
        mqSignS = qc.multiply(mqSignS, mqChallenge);
        mqSignS = qc.addUpdate(mqSignR, mqSignS);
        if (qc.isZero(mqSignS)) {
            throw new IllegalStateException("mqSignS == 0");
        }
        bk = qc.toNormalForm(mqSignS);
        pc.toBigEndianBytes(bk, outSign, outOffset);
        pc.toBigEndianBytes(mqSignRNormal, outSign, outOffset + buffCount);
    }

    /**
     * Возвращает зашифрованный закрытый ключ.
     * @param encryptionParamSet Парамсет для шифра ГОСТ 28147-89.
     * @param encryptionKey секретный ключ для шифра ГОСТ 28147-89.
     * @param iv 8 байт.
     * @return Зашифрованный закрытый ключ в виде двух частей маски.
     */
    public final byte[] getEncrypted(final Gost28147ParamSet encryptionParamSet, final Gost28147SecretKey encryptionKey, byte[] iv) {
        final byte[] result;
        if (encryptionParamSet == null) {
            throw new IllegalArgumentException("{encryptionParamSet} is null");
        }

        if (encryptionKey == null) {
            throw new IllegalArgumentException("{encryptionKey} is null");
        }

        if (iv == null || iv.length != 8) {
            throw new IllegalArgumentException("{iv} is null or its length is not 8");
        }

        int keyLengthBytes = paramSet.getLength() / 8;
        // Remasks into a temporary two-part copy and leaves maskedD unchanged, so each call
        // encrypts a fresh split whose product is still the key.
        Gost28147Engine maskedKey = mask(maskedD, paramSet.qc, 1, random);
        try {
            result = new byte[keyLengthBytes + keyLengthBytes];
            Gost28147CipherSpi cipher = new Gost28147CipherSpi();
            try {
                // CFB allows the 4-byte updates below to be enciphered word by word; part 0 fills
                // the first half of result and part 1 fills the second half.
                cipher.engineSetMode("CFB");
                cipher.engineInit(Cipher.ENCRYPT_MODE, encryptionKey, new Gost28147CipherParameterSpec(encryptionParamSet, iv), null);
                int startOffset = 0;
                byte[] temp = new byte[4];
                for (int word: paramSet.qc.toNormalForm(maskedKey.getKey(0))) {
                    ByteOrder.LittleEndian.intToBytes(word, temp, 0);
                    cipher.engineUpdate(temp, 0, 4, result, startOffset);
                    startOffset += 4;
                }
                for (int word: paramSet.qc.toNormalForm(maskedKey.getKey(1))) {
                    ByteOrder.LittleEndian.intToBytes(word, temp, 0);
                    cipher.engineUpdate(temp, 0, 4, result, startOffset);
                    startOffset += 4;
                }
            } catch (Exception ex) {
                // Any cipher failure is reported as IllegalStateException.
                throw new IllegalStateException("Private key encryption error", ex);
            }
        } finally {
            // The temporary two-part copy is randomized even when encryption fails.
            maskedKey.randomizeKeys();
        }
        return result;
    }

    Gost28147SecretKey generateSecret(GostR3410ECPublicKey<PS> publicKey, BigInteger ukm, GostR3411Digest hash) throws InvalidKeyException {
        // Both the full VKO hash and the copied key buffer are overwritten with random bytes once
        // the secret key object has been built.
        byte[] vko = vko(publicKey, ukm, hash);
        // A 512-bit hash gives 64 bytes; the first 32 are the GOST 28147-89 key (64 bytes would be
        // taken as a masked key and its mask).
        byte[] key = Arrays.copyOf(vko, 32);
        try {
            return new Gost28147SecretKey(key, getRandom());
        } finally {
            ViPNetRandom.getViPNetRandom().nextSynchroBytes(vko);
            ViPNetRandom.getViPNetRandom().nextSynchroBytes(key);
        }
    }

    byte[] vko(GostR3410ECPublicKey<PS> publicKey, BigInteger ukm, GostR3411Digest hash) throws InvalidKeyException {
        checkDisposed();
        publicKey.checkDisposed();
        // Both keys must be undisposed and share one parameter set; a mismatch throws
        // InvalidKeyException.
        if (!paramSet.equals(publicKey.getParamSet())) {
            throw new InvalidKeyException("private and public keys are not from the same curve");
        }

        // VKO = UKM * PrivateKey * PublicKey
        ProjectivePoint q = publicKey.getFastPointQ();
        // The peer point is multiplied by ukm, then by the m/q cofactor when that is not 1, then
        // by each key part, which gives ukm·cofactor·d·Q.
        q = q.multiply(ukm);

        BigInteger cofactor = paramSet.getMDivQ();
        if (!cofactor.equals(BigInteger.ONE)) {
            q = q.multiply(cofactor);
        }

        for (int i = 0; i < (maskedD.getKeyCount()); ++i) {
            int[] temp = maskedD.getKey(i);
            q = new ProjectivePoint(paramSet.pc, q.multiplyWnaf(paramSet.qc.toNormalForm(temp)), paramSet.miA, paramSet.miB, paramSet.aIsMinus3);
        }

        // x and then y are fed to the caller-supplied hash, each as a little-endian value of
        // length/8 bytes, and the hash is finished here.
        byte[] bBuf = new byte[paramSet.getLength() / 8];
        BigInteger coordinate = q.getX();
        ByteOrder.LittleEndian.bigIntegerToBytes(coordinate, bBuf, 0, bBuf.length);
        hash.engineUpdate(bBuf, 0, bBuf.length);
        coordinate = q.getY();
        ByteOrder.LittleEndian.bigIntegerToBytes(coordinate, bBuf, 0, bBuf.length);
        hash.engineUpdate(bBuf, 0, bBuf.length);
        try {
            return hash.engineDigest();
        } finally {
            // bBuf held a coordinate of the shared point, so it is overwritten with random bytes
            // before returning.
            ViPNetRandom.getViPNetRandom().nextSynchroBytes(bBuf);
        }
    }
}
