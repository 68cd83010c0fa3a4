package ru.meldator.crypto.keys;

import java.util.Date;

/** An entry of a key store kept in files; {@link #EMPTY} stands for a missing or deleted alias. */
abstract class ViPNetEntry implements KeyStoreEntry {

    static final ViPNetEntry EMPTY = new EmptyKeyStoreEntry();

    final boolean isPresent() {
        return exists();
    }

    final boolean isKeyEntry() {
        return containsKey();
    }

    final Date getLastModified() {
        return getCreationDate();
    }
}
