package ru.meldator.asn1;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Tag.Encoding;
import ru.meldator.oid.ObjectIdentifier;

/**
 * ASN.1 DER writer. A writer returned by {@code writeConstructed} fills one element with definite
 * length; closing it completes the element in its parent. The root writer adds no octets of its
 * own and leaves the caller's stream open.
 */
@ExcludeObfuscation
public class Asn1Writer implements Closeable {
	/** Where this writer's elements go. */
	final ContentStream stream;
	private boolean childOpen;
	private boolean closed;

	public Asn1Writer(OutputStream stream) {
		if (stream == null) throw new IllegalArgumentException("{stream} is null");
		this.stream = new RootWriter(this, stream, false);
	}

	private Asn1Writer(ContentStream stream) {
		this.stream = stream;
	}

	/**
	 * Completes this writer's element in its parent. Repeated calls do nothing.
	 *
	 * @throws Asn1Exception if a child element is still open
	 */
	@Override
	public void close() throws IOException {
		if (closed) return;
		checkState();
		closed = true;
		stream.close();
	}

	/** The child element reports it is done. */
	final void internalCloseElement() {
		childOpen = false;
	}

	private void checkState() throws Asn1Exception {
		if (closed) throw new Asn1Exception("writer is closed");
		if (childOpen) throw new Asn1Exception("a constructed element is open");
	}

	public Asn1Writer writeConstructed(Asn1Tag tag) throws IOException {
		checkState();
		writeIdentifier(tag);
		childOpen = true;
		return new Asn1Writer(new ElementWriter(this, stream));
	}

	public Asn1Writer writeConstructed(Asn1Tag.Type type, int number) throws IOException {
		return writeConstructed(new Asn1Tag(type, Encoding.CONSTRUCTED, number));
	}

	/** Writes one complete encoded element (identifier, length and content) as it is. */
	public void writeElement(byte[] element) throws IOException {
		checkState();
		stream.write(element);
	}

	/** Writes an element with the given tag and content octets. */
	public void writeContent(Asn1Tag tag, byte[] content) throws IOException {
		checkState();
		writeIdentifier(tag);
		writeLength(stream, content.length);
		stream.write(content);
	}

	public void writeObjectIdentifier(ObjectIdentifier identifier) throws IOException {
		writeObjectIdentifier(Asn1Tags.OBJECT_IDENTIFIER_TAG, identifier);
	}

	public void writeObjectIdentifier(Asn1Tag tag, ObjectIdentifier identifier) throws IOException {
		int[] components = identifier.getComponents();
		byte[] content = new byte[5 * components.length];
		int length = putBase128(content, 0, components[0] * 40L + components[1]);
		for (int i = 2; i < components.length; i++) length = putBase128(content, length, components[i]);
		writeContent(tag, Arrays.copyOf(content, length));
	}

	/** Base-128, most significant group first, bit 8 set on all but the last octet. */
	private static int putBase128(byte[] buffer, int offset, long value) {
		for (int shift = (63 - Long.numberOfLeadingZeros(value)) / 7 * 7; shift > 0; shift -= 7)
			buffer[offset++] = (byte)(0x80 | value >>> shift & 0x7f);
		buffer[offset++] = (byte)(value & 0x7f);
		return offset;
	}

	public void writeOctetString(byte[] value) throws IOException {
		writeContent(Asn1Tags.OCTET_STRING_TAG, value);
	}

	public void writeOctetString(Asn1Tag tag, byte[] value) throws IOException {
		writeContent(tag, value);
	}

	public void writeInteger(int value) throws IOException {
		writeInteger(Asn1Tags.INTEGER_TAG, value);
	}

	public void writeInteger(Asn1Tag tag, int value) throws IOException {
		writeContent(tag, BigInteger.valueOf(value).toByteArray());
	}

	public void writeBitString(Asn1Tag tag, int unusedBits, byte[] value) throws IOException {
		if (unusedBits < 0 || unusedBits > 7 || (unusedBits != 0 && value.length == 0))
			throw new IllegalArgumentException("{unusedBits} is out of range");
		byte[] content = new byte[value.length + 1];
		content[0] = (byte)unusedBits;
		System.arraycopy(value, 0, content, 1, value.length);
		writeContent(tag, content);
	}

	/**
	 * @throws java.nio.charset.CharacterCodingException if {@code value} cannot be encoded in {@code charset}
	 */
	public void writeString(Asn1Tag tag, String value, String charset) throws IOException {
		ByteBuffer encoded = Charset.forName(charset).newEncoder().onMalformedInput(CodingErrorAction.REPORT)
			.onUnmappableCharacter(CodingErrorAction.REPORT).encode(CharBuffer.wrap(value));
		byte[] content = new byte[encoded.remaining()];
		encoded.get(content);
		writeContent(tag, content);
	}

	/** Writes UTCTime {@code YYMMDDhhmmssZ}; the time must fall in 1950..2049. */
	public void writeUTCTime(long time) throws IOException {
		String text = format("yyyyMMddHHmmss", time);
		if (text.compareTo("1950") < 0 || text.compareTo("2050") >= 0)
			throw new Asn1Exception("UTCTime out of range 1950..2049: " + text);
		writeContent(Asn1Tags.UTC_TIME_TAG, (text.substring(2) + 'Z').getBytes("US-ASCII"));
	}

	/** Writes GeneralizedTime {@code YYYYMMDDhhmmss[.fff]Z}, the fraction without trailing zeros. */
	public void writeGeneralizedTime(Asn1Tag tag, long time) throws IOException {
		String text = format("yyyyMMddHHmmss.SSS", time).replaceAll("\\.?0*$", "");
		writeContent(tag, (text + 'Z').getBytes("US-ASCII"));
	}

	private static String format(String pattern, long time) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}

	private void writeIdentifier(Asn1Tag tag) throws IOException {
		int first = tag.getType().ordinal() << 6 | tag.getEncoding().ordinal() << 5;
		if (tag.getNumber() < 31) {
			stream.write(first | tag.getNumber());
			return;
		}
		byte[] buffer = new byte[6];
		buffer[0] = (byte)(first | 0x1f);
		stream.write(buffer, 0, putBase128(buffer, 1, tag.getNumber()));
	}

	/** Definite length: short form below 128, otherwise {@code 0x80 | n} and n octets. */
	static void writeLength(OutputStream out, int length) throws IOException {
		if (length < 0x80) {
			out.write(length);
			return;
		}
		int octets = (39 - Integer.numberOfLeadingZeros(length)) / 8;
		out.write(0x80 | octets);
		for (int shift = 8 * (octets - 1); shift >= 0; shift -= 8) out.write(length >>> shift);
	}
}
