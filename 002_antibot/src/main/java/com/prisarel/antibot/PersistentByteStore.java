/*
 * Keeps a map from names to byte arrays in memory and stores it in one binary file. The
 * constructor loads the file. The typed put and get methods work on the map under the instance
 * lock. save writes the whole map back, and only when it is called. The file holds an int format
 * version, an int entry count, then for each entry a modified-UTF-8 key, an int length and the raw
 * bytes. Message text is held in a static table that is decrypted per slot on first use through
 * cached method handles and call sites.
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

/**
 * Every public instance method is synchronized on the store, so calls on one store run one at a
 * time. All static state is fixed during class initialization.
 */
public class PersistentByteStore {
   private static int falseMask;
   private static long loadErrorPrefixKey;
   private static int saveErrorSuffixMaskB;
   private static int reservedSeed;
   private static int loadErrorSuffixIndex;
   /**
    * offsetA and offsetB are set before the static block runs, because static initializers run in
    * textual order. offsetA & offsetB is 0 & -1 = 0, the table slot of the null-string message.
    */
   private static int offsetA = Integer.reverse(0);
   private static int valueIndex;
   private static int loadDataFailIndex;
   private static long legacySuffixKeyB;
   private static int saveErrorSuffixMaskA;
   private static int saveErrorPrefixIndex;
   private static int versionErrorSuffixIndex;
   private static int errorIndex;
   /**
    * Final, and assigned only at the end of the static block from reservedSeed, which is 0.
    */
   private static final int reservedValue;
   private static int logArgCount;
   private static int firstEntryIndex;
   private static int saveDataFailIndex;
   private static int legacySuffixIndex;
   private static int outputOptionCount;
   private static int saveStreamFailIndex;
   /**
    * Plaintext cache indexed like encryptedStrings. A slot stays null until a() decrypts it the
    * first time.
    */
   private static String[] decryptedStrings;
   private static long nullBytesKeyB;
   private static long nullBytesKeyA;
   private static int loadDataDoneIndex;
   private static int messageCode;
   private static int saveDataDoneIndex;
   private static long saveErrorPrefixKeyA;
   private static long nullStringKey;
   private static int loadStreamFailIndex;
   private static long versionErrorPrefixKeyB;
   private static int falseByteValue;
   private static int loadStreamDoneIndex;
   /**
    * Used only to build the legacy file name in load. It is lowercased with Locale.ENGLISH so the
    * name does not depend on the default locale.
    */
   private final String name;
   private final File file;
   /**
    * Holds the very arrays callers pass to putBytes, and getBytes hands them back as they are.
    * Changing such an array changes the stored value until the next load.
    */
   private final Map<String, byte[]> entries = new HashMap<>();
   private static long saveErrorSuffixKey;
   private static int legacySectionIndex;
   private static int saveStreamDoneIndex;
   private static int loadErrorPrefixIndex;
   private static long legacySuffixKeyA;
   private static int offsetB = Integer.reverse(-1);
   private static long cipherSeed;
   private static int versionErrorMiddleMaskB;
   private static int defaultFlag;
   private static int trueMask;
   private static int versionErrorMiddleMaskA;
   private static long saveErrorPrefixKeyB;
   /**
    * Base64 ciphertexts filled once by initStringTable; a() reads one slot per index.
    */
   private static String[] encryptedStrings;
   private static long legacySectionKeyB;
   private static int trueByte;
   private static long versionErrorSuffixKeyB;
   private static int boolDefaultMask;
   private static int arrayLength;
   private static int encryptedCapacity;
   private static long versionErrorSuffixKeyA;
   private static long loadErrorSuffixKey;
   private static int decryptedCapacity;
   private static int valueIndexZero;
   private static long versionErrorPrefixKeyA;
   private static int replaceTo;
   private static int trueByteValue;
   private static long versionErrorMiddleKey;
   private static long legacySectionKeyA;
   private static int supportedVersion;
   private static int formatVersion;
   private static int replaceFrom;

