/*
 * Defines the abstract base of a tag hierarchy: subclasses supply write and getTypeName, and the
 * base gives defaults such as zero numbers, false predicates, filter methods that return their
 * argument, and shared empty list and compound instances. Some default results are texts not
 * stored in plain form. Each comes from a linkSite method, which lazily builds a MutableCallSite
 * through bootstrap, caches it in one CallLinkage cell and invokes it to reach a(). a()
 * DES-decrypts a Base64 entry of encodedStrings and caches the result in stringTable. The static
 * block must fill encodedStrings before any such text is requested.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoder03;
import com.prisarel.antibot.Base64Decoder;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoder152;
import com.prisarel.antibot.ConfigStrings;
import com.prisarel.antibot.CipherErrorMessages;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.StringDecoder4;
import com.prisarel.antibot.StringDecoder04;

import java.io.DataOutputStream;
import java.io.IOException;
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class Tag {

   /**
    * These are assigned in the static block from the private *TypeId fields, so they are not
    * compile-time constants, and reading them initialises Tag.
    */
   public static final int TYPE_INT_ARRAY;
   public static final int TYPE_END;
   public static final int TYPE_LONG;
   public static final int TYPE_INT;
   public static final int TYPE_LONG_ARRAY;
   public static final int TYPE_FLOAT;
   public static final int TYPE_DOUBLE;
   public static final int TYPE_LIST;
   public static final int TYPE_BYTE_ARRAY;
   public static final int TYPE_SHORT;
   public static final int TYPE_COMPOUND;
   public static final int TYPE_BYTE;
   public static final int TYPE_STRING;
   /**
    * Returned by getEndTag and getTagTable; every call on every tag gets the same instance.
    */
   private static final ListTag emptyTagList;
   private static final CompoundTag emptyCompound;
   /**
    * Built last in the static block, after the tables and type constants are set.
    */
   public static final NbtTag stringDecryptor;
   /**
    * An int written as x >>> n | x << -n (or ~n + 1, which equals -n) rotates x right by n mod 32,
    * and & ~0 changes nothing. All the flag fields hold 0 and are only set here, so every boolean
    * getter that tests one returns false.
    */
   private static int compoundFlag = (0 >>> 184 | 0 << -184) & ~0;
   private static int keyFlag = Integer.reverse(0);
   private static int nameFlag = 0 >>> 19 | 0 << ~19 + 1;
   /**
    * Integer.reverse(524288) moves bit 19 to bit 12, giving 4096, the initial capacity
    * toDisplayString uses.
    */
   private static int builderCapacity = Integer.reverse(524288);
   /**
    * Each index field picks a slot of stringTable, and its key field or key pair gives the seed.
    * index7 rotates 0, so it stays 0; its seed is key7a ^ key7b.
    */
   private static int index7 = 0 >>> 41 | 0 << ~41 + 1;
   private static long key7a = Long.reverse(1977209525248594330L);
   private static long key7b = Long.reverse(-2882303761517117440L);
   /**
    * 5 rotated right by 31 (95 mod 32) equals 5 << 1 = 10, the character appendHeader writes after
    * each tag's text, a line feed.
    */
   private static int separator = 5 >>> 95 | 5 << ~95 + 1;
   /**
    * Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0, so index3 is 1.
    */
   private static int index3 = Integer.reverse(Integer.MIN_VALUE);
   private static long key3a = Long.reverse(1977209525248594330L);
   private static long key3b = Long.reverse(-2882303761517117440L);
   private static int namedFlag = Integer.reverse(0);
   private static int index4 = Integer.reverse(1073741824);
   private static long key4a = Long.reverse(1977209525248594330L);
   private static long key4b = Long.reverse(-2882303761517117440L);
   private static int valueFlag = (0 >>> 189 | 0 << -189) & ~0;
   private static int depth = Integer.reverse(0);
   private static int shortValue = 0 >>> 242 | 0 << -242;
   private static int size = Integer.reverse(0);
   /**
    * maskT rotates 0x600000 (bits 21 and 22) right by 21 (213 mod 32), giving 3. maskU is
    * Integer.reverse(-1), still -1, so getNameText uses slot 3 & -1 = 3.
    */
   private static int maskT = 6291456 >>> 213 | 6291456 << ~213 + 1;
   private static int maskU = Integer.reverse(-1);
   private static long key5 = Long.reverse(-4363858750089064038L);
   /**
    * The count fields are all 0, so the create*Array methods return arrays of length zero.
    */
   private static int byteCount = 0 >>> 35 | 0 << -35;
   private static int intCount = Integer.reverse(0);
   private static int longCount = Integer.reverse(0);
   private static int emptyFlag = 0 >>> 68 | 0 << ~68 + 1;
   private static int listFlag = 0 >>> 105 | 0 << ~105 + 1;
   private static int indexFlag = 0 >>> 15 | 0 << ~15 + 1;
   private static int typeFlag = Integer.reverse(0);
   private static int holdFlag = 0 >>> 164 | 0 << ~164 + 1;
   /**
    * Reversal sends bit k to bit 31 - k. 536870912 is bit 29, so index6 is 4; index2 (bits 31 and
    * 29) becomes 5, index1 (bits 30 and 29) becomes 6 and index0 (bits 31, 30 and 29) becomes 7.
    */
   private static int index6 = Integer.reverse(536870912);
   private static long key6 = Long.reverse(-4363858750089064038L);
   private static int index2 = Integer.reverse(-1610612736);
   private static long key2a = Long.reverse(1977209525248594330L);
   private static long key2b = Long.reverse(-2882303761517117440L);
   private static int index1 = Integer.reverse(1610612736);
   private static long key1 = Long.reverse(-4363858750089064038L);
   private static int index0 = Integer.reverse(-536870912);
   private static long key0a = Long.reverse(1977209525248594330L);
   private static long key0b = Long.reverse(-2882303761517117440L);
   /**
    * 65536 (bit 16) rotated right by 13 (141 mod 32) is 8, and Integer.reverse(268435456) maps bit
    * 28 to bit 3, also 8. The eight slot indices used in the class, 0 to 7, each name a different
    * slot.
    */
   private static int stringTableSize = (65536 >>> 141 | 65536 << -141) & ~0;
   private static int encodedStringsSize = Integer.reverse(268435456);
   /**
    * Type ids are computed the same ways. Integer.reverse(-805306368) (bits 31, 30 and 28) gives
    * 11 for the int array id, and 1 rotated right by 30 gives 4 for the long id.
    */
   private static int intArrayTypeId = Integer.reverse(-805306368);
   private static int endTypeId = Integer.reverse(0);
   private static int longTypeId = 1 >>> 254 | 1 << ~254 + 1;
   private static int intTypeId = (24 >>> 227 | 24 << -227) & ~0;
   private static int longArrayTypeId = 1536 >>> 103 | 1536 << ~103 + 1;
   private static int floatTypeId = (5120 >>> 234 | 5120 << -234) & ~0;
   private static int doubleTypeId = Integer.reverse(1610612736);
   private static int listTypeId = Integer.reverse(-1879048192);
   private static int byteArrayTypeId = 1792 >>> 168 | 1792 << -168;
   private static int shortTypeId = Integer.reverse(1073741824);
   private static int compoundTypeId = 40 >>> 130 | 40 << ~130 + 1;
   private static int byteTypeId = Integer.reverse(Integer.MIN_VALUE);
   private static int stringTypeId = 16777216 >>> 21 | 16777216 << ~21 + 1;
   /**
    * The element type of the shared empty list; reversing 0 gives 0.
    */
   private static int emptyListType = Integer.reverse(0);
   /**
    * Set in initTables before its key bytes are derived.
    */
   private static long cipherKey;

   /**
    * Decrypted texts by slot; a null entry means that slot has not been decrypted yet.
    */
   private static String[] stringTable;

   /**
    * Base64 cipher texts by slot, written by initTables and read by a().
    */
   private static String[] encodedStrings;

   static {
      // initTables writes into encodedStrings, so both arrays must exist first. The private fields
      // above already hold their values because static initialisers run in textual order.
      stringTable = new String[stringTableSize];
      encodedStrings = new String[encodedStringsSize];
      initTables();
      // The public type constants take the values computed in the field initialisers above.
      TYPE_INT_ARRAY = intArrayTypeId;
      TYPE_END = endTypeId;
      TYPE_LONG = longTypeId;
      TYPE_INT = intTypeId;
      TYPE_LONG_ARRAY = longArrayTypeId;
      TYPE_FLOAT = floatTypeId;
      TYPE_DOUBLE = doubleTypeId;
      TYPE_LIST = listTypeId;
      TYPE_BYTE_ARRAY = byteArrayTypeId;
      TYPE_SHORT = shortTypeId;
      TYPE_COMPOUND = compoundTypeId;
      TYPE_BYTE = byteTypeId;
      TYPE_STRING = stringTypeId;
      // Built with element type 0 and an empty list, and shared by every tag.
      emptyTagList = new ListTag(emptyListType, Collections.emptyList());
      emptyCompound = new CompoundTag();
      stringDecryptor = new NbtTagImpl();
   }

   /**
    * Called once from the static block. It derives an eight-byte key from cipherKey, initialises a
    * decrypting cipher from a DESKeySpec with an all-zero IV, then fills encodedStrings slots 0 to
    * 7 through the decoder helpers. Any Throwable is rethrown unchanged, so a failure here makes
    * the initialisation of Tag fail.
    */
   private static void initTables() {
      try {
         cipherKey = 6451528951858597592L;
         long randomKey = cipherKey ^ 0x70ec915dd73783b9L;
         Cipher cipher0 = Cipher.getInstance(new String(new byte[] {},
                 StandardCharsets.UTF_8));
         SecretKeyFactory factory0 = SecretKeyFactory.getInstance(new String(new byte[] {},
                 StandardCharsets.UTF_8));
         byte[] key0 = new byte[8];
         key0[0] = (byte) (randomKey >>> 56);
         // Byte i is the i-th byte from the top. Shifting left by 8 * i drops the higher bytes,
         // and >>> 56 keeps the next one, so the array is randomKey in big-endian order.
         for (int i = 1; i < 8; ++i) {
            key0[i] = (byte) (randomKey << (i * 8) >>> 56);
         }
         cipher0.init(Cipher.DECRYPT_MODE,
                 factory0.generateSecret(new DESKeySpec(key0)),
                 new IvParameterSpec(new byte[8]));
         // The loop runs once, with l = 0, so case 0 is the branch that executes.
         for (int l = 0; l < 1; ++l) {
            switch (l) {
               case 0:
                  encodedStrings[0] = StringDecoderC3.unscramble("", (byte) 3, 66);
                  encodedStrings[1] = StringDecoder03.unpack("", (byte) 3, 69);
                  encodedStrings[2] = StringDecoderC.unscramble("", (byte) 3, 66);
                  encodedStrings[3] = StringDecoder03.decode("", (byte) 3, 67);
                  encodedStrings[4] = StringDecoder04.decode("", (byte) 3, 67);
                  encodedStrings[5] = StringDecoderC3.unpack("", (byte) 3, 69);
                  encodedStrings[6] = StringDecoderK.decrypt("", (byte) 3, 68);
                  encodedStrings[7] = ConfigStrings.decrypt("", (byte) 3, 68);
                  break;
               case 1:
                  encodedStrings[0] = CipherErrorMessages.unscramble("", (byte) 3, 66);
                  encodedStrings[1] = MessageDecoder.unmask("", (byte) 3, 65);
                  encodedStrings[2] = StringDecoder4.reveal("", (byte) 3, 70);
                  encodedStrings[3] = MessageDecoder.unpack("", (byte) 3, 69);
                  encodedStrings[4] = StringDecoder152.decrypt("", (byte) 3, 68);
                  encodedStrings[5] = ErrorMessageDecoder.decode("",
                          (byte) 3, 67);
                  encodedStrings[6] = StringDecoderC2.decode("",
                          (byte) 3, 67);
                  encodedStrings[7] = MessageDecoder.unmask("", (byte) 3, 65);
                  break;
               case 2:
                  encodedStrings[0] = ErrorStrings.unmask("", (byte) 3, 65);
                  break;
               case 4:
                  encodedStrings[0] = StringDecoderC.decode("", (byte) 3, 67);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow throws the original Throwable itself, checked or not; the throw keyword here
         // only satisfies the compiler.
         throw rethrow(thrown);
      }
   }

   // Decrypts and caches the string at the given index; looked up by name from bootstrap.
   private static String a(int token, long seed)
           throws InvalidAlgorithmParameterException,
                  InvalidKeyException,
                  InvalidKeySpecException,
                  BadPaddingException,
                  IllegalBlockSizeException {
      Cipher cipher;
      SecretKeyFactory factory;
      // The key comes from the seed XORed with 0x1b and a fixed mask, not from cipherKey. Each
      // linkSite caller passes its own fixed seed.
      long randomKey = seed ^ 0x1bL ^ 0x70ec915dd73783b9L;
      // The cache is keyed by token alone, so once a slot is filled, later calls return it
      // whatever seed they pass. The check takes no lock, so concurrent first calls may each
      // decrypt and store the slot.
      if (stringTable[token] == null) {
         try {
            cipher = Cipher.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A failure to obtain the cipher or key factory becomes an unchecked exception with a
            // decoded message.
            throw new RuntimeException(StringDecoderH.reveal("", (byte) 47, 70));
         }
         byte[] key = new byte[8];
         key[0] = (byte) (randomKey >>> 56);
         // The same big-endian split of the derived long as in initTables.
         for (int i = 1; i < 8; ++i) {
            key[i] = (byte) (randomKey << (i * 8) >>> 56);
         }
         cipher.init(Cipher.DECRYPT_MODE,
                 factory.generateSecret(new DESKeySpec(key)),
                 new IvParameterSpec(new byte[8]));
         // Base64-decodes the slot, decrypts it with the zero IV and reads the resulting bytes as
         // UTF-8.
         stringTable[token] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[token])), StandardCharsets.UTF_8);
      }
      return stringTable[token];
   }

   // Bootstrap for the string call sites; binds them to the string decryption method.
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      // Finds a static method on Tag by a name built from bytes and a descriptor decoded at run
      // time. It adapts the method with asType to the requested type and wraps it in a
      // MutableCallSite. A lookup failure becomes a RuntimeException whose message includes the
      // site name and type.
      try {
         return new MutableCallSite(lookup.findStatic(Tag.class,
                 new String(new byte[]{97}, StandardCharsets.UTF_8),
                 MethodType.fromMethodDescriptorString(StringDecoderC.reveal("",
                         (byte) 119, 70), Tag.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(StringDecoder152.decrypt("",
                 (byte) 119, 68) + name
                 + Base64Decoder.decode("", (byte) 119, 67)
                 + type.toString(), e);
      }
   }

   /**
    * Resolves the bootstrap handle once and caches it in cell 1. failure turns a reflective
    * exception into the matching LinkageError, and that error is cached too, so later calls
    * rethrow it instead of retrying.
    */
   private static MethodHandle bootstrapHandle() {
      CallLinkage found = CallLinkage.cells.get(1);
      if (found == null) {
         try {
            found = CallLinkage.keep(1,
                    MethodHandles.lookup().findStatic(Tag.class, "", bootstrapType()),
                    null);
         } catch (ReflectiveOperationException error) {
            found = CallLinkage.keep(1,
                    null,
                    CallLinkage.failure(error));
         } catch (LinkageError error) {
            found = CallLinkage.keep(1,
                    null,
                    error);
         }
      }
      return (MethodHandle) found.get();
   }

   /**
    * The shape bootstrap declares: a Lookup, a String and a MethodType, returning Object.
    */
   private static MethodType bootstrapType() {
      Class<?>[] args = new Class<?>[]{
              MethodHandles.Lookup.class,
              String.class,
              MethodType.class
      };
      return MethodType.methodType(Object.class, args);
   }

   /**
    * Uses cell 0. On first use it runs the bootstrap through CallLinkage.site with the decodeType
    * shape and stores either the call site or the LinkageError. It then invokes the site's current
    * target with token and seed. invokeExact needs exactly (int, long) to String, which the cast
    * and the parameters give, and pass rethrows any Throwable unchanged.
    */
   private static String linkSite0(int token, long seed) {
      CallLinkage found = CallLinkage.cells.get(0);
      if (found == null) {
         try {
            found = CallLinkage.keep(0,
                    CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                    null);
         } catch (LinkageError error) {
            found = CallLinkage.keep(0,
                    null,
                    error);
         }
      }
      try {
         return (String) ((CallSite) found.get()).getTarget().invokeExact(token, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * An int token and a long seed in, a String out; site checks each bootstrap result against this
    * exact type.
    */
   private static MethodType decodeType() {
      Class<?>[] args = new Class<?>[]{ int.class, long.class };
      return MethodType.methodType(String.class, args);
   }

   /**
    * Works like linkSite0 but caches in cell 2; it supplies the message for unsupportedIndexed.
    */
   private static String linkSite1(int token, long seed) {
      CallLinkage found = CallLinkage.cells.get(2);
      if (found == null) {
         try {
            found = CallLinkage.keep(2,
                    CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                    null);
         } catch (LinkageError error) {
            found = CallLinkage.keep(2,
                    null,
                    error);
         }
      }
      try {
         return (String) ((CallSite) found.get()).getTarget().invokeExact(token, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * The default throws an Error on every call, with the text of slot 6 (index1, seed key1) as its
    * message.
    */
   public void unsupportedIndexed(int index, NbtTag tag) {
      throw new Error(linkSite1(index1, key1));
   }

   /**
    * Works like linkSite0 but caches in cell 3.
    */
   private static String linkSite2(int token, long seed) {
      CallLinkage found = CallLinkage.cells.get(3);
      if (found == null) {
         try {
            found = CallLinkage.keep(3,
                    CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                    null);
         } catch (LinkageError error) {
            found = CallLinkage.keep(3,
                    null,
                    error);
         }
      }
      try {
         return (String) ((CallSite) found.get()).getTarget().invokeExact(token, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * The default throws an Error on every call, with slot 5 (index2, seed key2a ^ key2b) as its
    * message.
    */
   public void unsupportedEntry(String name, Tag value) {
      throw new Error(linkSite2(index2, key2a ^ key2b));
   }

   /**
    * Each subclass writes its own payload; the base defines no encoding.
    */
   public abstract void write(DataOutputStream output) throws IOException;

   /**
    * Used as the leading text in toString and appendHeader.
    */
   public abstract String getTypeName();

   /**
    * Holds one linked value or the LinkageError raised while linking it. cells has nine slots:
    * slot 1 holds the bootstrap handle, and slots 0 and 2 to 8 belong to the eight linkSite
    * methods, one each.
    */
   private static final class CallLinkage {

      static final AtomicReferenceArray<CallLinkage> cells =
              new AtomicReferenceArray<CallLinkage>(9);

      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet installs a linkage only while the cell is still null, then rereads the cell.
       * Racing threads therefore all get the linkage that was stored first, even when their own
       * attempt gave a different result.
       */
      static CallLinkage keep(int token, Object value, LinkageError error) {
         cells.compareAndSet(token, null, new CallLinkage(value, error));
         return cells.get(token);
      }

      /**
       * Throws the stored error on every call, so a failed link fails the same way each time.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
       * type equals parameters[2]. Errors pass through and any other Throwable, including the
       * ClassCastException or WrongMethodTypeException raised here, becomes a
       * BootstrapMethodError. Every failure is therefore a LinkageError that the callers' catch
       * clauses receive.
       */
      static Object site(MethodHandle bootstrap, Object... parameters) {
         try {
            Object site = bootstrap.invokeWithArguments(parameters);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) site).getTarget().type().equals(parameters[2])) {
               throw new WrongMethodTypeException();
            }
            return site;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... parameters) {
         try {
            MethodType type = bootstrap.type();
            if (type.parameterCount() < 2
                    || type.parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) parameters[2])
                    .invoke(bootstrap.invokeWithArguments(parameters));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A cause that is already a LinkageError is returned as is. Otherwise IllegalAccessException
       * maps to IllegalAccessError, NoSuchMethodException to NoSuchMethodError,
       * NoSuchFieldException to NoSuchFieldError, and any other kind to
       * IncompatibleClassChangeError. The new error's cause is the exception's own cause if it has
       * one, else the exception itself.
       */
      static LinkageError failure(ReflectiveOperationException cause) {
         Throwable ex = cause;
         if (cause.getCause() instanceof LinkageError) {
            return (LinkageError) cause.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
         if (cause instanceof IllegalAccessException) {
            error = new IllegalAccessError(cause.getMessage());
         }
         if (cause instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(cause.getMessage());
         }
         if (cause instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(cause.getMessage());
         }
         error.initCause(cause.getCause() == null ? ex : cause.getCause());
         return error;
      }

      /**
       * Throws t as it is; the cast to T is unchecked, so a checked exception escapes without a
       * throws clause. It never returns, and its return type lets callers write throw pass(...).
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         throw (T) t;
      }

   }

   /**
    * The same rethrow as CallLinkage.pass, used by initTables.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * The default value text is slot 1 (seed key3a ^ key3b), fetched through linkSite3.
    */
   public String getValueText() {
      return linkSite3(index3, key3a ^ key3b);
   }

   /**
    * The numeric getters default to zero.
    */
   public double getDoubleValue() {
      return 0.0;
   }

   public float getFloatValue() {
      return 0.0F;
   }

   /**
    * The default ignores the index and builds a new StringDecryptor2 from slot 7 on every call.
    */
   public Tag getIndexed(int index) {
      return new StringDecryptor2(linkSite0(index0, key0a ^ key0b));
   }

   /**
    * Writes getTypeName, then getValueText, then character 10. A subclass that overrides either
    * getter changes this output.
    */
   public void appendHeader(StringBuilder builder) {
      builder.append(getTypeName())
             .append(getValueText())
             .append((char) separator);
   }

   /**
    * Works like linkSite0 but caches in cell 4.
    */
   private static String linkSite3(int token, long seed) {
      CallLinkage found = CallLinkage.cells.get(4);
      if (found == null) {
         try {
            found = CallLinkage.keep(4,
                    CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                    null);
         } catch (LinkageError error) {
            found = CallLinkage.keep(4,
                    null,
                    error);
         }
      }
      try {
         return (String) ((CallSite) found.get()).getTarget().invokeExact(token, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Works like linkSite0 but caches in cell 5.
    */
   private static String linkSite4(int token, long seed) {
      CallLinkage found = CallLinkage.cells.get(5);
      if (found == null) {
         try {
            found = CallLinkage.keep(5,
                    CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                    null);
         } catch (LinkageError error) {
            found = CallLinkage.keep(5,
                    null,
                    error);
         }
      }
      try {
         return (String) ((CallSite) found.get()).getTarget().invokeExact(token, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Protected, so tags are created only through subclasses.
    */
   protected Tag() {
   }

   public long getLongValue() {
      return 0L;
   }

   /**
    * Starts a builder of capacity 4096, and appendTo writes the text of slot 0 (seed key7a ^
    * key7b) before the header. Overriding appendTo or appendHeader changes the result.
    */
   public String toDisplayString() {
      StringBuilder builder = new StringBuilder(builderCapacity);
      appendTo(builder, linkSite7(index7, key7a ^ key7b));
      return builder.toString();
   }

   /**
    * The filter methods return their argument unchanged, null included.
    */
   public String filterString(String value) {
      return value;
   }

   /**
    * byteCount is 0, so each call returns a new empty array.
    */
   public byte[] createByteArray() {
      return new byte[byteCount];
   }

   public int[] createIntArray() {
      return new int[intCount];
   }

   public int filterIndex(int index) {
      return index;
   }

   /**
    * size, depth and shortValue are 0 and never reassigned, so their default getters return 0.
    */
   public int getSize() {
      return size;
   }

   public short getShortValue() {
      return (short) shortValue;
   }

   /**
    * The default key text is slot 2 (seed key4a ^ key4b).
    */
   public String getKeyText() {
      return linkSite4(index4, key4a ^ key4b);
   }

   /**
    * The default name text is slot 3, with seed key5.
    */
   public String getNameText() {
      return linkSite5(maskT & maskU, key5);
   }

   /**
    * typeFlag is 0, so the base answers false for every type and ignores the argument.
    */
   public boolean isType(int type) {
      return typeFlag != 0;
   }

   public boolean isNamed() {
      return namedFlag != 0;
   }

   /**
    * Works like linkSite0 but caches in cell 7.
    */
   private static String linkSite6(int token, long seed) {
      CallLinkage found = CallLinkage.cells.get(7);
      if (found == null) {
         try {
            found = CallLinkage.keep(7,
                    CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                    null);
         } catch (LinkageError error) {
            found = CallLinkage.keep(7,
                    null,
                    error);
         }
      }
      try {
         return (String) ((CallSite) found.get()).getTarget().invokeExact(token, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   public Tag asTag() {
      return this;
   }

   public long[] createLongArray() {
      return new long[longCount];
   }

   /**
    * keyFlag is 0, so the base reports no key for any name.
    */
   public boolean hasKey(String name) {
      return keyFlag != 0;
   }

   public long filterLong(long value) {
      return value;
   }

   public boolean canHold(int type) {
      return holdFlag != 0;
   }

   public double filterDouble(double value) {
      return value;
   }

   public float filterFloat(float value) {
      return value;
   }

   public boolean hasValue() {
      return valueFlag != 0;
   }

   public boolean filterBoolean(boolean value) {
      return value;
   }

   public boolean isEmpty() {
      return emptyFlag != 0;
   }

   /**
    * Returns the shared empty ListTag, the same instance every time.
    */
   public ListTag getEndTag() {
      return emptyTagList;
   }

   public CompoundTag getTagTable() {
      return emptyCompound;
   }

   public int filterInt(int value) {
      return value;
   }

   public byte[] filterByteArray(byte[] value) {
      return value;
   }

   /**
    * Ignores the name and builds a new StringDecryptor2 from slot 4 (seed key6) on every call.
    */
   public Tag getChild(String name) {
      return new StringDecryptor2(linkSite6(index6, key6));
   }

   /**
    * Works like linkSite0 but caches in cell 8.
    */
   private static String linkSite7(int token, long seed) {
      CallLinkage found = CallLinkage.cells.get(8);
      if (found == null) {
         try {
            found = CallLinkage.keep(8,
                    CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                    null);
         } catch (LinkageError error) {
            found = CallLinkage.keep(8,
                    null,
                    error);
         }
      }
      try {
         return (String) ((CallSite) found.get()).getTarget().invokeExact(token, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * The parameter hides the static separator field, so this writes the caller's text first and
    * then the header.
    */
   public void appendTo(StringBuilder builder, String separator) {
      builder.append(separator);
      appendHeader(builder);
   }

   /**
    * Works like linkSite0 but caches in cell 6.
    */
   private static String linkSite5(int token, long seed) {
      CallLinkage found = CallLinkage.cells.get(6);
      if (found == null) {
         try {
            found = CallLinkage.keep(6,
                    CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                    null);
         } catch (LinkageError error) {
            found = CallLinkage.keep(6,
                    null,
                    error);
         }
      }
      try {
         return (String) ((CallSite) found.get()).getTarget().invokeExact(token, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   public int[] filterIntArray(int[] value) {
      return value;
   }

   /**
    * listFlag and compoundFlag are 0, so the base is neither a list nor a compound.
    */
   public boolean isList() {
      return listFlag != 0;
   }

   public boolean isCompound() {
      return compoundFlag != 0;
   }

   public long[] filterLongArray(long[] value) {
      return value;
   }

   /**
    * nameFlag and indexFlag are 0, so these return false whatever argument is passed.
    */
   public boolean matchesName(String name) {
      return nameFlag != 0;
   }

   public short filterShort(short value) {
      return value;
   }

   public boolean hasIndex(int index) {
      return indexFlag != 0;
   }

   /**
    * The type name followed by the value text with nothing between them, unlike appendHeader,
    * which adds character 10.
    */
   @Override
   public String toString() {
      return getTypeName() + getValueText();
   }

   /**
    * depth is 0 and never reassigned, so the base reports depth 0.
    */
   public int getDepth() {
      return depth;
   }

}
