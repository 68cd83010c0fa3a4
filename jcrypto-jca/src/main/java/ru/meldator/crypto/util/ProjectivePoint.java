package ru.meldator.crypto.util;

import java.math.BigInteger;
import java.security.spec.ECPoint;
import java.util.Arrays;

/**
 * Elliptic curve point in projective coordinates.
 */
public final class ProjectivePoint {
	/**
	 * Synchronization fence for thread-safe precompute table
	 */
	private final Object lock = new Object();
	/**
	 * Not completed precompute table with flag is it temporary or not
	 */
	private PrecomputeTable precomputed;
	/**
	 * Modular context
	 */
	private final ModularContext context;
	/**
	 * a parameter for projective point arithmetic
	 */
	private final int[] curveA;
	/**
	 * b parameter for projective point arithmetic
	 */
	private final int[] curveB;
	/**
	 * Use doubling optimized for the a = -3 case
	 */
	private final boolean aIsMinus3;
	/**
	 * Point in projective coordinates
	 */
	private final int[][] coords;
	/**
	 * Affine representation of elliptic curve point
	 */
	private ECPoint point;

	/**
	 * ProjectivePoint constructor.
	 * 
	 * @param context modular context
	 * @param point ECPoint, currently located on the curve
	 * @param a a parameter for projective point arithmetic
	 * @param b b parameter for projective point arithmetic
	 * @param aIsMinus3 true when a = -3, for the doubling optimized for that case
	 */
	public ProjectivePoint(ModularContext context, ECPoint point, int[] a, int[] b, boolean aIsMinus3) {
		// Affine input gets Z = 1, so the point starts out normalized and can serve as the affine
		// operand of mixed addition.
		this.context = context;
		this.coords = context.wrap(new BigInteger[] {
			point.getAffineX(), point.getAffineY(), BigInteger.ONE
		});
		this.curveA = a;
		curveB = b;
		this.aIsMinus3 = aIsMinus3;
		// Caching the given affine point lets getPoint return it without an inversion.
		this.point = point;
	}

	/**
	 * Low-level constructor.
	 * 
	 * @param context modular context
	 * @param coords point in internal representation
	 * @param a a parameter for projective point arithmetic
	 * @param b b parameter for projective point arithmetic
	 * @param aIsMinus3 true when a = -3, for the doubling optimized for that case
	 */
	public ProjectivePoint(ModularContext context, int[][] coords, int[] a, int[] b, boolean aIsMinus3) {
		this.context = context;
		// The array is kept, not copied; getPoint converts a copy of it.
		this.coords = coords;
		curveA = a;
		curveB = b;
		this.aIsMinus3 = aIsMinus3;
	}

	/**
	 * Getting affine representation of elliptic curve point
	 * 
	 * @return converted point in affine coordinates
	 */
	public final ECPoint getPoint() {
		// The affine form is computed at most once; a null point means only coords are known.
		if (point == null) {
			if (isInfinite()) {
				point = ECPoint.POINT_INFINITY;
			} else {
				// Converts a copy to Z = 1, so the unwrapped first two entries are the affine x and
				// y; coords stay as they are for threads that read them meanwhile.
				int[][] affine = toAffine(copyPoint(coords));

				point = new ECPoint(context.unwrap(affine[0]), context.unwrap(affine[1]));
			}
		}
		return point;
	}

	/**
	 * Getting x coordinate in affine representation of point
	 * 
	 * @return affine x coordinate of point
	 */
	public final BigInteger getX() {
		return getPoint().getAffineX();
	}

	/**
	 * Getting y coordinate in affine representation of point
	 * 
	 * @return affine y coordinate of point
	 */
	public final BigInteger getY() {
		return getPoint().getAffineY();
	}

	private boolean isInfinite() {
		return isInfinity(coords);
	}

