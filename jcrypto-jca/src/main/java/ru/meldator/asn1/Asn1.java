package ru.meldator.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Static methods for decoding objects from and encoding objects to the ASN.1 representation.
 */
@ExcludeObfuscation
public final class Asn1 {
	/**
	 * Attempts to decode an object of specified type from the ASN.1 representation.
	 * <p/>
	 * If {@code type} is {@link ObjectIdentifier}, reads an object identifier with an {@link Asn1Reader} opened on
	 * the provided encoded data.
	 * <p/>
	 * Otherwise attempts to find a constructor that takes an {@link Asn1Reader} as an argument and tries to construct
	 * a new instance using this constructor with an {@link Asn1Reader} opened on the provided encoded data.
	 * <p/>
	 * If this fails, searches for a constructor that takes the {@code byte[]} as an argument and tries to construct a
	 * new instance using this constructor with the provided encoded data.
	 * <p/>
	 * If that also fails, throws an {@link UnsupportedOperationException}.
	 *
	 * @param encoded
	 * 		The encoded data.
	 * @param type
	 * 		The type class.
	 *
	 * @param <T>
	 * 		The type.
	 *
	 * @return A decoded object.
	 *
	 * @throws IllegalArgumentException
	 * 		If {@code encoded} or {@code type} are {@code null}.
	 * @throws IOException
	 * 		If something went wrong during the decoding, or if the encoded data could not be decoded into an
	 * 		instance of {@code type} class.
	 * @throws UnsupportedOperationException
	 * 		If {@code type} does not support decoding from the ASN.1 representation.
	 */
	public static <T> T decode(byte[] encoded, Class<T> type) throws IOException {
		// Both null checks run before any decoding strategy is tried, so a null never reaches the
		// reader or a constructor.
		if (encoded == null) throw new IllegalArgumentException("{encoded} is null");
		if (type == null) throw new IllegalArgumentException("{type} is null");
		// ObjectIdentifier is tested first because it is read straight from the reader and not
		// through a constructor.
		if (ObjectIdentifier.class.equals(type))
			try (Asn1Reader reader = new Asn1Reader(new ByteArrayInputStream(encoded))) {
				return type.cast(reader.readObjectIdentifier());
			}
		Constructor<T> constructor;
		// A reader constructor takes priority. A type with both constructors is always decoded
		// through the reader. The reader is closed once the constructor returns, so the new object
		// must not keep using it.
		if ((constructor = getConstructor(type, Asn1Reader.class)) != null)
			try (Asn1Reader reader = new Asn1Reader(new ByteArrayInputStream(encoded))) {
				return newInstance(constructor, reader);
			}
		// The encoded array is handed to the constructor as is, without a copy made here.
		if ((constructor = getConstructor(type, byte[].class)) != null)
			return newInstance(constructor, encoded);
		throw new UnsupportedOperationException(String.format("%s does not support decoding from the ASN.1 representation", type));
	}

