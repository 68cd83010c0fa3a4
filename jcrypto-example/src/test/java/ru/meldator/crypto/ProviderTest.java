/*
 * Checks the ViPNet provider as a whole: its start-up self-test, the OID aliases of every service
 * type, and the integrity check. That check compares jar digests with the jcrypto-modules.txt
 * listing that ModuleListing writes under jcrypto.home/lib. One test rewrites that shared listing
 * with a single wrong digit and puts the original bytes back in finally. Results of the check land
 * in a queue kept by VerificationProvider, which the last test drains before it waits for a fresh
 * result.
 */
package ru.meldator.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Signature;
import java.security.Security;
import java.time.Duration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.meldator.common.util.Hex;
import ru.meldator.crypto.inspector.JCryptoSignatureException;
import ru.meldator.crypto.verification.Pair;
import ru.meldator.crypto.verification.Result;
import ru.meldator.crypto.verification.VerificationProvider;
import ru.meldator.crypto.verification.VerificationState;

class ProviderTest
{
	/**
	 * Paths.get throws NullPointerException when jcrypto.home is unset, so the class then fails at
	 * initialisation.
	 */
	static final Path LISTING = Paths.get(System.getProperty("jcrypto.home"), "lib", "jcrypto-modules.txt");

	@BeforeAll
	static void start()
	{
		// Constructing a ViPNetProvider runs the integrity check, as
		// refusesToStartWhenAListedDigestIsWrong shows, so no second one is built when another
		// test class already registered it.
		if (Security.getProvider("ViPNet") == null)
			Security.addProvider(new ViPNetProvider());
	}

	@Test
	void startsAndPassesItsSelfTest()
	{
		ViPNetProvider provider = (ViPNetProvider)Security.getProvider(ViPNetProvider.NAME);
		provider.doSelfTest();
		// After the self-test, the jca module must be reported as verified.
		assertTrue(VerificationProvider.isVerified("jcrypto-jca"));
	}

	@Test
	void eachServiceTypeAnswersAnOidAlias() throws Exception
	{
		// Each row gives a service type, an OID and the standard name that OID must resolve to.
		String[][] aliases = {
			{"MessageDigest", "1.2.643.2.2.9", "GOST3411-94"},
			{"KeyGenerator", "1.2.643.2.2.21", "GOST28147-89"},
			{"SecretKeyFactory", "1.2.643.2.2.21", "GOST28147-89"},
			{"Cipher", "1.2.643.2.2.21", "GOST28147-89"},
			{"AlgorithmParameters", "1.2.643.2.2.21", "GOST28147-89"},
			{"Mac", "1.2.643.7.1.1.4.2", "HmacGOST3411-2012-512"},
			{"KeyPairGenerator", "1.2.643.2.2.98", "GOST3410-2001DH"},
			{"KeyFactory", "1.2.643.7.1.1.1.2", "GOST3410-2012-512"},
			{"Signature", "1.2.643.2.2.3", "GOST3411-94withGOST3410-2001"},
			{"KeyAgreement", "1.2.643.7.1.1.6.1", "GOST3410-2012-256DH"},
		};
		Provider provider = Security.getProvider(ViPNetProvider.NAME);
		for (String[] alias : aliases)
			assertEquals(alias[2], provider.getService(alias[0], "OID." + alias[1]).getAlgorithm(), alias[0]);
		// getInstance must accept the OID with the OID. prefix and as a bare dotted number; a
		// missing alias throws NoSuchAlgorithmException.
		MessageDigest.getInstance("OID.1.2.643.2.2.9", provider);
		KeyGenerator.getInstance("1.2.643.2.2.21", provider);
		SecretKeyFactory.getInstance("1.2.643.2.2.21", provider);
		Cipher.getInstance("1.2.643.2.2.21", provider);
		AlgorithmParameters.getInstance("1.2.643.2.2.21", provider);
		Mac.getInstance("1.2.643.7.1.1.4.2", provider);
		KeyPairGenerator.getInstance("1.2.643.2.2.98", provider);
		KeyFactory.getInstance("1.2.643.7.1.1.1.2", provider);
		Signature.getInstance("1.2.643.2.2.3", provider);
		KeyAgreement.getInstance("1.2.643.7.1.1.6.1", provider);
	}

	@Test
	void refusesToStartWhenAListedDigestIsWrong() throws Exception
	{
		byte[] listing = Files.readAllBytes(LISTING);
		String text = new String(listing, StandardCharsets.UTF_8);
		// The digest starts right after the '=' that follows the jca module's name: in
		// "jcrypto-jca.jar=3f..." at points to the 3.
		int at = text.indexOf('=', text.indexOf("jcrypto-jca")) + 1;
		// Any character other than '0' becomes '0', and '0' becomes '1', so the text still holds
		// hex but never the original digit.
		char flipped = text.charAt(at) == '0' ? '1' : '0';
		try
		{
			Files.write(LISTING, (text.substring(0, at) + flipped + text.substring(at + 1)).getBytes(StandardCharsets.UTF_8));
			// The constructor reads the listing and throws once a digest does not match.
			assertThrows(JCryptoSignatureException.class, ViPNetProvider::new);
			// The jca module's failure must be the first pair of the latest verify result.
			Pair failed = VerificationProvider.verify().get().get(0);
			assertEquals(VerificationState.INTEGRITY_CHECK_FAILED, failed.getState());
			assertTrue(failed.getModuleName().startsWith("jcrypto-jca"));
		}
		finally
		{
			// Restoring in finally keeps a failed assertion from leaving the tampered listing for
			// the tests that follow.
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
		// Both lines carry the digest of "good", in the name=hex form ModuleListing writes, so
		// only b.txt mismatches.
		Files.write(dir.resolve("app.txt"), List.of("a.txt=" + digest, "b.txt=" + digest));

		// Pairs come back in the order of the listing's lines.
		List<Pair> result = VerificationProvider.verifyApplication(dir.resolve("app.txt").toString()).get();
		assertEquals(VerificationState.OK, result.get(0).getState());
		assertEquals(VerificationState.INTEGRITY_CHECK_FAILED, result.get(1).getState());
		// With the module listing intact, the first pair of verifyAll must be OK.
		assertEquals(VerificationState.OK, VerificationProvider.verifyAll().get().get(0).getState());
	}

	@Test
	void theBackgroundCheckQueuesResultsAtTheConfiguredPace()
	{
		// The preemptive timeout runs the block in another thread and fails it after ten seconds,
		// covering both waits.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			while (VerificationProvider.getResult() != null)
				; // results queued before this test may date from a tampered listing
			assertNotNull(VerificationProvider.obtainResult());
			Result result;
			// Polling every 100 ms waits for the background check to queue a new result.
			while ((result = VerificationProvider.getResult()) == null)
				Thread.sleep(100);
			// No module in the fresh result may have failed its integrity check.
			for (Pair pair : result.get())
				assertNotEquals(VerificationState.INTEGRITY_CHECK_FAILED, pair.getState(), pair.getModuleName());
		});
	}
}
