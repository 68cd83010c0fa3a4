/*
 * Converts between a File and its path text for the location field binding, mapping null to null
 * both ways.
 */
package ru.meldator.crypto.widgets.fx;

import java.io.File;

import javafx.util.StringConverter;

class FileStringConverter extends StringConverter<File> {

    @Override public String toString(File file) {
        if (file == null) {
            return null;
        }
        return file.toString();
    }

    @Override public File fromString(String string) {
        if (string == null) {
            return null;
        }
        return new File(string);
    }
}