	/**
	 * Multiplication operation for elliptic curve point.
	 * 
	 * @param k scalar
	 * @return new point, equal to k*P
	 */
	public final ProjectivePoint multiply(BigInteger k) {
		// k * infinity stays infinity
		if (isInfinite()) {
			return this;
		}

		// 0 * P = infinity
		if (BigInteger.ZERO.equals(k)) {
			return new ProjectivePoint(context, infinity(), curveA, curveB, aIsMinus3);
		}

		// convert k to small endian
		return new ProjectivePoint(context, multiplyWnaf(context.fromBigInteger(k)), curveA, curveB, aIsMinus3);
	}

	/**
	 * multiplication algorithm, based on Non-Adjacent Form of scalar and sliding window method for pre-computation
	 * 
	 * @param k small-endian representation of scalar (not in montgomery form)
	 * @return point equal to k*P in projective coordinates
	 */
	public final int[][] multiplyWnaf(int[] k) {
		final PrecomputeTable table = precompute();
		final int[][][] preComp = table.table;
		final int width = table.width;
		int[][] result = infinity();

		// BEGIN calculate NAF k
		k = context.copy(k);
		final int bitLength = context.bitLength(k);
		final int windowSize = 1 << width;
		final int wideWindowSize = windowSize << 1;
		// A width-w NAF can be one digit longer than k. For example, k = 31 with width 4 gives
		// digits -1, 0, 0, 0, 0, 1, which is 32 - 1.
		int[] naf = new int[bitLength + 1];

		int index = 0;
		int digit;
		while (!context.isZero(k)) {
			// For odd k, the low width+1 bits give a digit in [1, 2^(width+1)). Values at or above
			// 2^width are taken as negative, so digits stay odd in (-2^width, 2^width) and index
			// only odd table entries.
			if (context.testBit(k, 0)) {
				digit = 1;
				for (int i = 1; i <= width; ++i) {
					if (context.testBit(k, i)) {
						digit ^= 1 << i;
					}
				}
				if (digit < windowSize) {
					// Removing the digit clears the low width+1 bits, so the next width digits are
					// zero. For example, with width 4 and low bits 10111 = 23, the digit is 23 -
					// 32 = -9, and k + 9 ends in 00000.
					k = context.addUpdate(k, -digit);
				} else {
					digit -= wideWindowSize;
					k = context.addUpdate(k, -digit);
				}
			} else {
				digit = 0;
			}

			k = context.shiftRightUpdate(k);
			naf[index++] = digit;
		}

		naf = Arrays.copyOf(naf, index);
		// END calculate NAF k

		for (int i = naf.length - 1; i >= 0; --i) {
			final int[][] twicePoint = result;
			// Doubling is skipped while the accumulator is still infinity.
			result = isInfinity(twicePoint) ? twicePoint : doublePoint(twicePoint);
			digit = naf[i];
			if (digit > 0) {
				// When result is infinity, add copies the table entry into result's arrays rather
				// than aliasing it, so later in-place steps leave the table intact.
				result = add(result, preComp[digit]);
			} else if (digit < 0) {
				// subtract the precomputed point, working on a copy so the table stays intact
				final int[][] subtrahend = preComp[-digit];
				if (!isInfinity(subtrahend)) {
					if (isInfinity(result)) {
						result = negate(copyPointTo(subtrahend, result));
					} else {
						final int[][] negated = negate(copyPoint(subtrahend));
						// The addition formulas get H = 0 for equal inputs, so an identical
						// representation is doubled instead.
						result = pointsEqual(result, negated) ? doublePoint(result) : addPoints(result, negated);
					}
				}
			}
		}

		// A newly built table is stored only after a complete multiplication, under the lock; the
		// next call extends it by one width.
		if (table.temporary) {
			synchronized (lock) {
				table.temporary = false;
				precomputed = table;
			}
		}

		return result;
	}

