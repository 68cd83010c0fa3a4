/*
 * Converts GOST R 34.10-2001 public keys to and from the X.509 SubjectPublicKeyInfo encoding.
 * fromEncoded decodes the outer structure, checks the algorithm identifier and its parameters,
 * then reads the point from a 64-byte field: X in the first 32 bytes and Y in the next 32, each
 * through ByteOrder.LittleEndian. getEncoded writes that same layout and the one parameter
 * combination fromEncoded demands (the key's param set, the fixed digest param set, no cipher
 * param set), so its output passes those checks on decoding. The two constructors take the point
 * in affine or projective form.
 */
package ru.meldator.crypto.gost3410;

import java.io.IOException;
import java.security.spec.ECPoint;
import java.security.spec.InvalidKeySpecException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1;
import ru.meldator.asn1.gost.GostR341001PublicKeyParameters;
import ru.meldator.asn1.x509.AlgorithmIdentifier;
import ru.meldator.asn1.x509.SubjectPublicKeyInfo;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.crypto.util.ProjectivePoint;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.ObjectIdentifier;

@ExcludeObfuscation
public final class GostR341001PublicKey extends GostR3410ECPublicKey<GostR341001ParamSet> {

    static GostR341001PublicKey fromEncoded(String algorithmName, ObjectIdentifier algorithmIdentifier,
                                            boolean ephemeral, byte[] encoded)
        throws InvalidKeySpecException {

        try {

            SubjectPublicKeyInfo info = Asn1.decode(encoded, SubjectPublicKeyInfo.class);
            AlgorithmIdentifier algorithm = info.getAlgorithm();
            // The caller fixes the expected identifier; a key encoded under any other identifier,
            // even another GOST one, is rejected rather than converted.
            if (!algorithmIdentifier.equals(algorithm.getIdentifier())) {
                throw new InvalidKeySpecException(String.format("unsupported key algorithm %s",
                                                                algorithm.getIdentifier()));
            }

            byte[] parameters = algorithm.getParameters();
            // Parameters are mandatory here because the curve is known only from the param set
            // they carry.
            if (parameters == null) {
                throw new InvalidKeySpecException("key algorithm parameters missing");
            }

            GostR341001PublicKeyParameters decodedParameters =
                Asn1.decode(parameters, GostR341001PublicKeyParameters.class);

            // tryValueOf returns null for an identifier with no matching 2001 param set, and that
            // null is turned into a checked exception.
            GostR341001ParamSet paramSetValue =
                GostR341001ParamSet.tryValueOf(decodedParameters.getPublicKeyParamSet());
            if (paramSetValue == null) {
                throw new InvalidKeySpecException(String.format("key parameters specify unsupported signature " +
                                                                "param set %s",
                                                                decodedParameters.getPublicKeyParamSet()));
            }

            // Only this one digest param set is accepted; getEncoded writes the same value.
            if (!GOSTObjectIdentifiers.id_GostR3411_94_CryptoProParamSet.equals(decodedParameters.getDigestParamSet())) {
                throw new InvalidKeySpecException(String.format("key parameters specify unexpected digest param " +
                                                                "set %s",
                                                                decodedParameters.getDigestParamSet()));
            }
            // A cipher param set must be absent; getEncoded never writes one.
            if (null != decodedParameters.getEncryptionParamSet()) {
                throw new InvalidKeySpecException(String.format("key parameters specify unexpected cipher param " +
                                                                "set %s", decodedParameters.getEncryptionParamSet()));
            }

            // The subject key bits hold their own ASN.1 encoding, decoded separately to reach the
            // raw point bytes.
            ru.meldator.asn1.gost.GostR341001PublicKey asn1Key =
                Asn1.decode(info.getKey(), ru.meldator.asn1.gost.GostR341001PublicKey.class);

            byte[] keyBytes = asn1Key.getKey();
            // Bytes 0-31 give X and bytes 32-63 give Y, the reverse of the packing in getEncoded.
            ECPoint keyPoint = new ECPoint(ByteOrder.LittleEndian.bytesToBigInteger(keyBytes, 0, 32),
                                           ByteOrder.LittleEndian.bytesToBigInteger(keyBytes, 32, 32));
            return new GostR341001PublicKey(algorithmName, algorithmIdentifier, ephemeral, paramSetValue, keyPoint);

        } catch (IOException e) {
            // Any ASN.1 decoding failure surfaces as InvalidKeySpecException, so callers handle a
            // single exception type.
            throw new InvalidKeySpecException(e);
        }
    }

    GostR341001PublicKey(String algorithmName, ObjectIdentifier algorithmIdentifier, boolean ephemeral,
                         GostR341001ParamSet paramSet, ECPoint Q) {
        super(algorithmName, algorithmIdentifier, ephemeral, paramSet, Q);
    }

    GostR341001PublicKey(String algorithmName, ObjectIdentifier algorithmIdentifier, boolean ephemeral,
                         GostR341001ParamSet paramSet, ProjectivePoint Q) {
        super(algorithmName, algorithmIdentifier, ephemeral, paramSet, Q);
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {

        checkDisposed();
        // Coordinates are packed X then Y, 32 bytes each in little-endian order, matching what
        // fromEncoded reads back.
        byte[] asn1EncodedKey = new byte[64];
        ByteOrder.LittleEndian.bigIntegerToBytes(getPointQ().getAffineX(), asn1EncodedKey, 0, 32);
        ByteOrder.LittleEndian.bigIntegerToBytes(getPointQ().getAffineY(), asn1EncodedKey, 32, 32);
        try {
            // The parameters and the key are each ASN.1-encoded on their own and embedded as byte
            // strings inside the outer SubjectPublicKeyInfo.
            return Asn1.encode(new SubjectPublicKeyInfo(
                                   new AlgorithmIdentifier(getAlgorithmIdentifier(),
                                                           Asn1.encode(new GostR341001PublicKeyParameters(
                                                                           getParamSet().getIdentifier(),
                                                                           GOSTObjectIdentifiers.id_GostR3411_94_CryptoProParamSet))),
                                   Asn1.encode(new ru.meldator.asn1.gost.GostR341001PublicKey(asn1EncodedKey))));
        } catch (IOException e) {
            // won't happen
            throw new AssertionError(e);
        }
    }

}
