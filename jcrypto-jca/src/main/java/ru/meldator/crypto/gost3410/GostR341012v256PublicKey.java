/*
 * Represents a 256-bit GOST R 34.10-2012 public key and converts it to and from an X.509
 * SubjectPublicKeyInfo encoding. fromEncoded decodes the outer structure, validates the algorithm
 * identifier and the GOST key parameters, resolves the param set through
 * GostR341012v256ParamSet.tryValueOf and reads the point from a 64-byte little-endian block.
 * getEncoded writes the same layout and always names id_tc26_gost3411_12_256 as the digest param
 * set.
 */
package ru.meldator.crypto.gost3410;

import java.io.IOException;
import java.security.spec.ECPoint;
import java.security.spec.InvalidKeySpecException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1;
import ru.meldator.asn1.gost.GostR341012v256PublicKeyParameters;
import ru.meldator.asn1.x509.AlgorithmIdentifier;
import ru.meldator.asn1.x509.SubjectPublicKeyInfo;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.crypto.util.ProjectivePoint;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.oid.TK26ObjectIdentifiers;

@ExcludeObfuscation
public final class GostR341012v256PublicKey extends GostR3410ECPublicKey<GostR341012v256ParamSet>
{
    static GostR341012v256PublicKey fromEncoded(
        String algorithmName,
        ObjectIdentifier algorithmIdentifier,
        boolean ephemeral,
        byte[] encoded)
        throws InvalidKeySpecException
    {
        try
        {
            SubjectPublicKeyInfo keyInfo = Asn1.decode(encoded, SubjectPublicKeyInfo.class);
            AlgorithmIdentifier algorithm = keyInfo.getAlgorithm();
            // The outer algorithm identifier must equal the one the caller expects; any other
            // value is rejected instead of being decoded with these parameters.
            if (!algorithmIdentifier.equals(algorithm.getIdentifier()))
                throw new InvalidKeySpecException(String.format(
                    "unsupported key algorithm %s", algorithm.getIdentifier()));

            byte[] paramBytes = algorithm.getParameters();
            if (paramBytes == null)
                throw new InvalidKeySpecException("key algorithm parameters missing");

            GostR341012v256PublicKeyParameters keyParameters =
                Asn1.decode(paramBytes, GostR341012v256PublicKeyParameters.class);
            GostR341012v256ParamSet paramSet = GostR341012v256ParamSet.tryValueOf(keyParameters.getPublicKeyParamSet());
            if (paramSet == null)
                throw new InvalidKeySpecException(String.format(
                    "key parameters specify unsupported signature param set %s",
                    keyParameters.getPublicKeyParamSet()));
            // A missing digest param set is accepted; a present one must be
            // id_tc26_gost3411_12_256, the same value that getEncoded writes.
            if (keyParameters.getDigestParamSet() != null &&
                !TK26ObjectIdentifiers.id_tc26_gost3411_12_256.equals(keyParameters.getDigestParamSet()))
                throw new InvalidKeySpecException(String.format(
                    "key parameters specify unexpected digest param set %s",
                    keyParameters.getDigestParamSet()));
            if (keyParameters.getEncryptionParamSet() != null)
                throw new InvalidKeySpecException(String.format(
                    "key parameters specify unexpected cipher param set %s",
                    keyParameters.getEncryptionParamSet()));

            byte[] keyBytes = Asn1
                .decode(keyInfo.getKey(), ru.meldator.asn1.gost.GostR341012v256PublicKey.class)
                .getKey();

            // The key block holds x in bytes 0 to 31 and y in bytes 32 to 63, each little-endian.
            // For example, a block whose byte 0 is 0x01 and whose bytes 1 to 31 are zero gives x =
            // 1.
            return new GostR341012v256PublicKey(
                algorithmName,
                algorithmIdentifier,
                ephemeral,
                paramSet,
                new ECPoint(ByteOrder.LittleEndian.bytesToBigInteger(keyBytes, 0, 32),
                    ByteOrder.LittleEndian.bytesToBigInteger(keyBytes, 32, 32)));
        }
        catch (IOException e)
        {
            // Decoding failures arrive as IOException and are wrapped, so callers only have to
            // handle InvalidKeySpecException.
            throw new InvalidKeySpecException(e);
        }
    }

    GostR341012v256PublicKey(
        String algorithmName,
        ObjectIdentifier algorithmIdentifier,
        boolean ephemeral,
        GostR341012v256ParamSet paramSet,
        ECPoint pointQ)
    {
        super(algorithmName, algorithmIdentifier, ephemeral, paramSet, pointQ);
    }

    GostR341012v256PublicKey(String algorithmName, ObjectIdentifier algorithmIdentifier, boolean ephemeral, GostR341012v256ParamSet paramSet, ProjectivePoint fastPointQ)
    {
        super(algorithmName, algorithmIdentifier, ephemeral, paramSet, fastPointQ);
    }

    @Override
    public final String getFormat()
    {
        return "X.509";
    }

    @Override
    public final byte[] getEncoded()
    {
        checkDisposed();

        // Mirrors fromEncoded: 32 little-endian bytes of x followed by 32 of y, so a point written
        // here reads back to the same coordinates.
        byte[] bytes = new byte[64];

        ByteOrder.LittleEndian.bigIntegerToBytes(getPointQ().getAffineX(), bytes, 0, 32);
        ByteOrder.LittleEndian.bigIntegerToBytes(getPointQ().getAffineY(), bytes, 32, 32);

        try
        {
            return Asn1.encode(new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(getAlgorithmIdentifier(),
                    Asn1.encode(new GostR341012v256PublicKeyParameters(
                        getParamSet().getIdentifier(),
                        TK26ObjectIdentifiers.id_tc26_gost3411_12_256))),
                Asn1.encode(new ru.meldator.asn1.gost.GostR341012v256PublicKey(bytes))));
        }
        catch (IOException e)
        {
            // java.security.Key.getEncoded declares no checked exceptions, so a failure to encode
            // these in-memory values is raised as an AssertionError and not rethrown as an
            // IOException.
            throw new AssertionError(e);
        }
    }
}