	private PrecomputeTable precompute() {
		synchronized (lock) {
			// Each call grows the window by one: width 4 gives 16 entries, then 32, up to width 7
			// with 128. A table at width 7 or more is returned as is.
			if (precomputed == null || precomputed.width < 7) {
				int width, size;
				int[][][] precomp;

				if (precomputed != null && precomputed.table != null) {
					width = precomputed.width + 1;
					precomp = precomputed.table;
					// Entries below the old length are reused, and filling starts at the first new
					// odd index, e.g. 17 when going from 16 to 32 entries.
					size = precomp.length + 1;
					precomp = Arrays.copyOf(precomp, 1 << width);
				} else {
					width = 4;
					size = 3;
					precomp = new int[16][][];
					precomp[0] = infinity();
					// Entry 0 is infinity and is never indexed by a nonzero digit; entry 1 is P in
					// affine form.
					precomp[1] = toAffine(copyPoint(coords));
				}

				// Adding 2P to entry i - 2 gives each odd multiple. Entries are made affine (Z =
				// 1) so that later additions take the mixed path.
				final int[][] Q2 = doublePoint(copyPoint(precomp[1]));
				// fill odd entries of precompute table with P, 3*P, 5*P, 7*P, ... in affine form
				for (int i = size; i < precomp.length; i += 2) {
					precomp[i] = toAffine(addPoints(copyPoint(precomp[i - 2]), Q2));
				}

				// The new table is not stored here; multiplyWnaf stores it after use.
				return new PrecomputeTable(precomp, width, true);
			}

			return precomputed;
		}
	}

	/**
	 * General addition procedure
	 * @param a first operand in projective coordinates, may be overwritten with the result
	 * @param b second operand in projective coordinates
	 * @return point equal to a + b
	 */
	public final int[][] add(int[][] a, int[][] b) {
		// Infinity and equal operands are handled here because addPoints has no such checks.
		if (isInfinity(b)) {
			return a;
		}

		if (isInfinity(a)) {
			// b is copied into a's arrays, so the result never aliases b.
			return copyPointTo(b, a);
		}

		if (pointsEqual(a, b)) {
			return doublePoint(a);
		}

		return addPoints(a, b);
	}

	/**
	 * Convert point to affine coordinates
	 * @param point point in projective coordinates
	 * @return affine representation of point
	 */
	public final int[][] normalize(int[][] point) {
		if (isInfinity(point)) {
			return point;
		}

		return toAffine(point);
	}

	private int[][] addPoints(int[][] a, int[][] b) {
		// Z2 = 1 allows the cheaper mixed formulas.
		if (context.isEqual(b[2], context.msOne)) {
			// Point b is affine
			return addAffine(a, b);
		}

		return addGeneral(a, b);
	}

	private int[][] doublePoint(int[][] point) {
		if (aIsMinus3) {
			return doubleMinus3(point);
		}

		return doubleGeneric(point);
	}

	/**
	 * Negates in place, so callers pass copies of shared points.
	 */
	private int[][] negate(int[][] point) {
		point[1] = context.negate(point[1]);
		return point;
	}

	/**
	 * Compares coordinate arrays exactly, so the same point under a different Z scaling compares
	 * unequal.
	 */
	private static boolean pointsEqual(int[][] a, int[][] b) {
		for (int i = 0; i < a.length; ++i) {
			if (!Arrays.equals(a[i], b[i])) {
				return false;
			}
		}
		return true;
	}

	private int[][] copyPoint(int[][] point) {
		return context.copy(point);
	}

	private int[][] copyPointTo(int[][] from, int[][] to) {
		return context.copy(from, to);
	}

	private int[][] infinity() {
		// Z = 0 marks infinity; isInfinity looks only at Z.
		final int[][] result = new int[3][];
		result[0] = context.copy(context.msZero);
		result[1] = context.copy(context.msOne);
		result[2] = context.copy(context.msZero);
		return result;
	}

	private boolean isInfinity(int[][] point) {
		return context.isZero(point[2]);
	}

	private int[][] toAffine(int[][] point) {
		final int[] z = point[2];
		if (context.isEqual(z, context.msOne)) {
			return point;
		}
		final int[] x = point[0];
		final int[] y = point[1];
		// Jacobian form: x = X/Z², y = Y/Z³, so one inversion is followed by a square and
		// multiplications.
		final int[] zInverse = context.inverse(z);
		final int[] zInverse2 = context.square(context.copy(zInverse));

		final int[] x1 = context.multiply(x, zInverse2);
		final int[] yZInverse2 = context.multiply(y, zInverse2);
		final int[] y1 = context.multiply(yZInverse2, zInverse);

		point[0] = x1;
		point[1] = y1;
		point[2] = context.copy(context.msOne);
		return point;
	}

