package ru.meldator.crypto.inspector;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the self-test of an {@link Inspectable} class once. A class counts as passed while its own test runs,
 * because the test calls engine methods that inspect the class again.
 */
public final class ClassInspector
{
	private static final Set<Class<?>> passed = ConcurrentHashMap.newKeySet();

	private ClassInspector()
	{
	}

	public static void inspect(Class<?> type)
	{
		if (!passed.add(type))
			return;
		boolean ok = false;
		try
		{
			ok = ((Inspectable)type.getConstructor().newInstance()).doSelfTest();
			if (!ok)
				throw new JCryptoSignatureException("Self-test failed: " + type.getName());
		}
		catch (JCryptoSignatureException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new JCryptoSignatureException("Self-test failed: " + type.getName(), e);
		}
		finally
		{
			if (!ok)
				passed.remove(type);
		}
	}
}
