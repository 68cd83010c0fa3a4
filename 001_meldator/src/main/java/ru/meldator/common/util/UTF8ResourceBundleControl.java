package ru.meldator.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads {@code .properties} bundles as UTF-8.
 */
public class UTF8ResourceBundleControl extends ResourceBundle.Control
{
	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
		throws IllegalAccessException, InstantiationException, IOException
	{
		if (!"java.properties".equals(format))
			return super.newBundle(baseName, locale, format, loader, reload);

		String resource = toResourceName(toBundleName(baseName, locale), "properties");
		InputStream in = loader.getResourceAsStream(resource);
		if (in == null)
			return null;
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
		{
			return new PropertyResourceBundle(reader);
		}
	}
}
