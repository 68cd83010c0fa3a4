/*
 * Exposes GOST 28147-89 through the standard Cipher interface by delegating to a mode object,
 * optionally wrapped in a padding layer. engineSetMode and engineSetPadding pick the mode and
 * padding. engineInit validates the parameter spec, IV and key, then sets up the mode and builds
 * the wrapper. Update and doFinal go to encrypt or decrypt according to the operation mode, and
 * wrap and unwrap go straight to the mode. Every final call re-inits the mode from the stored spec
 * and original key, so the next message starts from the initial state. Mode and padding must be
 * set before engineInit.
 */
package ru.meldator.crypto.gost28147;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.Disposable;
import ru.meldator.common.util.Hex;
import ru.meldator.crypto.inspector.ClassInspector;
import ru.meldator.crypto.inspector.Inspectable;
import ru.meldator.crypto.random.ViPNetRandom;

@ExcludeObfuscation
public final class Gost28147CipherSpi extends CipherSpi implements Disposable, Inspectable {
    /**
     * Column positions within each SELF_TEST_DATA row.
     */
    private static final int IV_IDX = 0;
    private static final int CIPHER_TEXT_IDX = 1;
    private static final int INPUT_TEXT_IDX = 2;
    private static final int MODE_IDX = 3;
    private static final int SECRET_KEY_IDX = 4;
    /**
     * One row per mode: IV, expected ciphertext, plaintext, mode name and 32-byte key. The ECB row
     * has no IV because ECB rejects one for encryption and decryption.
     */
    private static final Object[][] SELF_TEST_DATA = new Object[][]{
            {null,
                    Hex.decode("E24FD379CB6B51CF"),
                    Hex.decode("0000000000000001"),
                    "ECB",
                    Hex.decode("0505050505050505050505050505050505050505050505050505050505050505")},

            {Hex.decode("0000000000000000"),
                    Hex.decode("E24FD379CB6B51CF"),
                    Hex.decode("0000000000000001"),
                    "CBC",
                    Hex.decode("0505050505050505050505050505050505050505050505050505050505050505")},

            {Hex.decode("0000000000000000"),
                    Hex.decode("098EF5DC888E92EB"),
                    Hex.decode("0000000000000001"),
                    "OFB",
                    Hex.decode("0505050505050505050505050505050505050505050505050505050505050505")},

            {Hex.decode("0000000000000000"),
                    Hex.decode("BE9D81BCA00DC27E"),
                    Hex.decode("0000000000000001"),
                    "CFB",
                    Hex.decode("0505050505050505050505050505050505050505050505050505050505050505")},
    };

    /**
     * Either cipherMode itself or a PaddedCipher around it, chosen in engineInit; null until then.
     */
    private BlockCipherEngine cipher;
    /**
     * Kept so restoreState can hand the mode its starting key again after meshing replaced it.
     */
    private Gost28147SecretKey originalKey;
    private Padding padding;
    private Gost28147CipherParameterSpec parameterSpec;
    /**
     * CFB is used unless engineSetMode picks another mode.
     */
    private Gost28147CipherMode cipherMode = new CfbMode();
    private int opmode;


    @Override
    protected final int engineGetBlockSize() {
        return cipherMode.getBlockSize();
    }


    @Override
    protected final int engineGetKeySize(final Key key) throws InvalidKeyException {
        if (!(key instanceof Gost28147SecretKey)) {
            throw new InvalidKeyException("Unsupported key!" + key.getClass().getName());
        }
        // Every accepted key is reported as 256 bits.
        return 256;
    }


    @Override
    public final void engineSetPadding(final String paddingName) throws NoSuchPaddingException {
        // The block size is fixed at 8 bytes. The padding only takes effect through the wrapper
        // built in engineInit, so it must be set first.
        padding = Padding.getInstance(8, paddingName);
    }

    @Override
    protected final byte[] engineGetIV() {
        return parameterSpec.getIV();
    }


    @Override
    public final int engineGetOutputSize(final int inputLen) {
        // Before init there is no wrapper yet, so the size comes from the bare mode.
        if (cipher == null) {
            cipher = cipherMode;
        }
        return cipher.getOutputSize(inputLen);
    }


    @Override
    protected final AlgorithmParameters engineGetParameters() {
        try {
            // Looked up by name among the installed providers; if it is missing, that is treated
            // as impossible.
            AlgorithmParameters algorithmParameters = AlgorithmParameters.getInstance("GOST28147-89");
            algorithmParameters.init(parameterSpec);
            return algorithmParameters;
        } catch (NoSuchAlgorithmException | InvalidParameterSpecException e) {
            throw new AssertionError(e);
        }
    }


