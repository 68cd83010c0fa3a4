package ru.meldator.asn1;

import java.io.IOException;

/**
 * Malformed or unexpected ASN.1 data, or a misuse of a reader or writer.
 */
public class Asn1Exception extends IOException {
	private static final long serialVersionUID = 1L;

	public Asn1Exception(String message) {
		super(message);
	}

	public Asn1Exception(Throwable cause) {
		super(cause);
	}
}
