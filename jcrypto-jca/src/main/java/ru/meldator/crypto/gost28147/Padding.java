package ru.meldator.crypto.gost28147;

import javax.crypto.BadPaddingException;
import javax.crypto.NoSuchPaddingException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.Disposable;
import ru.meldator.crypto.random.ViPNetRandom;

/**
 * Класс для дополнения блоков зашифрованных данных.
 */
@ExcludeObfuscation
public abstract class Padding implements Disposable {

    /**
     * Внутренний размер блока.
     */
    protected int blockSize;

    /** Данные. */
    protected byte[] buffer;

    /** Позиция. */
    protected int pos;

    /** Конструктор. */
    protected Padding(int blockSize) {
        this.blockSize = blockSize;
        buffer = new byte[blockSize];
        pos = 0;
    }

    //ПУБЛИЧНЫЕ МЕТОДЫ

    /**
     * Сбрасывает позицию в буфере.
     */
    public void reset() {
        pos = 0;
    }

    /** Добавить блок данных в буфер.
     * @param bytes Источник блока данных.
     * @param ofs Начало блока данных в источнике.
     * @param len Размер блока данных.
     */
    public void update(byte[] bytes, int ofs, int len) {

        int skipped;

        if (len > blockSize) {
            // Skips whole blocks so only the tail is copied, which keeps each byte at the same
            // index modulo blockSize. Example: with blockSize 8 and len 20, skipped = 8, the last 12
            // bytes are copied, the buffer wraps once, and a pos of 0 ends at 4.
            skipped = ((len - blockSize) / blockSize) * blockSize;
            ofs += skipped;
            len -= skipped;
        }

        for (int i = 0; i < len; i++, ofs++) {
            // pos is reset only when another byte arrives, so input that ends on a block boundary
            // leaves pos == blockSize.
            if (pos == blockSize) {
                pos = 0;
            }
            buffer[pos++] = bytes[ofs];
        }
    }

    /**
     * Размер данных с учетом дополнения. Учитывает текущие данные в буфере. Если длина кратна размеру блока,
     * дополнительно выделяется целый блок.
     * @param inlen Длина блока данных.
     * @return Размер выходного блока.
     */
    public int getPaddedInputLen(int inlen) {
        // Example with blockSize 8: pos 3 plus inlen 10 gives 13, which rounds up to 16. A total
        // of 16 gets a whole extra block, giving 24, and a total of 0 gives one block, 8.
        int total = inlen + pos;
        if (total == 0) {
            return blockSize;
        }
        int cnt = (total + blockSize - 1) / blockSize;
        int rounded = cnt * blockSize;
        return rounded == total ? rounded + blockSize : rounded;
    }

    /**
     * Значение буфера для дополнения блока данных.
     * @return значение
     */
    public abstract byte[] getValue();

    /**
     * Действительный размер данных - размер данных без учета размера дополнения. Результат зависит от содержимого последнего
     * блока данных шифртекста.
     * @param outlen Размер блока - результат расшифрования данных.
     * @return Действительный размер данных.
     * @throws javax.crypto.BadPaddingException В случае если обработка выявила, что значение дополнения соответствует неверному формату.
     */
    public final int getUnpaddedOutputLen(int outlen) throws BadPaddingException {
        // The accepted padding length is 0..blockSize, and the result is outlen minus that length.
        int pad = getPaddingLength();
        if (pad < 0) {
            throw new BadPaddingException("Padded area size is negative:" + pad);
        } else if (pad > blockSize) {
            throw new BadPaddingException("Padded area size is too large: " + pad + ", blockSize: " + blockSize);
        }
        return outlen - pad;
    }

    /**
     * Затирает буфер случайными данными и сбрасывает позицию.
     */
    @Override
    public void dispose() {
        // The buffer held the last bytes given to update(), so it is overwritten before pos is
        // reset.
        ViPNetRandom.getViPNetRandom().nextSynchroBytes(buffer);
        pos = 0;
    }

    //ЗАЩИЩЕННЫЕ МЕТОДЫ

    /**
     * Размер дополнения в блоке.
     * @return Ожидаемый размер дополнения.
     * @throws BadPaddingException Неверное дополнение.
     */
    protected int getPaddingLength() throws BadPaddingException {
        // The last byte is read unsigned, so 0x80..0xFF count as 128..255 and are refused when
        // they exceed blockSize. Padding always adds at least one byte, so 0 is refused too.
        int value = buffer[blockSize - 1] & 0xFF;
        if (value > blockSize) {
            throw new BadPaddingException("Padding value " + value + " exceeds the block size " + blockSize);
        }
        if (value == 0) {
            throw new BadPaddingException("Padding value is 0");
        }
        return value;
    }

//ФАБРИЧНЫЙ МЕТОД

