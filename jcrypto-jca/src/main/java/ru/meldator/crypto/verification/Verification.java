package ru.meldator.crypto.verification;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Verification interface
 */
@ExcludeObfuscation
public interface Verification {
	/**
	 * Verification method for certificate, identified by it's subject (name).
	 * @param subject certificate subject
	 * @return verification result state for certificate
	 * @throws VerificationException if verification cannot be performed
	 */
	VerificationState verify(String subject) throws VerificationException;

	/**
	 * Verification method for application certificate, identified by it's subject (name).
	 * @param subject certificate subject
	 * @return verification results
	 * @throws VerificationException if verification cannot be performed
	 */
	Result verifyApplication(String subject) throws VerificationException;
	
	/**
	 * Verification method for container certificates.
	 * @return verification results
	 * @throws VerificationException if verification cannot be performed
	 */
	Result verify() throws VerificationException;
	
	/**
	 * Verification of all certificates in container.
	 * @return verification results
	 * @throws VerificationException if verification cannot be performed
	 */
	Result verifyAll() throws VerificationException;
}
