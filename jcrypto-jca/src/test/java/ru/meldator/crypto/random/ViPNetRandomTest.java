/*
 * Checks how ViPNetRandom is seeded: from seed and key files, from a bio result, and from a
 * supplied entropy source. It also checks the range of its session modular integers and fixed
 * known-answer outputs of SynchroRandom and EllipticRandom. @TempDir gives each test a fresh
 * directory.
 */
package ru.meldator.crypto.random;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.meldator.common.util.Hex;
import ru.meldator.crypto.util.ModularContext;

class ViPNetRandomTest {
  @TempDir
  Path dir;

  @Test
  void seedAndRandomKeyFilesAreWrittenAndReadBack() throws IOException {
    File seed = dir.resolve("seed").toFile();
    File key = dir.resolve("key").toFile();
    Files.write(seed.toPath(), new byte[32]);
    // Construction must replace the zero seed with 32 new bytes and create the key file.
    ViPNetRandom first = new ViPNetRandom(seed, key);
    byte[] seed1 = Files.readAllBytes(seed.toPath());
    byte[] key1 = Files.readAllBytes(key.toPath());
    assertEquals(32, seed1.length);
    assertFalse(Arrays.equals(new byte[32], seed1));

    // A second construction keeps the key file but replaces the seed again, so the two generators
    // produce different output.
    ViPNetRandom second = new ViPNetRandom(seed, key);
    assertArrayEquals(key1, Files.readAllBytes(key.toPath()));
    assertFalse(Arrays.equals(seed1, Files.readAllBytes(seed.toPath())));
    byte[] out1 = new byte[32];
    byte[] out2 = new byte[32];
    first.nextSessionBytes(out1);
    second.nextSessionBytes(out2);
    assertFalse(Arrays.equals(out1, out2));
  }

  @Test
  void unreadableRandomKeyFileIsRecreated() throws IOException {
    File seed = dir.resolve("seed").toFile();
    File key = dir.resolve("key").toFile();
    Files.write(seed.toPath(), new byte[32]);
    // A 5-byte key file cannot be used and is replaced; the next construction must leave the
    // replacement unchanged.
    Files.write(key.toPath(), new byte[5]);
    new ViPNetRandom(seed, key);
    byte[] rewritten = Files.readAllBytes(key.toPath());
    assertNotEquals(5, rewritten.length);
    new ViPNetRandom(seed, key);
    assertArrayEquals(rewritten, Files.readAllBytes(key.toPath()));
  }

  @Test
  void shortSeedFileIsRefused() throws IOException {
    File seed = dir.resolve("seed").toFile();
    // 31 bytes is one short of the 32 required.
    Files.write(seed.toPath(), new byte[31]);
    assertThrows(IllegalArgumentException.class, () -> new ViPNetRandom(seed, dir.resolve("key").toFile()));
  }

  @Test
  void bioRandomResultIsOverwritten() {
    byte[] value = new byte[32];
    Arrays.fill(value, (byte) 7);
    // A clone is passed so that value keeps the original bytes to compare against.
    BioRandomResult result = new BioRandomResult(value.clone());
    new ViPNetRandom(result);
    assertFalse(Arrays.equals(value, result.getValue()));
  }

  @Test
  void dsdrSourceGivesTheInitialState() {
    byte[][] out = new byte[3][32];
    for (int i = 0; i < 3; i++) {
      // i / 2 gives fills 0, 0, 1, so runs 0 and 1 get the same entropy and must match, while run
      // 2 must differ.
      byte fill = (byte) (i / 2);
      new ViPNetRandom(entropy -> Arrays.fill(entropy, fill), (byte) 0).nextEllipticBytes(out[i]);
    }
    assertArrayEquals(out[0], out[1]);
    assertFalse(Arrays.equals(out[0], out[2]));
  }

  @Test
  void sessionModularIntegerKeepsAllBitsOfTheLowByte() {
    // 255-bit modulus in 8 limbs: only the top (last little-endian) byte may be masked.
    ModularContext q = new ModularContext(
        new BigInteger("400000000000000000000000000000000fd8cddfc87b6635c115af556c360c67", 16));
    // Over 64 draws, bit 7 stays clear every time with probability 2^-64 if no bit of the low byte
    // is masked.
    boolean bit7 = false;
    for (int i = 0; i < 64; i++) {
      // Each draw is converted to special form and unwrapped back to a BigInteger, which must lie
      // strictly between 0 and p.
      BigInteger value = q.unwrap(q.toSpecialForm(ViPNetRandom.getViPNetRandom().nextSessionModularInteger(q)));
      assertTrue(value.signum() > 0 && value.compareTo(q.p) < 0);
      bit7 |= value.testBit(7);
    }
    assertTrue(bit7);
  }

  @Test
  void generatorsGiveKnownAnswers() {
    byte[] fives = new byte[32];
    Arrays.fill(fives, (byte) 5);
    // GOST 28147-89 gamma, param-Z, key 32 x 05, zero IV, drawn in two calls.
    SynchroRandom synchro = new SynchroRandom(fives, new byte[8]);
    // Drawing 3 bytes and then 21 bytes must give the same 24 bytes as a single stream, so the
    // gamma carries on across calls.
    byte[] head = new byte[3];
    byte[] tail = new byte[21];
    synchro.engineNextBytes(head);
    synchro.engineNextBytes(tail);
    assertEquals("098ef5" + "dc888e92ea5c570398dac271f294f08fc1e2a72607", Hex.encode(head) + Hex.encode(tail));
    byte[] elliptic = new byte[64];
    // The same 32-byte fill gives 64 bytes that must match a fixed value.
    new EllipticRandom(fives).engineNextBytes(elliptic);
    assertEquals("261dfa26ecb8f1d278503e0cacce7f148b2903169039efca7eca6a5cd318c898"
        + "7fabe8665bf0e31c83e3d6b5dd82009682ab8c19f836cbb4a3d21b4816bf7588", Hex.encode(elliptic));
  }
}
