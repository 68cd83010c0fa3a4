/*
 * Describes a named GOST R 34.12-2015 parameter set: a 64-byte substitution table, a key-meshing
 * OID, and lookup tables that Gost28147Engine.buildTables precomputes from the table at
 * construction. The static block creates the registry and registers TC26_Z, and tryValueOf,
 * valueOf and values all query that registry by OID. The public getters hand out copies of the
 * tables, while the package-private getExpandedSBoxSafe returns the shared array itself. equals
 * and hashCode both cover every field.
 */
package ru.meldator.crypto.gost3412;

import java.util.Arrays;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.ViPNetParamSet;
import ru.meldator.crypto.gost28147.Gost28147Engine;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.oid.TK26ObjectIdentifiers;

/**
 * Параметры ГОСТ Р 34.12-2015.
 */
@ExcludeObfuscation
public final class Gost3412ParamSet extends ViPNetParamSet {

    private final byte[] sBox;
    private final ObjectIdentifier meshing;
    /**
     * Built once from sBox in the constructor, so users of the set do not rebuild it; it is
     * exposed uncopied only through getExpandedSBoxSafe.
     */
    private final int[] expandedSBox;

    /**
     * Holds the sets registered in the static block below, keyed by OID for the lookup methods.
     */
    private static final Registry<Gost3412ParamSet> values;

    /**
     * Возвращает {@link Gost3412ParamSet}, имеющий соответствующий {@link ObjectIdentifier}.
     *
     * @param identifier идентификатор.
     * @return {@link Gost3412ParamSet}, имеющий соответствующий {@link ObjectIdentifier}.
     */
    public static Gost3412ParamSet tryValueOf(ObjectIdentifier identifier) {
        // tryValueOf and valueOf differ only in calling the registry's find versus its require.
        return values.find(identifier);
    }

    /**
     * Возвращает {@link Gost3412ParamSet}, имеющий соответствующий {@link ObjectIdentifier}.
     *
     * @param identifier идентификатор.
     * @return {@link Gost3412ParamSet}, имеющий соответствующий {@link ObjectIdentifier}.
     */
    public static Gost3412ParamSet valueOf(ObjectIdentifier identifier) {
        return values.require(identifier);
    }

    /**
     * Возвращает все значения {@link Gost3412ParamSet}.
     *
     * @return все значения {@link Gost3412ParamSet}.
     */
    public static Gost3412ParamSet[] values() {
        return values.values();
    }

    /**
     * {@code id-tc26-gost-28147-param-Z}
     */
    public static final Gost3412ParamSet TC26_Z;

    static {
        // Must be created before the register call below, since registering writes into this
        // registry.
        values = new Registry<>(Gost3412ParamSet.class);

        // The 64-byte table passed here is length-checked and copied by the constructor.
        TC26_Z = values.register(new Gost3412ParamSet(
                "id-tc26-gost-28147-param-Z",
                TK26ObjectIdentifiers.id_tc26_gost_28147_param_Z,
                new byte[]{
                        (byte) 0xC6, (byte) 0xBC, (byte) 0x75, (byte) 0x81, 0x48, 0x38, (byte) 0xFD, (byte) 0xE7,
                        0x62, 0x52, 0x5F, 0x2E, 0x23, (byte) 0x81, (byte) 0xA6, 0x5D,
                        (byte) 0xA9, 0x2D, (byte) 0x89, 0x60, 0x5A, (byte) 0xF4, 0x12, (byte) 0x95,
                        (byte) 0xB5, (byte) 0xAF, 0x6C, 0x18, (byte) 0x9C, (byte) 0xD6, (byte) 0xDA, (byte) 0xC3,
                        (byte) 0xE1, (byte) 0xE7, 0xB, (byte) 0xF4, (byte) 0x8E, 0x10, (byte) 0x97, 0x4F,
                        (byte) 0xD4, 0x7A, 0x38, (byte) 0xBA, 0x77, 0x45, (byte) 0xE1, 0x6,
                        0xB, (byte) 0xC3, (byte) 0xB4, (byte) 0xD9, 0x3D, (byte) 0x9E, 0x43, (byte) 0xAC,
                        (byte) 0xF0, 0x69, 0x2E, 0x3B, 0x1F, 0xB, (byte) 0xC0, 0x72
                },
                GOSTObjectIdentifiers.id_Gost28147_89_CryptoPro_KeyMeshing
        ));
    }

    public Gost3412ParamSet(String name, ObjectIdentifier identifier, byte[] sBox, ObjectIdentifier meshing) {
        super(name, identifier);
        // 64 is the only length accepted; a 63-byte or null table throws before any field is
        // assigned.
        if (sBox == null || sBox.length != 64)
            throw new IllegalArgumentException("{sBox} is null or its length is not 64");
        if (meshing == null) throw new IllegalArgumentException("{meshing} is null");
        // Cloned before building the expanded tables, so buildTables and every getter work from
        // the private copy rather than the caller's array.
        this.sBox = sBox.clone();
        this.meshing = meshing;
        this.expandedSBox = Gost28147Engine.buildTables(this.sBox);
    }

    public final byte[] getSBox() {
        return sBox.clone();
    }

    public final int[] getExpandedSBox() {
        // A copy per call, so callers may modify it without affecting the set.
        return expandedSBox.clone();
    }

    final int[] getExpandedSBoxSafe() {
        // Returns the internal array without copying, which saves package code a clone per call;
        // callers must not write to it.
        return expandedSBox;
    }

    public final ObjectIdentifier getMeshing() {
        return meshing;
    }

    @Override
    public final int hashCode() {
        // Uses the 17/37 accumulation: each field folds in as result = 37 * result + h, and arrays
        // are hashed by content so that equal tables give equal hashes.
        final int PRIME = 37;
        int result = 17;

        result = PRIME * result + name.hashCode();
        result = PRIME * result + identifier.hashCode();
        result = PRIME * result + Arrays.hashCode(sBox);
        result = PRIME * result + Arrays.hashCode(expandedSBox);
        result = PRIME * result + meshing.hashCode();

        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;

        if (obj instanceof Gost3412ParamSet) {
            Gost3412ParamSet ps = (Gost3412ParamSet) obj;
            // Arrays.equals compares table contents rather than references, which matches the
            // Arrays.hashCode used in hashCode.
            return (name.equals(ps.name)
                    && identifier.equals(ps.identifier)
                    && Arrays.equals(sBox, ps.sBox)
                    && Arrays.equals(expandedSBox, ps.expandedSBox)
                    && meshing.equals(ps.meshing));
        }
        return false;
    }
}
