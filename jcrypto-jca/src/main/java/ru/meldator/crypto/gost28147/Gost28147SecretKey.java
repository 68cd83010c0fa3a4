package ru.meldator.crypto.gost28147;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.crypto.ViPNetKey;
import ru.meldator.crypto.gost3411.GostR341112v256Spi;
import ru.meldator.crypto.gost3411.GostR341112v512Spi;
import ru.meldator.crypto.gost3411.GostR341194CryptoProDigestSpi;
import ru.meldator.crypto.gost3411.GostR3411Digest;
import ru.meldator.crypto.random.ViPNetRandom;
import ru.meldator.oid.GOSTObjectIdentifiers;

/**
 * Класс секретного ключа ГОСТ 28147-89.
 * <pre>
 * Ключ хранится в маскированном виде: по смещению 0 лежит сумма (mod 2^32) слов ключа и маски,
 * по смещению 32 -- слова маски.
 * </pre>
 * Ключ хранится в нативной памяти (прямой буфер), для выполнения шифрования/расшифрования
 * используется {@link Gost28147Engine}.
 */
@ExcludeObfuscation
public final class Gost28147SecretKey extends ViPNetKey implements SecretKey {

    private static final long serialVersionUID = -1L;

    /**
     * Мешающая последовательность для выработки нового ключа при смене ключа (key meshing).
     */
    private static final int[] Gost28147_89_CryptoPro_KeyMeshing = {
            577896553, 587516260,
            -1764017523, -1003820730,
            -1800602088, 302509312,
            -1025734976, 732515567
    };

    /** Маскированный ключ: со смещением 0 -- ключ с наложенной маской, со смещением 32 -- маска */
    private volatile ByteBuffer maskedKey;
    /** Признак использования случайной последовательности с биоустройства при создании ключа */
    private transient boolean bioRandom;
    /** Генератор случайных данных, используемый для маскирования ключа */
    private transient ViPNetRandom random;
    /** Буфер для байтов слова ключа при расчете HMAC */
    private byte[] hmacBuffer;


    /**
     * Создает ключ ГОСТ 28147-89.
     *
     * @param sessionKey Значение ключа (32 байта) либо уже маскированный ключ (64 байта).
     * @param random Генератор случайных данных, используемый для маскирования ключа.
     *
     * @throws IllegalArgumentException Если {@code sessionKey} равен null, или длина отличается от 32 или 64
     *      либо random == null
     */
    public Gost28147SecretKey(byte[] sessionKey, ViPNetRandom random) {
        this(sessionKey, random, false);
    }

    /**
     * Создает ключ ГОСТ 28147-89 со значением из {@code sessionKey}.
     *
     * @param sessionKey Значение ключа (32 байта) либо уже маскированный ключ (64 байта).
     * @param random Генератор случайных данных, используемый для маскирования ключа.
     * @param bioRandom  Признак использования случайной последовательности с биоустройства при создании
     *                  ключа
     * @throws IllegalArgumentException Если {@code sessionKey} равен null, либо длина {@code sessionKey}
     *                              отлична от 32 или 64, либо random == null
     */
    public Gost28147SecretKey(byte[] sessionKey, ViPNetRandom random, boolean bioRandom) {
        super("GOST28147-89", GOSTObjectIdentifiers.id_Gost28147_89, false);

        if (sessionKey == null || (sessionKey.length != 32 && sessionKey.length != 64)) {
            throw new IllegalArgumentException("{key} is null or its length is not 32 or 64");
        } else if (random == null) {
            throw new IllegalArgumentException("{random} is null");
        }

        this.random = random;
        this.bioRandom = bioRandom;
        this.hmacBuffer = new byte[4];
        // All access to this buffer goes through its own getInt/putInt, so its internal byte order
        // never shows. Words are converted to and from little-endian only at the byte[]
        // boundaries.
        this.maskedKey = ByteBuffer.allocateDirect(64);
        byte[] rndBytes = null;
        if (sessionKey.length == 32) {
            rndBytes = new byte[32];
            random.nextMaskBytes(rndBytes);
            for (int i = 0; i < 8; i++) {
                int mask = ByteOrder.LittleEndian.bytesToInt(rndBytes, i << 2);
                maskedKey.putInt((i << 2) + 32, mask);
                // Each stored word is the mask plus the key word, wrapping mod 2^32 through int
                // overflow, and unmaskedWord() subtracts the mask to get the key word back.
                // Example: key word 5 with mask 0xFFFFFFFE (-2) is stored as 3, and 3 - (-2) gives 5.
                maskedKey.putInt(i << 2, mask + ByteOrder.LittleEndian.bytesToInt(sessionKey, i << 2));
            }
            // Overwrites the mask bytes left on the heap now that the mask lives only in the
            // direct buffer.
            random.nextSynchroBytes(rndBytes);
        } else {
            // A 64-byte input is read as sixteen little-endian words, masked key words first and
            // mask words second. Relative puts fill offsets 0..60 in that order.
            for (int i = 0; i < 16; i++) {
                maskedKey.putInt(ByteOrder.LittleEndian.bytesToInt(sessionKey, i << 2));
            }
        }
    }