	/**
	 * Only public constructors are found, since Class.getConstructor ignores others. Returns null
	 * instead of throwing so decode can fall through to the next strategy.
	 */
	private static <T> Constructor<T> getConstructor(Class<T> type, Class<?>... parameterTypes) {
		try {
			return type.getConstructor(parameterTypes);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * Unwraps InvocationTargetException so callers see the constructor's own RuntimeException or
	 * IOException. Other checked exceptions become IOException.
	 */
	private static <T> T newInstance(Constructor<T> constructor, Object... arguments) throws IOException {
		try {
			return constructor.newInstance(arguments);
		} catch (InstantiationException | IllegalAccessException e) {
			// This should never be thrown
			throw new AssertionError(e);
		} catch (InvocationTargetException e) {
			Throwable targetException;
			if ((targetException = e.getTargetException()) instanceof RuntimeException) throw (RuntimeException)targetException;
			if (targetException instanceof IOException) throw (IOException)targetException;
			// Any other checked exception is wrapped into an IOException
			throw new IOException(targetException);
		}
	}

	/**
	 * Attempts to encode an object to the ASN.1 representation.
	 *
	 * <p>If object is {@link ObjectIdentifier} invokes {@link
	 *    Asn1Writer#writeObjectIdentifier(ObjectIdentifier) writeObjectIdentifier((ObjectIdentifier)object)}.</p>
	 * <p>If object is {@link Asn1Writable} invokes {@link
	 *    Asn1Writable#write(Asn1Writer) write(Asn1Writer)}.</p>
	 * <p>If class provide method {@code void write(Asn1Writer)} for write to ASN.1 invokes {@link
	 *    Method#invoke(Object, Object...) write(Asn1Writer)}.</p>
	 * <p>If class provide method {@code byte[] getEncoded()} for get default representation invokes {@link
	 *    Method#invoke(Object, Object...) getEncoded} and return a {@code byte[]}.</p>
	 *
	 * @param object
	 * 		The object.
	 *
	 * @return Encoded {@code object}.
	 *
	 * @throws IllegalArgumentException
	 * 		If {@code object} is {@code null}.
	 * @throws IOException
	 * 		If something went wrong during the encoding.
	 * @throws UnsupportedOperationException
	 * 		If the class of {@code object} does not support encoding to the ASN.1 representation.
	 */
	public static byte[] encode(Object object) throws IOException {
		if (object == null) throw new IllegalArgumentException("{object} is null");
		// Order matters. ObjectIdentifier and Asn1Writable are handled before any reflective
		// lookup, so an Asn1Writable never reaches the getEncoded fallback.
		if (object instanceof ObjectIdentifier) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			try (Asn1Writer writer = new Asn1Writer(stream)) {
				writer.writeObjectIdentifier((ObjectIdentifier)object);
			}
			// The stream is read after the try block, so the writer's close has already run.
			return stream.toByteArray();
		}
		if (object instanceof Asn1Writable) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			try (Asn1Writer writer = new Asn1Writer(stream)) {
				((Asn1Writable)object).write(writer);
			}
			return stream.toByteArray();
		}
		Class<?> type;
		Method method;
		// This covers classes with a public write(Asn1Writer) that do not implement Asn1Writable.
		// Its return type must be void.
		if ((method = getMethod(type = object.getClass(), "write", void.class, Asn1Writer.class)) != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			try (Asn1Writer writer = new Asn1Writer(stream)) {
				invoke(method, object, writer);
			}
			return stream.toByteArray();
		}
		// The getEncoded result is returned unchanged and never passes through an Asn1Writer.
		if ((method = getMethod(type, "getEncoded", byte[].class)) != null) return (byte[])invoke(method, object);
		throw new UnsupportedOperationException(String.format("%s does not support encoding to the ASN.1 representation", type));
	}

	/**
	 * Returns null when the public method is missing or its return type is not assignable to
	 * returnType.
	 */
	private static Method getMethod(Class<?> type, String name, Class<?> returnType, Class<?>... parameterTypes) {
		try {
			Method method = type.getMethod(name, parameterTypes);
			if (returnType.isAssignableFrom(method.getReturnType())) return method;
		} catch (NoSuchMethodException ignored) {}
		return null;
	}

	/**
	 * Same exception unwrapping as newInstance.
	 */
	private static Object invoke(Method method, Object object, Object... arguments) throws IOException {
		try {
			return method.invoke(object, arguments);
		} catch (IllegalAccessException e) {
			// This should never be thrown
			throw new AssertionError(e);
		} catch (InvocationTargetException e) {
			Throwable targetException;
			if ((targetException = e.getTargetException()) instanceof RuntimeException) throw (RuntimeException)targetException;
			if (targetException instanceof IOException) throw (IOException)targetException;
			// Any other checked exception is wrapped into an IOException
			throw new IOException(targetException);
		}
	}

	private Asn1() {}
}
