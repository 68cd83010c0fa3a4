package ru.meldator.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Holds the content of a definite-length element until its length is known.
 */
abstract class BufferedContentStream extends ContentStream {
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	BufferedContentStream(ContentStream parent) {
		super(parent);
	}

	@Override
	public void write(int b) {
		buffer.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		buffer.write(b, off, len);
	}

	/**
	 * At the last call writes the length octets and the held content to the parent; earlier calls
	 * keep the content, since the length is not known yet.
	 */
	void flushContent(boolean last) throws IOException {
		if (!last) return;
		Asn1Writer.writeLength(target, buffer.size());
		buffer.writeTo(target);
		buffer.reset();
	}
}
