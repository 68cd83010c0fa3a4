package ru.meldator.asn1;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Tag.Encoding;
import ru.meldator.asn1.Asn1Tag.Type;
import ru.meldator.common.io.Streams;
import ru.meldator.oid.ObjectIdentifier;

/**
 * ASN.1 Basic Encoding Rules reader.
 */
@ExcludeObfuscation
public class Asn1Reader implements Closeable {
    private final TlvInputStream stream;
    private final boolean manageStream;
    private State state;
    /**
     * Elements finished so far. Compared with the minimum on close and with the maximum after each
     * element.
     */
    private int numberOfElements;
    private final int minimumNumberOfElements;
    private final int maximumNumberOfElements;
    /**
     * True when this reader covers an indefinite-length element and must end at an end-of-contents
     * marker.
     */
    private final boolean indefiniteLength;
    /**
     * Tag of the element whose header was last read; after the end-of-contents marker it is the
     * marker's tag.
     */
    private Asn1Tag tag;
    /**
     * Content length of the current element; negative for the indefinite form.
     */
    private long length;

    /**
     * Creates a new {@code Asn1Reader} instance for the given input stream.
     *
     * @param inputStream the input stream to read data from
     */
    public Asn1Reader(final InputStream inputStream) {
        // Top-level reader: close() leaves the given stream open, and any number of elements,
        // including none, is accepted.
        this(new TlvInputStream(inputStream, false, -1), false, 0, Integer.MAX_VALUE, false);
    }

    /**
     * Rules: stream is not null and 0 <= minimum <= maximum. manageStream decides whether close()
     * closes stream. indefiniteLength requires an end-of-contents marker before close.
     */
    private Asn1Reader(final TlvInputStream stream, final boolean manageStream, final int minimumNumberOfElements, final int maximumNumberOfElements, final boolean indefiniteLength) {
        if (stream == null) {
            throw new IllegalArgumentException("{stream} is null");
        }
        if (minimumNumberOfElements < 0) {
            throw new IllegalArgumentException("{minimumNumberOfElements} is negative");
        }
        if (maximumNumberOfElements < minimumNumberOfElements) {
            throw new IllegalArgumentException("{maximumNumberOfElements} is less than {minimumNumberOfElements}");
        }
        this.stream = stream;
        this.manageStream = manageStream;
        // A reader that may hold no elements starts at EOF, so hasNext() is false without reading
        // anything.
        this.state = maximumNumberOfElements > 0 ? State.EXPECTING_IDENTIFIER : State.EOF;
        this.minimumNumberOfElements = minimumNumberOfElements;
        this.maximumNumberOfElements = maximumNumberOfElements;
        this.indefiniteLength = indefiniteLength;
    }

    /**
     * Adds the given listener to the collection of listeners that are notified whenever data is read from this stream.
     *
     * @param listener the event listener
     * @throws IllegalArgumentException if {@code listener} is {@code null}
     * @see #removeListener(OutputStream)
     */
    public void addListener(final OutputStream listener) {
        if (listener == null) {
            throw new IllegalArgumentException("{listener} is null");
        }
        // Registered listeners are notified of data read from the underlying stream.
        stream.addListener(listener);
    }

    /**
     * Removes the given listener from the collection of listeners that are notified whenever data is read from this stream.
     *
     * @param listener the event listener
     * @throws IllegalArgumentException if {@code listener} is {@code null}
     * @see #addListener(OutputStream)
     */
    public void removeListener(final OutputStream listener) {
        if (listener == null) {
            throw new IllegalArgumentException("{listener} is null");
        }
        stream.removeListener(listener);
    }

    /**
     * {@inheritDoc}
     *
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if an element is currently being processed
     * 		<li>if an element was commenced (by retrieving the identifier), but its contents have not been fully consumed
     * 		<li>if the number of elements already read is less than the minimum number that was specified at construction
     * 		<li>if {@code indefiniteLength} was specified at construction, and an end-of-contents marker has not been detected
     * 		</ul>
     */
    @Override
    public void close() throws IOException {
        // An indefinite-length reader may only close at its end-of-contents marker. If the next
        // header has not been read yet it is read here, so the marker must be the very next
        // element.
        if (indefiniteLength) {
            if (state == State.EXPECTING_IDENTIFIER) {
                internalReadHeader();
            }
            // tag is null when the input ended with no marker. Any other tag means an element is
            // pending instead of the marker. On a repeated close the tag is still the marker, so
            // this check passes.
            if (tag == null || tag.getType() != Type.UNIVERSAL || tag.getEncoding() != Encoding.PRIMITIVE || tag.getNumber() != 0) {
                throw new Asn1Exception("expected end-of-contents marker");
            }
        }
        switch (state) {
            case EXPECTING_IDENTIFIER:
            case EOF:
                // The state becomes CLOSED before the minimum check, so a second close() returns
                // without throwing again.
                state = State.CLOSED;
                // Abort if minimum number of elements has not been reached
                if (numberOfElements < minimumNumberOfElements) {
                    throw new Asn1Exception("number of elements read from this stream is less than expected");
                }
                // For a reader returned by readConstructed, closing the managed stream advances
                // the parent reader past this element.
                if (manageStream) {
                    // Close the underlying stream
                    stream.close();
                }
                break;
            case CLOSED:
                break;
            // Closing while an element is pending or being read is an error.
            default:
                throw new Asn1Exception(state.toString());
        }
    }

    private boolean internalReadIdentifier() throws IOException {
        if (state != State.EXPECTING_IDENTIFIER) {
            throw new Asn1Exception(state.toString());
        }
        tag = stream.readTag();
        if (tag == null) {
            state = State.EOF;
            return false;
        }
        state = State.EXPECTING_LENGTH;
        return true;
    }

    private void internalReadLength() throws IOException {
        if (state != State.EXPECTING_LENGTH) {
            throw new Asn1Exception(state.toString());
        }
        length = stream.readLength();
        state = State.EXPECTING_CONTENT;
    }

    private void internalReadHeader() throws IOException {
        if (internalReadIdentifier()) {
            internalReadLength();
            // The indefinite form (a negative length) is accepted only for constructed encodings.
            if (tag.getEncoding() != Encoding.CONSTRUCTED && length < 0) {
                throw new Asn1Exception(String.format("length indefinite encoding form used with %s content encoding", tag.getEncoding()));
            }
            // Universal primitive tag 0 is the end-of-contents marker. It must be exactly 00 00,
            // so a long-form zero length such as 81 00 is rejected.
            if (tag.getType() == Type.UNIVERSAL && tag.getEncoding() == Encoding.PRIMITIVE && tag.getNumber() == 0) {
                if (length != 0 || stream.lengthOctetCount != 1) {
                    throw new Asn1Exception("invalid end-of-contents marker encoding");
                }
                // The marker is legal only inside an indefinite-length reader, where it ends the
                // element list and makes hasNext() return false.
                if (!indefiniteLength) {
                    throw new Asn1Exception("unexpected end-of-contents marker");
                }
                state = State.EOF;
            }
        }
    }

    /**
     * Finishes the current element and counts it. Every read path calls this exactly once, after
     * its content has been consumed.
     */
    final void internalCloseElement() throws IOException {
        if (state != State.EXPECTING_CONTENT && state != State.CONTENT) {
            throw new Asn1Exception(state.toString());
        }
        state = State.EXPECTING_IDENTIFIER;
        numberOfElements++;
        // Close the reader if maximum number of elements has been reached
        if (numberOfElements == maximumNumberOfElements) {
            close();
        }
    }

    /**
     * Returns {@code true} if there is another element to be read. This method may return {@code true} in the following
     * circumstances:
     *
     * <ul>
     * <li>if the identifier of the next element has already been read, and that element has not yet been processed
     * <li>if the stream has not been closed and there is potentially another element in the underlying input stream
     * </ul>
     *
     * @return {@code true} if this {@code Asn1Reader} instance has more elements to read; {@code false} otherwise
     * @throws IOException if an I/O error occurs
     */
    public boolean hasNext() throws IOException {
        // Looking ahead consumes the identifier and length octets. A later read uses them without
        // reading again.
        if (state == State.EXPECTING_IDENTIFIER) {
            internalReadHeader();
        }
        if (state == State.EXPECTING_CONTENT) {
            return true;
        }
        if (state == State.EOF || state == State.CLOSED) {
            return false;
        }
        // Calling this while an element's content is being read, for example through an open
        // stream from readContentAsStream(), throws.
        throw new Asn1Exception(state.toString());
    }

