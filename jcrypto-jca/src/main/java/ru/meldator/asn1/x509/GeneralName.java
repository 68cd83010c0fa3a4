/*
 * Represents one X.509 GeneralName CHOICE alternative, read from or written to ASN.1 through
 * Asn1Reader and Asn1Writer. The reader constructor finds the alternative by matching the next
 * element's tag against GeneralNameType, then fills only the value field for that alternative. The
 * static factories build the same state directly. write switches on the stored type and emits that
 * one field under the matching context tag. The rfc822Name, dNSName, directoryName, URI, iPAddress
 * and registeredID alternatives are handled; the other three are rejected when read.
 */
package ru.meldator.asn1.x509;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Exception;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tag;
import ru.meldator.asn1.Asn1Writable;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.oid.ObjectIdentifier;

@ExcludeObfuscation
public class GeneralName implements Asn1Writable {

    /**
     * Selects the alternative; every constructor and factory sets it, and write and equals rely on
     * it.
     */
    private GeneralNameType type;
    private String rfc822Name;
    private String dnsName;
    private X500Principal directoryName;
    /**
     * Raw bytes of the encoded Name; when non-null, write emits them in place of
     * directoryName.getEncoded().
     */
    private byte[] encodedDirectoryName;
    private URI uri;
    /**
     * The newIpAddress factory stores the caller's array itself, while getIpAddress hands out
     * copies.
     */
    private byte[] ipAddress;
    private ObjectIdentifier registeredID;

    public GeneralName(final Asn1Reader reader) throws IOException {
        if (reader == null) {
            throw new IllegalArgumentException("{reader} is null");
        }
        // Tags are tried in enum declaration order, and the loop stops at the first type whose tag
        // reader.hasNext accepts.
        for (final GeneralNameType generalNameType : GeneralNameType.values()) {
            if (reader.hasNext(generalNameType.tag)) {
                type = generalNameType;
                break;
            }
        }
        // No alternative tag matched, so type is still null.
        if (type == null) {
            throw new Asn1Exception("expected GeneralName/[CONTEXT 0..8]");
        }
        switch (type) {
            case RFC_822_NAME:
                rfc822Name = reader.readString("ASCII");
                break;
            case D_NS_NAME:
                dnsName = reader.readString("ASCII");
                break;
            case DIRECTORY_NAME:
                // The bytes read are kept, so write reproduces them.
                encodedDirectoryName = reader.readContent();
                // X500Principal throws IllegalArgumentException if these bytes are not a
                // DER-encoded Name.
                directoryName = new X500Principal(encodedDirectoryName);
                break;
            case UNIFORM_RESOURCE_IDENTIFIER:
                // A malformed URI string surfaces as Asn1Exception rather than URISyntaxException.
                try {
                    uri = new URI(reader.readString("ASCII"));
                } catch (URISyntaxException e) {
                    throw new Asn1Exception(e);
                }
                break;
            case IP_ADDRESS:
                // The octets are kept as read; their length is not checked.
                ipAddress = reader.readContent();
                break;
            case REGISTERED_ID:
                registeredID = reader.readObjectIdentifier();
                break;
            // These three alternatives are recognised by tag but not parsed, so reading one fails
            // with AssertionError.
            case EDI_PARTY_NAME:
                throw new AssertionError("GeneralName/ediPartyName");
            case OTHER_NAME:
                throw new AssertionError("GeneralName/otherName");
            case X_400_ADDRESS:
                throw new AssertionError("GeneralName/x400Address");
            default:
        }
    }

    private GeneralName() {
    }

    public static GeneralName newRFC822Name(final String rfc822Name) {
        final GeneralName generalName = new GeneralName();
        generalName.type = GeneralNameType.RFC_822_NAME;
        generalName.rfc822Name = rfc822Name;
        return generalName;
    }

    public static GeneralName newDnsName(final String dnsName) {
        final GeneralName generalName = new GeneralName();
        generalName.type = GeneralNameType.D_NS_NAME;
        generalName.dnsName = dnsName;
        return generalName;
    }

    public static GeneralName newDirectoryName(final X500Principal directoryName) {
        // Passing null makes write re-encode the principal with getEncoded().
        return newDirectoryName(directoryName, null);
    }

    /**
     * Если {@code encodedDirectoryName} не null, при записи используется он
     * вместо повторной кодировки {@code directoryName}.
     *
     * @see #getDirectoryName()
     */
    public static GeneralName newDirectoryName(final X500Principal directoryName, final byte[] encodedDirectoryName) {
        final GeneralName generalName = new GeneralName();
        generalName.type = GeneralNameType.DIRECTORY_NAME;
        generalName.directoryName = directoryName;
        generalName.encodedDirectoryName = encodedDirectoryName;
        return generalName;
    }

    public static GeneralName newUniformResourceIdentifier(final URI uri) {
        final GeneralName generalName = new GeneralName();
        generalName.type = GeneralNameType.UNIFORM_RESOURCE_IDENTIFIER;
        generalName.uri = uri;
        return generalName;
    }

    public static GeneralName newIpAddress(final byte[] ipAddress) {
        final GeneralName generalName = new GeneralName();
        generalName.type = GeneralNameType.IP_ADDRESS;
        generalName.ipAddress = ipAddress;
        return generalName;
    }

