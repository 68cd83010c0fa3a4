package ru.meldator.common.util;

/**
 * An object holding secrets that it wipes on dispose. dispose may be called repeatedly.
 */
public interface Disposable
{
	void dispose();
}