	private int[][] addGeneral(int[][] a, int[][] b) {
		final int[] x1 = a[0];
		final int[] y1 = a[1];
		final int[] z1 = a[2];
		final int[] x2 = b[0];
		final int[] y2 = b[1];
		final int[] z2 = b[2];

		// U1 = X1·Z2², U2 = X2·Z1², S1 = Y1·Z2³, S2 = Y2·Z1³, H = U2 − U1, R = S2 − S1; X3 = R² −
		// H³ − 2·U1·H², Y3 = R·(U1·H² − X3) − S1·H³, Z3 = Z1·Z2·H. Operands needed again later are
		// passed as copies; keep that when reordering steps.
		final int[] z1z1 = context.square(context.copy(z1));
		final int[] z2z2 = context.square(context.copy(z2));
		final int[] u1 = context.multiply(x1, z2z2);
		final int[] u2 = context.multiply(context.copy(x2), z1z1);
		final int[] z2Cubed = context.multiply(z2z2, z2);
		final int[] s1 = context.multiply(z2Cubed, y1);
		final int[] z1Cubed = context.multiply(z1z1, z1);
		final int[] s2 = context.multiply(z1Cubed, y2);
		final int[] h = context.subtractUpdate(u2, u1);
		final int[] hh = context.square(context.copy(h));
		final int[] hhh = context.multiply(context.copy(h), hh);
		final int[] r = context.subtractUpdate(s2, s1);
		final int[] u1hh = context.multiply(u1, hh);
		final int[] rr = context.square(context.copy(r));
		final int[] rrMinusHhh = context.subtractUpdate(rr, hhh);
		final int[] twiceU1hh = context.twiceUpdate(context.copy(u1hh));
		final int[] x3 = context.subtractUpdate(rrMinusHhh, twiceU1hh);
		final int[] u1hhMinusX3 = context.subtractUpdate(u1hh, x3);
		final int[] rTerm = context.multiply(u1hhMinusX3, r);
		final int[] s1hhh = context.multiply(s1, hhh);
		final int[] y3 = context.subtractUpdate(rTerm, s1hhh);
		final int[] z1z2 = context.multiply(z1, z2);
		final int[] z3 = context.multiply(z1z2, h);

		a[0] = x3;
		a[1] = y3;
		a[2] = z3;

		return a;
	}

	private int[][] addAffine(int[][] a, int[][] b) {
		final int[] x1 = a[0];
		final int[] y1 = a[1];
		final int[] z1 = a[2];
		final int[] x2 = b[0];
		final int[] y2 = b[1];

		// Same formulas with Z2 = 1, so U1 = X1 and S1 = Y1.
		final int[] z1z1 = context.square(context.copy(z1));
		final int[] z1Cubed = context.multiply(context.copy(z1z1), z1);
		final int[] u2 = context.multiply(z1z1, x2);
		final int[] s2 = context.multiply(z1Cubed, y2);
		final int[] h = context.subtractUpdate(u2, x1);
		final int[] r = context.subtractUpdate(s2, y1);
		final int[] z3 = context.multiply(z1, h);
		final int[] hh = context.square(context.copy(h));
		final int[] hhh = context.multiply(context.copy(hh), h);
		final int[] u1hh = context.multiply(hh, x1);
		final int[] twiceU1hh = context.twiceUpdate(context.copy(u1hh));
		final int[] rr = context.square(context.copy(r));
		final int[] rrMinusTwiceU1hh = context.subtractUpdate(rr, twiceU1hh);
		final int[] x3 = context.subtractUpdate(rrMinusTwiceU1hh, hhh);
		final int[] u1hhMinusX3 = context.subtractUpdate(u1hh, x3);
		final int[] rTerm = context.multiply(u1hhMinusX3, r);
		final int[] y1hhh = context.multiply(hhh, y1);
		final int[] y3 = context.subtractUpdate(rTerm, y1hhh);

		a[0] = x3;
		a[1] = y3;
		a[2] = z3;

		return a;
	}