   // constants are computed at class load, then the encrypted string table is filled
   static {
      // Each Integer.reverse below is a bit reversal, and each x >>> n | x << -n is a rotate right
      // by n mod 32, so every field gets a fixed number. For example, 64 >>> 6 | 64 << -6 gives
      // errorIndex = 1.
      nullStringKey = Long.reverse(-8339720944697287326L);
      defaultFlag = Integer.reverse(0);
      // 211 mod 32 is 19 and 524288 is 2^19, so trueByte is 1, the stored byte getBoolean reads as
      // true. trueMask below also comes out as 1 and falseMask as 0.
      trueByte = 524288 >>> 211 | 524288 << -211;
      trueMask = 16 >>> 228 | 16 << -228;
      falseMask = Integer.reverse(0);
      // 2^28 rotated right by 28 gives trueByteValue = 1, and falseByteValue is 0. So putBoolean
      // stores exactly the bytes getBoolean tests for.
      trueByteValue = 268435456 >>> 92 | 268435456 << ~92 + 1;
      falseByteValue = Integer.reverse(0);
      valueIndex = 0 >>> 102 | 0 << ~102 + 1;
      // 2^18 rotated right by 146 mod 32 = 18 gives arrayLength = 1, so putByte stores one-byte
      // arrays.
      arrayLength = 262144 >>> 146 | 262144 << -146;
      valueIndexZero = Integer.reverse(0);
      errorIndex = 64 >>> 6 | 64 << ~6 + 1;
      nullBytesKeyA = Long.reverse(-8483836132773143198L);
      nullBytesKeyB = Long.reverse(432345564227567616L);
      boolDefaultMask = 0 >>> 35 | 0 << ~35 + 1;
      // Reversing 2^30 gives 2, the slot of the version-error prefix. versionErrorMiddleMaskA &
      // versionErrorMiddleMaskB below is 3 & -1 = 3, and versionErrorSuffixIndex is 2^17 rotated
      // right by 15, which is 4.
      messageCode = Integer.reverse(1073741824);
      versionErrorPrefixKeyA = Long.reverse(-8483836132773143198L);
      versionErrorPrefixKeyB = Long.reverse(432345564227567616L);
      versionErrorMiddleMaskA = 3 >>> 96 | 3 << ~96 + 1;
      versionErrorMiddleMaskB = (-1 >>> 158 | -1 << ~158 + 1) & ~0;
      versionErrorMiddleKey = Long.reverse(-8339720944697287326L);
      versionErrorSuffixIndex = (131072 >>> 15 | 131072 << -15) & ~0;
      versionErrorSuffixKeyA = Long.reverse(-8483836132773143198L);
      versionErrorSuffixKeyB = Long.reverse(432345564227567616L);
      // supportedVersion is 0 and is the number shown in the version error. firstEntryIndex and
      // all the close-check indices below are 0, so each singletonList(...).get(index) returns the
      // stream itself.
      supportedVersion = (0 >>> 202 | 0 << ~202 + 1) & ~0;
      firstEntryIndex = (0 >>> 238 | 0 << -238) & ~0;
      loadDataDoneIndex = Integer.reverse(0);
      loadDataFailIndex = Integer.reverse(0);
      loadStreamDoneIndex = (0 >>> 165 | 0 << -165) & ~0;
      loadStreamFailIndex = Integer.reverse(0);
      // 5 * 2^26 rotated right by 26 gives slot 5 for the legacy file suffix. legacySectionIndex
      // below is 3 * 2^28 rotated right by 27, which is 6.
      legacySuffixIndex = (335544320 >>> 186 | 335544320 << -186) & ~0;
      legacySuffixKeyA = Long.reverse(-8483836132773143198L);
      legacySuffixKeyB = Long.reverse(432345564227567616L);
      legacySectionIndex = 805306368 >>> 155 | 805306368 << -155;
      legacySectionKeyA = Long.reverse(-8483836132773143198L);
      legacySectionKeyB = Long.reverse(432345564227567616L);
      // 1856 is 58 * 32, so replaceFrom is 58 (':'). replaceTo is 46 * 2^17 rotated right by 17,
      // which is 46 ('.'). Migrated legacy keys get every ':' replaced by '.'.
      replaceFrom = (1856 >>> 5 | 1856 << ~5 + 1) & ~0;
      replaceTo = 6029312 >>> 49 | 6029312 << ~49 + 1;
      // Reversing 0xE0000000 sets the three low bits, giving slot 7. loadErrorSuffixIndex is 2^15
      // rotated right by 12, which is slot 8.
      loadErrorPrefixIndex = Integer.reverse(-536870912);
      loadErrorPrefixKey = Long.reverse(-8339720944697287326L);
      loadErrorSuffixIndex = 32768 >>> 204 | 32768 << ~204 + 1;
      loadErrorSuffixKey = Long.reverse(-8339720944697287326L);
      // logArgCount, outputOptionCount and formatVersion are all 0. The logger gets an empty
      // argument array, the output stream an empty option array, and save writes version 0.
      logArgCount = 0 >>> 35 | 0 << -35;
      outputOptionCount = Integer.reverse(0);
      formatVersion = Integer.reverse(0);
      saveDataDoneIndex = Integer.reverse(0);
      saveDataFailIndex = Integer.reverse(0);
      saveStreamDoneIndex = (0 >>> 54 | 0 << ~54 + 1) & ~0;
      saveStreamFailIndex = Integer.reverse(0);
      // 9 * 2^22 rotated right by 22 gives slot 9 for the save-error prefix. saveErrorSuffixMaskA
      // reverses 0x50000000 to 10, and ANDing with -1 keeps it, giving slot 10.
      saveErrorPrefixIndex = (37748736 >>> 22 | 37748736 << ~22 + 1) & ~0;
      saveErrorPrefixKeyA = Long.reverse(-8483836132773143198L);
      saveErrorPrefixKeyB = Long.reverse(432345564227567616L);
      saveErrorSuffixMaskA = Integer.reverse(1342177280);
      saveErrorSuffixMaskB = -1 >>> 178 | -1 << -178;
      saveErrorSuffixKey = Long.reverse(-8339720944697287326L);
      // Both capacities come out as 11 (11 * 2^12 and 11 * 2^10, rotated right by 12 and by 10).
      // That covers slots 0 to 10 used by the message methods.
      decryptedCapacity = (45056 >>> 108 | 45056 << ~108 + 1) & ~0;
      encryptedCapacity = 11264 >>> 170 | 11264 << -170;
      reservedSeed = (0 >>> 118 | 0 << ~118 + 1) & ~0;
      // Both arrays must exist before initStringTable writes into them. If it throws, class
      // initialization fails, and a non-Error throwable arrives wrapped in
      // ExceptionInInitializerError.
      decryptedStrings = new String[decryptedCapacity];
      encryptedStrings = new String[encryptedCapacity];
      initStringTable();
      reservedValue = reservedSeed;
   }

