/*
 * Checks that X500PrincipalBuilder escapes commas, quotes and backslashes, writes the numeric-OID
 * attributes as hex values, and keeps the insertion order in RFC 2253 getName output.
 */
package ru.meldator.pkcs10;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class X500PrincipalBuilderTest {
	@Test
	void buildsPrincipalWithEscapedAndNumericAttributes() {
		X500Principal principal = new X500PrincipalBuilder().country("RU").organization("Roga, i \"K\"")
			.commonName("a\\\"b").inn("7701234567").rnsFSS("1234567890").build();
		assertEquals("C=RU,O=Roga\\, i \\\"K\\\",CN=a\\\\\\\"b,1.2.643.3.131.1.1=#120a37373031323334353637,"
			+ "1.2.643.3.141.1.1=#120a31323334353637383930", principal.getName());
	}
}
