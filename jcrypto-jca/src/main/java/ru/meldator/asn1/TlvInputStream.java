package ru.meldator.asn1;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.meldator.asn1.Asn1Tag.Encoding;
import ru.meldator.asn1.Asn1Tag.Type;
import ru.meldator.common.io.Streams;

/**
 * A view of a stream limited to a number of octets, which also reads BER identifier and length
 * octets and keeps the last ones read.
 */
class TlvInputStream extends InputStream {
	private final InputStream stream;
	private final boolean closeStream;
	/** Octets left in the view; negative when unbounded. */
	private long remaining;
	private final List<OutputStream> listeners = new ArrayList<>();
	/** Identifier octets of the last header. */
	byte[] identifierOctets = new byte[6];
	int identifierOctetCount;
	/** Length octets of the last header. */
	byte[] lengthOctets = new byte[9];
	int lengthOctetCount;
	/** Content length of the last header; negative for the indefinite form. */
	long contentLength;

	/**
	 * @param closeStream whether {@link #close()} closes {@code stream}
	 * @param length the octets this view may read; negative for no limit
	 */
	TlvInputStream(InputStream stream, boolean closeStream, long length) {
		if (stream == null) throw new IllegalArgumentException("{stream} is null");
		this.stream = stream;
		this.closeStream = closeStream;
		this.remaining = length;
	}

	void addListener(OutputStream listener) {
		listeners.add(listener);
	}

	void removeListener(OutputStream listener) {
		listeners.remove(listener);
	}

	/** Octets left in this view; negative when the view is unbounded. */
	long remaining() {
		return remaining;
	}

	@Override
	public int read() throws IOException {
		if (remaining == 0) return -1;
		int b = stream.read();
		if (b < 0) return b;
		if (remaining > 0) remaining--;
		for (OutputStream listener : listeners) listener.write(b);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) return 0;
		if (remaining == 0) return -1;
		int count = stream.read(b, off, remaining > 0 ? (int)Math.min(len, remaining) : len);
		if (count <= 0) return count;
		if (remaining > 0) remaining -= count;
		for (OutputStream listener : listeners) listener.write(b, off, count);
		return count;
	}

	@Override
	public void close() throws IOException {
		if (closeStream) stream.close();
	}

	/**
	 * Reads identifier octets.
	 *
	 * @return the tag, or {@code null} at the end of the view, or of the stream when unbounded
	 * @throws EOFException if the stream ends inside a bounded view
	 */
	Asn1Tag readTag() throws IOException {
		identifierOctetCount = 0;
		int b = read();
		if (b < 0 && remaining > 0) throw new EOFException("unexpected end of input source");
		if (b < 0) return null;
		identifierOctets[identifierOctetCount++] = (byte)b;
		int number = b & 0x1f;
		if (number == 0x1f) {
			number = 0;
			do {
				if (number > Integer.MAX_VALUE >> 7) throw new Asn1Exception("tag number too large");
				b = Streams.readUnsignedByteFully(this);
				if (identifierOctetCount == identifierOctets.length)
					identifierOctets = Arrays.copyOf(identifierOctets, identifierOctetCount * 2);
				identifierOctets[identifierOctetCount++] = (byte)b;
				number = number << 7 | b & 0x7f;
			} while ((b & 0x80) != 0);
		}
		return new Asn1Tag(Type.values()[identifierOctets[0] >> 6 & 3],
			(identifierOctets[0] & 0x20) != 0 ? Encoding.CONSTRUCTED : Encoding.PRIMITIVE, number);
	}

	/**
	 * Reads length octets.
	 *
	 * @return the content length, or -1 for the indefinite form
	 */
	long readLength() throws IOException {
		int b = Streams.readUnsignedByteFully(this);
		lengthOctets[0] = (byte)b;
		lengthOctetCount = 1;
		if (b == 0x80) return contentLength = -1;
		if (b < 0x80) return contentLength = b;
		int count = b & 0x7f;
		if (count > 8) throw new Asn1Exception(String.format("length with %d octets is not supported", count));
		long length = 0;
		for (int i = 0; i < count; i++) {
			lengthOctets[lengthOctetCount++] = (byte)(b = Streams.readUnsignedByteFully(this));
			length = length << 8 | b;
		}
		if (length < 0) throw new Asn1Exception("length is too large");
		return contentLength = length;
	}
}
