package ru.meldator.crypto.inspector;

/**
 * A class that checks itself with known answers before it is used.
 */
public interface Inspectable
{
	boolean doSelfTest() throws Exception;
}