    /**
     * Возвращает экземпляр дополнения блока данных с указанным названием.
     * @param size Внутренний размер блока.
     * @param padding Название дополнения.
     * @return Экземпляр дополнения блока данных или null, если дополнение не требуется.
     * @throws NoSuchPaddingException Неизвестное дополнение блока данных.
     */
    public static Padding getInstance(int size, String padding) throws NoSuchPaddingException {
        // Names match case-insensitively, and an empty name means no padding. A null name reaches
        // padding.equalsIgnoreCase and throws NullPointerException.
        if ("NoPadding".equalsIgnoreCase(padding) || "".equalsIgnoreCase(padding)) {
            return null;
        } else if (padding.equalsIgnoreCase("ZeroPadding")) {
            return new ZeroPadding(size);
        } else if (padding.equalsIgnoreCase("PKCS5Padding")) {
            return new PKCS5Padding(size);
        } else if (padding.equalsIgnoreCase("ANSIX923Padding") || padding.equalsIgnoreCase("ANSIPadding")) {
            return new AnsiPadding(size);
        } else if (padding.equalsIgnoreCase("ISO10126Padding") || padding.equalsIgnoreCase("ISOPadding")) {
            return new ISOPadding(size);
        }

        // в отсутствии требуемого дополнения выдавать ошибку
        throw new NoSuchPaddingException("Unknown padding: " + padding);
    }

    // реализации дополнения

    /**
     * Реализация дополнения ANSI.
     */
    @ExcludeObfuscation
    private static class AnsiPadding extends Padding {

        private AnsiPadding(int size) {
            super(size);
        }

        @Override
        public byte[] getValue() {
            // pos 0 and pos == blockSize both give a full block, so the last byte always holds a
            // count from 1 to blockSize.
            byte[] result = new byte[(blockSize - pos) > 0 ? (blockSize - pos) : blockSize];
            result[result.length - 1] = (byte) result.length;
            return result;
        }

        @Override
        protected int getPaddingLength() throws BadPaddingException {
            int value = super.getPaddingLength();
            // The value - 1 bytes before the last must be zero. A last byte of 1 leaves nothing
            // more to check.
            for (int i = 1; i < value; ++i) {
                int tmpvalue = buffer[blockSize - 1 - i] & 0xFF;
                if (tmpvalue != 0) {
                    throw new BadPaddingException(String.format("Wrong padding byte. Expected: %x, actual: %x", 0, tmpvalue));
                }
            }
            return value;
        }
    }

    /**
     * Реализация дополнения ISO.
     */
    @ExcludeObfuscation
    private static class ISOPadding extends Padding {

        /** Constructor. */
        private ISOPadding(int size) {
            super(size);
        }

        @Override
        public byte[] getValue() {
            byte[] result = new byte[(blockSize - pos) > 0 ? (blockSize - pos) : blockSize];
            // Random filler. On removal only the final length byte is checked, through the base
            // getPaddingLength().
            ViPNetRandom.getViPNetRandom().nextSynchroBytes(result);
            result[result.length - 1] = (byte) result.length;
            return result;
        }
    }

    /**
     * Реализация дополнения PKCS5.
     */
    @ExcludeObfuscation
    private static class PKCS5Padding extends Padding {

        /** Constructor. */
        private PKCS5Padding(int size) {
            super(size);
        }

        @Override
        public byte[] getValue() {
            byte[] result = new byte[(blockSize - pos) > 0 ? (blockSize - pos) : blockSize];
            // Every padding byte holds the length. With blockSize 8 and pos 5, that is three bytes
            // of value 3.
            java.util.Arrays.fill(result, (byte) result.length);
            return result;
        }

        @Override
        protected int getPaddingLength() throws BadPaddingException {
            int value = super.getPaddingLength();
            // All value - 1 bytes before the last must equal value.
            for (int i = 1; i < value; ++i) {
                int tmpvalue = buffer[blockSize - 1 - i] & 0xFF;
                if (tmpvalue != value) {
                    throw new BadPaddingException(String.format("Wrong padding byte. Expected: %x, actual: %x", value, tmpvalue));
                }
            }
            return value;
        }
    }

    /**
     * Реализация опционного дополнения шифртекста из нулевых байт.
     * <pre>Данное дополнение не рекомендуется к использованию ввиду его неоднозначности и избыточности.
     * Данное дополнение не позволяет определить, является ли несколько нулевых байт в конце закодированного 
     * (зашифровываемого) сообщения частью зашифровываемых данных, или же являются частью дополнения.</pre>
     */
    @ExcludeObfuscation
    private static class ZeroPadding extends Padding {

        /** Constructor. */
        private ZeroPadding(int size) {
            super(size);
        }

        /**
         * Размер буфера для данных.
         * @param inlen Длина буфера без учета остатка.
         * @return Размер буфера для данных.
         */
        @Override
        public int getPaddedInputLen(int inlen) {
            int result = super.getPaddedInputLen(inlen);
            // Drops the extra block the base method adds when the data ends on a block boundary.
            // With blockSize 8, a total of 16 stays 16; a total of 0 keeps the one block of zeros
            // that getValue adds.
            return result == inlen + pos + blockSize && inlen + pos > 0 ? result - blockSize : result;
        }

        @Override
        public byte[] getValue() {
            // pos == blockSize gives an empty array, and pos 0 gives a full block of zeros.
            byte[] result = new byte[blockSize - pos];
            for (int i = 0; i < result.length; i++) {
                result[i] = 0;
            }
            return result;
        }

        @Override
        protected int getPaddingLength() {
            int value = 0;
            // Подсчет нулевых байт в конце блока
            for (int pos0 = blockSize - 1; pos0 >= 0 && buffer[pos0] == 0; value++, pos0--) {
            }
            return value;
        }
    }
}