    @Override
    protected final void disposeInternal() {
        // A second dispose finds null here and does nothing.
        if (maskedKey == null) {
            return;
        }
        byte[] buffer = new byte[4];

        ViPNetRandom rand = ViPNetRandom.getViPNetRandom();
        // All sixteen words, masked key and mask alike, are replaced with random data before the
        // native memory is released. If clear() then fails, the buffer holds no key material.
        for (int i = 0; i < 16; i++) {
            rand.nextSessionBytes(buffer);
            maskedKey.putInt(i << 2, ByteOrder.LittleEndian.bytesToInt(buffer, 0));
        }
        clear(maskedKey);
        // hmacBuffer last held an unmasked key word XORed with a constant, so it is overwritten
        // too.
        rand.nextSynchroBytes(hmacBuffer);

        maskedKey = null;
    }

    /**
     * Освобождает нативную память прямого буфера.
     * @param bb Прямой буфер.
     */
    private void clear(ByteBuffer bb) {
        try {
            // Прямого доступа к методу cleaner() нет, поэтому используется рефлексия.
            Method cleanerMethod = bb.getClass().getDeclaredMethod("cleaner");
            Object cleaner;

            // Any exception, including a missing cleaner method, lands in the catch below. The
            // memory is then released only when the buffer object itself is collected.
            if ((cleaner = cleanerMethod.invoke(bb)) != null) {
                Method cleanMethod = cleaner.getClass().getDeclaredMethod("clean");
                cleanMethod.invoke(cleaner);
            }

        } catch (Exception e) {
            // Ошибка освобождения памяти игнорируется.
        }
    }

    /** Возвращает генератор случайного набора байт, использованный для создания ключа. */
    public final ViPNetRandom getRandom() {
        return random;
    }

    /**
     * Возвращает признак использования случайной последовательности с биоустройства при
     * создании ключа
     */
    public final boolean isBioRandom() {
        return bioRandom;
    }

    /**
     * Шифрует 64 бита данных в буфере {@code block} ключом.
     *
     * @param block Массив из двух int значений. На выходе зашифрованное значение длиной 64 бита.
     * @param sBox Параметры с таблицей замен по ГОСТ 28147-89.
     */
    public final void encrypt(Gost28147ParamSet sBox, int[] block) {
        // Runs before maskedKey goes to the engine, because disposal sets maskedKey to null.
        checkDisposed();
        Gost28147Engine.encryptBuffered(block, sBox.getExpandedSBoxSafe(), maskedKey);
    }

    /**
     * Расшифровывает 64 бита данных в буфере {@code block} ключом.
     *
     * @param block Массив из двух int значений. На выходе расшифрованное значение длиной 64 бита.
     * @param sBox Параметры с таблицей замен по ГОСТ 28147-89.
     */
    final void decrypt(Gost28147ParamSet sBox, int[] block) {
        checkDisposed();
        Gost28147Engine.decryptBuffered(block, sBox.getExpandedSBox(), maskedKey);
    }

    /**
     * Рассчитывает имитовставку 64 бит данных в буфере.
     *
     * @param block Массив из двух int значений.
     * @param sBox Параметры с таблицей замен по ГОСТ 28147-89.
     */
    public final void mac(Gost28147ParamSet sBox, int[] block) {
        checkDisposed();
        Gost28147Engine.encryptHalf(block, sBox.getExpandedSBoxSafe(), maskedKey);
    }

