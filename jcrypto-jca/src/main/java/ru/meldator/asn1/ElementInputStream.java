package ru.meldator.asn1;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

/**
 * The element whose header was just read from a {@link TlvInputStream}: its identifier and length
 * octets, then its content.
 */
class ElementInputStream extends SequenceInputStream {

	ElementInputStream(TlvInputStream stream) {
		super(new ByteArrayInputStream(header(stream)), new TlvInputStream(stream, false, stream.contentLength));
	}

	private static byte[] header(TlvInputStream stream) {
		byte[] header = new byte[stream.identifierOctetCount + stream.lengthOctetCount];
		System.arraycopy(stream.identifierOctets, 0, header, 0, stream.identifierOctetCount);
		System.arraycopy(stream.lengthOctets, 0, header, stream.identifierOctetCount, stream.lengthOctetCount);
		return header;
	}
}
