package ru.meldator.asn1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Where an {@link Asn1Writer} puts its elements. By default octets pass straight to the target:
 * the caller's stream for the root, the parent's content stream for a child.
 */
abstract class ContentStream extends OutputStream {
	final OutputStream target;
	private final boolean closeTarget;

	/**
	 * @param closeTarget whether {@link #close()} also closes {@code target}
	 */
	ContentStream(OutputStream target, boolean closeTarget) {
		if (target == null) throw new IllegalArgumentException("{target} is null");
		this.target = target;
		this.closeTarget = closeTarget;
	}

	ContentStream(ContentStream parent) {
		this(parent, false);
	}

	@Override
	public void write(int b) throws IOException {
		target.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		target.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		target.flush();
	}

	@Override
	public void close() throws IOException {
		flush();
		if (closeTarget) target.close();
	}
}
