/*
 * A KeyStoreSpi that holds at most one GOST 28147-89 secret key under the alias "key" and converts
 * it to and from a packed ASN.1 key-transport blob. engineStore derives a shared secret with
 * KeyAgreement from a sender private key, the receiver public key and a UKM, wraps the stored key
 * with the GOST 28147-89 cipher, and encodes the encrypted key, MAC, cipher parameter-set OID,
 * sender public key and UKM. If no sender key is given, an ephemeral pair is generated through
 * generateKeyPair. engineLoad parses that blob, takes the sender public key from it or tries
 * caller-supplied candidates, and unwraps with the receiver's private key into the map. The nested
 * subclasses fix the agreement algorithm, cipher parameter set, key classes and key generation for
 * each GOST R 34.10 variant.
 */
package ru.meldator.crypto.keys.keyTransport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tag;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.asn1.x509.AlgorithmIdentifier;
import ru.meldator.crypto.gost28147.Gost28147CipherParameterSpec;
import ru.meldator.crypto.gost28147.Gost28147ParamSet;
import ru.meldator.crypto.gost3410.GostR341001KeyPairGeneratorParameterSpec;
import ru.meldator.crypto.gost3410.GostR341001ParamSet;
import ru.meldator.crypto.gost3410.GostR341001PrivateKey;
import ru.meldator.crypto.gost3410.GostR341001PublicKey;
import ru.meldator.crypto.gost3410.GostR341012v256KeyPairGeneratorParameterSpec;
import ru.meldator.crypto.gost3410.GostR341012v256ParamSet;
import ru.meldator.crypto.gost3410.GostR341012v256PrivateKey;
import ru.meldator.crypto.gost3410.GostR341012v256PublicKey;
import ru.meldator.crypto.gost3410.GostR341012v512KeyPairGeneratorParameterSpec;
import ru.meldator.crypto.gost3410.GostR341012v512ParamSet;
import ru.meldator.crypto.gost3410.GostR341012v512PrivateKey;
import ru.meldator.crypto.gost3410.GostR341012v512PublicKey;
import ru.meldator.crypto.gost3410.GostR3410ECParamSet;
import ru.meldator.crypto.gost3410.GostR3410ECPrivateKey;
import ru.meldator.crypto.gost3410.GostR3410ECPublicKey;
import ru.meldator.oid.ObjectIdentifier;

/**
 * <i>Вспомогательный модуль для работы с {@link KeyStore}</i> <br/>
 * <br/>
 * Предоставляет методы для "упаковки" симметричного ключа
 * ({@link SecretKey}) в бинарное представление ключевой информации и обратно.<br/>
 * <br/>
 * <i>Ключи шифрования</i> - симметричные {@link SecretKey}, передаваемые между
 * отправителем и получателем в упакованном виде.
 * <br/>
 */
@ExcludeObfuscation
public abstract class Gost28147KeyTransportSpi<T extends GostR3410ECParamSet> extends KeyStoreSpi {

    /**
     * Entries are only ever put under "key", by engineSetKeyEntry, which rejects other aliases,
     * and by engineLoad, so the map has zero or one entry.
     */
    private final Map<String, SecretKey> aliasKeyMap = new HashMap<>();
    /**
     * JCA KeyAgreement name used both when packing and when unwrapping, so both sides derive the
     * secret with the same algorithm.
     */
    private final String keyAgreementAlgorithm;
    /**
     * Used only when packing: its OID is written into the blob and it configures the wrap cipher.
     * Unwrapping uses the OID read from the blob instead.
     */
    private final Gost28147ParamSet cipherParamSet;
    /**
     * Checked against the user private key in engineLoad; publicKeyClass is checked against the
     * receiver key in engineStore.
     */
    private final Class<? extends GostR3410ECPrivateKey<T>> privateKeyClass;
    private final Class<? extends GostR3410ECPublicKey<T>> publicKeyClass;

