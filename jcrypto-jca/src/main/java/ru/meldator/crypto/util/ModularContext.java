package ru.meldator.crypto.util;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Arithmetic modulo an odd number on little-endian int limbs (limb 0 least significant), each value
 * exactly as long as the modulus and fully reduced. The "special form" is the Montgomery form with
 * R = 2^(32n). Methods named ...Update, multiply and square may return their first argument, never
 * alter the second. Stateless and thread-safe.
 */
public final class ModularContext {
	private static final long M = 0xFFFFFFFFL;

	/**
	 * Modulus
	 */
	public final BigInteger p;
	/**
	 * Modulus as limbs
	 */
	public final int[] miP;
	/**
	 * 0 and 1 in special form
	 */
	public final int[] msZero, msOne;
	/**
	 * R² mod p, for conversion to special form
	 */
	private final int[] msR2;
	/**
	 * -p^-1 mod 2^32
	 */
	private final int pInv;
	private final int n;

	/**
	 * @param modulus odd modulus
	 */
	public ModularContext(BigInteger modulus) {
		p = modulus;
		n = (modulus.bitLength() + 31) >>> 5;
		miP = toLimbs(modulus, n);
		msZero = new int[n];
		final BigInteger r = BigInteger.ONE.shiftLeft(n << 5);
		msOne = toLimbs(r.mod(modulus), n);
		msR2 = toLimbs(r.multiply(r).mod(modulus), n);
		int inv = miP[0];
		for (int i = 0; i < 5; ++i) {
			inv *= 2 - miP[0] * inv;
		}
		pInv = -inv;
	}

	private static int[] toLimbs(BigInteger value, int length) {
		final int[] result = new int[length];
		for (int i = 0; i < length; ++i) {
			result[i] = value.shiftRight(i << 5).intValue();
		}
		return result;
	}

	/**
	 * Converts values (reduced mod p) to special form.
	 */
	public int[][] wrap(BigInteger[] values) {
		final int[][] result = new int[values.length][];
		for (int i = 0; i < values.length; ++i) {
			result[i] = toSpecialForm(toLimbs(values[i].mod(p), n));
		}
		return result;
	}

	/**
	 * Value of a number in special form.
	 */
	public BigInteger unwrap(int[] a) {
		final byte[] bytes = new byte[n << 2];
		toBigEndianBytes(toNormalForm(a), bytes, 0);
		return new BigInteger(1, bytes);
	}

	/**
	 * Non-negative integer as limbs in normal form, not reduced; one limb longer than the modulus
	 * when needed.
	 */
	public int[] fromBigInteger(BigInteger value) {
		return toLimbs(value, Math.max(n, (value.bitLength() >>> 5) + 1));
	}

	/**
	 * Reads 4n bytes little-endian, not reduced.
	 */
	public int[] fromLittleEndianBytes(byte[] bytes, int off) {
		final int[] result = new int[n];
		for (int i = 0; i < (n << 2); ++i) {
			result[i >>> 2] |= (bytes[off + i] & 0xFF) << ((i & 3) << 3);
		}
		return result;
	}

	/**
	 * Writes all limbs of a big-endian, 4 bytes per limb.
	 */
	public void toBigEndianBytes(int[] a, byte[] out, int off) {
		for (int i = 0, j = off + (a.length << 2) - 1; i < a.length; ++i) {
			for (int s = 0; s < 32; s += 8) {
				out[j--] = (byte) (a[i] >>> s);
			}
		}
	}

	/**
	 * Special form of any n-limb number; the argument stays unchanged.
	 */
	public int[] toSpecialForm(int[] a) {
		return multiply(a, msR2);
	}

	/**
	 * Normal (reduced) form of a number in special form.
	 */
	public int[] toNormalForm(int[] a) {
		final int[] one = new int[n];
		one[0] = 1;
		return multiply(a, one);
	}

	public int[] copy(int[] a) {
		return a.clone();
	}

	public int[][] copy(int[][] a) {
		return copy(a, new int[a.length][]);
	}

	/**
	 * Puts copies of the entries of from into to.
	 */
	public int[][] copy(int[][] from, int[][] to) {
		for (int i = 0; i < from.length; ++i) {
			to[i] = from[i].clone();
		}
		return to;
	}

	public boolean isZero(int[] a) {
		for (int x : a) {
			if (x != 0) {
				return false;
			}
		}
		return true;
	}

	public boolean isEqual(int[] a, int[] b) {
		return Arrays.equals(a, b);
	}

	/**
	 * a ≥ b for equally long numbers.
	 */
	public boolean ge(int[] a, int[] b) {
		for (int i = a.length - 1; i >= 0; --i) {
			if (a[i] != b[i]) {
				return Integer.compareUnsigned(a[i], b[i]) > 0;
			}
		}
		return true;
	}

