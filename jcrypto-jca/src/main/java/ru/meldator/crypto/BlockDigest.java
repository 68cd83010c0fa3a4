package ru.meldator.crypto;

import java.nio.BufferOverflowException;
import java.security.DigestException;
import java.security.MessageDigestSpi;
import java.util.Arrays;

import ru.meldator.crypto.random.ViPNetRandom;

/**
 * Bytes are gathered into a block-sized buffer. processBlock returns how many bytes it consumed,
 * which may be fewer than offered.
 */
public abstract class BlockDigest extends MessageDigestSpi implements Cloneable
{
	private final int digestSize;

	private byte[] buffer;
	private int bufferedCount;

	protected BlockDigest(int digestSize, int blockSize)
	{
		if (digestSize < 0)
			throw new IllegalArgumentException(String.format("{%s} is negative", "digestSize"));

		if (blockSize < 0)
			throw new IllegalArgumentException(String.format("{%s} is negative", "bufferSize"));

		this.digestSize = digestSize;
		// With blockSize 0 the buffer is always full, so the single-byte update always throws
		// BufferOverflowException.
		this.buffer = new byte[blockSize];
	}

	protected final int engineGetDigestLength()
	{
		return digestSize;
	}

	/**
	 * Добавляет в хэш один байт.
	 * @throws BufferOverflowException if the internal buffer is already full
	 */
	protected final void engineUpdate(byte input)
	{
		// A full buffer means the last processBlock left its data, so the call throws rather than
		// overwrite it.
		if (this.bufferedCount == this.buffer.length)
			throw new BufferOverflowException();
		this.buffer[this.bufferedCount] = input;
		this.bufferedCount++;

		if (this.bufferedCount == this.buffer.length)
		{
			// When processBlock takes the whole block, the count returns to 0; a part left over
			// moves to the start of the buffer.
			int processed = processBlock(this.buffer, 0, this.buffer.length);
			this.bufferedCount -= processed;
			System.arraycopy(this.buffer, processed, this.buffer, 0, this.bufferedCount);
		}
	}

	/**
	 * Добавляет в хэш ряд байт, полученных из массива input, starting at
	 * offset and containing length bytes.
	 * @param input Buffer with data to update
	 * @param offset Start in buffer to read data
	 * @param length Length of data to read
	 * @throws BufferOverflowException if buffered data could not be processed before more input arrived,
	 * or processBlock processed nothing
	 */
	protected final void engineUpdate(byte[] input, int offset, int length)
	{
		if (input == null)
			throw new IllegalArgumentException(String.format("{%s} is null", "input"));

		if (offset < 0 || length < 0 || input.length < offset + length)
			throw new IndexOutOfBoundsException(String.format("{%s}.length = %d, {%s} = %d, {%s} = %d",
				"input", input.length, "offset", offset, "length", length));

		// Если есть что-то в общем буфере, нам нужно дополнить его необходимыми данными из входного массива,
		// затем, если данных больше, обработать их напрямую

		// Заполнить буфер данными, и, если буфер заполнен - обработать
		while (this.bufferedCount > 0 && this.bufferedCount < this.buffer.length && length > 0)
		{
			// Only tops up a partly filled buffer. A full block is processed here before any bytes
			// go directly from input.
			int fillCount = Math.min(this.buffer.length - this.bufferedCount, length);
			System.arraycopy(input, offset, this.buffer, this.bufferedCount, fillCount);
			offset += fillCount;
			length -= fillCount;
			bufferedCount += fillCount;

			if (bufferedCount == buffer.length)
			{
				int processed = processBlock(this.buffer, 0, this.buffer.length);
				this.bufferedCount -= processed;
				System.arraycopy(this.buffer, processed, this.buffer, 0, this.bufferedCount);
			}
		}

		//Если буфер не обработан, а данные не исчерпаны, не продолжать, чтобы не перезатереть часть непрочитанных данных
		if (this.bufferedCount > 0 && length > 0)
			throw new BufferOverflowException();

		//Обработать данные напрямую из входного массива
		while (length > this.buffer.length)
		{
			//Обработать хоть один блок, processBlock does not have to process all data
			int processed = processBlock(input, offset, length);
			// Without this check, a processBlock that consumes nothing would loop forever.
			if (processed == 0)
				throw new BufferOverflowException();

			// Strictly greater above, so an exact final block goes through the buffer. Block 64,
			// input 200, 64 taken per call: 200, 136, 72, then 8 bytes are buffered.
			offset += processed;
			length -= processed;
		}

		// Данных осталось не больше блока, дополнить буфер - он все-таки пуст
		if (length > 0)
		{
			// bufferedCount is 0 here, since a non-empty buffer with input left has already
			// thrown.
			System.arraycopy(input, offset, this.buffer, this.bufferedCount, length);
			bufferedCount += length;

			if (bufferedCount == buffer.length)
			{
				int processed = processBlock(this.buffer, 0, this.buffer.length);
				bufferedCount -= processed;
				System.arraycopy(this.buffer, processed, this.buffer, 0, bufferedCount);
			}
		}
	}

	/**
	 * Process data blocks stored in buffer
	 * @param buffer source of data blocks
	 * @param offset offset of processed data
	 * @param length length of available data
	 * @return number of bytes processed
	 */
	protected abstract int processBlock(byte[] buffer, int offset, int length);

	protected final byte[] engineDigest()
	{
		try
		{
			// The unused tail is zeroed so random bytes from the last reset never reach
			// finalizeBlock, which gets only the count of real bytes.
			Arrays.fill(this.buffer, this.bufferedCount, this.buffer.length, (byte)0);
			finalizeBlock(this.buffer, 0, this.bufferedCount);
			byte[] digest = new byte[digestSize];
			outputDigest(digest, 0);
			return digest;
		}
		finally
		{
			// Resets even when finalization fails, so the next message always starts from a clean
			// state.
			engineReset();
		}
	}

	protected final int engineDigest(byte[] digest, int offset, int length)
		throws DigestException
	{
		if (digest == null)
			throw new IllegalArgumentException(String.format("{%s} is null", "digest"));

		if (offset < 0 || length < 0 || digest.length < offset + length)
			throw new IndexOutOfBoundsException(String.format("{%s}.length = %d, {%s} = %d, {%s} = %d",
				"digest", digest.length, "offset", offset, "length", length));

		// Larger buffers are accepted; exactly digestSize bytes are written from offset, and that
		// count is returned.
		if (length < digestSize)
			throw new DigestException(String.format("{%s} = %d, but at least %d bytes are required",
				"length", length, digestSize));

		try
		{
			Arrays.fill(this.buffer, this.bufferedCount, this.buffer.length, (byte)0);
			finalizeBlock(this.buffer, 0, this.bufferedCount);
			outputDigest(digest, offset);
			return digestSize;
		}
		finally
		{
			engineReset();
		}
	}

	protected abstract void finalizeBlock(byte[] buffer, int offset, int length);

	protected abstract void outputDigest(byte[] buffer, int offset);

	protected final void engineReset()
	{
		// Buffered message bytes are overwritten with random bytes, not just forgotten by zeroing
		// the count.
		ViPNetRandom.getViPNetRandom().nextSynchroBytes(this.buffer); // Overwrite buffer data with random bytes

		this.bufferedCount = 0;
		resetState();
	}

	protected abstract void resetState();

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		BlockDigest result = (BlockDigest)super.clone();
		// The buffer is copied so the clone and the original fill their pending data
		// independently.
		result.buffer = this.buffer.clone();
		return result;
	}
}