	private int[][] doubleGeneric(int[][] point) {
		final int[] x = point[0];
		final int[] y = point[1];
		final int[] z = point[2];
		// M = 3X² + a·Z⁴, S = 4X·Y², T = 8Y⁴; X3 = M² − 2S, Y3 = M·(S − X3) − T, Z3 = 2Y·Z.
		// Operands needed again later are passed as copies.
		final int[] z2 = context.square(context.copy(z));

		final int[] yz = context.multiply(z, y);
		final int[] z3 = context.twiceUpdate(yz);
		final int[] z4 = context.square(z2);
		final int[] aZ4 = context.multiply(z4, curveA);
		final int[] xx = context.square(context.copy(x));
		final int[] aZ4PlusXx = context.addUpdate(aZ4, xx);
		final int[] twiceXx = context.twiceUpdate(xx);
		final int[] m = context.addUpdate(aZ4PlusXx, twiceXx);
		final int[] y2 = context.twiceUpdate(y);
		final int[] yy = context.square(y2);
		final int[] yyyy = context.square(context.copy(yy));
		// Halving 16Y⁴ gives T = 8Y⁴.
		final int[] t = context.halfUpdate(yyyy);
		final int[] s = context.multiply(yy, x);
		final int[] mm = context.square(context.copy(m));
		final int[] mmMinusS = context.subtractUpdate(mm, s);
		final int[] x3 = context.subtractUpdate(mmMinusS, s);
		final int[] sMinusX3 = context.subtractUpdate(s, x3);
		final int[] mTerm = context.multiply(sMinusX3, m);
		final int[] y3 = context.subtractUpdate(mTerm, t);

		point[0] = x3;
		point[1] = y3;
		point[2] = z3;
		return point;
	}

	// a == -3
	private int[][] doubleMinus3(int[][] point) {
		final int[] x = point[0];
		final int[] y = point[1];
		final int[] z = point[2];
		final int[] zZ = context.square(context.copy(z));

		// 3·(X − Z²)·(X + Z²) = 3X² − 3Z⁴, which is M = 3X² + a·Z⁴ for a = −3.
		final int[] xMinusZz = context.subtractUpdate(context.copy(x), zZ);
		final int[] xPlusZz = context.addUpdate(zZ, x);
		final int[] product = context.multiply(xMinusZz, xPlusZz);
		final int[] m = context.addUpdate(product, context.twiceUpdate(context.copy(product)));

		final int[] y2 = context.twiceUpdate(y);
		final int[] z3 = context.multiply(z, y2);
		final int[] yY = context.square(y2);
		final int[] s = context.multiply(x, yY);
		final int[] yYyY = context.square(yY);
		final int[] t = context.halfUpdate(yYyY);
		final int[] mm = context.square(context.copy(m));
		final int[] twiceS = context.twiceUpdate(context.copy(s));
		final int[] x3 = context.subtractUpdate(mm, twiceS);
		final int[] sMinusX3 = context.subtractUpdate(s, x3);
		final int[] mTerm = context.multiply(sMinusX3, m);
		final int[] y3 = context.subtractUpdate(mTerm, t);

		point[0] = x3;
		point[1] = y3;
		point[2] = z3;
		return point;
	}

	/**
	 * Support class for pre-computation tables of elliptic curve point.
	 */
	static final class PrecomputeTable {
		// Precomputed points
		private int[][][] table;
		// Size of window, that used to precomputations
		private int width;
		// Is it temporary (and it can be extended in the future), or
		// completed precomputed table
		private boolean temporary;

		/**
		 * PrecomputeTable constructor; the table always starts as temporary
		 * @param table array of pre-computated points
		 * @param width size of sliding window for pre-computations
		 * @param temporary is table temporary or full-computed
		 */
		PrecomputeTable(int[][][] table, int width, boolean temporary){
			this.table = table;
			this.width = width;
			this.temporary = true;
		}
	}
}
