/*
 * Supplies four pseudo-random streams (elliptic, session, mask and synchro), all derived from one
 * elliptic generator. Its output becomes the GOST 28147-89 keys and IVs of the mask and session
 * generators and the state of the synchro generator. The synchro generator supplies the session IV
 * and overwrites temporary buffers. A lazily built singleton, seeded from SecureRandom, holds the
 * default key that wraps the stored session key. The public constructors build a new elliptic
 * state from a seed file, a bio result or a DSDR source and pass it to init. A static broken flag,
 * set whenever a generator throws IllegalStateException, makes every instance refuse further
 * output.
 */
package ru.meldator.crypto.random;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.io.Streams;
import ru.meldator.crypto.gost28147.Gost28147SecretKey;
import ru.meldator.crypto.keys.ViPNetContainer;
import ru.meldator.crypto.keys.ViPNetContainerEntry;
import ru.meldator.crypto.keys.ViPNetInfoRecord;
import ru.meldator.crypto.keys.ViPNetKeyInfoRecord;
import ru.meldator.crypto.util.ModularContext;

/**
 * Генератор псевдослучайных последовательностей.
 */
@ExcludeObfuscation
public final class ViPNetRandom {
  /**
   * Stays true for the singleton and for the seed-file-only constructor; the bio and DSDR
   * constructors clear it.
   */
  private boolean temporary = true;
  /**
   * Получает экземпляр генератора.
   *
   * @return экземпляр генератора.
   */
  public static ViPNetRandom getViPNetRandom() {
    // Touching the holder runs its static block once, so the singleton and the default key are
    // built on first use and the JVM serializes their initialization.
    return SingletonHolder.instance;
  }

  /**
   * The root generator; every other generator's key, state or IV comes from its output, and init
   * replaces it.
   */
  private EllipticRandom ellipticRandom;
  /**
   * Each of these four objects is also its own lock, so different streams can be drawn
   * concurrently while calls on one stream are serialized.
   */
  private SessionRandom sessionRandom;
  private MaskRandom maskRandom;
  private SynchroRandom synchroRandom;

  /**
   * Runs only from SingletonHolder; the keys receive this because SingletonHolder.instance is not
   * assigned until this constructor returns.
   */
  private ViPNetRandom() {
    byte[] ellipticInitialState = new byte[32];
    new SecureRandom().nextBytes(ellipticInitialState);
    ellipticRandom = new EllipticRandom(ellipticInitialState);
    byte[] synchroInitialState = new byte[32];
    ellipticRandom.engineNextBytes(synchroInitialState);
    byte[] sessionInitialState = new byte[64];
    ellipticRandom.engineNextBytes(sessionInitialState);
    Gost28147SecretKey sessionKey = new Gost28147SecretKey(sessionInitialState, this);
    byte[] maskInitialState = new byte[64];
    ellipticRandom.engineNextBytes(maskInitialState);
    Gost28147SecretKey maskKey = new Gost28147SecretKey(maskInitialState, this);
    byte[] maskIV = new byte[8];
    ellipticRandom.engineNextBytes(maskIV);
    maskRandom = new MaskRandom(maskKey, maskIV);
    byte[] synchroIV = new byte[8];
    ellipticRandom.engineNextBytes(synchroIV);
    // The synchro generator must exist before the session generator because the session IV is
    // drawn from it.
    synchroRandom = new SynchroRandom(synchroInitialState, synchroIV);
    byte[] sessionIV = new byte[8];
    synchroRandom.engineNextBytes(sessionIV);
    sessionRandom = new SessionRandom(sessionKey, sessionIV);
  }

  /**
   * Создаёт датчик на базе эллиптического генератора, используя файл seedFileLocation для получения сида и чтения и сохранения собственного
   * состояния.
   *
   * @param seedFileLocation файл, который используется как источник сида для датчика. Файл потенциально доступен для чтения и записи.
   * @param randomKeyFileLocation файл, используемый для хранения ключа ГОСТ 28147-89 генератора сессионных ключей.
   *
   * @throws IllegalArgumentException файл сохранённого сида для датчика не удалось прочитать.
   */
  public ViPNetRandom(File seedFileLocation, File randomKeyFileLocation) {
    byte[] initialState = new byte[32];
    try {
      // A missing or unreadable file makes loadSeed return null, which this constructor rejects
      // rather than starting from a blank seed.
      initialState = loadSeed(seedFileLocation);
      if (initialState == null) {
        throw new IllegalArgumentException("Seed file " + seedFileLocation + " is broken");
      }
      byte[] seed = new byte[32];
      new SecureRandom().nextBytes(seed);
      // XORing fresh SecureRandom bytes into the stored seed means that a copied or reused seed
      // file alone does not repeat the state.
      for (int i = 0; i < 32; i++) {
        initialState[i] ^= seed[i];
      }
      initialState = init(initialState, randomKeyFileLocation);
      // init returns fresh elliptic output, so the file holds a different seed after each run
      // rather than the one just read.
      saveSeed(initialState, seedFileLocation);
    } finally {
      // Overwrites the buffer with synchro output after it has been saved. Skipped when loading or
      // init failed before the synchro generator existed.
      if (synchroRandom != null) nextSynchroBytes(initialState);
    }
  }

