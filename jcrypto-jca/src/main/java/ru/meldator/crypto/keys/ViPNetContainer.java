package ru.meldator.crypto.keys;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writer;

/**
 * Key container file: the four bytes "ITCS", then {@code SEQUENCE OF} entries in order (see
 * {@link ViPNetContainerEntry}). Keys are held and written only in encrypted form.
 */
@ExcludeObfuscation
public final class ViPNetContainer {

    private static final byte[] MAGIC = {'I', 'T', 'C', 'S'};

    private final List<ViPNetContainerEntry> entries = new ArrayList<ViPNetContainerEntry>();

    public ViPNetContainer() {
    }

    /**
     * Reads a container.
     * @throws IOException if the input is not a container or is cut short
     */
    public ViPNetContainer(InputStream in) throws IOException, CertificateException {
        byte[] magic = new byte[MAGIC.length];
        new DataInputStream(in).readFully(magic);
        if (!Arrays.equals(magic, MAGIC))
            throw new IOException("not a container file");
        try (Asn1Reader reader = new Asn1Reader(in).readConstructed(Asn1Tags.SEQUENCE_TAG)) {
            while (reader.hasNext())
                entries.add(new ViPNetContainerEntry(reader));
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    /** The entries, in file order; changes to the list change the container. */
    public List<ViPNetContainerEntry> getEntries() {
        return entries;
    }

    public void write(OutputStream out) throws IOException {
        out.write(MAGIC);
        try (Asn1Writer writer = new Asn1Writer(out).writeConstructed(Asn1Tags.SEQUENCE_TAG)) {
            for (ViPNetContainerEntry entry : entries)
                entry.write(writer);
        }
    }
}