    /**
     * Returns {@code true} if there is another element to be read with the specified tag. This method will return {@code true} in the
     * following circumstances:
     *
     * <ul>
     * <li>if {@link #hasNext()} would return {@code true}
     * <li>and, if {@code expectedTag} is equal to the tag of the next element
     * </ul>
     *
     * @param expectedTag the tag to check for
     * @return {@code true} if this {@code Asn1Reader} instance has more elements to read with the specified tag; {@code false} otherwise
     * @throws IllegalArgumentException if {@code expectedTag} is {@code null}
     * @throws IOException if an I/O error occurs
     */
    public boolean hasNext(final Asn1Tag expectedTag) throws IOException {
        if (expectedTag == null) {
            throw new IllegalArgumentException("{expectedTag} is null");
        }
        if (hasNext() && expectedTag.equals(tag)) {
            return true;
        }
        return false;
    }

    /**
     * Returns {@code true} if there is another element to be read with the specified tag type and number. This method will return {@code true}
     * in the following circumstances:
     *
     * <ul>
     * <li>if {@link #hasNext()} would return {@code true}
     * <li>and, if {@code type} is {@code null} or equal to the tag type of the next element
     * <li>and, if {@code number} is equal to the tag number of the next element
     * </ul>
     *
     * @param type the tag type to check for
     * @param number the tag number to check for
     * @return {@code true} if this {@code Asn1Reader} instance has more elements to read with the specified tag type and number;
     * {@code false} otherwise
     * @throws IOException if an I/O error occurs
     */
    public boolean hasNext(final Type type, final int number) throws IOException {
        // Encoding is not compared, so the primitive and constructed forms of the same tag both
        // match.
        if (hasNext() && (type == null || type.equals(tag.getType())) && number == tag.getNumber()) {
            return true;
        }
        return false;
    }

    /**
     * Enters the next element and marks it as in progress. Until internalCloseElement() runs, no
     * other element can be started.
     */
    private void next() throws IOException {
        if (state == State.EXPECTING_IDENTIFIER) {
            internalReadHeader();
        }
        if (state == State.EXPECTING_CONTENT) {
            state = State.CONTENT;
            return;
        }
        if (state == State.EOF) {
            // Running out of elements when one is required raises EOFException, whereas hasNext()
            // would return false.
            throw new EOFException("unexpected end of input source");
        }
        throw new Asn1Exception(state.toString());
    }

    private void next(final Asn1Tag expectedTag) throws IOException {
        if (expectedTag == null) {
            throw new IllegalArgumentException("{expectedTag} is null");
        }
        next();
        if (!expectedTag.equals(tag)) {
            throw new Asn1Exception(String.format("expected %s, actual %s", expectedTag, tag));
        }
    }

    /**
     * A null type or encoding matches anything; the number is always compared.
     */
    private void next(final Type expectedType, final Encoding expectedEncoding, final int expectedNumber) throws IOException {
        next();
        if ((expectedType != null && !expectedType.equals(tag.getType()))
                || (expectedEncoding != null && !expectedEncoding.equals(tag.getEncoding()))
                || expectedNumber != tag.getNumber()) {
            throw new Asn1Exception(String.format("expected tag [%s %s %s], actual %s",
                    expectedType == null ? "*" : expectedType, expectedNumber, expectedEncoding == null ? "*" : expectedEncoding, tag));
        }
    }

    /**
     * Reads the next element of this reader as a byte array. The element is returned in the TLV-encoded form (i.e., with the tag and length
     * octets).
     *
     * @return the data for this element as a byte array
     * @throws OutOfMemoryError if the array cannot be allocated
     * @throws Asn1Exception if the content length is greater than {@link Integer#MAX_VALUE}
     * @throws IOException if an I/O error occurs
     */
    public byte[] readElement() throws IOException {
        next();
        return internalReadElement();
    }

