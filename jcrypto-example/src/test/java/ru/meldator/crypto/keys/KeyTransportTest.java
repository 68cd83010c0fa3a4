/*
 * Wraps a generated GOST 28147-89 key for one recipient's public key through a KeyTransport key
 * store. It checks that only the matching private key unwraps it, for each of the three GOST 34.10
 * key pair algorithms. Sender and receiver are linked only by the packed bytes that the store
 * parameter holds after store().
 */
package ru.meldator.crypto.keys;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import ru.meldator.crypto.ViPNetProvider;
import ru.meldator.crypto.keys.keyTransport.Gost28147KeyTransportLoadParameter;
import ru.meldator.crypto.keys.keyTransport.Gost28147KeyTransportStoreParameter;

class KeyTransportTest
{
	@BeforeAll
	static void start()
	{
		if (Security.getProvider("ViPNet") == null)
			Security.addProvider(new ViPNetProvider());
	}

	@ParameterizedTest
	@ValueSource(strings = {"GOST3410-2001", "GOST3410-2012-256", "GOST3410-2012-512"})
	void keyWrappedForARecipientUnwrapsOnlyWithItsPrivateKey(String algorithm) throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, "ViPNet");
		KeyPair recipient = generator.generateKeyPair();
		KeyPair other = generator.generateKeyPair();
		SecretKey key = KeyGenerator.getInstance("GOST28147-89", "ViPNet").generateKey();

		KeyStore sender = KeyStore.getInstance("KeyTransport-" + algorithm, "ViPNet");
		sender.load(null, null);
		// The transport store takes the key with no password and no chain.
		sender.setKeyEntry("key", key, null, null);
		Gost28147KeyTransportStoreParameter wrap = new Gost28147KeyTransportStoreParameter(recipient.getPublic(),
			new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
		sender.store(wrap);

		KeyStore receiver = KeyStore.getInstance("KeyTransport-" + algorithm, "ViPNet");
		receiver.load(new Gost28147KeyTransportLoadParameter(recipient.getPrivate(), wrap.getPackedKey()));
		SecretKey back = (SecretKey)receiver.getKey("key", null);
		byte[] text = "sixteen bytes!!!".getBytes(StandardCharsets.US_ASCII);
		assertArrayEquals(text, KeyStoreTest.crypt(Cipher.DECRYPT_MODE, back, KeyStoreTest.crypt(Cipher.ENCRYPT_MODE, key, text)));

		KeyStore stranger = KeyStore.getInstance("KeyTransport-" + algorithm, "ViPNet");
		// A key pair from the same generator that is not the recipient's must make load fail with
		// IOException.
		assertThrows(IOException.class,
			() -> stranger.load(new Gost28147KeyTransportLoadParameter(other.getPrivate(), wrap.getPackedKey())));
	}
}
