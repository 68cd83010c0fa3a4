/*
 * Derives key bytes from a password and salt by PBKDF2, using a GOST R 34.11 HMAC chosen by its
 * object identifier as the pseudorandom function. The char-array entry encodes the password as
 * UTF-8. The OID entry picks the HMAC and its output length. The private worker keys that HMAC
 * with the password and fills each block through F.
 */
package ru.meldator.crypto.gost28147;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.gost3411.GostR341112v256Spi;
import ru.meldator.crypto.gost3411.GostR3411Digest;
import ru.meldator.crypto.gost3411.GostR3411HMacSpi;
import ru.meldator.crypto.random.ViPNetRandom;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.oid.TK26ObjectIdentifiers;

/**
 * Ключ, полученный в соответствии с PBKDF2. В качестве PRF используется HMAC по ГОСТ Р 34.11.<br/>
 * Длина ключа всегда составляет 256 бит.
 */
@ExcludeObfuscation
public class Gost28147PBKDF2KeySpec extends Gost28147SecretKeySpec
{
    public Gost28147PBKDF2KeySpec(char[] password, byte[] salt, int iterationCount, ObjectIdentifier hmacOID)
    {
        // dkLength is fixed at 32 whatever the HMAC, so with the 512-bit HMAC only the first 32 of
        // the 64 block bytes are kept.
        super(pbkdf2(password, salt, iterationCount, 32, hmacOID));
    }

    public static byte[] pbkdf2(char[] password, byte[] salt, int iterationCount, int dkLength, ObjectIdentifier hmacOID)
    {
        // Characters outside ASCII take several UTF-8 bytes, so a 17-character Cyrillic password
        // becomes 34 bytes and is then hashed down to 32 by the worker.
        return pbkdf2(new String(password).getBytes(StandardCharsets.UTF_8), salt, iterationCount, dkLength, hmacOID);
    }

    static byte[] pbkdf2(byte[] password, byte[] salt, int iterationCount, int dkLength, ObjectIdentifier hmacOID)
    {
        if (hmacOID == null) throw new IllegalArgumentException("{hmacOID} is null");
        final int hLength;
        final GostR3411HMacSpi spi;
        // hLength is the HMAC output size in bytes and sets the block size of the derivation. An
        // unknown OID is rejected before any work is done.
        if (hmacOID.equals(GOSTObjectIdentifiers.id_HMACGostR3411_94))
        {
            spi = new GostR3411HMacSpi.HMAC_94();
            hLength = 32;
        }
        else if (hmacOID.equals(TK26ObjectIdentifiers.id_tc26_hmac_gost_3411_12_256))
        {
            spi = new GostR3411HMacSpi.HMAC_12_256();
            hLength = 32;
        }
        else if (hmacOID.equals(TK26ObjectIdentifiers.id_tc26_hmac_gost_3411_12_512))
        {
            spi = new GostR3411HMacSpi.HMAC_12_512();
            hLength = 64;
        }
        else throw new IllegalArgumentException("Unsupported HMAC OID: " + hmacOID);
        return pbkdf2(password, salt, iterationCount, dkLength, hLength, spi);
    }

    private static byte[] pbkdf2(byte[] password, byte[] salt, int iterationCount, int dkLength, int hLength, GostR3411HMacSpi hmac)
    {
        // Pad password to make 256-bit key; a longer password is first hashed to 256 bits with
        // GOST R 34.11-2012, so that all of it counts and it fits the key.
        if (password.length > 32)
        {
            GostR3411Digest digest = new GostR341112v256Spi();
            digest.engineUpdate(password, 0, password.length);
            password = digest.engineDigest();
        }
        byte[] padded = new byte[32];
        // A shorter password is zero-padded at the end, so 5 bytes leave bytes 5 to 31 as zero;
        // the HMAC key is always exactly 32 bytes.
        System.arraycopy(password, 0, padded, 0, password.length);

        Gost28147SecretKey key = new Gost28147SecretKey(padded, ViPNetRandom.getViPNetRandom());
        try
        {
            hmac.engineInit(key, null);
        }
        catch (InvalidKeyException e)
        {
            throw new RuntimeException(e);
        }

        // The block count is dkLength divided by hLength, rounded up. For example, dkLength 40
        // with hLength 32 gives (40+31)/32 = 2 blocks, or 64 bytes, of which the first 40 are
        // returned.
        int l = (dkLength + hLength - 1) / hLength;
        final byte[] iBuf = new byte[4];
        final byte[] outBytes = new byte[l * hLength];
        int outPos = 0;

        for (int i = 1; i <= l; i++)
        {
            // Big-endian block index
            iBuf[0] = (byte)(i >>> 24);
            // For i = 1 the buffer holds 00 00 00 01, the 4-byte block number that follows the
            // salt in the first MAC.
            iBuf[1] = (byte)(i >> 16);
            iBuf[2] = (byte)(i >> 8);
            iBuf[3] = (byte)i;

            F(hmac, salt, iterationCount, iBuf, outBytes, outPos);

            outPos += hLength;
        }

        byte[] derivedKey = new byte[dkLength];
        System.arraycopy(outBytes, 0, derivedKey, 0, derivedKey.length);
        return derivedKey;
    }

    /**
     * Computes one PBKDF2 block. U1 is HMAC(salt || block index), each later U is the HMAC of the
     * previous one, and all c values are XORed into out at outOff. It relies on engineDoFinal
     * leaving the MAC keyed and ready for the next message.
     */
    private static void F(GostR3411HMacSpi hmac, byte[] S, int c, byte[] iBuf, byte[] out, int outOff)
    {
        if (c == 0)
        {
            throw new IllegalArgumentException("iteration count must be at least 1.");
        }

        // A null salt is skipped, so the first MAC then covers only the block index.
        if (S != null)
        {
            hmac.engineUpdate(S, 0, S.length);
        }

        hmac.engineUpdate(iBuf, 0, iBuf.length);

        byte[] Ti = hmac.engineDoFinal();
        System.arraycopy(Ti, 0, out, outOff, Ti.length);

        byte[] Uc = Ti;
        // With c = 1 this loop does not run and the block is just U1; with c = 3 it XORs in U2 and
        // U3.
        for (int count = 1; count < c; count++)
        {
            hmac.engineUpdate(Uc, 0, Uc.length);
            Uc = hmac.engineDoFinal();
            for (int j = 0; j != Uc.length; j++)
            {
                out[outOff + j] ^= Uc[j];
            }
        }
    }
}
