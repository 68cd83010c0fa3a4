/*
 * Closes an indefinite-length constructed element: flushes remaining content, writes two zero
 * end-of-contents octets, then reports the close to the owning writer.
 */
package ru.meldator.asn1;

import java.io.IOException;

final class ConstructedWriter extends SegmentedContentStream {
	private Asn1Writer outerWriter;

	ConstructedWriter(Asn1Writer writer, ContentStream parent) {
		super(parent);
		outerWriter = writer;
	}

	@Override
	public final void close() throws IOException {
		flushContent(true);
		// Write the end-of-contents octets
		outerWriter.stream.write(0);
		outerWriter.stream.write(0);
		// Report closed element
		outerWriter.internalCloseElement();
	}
}