    /**
     * Передает в хэш-функцию слова ключа, сложенные по XOR с {@code pad}, для расчета HMAC.
     *
     * @param digest Экземпляр хэш-функции.
     * @param pad Значение, с которым складывается по XOR каждое слово ключа.
     */
    public final void hmac(GostR3411Digest digest, int pad) {
        // Only these three digest types are accepted. Any other type fails before the disposal
        // check and before the digest is reset.
        boolean supported = (digest instanceof GostR341194CryptoProDigestSpi)
                || (digest instanceof GostR341112v256Spi)
                || (digest instanceof GostR341112v512Spi);
        if (!supported) {
            throw new IllegalArgumentException("Unsupported digest:" + digest);
        }

        checkDisposed();
        // Discards earlier state so the digest sees exactly the eight key words, 32 bytes in all.
        digest.engineReset();

        for (int i = 0; i < 8; i++) {
            // Word i is unmasked (masked word minus mask word) and XORed with the constant.
            // hmacBuffer then holds its four bytes in little-endian order.
            int word = (pad ^ (maskedKey.getInt(i << 2) - maskedKey.getInt((i << 2) + 32)));
            ByteOrder.LittleEndian.intToBytes(word, hmacBuffer, 0);

            digest.engineUpdate(hmacBuffer, 0, hmacBuffer.length);
        }
        digest.engineClearBuffer();
    }

    /**
     * Зашифровывает ключ по режиму CFB алгоритма по ГОСТ 28147-89.
     * Используется в качестве ключа шифрования предоставленный секретный ключ, сам ключ не изменяется.
     *
     * @param encryptionParamSet Таблица замен.
     * @param encryptionKey Ключ, которым шифруется данный секретный ключ.
     * @param iv Инициализирующий вектор.
     *
     * @return Секретный ключ, зашифрованный по режиму CFB.
     *
     * @throws IllegalArgumentException Если {@code iv} равен null или длина отлична от 8.
     */
    public final byte[] getEncryptedCFB(Gost28147ParamSet encryptionParamSet, Gost28147SecretKey encryptionKey,
            byte[] iv) {
        return getEncryptedKey(new CfbMode(), encryptionParamSet, encryptionKey, iv);
    }

    /**
     * Зашифровывает ключ по режиму ECB алгоритма по ГОСТ 28147-89.
     * Используется в качестве ключа шифрования предоставленный секретный ключ,
     * сам ключ не изменяется.
     * Ключ шифруется блоками по 8 байт по режиму ECB.
     *
     * @param encryptionParamSet Таблица замен.
     * @param encryptionKey Ключ, которым шифруется данный секретный ключ.
     *
     * @return Секретный ключ, зашифрованный по режиму ECB.
     */
    final byte[] getEncryptedECB(Gost28147ParamSet encryptionParamSet, Gost28147SecretKey encryptionKey) {
        // ECB uses no IV, so these eight zero bytes only satisfy the length check in
        // getEncryptedKey.
        return getEncryptedKey(new Gost28147CipherECBMode(), encryptionParamSet, encryptionKey, new byte[8]);
    }

