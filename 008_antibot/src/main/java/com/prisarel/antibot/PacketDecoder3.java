/*
 * Reads a name-carrying packet from a Netty buffer: it keeps the leading string as a NameProvider
 * and skips the fields after it, whose presence and sizes depend on the Direction passed to
 * encode. Every layout constant is a static field computed once in the static initializer, which
 * then fills the encrypted-string table through initStrings. toString wraps the reader's text
 * between two decrypted strings. Each of those strings comes from a lazily linked MutableCallSite
 * whose target DES-decrypts a Base64 entry and caches the result. Linkage results and errors are
 * kept in a three-slot atomic array, so later calls reuse whatever was stored first.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketDecoder3 implements PacketEncoder14 {

   static int sizeShift;
   static int boolSkip;
   static int sizeOffset;
   static int varIntBound;
   static int fixedSkip;
   static int entryLimit;
   static int entryHeaderSkip;
   static int suffixIndex;
   static long suffixKey;
   static int headerSkip;
   static int bufferSize = (8192 >>> 101 | 8192 << -101) & ~0;
   static int loopStart;
   static long prefixKey;
   static int countLimit;
   static int decryptedCount;
   static int prefixIndex;
   static int altLimit;
   static int sizeLimit;
   static int flagSkip;
   static int fieldSkip;
   static long prefixMask;
   /**
    * Holds the string read by the latest encode call; it is null until encode has run and is
    * replaced on every call.
    */
   NameProvider reader;
   /**
    * Plaintext cache indexed like encryptedStrings; a fills each slot the first time that index is
    * requested.
    */
   static String[] decryptedStrings;
   /**
    * Assigned in initStrings; XORed with a fixed mask, it gives the 64-bit value that becomes the
    * DES key bytes.
    */
   static long stringSeed;
   /**
    * Base64 ciphertexts, written by index in initStrings.
    */
   static String[] encryptedStrings;
   static long suffixMask;
   static int encryptedCount;


   static {
      headerSkip = (65536 >>> 109 | 65536 << -109) & ~0;
      flagSkip = 2048 >>> 72 | 2048 << ~72 + 1;
      boolSkip = Integer.reverse(8388608);
      varIntBound = (98304 >>> 207 | 98304 << ~207 + 1) & ~0;
      fieldSkip = (2048 >>> 107 | 2048 << ~107 + 1) & ~0;
      fixedSkip = 5 >>> 254 | 5 << ~254 + 1;
      altLimit = Integer.reverse(8388608);
      sizeLimit = 1600 >>> 100 | 1600 << ~100 + 1;
      sizeOffset = Integer.reverse(268435456);
      sizeShift = (100663296 >>> 89 | 100663296 << -89) & ~0;
      countLimit = 8 >>> 131 | 8 << -131;
      loopStart = 0 >>> 74 | 0 << -74;
      entryHeaderSkip = (536870912 >>> 153 | 536870912 << ~153 + 1) & ~0;
      entryLimit = (12 >>> 194 | 12 << ~194 + 1) & ~0;
      prefixIndex = (0 >>> 91 | 0 << -91) & ~0;
      prefixKey = Long.reverse(7918988470063569942L);
      prefixMask = Long.reverse(-6485183463413514240L);
      suffixIndex = (1048576 >>> 244 | 1048576 << ~244 + 1) & ~0;
      suffixKey = Long.reverse(7918988470063569942L);
      suffixMask = Long.reverse(-6485183463413514240L);
      decryptedCount = 1048576 >>> 115 | 1048576 << -115;
      encryptedCount = Integer.reverse(1073741824);
      // Both arrays must exist before initStrings runs, because initStrings stores into
      // encryptedStrings by index.
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      initStrings();
   }

   /**
    * Above or at EXTENDED_LAYOUT, the string is wrapped in ProtectedValue and the later fields are
    * skipped. Below it, only a string is read, with a length limit chosen by RAISED_LIMIT, and
    * wrapped in EncryptedText. Skipped bytes only move the reader index, and Netty's skipBytes
    * throws if fewer bytes remain.
    */
   @Override
   public void encode(ByteBuf buf, Direction version) {
      if(version.isAtLeast(Direction.EXTENDED_LAYOUT)) {
         this.reader = new ProtectedValue(ByteBufCodec.readString(buf, bufferSize));
         buf.skipBytes(headerSkip);
         buf.skipBytes(flagSkip);
         // From FIXED_SIGNATURE on, a boolean marks an optional fixed-size block; older versions
         // put a bounded VarInt length in front of the block instead, and a length of zero or less
         // skips nothing.
         if(version.isAtLeast(Direction.FIXED_SIGNATURE)) {
            if(buf.readBoolean()) {
               buf.skipBytes(boolSkip);
            }
         } else {
            int length = ByteBufCodec.readVarIntBounded(buf, varIntBound);
            if(length > 0) {
               buf.skipBytes(length);
            }
         }

         // This extra fixed-size field is present only in versions below FIXED_SIGNATURE.
         if(version.isBelow(Direction.FIXED_SIGNATURE)) {
            buf.skipBytes(fieldSkip);
         }

         // From FIXED_SIGNATURE on, a VarInt is read and discarded, then a sized block is skipped.
         // From ENTRY_LISTS up to FIXED_SIGNATURE, one entry list is skipped, plus a second list
         // if the boolean after it is true. Below ENTRY_LISTS nothing more is consumed.
         if(version.isAtLeast(Direction.FIXED_SIGNATURE)) {
            ByteBufCodec.readVarInt(buf);
            this.skipSized(fixedSkip, buf);
         } else if(version.isAtLeast(Direction.ENTRY_LISTS)) {
            this.skipEntries(buf);
            if(buf.readBoolean()) {
               this.skipEntries(buf);
            }
         }
      } else {
         int limit = version.isAtLeast(Direction.RAISED_LIMIT)?altLimit:sizeLimit;
         this.reader = new EncryptedText(ByteBufCodec.readString(buf, limit));
      }

   }

   // Decrypts and caches an encrypted string; the bootstrap method looks this up by the name "a".
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The passed key is XORed with 101 and with the same mask initStrings applies to stringSeed,
      // so a caller gets the initStrings key only if its key XOR 101 equals stringSeed.
      key ^= 101L;
      key ^= 0x46725184d4ae4766L;
      // Only the first request for an index decrypts; later calls return the cached plaintext
      // without touching the cipher.
      if(decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            // Any failure to obtain the cipher or the key factory is rethrown as an unchecked
            // exception.
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(Decoder15.decode("", (byte)79, 67));
         }

         // The 64-bit key is split big-endian: byte i takes the top eight bits of key shifted left
         // by 8*i. For example, 0x0102030405060708L yields the bytes 01 through 08 in order.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is one DES block of zero bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   /**
    * Turns the given size into a byte count as (bits + sizeOffset) >> sizeShift and skips that
    * many bytes; the only caller passes fixedSkip.
    */
   private void skipSized(int bits, ByteBuf buf) {
      buf.skipBytes(bits + sizeOffset >> sizeShift);
   }

   /**
    * Returns null if encode has not been called yet.
    */
   public NameProvider getReader() {
      return this.reader;
   }

   /**
    * Skips a list that starts with a bounded VarInt count. Each entry is a fixed-size header
    * followed by a bounded VarInt length and that many bytes. A count not above loopStart skips no
    * entries.
    */
   final void skipEntries(ByteBuf buf) {
      int count = ByteBufCodec.readVarIntBounded(buf, countLimit);

      for(int index = loopStart; index < count; ++index) {
         buf.skipBytes(entryHeaderSkip);
         int length = ByteBufCodec.readVarIntBounded(buf, entryLimit);
         if(length > 0) {
            buf.skipBytes(length);
         }
      }

   }

   /**
    * Looks up a static method of this class by a name and descriptor built at runtime, adapts it
    * with asType to the type the call site asks for, and wraps it in a MutableCallSite. A lookup
    * failure becomes a RuntimeException whose message includes the requested name and type.
    */
   static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(PacketDecoder3.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Decoder4.decode("", (byte)106, 68), PacketDecoder3.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(CodeDecoder.decode("", (byte)106, 69) + name + BitDecoder.decode("", (byte)106, 70) + type.toString(), e);
      }
   }

   /**
    * Derives the DES key from stringSeed the same way a does, then stores the Base64 ciphertexts
    * into encryptedStrings.
    */
   static void initStrings() {
      try {
         stringSeed = 7510228782593583030L;
         long key = stringSeed ^ 0x46725184d4ae4766L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int count = 1;

         // With count set to 1 the loop runs for index 0 alone, so case 0 writes slots 0 and 1.
         for(int index = 0; index < count; ++index) {
            switch(index) {
            case 0:
               encryptedStrings[0] = Decryptor.decode("", (byte)0, 67);
               encryptedStrings[1] = DecryptorA.decode("", (byte)0, 68);
               break;
            case 1:
               encryptedStrings[0] = ErrorStrings.decode("", (byte)0, 70);
               encryptedStrings[1] = Decoder4.decodeData("", (byte)0, 66);
               break;
            case 2:
               encryptedStrings[0] = Decoder5.decode("", (byte)0, 67);
               break;
            case 4:
               encryptedStrings[0] = ChatStrings.decode("", (byte)0, 69);
               break;
            default:
               break;
            }
         }
      } catch (Throwable thrown) {
         // Any throwable, checked ones included, escapes unchanged and makes class initialization
         // fail.
         throw rethrow(thrown);
      }

   }

   /**
    * The prefix and suffix each go through their own call site, cells 0 and 2, so linking one does
    * not link the other.
    */
   @Override
   public String toString() {
      return invokeDecrypt(prefixIndex, prefixKey ^ prefixMask) + this.getReader() + invokeDecrypt2(suffixIndex, suffixKey ^ suffixMask);
   }

   /**
    * The unchecked cast to T lets a checked throwable leave without a throws clause. The method
    * never returns; its return type only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * The first call links cell 0 by running the bootstrap handle with a lookup, a name and the
    * (int, long) to String type. A LinkageError is stored instead, so every later call rethrows
    * it. invokeExact needs the exact static types, so the int and long arguments and the String
    * cast must match decryptType.
    */
   private static String invokeDecrypt(int index, long key) {
      PacketDecoder3.CallSiteLinkage linked = PacketDecoder3.CallSiteLinkage.cells.get(0);
      if(linked == null) {
         try {
            linked = PacketDecoder3.CallSiteLinkage.keep(0, PacketDecoder3.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = PacketDecoder3.CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw PacketDecoder3.CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle to bootstrap. Reflective failures are turned into matching
    * LinkageErrors through failure so they can be stored and rethrown by get.
    */
   private static MethodHandle bootstrapHandle() {
      PacketDecoder3.CallSiteLinkage linked = PacketDecoder3.CallSiteLinkage.cells.get(1);
      if(linked == null) {
         try {
            linked = PacketDecoder3.CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PacketDecoder3.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = PacketDecoder3.CallSiteLinkage.keep(1, null, PacketDecoder3.CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = PacketDecoder3.CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches the parameter list and Object return of bootstrap; findStatic fails if the two
    * differ.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The type every decrypt call site must have; site checks the target against it, and
    * invokeExact relies on it.
    */
   private static MethodType decryptType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Works like invokeDecrypt but links and uses cell 2, so it has its own call site.
    */
   private static String invokeDecrypt2(int index, long key) {
      PacketDecoder3.CallSiteLinkage linked = PacketDecoder3.CallSiteLinkage.cells.get(2);
      if(linked == null) {
         try {
            linked = PacketDecoder3.CallSiteLinkage.keep(2, PacketDecoder3.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = PacketDecoder3.CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw PacketDecoder3.CallSiteLinkage.pass(thrown);
      }
   }

   // Lazily linked call sites, each cell keeping either a value or the linkage error.
   private static final class CallSiteLinkage {
      /**
       * One slot for each lazily linked item: cells 0 and 2 hold call sites, cell 1 holds the
       * bootstrap handle.
       */
      static final AtomicReferenceArray<PacketDecoder3.CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores only into an empty slot, and the re-read returns whatever is stored.
       * Racing threads therefore all use the first entry, even if their own attempt gave a
       * different value or error.
       */
      static PacketDecoder3.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new PacketDecoder3.CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown again on every access instead of retrying the link.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] must be the expected MethodType. The result is rejected if it is not a
       * CallSite or if its target has another type. Errors pass through unchanged; other
       * throwables are wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters and a Lookup first. Its result is passed
       * through the identity handle of the class in arguments[2], which converts it to that type
       * or throws.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Reuses a LinkageError cause if there is one. Otherwise it maps IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException to the matching Error, and anything else to
       * IncompatibleClassChangeError. The new error's cause is the original cause, or the
       * exception itself when it has none.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

      /**
       * The same unchecked-cast rethrow as the outer rethrow, used for exceptions from
       * invokeExact.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
