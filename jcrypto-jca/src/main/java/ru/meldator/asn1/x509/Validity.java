/*
 * Models the X.509 Validity SEQUENCE of notBefore and notAfter times. Each time keeps the ASN.1
 * tag it was read or built with, so write reproduces UTCTime or GeneralizedTime as chosen. equals
 * and hashCode look only at the two time values.
 */
package ru.meldator.asn1.x509;

import java.io.IOException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Exception;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tag;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writable;
import ru.meldator.asn1.Asn1Writer;

@ExcludeObfuscation
public class Validity implements Asn1Writable {

    private final Asn1Tag notBeforeTag;
    private final Asn1Tag notAfterTag;
    private final long notBefore;
    private final long notAfter;

    /**
     * The tags are only checked for null. On write, any tag other than UTC_TIME_TAG is passed to
     * writeGeneralizedTime with that tag.
     */
    public Validity(final Asn1Tag notBeforeTag, final long notBefore, final Asn1Tag notAfterTag,
            final long notAfter) {
        if (notBeforeTag == null) {
            throw new IllegalArgumentException("{notBeforeTag} is null");
        }
        this.notBeforeTag = notBeforeTag;
        this.notBefore = notBefore;
        if (notAfterTag == null) {
            throw new IllegalArgumentException("{notAfterTag} is null");
        }
        this.notAfterTag = notAfterTag;
        this.notAfter = notAfter;
    }

    /**
     * Both times default to GeneralizedTime encoding.
     */
    public Validity(final long notBefore, final long notAfter) {
        this.notBeforeTag = Asn1Tags.GENERALIZED_TIME_TAG;
        this.notBefore = notBefore;
        this.notAfterTag = Asn1Tags.GENERALIZED_TIME_TAG;
        this.notAfter = notAfter;
    }

    public Validity(final Asn1Reader reader) throws IOException {
        if (reader == null) {
            throw new IllegalArgumentException("{reader} is null");
        }
        final Asn1Reader validityReader = reader.readConstructed(Asn1Tags.SEQUENCE_TAG);
        // Each bound is a separate CHOICE, so notBefore and notAfter may use different time types.
        // UTCTime is tested first, and a bound matching neither tag fails with Asn1Exception.
        if (validityReader.hasNext(Asn1Tags.UTC_TIME_TAG)) {
            notBeforeTag = Asn1Tags.UTC_TIME_TAG;
            notBefore = validityReader.readUTCTime();
        } else if (validityReader.hasNext(Asn1Tags.GENERALIZED_TIME_TAG)) {
            notBeforeTag = Asn1Tags.GENERALIZED_TIME_TAG;
            notBefore = validityReader.readGeneralizedTime();
        } else {
            throw new Asn1Exception("expected CHOICE/UTCTime or CHOICE/GeneralizedTime");
        }
        if (validityReader.hasNext(Asn1Tags.UTC_TIME_TAG)) {
            notAfterTag = Asn1Tags.UTC_TIME_TAG;
            notAfter = validityReader.readUTCTime();
        } else if (validityReader.hasNext(Asn1Tags.GENERALIZED_TIME_TAG)) {
            notAfterTag = Asn1Tags.GENERALIZED_TIME_TAG;
            notAfter = validityReader.readGeneralizedTime();
        } else {
            throw new Asn1Exception("expected CHOICE/UTCTime or CHOICE/GeneralizedTime");
        }
        validityReader.close();
    }

    public long getNotBefore() {
        return notBefore;
    }

    public long getNotAfter() {
        return notAfter;
    }

    @Override
    public void write(final Asn1Writer writer) throws IOException {
        final Asn1Writer validityWriter = writer.writeConstructed(Asn1Tags.SEQUENCE_TAG);
        // The UTCTime writer takes no tag, while the GeneralizedTime writer receives the stored
        // tag.
        if (notBeforeTag.equals(Asn1Tags.UTC_TIME_TAG)) {
            validityWriter.writeUTCTime(notBefore);
        } else {
            validityWriter.writeGeneralizedTime(notBeforeTag, notBefore);
        }
        if (notAfterTag.equals(Asn1Tags.UTC_TIME_TAG)) {
            validityWriter.writeUTCTime(notAfter);
        } else {
            validityWriter.writeGeneralizedTime(notAfterTag, notAfter);
        }
        validityWriter.close();
    }

    @Override
    public int hashCode() {
        // Each long is folded in as its low 32 bits and then its high 32 bits. For notBefore =
        // notAfter = 0 the result is 17 * 37^4 = 31860737.
        int result = 17;
        result = 37 * result + ((int) notBefore);
        result = 37 * result + ((int) (notBefore >> 32));
        result = 37 * result + ((int) notAfter);
        result = 37 * result + ((int) (notAfter >> 32));
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Validity) {
            final Validity that = (Validity) obj;
            // The tags are ignored, so a UTCTime and a GeneralizedTime holding the same instants
            // compare equal, which matches hashCode.
            if ((this.notBefore == that.notBefore) &&
                    (this.notAfter == that.notAfter)) {
                return true;
            }
        }
        return false;
    }
}