    /**
     * Выработка диверсифицированного ключа из данного ключа.
     *
     * @param paramSet таблица замен
     * @param ukm Входные данные (8 байт, по одному на каждый шаг выработки)
     *
     * @return Секретный ключ
     */
    public final Gost28147SecretKey diversKey(Gost28147ParamSet paramSet, byte[] ukm) {
        //Массивы для обработки
        int[] kInts = new int[8];
        int[] ta = new int[2];
        // Works on a copy, so this key is never changed while tmpKey is overwritten with
        // intermediate keys.
        ByteBuffer tmpKey = ByteBuffer.allocateDirect(64);
        for (int i = 0; i < 16; i++) {
            tmpKey.putInt(maskedKey.getInt(i << 2));
        }
        try {
            int[] sb = paramSet.getExpandedSBoxSafe();
            //Выработка 256 бит
            for (int i = 0; i < 8; i++) {
                ta[0] = 0;
                ta[1] = 0;
                // Биты входного байта распределяют слова ключа между двумя половинами блока
                for (int l = 0; l < 8; l++) {
                    // ukm must have at least 8 elements. Bit l of ukm[i] decides which half
                    // receives key word l. Example: ukm[i] = 0x05 adds words 0 and 2 to ta[0]
                    // and the other six to ta[1]. Adding the masked word and subtracting its mask
                    // sums the plain words mod 2^32.
                    if ((0 == (ukm[i] & (1 << l)))) {
                        ta[1] += tmpKey.getInt(l << 2);
                        ta[1] -= tmpKey.getInt((l << 2) + 32);
                    } else {
                        ta[0] += tmpKey.getInt(l << 2);
                        ta[0] -= tmpKey.getInt((l << 2) + 32);
                    }
                }

                for (int l = 0; l < 4; l++) {
                    // ta is encrypted in place and carries over between the four rounds, so each
                    // output pair depends on the pairs before it.
                    Gost28147Engine.encryptBuffered(ta, sb, tmpKey);

                    // Результат складывается по XOR со словами ключа и записывается в выход
                    ta[0] ^= unmaskedWord(2 * l, tmpKey);
                    kInts[2 * l] = ta[0];

                    ta[1] ^= unmaskedWord(2 * l + 1, tmpKey);
                    kInts[2 * l + 1] = ta[1];
                }

                // Ключ заменяется промежуточным результатом (маска обнуляется)
                for (int l = 0; l < 8; l++) {
                    tmpKey.putInt(l << 2, kInts[l]);
                }
                // With a zero mask, unmaskedWord() returns the stored word itself, so the next step
                // reads the kInts words unchanged.
                for (int l = 8; l < 16; l++) {
                    tmpKey.putInt(l << 2, 0);
                }
            }

            byte[] kBytes = ByteOrder.LittleEndian.intsToBytes(kInts);
            // The result is masked afresh with this key's generator and keeps this key's bioRandom
            // flag.
            return new Gost28147SecretKey(kBytes, random, bioRandom);

        } finally {
            // Runs on success and on failure alike, replacing the unmasked words with random data.
            ViPNetRandom.getViPNetRandom().nextSynchroBytes(kInts);
            ViPNetRandom.getViPNetRandom().nextSynchroBytes(ta);
            // tmpKey last held the derived key with a zero mask, so its sixteen words are
            // overwritten with that random data before the native memory is released.
            for (int l = 0; l < 16; l++) {
                tmpKey.putInt(l << 2, kInts[l & 7]);
            }
            clear(tmpKey);
        }
    }

    /** Возвращает i-е слово ключа со снятой маской. */
    private int unmaskedWord(int i, ByteBuffer mk) {
        return mk.getInt(i << 2) - mk.getInt((i << 2) + 32);
    }

    /**
     * Вычисление имитовставки ключа.
     *
     * @param paramSet     Таблица замен.
     * @param key          Ключ, для которого вычисляется имитовставка.
     * @param iv           Инициализирующий вектор.
     * @return Вычисленная имитовставка.
     */
    final byte[] countKeyMac(Gost28147ParamSet paramSet, Gost28147SecretKey key, byte[] iv) {
        // iv must yield at least two ints. Each round XORs two unmasked words of the given key into
        // the state and runs the MAC step with this key, so four rounds cover all eight words.
        int[] state = ByteOrder.LittleEndian.bytesToInts(iv);

        int l;
        int j;
        for (int i = 0; i < 4; i++) {
            l = i << 1;

            state[0] ^= unmaskedWord(l, key.maskedKey);

            state[1] ^= unmaskedWord(l + 1, key.maskedKey);

            Gost28147Engine.encryptHalf(state, paramSet.getExpandedSBoxSafe(), maskedKey);

        }
        // Only the first state word is returned, in little-endian order: 0x11223344 becomes 44 33
        // 22 11.
        byte[] mac = new byte[4];
        j = state[0];
        mac[0] = (byte) (j);
        mac[1] = (byte) (j >> 8);
        mac[2] = (byte) (j >> 16);
        mac[3] = (byte) (j >> 24);
        return mac;
    }

