/*
 * Base for keys that carry an algorithm name and object identifier, an ephemeral flag, a disposed
 * flag and an optional validity. Disposal is one-way: dispose sets the flag and then runs the
 * subclass cleanup, and checkDisposed lets callers refuse further use. Validity can only be
 * changed by code that passes an accessor object of one of two types. Java serialization is
 * blocked in both directions, and finalization calls dispose.
 */
package ru.meldator.crypto;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.security.Key;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.x509.Validity;
import ru.meldator.common.util.Disposable;
import ru.meldator.crypto.keys.ViPNetKeyInfoRecord;
import ru.meldator.crypto.keys.ViPNetStoreKeyEntry;
import ru.meldator.oid.ObjectIdentifier;

/** Общая основа ключей для ViPNet */
@ExcludeObfuscation
public abstract class ViPNetKey implements Key, Disposable
{
	private static final long serialVersionUID = -1L;

	protected final String algorithmName;
	protected final ObjectIdentifier algorithmIdentifier;
	protected final boolean ephemeral;

	/**
	 * Volatile so that a dispose on one thread is seen by isDisposed and checkDisposed on other
	 * threads.
	 */
	private volatile boolean disposed;

	private Validity validity;

	protected ViPNetKey(String algorithmName, ObjectIdentifier algorithmIdentifier, boolean ephemeral)
	{
		if (algorithmName == null)
			throw new IllegalArgumentException(String.format("{%s} is null", "algorithmName"));

		if (algorithmIdentifier == null)
			throw new IllegalArgumentException(String.format("{%s} is null", "algorithmIdentifier"));

		this.algorithmName = algorithmName;
		this.algorithmIdentifier = algorithmIdentifier;
		this.ephemeral = ephemeral;
	}

	@Override
	public final String getAlgorithm()
	{
		return this.algorithmName;
	}

	public final ObjectIdentifier getAlgorithmIdentifier()
	{
		return this.algorithmIdentifier;
	}

	public final boolean isEphemeral()
	{
		return this.ephemeral;
	}

	@Override
	public String getFormat()
	{
		// No encoding by default; subclasses can override getFormat and getEncoded since they are
		// not final.
		return null;
	}

	@Override
	public byte[] getEncoded()
	{
		return null;
	}

	@Override
	public final void dispose()
	{
		// The flag is set before disposeInternal, so the key counts as disposed even if the
		// cleanup throws.
		disposed = true;
		disposeInternal();
	}

	protected abstract void disposeInternal();

	public final boolean isDisposed()
	{
		return this.disposed;
	}

	public final void checkDisposed()
	{
		if (disposed)
			throw new IllegalStateException("key is disposed");
	}

	/** Returns the key validity
	 * @return Null if no validity was set */
	public Validity getValidity() {
		return validity;
	}

	/**
	 * Only a non-null accessor is required; the accessor is not otherwise used.
	 */
	public void setValidity(Validity value, ViPNetStoreKeyEntry.Accessor accessor) {
		if (accessor == null)
			throw new IllegalStateException("Unable to change validity without accessor");
		this.validity = value;
	}

	public void setValidity(Validity value, ViPNetKeyInfoRecord.Accessor accessor) {
		if (accessor == null)
			throw new IllegalStateException("Unable to change validity without accessor");
		this.validity = value;
	}

	@Override
	protected void finalize() throws Throwable
	{
		dispose();
		super.finalize();
	}

	/*
	 * Keys mustn't be serialized by using java-serialization mechanism.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Key extends Serializable, so these private hooks are what stop instances from being
		// written or read.
		throw new NotSerializableException();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		throw new NotSerializableException();
	}

	private void readObjectNoData() throws ObjectStreamException
	{
		throw new NotSerializableException();
	}

}