    @Override
    public final void engineInit(final int opmode, final Key key, final SecureRandom secureRandom) {
        // A GOST parameter spec is mandatory, so this overload is always refused.
        throw new UnsupportedOperationException("Call \"init(int, Key, AlgorithmParameterSpec, SecureRandom)\" instead");
    }

    @Override
    public final void engineInit(final int opmode, final Key key, final AlgorithmParameterSpec param, final SecureRandom secureRandom)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        ClassInspector.inspect(getClass());

        // Both null acts as a reset: the state is cleared and the cipher stays uninitialised.
        if (key == null && param == null) {
            dispose();
            return;
        }

        if (!(param instanceof Gost28147CipherParameterSpec)) {
            originalKey = null;
            throw new InvalidAlgorithmParameterException("GOST28147 cipher must be initialized using a "
                    + Gost28147CipherParameterSpec.class.getName());
        }

        final Gost28147CipherParameterSpec spec = (Gost28147CipherParameterSpec) param;

        // Stored as a new spec built from the caller's parameter set and IV; engineGetIV and
        // restoreState read it later.
        parameterSpec = new Gost28147CipherParameterSpec(spec.getParamSet(), spec.getIV());

        byte[] iv = spec.getIV();

        // Wrap support is checked here, so engineWrap can go straight to the mode.
        if ((opmode == Cipher.WRAP_MODE || opmode == Cipher.UNWRAP_MODE) && !cipherMode.isWrappingSupported()) {
            throw new IllegalStateException("Wrap/unwrap operations are not supported for cipher mode " + cipherMode.getName());
        }

        // The IV must be present exactly when the mode needs it for this operation. For ECB,
        // encrypt, decrypt and unwrap take no IV, and wrap requires one.
        if (iv == null && cipherMode.isIVRequired(opmode)) {
            throw new InvalidAlgorithmParameterException(
                    String.format("Should specify IV in %s for cipher mode %s and %s operation mode",
                            Gost28147CipherParameterSpec.class.getName(),
                            cipherMode.getName(),
                            getOpmodeAsString(opmode))
            );
        }

        if (iv != null && !cipherMode.isIVRequired(opmode)) {
            throw new InvalidAlgorithmParameterException(
                    String.format("Shouldn't specify IV in %s for cipher mode %s and %s operation mode",
                            Gost28147CipherParameterSpec.class.getName(),
                            cipherMode.getName(),
                            getOpmodeAsString(opmode))
            );
        }

