/*
 * Immutable holder that pairs a module name with its VerificationState; both package-visible
 * fields are set once in the constructor.
 */
package ru.meldator.crypto.verification;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * The verification state of one module
 */
@ExcludeObfuscation
public class Pair {
	final String moduleName;
	final VerificationState state;

	public Pair(String moduleName, VerificationState state) {
		this.moduleName = moduleName;
		this.state = state;
	}

	public String getModuleName() {
		return moduleName;
	}

	public VerificationState getState() {
		return state;
	}
}
