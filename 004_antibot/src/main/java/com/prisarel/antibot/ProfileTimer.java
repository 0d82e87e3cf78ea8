package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class ProfileTimer {
   private final CipherSettings owner;
   private final KeyData[] records;
   private long baseNanos;
   private int recordCount;
   private Long startNanos;
   private static long cipherKeySeed;
   private static String[] encodedStrings;
   private static String[] decodedCache;
   private static int resetCount;
   private static int headerCode;
   private static long headerSalt;
   private static int stopErrCode;
   private static int startErrCode;
   private static int firstDefault;
   private static int separatorCode;
   private static int reservedCode;
   private static int indexCode;
   private static int pathCode;
   private static int pathMask;
   private static int nameCode;
   private static int nameMaskCode;
   private static int fieldSepCode;
   private static int valueCode;
   private static int formatCode;
   private static int argCount;
   private static int argIndex;
   private static int tableSize;
   private static int cacheSize;
   private static long startErrKey;
   private static long startErrSalt;
   private static long stopErrKey;
   private static long stopErrSalt;
   private static long separatorSaltA;
   private static long separatorSaltB;
   private static long indexSaltA;
   private static long indexSaltB;
   private static long pathSalt;
   private static long nameSalt;
   private static long fieldSepSalt;
   private static long valueSalt;
   private static long formatSalt;

   // Bootstrap for the text call sites: binds them to the static decryptor a(int, long).
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(ProfileTimer.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD2.unscramble("", (byte)28, 66), ProfileTimer.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(CipherStringDecoderE.decipher("", (byte)28, 67) + name + StringDecoderG.decode("", (byte)28, 69) + type.toString(), e);
      }
   }

   private static void loadEncodedStrings() {
      try {
         cipherKeySeed = -4773944716767915154L;
         long key = cipherKeySeed ^ 0x71005e355d742e37L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int index = 1; index < 8; ++index) {
            keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int rounds = 1;

         for(int round = 0; round < rounds; ++round) {
            switch (round) {
               case 0:
                  encodedStrings[0] = StringDecoderQ.decode("", (byte)70, 69);
                  encodedStrings[1] = StringDecoder9.unmask("", (byte)70, 68);
                  encodedStrings[2] = StringDecoderQ.reveal("", (byte)70, 65);
                  encodedStrings[3] = ErrorMessages.decode("", (byte)70, 69);
                  encodedStrings[4] = DescriptorDecryptor.decrypt("", (byte)70, 70);
                  encodedStrings[5] = StringDecryptorP.decipher("", (byte)70, 67);
                  encodedStrings[6] = StringDecryptorF.decipher("", (byte)70, 67);
                  encodedStrings[7] = StringDecoderH.unscramble("", (byte)70, 66);
                  encodedStrings[8] = StringDecryptorB.decrypt("", (byte)70, 70);
                  encodedStrings[9] = StringDecoderG.decrypt("", (byte)70, 70);
                  break;
               case 1:
                  encodedStrings[0] = StringDecoderB.unmask("", (byte)70, 68);
                  encodedStrings[1] = DescriptorDecoder.decode("", (byte)70, 69);
                  encodedStrings[2] = StringDecoderE.decrypt("", (byte)70, 70);
                  encodedStrings[3] = DescriptorDecryptor.unscramble("", (byte)70, 66);
                  encodedStrings[4] = StringDecoderQ.reveal("", (byte)70, 65);
                  encodedStrings[5] = CipherStringDecoderE.decipher("", (byte)70, 67);
                  encodedStrings[6] = ReflectionUtil.decrypt("", (byte)70, 70);
                  encodedStrings[7] = StringDecryptorF.decipher("", (byte)70, 67);
                  encodedStrings[8] = CipherStringDecoderC.decrypt("", (byte)70, 70);
                  encodedStrings[9] = StringDecryptorB.decode("", (byte)70, 69);
                  break;
               case 2:
                  encodedStrings[0] = StringDecoderI.unmask("", (byte)70, 68);
                  break;
               case 4:
                  encodedStrings[0] = StringDecoder10.decode("", (byte)70, 69);
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   @Override
   public String toString() {
      if (this.records.length == 0) {
         return emptyText(headerCode, headerSalt);
      } else {
         StringBuilder builder = new StringBuilder();
         ElapsedTimer timer = ElapsedTimer.of(this.baseNanos);

         for(int index = firstDefault; index < this.records.length; ++index) {
            KeyData record = this.records[index];
            if (record == null) {
               break;
            }

            if (builder.length() > 0) {
               builder.append(separatorText(separatorCode, separatorSaltA ^ separatorSaltB));
            }

            builder.append(
               this.owner
                  .label
                  .replace(indexPlaceholder(indexCode, indexSaltA ^ indexSaltB), Integer.toString(index))
                  .replace(keyPlaceholder(pathCode & pathMask, pathSalt), record.key)
                  .replace(startPlaceholder(nameCode & nameMaskCode, nameSalt), timer.format(this.owner.unit, record.seedA, this.owner.limit))
                  .replace(endPlaceholder(fieldSepCode, fieldSepSalt), timer.format(this.owner.unit, record.seedB, this.owner.limit))
                  .replace(durationPlaceholder(valueCode, valueSalt), ElapsedTimer.of(record.seedA).format(this.owner.unit, record.seedB, this.owner.limit))
            );
         }

         if (this.owner.tag != null) {
            builder.append(tagPrefix(formatCode, formatSalt));
            String format = this.owner.tag;
            Object[] arguments = new Object[argCount];
            arguments[argIndex] = timer.format(this.owner.unit, this.owner.limit);
            builder.append(String.format(format, arguments));
         }

         return builder.toString();
      }
   }

   public void lap(String name) {
      this.endRecord(name);
      this.startNanos = System.nanoTime();
   }

   public void measureRun(String name, Runnable runnable) {
      try {
         this.beginRecord();
         runnable.run();
      } finally {
         this.endRecord(name);
      }
   }

   public <T> T measureCall(String name, Callable<T> callable) {
      try {
         this.beginRecord();

         Object result;
         try {
            result = callable.call();
         } catch (Exception e) {
            throw new RuntimeException(e);
         }

         return (T)result;
      } finally {
         this.endRecord(name);
      }
   }

   public void endRecord(String name) {
      if (this.startNanos == null) {
         throw new IllegalArgumentException(notStartedMessage(stopErrCode, stopErrKey ^ stopErrSalt));
      } else {
         KeyData[] records = this.records;
         int index = this.recordCount;
         this.recordCount += reservedCode;
         records[index] = new KeyData(name, this.startNanos, System.nanoTime());
         this.startNanos = null;
      }
   }

   public void beginRecord() {
      if (this.startNanos != null) {
         throw new IllegalArgumentException(alreadyStartedMessage(startErrCode, startErrKey ^ startErrSalt));
      } else {
         this.startNanos = System.nanoTime();
      }
   }

   public void reset() {
      this.baseNanos = System.nanoTime();
      this.recordCount = resetCount;
      this.startNanos = null;
   }

   public ProfileTimer(int capacity) {
      this(capacity, System.nanoTime());
   }

   public ProfileTimer(int capacity, long baseNanos) {
      this(capacity, baseNanos, CipherSettings.defaultInstance);
   }

   @Generated
   public KeyData[] getRecords() {
      return this.records;
   }

   public ProfileTimer(int capacity, long baseNanos, CipherSettings owner) {
      this.baseNanos = baseNanos;
      this.records = new KeyData[capacity];
      this.owner = owner;
   }

   // Looked up by name from bootstrap; decrypts and caches one entry of encodedStrings.
   private static String a(int index, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long key = salt ^ 0x55L ^ 0x71005e355d742e37L;
      if (decodedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder.reveal("", (byte)126, 65));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedCache[index];
   }

   private static String emptyText(int code, long salt) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup().findStatic(ProfileTimer.class, "", bootstrapType()),
                  null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String separatorText(int code, long salt) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String durationPlaceholder(int code, long salt) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String endPlaceholder(int code, long salt) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String startPlaceholder(int code, long salt) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String keyPlaceholder(int code, long salt) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String indexPlaceholder(int code, long salt) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String tagPrefix(int code, long salt) {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String notStartedMessage(int code, long salt) {
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String alreadyStartedMessage(int code, long salt) {
      Linkage linked = Linkage.cells.get(10);
      if (linked == null) {
         try {
            linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(10, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   static {
      resetCount = (0 >>> 48 | 0 << 16) & -1;
      startErrCode = (0 >>> 71 | 0 << -71) & ~0;
      headerCode = 65536 >>> 239 | 65536 << -239;
      headerSalt = Long.reverse(-2537692854519464515L);
      stopErrCode = Integer.reverse(Integer.MIN_VALUE);
      firstDefault = (0 >>> 162 | 0 << -162) & -1;
      separatorCode = (1610612736 >>> 253 | 1610612736 << 3) & -1;
      separatorSaltA = Long.reverse(8559176627321437629L);
      separatorSaltB = Long.reverse(-6196953087261802496L);
      reservedCode = Integer.reverse(Integer.MIN_VALUE);
      indexCode = 1 >>> 254 | 1 << -254;
      indexSaltA = Long.reverse(8559176627321437629L);
      indexSaltB = Long.reverse(-6196953087261802496L);
      pathCode = 1073741825 >>> 158 | 1073741825 << -158;
      pathMask = Integer.reverse(-1);
      pathSalt = Long.reverse(-2537692854519464515L);
      nameCode = Integer.reverse(1610612736);
      nameMaskCode = Integer.reverse(-1);
      nameSalt = Long.reverse(-2537692854519464515L);
      fieldSepCode = 3670016 >>> 147 | 3670016 << -147;
      fieldSepSalt = Long.reverse(-2537692854519464515L);
      valueCode = Integer.reverse(268435456);
      valueSalt = Long.reverse(-2537692854519464515L);
      formatCode = Integer.reverse(-1879048192);
      formatSalt = Long.reverse(-2537692854519464515L);
      argCount = Integer.reverse(Integer.MIN_VALUE);
      argIndex = 0 >>> 31 | 0 << -31;
      tableSize = Integer.reverse(1342177280);
      cacheSize = 2621440 >>> 82 | 2621440 << -82;
      startErrKey = Long.reverse(8559176627321437629L);
      startErrSalt = Long.reverse(-6196953087261802496L);
      stopErrKey = Long.reverse(8559176627321437629L);
      stopErrSalt = Long.reverse(-6196953087261802496L);
      decodedCache = new String[cacheSize];
      encodedStrings = new String[tableSize];
      loadEncodedStrings();
   }

   // Holds the lazily linked call sites and handles, one cell each.
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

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
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
