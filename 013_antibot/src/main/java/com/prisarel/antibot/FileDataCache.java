/*
 * Keeps named byte arrays in memory and stores them in one binary file: the constructor loads the
 * file, the typed getters and setters read and write the map, and save writes it back out.
 * Booleans are kept as one byte and strings as UTF-8, both going through setBytes and getBytes.
 * Every public instance method is synchronized on the cache, so all of them share one lock over
 * the map. When the binary file is absent, load copies keys from an older text config file, saves
 * them and deletes that file. Error message text comes from static helpers, each of which links a
 * call site once and then invokes its target with an index and a key.
 */
package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.OpenOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class FileDataCache {
  /**
   * Final, so it is assigned exactly once, at the end of the static block; slotsBf evaluates to 0.
   */
  private static final int blockLimitB;
  /**
   * The static int and long fields below are each assigned once in the static block. After that
   * they serve as fixed indices, sizes, flags and key arguments for the message helpers. Changing
   * one can change the file format or the stored booleans: for example, digitsDecimal is the
   * version number that save writes.
   */
  private static long encryptedStrings;
  private static int decodedCache;
  private static int encodedStrings;
  private static int cipherSeed2;
  private static int denyFlag;
  private static int secondFlag;
  private static int joinBlockedFlag;
  private static int keyH;
  private static int tempDenyChain;
  private static int keyJ;
  private static int keyKappa;
  private static int joinChain;
  private static int queueChain;
  private static long counterN;
  private static int partCount;
  private static int indexP;
  private static long flagQ;
  private static long maskR;
  private static int flagS;
  private static int keyTau;
  private static long maskU;
  private static int blockValueV;
  private static long keyOmega;
  private static long arrayLenX;
  private static int flagY;
  private static int limitZ;
  private static int countAa;
  private static int indexAb;
  private static int attemptCount;
  private static int partsExpected;
  /**
   * Holds Base64 cipher text per slot; filled by initEncodedTable and read by the method in the
   * existing comment below.
   */
  private static String[] encryptedTable;
  /**
   * Plaintext cache parallel to encryptedTable; a slot stays null until its first decryption.
   */
  private static String[] decryptedStrings;
  private static int indexOne;
  private static long indexAf;
  private static long maskG;
  private static int cutoffTimeHigh;
  private static long cutoffTimeLow2;
  private static long joinAllowedFlag;
  private static int flagAl;
  private static int addressLimit;
  private static int flagAn;
  private static long cacheSize;
  private static int argCount;
  private static long divisorThreshold;
  private static int divisorAr;
  private static int digitsDecimal;
  private static int divisorAt;
  private static int arrayLengthAu;
  private static int writeOffset;
  private static int indexAw;
  private static int hashIndex;
  private static int indexAy;
  private static long pingCountLimit;
  private static int joinRetryCount;
  private static int blockOffsetA;
  private static long sizeBc;
  private static int slotsBd;
  private static int ratioBe;
  private static int slotsBf;
  private static long denyChain;
  /**
   * Evaluates to 0, since zero shifted either way is still zero.
   */
  private static int nullStringIndex = (0 >>> 253 | 0 << -253) & ~0;

  /**
   * A HashMap keeps no order, so save writes entries in whatever order the map iterates; the byte
   * arrays are held by reference.
   */
  private final Map<String, byte[]> entries = new HashMap<>();
  private final String name;
  private final File file;

  static {
    // Order matters in this block: both tables are allocated before initEncodedTable runs, so that
    // call can write into encryptedTable without hitting a null array.
    encryptedStrings = Long.reverse(-6511709057083694185L);
    decodedCache = Integer.reverse(0);
    // Worked value: 65536 >>> 16 is 1. ~16 + 1 is -16, which an int shift masks to 16, and 65536
    // << 16 overflows to 0. The result is 1, the byte value that getBooleanOrDefault treats as
    // true.
    encodedStrings = 65536 >>> 16 | 65536 << ~16 + 1;
    // Shift distances are masked to their low five bits, so 219 becomes 27 and -219 becomes 5.
    // That gives 2^27 >>> 27 = 1 and 2^27 << 5 = 2^32, which wraps to 0, so the result is 1.
    cipherSeed2 = 134217728 >>> 219 | 134217728 << -219;
    denyFlag = 0 >>> 13 | 0 << -13;
    // Reversing Integer.MIN_VALUE moves the sign bit to bit 0, giving 1. So secondFlag is 1 and
    // keyH is 0, the two bytes that setBoolean writes.
    secondFlag = Integer.reverse(Integer.MIN_VALUE);
    keyH = 0 >>> 113 | 0 << ~113 + 1;
    tempDenyChain = 0 >>> 32 | 0 << -32;
    keyJ = Integer.reverse(Integer.MIN_VALUE);
    keyKappa = (0 >>> 240 | 0 << ~240 + 1) & ~0;
    joinChain = Integer.reverse(Integer.MIN_VALUE);
    queueChain = Integer.reverse(-1);
    counterN = Long.reverse(-6511709057083694185L);
    partCount = Integer.reverse(0);
    indexP = Integer.reverse(1073741824);
    flagQ = Long.reverse(8043924938577748887L);
    maskR = Long.reverse(-3891110078048108544L);
    flagS = (786432 >>> 18 | 786432 << -18) & ~0;
    keyTau = Integer.reverse(-1);
    maskU = Long.reverse(-6511709057083694185L);
    blockValueV = (4194304 >>> 52 | 4194304 << ~52 + 1) & ~0;
    keyOmega = Long.reverse(8043924938577748887L);
    arrayLenX = Long.reverse(-3891110078048108544L);
    flagY = (0 >>> 25 | 0 << -25) & ~0;
    limitZ = (0 >>> 39 | 0 << ~39 + 1) & ~0;
    countAa = Integer.reverse(0);
    indexAb = Integer.reverse(0);
    attemptCount = (0 >>> 222 | 0 << ~222 + 1) & ~0;
    partsExpected = Integer.reverse(0);
    indexOne = Integer.reverse(-1610612736);
    indexAf = Long.reverse(8043924938577748887L);
    maskG = Long.reverse(-3891110078048108544L);
    cutoffTimeHigh = Integer.reverse(1610612736);
    cutoffTimeLow2 = Long.reverse(8043924938577748887L);
    joinAllowedFlag = Long.reverse(-3891110078048108544L);
    joinBlockedFlag = 237568 >>> 236 | 237568 << -236;
    flagAl = Integer.reverse(1946157056);
    addressLimit = Integer.reverse(-536870912);
    flagAn = Integer.reverse(-1);
    cacheSize = Long.reverse(-6511709057083694185L);
    argCount = Integer.reverse(268435456);
    divisorThreshold = Long.reverse(-6511709057083694185L);
    divisorAr = 0 >>> 52 | 0 << ~52 + 1;
    digitsDecimal = Integer.reverse(0);
    divisorAt = Integer.reverse(0);
    arrayLengthAu = 0 >>> 224 | 0 << ~224 + 1;
    writeOffset = Integer.reverse(0);
    indexAw = 0 >>> 123 | 0 << -123;
    hashIndex = (18 >>> 129 | 18 << -129) & ~0;
    indexAy = (-1 >>> 69 | -1 << -69) & ~0;
    pingCountLimit = Long.reverse(-6511709057083694185L);
    joinRetryCount = (20971520 >>> 149 | 20971520 << -149) & ~0;
    blockOffsetA = Integer.reverse(-1);
    sizeBc = Long.reverse(-6511709057083694185L);
    // -805306368 is 0xD0000000; reversed it becomes 0xB, so both tables get 11 slots, matching
    // slots 0 to 10 filled in initEncodedTable.
    slotsBd = Integer.reverse(-805306368);
    ratioBe = Integer.reverse(-805306368);
    slotsBf = Integer.reverse(0);
    decryptedStrings = new String[slotsBd];
    encryptedTable = new String[ratioBe];
    initEncodedTable();
    blockLimitB = slotsBf;
  }

  // Decrypts and caches the table entry in the given slot; found by name from bootstrapCallSite
  private static String a(int slot, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The seed is mixed with two constants, and the resulting 64-bit value supplies the 8 DES key
    // bytes.
    long keyValue = seed ^ 0x53L ^ 0xb2d7de4e75e54540L;
    // Decryption happens only on the first request for a slot; later calls return the cached
    // string.
    if (decryptedStrings[slot] == null) {
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      byte[] key;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        key = new byte[8];
        // The key bytes are taken big-endian: for index i, shifting left by 8*i drops the higher
        // bytes and >>> 56 keeps the next one, so index 1 takes bits 55 to 48.
        key[0] = (byte) (keyValue >>> 56);
        for (int index = 1; index < 8; ++ index) {
          key[index] = (byte) (keyValue << index * 8 >>> 56);
        }
      } catch (Exception e) {
        // A failure in getInstance is replaced by a RuntimeException, and the original exception
        // is not attached as its cause.
        throw new RuntimeException(StringTable.decode("", (byte) 58, 66));
      }
      // Mode 2 is Cipher.DECRYPT_MODE. The IV is 8 zero bytes, which is the DES block size.
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
      // The slot's Base64 text is decoded, decrypted and read as UTF-8, and the result is cached
      // in the same slot index.
      decryptedStrings[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[slot])), StandardCharsets.UTF_8);
    }
    return decryptedStrings[slot];
  }

  /**
   * Loads right away, so a new instance reflects the file on disk, or the migrated legacy data if
   * the file is missing.
   */
  public FileDataCache(String name, File file) {
    this.name = name;
    this.file = file;
    load();
  }

  /**
   * Runs from the static block, after encryptedTable is allocated. It fills the table and rethrows
   * any failure unchecked.
   */
  private static void initEncodedTable() {
    try {
      denyChain = -1601966660938136074L;
      long v4 = denyChain ^ 0xb2d7de4e75e54540L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] key = new byte[8];
      key[0] = (byte) (v4 >>> 56);
      for (int index = 1; index < 8; ++ index) {
        key[index] = (byte) (v4 << index * 8 >>> 56);
      }
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
      // With max at 1 the loop body runs once, for index 0, and that case assigns all eleven
      // slots.
      int max = 1;
      for (int index = 0; index < max; ++ index) {
        switch (index) {
          case 0:
            encryptedTable[0] = TextTable.decrypt("", (byte) 21, 65);
            encryptedTable[1] = ConstantPool.decrypt("", (byte) 21, 65);
            encryptedTable[2] = LiteralStore.decode("", (byte) 21, 66);
            encryptedTable[3] = TextStore.unscramble("", (byte) 21, 67);
            encryptedTable[4] = StringBank.restore("", (byte) 21, 70);
            encryptedTable[5] = LiteralBank.unscramble("", (byte) 21, 67);
            encryptedTable[6] = TextBank.reveal("", (byte) 21, 69);
            encryptedTable[7] = TextTable.decode("", (byte) 21, 66);
            encryptedTable[8] = StringArchive.unmask("", (byte) 21, 68);
            encryptedTable[9] = TextBank.reveal("", (byte) 21, 69);
            encryptedTable[10] = StringTable.unmask("", (byte) 21, 68);
            break;
          case 1:
            encryptedTable[0] = TextBank.unmask("", (byte) 21, 68);
            encryptedTable[1] = LiteralArchive.decrypt("", (byte) 21, 65);
            encryptedTable[2] = TextArchive.unmask("", (byte) 21, 68);
            encryptedTable[3] = StringVault.decode("", (byte) 21, 66);
            encryptedTable[4] = LiteralVault.reveal("", (byte) 21, 69);
            encryptedTable[5] = TextVault.unscramble("", (byte) 21, 67);
            encryptedTable[6] = StringBank.unscramble("", (byte) 21, 67);
            encryptedTable[7] = StringCache.decrypt("", (byte) 21, 65);
            encryptedTable[8] = TextVault.reveal("", (byte) 21, 69);
            encryptedTable[9] = LiteralCache.decode("", (byte) 21, 66);
            encryptedTable[10] = TextCache.reveal("", (byte) 21, 69);
            break;
          case 2:
            encryptedTable[0] = TextStore.decode("", (byte) 21, 66);
            break;
          case 4:
            encryptedTable[0] = LiteralCache.unscramble("", (byte) 21, 67);
            break;
          default:
            break;
        }
      }
    } catch (Throwable throwable) {
      // Because rethrow throws without wrapping, a checked exception escapes the static
      // initializer, where the JVM wraps it in ExceptionInInitializerError.
      throw rethrow(throwable);
    }
  }

  public synchronized Byte getByte(String name, @Nullable Byte def) {
    byte[] bytes = getBytes(name);
    if (bytes != null) {
      // tempDenyChain is 0, so this reads the first byte. An empty array returns def, because 0 >=
      // 0.
      if (tempDenyChain >= bytes.length) {
        return def;
      }
      return bytes[tempDenyChain];
    }
    return def;
  }

  /**
   * Bootstrap for the message helpers. It receives the lookup, a name and the requested
   * (int,long)String type from CallSiteLinkage.site.
   */
  private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String variableName, MethodType methodType) {
    try {
      // Finds a static method of this class by a name built from bytes and a descriptor. It adapts
      // that method to the requested type with asType and wraps it in a MutableCallSite.
      return new MutableCallSite(lookup.findStatic(FileDataCache.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(LiteralBank.decrypt("", (byte) 117, 65), FileDataCache.class.getClassLoader())).asType(methodType));
    } catch (Exception e) {
      // The message includes the requested name and type, and the lookup failure is kept as the
      // cause.
      throw new RuntimeException(StringSource.decrypt("", (byte) 117, 65) + variableName + TextBank.unscramble("", (byte) 117, 67) + methodType.toString(), e);
    }
  }

  /**
   * Builds bytes from the consumer through JsonCatalog and stores them with setBytes, which throws
   * if the result is null.
   */
  public synchronized FileDataCache edit(String name, Consumer<DataWriter> data) {
    return this.setBytes(name, JsonCatalog.parseUniqueReference(data));
  }

  public synchronized boolean contains(String name) {
    return entries.containsKey(name);
  }

  /**
   * Returns the array held in the map, not a copy, so writing into it changes the cached entry;
   * returns null for an unknown name.
   */
  @Nullable
  public synchronized byte[] getBytes(String name) {
    return entries.get(name);
  }

  public synchronized void setString(String name, String string) {
    if (string == null) {
      // A null string is rejected instead of being stored; the message comes from call-site slot
      // 0.
      throw new IllegalArgumentException(nullStringMessage(nullStringIndex, encryptedStrings));
    }
    byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
    setBytes(name, bytes);
  }

  @Nullable
  public synchronized String getString(String name) {
    return getStringOrDefault(name, null);
  }

  /**
   * keyJ is 1 and keyKappa is 0, so the entry becomes a one-byte array holding b.
   */
  public synchronized void setByte(String name, byte b) {
    byte[] bytes = new byte[keyJ];
    bytes[keyKappa] = b;
    setBytes(name, bytes);
  }

  /**
   * The map is cleared first, so reloading discards any changes that were not saved.
   */
  public synchronized void load() {
    try {
      entries.clear();
      if (file.exists()) {
        // partCount is 0, so no open options are passed.
        BufferedInputStream bufferedInputStream = FileUtils.openInputStream(file, new OpenOption[partCount]);

        try {
          DataInputStream dataInputStream = new DataInputStream(bufferedInputStream);

          try {
            // The file holds an int version, an int entry count, and then for each entry a
            // writeUTF name, an int length and that many raw bytes.
            int version = dataInputStream.readInt();
            // Only a version above 0 is rejected. UnsupportedOperationException is not an
            // IOException, so it leaves load instead of being logged below.
            if (version > 0) {
              throw new UnsupportedOperationException(versionMessageStart(indexP, flagQ ^ maskR) + file + versionMessageMiddle(flagS & keyTau, maskU) + version + versionMessageEnd(blockValueV, keyOmega ^ arrayLenX) + flagY);
            }

            int entriesAmount = dataInputStream.readInt();

            // limitZ is 0. A count of zero or less reads no entries.
            for (int ix = limitZ; ix < entriesAmount; ++ ix) {
              String name = dataInputStream.readUTF();
              byte[] data = new byte[dataInputStream.readInt()];
              dataInputStream.readFully(data);
              // If a name appears twice, the later entry replaces the earlier one.
              entries.put(name, data);
            }
          } catch (Throwable t) {
            // The index evaluates to 0, so get returns the stream itself and this is a null check.
            // On failure the wrapper is closed before rethrowing, and the outer handler then
            // closes the buffered stream too.
            if (Collections.singletonList(dataInputStream).get(indexAb) != null) {
              dataInputStream.close();
            }
            throw t;
          }

          // On success the data stream is closed here, which also closes the buffered stream it
          // wraps.
          if (Collections.singletonList(dataInputStream).get(countAa) != null) {
            dataInputStream.close();
          }
        } catch (Throwable t) {
          if (Collections.singletonList(bufferedInputStream).get(partsExpected) != null) {
            bufferedInputStream.close();
          }
          throw t;
        }

        if (Collections.singletonList(bufferedInputStream).get(attemptCount) != null) {
          bufferedInputStream.close();
        }
      } else {
        // Migrate entries from the older per-name file, then remove it
        File legacy = new File(file.getParentFile(), name.toLowerCase(Locale.ENGLISH) + legacyFileSuffix(indexOne, indexAf ^ maskG));
        if (legacy.exists()) {
          ConfigFileReader configFileReader = new ConfigFileReader(legacy);

          // Only the keys under one fixed section of the legacy file are copied.
          for (String key : configFileReader.getKeys(legacySectionKey(cutoffTimeHigh, cutoffTimeLow2 ^ joinAllowedFlag))) {
            if (key != null && !key.isEmpty()) {
              String value = configFileReader.getString(key);
              if (value == null) {
                continue;
              }

              if (!value.isEmpty()) {
                // Non-empty values are Base64-decoded through StringCipher. Empty values stay
                // empty and are stored as zero-length arrays.
                value = StringCipher.decodeBase64String(value);
              }

              if (value != null) {
                // One character in each key is replaced by another before storing; both characters
                // come from static fields.
                entries.put(key.replace((char) joinBlockedFlag, (char) flagAl), value.getBytes(StandardCharsets.UTF_8));
              }
            }
          }

          // Saving before deleting means that if save throws, the legacy file stays in place and
          // the migration can run again next time.
          save();
          if (!legacy.delete()) {
            // If the delete fails now, the file is removed when the JVM exits.
            legacy.deleteOnExit();
          }
        }
      }
    } catch (IOException e) {
      // IO failures are logged, not thrown. Entries read before the failure remain, so a file cut
      // off in the third entry leaves the first two loaded.
      Logger2.error(loadErrorStart(addressLimit & flagAn, cacheSize) + file + loadErrorEnd(argCount, divisorThreshold), e);
    }
  }

  public synchronized void save() {
    try {
      // The file is created first if needed; divisorAr is 0, so the stream opens with no options.
      FileUtils.ensureFileExists(file);
      BufferedOutputStream bufferedOutputStream = FileUtils.openOutputStream(file, new OpenOption[divisorAr]);

      try {
        DataOutputStream outputStream = new DataOutputStream(bufferedOutputStream);

        try {
          // digitsDecimal is 0, which load accepts because it rejects only versions above 0.
          outputStream.writeInt(digitsDecimal);
          outputStream.writeInt(entries.size());

          for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            String name = entry.getKey();
            byte[] data = entry.getValue();
            // writeUTF throws UTFDataFormatException for a name longer than 65535 encoded bytes;
            // the handler below turns that into a RuntimeException.
            outputStream.writeUTF(name);
            outputStream.writeInt(data.length);
            outputStream.write(data);
          }

          // Flushing pushes the buffered bytes to the file before the streams are closed.
          outputStream.flush();
        } catch (Throwable t) {
          if (Collections.singletonList(outputStream).get(arrayLengthAu) != null) {
            outputStream.close();
          }
          throw t;
        }

        if (Collections.singletonList(outputStream).get(divisorAt) != null) {
          outputStream.close();
        }
      } catch (Throwable t) {
        if (Collections.singletonList(bufferedOutputStream).get(indexAw) != null) {
          bufferedOutputStream.close();
        }
        throw t;
      }

      if (Collections.singletonList(bufferedOutputStream).get(writeOffset) != null) {
        bufferedOutputStream.close();
      }
    } catch (IOException e) {
      // Unlike load, save turns IO failures into a RuntimeException that reaches the caller.
      throw new RuntimeException(saveErrorStart(hashIndex & indexAy, pingCountLimit) + file + saveErrorEnd(joinRetryCount & blockOffsetA, sizeBc), e);
    }
  }

  public synchronized boolean getBoolean(String key) {
    // decodedCache is 0, so a missing or empty entry reads as false.
    return getBooleanOrDefault(key, decodedCache != 0);
  }

  @Nullable
  public synchronized String getStringOrDefault(String name, String def) {
    byte[] bytes = getBytes(name);
    return bytes != null ? new String(bytes, StandardCharsets.UTF_8) : def;
  }

  public synchronized boolean getBooleanOrDefault(String key, boolean def) {
    Byte b = findByte(key);
    if (b != null) {
      // encodedStrings is 1, cipherSeed2 & 1 is 1 and denyFlag is 0. So a stored byte of 1 gives
      // true, and any other byte, such as 0 or 2, gives false.
      return (byte) b == encodedStrings ? (cipherSeed2 & 1) != 0 : (denyFlag & 1) != 0;
    }
    return def;
  }

  public synchronized void setBoolean(String key, boolean value) {
    // Writes 1 for true and 0 for false, the values getBooleanOrDefault checks for.
    setByte(key, (byte) (value ? secondFlag : keyH));
  }

  /**
   * Changes only the map and returns this so calls can be chained; the file changes only when save
   * is called.
   */
  public synchronized FileDataCache remove(String name) {
    entries.remove(name);
    return this;
  }

  /**
   * Stores the caller's array by reference; nothing is written to disk until save.
   */
  public synchronized FileDataCache setBytes(String name, byte[] data) {
    if (data == null) {
      throw new IllegalArgumentException(nullBytesMessage(joinChain & queueChain, counterN));
    }
    entries.put(name, data);
    return this;
  }

  @Nullable
  public synchronized Byte findByte(String key) {
    return getByte(key, (Byte) null);
  }

  /**
   * The unchecked cast lets a checked exception be thrown without being declared. The declared
   * RuntimeException return lets callers write throw rethrow(t), although the method never
   * returns.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable rootCause) throws T {
    throw (T) rootCause;
  }

  /**
   * Call-site slot 0 holds this helper's site. The first call links it, and later calls reuse the
   * stored cell.
   */
  private static String nullStringMessage(int index, long key) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
    if (cell == null) {
      try {
        // site gets the bootstrap handle, a lookup, a name and stringType; it checks that the
        // linked target's type equals stringType.
        cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringType()), null);
      } catch (LinkageError failure) {
        // A linkage failure is stored so that every later call rethrows the same error instead of
        // trying to link again.
        cell = CallSiteLinkage.keep(0, null, failure);
      }
    }
    try {
      // invokeExact needs the exact static types, so the result is cast to String and the
      // arguments stay int and long.
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // Any failure from the target is rethrown unchanged through pass.
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 1 holds the bootstrap method handle that all message slots share; cells 0 and 2 to 11
   * hold call sites.
   */
  private static MethodHandle lookupBootstrap() {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(FileDataCache.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException failure) {
        // Reflective failures are converted to the matching LinkageError, so they can be stored in
        // a cell.
        cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
      } catch (LinkageError failure) {
        cell = CallSiteLinkage.keep(1, null, failure);
      }
    }
    return (MethodHandle) cell.get();
  }

  /**
   * (Lookup, String, MethodType)Object, the parameter list of bootstrapCallSite.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, parameterTypes);
  }

  /**
   * (int, long)String, the type every message call site must have, as checked in site.
   */
  private static MethodType stringType() {
    Class<?>[] parameterTypes = { int.class, long.class };
    return MethodType.methodType(String.class, parameterTypes);
  }

  /**
   * Same linking as nullStringMessage on cell 2; supplies the leading text of load's
   * unsupported-version message.
   */
  private static String versionMessageStart(int index, long key) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringType()), null);
      } catch (LinkageError failure) {
        cell = CallSiteLinkage.keep(2, null, failure);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 3; the text placed between the file path and the version number.
   */
  private static String versionMessageMiddle(int index, long key) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(3, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringType()), null);
      } catch (LinkageError failure) {
        cell = CallSiteLinkage.keep(3, null, failure);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 4; the text that follows the version number.
   */
  private static String versionMessageEnd(int index, long key) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(4, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringType()), null);
      } catch (LinkageError failure) {
        cell = CallSiteLinkage.keep(4, null, failure);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 5; the suffix added to the lowercased cache name to form the legacy file name.
   */
  private static String legacyFileSuffix(int index, long key) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(5);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(5, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringType()), null);
      } catch (LinkageError failure) {
        cell = CallSiteLinkage.keep(5, null, failure);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 6; the section whose keys are migrated from the legacy file.
   */
  private static String legacySectionKey(int index, long key) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(6);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(6, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringType()), null);
      } catch (LinkageError failure) {
        cell = CallSiteLinkage.keep(6, null, failure);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 7; the text before the file path in load's error log.
   */
  private static String loadErrorStart(int index, long key) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(7);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(7, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringType()), null);
      } catch (LinkageError failure) {
        cell = CallSiteLinkage.keep(7, null, failure);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 8; the text after the file path in load's error log.
   */
  private static String loadErrorEnd(int index, long key) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(8);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(8, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringType()), null);
      } catch (LinkageError failure) {
        cell = CallSiteLinkage.keep(8, null, failure);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 9; the text before the file path in save's exception.
   */
  private static String saveErrorStart(int index, long key) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(9);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(9, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringType()), null);
      } catch (LinkageError failure) {
        cell = CallSiteLinkage.keep(9, null, failure);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 10; the text after the file path in save's exception.
   */
  private static String saveErrorEnd(int index, long key) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(10);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(10, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringType()), null);
      } catch (LinkageError failure) {
        cell = CallSiteLinkage.keep(10, null, failure);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 11; the message for setBytes when it receives a null array.
   */
  private static String nullBytesMessage(int index, long key) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(11);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(11, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringType()), null);
      } catch (LinkageError failure) {
        cell = CallSiteLinkage.keep(11, null, failure);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  // Lazily linked call sites, one cell per site; a linkage failure is kept and rethrown on each use
  private static final class CallSiteLinkage {
    /**
     * Twelve slots, indices 0 to 11, one for each helper cell above.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(12);

    /**
     * The linked object, either a CallSite or a MethodHandle; null when error is set.
     */
    final Object value;

    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps the first cell stored, so threads that link at the same time all end up
     * using the winner's value or error.
     */
    static CallSiteLinkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
      return cells.get(index);
    }

    /**
     * Throws the stored error on every call, so a failed link fails every use the same way.
     */
    Object get() {
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }

    /**
     * args are lookup, name and type in that order, which is why args[2] is the expected type.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object value = bootstrap.invokeWithArguments(args);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) value).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        } else {
          return value;
        }
      } catch (Error error) {
        // Errors pass through unchanged; any other throwable is wrapped in BootstrapMethodError.
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Accepts only a bootstrap whose first of at least two parameters is a Lookup. Its result is
     * passed through an identity handle for the Class in args[2].
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() >= 2) {
          if (bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
            return MethodHandles.identity((Class<?>) args[2])
                .invoke(bootstrap.invokeWithArguments(args));
          }
        }
        throw new BootstrapMethodError();
      } catch (Error throwable) {
        throw throwable;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(ReflectiveOperationException exception) {
      // A LinkageError cause is returned directly. Otherwise the exception type picks the error:
      // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
      // IncompatibleClassChangeError as the fallback.
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      } else {
        LinkageError wrapper = new IncompatibleClassChangeError(exception.getMessage());
        if (exception instanceof IllegalAccessException) {
          wrapper = new IllegalAccessError(exception.getMessage());
        }

        if (exception instanceof NoSuchMethodException) {
          wrapper = new NoSuchMethodError(exception.getMessage());
        }

        if (exception instanceof NoSuchFieldException) {
          wrapper = new NoSuchFieldError(exception.getMessage());
        }

        // The cause is the exception's own cause when it has one, otherwise the exception itself.
        wrapper.initCause(exception.getCause() == null ? exception : exception.getCause());
        return (LinkageError) wrapper;
      }
    }

    /**
     * Same unchecked-cast throw as rethrow, so the helpers can rethrow any Throwable without
     * declaring it.
     */
    static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
      throw (T) exception;
    }
  }
}
