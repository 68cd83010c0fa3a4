package ru.meldator.crypto.gost3411;

import java.util.Arrays;

import ru.meldator.crypto.ViPNetParamSet;
import ru.meldator.crypto.gost28147.Gost28147Engine;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Класс хранящий в себе два набора параметров для алгоритма хэширования ГОСТ Р 34.11-94:
 * 1. набор параметров TestParamSet
 * 2. набор параметров CryptoProParamSet
 */
final class GostR3411ParamSet extends ViPNetParamSet {
 /**
  * Registry of the parameter sets declared below; each one is added through register when the
  * class loads.
  */
 private static final ViPNetParamSet.Registry<GostR3411ParamSet> registry =
  new ViPNetParamSet.Registry<>(GostR3411ParamSet.class);

 /**
  * The S-box is 64 bytes, since eight rows of sixteen 4-bit entries come to 512 bits; the IV is 32
  * bytes.
  */
 public static final GostR3411ParamSet testParamSet =
  registry.register(new GostR3411ParamSet("id-GostR3411-94-TestParamSet",
   GOSTObjectIdentifiers.id_GostR3411_94_TestParamSet, new byte[]{
   0x4E, 0x57, 0x64, (byte) 0xD1, (byte) 0xAB, (byte) 0x8D, (byte) 0xCB, (byte) 0xBF,
   (byte) 0x94, 0x1A, 0x7A, 0x4D, 0x2C, (byte) 0xD1, 0x10, 0x10,
   (byte) 0xD6, (byte) 0xA0, 0x57, 0x35, (byte) 0x8D, 0x38, (byte) 0xF2, (byte) 0xF7,
   0x0F, 0x49, (byte) 0xD1, 0x5A, (byte) 0xEA, 0x2F, (byte) 0x8D, (byte) 0x94,
   0x62, (byte) 0xEE, 0x43, 0x09, (byte) 0xB3, (byte) 0xF4, (byte) 0xA6, (byte) 0xA2,
   0x18, (byte) 0xC6, (byte) 0x98, (byte) 0xE3, (byte) 0xC1, 0x7C, (byte) 0xE5, 0x7E,
   0x70, 0x6B, 0x09, 0x66, (byte) 0xF7, 0x02, 0x3C, (byte) 0x8B,
   0x55, (byte) 0x95, (byte) 0xBF, 0x28, 0x39, (byte) 0xB3, 0x2E, (byte) 0xCC},
   new byte[32]));

 public static final GostR3411ParamSet cryptoProParamSet =
  registry.register(new GostR3411ParamSet("id-GostR3411-94-CryptoProParamSet",
   GOSTObjectIdentifiers.id_GostR3411_94_CryptoProParamSet, new byte[]{
   (byte) 0xA5, 0x74, 0x77, (byte) 0xD1, 0x4F, (byte) 0xFA, 0x66, (byte) 0xE3,
   0x54, (byte) 0xC7, 0x42, 0x4A, 0x60, (byte) 0xEC, (byte) 0xB4, 0x19,
   (byte) 0x82, (byte) 0x90, (byte) 0x9D, 0x75, 0x1D, 0x4F, (byte) 0xC9, 0x0B,
   0x3B, 0x12, 0x2F, 0x54, 0x79, 0x08, (byte) 0xA0, (byte) 0xAF,
   (byte) 0xD1, 0x3E, 0x1A, 0x38, (byte) 0xC7, (byte) 0xB1, (byte) 0x81, (byte) 0xC6,
   (byte) 0xE6, 0x56, 0x05, (byte) 0x87, 0x03, 0x25, (byte) 0xEB, (byte) 0xFE,
   (byte) 0x9C, 0x6D, (byte) 0xF8, 0x6D, 0x2E, (byte) 0xAB, (byte) 0xDE, 0x20,
   (byte) 0xBA, (byte) 0x89, 0x3C, (byte) 0x92, (byte) 0xF8, (byte) 0xD3, 0x53, (byte) 0xBC},
   new byte[32]));


 /** S-Box ГОСТа 28147-89 в нат. виде. */
 private final byte[] sboxBytes;
 /** IV в нат. виде. */
 private final byte[] initialValue;
 /** SBox в преобразованном виде. */
 private final int[] sboxWords;

 /**
  * Конструктор.
  *
  * @param name Имя набора параметров
  * @param identifier OID набора параметров
  * @param sboxBytes S-box ГОСТа в нат. виде.
  * @param initialValue IV в нат. виде.
  */
 private GostR3411ParamSet(
  String name, ObjectIdentifier identifier, byte[] sboxBytes, byte[] initialValue) {

  super(name, identifier);

  // Both arrays are copied, so later changes to the caller's arrays do not affect a registered
  // set.
  this.sboxBytes = sboxBytes.clone();
  this.initialValue = initialValue.clone();
  // Lookup words are built once here from the copied S-box rather than on every use.
  this.sboxWords = Gost28147Engine.buildTables(this.sboxBytes);
 }

 /**
  * Возвращает S-бокс в преобразованном виде.
  *
  * @return S-бокс в преобразованном виде.
  */
 final int[] getSboxWords() {
  // The internal array is returned without a copy; callers must not modify it, because the set is
  // shared.
  return sboxWords;
 }

 /**
  * Возвращает IV в нат. виде.
  *
  * @return IV в нат. виде.
  */
 final byte[] getInitialValue() {
  // Also returned without a copy; writing to it would change the IV for every user of this set.
  return initialValue;
 }

 /** {@inheritDoc} */
 @Override
 public final int hashCode() {
  // Uses the same fields as equals, so equal sets hash equally.
  int result = 17;

  result = 37 * result + name.hashCode();
  result = 37 * result + identifier.hashCode();
  result = 37 * result + Arrays.hashCode(sboxBytes);
  result = 37 * result + Arrays.hashCode(sboxWords);
  result = 37 * result + Arrays.hashCode(initialValue);

  return result;
 }

 /** {@inheritDoc} */
 @Override
 public final boolean equals(Object obj) {
  if (this == obj) return true;
  if (obj instanceof GostR3411ParamSet) {
   GostR3411ParamSet paramSet = (GostR3411ParamSet) obj;

   // Name and OID are checked before the array contents.
   if (name.equals(paramSet.name) && identifier.equals(paramSet.identifier)) {
    return Arrays.equals(sboxBytes, paramSet.sboxBytes)
     && Arrays.equals(sboxWords, paramSet.sboxWords)
     && Arrays.equals(initialValue, paramSet.initialValue);
   }
  }
  return false;
 }
}
