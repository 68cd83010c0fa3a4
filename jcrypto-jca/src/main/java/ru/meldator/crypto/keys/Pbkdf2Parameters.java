/*
 * Holds PBKDF2 settings (salt, iteration count, key length and a PRF identifier) and converts them
 * to and from an AlgorithmIdentifier tagged id_PBKDF2. Its parameters are an ASN.1 SEQUENCE
 * holding the salt as an OCTET STRING, two INTEGERs (iteration count, then key length), and a
 * nested SEQUENCE with the PRF OID. The decoding constructor reads these fields in the same order
 * that toAlgorithmIdentifier writes them.
 */
package ru.meldator.crypto.keys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.asn1.x509.AlgorithmIdentifier;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.oid.PKCSObjectIdentifiers;

public class Pbkdf2Parameters{
    private final byte[] salt;
    private final int iterationCount;
    private final int keyLength;
    private final ObjectIdentifier prf;
    /**
     * Stores the arguments as given; the salt array reference is kept, not copied, so later
     * changes by the caller show through getSalt.
     */
    Pbkdf2Parameters(byte[] salt, int iterationCount, int keyLength, ObjectIdentifier prf){
        this.salt=salt;
        this.iterationCount=iterationCount;
        this.keyLength=keyLength;
        this.prf=prf;
    }

    /**
     * Rejects any identifier other than id_PBKDF2 with IllegalArgumentException before touching
     * the parameter bytes, then decodes the fields in the fixed order salt, iteration count, key
     * length, PRF.
     */
    Pbkdf2Parameters(AlgorithmIdentifier algorithmIdentifier) throws IOException {
        ObjectIdentifier oid=algorithmIdentifier.getIdentifier();
        if(!oid.equals(PKCSObjectIdentifiers.id_PBKDF2)) throw new IllegalArgumentException("Expected OID: "+PKCSObjectIdentifiers.id_PBKDF2);
        // The nested try-with-resources close the PRF reader, the sequence reader, the outer
        // reader and the byte stream in that order, innermost first.
        try(ByteArrayInputStream inputStream=new ByteArrayInputStream(algorithmIdentifier.getParameters())){
            try(Asn1Reader reader1=new Asn1Reader(inputStream)){
                try(Asn1Reader reader=reader1.readConstructed(Asn1Tags.SEQUENCE_TAG)){
                    salt=reader.readOctetString();
                    iterationCount=reader.readInteger();
                    keyLength=reader.readInteger();
                    try(Asn1Reader prfReader=reader.readConstructed(Asn1Tags.SEQUENCE_TAG)){
                        prf=prfReader.readObjectIdentifier();
                    }
                }
            }

        }


    }

    /**
     * Returns the internal array itself, so writes to it change this instance.
     */
    byte[] getSalt() {
        return salt;
    }

    int getIterationCount() {
        return iterationCount;
    }

    ObjectIdentifier getPrf() {
        return prf;
    }

    /**
     * Encodes the fields in the same order the decoding constructor reads them and wraps the bytes
     * with the id_PBKDF2 identifier.
     */
    AlgorithmIdentifier toAlgorithmIdentifier() throws IOException {
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        Asn1Writer writer1 = new Asn1Writer(baos);
        try (Asn1Writer writer = writer1.writeConstructed(Asn1Tags.SEQUENCE_TAG)) {
            writer.writeOctetString(salt);
            writer.writeInteger(iterationCount);
            writer.writeInteger(keyLength);
            try (Asn1Writer prfWriter = writer.writeConstructed(Asn1Tags.SEQUENCE_TAG)) {
                prfWriter.writeObjectIdentifier(prf);
            }
        }
        // The bytes are read only after the try blocks have closed both nested sequence writers.
        byte[] encoded=baos.toByteArray();
        return new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBKDF2,encoded);
    }
}
