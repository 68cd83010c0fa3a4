package ru.meldator.common.util;

import java.util.ResourceBundle;

/**
 * Reads {@code .properties} bundles as UTF-8, which the default control does since Java 9.
 */
public class UTF8ResourceBundleControl extends ResourceBundle.Control
{
}
