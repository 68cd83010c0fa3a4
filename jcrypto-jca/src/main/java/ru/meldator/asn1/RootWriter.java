package ru.meldator.asn1;

import java.io.IOException;
import java.io.OutputStream;

final class RootWriter extends ContentStream {
	private Asn1Writer outerWriter;

	RootWriter(Asn1Writer writer, OutputStream stream, boolean actualStream) {
		super(stream, false);
		outerWriter = writer;
	}

	@Override
	public final void close() throws IOException {
		// The root only passes elements through, so it adds no octets of its own.
		flush();
		// Report closed element
		outerWriter.internalCloseElement();
	}
}
