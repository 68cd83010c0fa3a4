/*
 * Carries an encoded GOST R 34.10 key together with the OID of its parameter set, the OID of its
 * digest parameter set and a flag that marks it as public or private; getFormat always reports
 * "GOST3410".
 */
package ru.meldator.crypto.gost3410;

import java.security.spec.EncodedKeySpec;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Закодированное представление ключа ГОСТ Р 34.10.
 */
@ExcludeObfuscation
public class GostR3410EncodedKeySpec extends EncodedKeySpec {

    private final ObjectIdentifier paramSet;

    private final boolean isPublic;

    private final ObjectIdentifier digestParamSet;

    /**
     * Splits the dotted OID string into arcs; for example, "1.2.643" becomes {1, 2, 643}. A
     * non-numeric arc throws NumberFormatException.
     */
    public GostR3410EncodedKeySpec(byte[] encoded, String paramSetOID, ObjectIdentifier digestParamSet, boolean isPublic) {
        super(encoded);
        int[] paramSetOIDArray;
        {
            int i = 0;
            String[] ids = paramSetOID.split("\\.");
            paramSetOIDArray = new int[ids.length];
            for (String id: ids) {
                paramSetOIDArray[i++] = Integer.parseInt(id);
            }
        }
        this.paramSet = new ObjectIdentifier(paramSetOIDArray);
        this.isPublic = isPublic;
        // A null digest parameter set falls back to the key's own parameter-set OID.
        this.digestParamSet = digestParamSet != null ? digestParamSet : paramSet;
    }

    public GostR3410EncodedKeySpec(byte[] encoded, ObjectIdentifier paramSetOID, ObjectIdentifier digestParamSetOID, boolean isPublic) {
        super(encoded);
        paramSet = paramSetOID;
        this.isPublic = isPublic;
        this.digestParamSet = digestParamSetOID != null ? digestParamSetOID : paramSet;
    }

    public byte[] getKey() {
        // Returns the same bytes as getEncoded.
        return super.getEncoded();
    }

    @Override
    public String getFormat() {
        return "GOST3410";
    }

    public ObjectIdentifier getIdentifier() {
        return paramSet;
    }

    public ObjectIdentifier getDigestParamSet() {
        return digestParamSet;
    }

    public boolean isPublic() {
        return isPublic;
    }

}