    /**
     * @param keyAgreementAlgorithm Имя алгоритма формирования общего секрета
     * @param cipherParamSet        Набор параметров шифрования по ГОСТ 28147
     * @param privateKeyClass       Класс приватного ключа
     * @param publicKeyClass        Класс публичного ключа
     */
    public Gost28147KeyTransportSpi(String keyAgreementAlgorithm,
                                         Gost28147ParamSet cipherParamSet,
                                         Class<? extends GostR3410ECPrivateKey<T>> privateKeyClass,
                                         Class<? extends GostR3410ECPublicKey<T>> publicKeyClass) {
        this.keyAgreementAlgorithm = keyAgreementAlgorithm;
        this.cipherParamSet = cipherParamSet;
        this.privateKeyClass = privateKeyClass;
        this.publicKeyClass = publicKeyClass;
    }

    /**
     * Plain map lookup: returns null when nothing is stored under the alias, and pw is not
     * consulted.
     */
    @Override
    public Key engineGetKey(String alias, char[] pw) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        return this.aliasKeyMap.get(alias);
    }

    /**
     * The store keeps no certificates or creation dates, so these entry points throw
     * UnsupportedOperationException.
     */
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        throw new UnsupportedOperationException();
    }

    /**
     * Accepts only alias "key" and a SecretKey, failing with IllegalArgumentException rather than
     * KeyStoreException. A second call replaces the stored key, and pw and chain are ignored.
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) throws KeyStoreException {
        if (!"key".equals(alias)) {
            throw new IllegalArgumentException("alias should be \"key\"");
        }
        if (!(key instanceof SecretKey)) {
            throw new IllegalArgumentException("key should be SecretKey");
        }
        this.aliasKeyMap.put(alias, (SecretKey) key);
    }

    /**
     * Raw-byte key entries, certificate entries and deletion are not supported.
     */
    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new UnsupportedOperationException();
    }

    /**
     * Copies the alias set into a Vector so the returned enumeration is not affected by later map
     * changes.
     */
    @Override
    public Enumeration<String> engineAliases() {
        return new Vector<>(this.aliasKeyMap.keySet()).elements();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return this.aliasKeyMap.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return this.aliasKeyMap.size();
    }

    /**
     * Every entry is a key entry, so this is the same check as engineContainsAlias.
     */
    @Override
    public boolean engineIsKeyEntry(String alias) {
        return this.aliasKeyMap.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        throw new UnsupportedOperationException();
    }

    /** <i>Вычленение ключа</i> из упакованного бинарного представления. <br/>
     * <br/>
     * Производится считывание упакованного представления и инициализация KeyStore для выполнения {@link KeyStore#getKey(String, char[])}.<br/> 
     * 
     * @param param Параметры для загрузки ключа {@link Gost28147KeyTransportLoadParameter}
     * @throws IOException              Не удалось считать данные для сборки ключа.
     * @throws IllegalArgumentException Неверный тип аргумента или если null
     */
    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException, NoSuchAlgorithmException, CertificateException {
        // A null or foreign parameter fails the instanceof test and ends in the
        // IllegalArgumentException below.
        if (param instanceof Gost28147KeyTransportLoadParameter){
            Gost28147KeyTransportLoadParameter parameter = (Gost28147KeyTransportLoadParameter) param;
            PrivateKey privateKey = parameter.getPrivateKey();
            // isInstance is false for null, so a missing private key is rejected here as well as a
            // key of another GOST variant.
            if(!privateKeyClass.isInstance(privateKey)){
                throw new IllegalArgumentException("Unsupported user private key!");
            }
            byte[] packedKey = parameter.getPackedKey();
            PublicKey[] senderPublicKeys = parameter.getSenderPublicKeys();
            // Any failure while parsing or unwrapping is rethrown as IOException. On success, the
            // unpacked key replaces whatever was stored under "key".
            try {
                SecretKey secretKey = unpackKey(packedKey, privateKey, senderPublicKeys);
                this.aliasKeyMap.put("key",secretKey);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }else {
            throw new IllegalArgumentException(
                    String.format("Wrong parameter type. Expected type: %s", Gost28147KeyTransportLoadParameter.class.getName())
            );
        }
    }

    @Override
    public void engineLoad(InputStream stream, char[] pw) throws IOException, NoSuchAlgorithmException, CertificateException {
        // A null stream is accepted as a no-op, so KeyStore.load(null, null) still initialises an
        // empty store; any real stream is refused.
        if (stream != null) throw new UnsupportedOperationException("Use engineLoad(Gost28147KeyTransportLoadParameter)");
    }

    @Override
    public void engineStore(OutputStream stream, char[] pw) {
        // Stream-based storing is unsupported; packing goes through
        // engineStore(LoadStoreParameter).
        throw new UnsupportedOperationException("Use engineStore(Gost28147KeyTransportStoreParameter)");
    }

    /**
     * <i>Упаковка</i> ключа шифрования в бинарное представление.<br/>
     * <br/>
     * Если в параметрах не задан приватный ключ отправителя, генерируется
     * случайная пара &lt;PrivateKey, PublicKey&gt; с набором параметров
     * ключа получателя.<br/>
     * Далее вырабатывается общий секрет с ключом получателя и UKM из параметров,
     * на котором шифруется ключ шифрования.
     * <br/>
     *
     * @param storeParameter	Параметры для упаковки ключа {@link Gost28147KeyTransportStoreParameter}
     * @throws IllegalArgumentException Неверный тип аргумента, если null
     *                                  или неподдерживаемый ключ получателя
     * @throws java.io.IOException Проблемы с генерацией секрета, обработкой UKM
     *                             либо сборкой упакованного представления
     */
    @Override
    public void engineStore(KeyStore.LoadStoreParameter storeParameter) throws IOException {
        // A null or foreign parameter falls to the IllegalArgumentException in the else branch.
        if(storeParameter instanceof Gost28147KeyTransportStoreParameter){
            PublicKey receiverPublicKey = ((Gost28147KeyTransportStoreParameter) storeParameter).getReceiverPublicKey();
            if(!publicKeyClass.isInstance(receiverPublicKey)){
                throw new IllegalArgumentException("Unsupported receiver public key!");
            }
            // The receiver's parameter set is needed only when an ephemeral sender pair must be
            // generated on the same curve as the receiver key.
            T receiverParamSet = ((GostR3410ECPublicKey<T>) receiverPublicKey).getParamSet();
            byte[] ukm = ((Gost28147KeyTransportStoreParameter) storeParameter).getUkm();
            PrivateKey privateKey = ((Gost28147KeyTransportStoreParameter) storeParameter).getPrivateKey();
            PublicKey publicKey = ((Gost28147KeyTransportStoreParameter) storeParameter).getPublicKey();
            // A pair is generated only when no sender private key is supplied, and then the
            // supplied public key is replaced too. Otherwise the supplied public key is embedded
            // in the blob as given.
            if(privateKey == null) {
                try {
                    KeyPair keyPair = generateKeyPair(receiverParamSet);
                    privateKey = keyPair.getPrivate();
                    publicKey = keyPair.getPublic();
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
            // The result is handed back through setPackedKey on the same parameter object. If no
            // key is stored, the wrap receives null and the failure surfaces as IOException.
            try {
                ((Gost28147KeyTransportStoreParameter) storeParameter).setPackedKey(packKey(ukm, this.aliasKeyMap.get("key"), privateKey, publicKey, receiverPublicKey));
            } catch (Exception e) {
                throw new IOException(e);
            }

        }else {
            throw new IllegalArgumentException(
                    String.format("Wrong parameter type. Expected type: %s", Gost28147KeyTransportStoreParameter.class.getName())
            );
        }
    }

    /**
     * Метод создания пары ключей.
     * @param paramSet набор параметров для создания ключей
     * @return пара ключей
     * @throws Exception при возникновении проблемы при создании пары ключей 
     */
    protected abstract KeyPair generateKeyPair(T paramSet) throws Exception;

    /**
     * Распаковка ключа
     * @param packedKey упакованные данные
     * @param userPrivateKey приватный ключ пользователя
     * @param senderPublicKeys при необходимости - публичные ключи отправителей
     * @return ключ шифрования
     * @throws Exception Проблемы с чтением данных или извлечением ключа
     */
    private SecretKey unpackKey(byte[] packedKey, PrivateKey userPrivateKey, PublicKey[] senderPublicKeys) throws Exception {
        // Expected layout: SEQUENCE { SEQUENCE { SEQUENCE { encrypted key, MAC }, [0] {
        // parameter-set OID, optional [0] sender public key, UKM } } }, as written by the
        // four-argument packKey.
        Asn1Reader reader1 = new Asn1Reader(new ByteArrayInputStream(packedKey));
        Asn1Reader reader2 = reader1.readConstructed(Asn1Tags.SEQUENCE_TAG);

        Asn1Reader reader3 = reader2.readConstructed(Asn1Tags.SEQUENCE_TAG);
        Asn1Reader keyReader = reader3.readConstructed(Asn1Tags.SEQUENCE_TAG);

        byte bodyKey[] = keyReader.readOctetString();

        byte mac[] = keyReader.readOctetString();
        keyReader.close();

        PublicKey senderPublicKey = null;
        ObjectIdentifier oid;
        byte[] ukm;

        // The [0] block holds the parameter-set OID used by unwrap, then the optional sender key,
        // then the UKM, in that order.
        Asn1Reader paramsReader = reader3.readConstructed(Asn1Tag.Type.CONTEXT, 0);
        try {
            oid = paramsReader.readObjectIdentifier();
            // A sender public key is present only when the next element carries context tag [0];
            // otherwise the caller's candidate keys are used.
            if(paramsReader.hasNext(Asn1Tag.Type.CONTEXT, 0)){
                byte[] senderPublicKeyBody = paramsReader.readElement();
                // контекстный тег [0] заменяется на тег SEQUENCE
                senderPublicKeyBody[0] = 0x30;
                // The algorithm OID comes from the SubjectPublicKeyInfo itself, so a KeyFactory
                // can be looked up by its dotted string.
                ObjectIdentifier keyAlgOID = getKeyAlgOID(senderPublicKeyBody);
                X509EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(senderPublicKeyBody);
                // Providers are tried in installed order, and the first that decodes the key wins.
                // Providers without the algorithm are skipped. Other errors are swallowed except
                // on the last provider, where they propagate. If no provider knows the OID,
                // senderPublicKey stays null and the candidate keys are used.
                Provider[] providers = Security.getProviders();
                for(int i = 0; i < providers.length; i++) {
                    try {
                        KeyFactory keyFactory = KeyFactory.getInstance(keyAlgOID.toString(), providers[i]);
                        senderPublicKey = keyFactory.generatePublic(encodedKeySpec);
                        break;
                    } catch (NoSuchAlgorithmException e) {
                        continue;
                    } catch (Exception e) {
                        if (i == providers.length -1) {
                            throw e;
                        }
                    }
                }
            }
            // The UKM is read after the optional key, matching the write order in the
            // four-argument packKey.
            ukm = paramsReader.readOctetString();
        } finally {
            paramsReader.close();
        }
        // A key embedded in the blob takes precedence. Otherwise each candidate is tried in turn,
        // the first that unwraps is returned, and the last candidate's failure is rethrown.
        if(senderPublicKey != null) {
            return unwrap(userPrivateKey, ukm, senderPublicKey, bodyKey, mac, oid);
        }else {
            for (int i = 0; i < senderPublicKeys.length; i++) {
                try {
                    return unwrap(userPrivateKey, ukm, senderPublicKeys[i], bodyKey, mac, oid);
                }catch (Exception e){
                    if(i == senderPublicKeys.length - 1){
                        throw e;
                    }
                }
            }
        }
        // Reached only when there is no embedded key and the candidate array is empty.
        throw new IllegalStateException("Unable to unwrap ke");
    }

    /**
     * Упаковка ключа
     * @param ukm UKM ключа
     * @param secretKey упаковываемый ключ
     * @param userPrivateKey приватный ключ пользователя
     * @param userPublicKey публичный ключ пользователя
     * @param receiverKey публичный ключ получателя
     * @return упакованные данные
     */
    private byte[] packKey(byte[] ukm, SecretKey secretKey, PrivateKey userPrivateKey, PublicKey userPublicKey, PublicKey receiverKey) throws Exception{
        // The UKM is the agreement's IvParameterSpec and also goes into the cipher parameters, so
        // the same UKM must be available when unwrapping.
        KeyAgreement keyAgreement = KeyAgreement.getInstance(keyAgreementAlgorithm);
        keyAgreement.init(userPrivateKey, new IvParameterSpec(ukm));
        keyAgreement.doPhase(receiverKey, true);
        SecretKey secret = keyAgreement.generateSecret("GOST28147-89");
        Cipher cipher = Cipher.getInstance("GOST28147-89/ECB/NoPadding");
        cipher.init(Cipher.WRAP_MODE, secret, new Gost28147CipherParameterSpec(cipherParamSet, ukm));
        byte wrapped[] = cipher.wrap(secretKey);
        // The wrap output is split as bytes 0–7 (8 bytes written as the blob's UKM), 8–39 (32-byte
        // encrypted key) and 40–43 (4-byte MAC), 44 bytes in all; unwrap concatenates them back in
        // that order. A shorter output makes arraycopy throw.
        byte[] wrappedUkm = new byte[8];
        System.arraycopy(wrapped, 0, wrappedUkm, 0, 8);
        byte[] encryptedKey = new byte[32];
        System.arraycopy(wrapped, 8, encryptedKey, 0, 32);
        byte[] mac = new byte[4];
        System.arraycopy(wrapped, 40, mac, 0, 4);
        // тег SEQUENCE открытого ключа заменяется на контекстный тег [0]
        byte[] userPublicKeyBody = userPublicKey.getEncoded();
        // Only the tag byte is changed and the length bytes stay as they are. unpackKey writes
        // 0x30 back before decoding the key as an X509EncodedKeySpec.
        userPublicKeyBody[0] = (byte)0xa0;
        return packKey(encryptedKey, mac, userPublicKeyBody, wrappedUkm);
    }

    /**
     * Кодирование упакованного ключа в ASN1
     * @param encryptedKeyBody зашифрованное тело ключа
     * @param bodyKeyMac MAC ключа
     * @param senderPublicKeyBody открытый ключ отправителя
     * @param ukm UKM
     * @return закодированный упакованный ключ
     */
    private byte[] packKey(byte[] encryptedKeyBody, byte[] bodyKeyMac, byte[] senderPublicKeyBody, byte ukm[]) throws Exception {
        // Builds the layout that unpackKey parses. The finally blocks close the outer writers even
        // if an inner write fails, while the inner writers are closed innermost first on the
        // normal path.
        ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
        Asn1Writer writer1=new Asn1Writer(outputStream);
        try {
            Asn1Writer writer2=writer1.writeConstructed(Asn1Tags.SEQUENCE_TAG);
            try {
                Asn1Writer writer3=writer2.writeConstructed(Asn1Tags.SEQUENCE_TAG);
                Asn1Writer keyWriter=writer3.writeConstructed(Asn1Tags.SEQUENCE_TAG);
                keyWriter.writeOctetString(encryptedKeyBody);
                keyWriter.writeOctetString(bodyKeyMac);
                keyWriter.close();
                // The sender key element is written as-is because it already carries the [0] tag;
                // its presence is what unpackKey tests with hasNext.
                Asn1Writer paramsWriter=writer3.writeConstructed(Asn1Tag.Type.CONTEXT,0);
                paramsWriter.writeObjectIdentifier(cipherParamSet.getIdentifier());
                paramsWriter.writeElement(senderPublicKeyBody);
                paramsWriter.writeOctetString(ukm);
                paramsWriter.close();
                writer3.close();
            } finally {
                writer2.close();
            }
        } finally {
            writer1.close();
        }
        return outputStream.toByteArray();
    }

    /**
     * Reads the SubjectPublicKeyInfo's leading AlgorithmIdentifier and skips the remaining
     * elements (the key bits), so the sequence is consumed before its reader is closed.
     */
    private ObjectIdentifier getKeyAlgOID(byte[] encodedPublicKey) throws Exception{
        Asn1Reader reader1=new Asn1Reader(new ByteArrayInputStream(encodedPublicKey));
        try {
            Asn1Reader reader2 = reader1.readConstructed(Asn1Tags.SEQUENCE_TAG);
            AlgorithmIdentifier algorithmIdentifier=new AlgorithmIdentifier(reader2);
            while (reader2.hasNext()){
                reader2.skipElement();
            }
            reader2.close();
            return algorithmIdentifier.getIdentifier();
        } finally {
            reader1.close();
        }
    }

    /**
     * d is the local private key and q the peer public key. The secret is derived as in packKey,
     * and the buffer is rebuilt as ukm, key, mac (8 + 32 + 4 = 44 bytes for a blob from packKey).
     * Exceptions propagate so unpackKey can move on to the next candidate.
     */
    private SecretKey unwrap(PrivateKey d, byte[] ukm, PublicKey q, byte[] key, byte[] mac, ObjectIdentifier identifier) throws Exception{
        KeyAgreement keyAgreement = KeyAgreement.getInstance(keyAgreementAlgorithm);
        keyAgreement.init(d, new IvParameterSpec(ukm));
        keyAgreement.doPhase(q, true);
        SecretKey secret = keyAgreement.generateSecret("GOST28147-89");
    
        byte wrapped[] = new byte[ukm.length + key.length + mac.length];
    
        System.arraycopy(ukm, 0, wrapped, 0, ukm.length);
        System.arraycopy(key, 0, wrapped, ukm.length, key.length);
        System.arraycopy(mac, 0, wrapped, ukm.length + key.length, mac.length);
    
        Cipher cipher = Cipher.getInstance("GOST28147-89/ECB/NoPadding");
        // The cipher is configured from the parameter-set OID read from the blob, not from
        // cipherParamSet.
        cipher.init(Cipher.UNWRAP_MODE, secret, new Gost28147CipherParameterSpec(identifier));
    
        return (SecretKey) cipher.unwrap(wrapped, "GOST28147-89", Cipher.SECRET_KEY);
    }

    /**
     * {@link Gost28147KeyTransportSpi} для алгоритма
     * <i>GOST3410-2001</i>
     */
    @ExcludeObfuscation
    public static final class Gost341001 extends Gost28147KeyTransportSpi<GostR341001ParamSet> {
        /**
         * Binds the base class to GOST R 34.10-2001 keys, with the CryptoPro_A cipher parameter
         * set for wrapping.
         */
        public Gost341001(){
            super("GOST3410-2001DH", Gost28147ParamSet.CryptoPro_A, GostR341001PrivateKey.class, GostR341001PublicKey.class);
        }

        /**
         * Produces the ephemeral sender pair on the receiver's parameter set when engineStore is
         * given no sender private key.
         */
        @Override
        public final KeyPair generateKeyPair(GostR341001ParamSet paramSet) throws Exception {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("GOST3410-2001");
            keyPairGenerator.initialize(new GostR341001KeyPairGeneratorParameterSpec(paramSet));
            return keyPairGenerator.generateKeyPair();
        }
    }

    /**
     * {@link Gost28147KeyTransportSpi} для алгоритма
     * <i>GOST3410-2012-256</i>
     */
    @ExcludeObfuscation
    public static final class Gost341012v256 extends Gost28147KeyTransportSpi<GostR341012v256ParamSet> {
        /**
         * Binds the base class to GOST R 34.10-2012 256-bit keys, with the TC26_Z cipher parameter
         * set for wrapping.
         */
        public Gost341012v256(){
            super("GOST3410-2012-256DH", Gost28147ParamSet.TC26_Z, GostR341012v256PrivateKey.class, GostR341012v256PublicKey.class);
        }

        /**
         * Ephemeral 256-bit pair on the receiver's parameter set, used by engineStore when no
         * sender key is supplied.
         */
        @Override
        public final KeyPair generateKeyPair(GostR341012v256ParamSet paramSet) throws Exception {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("GOST3410-2012-256");
            keyPairGenerator.initialize(new GostR341012v256KeyPairGeneratorParameterSpec(paramSet));
            return keyPairGenerator.generateKeyPair();
        }
    }

    /**
     * {@link Gost28147KeyTransportSpi} для алгоритма
     * <i>GOST3410-2012-512</i>
     */
    @ExcludeObfuscation
    public static final class Gost341012v512 extends Gost28147KeyTransportSpi<GostR341012v512ParamSet> {
        /**
         * Binds the base class to GOST R 34.10-2012 512-bit key classes, with the TC26_Z cipher
         * parameter set for wrapping.
         */
        public Gost341012v512( ){
            super("GOST3410-2012-256DH", Gost28147ParamSet.TC26_Z, GostR341012v512PrivateKey.class, GostR341012v512PublicKey.class);
        }

        /**
         * Ephemeral 512-bit pair on the receiver's parameter set, used by engineStore when no
         * sender key is supplied.
         */
        @Override
        public final KeyPair generateKeyPair(GostR341012v512ParamSet paramSet) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("GOST3410-2012-512");
            keyPairGenerator.initialize(new GostR341012v512KeyPairGeneratorParameterSpec(paramSet));
            return keyPairGenerator.generateKeyPair();
        }
    }
}
