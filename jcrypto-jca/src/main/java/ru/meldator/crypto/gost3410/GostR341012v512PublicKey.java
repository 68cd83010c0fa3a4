package ru.meldator.crypto.gost3410;

import java.io.IOException;
import java.security.spec.ECPoint;
import java.security.spec.InvalidKeySpecException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1;
import ru.meldator.asn1.gost.GostR341012v512PublicKeyParameters;
import ru.meldator.asn1.x509.AlgorithmIdentifier;
import ru.meldator.asn1.x509.SubjectPublicKeyInfo;
import ru.meldator.common.util.ByteOrder;
import ru.meldator.crypto.util.ProjectivePoint;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.oid.TK26ObjectIdentifiers;

/**
 * Класс, реализующий открытый ключ алгоритма {@code GOST3410-2012-512}
 *
 */
@ExcludeObfuscation
public final class GostR341012v512PublicKey extends GostR3410ECPublicKey<GostR341012v512ParamSet> {

    /**
     * Преобразует ключ в кодированном формате X.509 SPKI в сконфигурированную инициализированную инстанцию
     * {@link GostR341012v512PublicKey}. Кроме значения открытого ключа, ключ в кодированном формате включает
     * информацию о наборе параметров с которыми этот ключ может быть использован для проверки подписи.
     *
     * @param algorithmName       наименование класса ключей, сконфигурированного инициализируемым экземпляром
     * @param algorithmIdentifier идентификатор класса ключей, сконфигурированного инициализируемым экземпляром
     * @param ephemeral           {@code true} для инициализации нестойкого ключа
     * @param encoded             кодированное представление ключа, в соответствии с X.509 SPKI
     * @return сконфигурированный инициализированный инстанс открытого ключа
     * @throws InvalidKeySpecException ошибка разбора кодированного представления ключа
     */
    static GostR341012v512PublicKey fromEncoded(
            final String algorithmName, final ObjectIdentifier algorithmIdentifier,
            final boolean ephemeral, final byte[] encoded
    ) throws InvalidKeySpecException {
        // Every parsing failure below, whether ASN.1 decoding or a content check, is reported as
        // InvalidKeySpecException, so callers see a single exception type.
        final SubjectPublicKeyInfo keyInfo;
        try {
            // Декодируем переданный в кодированном виде ключ:
            keyInfo = Asn1.decode(encoded, SubjectPublicKeyInfo.class);
        } catch (IOException e) {
            // Ошибка разбора кода:
            throw new InvalidKeySpecException(e);
        }
        // The key's algorithm identifier must equal the one this instance is configured with
        // exactly; a key for any other algorithm is rejected here, before its parameters are read.
        final AlgorithmIdentifier algorithm = keyInfo.getAlgorithm();
        // Проверяем соответствие идентификатора алгоритма:
        if (!algorithmIdentifier.equals(algorithm.getIdentifier())) {
            // Идентификатор алгоритма говорит о том, что неизвестно как использовать такой ключ:
            throw new InvalidKeySpecException(String.format("unsupported key algorithm %s", algorithm.getIdentifier()));
        }
        // Из идентификатора алгоритма ключа можно извлечь AlgorithmParameters, из которых можно
        // извлечь набор параметров ключа.
        final byte[] parameters = algorithm.getParameters();
        // Absent parameters give null, and without them no parameter set can be chosen.
        if (parameters == null) {
            // Без них мы не можем выбрать интересующую нас параметризацию ключа:
            throw new InvalidKeySpecException("key algorithm parameters missing");
        }
        final GostR341012v512PublicKeyParameters paramsSpec;
        try {
            // Декодируем параметры алгоритма:
            paramsSpec = Asn1.decode(parameters, GostR341012v512PublicKeyParameters.class);
        } catch (IOException e) {
            // Ошибка разбора кода:
            throw new InvalidKeySpecException(e);
        }

        // Из идентификатора набора параметров можно понять как он раскодируется:
        final GostR341012v512ParamSet paramSet;

        // tryValueOf yields null for a parameter set identifier it does not know, which makes the
        // key unusable.
        if ((paramSet = GostR341012v512ParamSet.tryValueOf(paramsSpec.getPublicKeyParamSet())) == null) {
            throw new InvalidKeySpecException(String.format(
                    "key parameters specify unsupported signature param set %s", paramsSpec.getPublicKeyParamSet()));
        }

        // Проверяем корректность AlgorithmParameters: если указан параметрический набор хеш функции, то
        // он должен быть корректен для GOST34112012v512:
        if (paramsSpec.getDigestParamSet() != null &&
                !TK26ObjectIdentifiers.id_tc26_gost3411_12_512.equals(paramsSpec.getDigestParamSet())) {
            // The digest parameter set is optional. When it is absent the key is accepted, and
            // when it is present it must be the 512-bit GOST R 34.11-2012 hash.
            throw new InvalidKeySpecException(String.format(
                    "key parameters specify unexpected digest param set %s", paramsSpec.getDigestParamSet()));
        }

        // Набор параметров шифрования для ключа подписи указываться не должен:
        if (paramsSpec.getEncryptionParamSet() != null) {
            throw new InvalidKeySpecException(String.format(
                    "key parameters specify unexpected cipher param set %s", paramsSpec.getEncryptionParamSet()));
        }

        final ru.meldator.asn1.gost.GostR341012v512PublicKey gostKey;
        try {
            // Получен кодированный ключ для алгоритма GOST34102012v512, декодируем:
            gostKey = Asn1.decode(keyInfo.getKey(),
                    ru.meldator.asn1.gost.GostR341012v512PublicKey.class);
        } catch (IOException e) {
            throw new InvalidKeySpecException(e);
        }

        // The key value holds two 64-byte little-endian numbers: X in bytes 0..63 and Y in bytes
        // 64..127. This is the same layout getEncoded writes.
        final byte[] keyBytes = gostKey.getKey();
        return new GostR341012v512PublicKey(algorithmName, algorithmIdentifier, ephemeral, paramSet,
            new ECPoint(
                ByteOrder.LittleEndian.bytesToBigInteger(keyBytes, 0, 64),
                ByteOrder.LittleEndian.bytesToBigInteger(keyBytes, 64, 64)
            )
        );
    }

