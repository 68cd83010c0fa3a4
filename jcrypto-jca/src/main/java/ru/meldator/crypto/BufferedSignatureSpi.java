/*
 * Implements the JCA signature engine by feeding all signed data into a BlockDigest and handing
 * the finished hash to subclass methods that sign or verify it. Update calls first run
 * checkInitialized, then forward bytes to the digest and rethrow its BufferOverflowException as
 * SignatureException. Each sign or verify call finishes the digest, passes it on, and in a finally
 * block calls engineReset, which resets the digest and then subclass state, so the object is ready
 * for a new message even after a failure. Algorithm parameters are not supported in any form.
 */
package ru.meldator.crypto;

import java.nio.BufferOverflowException;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

import ru.meldator.annotations.ExcludeObfuscation;

@ExcludeObfuscation
public abstract class BufferedSignatureSpi extends SignatureSpi
{
	/**
	 * Exact byte length of a signature written by engineSignInternal and required on verification.
	 */
	private int signatureSize;
	/**
	 * Accumulates the data fed in since the last reset; shared by the update, sign and verify
	 * calls.
	 */
	private BlockDigest digest;

	/**
	 * @param signatureSize Signature size in bytes.
	 */
	protected BufferedSignatureSpi(int signatureSize, BlockDigest digest)
	{
		if (signatureSize < 0)
			throw new IllegalArgumentException(String.format("{%s} is negative", "signatureSize"));

		if (digest == null)
			throw new IllegalArgumentException(String.format("{%s} is null", "digest"));

		this.signatureSize = signatureSize;
		this.digest = digest;
	}

	protected abstract void checkInitialized() throws SignatureException;

	@Override
	public abstract void engineInitVerify(PublicKey publicKey) throws InvalidKeyException;

	@Override
	public abstract void engineInitSign(PrivateKey privateKey) throws InvalidKeyException;

	@Override
	protected AlgorithmParameters engineGetParameters()
	{
		//Параметры не поддерживаются.
		throw new UnsupportedOperationException("parameters are not supported");
	}

	@Override
	protected void engineSetParameter(AlgorithmParameterSpec params)
	{
		//Параметры не поддерживаются.
		throw new UnsupportedOperationException("parameters are not supported");
	}

	@Override
	@Deprecated
	protected Object engineGetParameter(String param)
	{
		//Параметры не поддерживаются.
		throw new UnsupportedOperationException("parameters are not supported");
	}

	@Override
	@Deprecated
	protected void engineSetParameter(String param, Object value)
	{
		//Параметры не поддерживаются.
		throw new UnsupportedOperationException("parameters are not supported");
	}

	@Override
	public void engineUpdate(byte input) throws SignatureException
	{
		checkInitialized();

		try
		{
			digest.engineUpdate(input);
		}
		catch (BufferOverflowException boe)
		{
			// The digest throws BufferOverflowException when it cannot take more input; wrapping
			// it keeps to the SignatureException contract of the engine methods.
			throw new SignatureException(boe);
		}
	}

	@Override
	public void engineUpdate(byte[] buffer, int offset, int length) throws SignatureException
	{
		checkInitialized();

		try
		{
			digest.engineUpdate(buffer, offset, length);
		}
		catch (BufferOverflowException boe)
		{
			throw new SignatureException(boe);
		}
	}

	@Override
	public byte[] engineSign() throws SignatureException
	{
		try
		{
			final byte[] signature = new byte[signatureSize];
			// engineDigest pads and finalizes the buffered data and returns a fresh array of the
			// digest size; the subclass writes signatureSize bytes at offset 0.
			engineSignInternal(digest.engineDigest(), signature, 0);
			return signature;
		}
		finally
		{
			engineReset();
		}
	}

	@Override
	public int engineSign(byte[] signature, int offset, int length) throws SignatureException
	{
		if (signature == null)
			throw new IllegalArgumentException(String.format("{%s} is null", "signature"));

		if (offset < 0 || length < 0 || signature.length < offset + length)
			throw new IndexOutOfBoundsException(String.format("{%s}.length = %d, {%s} = %d, {%s} = %d",
				"signature", signature.length, "offset", offset, "length", length));

		// A larger output area is accepted: only signatureSize bytes from offset are written, and
		// that count is returned.
		if (length < signatureSize)
			throw new SignatureException(String.format("{%s} = %d, but at least %d bytes are required",
				"length", length, signatureSize));

		try
		{
			engineSignInternal(digest.engineDigest(), signature, offset);
			return signatureSize;
		}
		finally
		{
			engineReset();
		}
	}

	protected abstract void engineSignInternal(byte[] digest, byte[] signature, int offset)
		throws SignatureException;

	@Override
	public boolean engineVerify(byte[] signature) throws SignatureException
	{
		if (signature == null)
			throw new IllegalArgumentException(String.format("{%s} is null", "signature"));

		// Unlike signing, verification requires exactly signatureSize bytes, and a wrong length
		// raises an exception rather than returning false.
		if (signature.length != this.signatureSize)
			throw new SignatureException(String.format("{%s}.length = %d, but %d bytes are expected",
				"signature", signature.length, this.signatureSize));

		try
		{
			return engineVerifyInternal(digest.engineDigest(), signature, 0);
		}
		finally
		{
			engineReset();
		}
	}

	@Override
	public boolean engineVerify(byte[] signature, int offset, int length)
		throws SignatureException
	{
		if (signature == null)
			throw new IllegalArgumentException(String.format("{%s} is null", "signature"));

		if (offset < 0 || length < 0 || signature.length < offset + length)
			throw new IndexOutOfBoundsException(String.format("{%s}.length = %d, {%s} = %d, {%s} = %d",
				"signature", signature.length, "offset", offset, "length", length));

		if (length != signatureSize)
			throw new SignatureException(String.format("{%s} = %d, but %d bytes are expected",
				"length", length, this.signatureSize));

		try
		{
			return engineVerifyInternal(digest.engineDigest(), signature, offset);
		}
		finally
		{
			engineReset();
		}
	}

	protected abstract boolean engineVerifyInternal(byte[] digest, byte[] signature, int offset)
		throws SignatureException;

	protected final void engineReset()
	{
		// Both resets run on every sign and verify path through finally, the digest's buffered
		// data and state first, then the subclass state.
		digest.engineReset();
		engineResetInternal();
	}

	protected abstract void engineResetInternal();
}