   /**
    * True for any stored key, even one whose value is an empty array, which getByte treats as
    * absent.
    */
   public synchronized boolean contains(String key) {
      return this.entries.containsKey(key);
   }

   /**
    * Decodes the stored bytes as UTF-8. The default is used only when the key is absent, so a
    * stored empty array yields "".
    */
   @Nullable
   public synchronized String getString(String key, String defaultValue) {
      byte[] data = this.getBytes(key);
      return data != null ? new String(data, StandardCharsets.UTF_8) : defaultValue;
   }

   /**
    * The unboxed byte is compared with trueByte (1). A stored 1 gives true and any other stored
    * byte gives false. A missing key or an empty array gives defaultValue.
    */
   public synchronized boolean getBoolean(String key, boolean defaultValue) {
      Byte data = this.getByte(key);
      return data != null ? (data == trueByte ? (trueMask & 1) != 0 : (falseMask & 1) != 0) : defaultValue;
   }

   /**
    * The file is read, or a legacy file migrated, before the store is returned. A version error
    * escapes the constructor as UnsupportedOperationException, while read IOExceptions are only
    * logged.
    */
   public PersistentByteStore(String name, File file) {
      this.name = name;
      this.file = file;
      this.load();
   }

   /**
    * Stores whatever ResourceCodec.buildBytes returns for the writer callback, replacing any
    * earlier value. A null result is refused by putBytes.
    */
   public synchronized PersistentByteStore edit(String key, Consumer<ByteWriter> writer) {
      return this.putBytes(key, ResourceCodec.buildBytes(writer));
   }

   /**
    * Returns the stored array itself, not a copy, or null when the key is absent.
    */
   @Nullable
   public synchronized byte[] getBytes(String key) {
      return this.entries.get(key);
   }

