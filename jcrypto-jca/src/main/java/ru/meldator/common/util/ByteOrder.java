/*
 * Converts between byte arrays and int, long and non-negative BigInteger values in one of two byte
 * orders, each constant supplying its own versions of the abstract conversions. The concrete
 * helpers further down allocate a fresh array or walk a whole array and delegate to those
 * per-constant methods, so an order only has to implement the six abstract methods. The int and
 * long methods do not check offsets, so reading or writing past the array end raises
 * ArrayIndexOutOfBoundsException.
 */
package ru.meldator.common.util;

import java.math.BigInteger;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Упаковщик-распаковщик.
 */
@ExcludeObfuscation
public enum ByteOrder
{
	/**
	 * <p>
	 * Конвертация массивов байт и базовых типов данных начинается с Big-Endian
	 * двоичной цифры, т.е. логически старшей.
	 * </p>
	 */
	BigEndian
	{
		@Override
		public final int bytesToInt(byte[] bytes, int index)
		{
			// Each byte is masked with 0xFF because Java bytes are signed and would sign-extend,
			// filling the higher bits with ones; for example bytes {01, 02, 03, 04} give
			// 0x01020304.
			return (bytes[index] & 0xFF) << 24 |
				(bytes[index + 1] & 0xFF) << 16 |
				(bytes[index + 2] & 0xFF) << 8 |
				bytes[index + 3] & 0xFF;
		}

		@Override
		public final void intToBytes(int value, byte[] bytes, int index)
		{
			// The cast keeps only the low eight bits of each shift, so the sign of value does not
			// matter; 0x01020304 is written as 01 02 03 04 starting at index.
			bytes[index] = (byte)(value >> 24);
			bytes[index + 1] = (byte)(value >> 16);
			bytes[index + 2] = (byte)(value >> 8);
			bytes[index + 3] = (byte)value;
		}

		@Override
		public final long bytesToLong(byte[] bytes, int index)
		{
			// Each byte is widened to long before shifting, since an int shift by 56 would be
			// taken modulo 32 and land in the wrong position.
			return (long)(bytes[index] & 0xFF) << 56 |
				(long)(bytes[index + 1] & 0xFF) << 48 |
				(long)(bytes[index + 2] & 0xFF) << 40 |
				(long)(bytes[index + 3] & 0xFF) << 32 |
				(long)(bytes[index + 4] & 0xFF) << 24 |
				(long)(bytes[index + 5] & 0xFF) << 16 |
				(long)(bytes[index + 6] & 0xFF) << 8 |
				bytes[index + 7] & 0xFF;
		}

		@Override
		public final void longToBytes(long value, byte[] bytes, int index)
		{
			bytes[index] = (byte)(value >> 56);
			bytes[index + 1] = (byte)(value >> 48);
			bytes[index + 2] = (byte)(value >> 40);
			bytes[index + 3] = (byte)(value >> 32);
			bytes[index + 4] = (byte)(value >> 24);
			bytes[index + 5] = (byte)(value >> 16);
			bytes[index + 6] = (byte)(value >> 8);
			bytes[index + 7] = (byte)value;
		}

		@Override
		public final BigInteger bytesToBigInteger(byte[] bytes, int offset, int length) {
			// Copying into an exact-size array lets the signum-1 constructor treat every byte as
			// magnitude, so a first byte of 0x80 or more still gives a positive number, and length
			// 0 gives zero.
			byte[] value = new byte[length];
			System.arraycopy(bytes, offset, value, 0, length);
			return new BigInteger(1, value); // abs(zero) = zero
		}

		@Override
		public final void bigIntegerToBytes(BigInteger value, byte[] bytes, int offset, int length) {
			// toByteArray can carry an extra leading zero sign byte, for 255 it returns {00, FF};
			// getNonZeroLength strips such zeros before the size check.
			byte[] valueBytes = value.toByteArray();

			if (offset + length > bytes.length)
				throw new IllegalArgumentException(String.format("unable to pack %s as %s bytes", value, length));

			// Example: 255 into length 4 gives nonZeroLength 1, so FF is copied to offset+3 and
			// the loop below zeroes offset to offset+2; a value needing more than length bytes is
			// rejected here.
			int nonZeroLength = getNonZeroLength(valueBytes);
			if (nonZeroLength > length)
				throw new IllegalArgumentException(String.format("unable to pack %s as %s bytes", value, length));

			// Копируем все, кроме ведущих нулей
			System.arraycopy(valueBytes, valueBytes.length - nonZeroLength, bytes, offset + length - nonZeroLength, nonZeroLength);
			// Zeroing is needed because the destination may already hold other data; only the
			// positions in front of the copied value are cleared.
			for (int i = length - nonZeroLength - 1; i >= 0; i--) // Заполняем все, кроме значения, нулями
				bytes[i + offset] = 0;
		}

	},

