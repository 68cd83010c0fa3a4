package ru.meldator.asn1;

import java.io.IOException;

/**
 * Content of an indefinite-length element: octets pass to the parent as they come. Whoever opens
 * the element writes its identifier and the length octet {@code 0x80} first.
 */
abstract class SegmentedContentStream extends ContentStream {
	SegmentedContentStream(ContentStream parent) {
		super(parent);
	}

	/**
	 * Hands the content written so far on to the parent.
	 */
	void flushContent(boolean last) throws IOException {
		target.flush();
	}
}