    /**
     * Вырабатывает новый ключ расшифрованием мешающей последовательности на данном ключе.
     *
     * @param paramSet Таблица замен.
     * @return Новый ключ.
     */
    final Gost28147SecretKey mesh(Gost28147ParamSet paramSet) {
        checkDisposed();

        byte[] keyBytes = new byte[32];
        // Both finally blocks run even if building the new key fails. keyBytes can be wiped after
        // the return because the constructor copies it into its own masked buffer and keeps no
        // reference to it.
        try {
            int[] data = new int[2];
            try {
                int[] sb = paramSet.getExpandedSBoxSafe();
                int i;
                // i takes the values 0, 2, 4, 6 over the constant pairs. i << 2 gives byte offsets
                // 0, 8, 16, 24, so four decrypted blocks fill the 32 key bytes.
                for (i = 0; i < Gost28147_89_CryptoPro_KeyMeshing.length; i += 2) {
                    data[0] = Gost28147_89_CryptoPro_KeyMeshing[i];
                    data[1] = Gost28147_89_CryptoPro_KeyMeshing[i + 1];
                    Gost28147Engine.decryptBuffered(data, sb, maskedKey);
                    ByteOrder.LittleEndian.intToBytes(data[0], keyBytes, i << 2);
                    ByteOrder.LittleEndian.intToBytes(data[1], keyBytes, (i << 2) + 4);

                }

                // The two-argument constructor is used, so the new key keeps this key's generator
                // but has bioRandom set to false.
                return new Gost28147SecretKey(keyBytes, random);
            } finally {
                ViPNetRandom.getViPNetRandom().nextSynchroBytes(data);
            }
        } finally {
            ViPNetRandom.getViPNetRandom().nextSynchroBytes(keyBytes);
        }

    }

    @Override
    protected final void finalize() throws Throwable {
        // Keys the caller never released are disposed here, so their words are overwritten before
        // the native memory is released.
        if (!isDisposed()) {
            dispose();
        }

        super.finalize();
    }

    /**
     * Зашифровывает ключ по заданному режиму алгоритма по ГОСТ 28147-89.
     * Используется в качестве ключа шифрования предоставленный секретный ключ, сам ключ не изменяется.
     * Ключ шифруется блоками по 8 байт.
     *
     * @param cipherMode Режим шифрования.
     * @param encryptionParamSet Таблица замен.
     * @param encryptionKey Ключ, которым шифруется данный секретный ключ.
     * @param iv Инициализирующий вектор.
     *
     * @return Секретный ключ, зашифрованный по заданному режиму.
     *
     * @throws IllegalArgumentException Если {@code encryptionParamSet} или {@code encryptionKey} равны null,
     *      либо {@code iv} равен null или длина отлична от 8.
     */
    private byte[] getEncryptedKey(Gost28147CipherMode cipherMode, Gost28147ParamSet encryptionParamSet,
            Gost28147SecretKey encryptionKey, byte[] iv) {
        if (encryptionParamSet == null) {
            throw new IllegalArgumentException("{encryptionParamSet} is null");
        } else if (encryptionKey == null) {
            throw new IllegalArgumentException("{encryptionKey} is null");
        } else if (iv == null || iv.length != 8) {
            throw new IllegalArgumentException("{iv} is null or its length is not 8");
        }

        cipherMode.init(Cipher.ENCRYPT_MODE, encryptionParamSet, encryptionKey, iv);

        byte[] encryptedBytes = new byte[32];
        // Holds two unmasked words at a time and is overwritten in the finally block.
        byte[] keyBytes = new byte[8];

        try {
            int srcOff = 0, dstOff = 0;
            // srcOff counts words and dstOff counts bytes. Step 2 takes words 4 and 5 (offsets 16
            // and 20, masks at 48 and 52) and writes ciphertext bytes 16..23.
            for (int i = 0; i < 4; i++) {
                ByteOrder.LittleEndian.intToBytes(
                        maskedKey.getInt(srcOff << 2) - maskedKey.getInt(32 + (srcOff << 2)), keyBytes, 0);
                ByteOrder.LittleEndian.intToBytes(
                        maskedKey.getInt((srcOff << 2) + (1 << 2)) - maskedKey.getInt(32 + (srcOff << 2) + (1 << 2)),
                        keyBytes, 1 << 2);
                cipherMode.encrypt(keyBytes, 0, keyBytes.length, encryptedBytes, dstOff);
                dstOff += 8;
                srcOff += 2;
            }
        } catch (ShortBufferException e) {
            // Turned into an unchecked exception, so callers see no checked exception from key
            // encryption.
            throw new IllegalStateException("Gost28147 key encryption error", e);
        } finally {
            // clear intermediate data
            ViPNetRandom.getViPNetRandom().nextSynchroBytes(keyBytes);
        }
        return encryptedBytes;
    }
}
