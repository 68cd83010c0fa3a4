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
		// Flushing first puts the two zero end-of-contents octets after everything written.
		flush();
		// Write the end-of-contents octets
		outerWriter.stream.write(0);
		outerWriter.stream.write(0);
		// Report closed element
		outerWriter.internalCloseElement();
	}
}
