/*
 * Keeps key entries in memory keyed by alias and mirrors them to a directory, one container file
 * per entry, with the alias as the file name. engineLoad with a directory parameter parses every
 * readable regular file as a ViPNetContainer and keeps its first entry together with the file's
 * modification time. engineStore writes back only those present entries whose file is missing or
 * whose time differs, and deletes the files of entries that are not present. The base class
 * reaches the map through entries, getEntry, setEntry and deleteEntry.
 */
package ru.meldator.crypto.keys;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.meldator.annotations.ExcludeObfuscation;

@ExcludeObfuscation
public final class ViPNetDirectoryKeyStoreSpi extends AbstractEntryKeyStoreSpi {
    /**
     * Checks aliases, since each alias becomes a file name. COMMENTS mode drops the whitespace and
     * # text, so the pattern rejects reserved device names in any case, with or without an
     * extension; the characters < > % : " / \ | ? * and control characters; an empty name; and a
     * trailing space or dot. For example "key1" and "a.bin" pass, while "con.txt", "lpt3" and
     * "key." fail.
     */
    private static final Pattern FILE_VALIDATOR = Pattern.compile(
            ""
                    + "   # Match a valid Windows filename (unspecified file system).          \n"
                    + "^                                   # Anchor to start of string.        \n"
                    + "(?!                                 # Assert filename is not: CON, PRN, \n"
                    + "  (?:                               # AUX, NUL, COM1, COM2, COM3, COM4, \n"
                    + "    CON|PRN|AUX|NUL|CLOCK\\$|       # COM5, COM6, COM7, COM8, COM9,     \n"
                    + "    COM[1-9]|LPT[1-9]               # LPT1, LPT2, LPT3, LPT4, LPT5,     \n"
                    + "  )                                 # LPT6, LPT7, LPT8, and LPT9...     \n"
                    + "  (?:\\.[^.]*)?                     # followed by optional extension    \n"
                    + "  $                                 # and end of string                 \n"
                    + ")                                   # End negative lookahead assertion. \n"
                    + "[^<>%:\"/\\\\|?*\\x00-\\x1F]*       # Zero or more valid filename chars.\n"
                    + "[^<>%:\"/\\\\|?*\\x00-\\x1F\\ .]    # Last char is not a space or dot.  \n"
                    + "$                                   # Anchor to end of string.            ",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.COMMENTS);
    /**
     * Deleted aliases stay in this map, mapped to ViPNetEntry.EMPTY, until a load clears it, so
     * engineStore still visits them.
     */
    private final ConcurrentMap<String, ViPNetEntry> entries =
            new ConcurrentHashMap<String, ViPNetEntry>();

    @Override
    final Iterator<? extends ViPNetEntry> entries() {
        // Read-only view over the live values, EMPTY markers included; removing through the
        // iterator throws.
        return Collections.unmodifiableCollection(entries.values()).iterator();
    }

    @Override
    final ViPNetEntry getEntry(String alias) {
        // Returns EMPTY rather than null for a null or unknown alias, so callers test the entry
        // instead of checking for null.
        if (alias == null) return ViPNetEntry.EMPTY;
        ViPNetEntry result = entries.get(alias);
        return result == null ? ViPNetEntry.EMPTY : result;
    }

    @Override
    final void setEntry(String alias, ViPNetEntry entry) throws KeyStoreException {
        if (alias == null) throw new KeyStoreException("{alias} is null");
        // Aliases with a path separator or a trailing dot, such as "../x" or "..", fail here, so
        // each accepted alias names a single file directly inside the store directory; only key
        // entries are accepted.
        Matcher matcher = FILE_VALIDATOR.matcher(alias);
        if (!matcher.matches()) throw new KeyStoreException(String.format("Alias %s is not allowed", alias));
        if (!entry.isKeyEntry()) throw new KeyStoreException("non-key entries are not supported");
        entries.put(alias, entry);
    }