   /**
    * Null is refused with the message from slot 1. So the map never holds null, and a null from
    * getBytes always means the key is absent.
    */
   public synchronized PersistentByteStore putBytes(String key, byte[] bytes) {
      if (bytes == null) {
         throw new IllegalArgumentException(nullBytesMessage(errorIndex, nullBytesKeyA ^ nullBytesKeyB));
      } else {
         this.entries.put(key, bytes);
         return this;
      }
   }

   /**
    * Stores a one-byte array holding 1 for true or 0 for false.
    */
   public synchronized PersistentByteStore putBoolean(String key, boolean value) {
      return this.putByte(key, (byte)(value ? trueByteValue : falseByteValue));
   }

   // decrypts and caches one table entry; resolved by name from bootstrap
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with two fixed values to form the 64-bit DES key material. Only
      // the first key to reach a slot decides its cached text.
      long mixedKey = key ^ 0x60L ^ 0x7ec9dae20e8f6198L;
      // Only the first call for a slot decrypts; later calls return the cached string.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A failure to obtain the cipher or key factory surfaces as an unchecked
            // RuntimeException instead of the lookup exception.
            throw new RuntimeException(PhiStrings.decode("", (byte) 22, 65));
         }
         // Key bytes are taken most significant first: byte i is bits 63-8i down to 56-8i. A key
         // of 0x0102030405060708 gives bytes 1, 2, ..., 8.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(mixedKey >>> 56));
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(mixedKey << i * 8 >>> 56));
         }
         // The IV is eight zero bytes, so the result depends only on the key and the Base64 text
         // in the slot.
         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64, padding and block-size errors propagate as they are. The call-site code passes
         // them on unchanged.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }
      return decryptedStrings[index];
   }

   /**
    * Writes the whole map, replacing the file's contents as the stream opener does. Nothing
    * reaches disk between puts unless save is called.
    */
   public synchronized void save() {
      try {
         FileUtils.createIfAbsent(this.file);
         BufferedOutputStream outputStream = FileUtils.openBufferedOutput(this.file, new OpenOption[outputOptionCount]);
         try {
            DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
            try {
               // The header is formatVersion (0) then the entry count. load reads these two ints
               // in the same order and rejects versions above 0.
               dataOutputStream.writeInt(formatVersion);
               dataOutputStream.writeInt(this.entries.size());
               // HashMap iteration order is unspecified, so entry order in the file can differ
               // between saves. load does not depend on that order.
               for (Map.Entry<String, byte[]> entry : this.entries.entrySet()) {
                  // writeUTF limits a key to 65535 encoded bytes and throws
                  // UTFDataFormatException, an IOException, beyond that. That exception ends up in
                  // the RuntimeException below.
                  dataOutputStream.writeUTF(entry.getKey());
                  byte[] data = entry.getValue();
                  // The length prefix lets load allocate the exact array and fill it with
                  // readFully.
                  dataOutputStream.writeInt(data.length);
                  dataOutputStream.write(data);
               }
               dataOutputStream.flush();
            } catch (Throwable e) {
               // The index is 0, so this is a null check on the stream. The stream is closed and
               // the original throwable rethrown, the same effect as try-with-resources.
               if (Collections.singletonList(dataOutputStream).get(saveDataFailIndex) != null) {
                  dataOutputStream.close();
               }
               throw e;
            }
            if (Collections.singletonList(dataOutputStream).get(saveDataDoneIndex) != null) {
               dataOutputStream.close();
            }
         } catch (Throwable e) {
            // The same pattern for the buffered stream: it is closed on failure before the
            // throwable continues outward.
            if (Collections.singletonList(outputStream).get(saveStreamFailIndex) != null) {
               outputStream.close();
            }
            throw e;
         }
         if (Collections.singletonList(outputStream).get(saveStreamDoneIndex) != null) {
            outputStream.close();
         }
      } catch (IOException e) {
         // IOExceptions become an unchecked RuntimeException that keeps the cause. Its message
         // joins slot 9, the file path and slot 10. Callers learn of a failed save only through
         // this exception.
         throw new RuntimeException(saveErrorPrefix(saveErrorPrefixIndex, saveErrorPrefixKeyA ^ saveErrorPrefixKeyB) + this.file + saveErrorSuffix(saveErrorSuffixMaskA & saveErrorSuffixMaskB, saveErrorSuffixKey), e);
      }
   }

   /**
    * Removing a missing key does nothing. Like every mutator, the change stays in memory until
    * save.
    */
   public synchronized PersistentByteStore remove(String key) {
      this.entries.remove(key);
      return this;
   }

   /**
    * Null is refused with the message from slot 0. Otherwise the string is stored as UTF-8, which
    * getString decodes back to the same text.
    */
   public synchronized PersistentByteStore putString(String key, String value) {
      if (value == null) {
         throw new IllegalArgumentException(nullStringMessage(offsetA & offsetB, nullStringKey));
      } else {
         return this.putBytes(key, value.getBytes(StandardCharsets.UTF_8));
      }
   }

   /**
    * Returns the first byte (valueIndex is 0) when a non-empty array is stored. A missing key and
    * a zero-length array both return defaultValue.
    */
   public synchronized Byte getByteOrDefault(String key, @Nullable Byte defaultValue) {
      byte[] data = this.getBytes(key);
      return data != null && data.length > 0 ? data[valueIndex] : defaultValue;
   }

   /**
    * Passes a null default, so null here means the key is absent.
    */
   @Nullable
   public synchronized String getStringOrNull(String key) {
      return this.getString(key, (String)null);
   }

   /**
    * Runs from the constructor and can be called again to reread the file, discarding unsaved
    * changes.
    */
   public synchronized void load() {
      try {
         // Clearing first makes load replace the in-memory state rather than merge into it.
         this.entries.clear();
         if (this.file.exists()) {
            BufferedInputStream inputStream = FileUtils.openBufferedInput(this.file, new OpenOption[boolDefaultMask]);
            try {
               DataInputStream dataInputStream = new DataInputStream(inputStream);
               try {
                  // Only versions up to supportedVersion (0) pass. The
                  // UnsupportedOperationException thrown here is not caught by the IOException
                  // handler below.
                  int version = dataInputStream.readInt();
                  if (version > 0) {
                     throw new UnsupportedOperationException(versionErrorPrefix(messageCode, versionErrorPrefixKeyA ^ versionErrorPrefixKeyB) + this.file + versionErrorMiddle(versionErrorMiddleMaskA & versionErrorMiddleMaskB, versionErrorMiddleKey) + version + versionErrorSuffix(versionErrorSuffixIndex, versionErrorSuffixKeyA ^ versionErrorSuffixKeyB) + supportedVersion);
                  }

                  int size = dataInputStream.readInt();

                  for(int i = firstEntryIndex; i < size; ++i) {
                     String key = dataInputStream.readUTF();
                     // readInt gives the array size directly, and readFully throws EOFException if
                     // the file ends early.
                     byte[] data = new byte[dataInputStream.readInt()];
                     dataInputStream.readFully(data);
                     // Entries are stored as they are read. If reading fails midway, the entries
                     // read so far stay in the map after the error is logged.
                     this.entries.put(key, data);
                  }
               } catch (Throwable e) {
                  // Index 0, so this closes the data stream when it is non-null and then rethrows,
                  // as in save.
                  if (Collections.singletonList(dataInputStream).get(loadDataFailIndex) != null) {
                     dataInputStream.close();
                  }
                  throw e;
               }
               if (Collections.singletonList(dataInputStream).get(loadDataDoneIndex) != null) {
                  dataInputStream.close();
               }
            } catch (Throwable e) {
               if (Collections.singletonList(inputStream).get(loadStreamFailIndex) != null) {
                  inputStream.close();
               }
               throw e;
            }
            if (Collections.singletonList(inputStream).get(loadStreamDoneIndex) != null) {
               inputStream.close();
            }
         } else {
            // With no current file, a legacy file is looked for beside it, named from the
            // lowercased store name plus slot 5. A file with no parent gives a null parent here,
            // which File resolves against the working directory.
            File oldFile = new File(this.file.getParentFile(), this.name.toLowerCase(Locale.ENGLISH) + legacySuffix(legacySuffixIndex, legacySuffixKeyA ^ legacySuffixKeyB));
            if (oldFile.exists()) {
               FileCacheEntry entry = new FileCacheEntry(oldFile);
               // Keys come from the section named by slot 6; null and empty keys are skipped.
               for (String key : entry.getKeySet(legacySection(legacySectionIndex, legacySectionKeyA ^ legacySectionKeyB))) {
                  if (key != null && !key.isEmpty()) {
                     String base64 = entry.getObject(key);
                     // A null value skips the key. An empty value is stored as an empty array
                     // without decoding; any other value is first Base64-decoded by StringCodec.
                     if (base64 != null) {
                        if (!base64.isEmpty()) {
                           base64 = StringCodec.decodeBase64String(base64);
                        }

                        // Two legacy keys that differ only by ':' versus '.' collapse into one
                        // key. The one read last wins.
                        this.entries.put(key.replace((char)replaceFrom, (char)replaceTo), base64.getBytes(StandardCharsets.UTF_8));
                     }
                  }
               }

               // The migrated map is written before the legacy file is removed. If save throws,
               // the legacy file stays in place for the next load.
               this.save();
               // If the file cannot be deleted now, deletion is requested for JVM exit instead.
               if (!oldFile.delete()) {
                  oldFile.deleteOnExit();
               }
            }
         }

      } catch (IOException e) {
         // Read errors are logged with slots 7 and 8 around the file path, and load then returns
         // normally.
         Logger2.log(loadErrorPrefix(loadErrorPrefixIndex, loadErrorPrefixKey) + this.file + loadErrorSuffix(loadErrorSuffixIndex, loadErrorSuffixKey), e, new Object[logArgCount]);
      }
   }

   /**
    * defaultFlag is 0, so a missing key reads as false.
    */
   public synchronized boolean getBooleanDefault(String key) {
      return this.getBoolean(key, defaultFlag != 0);
   }

   private static void initStringTable() {
      try {
         cipherSeed = 5096797906952438353L;
         long key = cipherSeed ^ 0x7ec9dae20e8f6198L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         int i;
         for(i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         // The loop body runs once with i = 0, so the first case fills slots 0 to 10, the slots
         // the message methods read.
         for(i = 0; i < 1; ++i) {
            switch(i) {
            case 0:
               encryptedStrings[0] = OmegaStrings.reveal("", (byte) 9, 69);
               encryptedStrings[1] = GammaStrings.reveal("", (byte) 9, 69);
               encryptedStrings[2] = MuStrings.unpack("", (byte) 9, 67);
               encryptedStrings[3] = RhoStrings.unpack("", (byte) 9, 67);
               encryptedStrings[4] = SigmaStrings.restore("", (byte) 9, 68);
               encryptedStrings[5] = GammaStrings.restore("", (byte) 9, 68);
               encryptedStrings[6] = DeltaStrings.restore("", (byte) 9, 68);
               encryptedStrings[7] = AlphaStrings.decipher("", (byte) 9, 66);
               encryptedStrings[8] = RhoStrings.unpack("", (byte) 9, 67);
               encryptedStrings[9] = ZetaStrings.decode("", (byte) 9, 65);
               encryptedStrings[10] = PiStrings.unpack("", (byte) 9, 67);
               break;
            case 1:
               encryptedStrings[0] = PiStrings.reveal("", (byte) 9, 69);
               encryptedStrings[1] = AlphaStrings.reveal("", (byte) 9, 69);
               encryptedStrings[2] = RhoStrings.reveal("", (byte) 9, 69);
               encryptedStrings[3] = XiStrings.reveal("", (byte) 9, 69);
               encryptedStrings[4] = ZetaStrings.decipher("", (byte) 9, 66);
               encryptedStrings[5] = OmicronStrings.resolve("", (byte) 9, 70);
               encryptedStrings[6] = GammaStrings.resolve("", (byte) 9, 70);
               encryptedStrings[7] = OmicronStrings.restore("", (byte) 9, 68);
               encryptedStrings[8] = EtaStrings.resolve("", (byte) 9, 70);
               encryptedStrings[9] = PsiStrings.decode("", (byte) 9, 65);
               encryptedStrings[10] = PhiStrings.resolve("", (byte) 9, 70);
               break;
            case 2:
               encryptedStrings[0] = IotaStrings.restore("", (byte) 9, 68);
               break;
            case 4:
               encryptedStrings[0] = OmicronStrings.decipher("", (byte) 9, 66);
               break;
            default:
               break;
            }
         }

      } catch (Throwable e) {
         // Any throwable, checked ones included, leaves unchanged through rethrow and ends class
         // initialization.
         throw rethrow(e);
      }
   }

   /**
    * A fresh one-element array (arrayLength 1) holds the value at index 0, where getByte reads it.
    */
   public synchronized PersistentByteStore putByte(String key, byte value) {
      byte[] bytes = new byte[arrayLength];
      bytes[valueIndexZero] = value;
      return this.putBytes(key, bytes);
   }

   /**
    * Null when the key is absent or its array is empty.
    */
   @Nullable
   public synchronized Byte getByte(String key) {
      return this.getByteOrDefault(key, (Byte)null);
   }

   /**
    * The cast to T is erased, so any throwable, checked or not, is thrown as it is without a
    * throws clause. The RuntimeException return type only lets callers write throw rethrow(e); the
    * method never returns.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Cell 0 caches this message's call site, and the first caller builds it through the bootstrap
    * method. A LinkageError is cached too, so later calls rethrow the same error instead of
    * retrying.
    */
   private static String nullBytesMessage(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            // keep uses compareAndSet. If two threads race, both use whichever linkage was stored
            // first.
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int,long)String type, which the cast and argument types
         // here supply. Anything the target throws, including checked cipher exceptions from a(),
         // is rethrown unchanged by pass.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle of this class's static bootstrap method. Reflective failures are
    * turned into the matching LinkageError and cached, so a failed lookup is never retried.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PersistentByteStore.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches the parameters and return type of bootstrap below.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The type every message call site must have, the same as a(int, long). CallSiteLinkage.site
    * rejects a site whose target type differs.
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same scheme as nullBytesMessage with cell 2. Each message method owns one cell, so cells 0
    * and 2 to 11 hold call sites and cell 1 holds the bootstrap handle.
    */
   private static String saveErrorPrefix(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 3; save passes slot 10.
    */
   private static String saveErrorSuffix(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 4; putString passes slot 0.
    */
   private static String nullStringMessage(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 5; load passes slot 2.
    */
   private static String versionErrorPrefix(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 6; load passes slot 3.
    */
   private static String versionErrorMiddle(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 7; load passes slot 4.
    */
   private static String versionErrorSuffix(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 8; load passes slot 5 for the legacy file suffix.
    */
   private static String legacySuffix(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 9; load passes slot 6 for the legacy section name.
    */
   private static String legacySection(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 10; load passes slot 7.
    */
   private static String loadErrorPrefix(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 11, the last of the twelve; load passes slot 8.
    */
   private static String loadErrorSuffix(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   // links every call site to the static decryptor named "a"
   private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         // The located method is adapted with asType to the requested site type and wrapped in a
         // MutableCallSite. CallSiteLinkage.site then checks that the target type equals the
         // requested one.
         return new MutableCallSite(caller.findStatic(PersistentByteStore.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(AlphaStrings.reveal("", (byte) 113, 69), PersistentByteStore.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Lookup or descriptor failures become a RuntimeException naming the requested name and
         // type. site wraps it in BootstrapMethodError because it is not an Error.
         throw new RuntimeException(AlphaStrings.resolve("", (byte) 113, 70) + name + PhiStrings.decipher("", (byte) 113, 66) + type.toString(), e);
      }
   }

   /**
    * Holds either a linked value or the LinkageError from linking, one per cell of a shared array.
    * Cells are written once and never cleared.
    */
   private static final class CallSiteLinkage {
      /**
       * Twelve cells: index 1 for the bootstrap handle, the rest one per message method.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(12);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Only the first store to a cell succeeds. The return value is whatever the cell holds
       * afterwards, which may be another thread's result.
       */
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A cached error is thrown on every call, so a failed link fails all later uses the same
         // way.
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * The arguments are (lookup, name, type). The result must be a CallSite whose target type
       * equals arguments[2], or ClassCastException or WrongMethodTypeException is raised. Errors
       * pass through and anything else becomes BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as it is. Otherwise the exception type picks the
         // error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and
         // IncompatibleClassChangeError for any other type.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         if (thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
         }
         if (thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
         }
         if (thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
         }
         // The new error's cause is the original's cause, or the original itself when it has none.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Uses the same unchecked-cast trick as rethrow: it throws any throwable unchanged and never
       * returns.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