    public static GeneralName newRegisteredID(final ObjectIdentifier registeredID) {
        final GeneralName generalName = new GeneralName();
        generalName.type = GeneralNameType.REGISTERED_ID;
        generalName.registeredID = registeredID;
        return generalName;
    }

    public GeneralNameType getType() {
        return type;
    }

    public String getRfc822Name() {
        return rfc822Name;
    }

    public String getDnsName() {
        return dnsName;
    }

    /**
     * Записывается как <code>[CONTEXT 4] SEQUENCE {...}</code>: содержимым служит
     * {@link #encodedDirectoryName}, если он задан, иначе {@link X500Principal#getEncoded()}.
     *
     * @return DirectoryName
     */
    public X500Principal getDirectoryName() {
        return directoryName;
    }

    public URI getURI() {
        return uri;
    }

    /**
     * A copy keeps callers from changing the stored bytes; null is returned for any alternative
     * other than iPAddress.
     */
    public byte[] getIpAddress() {
        if (ipAddress == null) {
            return null;
        } else {
            return ipAddress.clone();
        }
    }

    public ObjectIdentifier getRegisteredID() {
        return registeredID;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GeneralName)) {
            return false;
        }
        final GeneralName that = (GeneralName) obj;
        if (type != that.type) {
            return false;
        }
        if ((rfc822Name != null) && !rfc822Name.equals(that.rfc822Name)) {
            return false;
        }
        if ((dnsName != null) && !dnsName.equals(that.dnsName)) {
            return false;
        }
        if ((directoryName != null) && !directoryName.equals(that.directoryName)) {
            return false;
        }
        if ((uri != null) && !uri.equals(that.uri)) {
            return false;
        }
        if ((ipAddress != null) && !Arrays.equals(ipAddress, that.ipAddress)) {
            return false;
        }
        if ((registeredID != null) && !registeredID.equals(that.registeredID)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // ipAddress is hashed separately because Arrays.hashCode over an Object[] would hash a
        // byte[] element by identity, not by content.
        int result = Arrays.hashCode(new Object[]{type, rfc822Name, dnsName, directoryName, uri, registeredID});
        result = 31 * result + Arrays.hashCode(ipAddress);
        return result;
    }

    @Override
    public void write(final Asn1Writer writer) throws IOException {
        switch (type) {
            case RFC_822_NAME:
                writer.writeString(type.tag, rfc822Name, "ASCII");
                break;
            case D_NS_NAME:
                writer.writeString(type.tag, dnsName, "ASCII");
                break;
            case DIRECTORY_NAME:
                // The directory name is written explicitly tagged: the [4] constructed wrapper
                // holds the complete Name encoding as a single element, and close finishes that
                // wrapper.
                final Asn1Writer directoryNameWriter = writer.writeConstructed(type.tag);
                directoryNameWriter.writeElement(
                        encodedDirectoryName != null
                                ? encodedDirectoryName
                                : directoryName.getEncoded()
                );
                directoryNameWriter.close();
                break;
            case UNIFORM_RESOURCE_IDENTIFIER:
                writer.writeString(type.tag, uri.toString(), "ASCII");
                break;
            case IP_ADDRESS:
                writer.writeOctetString(type.tag, ipAddress);
                break;
            case REGISTERED_ID:
                writer.writeObjectIdentifier(type.tag, registeredID);
                break;
            // Only the three unparsed alternatives reach here, and no constructor or factory
            // assigns them, so nothing is written.
            default:
                break;
        }
    }


    /**
     * Each constant carries the context tag of its CHOICE alternative, numbered 0 to 8.
     * Alternatives 0, 3, 4 and 5 are constructed and the rest are primitive. Declaration order
     * fixes the order in which the reader constructor tries them.
     */
    public enum GeneralNameType {

        OTHER_NAME(new Asn1Tag(Asn1Tag.Type.CONTEXT, Asn1Tag.Encoding.CONSTRUCTED, 0)),
        RFC_822_NAME(new Asn1Tag(Asn1Tag.Type.CONTEXT, Asn1Tag.Encoding.PRIMITIVE, 1)),
        D_NS_NAME(new Asn1Tag(Asn1Tag.Type.CONTEXT, Asn1Tag.Encoding.PRIMITIVE, 2)),
        X_400_ADDRESS(new Asn1Tag(Asn1Tag.Type.CONTEXT, Asn1Tag.Encoding.CONSTRUCTED, 3)),
        DIRECTORY_NAME(new Asn1Tag(Asn1Tag.Type.CONTEXT, Asn1Tag.Encoding.CONSTRUCTED, 4)),
        EDI_PARTY_NAME(new Asn1Tag(Asn1Tag.Type.CONTEXT, Asn1Tag.Encoding.CONSTRUCTED, 5)),
        UNIFORM_RESOURCE_IDENTIFIER(new Asn1Tag(Asn1Tag.Type.CONTEXT, Asn1Tag.Encoding.PRIMITIVE, 6)),
        IP_ADDRESS(new Asn1Tag(Asn1Tag.Type.CONTEXT, Asn1Tag.Encoding.PRIMITIVE, 7)),
        REGISTERED_ID(new Asn1Tag(Asn1Tag.Type.CONTEXT, Asn1Tag.Encoding.PRIMITIVE, 8));

        final Asn1Tag tag;

        GeneralNameType(final Asn1Tag tag) {
            this.tag = tag;
        }
    }
}
