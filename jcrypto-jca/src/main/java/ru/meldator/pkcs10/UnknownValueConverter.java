/*
 * Fallback converter that can only render an already encoded value as hex text. Every path that
 * would decode, encode or print a decoded object throws AssertionError.
 */
package ru.meldator.pkcs10;

import java.io.IOException;

import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1ValueConverter;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.common.util.Hex;

/**
 * Converter for values of unknown type; only shows encoded values as hex.
 */
final class UnknownValueConverter extends Asn1ValueConverter {

  UnknownValueConverter() {
    super("unknown", null);
  }

  @Override
  public final String toString(byte[] encodedValue) {
    return Hex.encode(encodedValue, 1, 16);
  }

  @Override
  public final String toString(Object value) {
    // Throws because no decoded value of unknown type is ever produced; callers must use
    // toString(byte[]).
    throw new AssertionError();
  }

  @Override
  public final Object read(Asn1Reader reader) throws IOException {
    throw new AssertionError();
  }

  @Override
  public final void write(Asn1Writer writer, Object value) throws IOException {
    throw new AssertionError();
  }
}