    private byte[] internalReadElement() throws IOException {
        // A negative (indefinite) length cannot be reassembled, and the array size must fit an
        // int.
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new Asn1Exception(String.format("unable to decode element as byte array: content length is %d", length));
        }
        final byte[] content = Streams.readFully(stream, (int) length);
        // Form the result
        final byte[] result = new byte[stream.identifierOctetCount + stream.lengthOctetCount + content.length];
        System.arraycopy(stream.identifierOctets, 0, result, 0, stream.identifierOctetCount);
        System.arraycopy(stream.lengthOctets, 0, result, stream.identifierOctetCount, stream.lengthOctetCount);
        System.arraycopy(content, 0, result, stream.identifierOctetCount + stream.lengthOctetCount, content.length);
        // Move to the next element
        internalCloseElement();
        return result;
    }

    /**
     * Returns a stream from which the next element of this reader can be read. The element is returned in the TLV-encoded form (i.e., with
     * the tag and length octets). Closing the returned stream skips any unread data and moves this reader on to the next element. The returned
     * input stream will <em>not</em> be automatically closed when {@code next()} is called.
     *
     * @return the TLV-encoded content of this element as an input stream
     * @throws Asn1Exception if the content length is indefinite
     * @throws IOException if an I/O error occurs
     */
    public InputStream readElementAsStream() throws IOException {
        next();
        return internalReadElementAsStream();
    }

    private InputStream internalReadElementAsStream() throws IOException {
        if (length < 0) {
            throw new Asn1Exception(String.format("unable to decode element as byte stream: content length is %d", length));
        }
        // Closing skips what was not read and only then advances, so the underlying stream sits at
        // the next element.
        return new ElementInputStream(stream) {
            @Override
            public final void close() throws IOException {
                Streams.skipFully(this);
                internalCloseElement();
            }
        };
    }

    /**
     * Reads the content of the next element of this reader as a byte array.
     *
     * @return the content of this element as a byte array
     * @throws OutOfMemoryError if the array cannot be allocated
     * @throws Asn1Exception if the content length is greater than {@link Integer#MAX_VALUE}
     * @throws IOException if an I/O error occurs
     */
    public byte[] readContent() throws IOException {
        next();
        return internalReadContent();
    }

    private byte[] internalReadContent() throws IOException {
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new Asn1Exception(String.format("unable to decode content as byte array: content length is %d", length));
        }
        final byte[] result = Streams.readFully(stream, (int) length);
        // Move to the next element
        internalCloseElement();
        return result;
    }

    /**
     * Returns a stream from which the content of the next element of this reader can be read. Closing the returned stream skips any unread
     * data and moves this reader on to the next element. The returned input stream will <em>not</em> be automatically closed when
     * {@code next()} is called.
     *
     * @return the content for this element as an input stream
     * @throws Asn1Exception if the content length is indefinite
     * @throws IOException if an I/O error occurs
     */
    public InputStream readContentAsStream() throws IOException {
        next();
        return internalReadContentAsStream();
    }

    private InputStream internalReadContentAsStream() throws IOException {
        if (length < 0) {
            throw new Asn1Exception(String.format("unable to decode content as byte stream: content length is %d", length));
        }
        // Bounded to the content length. Until this stream is closed the reader stays in CONTENT
        // and every other read throws; close() skips the remainder and advances.
        return new TlvInputStream(stream, false, length) {
            @Override
            public final void close() throws IOException {
                Streams.skipFully(this);
                internalCloseElement();
            }
        };
    }

    /**
     * Reads (skips) the contents of the next BER-encoded element of this reader.
     *
     * @throws Asn1Exception if the content length is indefinite
     * @throws IOException if an I/O error occurs
     */
    public void skipElement() throws IOException {
        next();
        internalSkipElement();
    }

    private void internalSkipElement() throws IOException {
        // An indefinite-length element cannot be skipped by count, since its end is found only by
        // parsing.
        if (length < 0) {
            throw new Asn1Exception(String.format("unable to skip element: content length is %d", length));
        }
        Streams.skipFully(stream, length);
        // Move to the next element
        internalCloseElement();
    }

    /**
     * Reads the next element of this reader as a boolean value.
     *
     * @return the contents of the next element as a boolean value
     * @throws Asn1Exception if the element has a {@code constructed} content encoding, or if the content length is not one octet
     * @throws IOException if an I/O error occurs
     */
    public boolean readBoolean() throws IOException {
        next();
        return internalReadBoolean();
    }

    /**
     * Reads the next element of this reader as a boolean value with the given tag.
     *
     * @param expectedTag the expected tag value for this element
     * @return the contents of the next element as a boolean value
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the next identifier in the stream does not match the specified identifier
     * 		<li>if the element has a {@code constructed} content encoding, or if the content length is not one octet
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public boolean readBoolean(final Asn1Tag expectedTag) throws IOException {
        next(expectedTag);
        return internalReadBoolean();
    }

    /**
     * Reads the next element of this reader as a boolean value with the given tag type and number.
     *
     * @param type the expected tag type for this element
     * @param number the expected tag number for this element
     * @return the contents of the next element as a boolean value
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the next identifier in the stream does not match the specified identifier
     * 		<li>if the element has a {@code constructed} content encoding, or if the content length is not one octet
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public boolean readBoolean(final Type type, final int number) throws IOException {
        next(type, Encoding.PRIMITIVE, number);
        return internalReadBoolean();
    }

    private boolean internalReadBoolean() throws IOException {
        if (tag.getEncoding() != Encoding.PRIMITIVE) {
            throw new Asn1Exception(String.format("unable to decode content as BOOLEAN: content encoding is %s", tag.getEncoding()));
        }
        if (length != 1) {
            throw new Asn1Exception(String.format("unable to decode content as BOOLEAN: content length is %d", length));
        }
        final int value = Streams.readUnsignedByteFully(stream);
        // Move to the next element
        internalCloseElement();
        // Convert the value into a boolean
        return value != 0;
    }

    /**
     * Reads the next element of this reader as an {@code int} value.
     *
     * @return the contents of the next element as an {@code int} value
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the element has a {@code constructed} content encoding
     * 		<li>if the content length is not one, two, three, or four octets
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public int readInteger() throws IOException {
        next();
        return internalReadInteger();
    }

    /**
     * Reads the next element of this reader as an {@code int} value with the given tag.
     *
     * @param expectedTag the expected tag value for this element
     * @return the contents of the next element as an {@code int} value
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the next identifier in the stream does not match the specified identifier
     * 		<li>if the element has a {@code constructed} content encoding
     * 		<li>if the content length is not one, two, three, or four octets
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public int readInteger(final Asn1Tag expectedTag) throws IOException {
        next(expectedTag);
        return internalReadInteger();
    }

    /**
     * Reads the next element of this reader as an {@code int} value with the given tag type and number.
     *
     * @param type the expected tag type for this element
     * @param number the expected tag number for this element
     * @return the contents of the next element as an {@code int} value
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the next identifier in the stream does not match the specified identifier
     * 		<li>if the element has a {@code constructed} content encoding
     * 		<li>if the content length is not one, two, three, or four octets
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public int readInteger(final Type type, final int number) throws IOException {
        next(type, Encoding.PRIMITIVE, number);
        return internalReadInteger();
    }

    private int internalReadInteger() throws IOException {
        if (tag.getEncoding() != Encoding.PRIMITIVE) {
            throw new Asn1Exception(String.format("unable to decode content as INTEGER: content encoding is %s", tag.getEncoding()));
        }
        // At most four octets fit an int; longer content needs readBigInteger().
        if (length < 1 || length > 4) {
            throw new Asn1Exception(String.format("unable to decode content as INTEGER/int: content length is %d", length));
        }
        // Read the value
        int value = Streams.readSignedByteFully(stream);
        for (int i = 1; i < length; i++) {
            value <<= 8;
            value |= Streams.readUnsignedByteFully(stream);
        }
        // Move to the next element
        internalCloseElement();
        return value;
    }

    /**
     * Reads the next element of this reader as an arbitrary precision {@code BigInteger} value.
     *
     * @return the next element as a {@code BigInteger} value
     * @throws OutOfMemoryError if the array cannot be allocated
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the element has a {@code constructed} content encoding
     * 		<li>if the content length is less than one
     * 		<li>if the content length is greater than {@link Integer#MAX_VALUE}
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public BigInteger readBigInteger() throws IOException {
        next();
        return internalReadBigInteger();
    }

    /**
     * Reads the next element of this reader as an arbitrary precision {@code BigInteger} value with the given tag.
     *
     * @param expectedTag the expected tag value for this element
     * @return the next element as a {@code BigInteger} value
     * @throws OutOfMemoryError if the array cannot be allocated
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the next identifier in the stream does not match the specified identifier
     * 		<li>if the element has a {@code constructed} content encoding
     * 		<li>if the content length is less than one
     * 		<li>if the content length is greater than {@link Integer#MAX_VALUE}
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public BigInteger readBigInteger(final Asn1Tag expectedTag) throws IOException {
        next(expectedTag);
        return internalReadBigInteger();
    }

    /**
     * Reads the next element of this reader as an arbitrary precision {@code BigInteger} value with the given tag type and number.
     *
     * @param type the expected tag type for this element
     * @param number the expected tag number for this element
     * @return the next element as a {@code BigInteger} value
     * @throws OutOfMemoryError if the array cannot be allocated
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the next identifier in the stream does not match the specified identifier
     * 		<li>if the element has a {@code constructed} content encoding
     * 		<li>if the content length is less than one
     * 		<li>if the content length is greater than {@link Integer#MAX_VALUE}
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public BigInteger readBigInteger(final Type type, final int number) throws IOException {
        next(type, Encoding.PRIMITIVE, number);
        return internalReadBigInteger();
    }

    private BigInteger internalReadBigInteger() throws IOException {
        if (tag.getEncoding() != Encoding.PRIMITIVE) {
            throw new Asn1Exception(String.format("unable to decode content as INTEGER: content encoding is %s", tag.getEncoding()));
        }
        // Zero-length content is rejected here, before BigInteger(byte[]), which does not accept
        // an empty array.
        if (length < 1 || length > Integer.MAX_VALUE) {
            throw new Asn1Exception(String.format("unable to decode content as INTEGER/BigInteger: content length is %d", length));
        }
        // BigInteger(byte[]) reads big-endian two's complement, which matches the INTEGER
        // encoding.
        final BigInteger value = new BigInteger(Streams.readFully(stream, (int) length));
        // Move to the next element
        internalCloseElement();
        return value;
    }

    /**
     * Reads the next element of this reader as an arbitrary precision {@code BIT STRING} value.
     *
     * @return the contents of the next element as a {@code BIT STRING} value
     * @throws OutOfMemoryError if the array cannot be allocated
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the element has a {@code primitive} encoding and the content length is less than one
     * 		<li>if the element has a {@code primitive} encoding and the content length is greater than {@link Integer#MAX_VALUE}
     * 		<li>if the element has a {@code primitive} encoding and the unused bits octet is not in the range 0..7
     * 		<li>if the element has a {@code primitive} encoding and no contents octets follow the unused bits octet but the value is not zero
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public byte[] readBitString() throws IOException {
        next();
        return internalReadBitString();
    }

    /**
     * Reads the next element of this reader as an arbitrary precision {@code BIT STRING} value with the given tag.
     *
     * @param expectedTag the expected tag value for this element
     * @return the contents of the next element as a {@code BIT STRING} value
     * @throws OutOfMemoryError if the array cannot be allocated
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the next identifier in the stream does not match the specified identifier
     * 		<li>if the element has a {@code primitive} encoding and the content length is less than one
     * 		<li>if the element has a {@code primitive} encoding and the content length is greater than {@link Integer#MAX_VALUE}
     * 		<li>if the element has a {@code primitive} encoding and the unused bits octet is not in the range 0..7
     * 		<li>if the element has a {@code primitive} encoding and no contents octets follow the unused bits octet but the value is not zero
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public byte[] readBitString(final Asn1Tag expectedTag) throws IOException {
        next(expectedTag);
        return internalReadBitString();
    }

    /**
     * Reads the next element of this reader as an arbitrary precision {@code BIT STRING} value with the given tag type and number.
     *
     * @param type the expected tag type for this element
     * @param number the expected tag number for this element
     * @return the contents of the next element as a {@code BIT STRING} value
     * @throws OutOfMemoryError if the array cannot be allocated
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the next identifier in the stream does not match the specified identifier
     * 		<li>if the element has a {@code primitive} encoding and the content length is less than one
     * 		<li>if the element has a {@code primitive} encoding and the content length is greater than {@link Integer#MAX_VALUE}
     * 		<li>if the element has a {@code primitive} encoding and the unused bits octet is not in the range 0..7
     * 		<li>if the element has a {@code primitive} encoding and no contents octets follow the unused bits octet but the value is not zero
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public byte[] readBitString(final Type type, final int number) throws IOException {
        next(type, null, number);
        return internalReadBitString();
    }

    /**
     * Primitive content is read directly; constructed content is the concatenation of its
     * segments.
     */
    private byte[] internalReadBitString() throws IOException {
        if (tag.getEncoding() == Encoding.PRIMITIVE) {
            return internalReadPrimitiveBitString();
        }
        if (tag.getEncoding() == Encoding.CONSTRUCTED) {
            return internalReadConstructedBitString();
        }
        throw new AssertionError(tag.getEncoding());
    }

    /**
     * Returns a stream from which the next element of this reader {@code BIT STRING} value can be read. Closing the returned stream skips
     * any unread data and moves this reader on to the next element. The returned input stream will <em>not</em> be automatically closed
     * when {@code next()} is called.
     *
     * @return the contents of the next element as an input stream that may be used to read a {@code BIT STRING} value
     * @throws IOException if an I/O error occurs
     */
    public InputStream readBitStringAsStream() throws IOException {
        next();
        return internalStreamBitString();
    }

    /**
     * Returns a stream from which the next element of this reader {@code BIT STRING} value can be read. Closing the returned stream skips
     * any unread data and moves this reader on to the next element. The returned input stream will <em>not</em> be automatically closed
     * when {@code next()} is called.
     *
     * @param expectedTag the expected tag value for this element
     * @return the contents of the next element as an input stream that may be used to read a {@code BIT STRING} value
     * @throws IOException if an I/O error occurs
     */
    public InputStream readBitStringAsStream(final Asn1Tag expectedTag) throws IOException {
        next(expectedTag);
        return internalStreamBitString();
    }

    /**
     * Returns a stream from which the next element of this reader as an arbitrary precision {@code BIT STRING} value with the given tag type
     * and number can be read. Closing the returned stream skips any unread data and moves this reader on to the next element. The returned
     * input stream will <em>not</em> be automatically closed when {@code next()} is called.
     *
     * @param type the expected tag type for this element
     * @param number the expected tag number for this element
     * @return the contents of the next element as an input stream that may be used to read a {@code BIT STRING} value
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the next identifier in the stream does not match the specified identifier
     * 		<li>if the element has a {@code primitive} encoding and the content length is less than one
     * 		<li>if the element has a {@code primitive} encoding and the content length is greater than {@link Integer#MAX_VALUE}
     * 		<li>if the element has a {@code primitive} encoding and the unused bits octet is not in the range 0..7
     * 		<li>if the element has a {@code primitive} encoding and no contents octets follow the unused bits octet but the value is not zero
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public InputStream readBitStringAsStream(final Type type, final int number) throws IOException {
        next(type, null, number);
        return internalStreamBitString();
    }

    private InputStream internalStreamBitString() throws IOException {
        if (tag.getEncoding() == Encoding.PRIMITIVE) {
            return internalStreamPrimitiveBitString();
        }
        if (tag.getEncoding() == Encoding.CONSTRUCTED) {
            return internalStreamConstructedBitString();
        }
        throw new AssertionError(tag.getEncoding());
    }

    private byte[] internalReadPrimitiveBitString() throws IOException {
        if (length < 1 || length > Integer.MAX_VALUE) {
            throw new Asn1Exception(String.format("unable to decode content as BIT STRING: content length is %d", length));
        }
        // The first content octet is the number of unused bits in the final octet.
        final int unusedBits = Streams.readUnsignedByteFully(stream);
        if (unusedBits < 0 || unusedBits > 7) {
            throw new Asn1Exception(String.format("unable to decode content as BIT STRING: unused bits is %d", unusedBits));
        }
        // An empty bit string must be encoded as the single octet 00.
        if (length == 1 && unusedBits != 0) {
            throw new Asn1Exception(String.format("unable to decode content as BIT STRING: unused bits is %d, while the content is empty", unusedBits));
        }
        final byte[] result = Streams.readFully(stream, (int) length - 1);
        if (result.length > 0) {
            // Clears the unused low bits of the last octet. With 3 unused bits the mask is 0xF8,
            // so 0xFF becomes 0xF8.
            result[result.length - 1] &= 0xff << unusedBits;
        }
        // Move to the next element
        internalCloseElement();
        return result;
    }

    private byte[] internalReadConstructedBitString() throws IOException {
        final InputStream stream = internalStreamConstructedBitString();
        // Perform the read operation and ensure that the stream is closed; closing checks the end of
        // the element and moves to the next one, so its errors are reported
        try {
            // Read the data into a byte array
            return Streams.readFully(stream);
        } finally {
            stream.close();
        }
    }

    private InputStream internalStreamPrimitiveBitString() throws IOException {
        if (length < 1 || length > Integer.MAX_VALUE) {
            throw new Asn1Exception(String.format("unable to decode content as BIT STRING: content length is %d", length));
        }
        final int unusedBits = Streams.readUnsignedByteFully(stream);
        if (unusedBits < 0 || unusedBits > 7) {
            throw new Asn1Exception(String.format("unable to decode content as BIT STRING: unused bits = %d", unusedBits));
        }
        if (length == 1 && unusedBits != 0) {
            throw new Asn1Exception(String.format("unable to decode content as BIT STRING: unused bits = %d, content is empty", unusedBits));
        }
        // The streamed content excludes the unused-bits octet, hence length - 1 octets.
        return new TlvInputStream(stream, false, length - 1) {
            @Override
            public final void close() throws IOException {
                Streams.skipFully(this);
                internalCloseElement();
            }
        };
    }

    private InputStream internalStreamConstructedBitString() {
        // Segments are read by a nested reader over this element's content. A negative length
        // makes it an indefinite-length reader that stops at the end-of-contents marker.
        final Asn1Reader segments = new Asn1Reader(new TlvInputStream(stream, false, length), true, 0, Integer.MAX_VALUE, length < 0);
        // Concatenates the contents of the nested BIT STRING segments
        return new InputStream() {
            private InputStream segment;

            @Override
            public int read() throws IOException {
                while (true) {
                    if (segment == null) {
                        if (!segments.hasNext()) {
                            return -1;
                        }
                        // Segments go through readBitStringAsStream(), so a constructed segment is
                        // itself flattened recursively.
                        segment = segments.readBitStringAsStream();
                    }
                    final int value = segment.read();
                    if (value >= 0) {
                        return value;
                    }
                    // Closing an exhausted segment advances the nested reader to the next segment.
                    segment.close();
                    segment = null;
                }
            }

            @Override
            public void close() throws IOException {
                // Drains the remaining segments, then closes the nested reader, which checks the
                // end-of-contents marker for indefinite lengths, and only then advances this
                // reader.
                Streams.skipFully(this);
                segments.close();
                internalCloseElement();
            }
        };
    }

    /**
     * Reads the next element of this reader as an arbitrary precision {@code OCTET STRING} value.
     *
     * @return the contents of the next element as an {@code OCTET STRING} value
     * @throws OutOfMemoryError if the array cannot be allocated
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the element has a {@code primitive} encoding and the content length is less than zero
     * 		<li>if the element has a {@code primitive} encoding and the content length is greater than {@link Integer#MAX_VALUE}
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public byte[] readOctetString() throws IOException {
        next();
        return internalReadOctetString();
    }

    /**
     * Reads the next element of this reader as an arbitrary precision {@code OCTET STRING} value with the given tag.
     *
     * @param expectedTag the expected tag value for this element
     * @return the contents of the next element as an {@code OCTET STRING} value
     * @throws OutOfMemoryError if the array cannot be allocated
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the next identifier in the stream does not match the specified identifier
     * 		<li>if the element has a {@code primitive} encoding and the content length is less than zero
     * 		<li>if the element has a {@code primitive} encoding and the content length is greater than {@link Integer#MAX_VALUE}
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public byte[] readOctetString(final Asn1Tag expectedTag) throws IOException {
        next(expectedTag);
        return internalReadOctetString();
    }

    /**
     * Reads the next element of this reader as an arbitrary precision {@code OCTET STRING} value with the given tag type and number.
     *
     * @param type the expected tag type for this element
     * @param number the expected tag number for this element
     * @return the contents of the next element as an {@code OCTET STRING} value
     * @throws OutOfMemoryError if the array cannot be allocated
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the next identifier in the stream does not match the specified identifier
     * 		<li>if the element has a {@code primitive} encoding and the content length is less than zero
     * 		<li>if the element has a {@code primitive} encoding and the content length is greater than {@link Integer#MAX_VALUE}
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public byte[] readOctetString(final Type type, final int number) throws IOException {
        next(type, null, number);
        return internalReadOctetString();
    }

    private byte[] internalReadOctetString() throws IOException {
        if (tag.getEncoding() == Encoding.PRIMITIVE) {
            // Primitive content must fit an array. Constructed content is handled segment by
            // segment.
            if (length < 0 || length > Integer.MAX_VALUE) {
                throw new Asn1Exception(String.format("unable to decode content as OCTET STRING: content length is %d", length));
            }
            return internalReadPrimitiveOctetString();
        }
        if (tag.getEncoding() == Encoding.CONSTRUCTED) {
            return internalReadConstructedOctetString();
        }
        throw new AssertionError(tag.getEncoding());
    }

    /**
     * Returns a stream from which the next element of this reader {@code OCTET STRING} value can be read. Closing the returned stream skips
     * any unread data and moves this reader on to the next element. The returned input stream will <em>not</em> be automatically closed
     * when {@code next()} is called.
     *
     * @return the contents of the next element as an input stream that may be used to read a {@code OCTET STRING} value
     * @throws IOException if an I/O error occurs
     */
    public InputStream readOctetStringAsStream() throws IOException {
        next();
        return internalStreamOctetString();
    }

    /**
     * Returns a stream from which the next element of this reader {@code OCTET STRING} value can be read. Closing the returned stream skips
     * any unread data and moves this reader on to the next element. The returned input stream will <em>not</em> be automatically closed
     * when {@code next()} is called.
     *
     * @param expectedTag the expected tag value for this element
     * @return the contents of the next element as an input stream that may be used to read a {@code OCTET STRING} value
     * @throws IOException if an I/O error occurs
     */
    public InputStream readOctetStringAsStream(final Asn1Tag expectedTag) throws IOException {
        next(expectedTag);
        return internalStreamOctetString();
    }

    /**
     * Returns a stream from which the next element of this reader as an arbitrary precision {@code OCTET STRING} value with the given tag
     * type and number can be read. Closing the returned stream skips any unread data and moves this reader on to the next element. The
     * returned input stream will <em>not</em> be automatically closed when {@code next()} is called.
     *
     * @param type the expected tag type for this element
     * @param number the expected tag number for this element
     * @return the contents of the next element as an input stream that may be used to read a {@code OCTET STRING} value
     * @throws IOException if an I/O error occurs
     */
    public InputStream readOctetStringAsStream(final Type type, final int number) throws IOException {
        next(type, null, number);
        return internalStreamOctetString();
    }

    private InputStream internalStreamOctetString() {
        if (tag.getEncoding() == Encoding.PRIMITIVE) {
            return internalStreamPrimitiveOctetString();
        }
        if (tag.getEncoding() == Encoding.CONSTRUCTED) {
            return internalStreamConstructedOctetString();
        }
        throw new AssertionError(tag.getEncoding());
    }

    /**
     * Precondition: the caller has checked 0 <= length <= Integer.MAX_VALUE.
     */
    private byte[] internalReadPrimitiveOctetString() throws IOException {
        final byte[] result = Streams.readFully(stream, (int) length);
        // Move to the next element
        internalCloseElement();
        return result;
    }

    private byte[] internalReadConstructedOctetString() throws IOException {
        // Perform the read operation and ensure that the stream is closed
        try (final InputStream stream = internalStreamConstructedOctetString()) {
            // Read the data into a byte array
            return Streams.readFully(stream);
        }
    }

    /**
     * No length check is needed: internalReadHeader() already rejects the indefinite form on
     * primitive elements.
     */
    private InputStream internalStreamPrimitiveOctetString() {
        return new TlvInputStream(stream, false, length) {
            @Override
            public final void close() throws IOException {
                Streams.skipFully(this);
                internalCloseElement();
            }
        };
    }

    private InputStream internalStreamConstructedOctetString() {
        // Segments are read by a nested reader over this element's content. A negative length
        // makes it stop at the end-of-contents marker.
        final Asn1Reader segments = new Asn1Reader(new TlvInputStream(stream, false, length), true, 0, Integer.MAX_VALUE, length < 0);
        // Concatenates the contents of the nested OCTET STRING segments
        return new InputStream() {
            private InputStream segment;

            @Override
            public int read() throws IOException {
                while (true) {
                    if (segment == null) {
                        if (!segments.hasNext()) {
                            return -1;
                        }
                        // A constructed segment is flattened recursively through
                        // readOctetStringAsStream().
                        segment = segments.readOctetStringAsStream();
                    }
                    final int value = segment.read();
                    if (value >= 0) {
                        return value;
                    }
                    segment.close();
                    segment = null;
                }
            }

            @Override
            public void close() throws IOException {
                // Drains the remaining segments, closes the nested reader, and only then advances
                // this reader.
                Streams.skipFully(this);
                segments.close();
                internalCloseElement();
            }
        };
    }

    /**
     * Reads the next element of this reader as a {@code NULL} value.
     *
     * @return the next element as a {@code NULL} value
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the element has a {@code constructed} content encoding
     * 		<li>if the content length is not zero
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public <T> T readNull() throws IOException {
        next();
        return internalReadNull();
    }

    /**
     * Reads the next element of this reader as a {@code NULL} value with the given tag.
     *
     * @param expectedTag the expected tag value for this element
     * @return the next element as a {@code NULL} value
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the next identifier in the stream does not match the specified identifier
     * 		<li>if the element has a {@code constructed} content encoding
     * 		<li>if the content length is not zero
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public <T> T readNull(final Asn1Tag expectedTag) throws IOException {
        next(expectedTag);
        return internalReadNull();
    }

    /**
     * Reads the next element of this reader as a {@code NULL} value with the given tag type and number.
     *
     * @param type the expected tag type for this element
     * @param number the expected tag number for this element
     * @return the next element as a {@code NULL} value
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the next identifier in the stream does not match the specified identifier
     * 		<li>if the element has a {@code constructed} content encoding
     * 		<li>if the content length is not zero
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public <T> T readNull(final Type type, final int number) throws IOException {
        next(type, Encoding.PRIMITIVE, number);
        return internalReadNull();
    }

    /**
     * The type parameter lets the null result be assigned to any reference type.
     */
    private <T> T internalReadNull() throws IOException {
        if (tag.getEncoding() != Encoding.PRIMITIVE) {
            throw new Asn1Exception(String.format("unable to decode content as NULL: content encoding is %s", tag.getEncoding()));
        }
        if (length != 0) {
            throw new Asn1Exception(String.format("unable to decode content as NULL: content length is %d", length));
        }
        // Move to the next element
        internalCloseElement();
        return null;
    }

    /**
     * Reads the next element of this reader as an {@code OBJECT IDENTIFIER} value.
     *
     * @return the next element as an {@code OBJECT IDENTIFIER} value
     * @throws IllegalArgumentException if the value will fail the range validation performed by the constructor
     * @throws OutOfMemoryError if the array cannot be allocated
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the element has a {@code constructed} content encoding
     * 		<li>if the content length is less than one
     * 		<li>if the content length is greater than {@link Integer#MAX_VALUE}
     * 		<li>if a subidentifier consists of more than four octets
     * 		<li>if an indefinite-length octet is at the end of the input source
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public ObjectIdentifier readObjectIdentifier() throws IOException {
        next();
        return internalReadObjectIdentifier();
    }

   /**
     * Reads the next element of this reader as an {@code OBJECT IDENTIFIER} value with the given tag.
     *
     * @param expectedTag the expected tag value for this element
     * @return the next element as an {@code OBJECT IDENTIFIER} value
     * @throws IllegalArgumentException if the value will fail the range validation performed by the constructor
     * @throws OutOfMemoryError if the array cannot be allocated
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the next identifier in the stream does not match the specified identifier
     * 		<li>if the element has a {@code constructed} content encoding
     * 		<li>if the content length is less than one
     * 		<li>if the content length is greater than {@link Integer#MAX_VALUE}
     * 		<li>if a subidentifier consists of more than four octets
     * 		<li>if an indefinite-length octet is at the end of the input source
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public ObjectIdentifier readObjectIdentifier(final Asn1Tag expectedTag) throws IOException {
        next(expectedTag);
        return internalReadObjectIdentifier();
    }

    /**
     * Reads the next element of this reader as an {@code OBJECT IDENTIFIER} value with the given tag type and number.
     *
     * @param type the expected tag type for this element
     * @param number the expected tag number for this element
     * @return the next element as an {@code OBJECT IDENTIFIER} value
     * @throws IllegalArgumentException if the value will fail the range validation performed by the constructor
     * @throws OutOfMemoryError if the array cannot be allocated
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the next identifier in the stream does not match the specified identifier
     * 		<li>if the element has a {@code constructed} content encoding
     * 		<li>if the content length is less than one
     * 		<li>if the content length is greater than {@link Integer#MAX_VALUE}
     * 		<li>if a subidentifier consists of more than four octets
     * 		<li>if an indefinite-length octet is at the end of the input source
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public ObjectIdentifier readObjectIdentifier(final Type type, final int number) throws IOException {
        next(type, Encoding.PRIMITIVE, number);
        return internalReadObjectIdentifier();
    }

    private ObjectIdentifier internalReadObjectIdentifier() throws IOException {
        if (tag.getEncoding() != Encoding.PRIMITIVE) {
            throw new Asn1Exception(String.format("unable to decode content as OBJECT IDENTIFIER: content encoding is %s", tag.getEncoding()));
        }
        if (length < 1 || length > Integer.MAX_VALUE) {
            throw new Asn1Exception(String.format("unable to decode content as OBJECT IDENTIFIER: content length is %d", length));
        }
        // Read the subidentifiers
        int[] buffer = new int[(int) Math.min(length + 1, 16)];
        int count = 0;
        int i = 0;
        while (i < length) {
            // Read the next subidentifier
            int subidentifierLength = 0;
            int subidentifier = 0;
            boolean endOfSubidentifier = false;
            while (!endOfSubidentifier && i < length) {
                // At most four base-128 octets, that is 28 bits, are accepted, so the value cannot
                // overflow an int.
                if (subidentifierLength >= 4) {
                    throw new Asn1Exception("subidentifier with more than 4 octets is not supported");
                }
                final int value = Streams.readUnsignedByteFully(stream);
                subidentifier <<= 7;
                subidentifier += value & 0x7f;
                // An octet with the high bit clear ends the subidentifier. Example: 0x86 0x48
                // gives (6 << 7) + 0x48 = 840.
                endOfSubidentifier = (value & 0x80) == 0;
                i++;
                subidentifierLength++;
            }
            // Content that ends on an octet with the high bit set leaves the subidentifier
            // unfinished and is rejected.
            if (!endOfSubidentifier) {
                throw new Asn1Exception("unexpected end of data while reading subidentifier");
            }
            // Attempt to decode the subidentifier as component 1 and 2
            if (count == 0) {
                if (subidentifier < 40) {
                    buffer[0] = 0;
                    buffer[1] = subidentifier;
                }
                else if (subidentifier < 80) {
                    buffer[0] = 1;
                    buffer[1] = subidentifier - 40;
                }
                else {
                    buffer[0] = 2;
                    buffer[1] = subidentifier - 80;
                }
                count = 2;
                continue;
            }
            if (count == buffer.length) {
                // Capacity doubles but never beyond length + 1, the most components the
                // content can produce.
                buffer = Arrays.copyOf(buffer, (int) Math.min(length + 1, buffer.length * 2L));
            }
            buffer[count++] = subidentifier;
        }
        // Create the OBJECT IDENTIFIER object
        final int[] components = new int[count];
        System.arraycopy(buffer, 0, components, 0, count);
        // Move to the next element
        internalCloseElement();
        return new ObjectIdentifier(components);
    }

    /**
     * Reads the next element of this reader as a {@code String} value, using the specified character set.
     *
     * @param charset the name of a supported character set
     * @return the next element as a {@code String} value
     * @throws IllegalArgumentException If the character set is illegal
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the element has a {@code constructed} content encoding
     * 		<li>if the content length is greater than {@link Integer#MAX_VALUE}
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public String readString(final String charset) throws IOException {
        next();
        return internalReadString(charset);
    }

    /**
     * Reads the next element of this reader as a {@code String} value with the given tag, using the specified character set.
     *
     * @param expectedTag the expected tag value for this element
     * @param charset the name of a supported character set
     * @return the contents of the next element as a {@code String} value
     * @throws IllegalArgumentException If the character set is illegal
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the next identifier in the stream does not match the specified identifier
     * 		<li>if the element has a {@code constructed} content encoding
     * 		<li>if the content length is greater than {@link Integer#MAX_VALUE}
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public String readString(final Asn1Tag expectedTag, final String charset) throws IOException {
        next(expectedTag);
        return internalReadString(charset);
    }

    /**
     * Reads the next element of this reader as a {@code String} value with the given tag type and number, using the specified character set.
     *
     * @param type the expected tag type for this element
     * @param number the expected tag number for this element
     * @param charset the name of a supported character set
     * @return the contents of the next element as a {@code String} value
     * @throws IllegalArgumentException If the character set is illegal
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the next identifier in the stream does not match the specified identifier
     * 		<li>if the element has a {@code constructed} content encoding
     * 		<li>if the content length is greater than {@link Integer#MAX_VALUE}
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public String readString(final Type type, final int number, final String charset) throws IOException {
        next(type, Encoding.PRIMITIVE, number);
        return internalReadString(charset);
    }

    private String internalReadString(final String charset) throws IOException {
        if (tag.getEncoding() != Encoding.PRIMITIVE) {
            throw new Asn1Exception(String.format("unable to decode content as character string: content encoding is %s", tag.getEncoding()));
        }
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new Asn1Exception(String.format("unable to decode content as character string: content length is %d", length));
        }
        // An illegal or unsupported name makes Charset.forName throw an IllegalArgumentException
        // subtype.
        final Charset cs = Charset.forName(charset);
        // REPORT makes malformed or unmappable input throw a CharacterCodingException instead of
        // inserting replacement characters.
        final CharsetDecoder decoder = cs.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(
                CodingErrorAction.REPORT);
        // Read the content
        final byte[] buffer = Streams.readFully(stream, (int) length);
        // Decode the content
        final CharBuffer result = decoder.decode(ByteBuffer.wrap(buffer));
        // Move to the next element
        internalCloseElement();
        // Convert to a String object
        return result.toString();
    }

    /**
     * Reads the next element of this reader as a UTC Time, i.e., format
     * {@code YYMMDDhhmm[ss][(Z|(+|-)HHmm)]}.
     *
     * @return the next element as a UTC Time value
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the element has a {@code constructed} content encoding
     * 		<li>if the content does not conform to the specified format
     * 		<li>if the field values are out of range
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public long readUTCTime() throws IOException {
        next();
        return internalReadTime(false);
    }

    /**
     * Reads the next element of this reader as a UTC Time, i.e., format
     * {@code YYMMDDhhmm[ss][(Z|(+|-)HHmm)]}.
     *
     * @param expectedTag the expected tag value for this element
     * @return the next element as a UTC Time value
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the next identifier in the stream does not match the specified identifier
     * 		<li>if the element has a {@code constructed} content encoding
     * 		<li>if the content does not conform to the specified format
     * 		<li>if the field values are out of range
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public long readUTCTime(final Asn1Tag expectedTag) throws IOException {
        next(expectedTag);
        return internalReadTime(false);
    }

    /**
     * Reads the next element of this reader as a UTC Time, i.e., format
     * {@code YYMMDDhhmm[ss][(Z|(+|-)HHmm)]}.
     *
     * @param type the expected tag type for this element
     * @param number the expected tag number for this element
     * @return the next element as a UTC Time value
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the next identifier in the stream does not match the specified identifier
     * 		<li>if the element has a {@code constructed} content encoding
     * 		<li>if the content does not conform to the specified format
     * 		<li>if the field values are out of range
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public long readUTCTime(final Type type, final int number) throws IOException {
        next(type, Encoding.PRIMITIVE, number);
        return internalReadTime(false);
    }

    /**
     * Reads the next element of this reader as a Generalized Time, i.e., format
     * {@code CCYYMMDDhhmm[ss[(.|,)d...]][(Z|(+|-)HHmm)]}.
     *
     * @return the next element as a Generalized Time value
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the element has a {@code constructed} content encoding
     * 		<li>if the content does not conform to the specified format
     * 		<li>if the field values are out of range
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public long readGeneralizedTime() throws IOException {
        next();
        return internalReadTime(true);
    }

    /**
     * Reads the next element of this reader as a Generalized Time, i.e., format
     * {@code CCYYMMDDhhmm[ss[(.|,)d...]][(Z|(+|-)HHmm)]}.
     *
     * @param expectedTag the expected tag value for this element
     * @return the next element as a Generalized Time value
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the next identifier in the stream does not match the specified identifier
     * 		<li>if the element has a {@code constructed} content encoding
     * 		<li>if the content does not conform to the specified format
     * 		<li>if the field values are out of range
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public long readGeneralizedTime(final Asn1Tag expectedTag) throws IOException {
        next(expectedTag);
        return internalReadTime(true);
    }

    /**
     * Reads the next element of this reader as a Generalized Time, i.e., format
     * {@code CCYYMMDDhhmm[ss[(.|,)d...]][(Z|(+|-)HHmm)]}.
     *
     * @param type the expected tag type for this element
     * @param number the expected tag number for this element
     * @return the next element as a Generalized Time value
     * @throws Asn1Exception
     * 		<ul>
     * 		<li>if the next identifier in the stream does not match the specified identifier
     * 		<li>if the element has a {@code constructed} content encoding
     * 		<li>if the content does not conform to the specified format
     * 		<li>if the field values are out of range
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public long readGeneralizedTime(final Type type, final int number) throws IOException {
        next(type, Encoding.PRIMITIVE, number);
        return internalReadTime(true);
    }

    /*
     * @throws Asn1Exception if {@code ch} is not in the range ['0'..'9']
     */
    private int decimal(final int ch) throws Asn1Exception {
        // Converts one ASCII digit to its value; any other octet is rejected.
        if (ch >= '0' && ch <= '9') {
            return ch - '0';
        }
        throw new Asn1Exception(String.format("expected ['0'..'9'], actual '%c'", (char) ch));
    }

    private long internalReadTime(final boolean generalized) throws IOException {
        if (tag.getEncoding() != Encoding.PRIMITIVE) {
            throw new Asn1Exception(String.format("unable to decode content as %s: content encoding is %s", generalized ? "GeneralizedTime" : "UTCTime", tag
                    .getEncoding()));
        }
        // The bounds match the shortest and longest forms the parser accepts. UTCTime runs from 10
        // octets (YYMMDDhhmm) to 21 (YYMMDDhhmmss.fff+HHmm, 12 + 4 + 5). GeneralizedTime adds two
        // century digits, giving 12 to 23.
        if (generalized ? (length < 12 || length > 23) : (length < 10 || length > 21)) {
            throw new Asn1Exception(String.format("unable to decode content as %s: content length is %d", generalized ? "GeneralizedTime" : "UTCTime", length));
        }
        @SuppressWarnings("resource")
        final TlvInputStream tlv = new TlvInputStream(stream, false, length);
        int ch;
        int year;
        // Parse the date
        final Calendar calendar = new GregorianCalendar();
        calendar.clear();
        // Non-lenient, so fields out of range, such as month 13 or 31 February, make
        // getTimeInMillis() throw instead of rolling over.
        calendar.setLenient(false);
        // With no zone suffix the value is read as UTC.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.YEAR, generalized ? 1000 * decimal(Streams.readUnsignedByteFully(tlv))
                + 100 * decimal(Streams.readUnsignedByteFully(tlv)) + 10 * decimal(Streams.readUnsignedByteFully(tlv)) + decimal(Streams
                .readUnsignedByteFully(tlv)) : (year = 10 * decimal(Streams.readUnsignedByteFully(tlv)) + decimal(Streams.readUnsignedByteFully(tlv))) < 50
                ? year + 2000 : year + 1900);
        // Calendar.MONTH is zero-based, so "01" becomes 0.
        calendar.set(Calendar.MONTH, 10 * decimal(Streams.readUnsignedByteFully(tlv)) + decimal(Streams.readUnsignedByteFully(tlv)) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, 10 * decimal(Streams.readUnsignedByteFully(tlv)) + decimal(Streams.readUnsignedByteFully(tlv)));
        calendar.set(Calendar.HOUR_OF_DAY, 10 * decimal(Streams.readUnsignedByteFully(tlv)) + decimal(Streams.readUnsignedByteFully(tlv)));
        calendar.set(Calendar.MINUTE, 10 * decimal(Streams.readUnsignedByteFully(tlv)) + decimal(Streams.readUnsignedByteFully(tlv)));
        // -1 marks that the content ended after the minutes; seconds, fraction and zone are all
        // optional.
        ch = tlv.remaining() > 0 ? Streams.readUnsignedByteFully(tlv) : -1;
        if (ch >= '0' && ch <= '9') {
            calendar.set(Calendar.SECOND, 10 * decimal(ch) + decimal(Streams.readUnsignedByteFully(tlv)));
            ch = tlv.remaining() > 0 ? Streams.readUnsignedByteFully(tlv) : -1;
            // Fraction of second
            if (ch == '.' || ch == ',') {
                int millis = 0, digits = 0;
                while (tlv.remaining() > 0 && (ch = Streams.readUnsignedByteFully(tlv)) >= '0' && ch <= '9') {
                    millis *= 10;
                    millis += ch - '0';
                    digits++;
                    // Resetting ch after each digit stops a final digit from counting as trailing
                    // data. When the loop stops on a non-digit, ch keeps that octet for the zone
                    // check below.
                    ch = -1;
                }
                // Confirm that we have at least one decimal place and no more than 3 decimal places
                if (digits == 0 || digits > 3) {
                    throw new Asn1Exception(String.format("millisecond field has %d digits", digits));
                }
                // Normalize to three decimal places
                while (digits < 3) {
                    millis *= 10;
                    digits++;
                }
                calendar.set(Calendar.MILLISECOND, millis);
            }
        }
        // Parse the time zone
        if (ch == 'Z') {
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            ch = -1;
        }
        else if (ch == '+' || ch == '-') {
            // The offset is in milliseconds, built from HHmm with the sign applied to the whole
            // value. "+0130" is (60 * 1 + 30) * 60 * 1000 = 5400000, and "-0130" is -5400000.
            final int offset = (ch == '+' ? 1 : -1) * (60
                    * (10 * decimal(Streams.readUnsignedByteFully(tlv)) + decimal(Streams.readUnsignedByteFully(tlv))) + (10 * decimal(Streams
                    .readUnsignedByteFully(tlv)) + decimal(Streams.readUnsignedByteFully(tlv)))) * 60 * 1000;
            // ZONE_OFFSET overrides the offset of the UTC time zone set above.
            calendar.set(Calendar.ZONE_OFFSET, offset);
            ch = -1;
        }
        // Ensure we've arrived at the end of data with no trailing data
        if (ch >= 0 || tlv.remaining() > 0) {
            throw new Asn1Exception("unexpected trailing data");
        }
        // A non-lenient calendar rejects out-of-range field values
        final long result;
        try {
            // The result is milliseconds since the epoch.
            result = calendar.getTimeInMillis();
        }
        catch (final IllegalArgumentException e) {
            throw new Asn1Exception(e);
        }
        // Move to the next element
        internalCloseElement();
        return result;
    }

    /**
     * Reads the next element of this reader as a constructed element.
     *
     * @return a new {@code Asn1Reader} instance for the next element
     * @throws IOException if an I/O error occurs
     */
    public Asn1Reader readConstructed() throws IOException {
        next();
        return internalReadConstructed(0, Integer.MAX_VALUE);
    }

    /**
     * Reads the next element of this reader as a constructed element.
     *
     * @param expectedNumberOfChildren the expected number of child elements
     * @return a new {@code Asn1Reader} instance for the next element
     * @throws IllegalArgumentException if {@code expectedNumberOfChildren} is negative
     * @throws IOException if an I/O error occurs
     */
    public Asn1Reader readConstructed(final int expectedNumberOfChildren) throws IOException {
        next();
        // Minimum and maximum are equal, so exactly n children are required, and the child reader
        // closes itself after the nth one.
        return internalReadConstructed(expectedNumberOfChildren, expectedNumberOfChildren);
    }

    /**
     * Reads the next element of this reader as a constructed element.
     *
     * @param minimumNumberOfChildren the minimum number of child elements
     * @param maximumNumberOfChildren the maximum number of child elements
     * @return a new {@code Asn1Reader} instance for the next element
     * @throws IllegalArgumentException if {@code minimumNumberOfChildren} is negative
     * @throws IllegalArgumentException if {@code maximumNumberOfChildren} is less than {@code minimumNumberOfChildren}
     * @throws IOException if an I/O error occurs
     */
    public Asn1Reader readConstructed(final int minimumNumberOfChildren, final int maximumNumberOfChildren) throws IOException {
        next();
        return internalReadConstructed(minimumNumberOfChildren, maximumNumberOfChildren);
    }

    /**
     * Reads the next element of this reader as a constructed element with the given tag.
     *
     * @param expectedTag the expected tag value for this element
     * @return a new {@code Asn1Reader} instance for the next element
     * @throws Asn1Exception if the next identifier in the stream does not match the specified identifier
     * @throws IOException if an I/O error occurs
     */
    public Asn1Reader readConstructed(final Asn1Tag expectedTag) throws IOException {
        next(expectedTag);
        return internalReadConstructed(0, Integer.MAX_VALUE);
    }

    /**
     * Reads the next element of this reader as a constructed element with the given tag.
     *
     * @param expectedTag the expected tag value for this element
     * @param expectedNumberOfChildren the expected number of child elements
     * @return a new {@code Asn1Reader} instance for the next element
     * @throws Asn1Exception if the next identifier in the stream does not match the specified identifier
     * @throws IllegalArgumentException if {@code expectedNumberOfChildren} is negative
     * @throws IOException if an I/O error occurs
     */
    public Asn1Reader readConstructed(final Asn1Tag expectedTag, final int expectedNumberOfChildren) throws IOException {
        next(expectedTag);
        return internalReadConstructed(expectedNumberOfChildren, expectedNumberOfChildren);
    }

    /**
     * Reads the next element of this reader as a constructed element with the given tag.
     *
     * @param expectedTag the expected tag value for this element
     * @param minimumNumberOfChildren the minimum number of child elements
     * @param maximumNumberOfChildren the maximum number of child elements
     * @return a new {@code Asn1Reader} instance for the next element
     * @throws Asn1Exception if the next identifier in the stream does not match the specified identifier
     * @throws IllegalArgumentException
     * 		<ul>
     * 		<li>if {@code minimumNumberOfChildren} is negative
     * 		<li>if {@code maximumNumberOfChildren} is less than {@code minimumNumberOfChildren}
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public Asn1Reader readConstructed(final Asn1Tag expectedTag, final int minimumNumberOfChildren, final int maximumNumberOfChildren)
            throws IOException {
        next(expectedTag);
        return internalReadConstructed(minimumNumberOfChildren, maximumNumberOfChildren);
    }

    /**
     * Reads the next element of this reader as a constructed element with the given tag type and number.
     *
     * @param type the expected tag type for this element
     * @param number the expected tag number for this element
     * @return a new {@code Asn1Reader} instance for the next element
     * @throws IOException if an I/O error occurs
     */
    public Asn1Reader readConstructed(final Type type, final int number) throws IOException {
        next(type, null, number);
        return internalReadConstructed(0, Integer.MAX_VALUE);
    }

    /**
     * Reads the next element of this reader as a constructed element with the given tag type and number.
     *
     * @param type the expected tag type for this element
     * @param number the expected tag number for this element
     * @param expectedNumberOfChildren the expected number of child elements
     * @return a new {@code Asn1Reader} instance for the next element
     * @throws IllegalArgumentException if {@code expectedNumberOfChildren} is negative
     * @throws IOException if an I/O error occurs
     */
    public Asn1Reader readConstructed(final Type type, final int number, final int expectedNumberOfChildren) throws IOException {
        next(type, null, number);
        return internalReadConstructed(expectedNumberOfChildren, expectedNumberOfChildren);
    }

    /**
     * Reads the next element of this reader as a constructed element with the given tag type and number.
     *
     * @param type the expected tag type for this element
     * @param number the expected tag number for this element
     * @param minimumNumberOfChildren the minimum number of child elements
     * @param maximumNumberOfChildren the maximum number of child elements
     * @return a new {@code Asn1Reader} instance for the next element
     * @throws IllegalArgumentException
     * 		<ul>
     * 		<li>if {@code minimumNumberOfChildren} is negative
     * 		<li>if {@code maximumNumberOfChildren} is less than {@code minimumNumberOfChildren}
     * 		</ul>
     * @throws IOException if an I/O error occurs
     */
    public Asn1Reader readConstructed(final Type type, final int number, final int minimumNumberOfChildren, final int maximumNumberOfChildren)
            throws IOException {
        next(type, null, number);
        return internalReadConstructed(minimumNumberOfChildren, maximumNumberOfChildren);
    }

    private Asn1Reader internalReadConstructed(final int minimumNumberOfChildren, final int maximumNumberOfChildren) {
        if (minimumNumberOfChildren < 0) {
            throw new IllegalArgumentException("{minimumNumberOfChildren} is negative");
        }
        if (maximumNumberOfChildren < minimumNumberOfChildren) {
            throw new IllegalArgumentException("{maximumNumberOfChildren} is less than {minimumNumberOfChildren}");
        }
        // The child reads from a view bounded to this element's content, and that view's close()
        // advances this reader. Because the child manages the view, closing the child, or
        // finishing its last allowed element, triggers the advance. A negative length makes the
        // child expect an end-of-contents marker.
        return new Asn1Reader(new TlvInputStream(stream, false, length) {
            @Override
            public final void close() throws IOException {
                internalCloseElement();
            }
        }, true, minimumNumberOfChildren, maximumNumberOfChildren, length < 0);
    }
    
    /**
     * The state of an {@code Asn1Reader} instance.
     */
    enum State {
        /** An identifier is expected. */
        EXPECTING_IDENTIFIER,
        /** A length is expected. */
        EXPECTING_LENGTH,
        /** Content is expected. */
        EXPECTING_CONTENT,
        /** Content is being processed. */
        CONTENT,
        /** End of input source. */
        EOF,
        /** The reader is closed. */
        CLOSED,
    }
}