    /**
     * Builds the key from an affine point; the constructor below takes a projective point instead.
     */
    GostR341012v512PublicKey(
            final String algorithmName, final ObjectIdentifier algorithmIdentifier,
            final boolean ephemeral, final GostR341012v512ParamSet paramSet, final ECPoint pointQ
    ) {
        super(algorithmName, algorithmIdentifier, ephemeral, paramSet, pointQ);
    }

    GostR341012v512PublicKey(
            final String algorithmName, final ObjectIdentifier algorithmIdentifier,
            final boolean ephemeral, final GostR341012v512ParamSet paramSet, final ProjectivePoint fastPointQ
    ) {
        super(algorithmName, algorithmIdentifier, ephemeral, paramSet, fastPointQ);
    }

    @Override
    public final String getFormat() {
        // Кодирование ключа согласно спецификации X.509 (SPKI):
        return "X.509";
    }

    @Override
    public final byte[] getEncoded() {
        checkDisposed();

        // 128 bytes hold two 64-byte coordinates, X first and then Y.
        final byte[] encoded = new byte[128];

        // Little-endian order and these offsets must stay in step with fromEncoded, so that an
        // encoded key decodes back to the same point.
        ByteOrder.LittleEndian.bigIntegerToBytes(getPointQ().getAffineX(), encoded, 0, 64);
        ByteOrder.LittleEndian.bigIntegerToBytes(getPointQ().getAffineY(), encoded, 64, 64);

        try {
            // The output always names the 512-bit digest parameter set and never an encryption
            // set, so it passes the checks in fromEncoded.
            return Asn1.encode(new SubjectPublicKeyInfo(new AlgorithmIdentifier(
                    getAlgorithmIdentifier(),
                    Asn1.encode(new GostR341012v512PublicKeyParameters(
                            getParamSet().getIdentifier(),  // параметрический набор ключа
                            TK26ObjectIdentifiers.id_tc26_gost3411_12_512   // хэш функция
                    ))),
                    Asn1.encode(new ru.meldator.asn1.gost.GostR341012v512PublicKey(encoded))
            ));
        } catch (IOException e) {
            // Не удалось закодировать созданную нами структуру:
            throw new AssertionError(e);
        }
    }

}
