package ru.meldator.crypto.keys;

import java.util.Date;

/** A key entry of a directory store, dated by its file's modification time. */
final class ViPNetFileEntry extends ViPNetStoreKeyEntry {

    ViPNetFileEntry(String alias, long lastModified, ViPNetContainerEntry entry) {
        super(alias, entry, new Date(lastModified));
    }
}
