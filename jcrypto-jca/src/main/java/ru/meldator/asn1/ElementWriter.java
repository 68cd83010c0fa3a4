package ru.meldator.asn1;

import java.io.IOException;

final class ElementWriter extends BufferedContentStream {
	private Asn1Writer outerWriter;

	ElementWriter(Asn1Writer writer, ContentStream parent) {
		super(parent);
		outerWriter = writer;
	}

	@Override
	public final void close() throws IOException {
		// Definite length: the length octets and the content complete the element; no end-of-contents octets.
		flushContent(true);
		// Report closed element
		outerWriter.internalCloseElement();
	}
}
