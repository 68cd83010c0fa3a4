/*
 * Accepts a file for the container name list only when it is a regular, visible file, its name
 * does not start with "pass-", it is longer than 4 bytes, and its first four bytes equal the
 * signature constant; any read failure rejects it. The loop repeats reads because one read may
 * return fewer bytes than asked.
 */
package ru.meldator.crypto.widgets.fx;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

final class ContainerFileFilter implements FileFilter {
    private static final byte[] VIPNET_CONTAINER_SIGNATURE =
            new byte[]{(byte) 'I', (byte) 'T', (byte) 'C', (byte) 'S'};

    @Override
    public boolean accept(File file) {
        if (!file.isFile() || file.isHidden() || file.getName().startsWith("pass-") || (file.length() <= 4)) {
            return false;
        }
        try (final InputStream inputStream = Files.newInputStream(file.toPath())) {
            byte[] signature = new byte[4];
            for (int offset =0, read; offset < 4; offset += read) {
                read = inputStream.read(signature, offset, signature.length - offset);
                if (read < 0) {
                    break;
                }
            }
            return Arrays.equals(VIPNET_CONTAINER_SIGNATURE, signature);
        } catch (IOException e) {
            return false;
        }
    }
}
