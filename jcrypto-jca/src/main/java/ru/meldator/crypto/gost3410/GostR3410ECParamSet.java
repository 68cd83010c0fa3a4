package ru.meldator.crypto.gost3410;

import java.math.BigInteger;
import java.security.spec.ECPoint;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.ViPNetParamSet;
import ru.meldator.crypto.util.ModularContext;
import ru.meldator.crypto.util.ProjectivePoint;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Набор параметров ГОСТ Р 34.10: кривая y² = x³ + ax + b (mod p) с m точками и базовая точка P = (x, y) порядка q.
 */
@ExcludeObfuscation
public abstract class GostR3410ECParamSet extends ViPNetParamSet {
    /**
     * Arithmetic mod p (coordinates) and mod q (scalars, key parts).
     */
    final ModularContext pc, qc;
    /**
     * a and b in the Montgomery form of pc.
     */
    final int[] miA, miB;
    /**
     * True when a = -3 (mod p), which allows the faster doubling.
     */
    final boolean aIsMinus3;
    private final int length;
    private final BigInteger p, a, b, q, mDivQ;
    /**
     * One point per set, so its precomputed table is built once and shared.
     */
    private final ProjectivePoint fastPointP;

    GostR3410ECParamSet(String name, ObjectIdentifier identifier, int length,
                        BigInteger p, BigInteger m, BigInteger q,
                        BigInteger a, BigInteger b,
                        BigInteger x, BigInteger y) {
        super(name, identifier);
        this.length = length;
        this.p = p;
        this.a = a;
        this.b = b;
        this.q = q;
        this.mDivQ = m.divide(q);
        pc = new ModularContext(p);
        qc = new ModularContext(q);
        int[][] ab = pc.wrap(new BigInteger[]{a, b});
        miA = ab[0];
        miB = ab[1];
        aIsMinus3 = a.add(BigInteger.valueOf(3)).mod(p).signum() == 0;
        fastPointP = new ProjectivePoint(pc, new ECPoint(x, y), miA, miB, aIsMinus3);
    }

    /**
     * @return Длина параметров в битах (256 или 512).
     */
    public final int getLength() {
        return length;
    }

    /**
     * @return Порядок q базовой точки.
     */
    public final BigInteger getQ() {
        return q;
    }

    /**
     * @return Кофактор m / q.
     */
    public final BigInteger getMDivQ() {
        return mDivQ;
    }

    public final ProjectivePoint getFastPointP() {
        return fastPointP;
    }

    /**
     * Whether Q is a finite point of this curve with coordinates in [0, p).
     */
    final boolean contains(ECPoint Q) {
        BigInteger x = Q.getAffineX(), y = Q.getAffineY();
        return x != null && x.signum() >= 0 && x.compareTo(p) < 0 && y.signum() >= 0 && y.compareTo(p) < 0
                && y.multiply(y).subtract(x.multiply(x).add(a).multiply(x)).subtract(b).mod(p).signum() == 0;
    }
}
