/*
 * Models the keep-alive packet: it carries one long value, serializes it as a long or a VarInt
 * depending on the protocol version, and reports PacketType2.KEEP_ALIVE as its type. Its toString
 * text puts the value between two strings that are stored only in encrypted form. The static
 * initializer sizes the tables and fills the encrypted entries, and each string is decrypted on
 * first use through a method-handle call site and then cached. CallLinkage stores each linked
 * handle, or the error from linking it, in a shared atomic array; only the first stored result per
 * cell is kept and later calls reuse it.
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

public class ValueCodec implements SessionHandler, PacketHandler {
   /**
    * The packet's payload; read() overwrites it and write() emits it.
    */
   private long value;
   private static int cacheSize;
   private static long maskA;
   private static String[] encodedStrings;
   private static String[] decodedCache;
   private static long keyA;
   private static int encodedSize;
   private static int offset1;
   private static long keyB;
   private static long seed;
   /**
    * Index passed to the first call site in toString; it selects which table entry the lookup
    * decrypts.
    */
   private static int offset0 = Integer.reverse(0);
   private static long maskB;

   static {
      // Keys and masks come in pairs that toString XORs together, so a call site receives keyA ^
      // maskA rather than either field alone; keyB and maskB are set from the same expressions as
      // keyA and maskA.
      keyA = Long.reverse(-2585759447503442538L);
      maskA = Long.reverse(3891110078048108544L);
      offset1 = 131072 >>> 145 | 131072 << ~145 + 1;
      keyB = Long.reverse(-2585759447503442538L);
      maskB = Long.reverse(3891110078048108544L);
      cacheSize = Integer.reverse(1073741824);
      encodedSize = 16777216 >>> 87 | 16777216 << -87;
      // Both tables must exist before initDecryptionTables runs, because it writes into
      // encodedStrings, and lookups use the same index for decodedCache.
      decodedCache = new String[cacheSize];
      encodedStrings = new String[encodedSize];
      initDecryptionTables();
   }

   // Bootstrap that links a call site to the static string lookup method "a".
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      // The name argument only reaches the error message, so every call site bootstrapped here
      // links to the same lookup routine; asType adapts it to the type the call site asked for.
      try {
         return new MutableCallSite(
            lookup.findStatic(ValueCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u0482\u04a4\u04a6\u0486\u04aa\u04c9\u04c1\u04d7\u04c3\u0492\u04d0\u04c6\u04d4\u04ce\u0497\u04bc\u04de\u04dd\u04d5\u04db\u04d5\u04aa", (byte) 55, 68), ValueCodec.class.getClassLoader()))
               .asType(type)
         );
      } catch (Exception e) {
         // Any linking failure is rethrown unchecked, with the requested name and type appended.
         throw new RuntimeException(LinkErrorDecoder.decode("\u04bd\u04ca\u04c9\u048c\u04cc\u04c8\u04c3\u04cc\u04d7\u04c6\u0493\u04c6\u04d4\u04db\u04d1\u04cb\u04d9\u04df\u049b\u0801\u082d\u0802\u082a\u083a\u0812\u0824\u082f\u0833\u083c\u0830\u0821\u0831\u04b4", (byte) 55, 67) + name + SeparatorDecoder.decode("\u0127", (byte) 55, 65) + type.toString(), e);
      }
   }

   // Newer protocol versions carry the value as a long, older ones as a VarInt.
   @Override
   public void write(ByteBuf buf, ProtocolVersion version) {
      // On the VarInt path the cast keeps only the low 32 bits, so values outside the int range do
      // not round-trip on older versions.
      if (version.isAtLeast(ProtocolVersion.LONG_KEEP_ALIVE)) {
         buf.writeLong(this.value);
      } else {
         PacketBufferCodec.writeVarInt(buf, (int)this.value);
      }
   }

   public long getValue() {
      return this.value;
   }

   @Override
   public PacketType2 openSession() {
      return PacketType2.KEEP_ALIVE;
   }

   private static void initDecryptionTables() {
      try {
         seed = 7617362689191426107L;
         long key = seed ^ 0x6d335412b2425a05L;
         Cipher cipher = Cipher.getInstance(
            new String(
               new byte[]{
                  68,
                  (byte)(36 + 33),
                  (byte)(7 + 76),
                  (byte)(40 + 7),
                  (byte)(32 + 35),
                  66,
                  (byte)(36 + 31),
                  (byte)(39 + 8),
                  (byte)(69 + 11),
                  (byte)(31 + 44),
                  (byte)(42 + 25),
                  (byte)(20 + 63),
                  (byte)(38 + 15),
                  (byte)(56 + 24),
                  (byte)(36 + 61),
                  (byte)(92 + 8),
                  (byte)(53 + 47),
                  (byte)(31 + 74),
                  (byte)(13 + 97),
                  (byte)(20 + 83)
               },
               StandardCharsets.UTF_8
            )
         );
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte)(10 + 59), (byte)(46 + 37)}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int index = 1; index < 8; index++) {
            keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int rounds = 1;

         // rounds is one, so the loop runs once and case 0 stores the two Base64 texts that a()
         // later decrypts at indices 0 and 1.
         for (int round = 0; round < rounds; round++) {
            switch (round) {
               case 0:
                  encodedStrings[0] = KeyTableDecoder.decode("\u04c7\u04e0\u04e3\u04cc\u04ec\u04a8\u04dd\u04de\u04f1\u04bc\u04be\u04ad\u04c9\u04c9\u04f7\u04d1\u04ed\u04ba\u04e8\u04da\u04f4\u04f7\u04fc\u04d5\u04d8\u0502\u04e2\u04f5\u04c7\u04be\u04d9\u04fa", (byte) 63, 67);
                  encodedStrings[1] = ValueTableDecoder.decode("\u055f\u0553\u0547\u0553\u056d\u056a\u0542\u056b\u0537\u0569\u0578\u0543", (byte) 63, 69);
                  break;
               case 1:
                  encodedStrings[0] = AlternateKeyDecoder.decode("\u0550\u0569\u056c\u0555\u0575\u0531\u0566\u0567\u057a\u0545\u0547\u0536\u0552\u0552\u0580\u055a\u0576\u0543\u0571\u0563\u057d\u0577\u0557\u0578\u058d\u0566\u054b\u0566\u0560\u0568\u0563\u056f", (byte) 63, 69);
                  encodedStrings[1] = AlternateValueDecoder.decode("\u0551\u052e\u055f\u056e\u0554\u0565\u0555\u0564\u055a\u0538\u055a\u0543", (byte) 63, 70);
                  break;
               case 2:
                  encodedStrings[0] = SpareKeyDecoder.decode("\u0534\u0572\u0567\u0564\u0563\u0572\u052c\u054e\u055d\u054c\u0530\u0538\u0559\u0569\u054a\u053a\u0572\u0565\u0584\u057c\u0587\u0573\u0583\u0586\u0558\u0543\u0581\u0565\u0562\u058b\u0569\u054e", (byte) 63, 69);
                  break;
               case 4:
                  encodedStrings[0] = ReserveKeyDecoder.decode("\u0146\u013f\u014e\u0158\u0143\u0149\u013a\u013d\u0167\u0148\u016e\u0145", (byte) 63, 66);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure escapes the static initializer without wrapping; the JVM then wraps
         // non-Error throwables in ExceptionInInitializerError when the class is first used.
         throw rethrowUnchecked(thrown);
      }
   }

   @Override
   public void read(ByteBuf buf, ProtocolVersion version) {
      // Must mirror write(): the same version test chooses an eight-byte long or a VarInt, whose
      // int result widens to long.
      this.value = version.isAtLeast(ProtocolVersion.LONG_KEEP_ALIVE) ? buf.readLong() : PacketBufferCodec.readVarInt(buf);
   }

   @Override
   public String toString() {
      // Each call site returns the decrypted string selected by its offset; both get the same
      // XOR-ed key, and the value is concatenated between the two strings.
      return callSite0(offset0, keyA ^ maskA) + this.getValue() + callSite1(offset1, keyB ^ maskB);
   }

   public ValueCodec(long value) {
      this.value = value;
   }

   // Looked up by name from the bootstrap method c.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Callers pass a key already XOR-ed from a key and mask field; two more constants are folded
      // in here before the bytes become the cipher key.
      long mixedKey = key ^ 0x6cL ^ 0x6d335412b2425a05L;
      // After the first successful decrypt the slot is filled, so later calls with the same index
      // return the cached string without touching the cipher.
      if (decodedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(
               new String(
                  new byte[]{
                     (byte)(54 + 14), (byte)(7 + 62), (byte)(3 + 80), (byte)(40 + 7), (byte)(15 + 52), (byte)(6 + 60), (byte)(17 + 50), (byte)(8 + 39), (byte)(9 + 71), (byte)(44 + 31), (byte)(31 + 36), 83, (byte)(44 + 9), (byte)(23 + 57), (byte)(56 + 41), 100, (byte)(97 + 3), (byte)(42 + 63), (byte)(84 + 26), (byte)(91 + 12)
                  },
                  StandardCharsets.UTF_8
               )
            );
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte)(47 + 22), 83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A failure to obtain the cipher or key factory is wrapped unchecked; the other
            // checked failures below propagate through the throws clause.
            throw new RuntimeException(CipherErrorDecoder.decode("\u018c\u0199\u0198\u015b\u019b\u0197\u0192\u019b\u01a6\u0195\u0162\u0195\u01a3\u01aa\u01a0\u019a\u01a8\u01ae\u016a\u04d0\u04fc\u04d1\u04f9\u0509\u04e1\u04f3\u04fe\u0502\u050b\u04ff\u04f0\u0500", (byte) 85, 66));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(mixedKey >>> 56));

         // Fills bytes 1 to 7 from most to least significant: shifting left by position*8 and then
         // right by 56 isolates one byte, so a key of 0x0102030405060708 yields bytes 01 through
         // 08 in order.
         for (int position = 1; position < 8; position++) {
            keyBytes[position] = (byte)((int)(mixedKey << position * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The table entry is Base64-decoded, decrypted and read as UTF-8 before being cached.
         decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedCache[index];
   }

   /**
    * Leaves value at zero until read() fills it.
    */
   public ValueCodec() {
   }

   /**
    * Throws any Throwable without wrapping: T is inferred as unchecked, so checked exceptions need
    * no declaration, and the RuntimeException return type only lets callers write throw
    * rethrowUnchecked(...).
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String callSite0(int offset, long key) {
      // Cell 0 caches either the linked call site or the LinkageError from linking, so linking is
      // attempted only until one result is stored.
      CallLinkage linked = CallLinkage.cells.get(0);
      if (linked == null) {
         try {
            // The trailing arguments match the bootstrap's Lookup, String and MethodType
            // parameters.
            linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(0, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)linked.get()).getTarget();
         // invokeExact needs the exact (int, long) to String shape, which is why the result is
         // cast and the arguments stay primitive.
         return (String)target.invokeExact(offset, key);
      } catch (Throwable thrown) {
         // Throwables from the target pass through unwrapped.
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds the handle to c, shared by both call sites; a reflective failure goes through
      // failure() so the stored error is always a LinkageError.
      CallLinkage linked = CallLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ValueCodec.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType callSiteType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String callSite1(int offset, long key) {
      // Same as callSite0 but cached in cell 2, so the two call sites are linked and stored
      // independently.
      CallLinkage linked = CallLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)linked.get()).getTarget();
         return (String)target.invokeExact(offset, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static final class CallLinkage {
      /**
       * Three cells: 0 and 2 for the call sites, 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps only the first result; a thread that loses the race returns the
         // winner's entry, so every caller sees the same site or error.
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored failure is rethrown on every call, so a failed link is not retried.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (made instanceof CallSite) {
               CallSite callSite = (CallSite)made;
               // arguments[2] is the MethodType passed by callSite0 or callSite1; a target of
               // another type would make their invokeExact fail.
               if (!callSite.getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               } else {
                  return made;
               }
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            // Errors, LinkageErrors included, pass through; any other throwable becomes a
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is; otherwise the exception's type picks
         // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         // IncompatibleClassChangeError as the default.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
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

            // The underlying cause is kept when present, else the reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as rethrowUnchecked, used by the call site wrappers.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