  /**
   * Создаёт датчик на базе эллиптического генератора.
   *
   * @param bioRandomResult источник начального состояния эллиптического генератора. Полученное значение перезаписывается до возврата из
   * конструктора.
   */
  public ViPNetRandom(BioRandomResult bioRandomResult) {
    temporary = false;
    byte[] initialState = bioRandomResult.getValue();
    try {
      initialState = init(initialState, null);
    } finally {
      if (synchroRandom != null) nextSynchroBytes(initialState);
    }
  }

  /**
   * Создаёт датчик на базе эллиптического генератора, получая начальное состояние из источника dsdrRandomSource.
   *
   * @param dsdrRandomSource источник начального состояния датчика.
   * @param dummy не используется.
   */
  public ViPNetRandom(DsdrRandomSource dsdrRandomSource, byte dummy) {
    temporary = false;
    byte[] initialState = new byte[32];
    try {
      dsdrRandomSource.fillEntropy(initialState);
      initialState = init(initialState, null);
    } finally {
      if (synchroRandom != null) nextSynchroBytes(initialState);
    }
  }

  /**
   * Создаёт датчик на базе эллиптического генератора, смешивая сохранённый сид со значением bioRandomResult.
   *
   * @param bioRandomResult источник начального состояния эллиптического генератора.
   * @param seedFileLocation файл, используемый для чтения и сохранения сида датчика.
   * @param randomKeyFileLocation файл, используемый для хранения ключа ГОСТ 28147-89 генератора сессионных ключей.
   *
   * @throws IllegalArgumentException если bioRandomResult равен null.
   */
  public ViPNetRandom(BioRandomResult bioRandomResult, File seedFileLocation, File randomKeyFileLocation) {
    if (bioRandomResult == null)
      throw new IllegalArgumentException("{bioRandomResult} is null");
    temporary = false;
    byte[] initialState = new byte[32];
    try {
      // Unlike the seed-file-only constructor, a missing seed file is accepted here and counts as
      // 32 zero bytes, so the state is then just the bio value; getValue must return at least 32
      // bytes.
      initialState = loadSeed(seedFileLocation);
      if (initialState == null)
        initialState = new byte[32];
      byte[] bioState = bioRandomResult.getValue();
      for (int i = 0; i < 32; i++) {
        initialState[i] ^= bioState[i];
      }
      initialState = init(initialState, randomKeyFileLocation);
      saveSeed(initialState, seedFileLocation);
    } finally {
      if (synchroRandom != null) nextSynchroBytes(initialState);
    }
  }



