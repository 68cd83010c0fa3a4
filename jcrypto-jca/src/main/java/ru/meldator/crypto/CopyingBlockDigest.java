/*
 * Acts as a pass-through digest whose output is the buffered input itself, zero-padded to size.
 * Since processBlock consumes nothing, input beyond size bytes makes BlockDigest throw
 * BufferOverflowException, and reset overwrites the copied state with random bytes.
 */
package ru.meldator.crypto;

import java.util.Arrays;

import ru.meldator.crypto.random.ViPNetRandom;

public final class CopyingBlockDigest extends BlockDigest
{
	private final byte[] state;

	public CopyingBlockDigest(int size)
	{
		super(size, size);
		this.state = new byte[size];
	}

	@Override
	protected final int processBlock(byte[] buffer, int offset, int length)
	{
		return 0;
	}

	@Override
	protected final void finalizeBlock(byte[] buffer, int offset, int length)
	{
		System.arraycopy(buffer, 0, state, 0, length);
		Arrays.fill(state, length, state.length, (byte)0);
	}

	@Override
	protected final void outputDigest(byte[] buffer, int offset)
	{
		System.arraycopy(state, 0, buffer, offset, state.length);
	}

	@Override
	protected final void resetState()
	{
		ViPNetRandom.getViPNetRandom().nextSynchroBytes(state);
	}
}
