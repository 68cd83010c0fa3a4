package ru.meldator.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.Security;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.meldator.common.util.Hex;
import ru.meldator.crypto.inspector.JCryptoSignatureException;
import ru.meldator.crypto.verification.Pair;
import ru.meldator.crypto.verification.VerificationProvider;
import ru.meldator.crypto.verification.VerificationState;

class ProviderTest
{
	static final Path LISTING = Paths.get(System.getProperty("jcrypto.home"), "lib", "jcrypto-modules.txt");

	@BeforeAll
	static void start()
	{
		if (Security.getProvider("ViPNet") == null)
			Security.addProvider(new ViPNetProvider());
	}

	@Test
	void startsAndPassesItsSelfTest()
	{
		ViPNetProvider provider = (ViPNetProvider)Security.getProvider(ViPNetProvider.NAME);
		provider.doSelfTest();
		assertTrue(VerificationProvider.isVerified("jcrypto-jca"));
	}

	@Test
	void refusesToStartWhenAListedDigestIsWrong() throws Exception
	{
		byte[] listing = Files.readAllBytes(LISTING);
		String text = new String(listing, StandardCharsets.UTF_8);
		int at = text.indexOf('=', text.indexOf("jcrypto-jca")) + 1;
		char flipped = text.charAt(at) == '0' ? '1' : '0';
		try
		{
			Files.write(LISTING, (text.substring(0, at) + flipped + text.substring(at + 1)).getBytes(StandardCharsets.UTF_8));
			assertThrows(JCryptoSignatureException.class, ViPNetProvider::new);
		}
		finally
		{
			Files.write(LISTING, listing);
		}
	}

	@Test
	void verifiesAnApplicationListingFileByFile(@TempDir Path dir) throws Exception
	{
		byte[] good = "good".getBytes(StandardCharsets.UTF_8);
		Files.write(dir.resolve("a.txt"), good);
		Files.write(dir.resolve("b.txt"), "bad".getBytes(StandardCharsets.UTF_8));
		String digest = Hex.encode(MessageDigest.getInstance("GOST3411-2012-256", "ViPNet").digest(good));
		Files.write(dir.resolve("app.txt"), List.of("a.txt=" + digest, "b.txt=" + digest));

		List<Pair> result = VerificationProvider.verifyApplication(dir.resolve("app.txt").toString()).get();
		assertEquals(VerificationState.OK, result.get(0).getState());
		assertEquals(VerificationState.INTEGRITY_CHECK_FAILED, result.get(1).getState());
		assertEquals(VerificationState.OK, VerificationProvider.verifyAll().get().get(0).getState());
	}

	@Test
	void theBackgroundCheckQueuesResultsAtTheConfiguredPace()
	{
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			assertNotNull(VerificationProvider.obtainResult());
			while (VerificationProvider.getResult() == null)
				Thread.sleep(100);
		});
	}
}
