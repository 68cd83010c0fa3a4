package ru.meldator.asn1;

import java.io.IOException;
import java.io.InputStream;

/**
 * The element whose header was just read from a {@link TlvInputStream}: its identifier and length
 * octets, then its content.
 */
class ElementInputStream extends InputStream {
	private final byte[] header;
	private int position;
	private final InputStream content;

	ElementInputStream(TlvInputStream stream) {
		header = new byte[stream.identifierOctetCount + stream.lengthOctetCount];
		System.arraycopy(stream.identifierOctets, 0, header, 0, stream.identifierOctetCount);
		System.arraycopy(stream.lengthOctets, 0, header, stream.identifierOctetCount, stream.lengthOctetCount);
		content = new TlvInputStream(stream, false, stream.contentLength);
	}

	@Override
	public int read() throws IOException {
		return position < header.length ? header[position++] & 0xff : content.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (position == header.length) return content.read(b, off, len);
		len = Math.min(len, header.length - position);
		System.arraycopy(header, position, b, off, len);
		position += len;
		return len;
	}
}
