package ru.meldator.common.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Набор статических I/O методов.
 */
@ExcludeObfuscation
public class Streams
{
	/** Читает из потока ровно один non-negative байт. <br/>
	 * Если поток окажется преждевременно закрыт, будет выброшен EOFException.
	 * @param input Поток, из которого нужно прочитать байт.
	 * @return Non-negative целое в интервале [0, 255].
	 */
	public static int readUnsignedByteFully(InputStream input)
		throws IOException
	{
		int value;
		if ((value = input.read()) < 0)
		{
			throw new EOFException("unexpected end of input source");
		}

		return value;
	}

	/** Reads exactly one byte as signed.
	 * If the stream has no more bytes to read, EOFException is thrown.
	 * @param input Stream to read data from.
	 * @return Signed byte in range [-128, 127].
	 */
	public static int readSignedByteFully(InputStream input)
		throws IOException
	{
		int value;
		if ((value = input.read()) < 0)
		{
			throw new EOFException("unexpected end of input source");
		}
		if (value > 127)
		{
			// Maps 128..255 onto -128..-1, the same result as a (byte) cast; 200 becomes -56.
			value -= 256;
		}
		return value;
	}

	/** Читает из потока входных данных указанное число байтов. <br/>
	 *  Если задать отрицательное значение длины, то будет брошена java.lang.NegativeArraySizeException
	 * @param input Поток входных данных.
	 * @param count Длина данных для чтения.
	 * @return Сами данные. Если количество входных данных меньше
	 * запрашиваемого, будет брошен EOFException.
	 * @throws EOFException случился преждевременный конец потока.
	 * @throws IOException корявое поведение потока.
	 */
	public static byte[] readFully(InputStream input, int count)
		throws IOException
	{
		byte[] bytes = new byte[count];
		int index, received;
		// One read may return fewer bytes than asked, so this loops until count bytes have arrived
		// or read returns -1. A count of zero skips the loop and returns an empty array.
		for(index = 0; index < count && (received = input.read(bytes, index, count - index)) >= 0;)
		{
			index += received;
		}

		//Если прочиталось данных меньше, чем хотелось - бросить исключение.
		if (index < count)
		{
			throw new EOFException("unexpected end of input source"); // -- данные прочитались лишь частично
		}

		return bytes;
	}

	/** Прочитать весь поток. */
	public static byte[] readFully(InputStream input) throws IOException
	{
		byte[] bytes = new byte[1024];
		int index = 0, received;
		for(;(received = input.read(bytes, index, bytes.length - index)) >= 0;)
		{
			index += received;
			if (index == bytes.length)
			{
				// Doubling when full guarantees the next read has room: 1024, 2048, 4096. A stream
				// of exactly 1024 bytes still grows once before -1 is seen.
				bytes = Arrays.copyOf(bytes, bytes.length << 1);
			}
		}

		// Trims to the bytes actually read; an empty stream gives an empty array.
		return Arrays.copyOf(bytes, index);
	}

	/** Пропустить данные из входного потока. */
	public static long skipFully(InputStream input, long count)
		throws IOException
	{
		// Skips by reading and discarding, so a short skip can only come from read returning -1.
		final byte[] buffer = new byte[8192];

		int read;
		long skipped;
		// Each read is capped at the bytes still to skip, so nothing past count is consumed. A
		// zero or negative count reads nothing and returns 0.
		for(read = 0, skipped = 0;
			skipped < count &&
			(read = input.read(buffer, 0, (int)Math.min(buffer.length, count - skipped))) >= 0;
			skipped += read
			)
		{
			//Продолжить пропускать данные.
		}

		//Если пропущено данных меньше, чем хотелось - бросить исключение.
		if (skipped < count)
		{
			throw new EOFException("unexpected end of input source");
		}

		return skipped;
	}

	/**
	 * Пропустить все байты из входного потока input.
	 *
	 * @param input Входной поток.
	 *
	 * @return Число пропущеных байтов.
	 */
	public static long skipFully(InputStream input)
		throws IOException
	{
		final byte[] buffer = new byte[8192];

		long skipped = 0;
		int read;

		// Reads until -1 and counts; an empty stream returns 0.
		while ((read = input.read(buffer)) >= 0)
		{
			skipped += read;
		}

		return skipped;
	}

	private Streams()
	{
	}
}
