/*
 * Parses one packet from a Netty ByteBuf into a key source, reading one length-limited string and
 * skipping the remaining fields as flags in an EncodeContext direct. The text for toString is
 * built lazily: prefix and suffix link call sites through Linkage, whose bootstrap c binds them to
 * a. Method a decrypts entries of the encoded array with a DES key derived from a long and caches
 * the plaintext in decoded. The static initializer must compute the size constants before it
 * creates both arrays and calls loadEncoded, which fills encoded. Linkage keeps each call site or
 * handle, or the error from linking it, in one of three atomic cells.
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

public class PacketDecoder implements PacketDecoderSpi {
   private static int firstSkip;
   private static long prefixKey;
   private static int secondSkip;
   private static String[] decoded;
   private static int extraSkip;
   /**
    * Integer.reverse moves bit 23 to bit 8, so the limit is 256; it is set in the declaration,
    * ahead of the static block.
    */
   private static int nameLimit = Integer.reverse(8388608);
   /**
    * Set by read; null until read has run once.
    */
   private KeySource keySource;
   private static int countLimit;
   private static int encodedSize;
   private static int bitCount;
   private static int entrySkip;
   private static long seed;
   private static int flagSkip;
   private static int suffixIndex;
   private static int entryLengthLimit;
   private static int defaultLimit;
   private static int decodedSize;
   private static int bitRounding;
   private static int firstIndex;
   private static int bitShift;
   private static int prefixIndex;
   private static long suffixKey;
   private static int lengthLimit;
   private static int alternateLimit;
   private static String[] encoded;
   private static int fixedSkip;
   private static int suffixMask;

   static {
      // Java masks int shift counts to five bits, so x >>> 90 | x << -90 rotates right by 26; for
      // 536870912 (2^29) that gives secondSkip 8, and Integer.reverse(268435456) moves bit 28 to
      // bit 3, also giving 8.
      firstSkip = Integer.reverse(268435456);
      secondSkip = (536870912 >>> 90 | 536870912 << ~90 + 1) & ~0;
      fixedSkip = 512 >>> 65 | 512 << -65;
      // Reversing bits 31 and 30 gives bits 0 and 1, so lengthLimit is 3; bitCount reverses bits
      // 29 and 27 to bits 2 and 4, giving 20.
      lengthLimit = Integer.reverse(-1073741824);
      flagSkip = Integer.reverse(Integer.MIN_VALUE);
      bitCount = Integer.reverse(671088640);
      extraSkip = 8 >>> 67 | 8 << -67;
      alternateLimit = Integer.reverse(8388608);
      // 65 masks to 1, so 200 rotated right by one gives defaultLimit 100.
      defaultLimit = 200 >>> 65 | 200 << ~65 + 1;
      bitRounding = 134217728 >>> 216 | 134217728 << ~216 + 1;
      bitShift = Integer.reverse(-1073741824);
      // 2^29 rotated right by 29 gives countLimit 1.
      countLimit = 536870912 >>> 29 | 536870912 << -29;
      firstIndex = Integer.reverse(0);
      entrySkip = Integer.reverse(134217728);
      entryLengthLimit = 3145728 >>> 20 | 3145728 << -20;
      prefixIndex = Integer.reverse(0);
      prefixKey = Long.reverse(8179909318311046600L);
      suffixIndex = Integer.reverse(Integer.MIN_VALUE);
      // All-ones rotated stays -1, so the mask keeps every bit and suffixIndex & suffixMask is 1.
      suffixMask = (-1 >>> 16 | -1 << ~16 + 1) & ~0;
      suffixKey = Long.reverse(8179909318311046600L);
      // 184 masks to 24, so 2^25 >>> 24 is 2; encodedSize likewise is 2^27 >>> 26, also 2, so both
      // arrays hold two entries.
      decodedSize = (33554432 >>> 184 | 33554432 << -184) & ~0;
      encodedSize = 134217728 >>> 218 | 134217728 << ~218 + 1;
      decoded = new String[decodedSize];
      encoded = new String[encodedSize];
      // Must come after encoded is allocated, since loadEncoded writes into it.
      loadEncoded();
   }

   // Decrypts the encoded string at the given index once and caches the result.
   private static String a(int index, long key)
      throws InvalidAlgorithmParameterException,
         InvalidKeyException,
         InvalidKeySpecException,
         BadPaddingException,
         IllegalBlockSizeException {
      // The caller's long is XORed with 16 and then with the same constant loadEncoded applies to
      // its seed; only the combined value reaches the key bytes.
      key ^= 16L;
      key ^= 0x4722b0e88218d8aeL;
      // Only the first call for an index decrypts; later calls return the cached string whatever
      // key they pass.
      if (decoded[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            // Cipher and key factory are looked up on each cache miss; a lookup failure becomes a
            // RuntimeException with a message from StringCodec.
            cipher = Cipher.getInstance(
               new String(
                  new byte[]{
                     (byte)(48 + 20),
                     (byte)(62 + 7),
                     (byte)(51 + 32),
                     (byte)47,
                     (byte)(20 + 47),
                     (byte)(38 + 28),
                     (byte)(61 + 6),
                     (byte)(12 + 35),
                     (byte)(55 + 25),
                     (byte)(49 + 26),
                     (byte)(33 + 34),
                     (byte)(41 + 42),
                     (byte)(27 + 26),
                     (byte)(13 + 67),
                     (byte)(88 + 9),
                     (byte)(13 + 87),
                     (byte)(28 + 72),
                     (byte)(91 + 14),
                     (byte)(16 + 94),
                     (byte)103
                  },
                  StandardCharsets.UTF_8
               )
            );
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(30 + 38), (byte)69, (byte)83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringCodec.decode("\u0114\u0121\u0120\u00e3\u0123\u011f\u011a\u0123\u012e\u011d\u00ea\u011d\u012b\u0132\u0128\u0122\u0130\u0136\u00f2\u047c\u0484\u0487\u0479\u0488\u0485\u0489\u0481", (byte)25, 65)
            );
         }

         // Key bytes are the long in big-endian order: byte i holds bits 63-8i down to 56-8i, so
         // 0x0102030405060708L gives 01, 02, … 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, with a newly allocated eight-byte IV.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored text is Base64, decoded before decryption; the plaintext is read as UTF-8,
         // and a wrong key surfaces from doFinal as BadPaddingException.
         decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
      }

      return decoded[index];
   }

   private static void loadEncoded() {
      try {
         // The seed is kept in a static field and XORed with the constant that a also uses.
         seed = 1420440629133386142L;
         long key = seed ^ 0x4722b0e88218d8aeL;
         Cipher cipher = Cipher.getInstance(
            new String(
               new byte[]{
                  (byte)(21 + 47),
                  (byte)(43 + 26),
                  (byte)(3 + 80),
                  (byte)(18 + 29),
                  (byte)(50 + 17),
                  (byte)(20 + 46),
                  (byte)(32 + 35),
                  (byte)(6 + 41),
                  (byte)80,
                  (byte)(54 + 21),
                  (byte)(38 + 29),
                  (byte)(37 + 46),
                  (byte)53,
                  (byte)(20 + 60),
                  (byte)(25 + 72),
                  (byte)(18 + 82),
                  (byte)(58 + 42),
                  (byte)(16 + 89),
                  (byte)(68 + 42),
                  (byte)(98 + 5)
               },
               StandardCharsets.UTF_8
            )
         );
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(60 + 8), (byte)(64 + 5), (byte)83}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count 1 the loop body runs once, at step 0, so both slots of encoded come from the
         // case 0 branch.
         int count = 1;
         int step = 0;

         while (step < count) {
            switch (step) {
               case 0:
                  // Slots 0 and 1 come from two different codec classes, both given the byte 76.
                  encoded[0] = TextCodec.decode(
                     "\u04c9\u0512\u04ee\u04ec\u04d0\u0509\u04eb\u0505\u04e9\u04f1\u050d\u04fb\u04dc\u04fc\u04f0\u0511\u04e0\u04f1\u0515\u0514\u04dd\u0510\u04e0\u04e6\u052b\u04e7\u0516\u04ed\u04f6\u04f8\u04fb\u04f9",
                     (byte)76,
                     68
                  );
                  encoded[1] = LiteralCodec.decode(
                     "\u0551\u056b\u055f\u0578\u0570\u0570\u0585\u0572\u0583\u0586\u055b\u0550",
                     (byte)76,
                     70
                  );
                  break;
               case 1:
                  encoded[0] = StringCodec.decode(
                     "\u0147\u0190\u016c\u016a\u014e\u0187\u0169\u0183\u0167\u016f\u018b\u0179\u015a\u017a\u016e\u018f\u015e\u016f\u0193\u0192\u015b\u0186\u0181\u0185\u01a2\u017d\u017b\u019b\u018a\u018d\u017c\u01a0",
                     (byte)76,
                     65
                  );
                  encoded[1] = SymbolCodec.decode(
                     "\u04fe\u04ef\u04f3\u0508\u04e3\u050f\u04ce\u04ee\u04ee\u04fc\u04db\u04e1", (byte)76, 67
                  );
                  break;
               case 2:
                  encoded[0] = CharCodec.decode(
                     "\u057d\u0563\u0584\u0562\u0560\u057a\u0584\u0557\u0546\u0559\u0562\u0556\u058e\u056f\u0569\u0564\u055f\u057b\u056f\u0570\u056c\u0589\u0563\u0566\u0582\u056f\u0569\u0594\u056a\u0566\u0569\u058e",
                     (byte)76,
                     70
                  );
                  break;
               case 4:
                  encoded[0] = ConstantCodec.decode(
                     "\u017b\u0190\u0191\u018b\u0161\u018a\u0175\u0153\u0152\u0161\u0168\u0151\u017d\u0170\u0193\u019d\u0192\u017b\u0175\u0190\u0195\u017d\u016a\u016b",
                     (byte)76,
                     65
                  );
            }

            step++;
         }
      } catch (Throwable thrown) {
         // Any failure, checked or not, leaves through rethrow unchanged, so class initialization
         // fails with it.
         throw rethrow(thrown);
      }
   }

   public KeySource getKeySource() {
      return this.keySource;
   }

   @Override
   public String toString() {
      // prefix gets index 0 and suffix gets index 1, so the result is decoded[0] + keySource +
      // decoded[1], each part decrypted on first use.
      return prefix(prefixIndex, prefixKey) + this.getKeySource() + suffix(suffixIndex & suffixMask, suffixKey);
   }

   @Override
   public void read(ByteBuf buf, EncodeContext context) {
      // With HAS_PAYLOAD a name of up to 256 units is read and the fields after it are skipped;
      // otherwise only a string is read, into an EncryptedString.
      if (context.has(EncodeContext.HAS_PAYLOAD)) {
         this.keySource = new DecryptedString(PacketWriter.readLimitedString(buf, PacketDecoder.nameLimit));
         // Two fixed fields of 8 bytes each follow the name.
         buf.skipBytes(firstSkip);
         buf.skipBytes(secondSkip);
         if (context.has(EncodeContext.HAS_LIST)) {
            // A boolean guards an optional field: under COMPACT its length is a VarInt read first,
            // otherwise it is a fixed 256 bytes.
            if (buf.readBoolean()) {
               if (context.has(EncodeContext.COMPACT)) {
                  buf.skipBytes(PacketWriter.readVarInt(buf));
               } else {
                  buf.skipBytes(fixedSkip);
               }
            }
         } else {
            // Without HAS_LIST a VarInt length limited to 3 precedes that many bytes; zero skips
            // nothing.
            int length = PacketWriter.readVarIntLimited(buf, lengthLimit);
            if (length > 0) {
               buf.skipBytes(length);
            }
         }

         // One extra byte exists only in the non-list layout and sits after the length-prefixed
         // field, so the order of these skips matters.
         if (context.lacks(EncodeContext.HAS_LIST)) {
            buf.skipBytes(flagSkip);
         }

         if (context.has(EncodeContext.HAS_LIST)) {
            // The VarInt is read and discarded; skipAligned(20) then skips (20 + 8) >> 3 = 3
            // bytes.
            PacketWriter.readVarInt(buf);
            this.skipAligned(bitCount, buf);
            if (context.has(EncodeContext.HAS_EXTRA)) {
               buf.skipBytes(extraSkip);
            }
         } else if (context.has(EncodeContext.HAS_ENTRIES)) {
            // A list of entries, then a boolean that announces a second list of the same shape.
            this.skipEntries(buf);
            if (buf.readBoolean()) {
               this.skipEntries(buf);
            }
         }
      } else {
         // ALTERNATE selects 256 units, otherwise 100.
         int limit = context.has(EncodeContext.ALTERNATE) ? alternateLimit : defaultLimit;
         this.keySource = new EncryptedString(PacketWriter.readLimitedString(buf, limit));
      }
   }

   // Bootstrap for the string call sites; binds them to the static method "a".
   private static Object c(MethodHandles.Lookup lookup, String s, MethodType type) {
      // The descriptor comes from MessageCodec and is resolved with this class's loader; asType
      // adapts the handle to the requested type, which siteType gives as (int, long) String.
      try {
         return new MutableCallSite(
            lookup.findStatic(
                  PacketDecoder.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(
                     MessageCodec.decode(
                        "\u04ef\u0511\u0513\u04f3\u0517\u0536\u052e\u0544\u0530\u04ff\u053d\u0533\u0541\u053b\u0504\u0529\u054b\u054a\u0542\u0548\u0542\u0517",
                        (byte)11,
                        69
                     ),
                     PacketDecoder.class.getClassLoader()
                  )
               )
               .asType(type)
         );
      } catch (Exception e) {
         // The message appends the site name s and its type, and e is kept as the cause.
         throw new RuntimeException(
            MessageCodec.decodeMessage(
                  "\u00f8\u0105\u0104\u00c7\u0107\u0103\u00fe\u0107\u0112\u0101\u00ce\u0101\u010f\u0116\u010c\u0106\u0114\u011a\u00d6\u0460\u0468\u046b\u045d\u046c\u0469\u046d\u0465\u00ea",
                  (byte)11,
                  65
               )
               + s
               + TokenCodec.decode("\u0501", (byte)11, 69)
               + type.toString(),
            e
         );
      }
   }

   private void skipAligned(int bits, ByteBuf buf) {
      // Computes (bits + bitRounding) >> bitShift, which is (bits + 8) >> 3; for 20 bits that is
      // 3, for 16 bits also 3, for 8 bits 2.
      buf.skipBytes(bits + bitRounding >> bitShift);
   }

   private void skipEntries(ByteBuf buf) {
      // The count is read with countLimit, 1; each entry is 16 fixed bytes, then a VarInt length
      // limited to 3 and that many bytes.
      int count = PacketWriter.readVarIntLimited(buf, countLimit);

      for (int index = firstIndex; index < count; index++) {
         buf.skipBytes(entrySkip);
         int length = PacketWriter.readVarIntLimited(buf, entryLengthLimit);
         if (length > 0) {
            buf.skipBytes(length);
         }
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is unchecked under erasure, so any Throwable, checked ones included, escapes
      // unwrapped; the return type lets callers write throw rethrow(x).
      throw (T) thrown;
   }

   private static String prefix(int index, long key) {
      // Cell 0 holds this call site, cell 1 the bootstrap handle and cell 2 the suffix site; a
      // LinkageError is cached too, so later calls rethrow the same error from get.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs exactly (int, long) String; site has checked that the target has that
         // type, so the cast and arguments match.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Whatever a or the linkage threw passes through unwrapped.
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            // bootstrapType must match the signature of c, (Lookup, String, MethodType) Object;
            // reflective failures are turned into a LinkageError by failure.
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(PacketDecoder.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String suffix(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            // Mirrors prefix with cell 2 and its own site name, which c uses only in its error
            // message.
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Lazily linked call sites and handles, one cell each.
   private static final class Linkage {
      /**
       * Three cells: prefix site, bootstrap handle, suffix site.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored Linkage; a thread that loses a race reads back the
         // winner, so all callers share one call site or one error.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A cached linkage error is thrown again on every access.
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // arguments are (lookup, name, type); the result must be a CallSite whose target type
            // equals arguments[2], else ClassCastException or WrongMethodTypeException, wrapped as
            // BootstrapMethodError while Errors pass as they are.
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
            // The bootstrap must take at least two parameters with a Lookup first; its result goes
            // through identity on the class in arguments[2], which casts it to that type.
            if (bootstrap.type().parameterCount() < 2
               || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is; otherwise the error subclass follows the
         // exception type, defaulting to IncompatibleClassChangeError, with the cause set to the
         // original cause or the exception itself.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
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
         // Same erasure rethrow as rethrow, used by prefix and suffix.
         throw (T)thrown;
      }
   }
}