	/**
	 * <p>
	 * Конвертация массивов байт и базовых типов данных начинается с Little-Endian
	 * двоичной цифры, т.е. логически младшей.
	 * </p>
	 */
	LittleEndian
	{
		@Override
		public final int bytesToInt(byte[] bytes, int index)
		{
			// Same masking as in BigEndian, but the first byte is the least significant: {04, 03,
			// 02, 01} gives 0x01020304.
			return bytes[index] & 0xFF |
					(bytes[index + 1] & 0xFF) << 8 |
					(bytes[index + 2] & 0xFF) << 16 |
					(bytes[index + 3] & 0xFF) << 24;
		}

		@Override
		public final void intToBytes(int value, byte[] bytes, int index)
		{
			bytes[index] = (byte)value;
			bytes[index + 1] = (byte)(value >> 8);
			bytes[index + 2] = (byte)(value >> 16);
			bytes[index + 3] = (byte)(value >> 24);
		}

		@Override
		public final long bytesToLong(byte[] bytes, int index)
		{
			return (long)(bytes[index] & 0xFF) |
				(long)(bytes[index + 1] & 0xFF) << 8 |
				(long)(bytes[index + 2] & 0xFF) << 16 |
				(long)(bytes[index + 3] & 0xFF) << 24 |
				(long)(bytes[index + 4] & 0xFF) << 32 |
				(long)(bytes[index + 5] & 0xFF) << 40 |
				(long)(bytes[index + 6] & 0xFF) << 48 |
				(long)(bytes[index + 7] & 0xFF) << 56;
		}

		@Override
		public final void longToBytes(long value, byte[] bytes, int index)
		{
			bytes[index] = (byte)value;
			bytes[index + 1] = (byte)(value >> 8);
			bytes[index + 2] = (byte)(value >> 16);
			bytes[index + 3] = (byte)(value >> 24);
			bytes[index + 4] = (byte)(value >> 32);
			bytes[index + 5] = (byte)(value >> 40);
			bytes[index + 6] = (byte)(value >> 48);
			bytes[index + 7] = (byte)(value >> 56);
		}

		@Override
		public final BigInteger bytesToBigInteger(byte[] bytes, int offset, int length) {
			byte[] value = new byte[length];
			// Reversing into a new array turns the little-endian input into the big-endian
			// magnitude that the BigInteger constructor expects.
			for(int i = 0; i < length; i++)
				value[i] = bytes[offset + length - i - 1]; // Invert byte order
			return new BigInteger(1, value); // abs(zero) = zero
		}

		@Override
		public final void bigIntegerToBytes(BigInteger value, byte[] bytes, int offset, int length) {
			byte[] valueBytes = value.toByteArray();

			if (offset + length > bytes.length)
				throw new IllegalArgumentException(String.format("unable to pack %s as %s bytes", value, length));

			int nonZeroLength = getNonZeroLength(valueBytes);
			if (nonZeroLength > length)
				throw new IllegalArgumentException(String.format("unable to pack %s as %s bytes", value, length));


			// Помещаем все, вместе с нулями
			for (int i = 0; i < length; i++) {
				// Walks valueBytes from its last, least significant byte; once valueIndex drops
				// below zero the remaining high positions get zeros. For 255 and length 4 the
				// output is FF 00 00 00, and a leading sign zero beyond length is never read.
				int valueIndex = valueBytes.length - i - 1;
				bytes[offset + i] = valueIndex >= 0 ? valueBytes[valueIndex] : 0; // Invert byte order + fill zeros at the end
			}
		}
	};

	public abstract int bytesToInt(byte[] bytes, int offset);

	public abstract long bytesToLong(byte[] bytes, int offset);

	/**
	 * @see BigInteger
	 */
	public abstract BigInteger bytesToBigInteger(byte[] bytes, int offset, int length);

	public abstract void intToBytes(int value, byte[] bytes, int offset);

	public abstract void longToBytes(long value, byte[] bytes, int offset);

	/**
	 * @param offset destination offset at buffer
	 * @param length destination length
	 * @throws IllegalArgumentException if given length too small to store the value; if total required length exceeds buffer
	 */
	public abstract void bigIntegerToBytes(BigInteger value, byte[] bytes, int offset, int length);

	public byte[] intToBytes(int value)
	{
		byte[] bytes = new byte[4];
		intToBytes(value, bytes, 0);
		return bytes;
	}

	public byte[] longToBytes(long value)
	{
		byte[] bytes = new byte[8];
		longToBytes(value, bytes, 0);
		return bytes;
	}

	/** Pack BigInteger to byte[] with given length */
	public byte[] bigIntegerToBytes(BigInteger value, int length) {
		byte[] bytes = new byte[length];
		bigIntegerToBytes(value, bytes, 0, length);
		return bytes;
	}

	public byte[] intsToBytes(int[] src)
	{
		// Each int takes four bytes, so i << 2 is the byte offset of element i.
		byte[] result = new byte[src.length << 2];
		for (int i = 0; i < src.length; i++)
			intToBytes(src[i], result, i << 2);
		return result;
	}

	public int[] bytesToInts(byte[] src)
	{
		// Integer division drops any trailing one to three bytes that do not make up a whole int.
		int[] result = new int[src.length / 4];
		for (int i = 0; i < result.length; i++)
			result[i] = bytesToInt(src, i << 2);
		return result;
	}

	/** Return count of bytes at valueBytes after removing leading zeros */
	private static int getNonZeroLength(byte[] valueBytes) {
		// Returns 0 for an empty array or one holding only zeros, so the value zero fits any
		// length and is written entirely as zero bytes.
		for (int i = 0; i < valueBytes.length; i++)
			if (valueBytes[i] != 0)
				return valueBytes.length - i;
		return 0;
	}
}