	public int bitLength(int[] a) {
		for (int i = a.length - 1; i >= 0; --i) {
			if (a[i] != 0) {
				return (i << 5) + 32 - Integer.numberOfLeadingZeros(a[i]);
			}
		}
		return 0;
	}

	public boolean testBit(int[] a, int bit) {
		return (bit >>> 5) < a.length && ((a[bit >>> 5] >>> (bit & 31)) & 1) != 0;
	}

	/**
	 * Plain integer a >> 1.
	 */
	public int[] shiftRightUpdate(int[] a) {
		for (int i = 0; i < a.length; ++i) {
			a[i] = (a[i] >>> 1) | (i + 1 < a.length ? a[i + 1] << 31 : 0);
		}
		return a;
	}

	/**
	 * Plain integer a + small (small may be negative), not reduced.
	 */
	public int[] addUpdate(int[] a, int small) {
		long c = small;
		for (int i = 0; i < a.length && c != 0; ++i) {
			c += a[i] & M;
			a[i] = (int) c;
			c >>= 32;
		}
		return a;
	}

	/**
	 * a + b mod p.
	 */
	public int[] addUpdate(int[] a, int[] b) {
		long c = 0;
		for (int i = 0; i < n; ++i) {
			c += (a[i] & M) + (b[i] & M);
			a[i] = (int) c;
			c >>>= 32;
		}
		if (c != 0 || ge(a, miP)) {
			sub(a, miP);
		}
		return a;
	}

	/**
	 * a - b mod p.
	 */
	public int[] subtractUpdate(int[] a, int[] b) {
		if (sub(a, b) != 0) {
			long c = 0;
			for (int i = 0; i < n; ++i) {
				c += (a[i] & M) + (miP[i] & M);
				a[i] = (int) c;
				c >>>= 32;
			}
		}
		return a;
	}

	/**
	 * a - b on n limbs, returns the borrow.
	 */
	private int sub(int[] a, int[] b) {
		long c = 0;
		for (int i = 0; i < n; ++i) {
			c += (a[i] & M) - (b[i] & M);
			a[i] = (int) c;
			c >>= 32;
		}
		return (int) c;
	}

	/**
	 * 2a mod p.
	 */
	public int[] twiceUpdate(int[] a) {
		return addUpdate(a, a);
	}

	/**
	 * a / 2 mod p.
	 */
	public int[] halfUpdate(int[] a) {
		long c = 0;
		if ((a[0] & 1) != 0) {
			for (int i = 0; i < n; ++i) {
				c += (a[i] & M) + (miP[i] & M);
				a[i] = (int) c;
				c >>>= 32;
			}
		}
		shiftRightUpdate(a);
		a[n - 1] |= (int) c << 31;
		return a;
	}

	/**
	 * -a mod p, as a new array.
	 */
	public int[] negate(int[] a) {
		final int[] result = new int[n];
		return isZero(a) ? result : subtractUpdate(result, a);
	}

	/**
	 * Montgomery product a·b·R^-1 mod p (CIOS), as a new array; a may be any n-limb number, b must
	 * be reduced.
	 */
	public int[] multiply(int[] a, int[] b) {
		final int[] t = new int[n + 2];
		final long m0 = miP[0] & M;
		for (int i = 0; i < n; ++i) {
			final long ai = a[i] & M;
			long c = 0;
			for (int j = 0; j < n; ++j) {
				c += (t[j] & M) + ai * (b[j] & M);
				t[j] = (int) c;
				c >>>= 32;
			}
			c += t[n] & M;
			t[n] = (int) c;
			t[n + 1] = (int) (c >>> 32);

			final long u = (t[0] * pInv) & M;
			c = ((t[0] & M) + u * m0) >>> 32;
			for (int j = 1; j < n; ++j) {
				c += (t[j] & M) + u * (miP[j] & M);
				t[j - 1] = (int) c;
				c >>>= 32;
			}
			c += t[n] & M;
			t[n - 1] = (int) c;
			t[n] = t[n + 1] + (int) (c >>> 32);
		}
		final int[] result = Arrays.copyOf(t, n);
		if (t[n] != 0 || ge(result, miP)) {
			sub(result, miP);
		}
		return result;
	}

	/**
	 * a² in special form, as a new array.
	 */
	public int[] square(int[] a) {
		return multiply(a, a);
	}

	/**
	 * Special form of the inverse of the value of a (a must not be zero).
	 */
	public int[] inverse(int[] a) {
		return toSpecialForm(toLimbs(unwrap(a).modInverse(p), n));
	}
}