        this.opmode = opmode;
        if (!(key instanceof Gost28147SecretKey)) {
            throw new InvalidKeyException("Unsupported key!");
        }
        originalKey = (Gost28147SecretKey) key;
        // The mode is initialised before it is wrapped, so the padding layer always sees a set-up
        // mode.
        cipherMode.init(opmode, spec.getParamSet(), originalKey, iv);
        if (padding != null) {
            // A reused Padding object is reset, so state from an earlier operation does not carry
            // over.
            padding.reset();
            cipher = new PaddedCipher(cipherMode, padding);
        } else {
            cipher = cipherMode;
        }
    }


    @Override
    public final void engineInit(final int opmode, final Key key, final AlgorithmParameters params, final SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        Gost28147CipherParameterSpec paramSpec;
        try {
            paramSpec = params.getParameterSpec(Gost28147CipherParameterSpec.class);
            // For operations that take no IV, any IV in the parameters is dropped, so the stricter
            // check in the main engineInit passes.
            if (!cipherMode.isIVRequired(opmode)) {
                paramSpec = new Gost28147CipherParameterSpec(paramSpec.getParamSet());
            }
        } catch (final InvalidParameterSpecException e) {
            originalKey = null;
            throw new InvalidAlgorithmParameterException("GOST28147 cipher must be initialized using a "
                    + Gost28147CipherParameterSpec.class.getName());
        }
        // The random source is not used on any init path.
        engineInit(opmode, key, paramSpec, null);
    }


    @Override
    public final void engineSetMode(final String mode) throws NoSuchAlgorithmException {
        if ("CFB".equalsIgnoreCase(mode)) {
            this.cipherMode = new CfbMode();
        } else if ("OFB".equalsIgnoreCase(mode) || "CNT".equalsIgnoreCase(mode)) {
            this.cipherMode = new OfbMode();
        } else if ("ECB".equalsIgnoreCase(mode)) {
            this.cipherMode = new Gost28147CipherECBMode();
        } else if ("CBC".equalsIgnoreCase(mode)) {
            this.cipherMode = new CbcMode();
        } else {
            throw new NoSuchAlgorithmException("Unknown cipher mode:" + mode);
        }
    }


    @Override
    public final byte[] engineUpdate(final byte[] input, final int offset, final int len) {
        if (opmode == Cipher.WRAP_MODE) {
            throw new IllegalStateException("Cannot call update() method in Cipher.WRAP_MODE");
        }
        if (opmode == Cipher.UNWRAP_MODE) {
            throw new IllegalStateException("Cannot call update() method in Cipher.UNWRAP_MODE");
        }
        originalKey.checkDisposed();
        // The output is sized by the cipher itself, so a ShortBufferException would mean its own
        // estimate was wrong. The result is trimmed when fewer bytes come out than estimated.
        byte[] output = new byte[engineGetOutputSize(len)];
        int resultSize;
        try {
            resultSize = engineUpdate(input, offset, len, output, 0);
        } catch (ShortBufferException e) {
            e.printStackTrace();
            throw new AssertionError("Stream cipher doesn't work properly");
        }
        if (output.length == resultSize) {
            return output;
        }
        return Arrays.copyOf(output, resultSize);
    }


    @Override
    public final int engineUpdate(
            final byte[] input,
            final int inputOffset,
            final int inputLen,
            final byte[] output,
            final int outputOffset
    ) throws ShortBufferException {
        if (opmode == Cipher.WRAP_MODE) {
            throw new IllegalStateException("Cannot call update() method in Cipher.WRAP_MODE");
        }
        if (opmode == Cipher.UNWRAP_MODE) {
            throw new IllegalStateException("Cannot call update() method in Cipher.UNWRAP_MODE");
        }
        originalKey.checkDisposed();
        // Any operation other than encrypt reaches decrypt here, since wrap and unwrap were
        // excluded above.
        if (opmode == Cipher.ENCRYPT_MODE) {
            return cipher.encrypt(input, inputOffset, inputLen, output, outputOffset);
        }
        return cipher.decrypt(input, inputOffset, inputLen, output, outputOffset);
    }


    @Override
    public final byte[] engineDoFinal(final byte[] input, final int offset, final int len)
            throws IllegalBlockSizeException, BadPaddingException {
        if (opmode == Cipher.WRAP_MODE) {
            throw new IllegalStateException("Cannot call doFinal() method in Cipher.WRAP_MODE");
        }
        if (opmode == Cipher.UNWRAP_MODE) {
            throw new IllegalStateException("Cannot call doFinal() method in Cipher.UNWRAP_MODE");
        }
        originalKey.checkDisposed();
        byte[] in = input;
        int inOffset = offset;
        int length = len;
        // A null input counts as empty, so doFinal with no data just finishes what is already
        // buffered.
        if (in == null) {
            in = new byte[0];
            inOffset = 0;
            length = 0;
        }
        byte[] output = new byte[engineGetOutputSize(length)];
        int resultSize;
        try {
            resultSize = engineDoFinal(in, inOffset, length, output, 0);
        } catch (ShortBufferException e) {
            e.printStackTrace();
            throw new AssertionError("Stream cipher doesn't work properly");
        }
        if (output.length == resultSize) {
            return output;
        }
        return Arrays.copyOf(output, resultSize);
    }


    @Override
    public final int engineDoFinal(
            final byte[] input,
            final int inputOffset,
            final int inputLen,
            final byte[] output,
            final int outputOffset
    ) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        ClassInspector.inspect(this.getClass());
        if (opmode == Cipher.WRAP_MODE) {
            throw new IllegalStateException("Cannot call doFinal() method in Cipher.WRAP_MODE");
        }
        if (opmode == Cipher.UNWRAP_MODE) {
            throw new IllegalStateException("Cannot call doFinal() method in Cipher.UNWRAP_MODE");
        }
        originalKey.checkDisposed();
        byte[] in = input;
        int inOffset = inputOffset;
        int length = inputLen;
        if (in == null) {
            in = new byte[0];
            inOffset = 0;
            length = 0;
        }
        int resultSize;
        try {
            if (opmode == Cipher.ENCRYPT_MODE) {
                resultSize = cipher.encryptFinal(in, inOffset, length, output, outputOffset);
            } else {
                resultSize = cipher.decryptFinal(in, inOffset, length, output, outputOffset);
            }
            return resultSize;
        } finally {
            // Runs even when finishing fails, for example on a padding error, so the next message
            // starts from the original key and IV.
            restoreState();
        }
    }


    @Override
    public final byte[] engineWrap(final Key key) {
        ClassInspector.inspect(this.getClass());
        if (opmode == Cipher.ENCRYPT_MODE) {
            throw new IllegalStateException("Cannot call wrap() method in Cipher.ENCRYPT_MODE");
        }
        if (opmode == Cipher.DECRYPT_MODE) {
            throw new IllegalStateException("Cannot call wrap() method in Cipher.DECRYPT_MODE");
        }
        // The base mode throws UnsupportedOperationException unless the mode overrides wrap.
        // engineInit has already refused modes without wrapping support.
        return cipherMode.wrap(key);
    }


    @Override
    public final Key engineUnwrap(final byte[] wrappedKey, final String wrappedKeyAlgorithm, final int wrappedKeyType)
            throws InvalidKeyException {
        ClassInspector.inspect(this.getClass());
        if (opmode == Cipher.ENCRYPT_MODE) {
            throw new IllegalStateException("Cannot call unwrap() method in Cipher.ENCRYPT_MODE");
        }
        if (opmode == Cipher.DECRYPT_MODE) {
            throw new IllegalStateException("Cannot call unwrap() method in Cipher.DECRYPT_MODE");
        }
        // Unwrap in this mode builds and checks the key entirely inside the mode object.
        return cipherMode.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
    }


    @Override
    public final void dispose() {
        // cipher is either the mode itself or the padding wrapper around it, so disposing it
        // clears the mode's IV and block. Before the first init there is none.
        if (cipher != null) {
            cipher.dispose();
        }
        originalKey = null;
        parameterSpec = null;
    }


    private String getOpmodeAsString(final int opmode) {
        if (opmode == Cipher.ENCRYPT_MODE) {
            return "ENCRYPT_MODE";
        }
        if (opmode == Cipher.DECRYPT_MODE) {
            return "DECRYPT_MODE";
        }
        if (opmode == Cipher.UNWRAP_MODE) {
            return "UNWRAP_MODE";
        }
        if (opmode == Cipher.WRAP_MODE) {
            return "WRAP_MODE";
        }
        // Used only to build error messages for the IV checks.
        throw new IllegalArgumentException("Unknown cipher operation mode:" + opmode);
    }


    private void restoreState() {
        // Reads the stored spec, so the IV is the one given at init, not the value left after
        // meshing.
        final byte[] iv = parameterSpec.getIV();
        cipherMode.init(opmode, parameterSpec.getParamSet(), originalKey, iv);
    }


    @Override
    public final boolean doSelfTest() throws Exception {
        // Each row runs on a fresh instance with no padding and the TC26_Z parameter set. It
        // encrypts and compares, then re-inits for decryption and compares. The first mismatch
        // returns false, and exceptions propagate.
        for (Object[] data : SELF_TEST_DATA) {
            final Gost28147CipherSpi cipherSpi = new Gost28147CipherSpi();
            cipherSpi.engineSetMode((String) data[MODE_IDX]);
            cipherSpi.engineSetPadding("NoPadding");

            final byte[] iv = ((byte[]) data[IV_IDX]);
            final byte[] cipherText = (byte[]) data[CIPHER_TEXT_IDX];
            final byte[] plainText = (byte[]) data[INPUT_TEXT_IDX];

            final Gost28147SecretKey secretKey = new Gost28147SecretKey((byte[]) data[SECRET_KEY_IDX], ViPNetRandom.getViPNetRandom());

            cipherSpi.engineInit(Cipher.ENCRYPT_MODE, secretKey,
                    new Gost28147CipherParameterSpec(Gost28147ParamSet.TC26_Z, iv), null);

            final byte[] cryptotext = cipherSpi.engineDoFinal(plainText, 0, plainText.length);
            if (!Arrays.equals(cryptotext, cipherText)) {
                return false;
            }

            // Re-init is needed to switch to decryption; doFinal alone only restores the
            // encrypting state.
            cipherSpi.engineInit(Cipher.DECRYPT_MODE, secretKey,
                    new Gost28147CipherParameterSpec(Gost28147ParamSet.TC26_Z, iv), null);
            final byte[] decryptedText = cipherSpi.engineDoFinal(cipherText, 0, cipherText.length);
            if (!Arrays.equals(decryptedText, plainText)) {
                return false;
            }
        }
        return true;
    }
}