  /**
   * Seeds a new elliptic generator from initialState, loads the session key from the container
   * file or creates and writes one, and rebuilds the mask, synchro and session generators. It
   * returns initialState overwritten with elliptic output for the caller to save as the next seed,
   * and the caller must wipe it afterwards.
   */
  private byte[] init(byte[] initialState, File randomKeyFileLocation) {
    if (broken) {
      throw new IllegalStateException("random generator does not work properly");
    }
    ellipticRandom = new EllipticRandom(initialState);
    try {
      ViPNetContainer container;
      byte[] keyUid;

      Gost28147SecretKey sessionKey;
      container = null;
      sessionKey = null;
      keyUid = null;
      if (randomKeyFileLocation != null) {
        try {
          try (
              FileInputStream fileInputStream = new FileInputStream(randomKeyFileLocation)) {
            container = new ViPNetContainer(fileInputStream);
            // Only the first entry is used; its 32-byte key UID later becomes the synchro
            // generator's state, so synchro output repeats its seeding across runs that share the
            // container.
            if (!container.getEntries().isEmpty()) {
              ViPNetContainerEntry entry = container.getEntries().get(0);
              sessionKey = (Gost28147SecretKey) entry.getKey(SingletonHolder.defaultKey);
              keyUid = entry.getInfo().getKeyInfo().getKeyUID();
              // A UID of the wrong size discards the container, and the branch below then replaces
              // the session key that was just read.
              if (keyUid == null || keyUid.length != 32) {
                container = null;
              }
            } else {
              container = null;
            }
          }
        } catch (FileNotFoundException ignore) {
        } catch (IOException | CertificateException | UnrecoverableKeyException e) {
          container = null;
          sessionKey = null;
        }
      }
      if (container == null) {
        container = new ViPNetContainer();
        keyUid = new byte[32];
        ellipticRandom.engineNextBytes(keyUid);
        byte[] sessionInitialState = new byte[64];
        ellipticRandom.engineNextBytes(sessionInitialState);
        // Here the singleton already exists, because reading SingletonHolder.defaultKey above has
        // initialized the holder.
        sessionKey = new Gost28147SecretKey(sessionInitialState, SingletonHolder.instance, true);
        ViPNetContainerEntry sessionKeyEntry = new ViPNetContainerEntry(
            new ViPNetInfoRecord(
                new ViPNetKeyInfoRecord(0, 0x602e, null, null, null, null, null, null, null, keyUid),
                new ViPNetKeyInfoRecord(256, 0x602e, null, null, null, null, null, null, null, null)
            ),
            sessionKey,
            SingletonHolder.defaultKey
        );
        container.getEntries().add(sessionKeyEntry);
        // Write errors are ignored, so the new key still serves this run but is regenerated on the
        // next.
        if (randomKeyFileLocation != null) {
          try (FileOutputStream fileOutputStream = new FileOutputStream(randomKeyFileLocation)) {
            container.write(fileOutputStream);
          } catch (IOException e) {
          }
        }
      }
      byte[] maskInitialState = new byte[64];
      ellipticRandom.engineNextBytes(maskInitialState);
      Gost28147SecretKey maskKey = new Gost28147SecretKey(maskInitialState, SingletonHolder.instance);
      byte[] maskIV = new byte[8];
      ellipticRandom.engineNextBytes(maskIV);
      maskRandom = new MaskRandom(maskKey, maskIV);
      byte[] synchroIV = new byte[8];
      ellipticRandom.engineNextBytes(synchroIV);
      synchroRandom = new SynchroRandom(keyUid, synchroIV);
      // Draws the next seed only after every key and IV has been taken from the elliptic stream,
      // so the saved seed is not any of the values just drawn.
      ellipticRandom.engineNextBytes(initialState);
      byte[] sessionIV = new byte[8];
      synchroRandom.engineNextBytes(sessionIV);
      sessionRandom = new SessionRandom(sessionKey, sessionIV);
      // Must follow the creation of all four generators, since randomInit calls initialize on
      // each.
      randomInit();
      // затирает промежуточные ключевые данные
      synchroRandom.engineNextBytes(sessionIV);
      synchroRandom.engineNextBytes(maskInitialState);
      synchroRandom.engineNextBytes(maskIV);
      synchroRandom.engineNextBytes(keyUid);
      synchroRandom.engineNextBytes(synchroIV);
      return initialState;
    } catch (IllegalStateException e) {
      // The flag is static, so one failure disables every instance and later init calls.
      broken = true;
      throw e;
    }
  }


  public final boolean isTemporary() {
    return temporary;
  }


  public final void nextEllipticBytes(byte[] bytes) {
    synchronized (ellipticRandom) {
      nextRandomBytes(ellipticRandom, bytes);
    }
  }

  /**
   * Rejection-samples a value in [1, maxValue - 1], which needs maxValue greater than 1, then
   * overwrites the byte buffer with synchro output.
   */
  public final BigInteger nextEllipticBigInteger(BigInteger maxValue) {
    int bitLength = maxValue.bitLength();
    int byteLength = (bitLength + 7) / 8;
    byte[] bytes = new byte[byteLength];
    BigInteger value;
    synchronized (ellipticRandom) {
      if (broken) {
        throw new IllegalStateException("random generator does not work properly");
      }
      try {
        do {
          ellipticRandom.engineNextBytes(bytes);
          // Keeps only bitLength low bits of the big-endian top byte; for maxValue 1000 the bit
          // length is 10 and two bytes are drawn. The shift is 16 - 10 = 6, so the mask is 0x03
          // and candidates span 0..1023, rejecting 1000..1023 and 0.
          bytes[0] &= (byte) (0xFF >>> (byteLength * Byte.SIZE) - bitLength);
        } while ((value = new BigInteger(1, bytes)).compareTo(maxValue) >= 0 || BigInteger.ZERO.equals(value));

      } catch (IllegalStateException e) {
        broken = true;
        throw e;
      }
    }
    nextSynchroBytes(bytes);
    return value;
  }


  public final void nextSessionBytes(byte[] bytes) {
    synchronized (sessionRandom) {
      nextRandomBytes(sessionRandom, bytes);
    }
  }