    @Override
    final void deleteEntry(String alias) {
        // Unknown aliases are ignored. A known one is replaced by EMPTY instead of being removed,
        // so engineStore still visits it and its else branch deletes the file.
        if (alias != null && entries.containsKey(alias))
            entries.put(alias, ViPNetEntry.EMPTY);
    }

    @Override
    public final void engineLoad(InputStream stream, char[] password) {
        // The map is cleared first, so load(null, ...) yields an empty store; a non-null stream is
        // not supported.
        entries.clear();
        if (stream == null) return;
        // password ignored
        throw new UnsupportedOperationException();
    }

    @Override
    public final void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void engineLoad(KeyStore.LoadStoreParameter loadStoreParameter) throws IOException, CertificateException {
        // A null parameter likewise leaves an empty store.
        entries.clear();
        if (loadStoreParameter == null) return;
        if (!(loadStoreParameter instanceof ViPNetDirectoryLoadStoreParameter))
            throw new IllegalArgumentException("unsupported load/store parameter");
        final ViPNetDirectoryLoadStoreParameter parameter = (ViPNetDirectoryLoadStoreParameter) loadStoreParameter;
        File directory = parameter.getDirectory();
        // listFiles returns null when the directory is missing, is not a directory or cannot be
        // read, and that case becomes a FileNotFoundException.
        File[] files = directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.canRead();
            }
        });
        if (files == null)
            throw new FileNotFoundException(String.format("store directory %s not found", directory));
        for (File file : files) {
            FileInputStream stream = new FileInputStream(file);
            try {
                // A file that fails to parse with an IOException is skipped silently. Only a
                // container's first entry is kept, and the file's modification time is recorded so
                // that engineStore can tell whether the file changed.
                ViPNetContainer container = new ViPNetContainer(stream);
                if (!container.getEntries().isEmpty())
                    entries.put(file.getName(), new ViPNetFileEntry(file.getName(), file.lastModified(), container.getEntries().get(0)));
            } catch (IOException ignore) {
            } finally {
                try {
                    stream.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    @Override
    public final void engineStore(KeyStore.LoadStoreParameter loadStoreParameter) throws IOException, NoSuchAlgorithmException, CertificateException {
        if (!(loadStoreParameter instanceof ViPNetDirectoryLoadStoreParameter))
            throw new IllegalArgumentException("unsupported load/store parameter");
        final ViPNetDirectoryLoadStoreParameter parameter = (ViPNetDirectoryLoadStoreParameter) loadStoreParameter;
        File directory = parameter.getDirectory();
        for (Map.Entry<String, ViPNetEntry> entry : entries.entrySet()) {
            File file = new File(directory, entry.getKey());
            // An existing non-file at the alias path, such as a directory, stops the store, even
            // for an entry marked for deletion.
            if (file.exists() && !file.isFile())
                throw new IOException(String.format("obscured entry file %s", file));
            ViPNetEntry value = entry.getValue();
            if (value.isPresent()) { // store/overwrite or hold entry
                // make key store directory
                if ((!directory.exists()) && !directory.mkdirs())
                    throw new IOException(String.format("unable to create store directory %s", directory));
                // if file exists & its "lastModified" returns value of entry's "getLastModified" - leave entry as is
                if (file.exists() && file.lastModified() == value.getLastModified().getTime()) continue;
                // store entry
                ViPNetContainer container = new ViPNetContainer();
                // The value is cast to ViPNetFileEntry to obtain the container entry it carries;
                // the written container holds only that one entry.
                container.getEntries().add(((ViPNetFileEntry) value).getContainerEntry());
                FileOutputStream stream = new FileOutputStream(file);
                try {
                    container.write(stream);
                } finally {
                    try {
                        stream.close();
                    } catch (IOException ignore) {
                    }
                }
                // if after storing file does not exists - there was an exception
                if (!file.exists())
                    throw new IOException(String.format("Unable to store entry with alias: %s", file.getName()));
            } else {
                // An entry that is not present has its file deleted if the file exists; a file
                // that is already missing is not an error.
                if (file.exists() && !file.delete()) // delete existing entry's file
                    throw new IOException(String.format("unable to delete entry file %s", file));
            }
        }
    }
}
