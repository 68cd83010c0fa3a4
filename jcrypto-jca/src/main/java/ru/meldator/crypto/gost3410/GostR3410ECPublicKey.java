package ru.meldator.crypto.gost3410;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.ECPoint;
import java.util.Arrays;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.crypto.ViPNetKey;
import ru.meldator.crypto.util.ModularContext;
import ru.meldator.crypto.util.ProjectivePoint;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Открытый ключ ГОСТ Р 34.10: точка Q = d·P.
 */
@ExcludeObfuscation
public abstract class GostR3410ECPublicKey<PS extends GostR3410ECParamSet> extends ViPNetKey implements PublicKey {

    final PS paramSet;

    private final ECPoint pointQ;

    private final ProjectivePoint fastPointQ;

    /**
     * Q must be a finite point of the paramSet curve; encoded keys arrive here unchecked.
     */
    GostR3410ECPublicKey(String algorithm, ObjectIdentifier identifier, boolean ephemeral, PS paramSet, ECPoint Q) {
        super(algorithm, identifier, ephemeral);
        if (paramSet == null) {
            throw new IllegalArgumentException("{paramSet} is null");
        }
        if (Q == null || !paramSet.contains(Q)) {
            throw new IllegalArgumentException("{Q} is not a point of the curve");
        }
        this.paramSet = paramSet;
        this.pointQ = Q;
        this.fastPointQ = new ProjectivePoint(paramSet.pc, Q, paramSet.miA, paramSet.miB, paramSet.aIsMinus3);
    }

    GostR3410ECPublicKey(String algorithm, ObjectIdentifier identifier, boolean ephemeral, PS paramSet, ProjectivePoint Q) {
        super(algorithm, identifier, ephemeral);
        if (paramSet == null) {
            throw new IllegalArgumentException("{paramSet} is null");
        }
        this.paramSet = paramSet;
        this.pointQ = Q.getPoint();
        this.fastPointQ = Q;
    }

    /**
     * @return Набор параметров алгоритма ГОСТ Р 34.10.
     */
    public final PS getParamSet() {
        return paramSet;
    }

    /**
     * @return Точка Q в аффинных координатах.
     */
    public final ECPoint getPointQ() {
        return pointQ;
    }

    final ProjectivePoint getFastPointQ() {
        return fastPointQ;
    }

    /**
     * Проверяет подпись по ГОСТ Р 34.10.
     * @param digest    Хеш сообщения в little endian формате.
     * @param signature Подпись: s, затем r, каждое длиной в половину длины параметров, big endian.
     * @param offset    Смещение подписи в буфере.
     * @return true, если подпись верна.
     */
    public final boolean verify(byte[] digest, byte[] signature, int offset) throws SignatureException {
        checkDisposed();
        int half = paramSet.getLength() / 8;
        BigInteger q = paramSet.getQ();
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, offset, offset + half));
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(signature, offset + half, offset + 2 * half));
        if (r.signum() == 0 || r.compareTo(q) >= 0 || s.signum() == 0 || s.compareTo(q) >= 0) {
            return false;
        }
        BigInteger e = ByteOrder.LittleEndian.bytesToBigInteger(digest, 0, digest.length).mod(q);
        if (e.signum() == 0) {
            e = BigInteger.ONE;
        }
        // C = z1·P + z2·Q with z1 = s/e, z2 = -r/e (mod q); the signature holds when x_C = r (mod q).
        BigInteger v = e.modInverse(q);
        ModularContext pc = paramSet.pc;
        ProjectivePoint P = paramSet.getFastPointP();
        int[][] C = P.add(P.multiplyWnaf(pc.fromBigInteger(s.multiply(v).mod(q))),
                fastPointQ.multiplyWnaf(pc.fromBigInteger(q.subtract(r).multiply(v).mod(q))));
        return !pc.isZero(C[2]) && pc.unwrap(P.normalize(C)[0]).mod(q).equals(r);
    }

    @Override
    protected void disposeInternal() {
        // A public key holds nothing secret.
    }
}