  /**
   * Same sampling as nextEllipticBigInteger, but it draws from the session stream and holds the
   * session lock.
   */
  public final BigInteger nextSessionBigInteger(BigInteger maxValue) {
    int bitLength = maxValue.bitLength();
    int byteLength = (bitLength + 7) / 8;
    byte[] bytes = new byte[byteLength];
    BigInteger value;
    synchronized (sessionRandom) {
      if (broken) {
        throw new IllegalStateException("random generator does not work properly");
      }
      try {
        do {
          sessionRandom.engineNextBytes(bytes);
          bytes[0] &= (byte) (0xFF >>> (byteLength * Byte.SIZE) - bitLength);
        } while ((value = new BigInteger(1, bytes)).compareTo(maxValue) >= 0 || BigInteger.ZERO.equals(value));

      } catch (IllegalStateException e) {
        broken = true;
        throw e;
      }
    }
    nextSynchroBytes(bytes);
    return value;
  }


  public final int[] nextSessionModularInteger(ModularContext ctx) {
    int bitLength = ctx.p.bitLength();
    // Sized from the word count of miP (four bytes per int), not from p's bit length; for 8 words
    // that gives 32 bytes.
    int byteLength = ctx.miP.length << 2;
    byte[] bytes = new byte[byteLength];
    int[] value;
    synchronized (sessionRandom) {
      if (broken) {
        throw new IllegalStateException("random generator does not work properly");
      }
      try {
        do {
          sessionRandom.engineNextBytes(bytes);
          // The last byte is the most significant in little-endian order; for a 255-bit p in 32
          // bytes the shift is 1, so the mask is 0x7F.
          bytes[byteLength - 1] &= (byte) (0xFF >>> (byteLength * Byte.SIZE) - bitLength);
          value = ctx.fromLittleEndianBytes(bytes, 0);
        } while (ctx.ge(value, ctx.miP) || ctx.isZero(value));

      } catch (IllegalStateException e) {
        broken = true;
        throw e;
      }
    }
    nextSynchroBytes(bytes);
    return value;
  }

  public final void nextMaskBytes(byte[] bytes) {
    synchronized (maskRandom) {
      nextRandomBytes(maskRandom, bytes);
    }
  }


  public final void nextSynchroBytes(byte[] bytes) {
    synchronized (synchroRandom) {
      nextRandomBytes(synchroRandom, bytes);
    }
  }


  /**
   * ByteBuffer defaults to big-endian, so each long is built from eight consecutive bytes, most
   * significant first.
   */
  public final void nextSynchroBytes(long[] longs) {
    byte[] bytes = new byte[longs.length << 3];
    nextSynchroBytes(bytes);
    ByteBuffer.wrap(bytes).asLongBuffer().get(longs);
  }

  public final void nextSynchroBytes(int[] ints) {
    byte[] bytes = new byte[ints.length << 2];
    nextSynchroBytes(bytes);
    for (int i = 0; i < ints.length; i++) {
      // Assembles big-endian ints; bytes 01 02 03 04 give 0x01020304.
      ints[i] = ((bytes[i << 2] & 0xFF) << 24)
          | ((bytes[i << 2 | 0x01] & 0xFF) << 16)
          | ((bytes[i << 2 | 0x02] & 0xFF) << 8)
          | (bytes[i << 2 | 0x03] & 0xFF);
    }
  }

  /**
   * Every public draw passes through here or repeats its check, so the broken flag is checked
   * before output and set on failure.
   */
  private void nextRandomBytes(RandomSpi randomSpi, byte[] bytes) {
    if (broken) {
      throw new IllegalStateException("random generator does not work properly");
    }
    try {
      randomSpi.engineNextBytes(bytes);
    } catch (IllegalStateException e) {
      broken = true;
      throw e;
    }
  }

  /**
   * Any IOException, including a missing file, yields null, which callers treat as an absent seed.
   */
  private static byte[] loadSeed(File path) {
    byte[] seed;
    try (FileInputStream fileInputStream = new FileInputStream(path)) {
      seed = Streams.readFully(fileInputStream, 32);
    } catch (IOException e) {
      seed = null;
    }
    return seed;
  }

  /**
   * Write failures are ignored; the generator keeps running, and the next start reads whatever
   * seed remains.
   */
  private static void saveSeed(byte[] seed, File path) {
    try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
      fileOutputStream.write(seed);
    } catch (IOException e) {
    }
  }

  /**
   * Static and shared by all instances; once set, it is never cleared.
   */
  private static boolean broken = false;

  /**
   * Its static block builds the instance, initializes it and only then creates defaultKey, which
   * init later uses to wrap and unwrap the session key.
   */
  static final class SingletonHolder {
    private static final ViPNetRandom instance;
    private static final Gost28147SecretKey defaultKey;
    static {
      instance = new ViPNetRandom();
      instance.randomInit();
      defaultKey = new Gost28147SecretKey(new byte[32], SingletonHolder.instance);
    }
  }

  /**
   * The generators are initialized in a fixed order: elliptic, session, mask, synchro. Both the
   * holder and init call this after all four fields are assigned.
   */
  final void randomInit() {
    ellipticRandom.initialize();
    sessionRandom.initialize();
    maskRandom.initialize();
    synchroRandom.initialize();
  }
}
