package ru.meldator.crypto.verification;

import java.util.ArrayList;
import java.util.List;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Container of verification results
 */
@ExcludeObfuscation
public class Result {
	// Internal container for verification states
	private List<Pair> result;
	
	/**
	 * Default constructor
	 */
	public Result() {
		result = new ArrayList<>();
	}
	
	/**
	 * Constructor.
	 * @param value predefined list of results
	 */
	public Result(List<Pair> value) {
		// The given list is stored as is, so changes made through it or through get() are shared.
		result = value;
	}
	
	/**
	 * Returns list of results
	 * @return list of results
	 */
	public List<Pair> get() {
		return result;
	}
}
