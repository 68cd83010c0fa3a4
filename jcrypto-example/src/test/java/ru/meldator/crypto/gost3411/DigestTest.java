/*
 * Checks the provider's GOST R 34.11 digests in three ways: fixed message and digest pairs from
 * the standards, a message fed in uneven pieces against the same message hashed in one call, and a
 * clone taken partway through a stream. Each test asks the provider registered in start() for the
 * algorithm by name.
 */
package ru.meldator.crypto.gost3411;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import ru.meldator.common.util.Hex;
import ru.meldator.crypto.ViPNetProvider;

class DigestTest
{
	/**
	 * Sixty-three ASCII digits, referred to in the CSV rows by the name M1, which bytes() replaces
	 * with this constant.
	 */
	static final String M1 = "012345678901234567890123456789012345678901234567890123456789012";
	/** RFC 6986 M2, in windows-1251. */
	static final String M2 = "Се ветри, Стрибожи внуци, веютъ с моря стрелами на храбрыя плъкы Игоревы";

	@BeforeAll
	static void start()
	{
		// The check keeps a single provider instance when several test classes run in one JVM.
		if (Security.getProvider("ViPNet") == null)
			Security.addProvider(new ViPNetProvider());
	}

	static byte[] bytes(String message)
	{
		// Replaces the names M1 and M2 with their constants and leaves any other text as given.
		// For example, "M1" yields 63 bytes, and plain ASCII text keeps one byte per character in
		// windows-1251.
		return (message.equals("M1") ? M1 : message.equals("M2") ? M2 : message).getBytes(Charset.forName("windows-1251"));
	}

	/** RFC 5831 and RFC 6986 examples; digests in the usual library byte order. */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		"GOST3411-94 | This is message, length=32 bytes | 2cefc2f7b7bdc514e18ea57fa74ff357e7fa17d652c75f69cb1be7893ede48eb",
		"GOST3411-94 | Suppose the original message has length = 50 bytes | c3730c5cbccacf915ac292676f21e8bd4ef75331d9405e5f1a61dc3130a65011",
		"GOST3411-94-Test | Suppose the original message has length = 50 bytes | 471aba57a60a770d3a76130635c1fbea4ef14de51f78b4ae57dd893b62f55208",
		"GOST3411-2012-256 | M1 | 9d151eefd8590b89daa6ba6cb74af9275dd051026bb149a452fd84e5e57b5500",
		"GOST3411-2012-256 | M2 | 9dd2fe4e90409e5da87f53976d7405b0c0cac628fc669a741d50063c557e8f50",
		"1.2.643.7.1.1.2.2 | M1 | 9d151eefd8590b89daa6ba6cb74af9275dd051026bb149a452fd84e5e57b5500",
		"GOST3411-2012-512 | M1 | 1b54d01a4af5b9d5cc3d86d68d285462b19abc2475222f35c085122be4ba1ffa00ad30f8767b3a82384c6574f024c311e2a481332b08ef7f41797891c1646f48",
		"GOST3411-2012-512 | M2 | 1e88e62226bfca6f9994f1f2d51569e0daf8475a3b0fe61a5300eee46d961376035fe83549ada2b8620fcd7c496ce5b33f0cb9dddc2b6460143b03dabac9fb28"})
	void givesTheStandardDigests(String name, String message, String digest) throws Exception
	{
		// The first column selects the algorithm, including by dotted OID. The OID row and the
		// GOST3411-2012-256 row must give the same digest for M1.
		assertArrayEquals(Hex.decode(digest), MessageDigest.getInstance(name, "ViPNet").digest(bytes(message)));
	}

	@ParameterizedTest
	@ValueSource(strings = {"GOST3411-94", "GOST3411-2012-512"})
	void piecesGiveTheOneShotDigest(String name) throws Exception
	{
		byte[] message = new byte[300];
		new Random(1).nextBytes(message);
		MessageDigest md = MessageDigest.getInstance(name, "ViPNet");
		// digest(message) hashes the whole array and then resets md, so the same object can be fed
		// again below.
		byte[] expected = md.digest(message);

		md.update(message[0]);
		// Chunk sizes follow n = n*3 % 97 + 1, so they stay between 1 and 97. After the single
		// byte, the updates cover 1, 4, 13, 40, 24, 73, 26 and 79 bytes, reaching offset 261. The
		// next size, 44, is cut by Math.min to the 39 bytes left.
		for (int at = 1, n = 1; at < message.length; at += n, n = n * 3 % 97 + 1)
			md.update(message, at, Math.min(n, message.length - at));
		assertArrayEquals(expected, md.digest());
	}

	@Test
	void aCloneTakenMidStreamFinishesTheSame() throws Exception
	{
		byte[] message = new byte[150];
		new Random(2).nextBytes(message);
		MessageDigest md = MessageDigest.getInstance("GOST3411-2012-256", "ViPNet");
		byte[] expected = md.digest(message);

		// 100 is not a multiple of the 64-byte block, so the clone is taken in the middle of a
		// block.
		md.update(message, 0, 100);
		MessageDigest copy = (MessageDigest)md.clone();
		md.update(message, 100, 50);
		assertArrayEquals(expected, md.digest());
		copy.update(message, 100, 50);
		assertArrayEquals(expected, copy.digest());
	}
}
