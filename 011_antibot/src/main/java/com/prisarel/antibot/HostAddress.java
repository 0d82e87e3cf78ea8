/*
 * Holds a host name read from a network packet buffer, writes it back, resolves it to an
 * InetAddress, and builds its text form from strings that are decrypted at run time. The static
 * initializer sets the seeds and indices, sizes two four-slot arrays and fills the encrypted
 * Base64 table. Each decrypt helper links a call site once, through CallSiteLinker cells and
 * callSiteBootstrap, to a(int, long). That method decrypts the requested slot on first use and
 * caches it. writeTo must run before getHost, writeHeader or getAddress see a non-null host.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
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

/**
 * The instance holds only the host; every static field is shared by all instances and is set once
 * during class initialization.
 */
public class HostAddress implements NetworkAddress {
   private static int hostKeyIndex;
   private static int hostIndex;
   private static long hostSeed;
   private static String[] decodedStrings;
   private static long emptySeed;
   private static long tailSeed;
   private String host;
   private static int stringCacheSize;
   private static int emptyIndex;
   private static long emptySeedHigh;
   private static int cacheSize;
   private static long tailSeedHigh;
   private static long nullSeed;
   private static long cipherKey;
   /**
    * Shifting zero by any count gives zero, so this index is 0 regardless of the shift amounts.
    */
   private static int nullIndex = 0 >>> 88 | 0 << ~88 + 1;
   private static String[] encodedStrings;
   private static int mask;
   private static long nullSeedHigh = Long.reverse(-1762584210058310567L);

   // Bootstrap for the call sites that resolve the encrypted strings; links them to a(int, long).
   private static Object callSiteBootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Wraps the looked-up static handle in a MutableCallSite, after asType adapts it to the
         // type the caller asked for; a mismatch there throws and is caught below.
         return new MutableCallSite(
            lookup.findStatic(
                  HostAddress.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(DescriptorDecoder2.decode("", (byte)60, 70), HostAddress.class.getClassLoader())
               )
               .asType(type)
         );
      } catch (Exception e) {
         // Any lookup or adaptation failure becomes an unchecked exception whose message carries
         // the requested name and type.
         throw new RuntimeException(LiteralDecoderFive.decode("", (byte)60, 67) + name + MessageTextQ.decode("", (byte)60, 66) + type.toString(), e);
      }
   }

   @Override
   public void writeTo(ByteBuf buf, int version) {
      // Reads one string from the buffer and advances its reader index; null and empty results
      // each get their own exception message.
      String value = PacketIO.readString(buf);
      if (value == null) {
         throw new IllegalArgumentException(decryptNullIndex(nullIndex, nullSeedHigh ^ nullSeed));
      } else if (value.isEmpty()) {
         throw new IllegalArgumentException(decryptEmptyIndex(emptyIndex, emptySeed ^ emptySeedHigh));
      } else {
         // Only a non-empty value is stored, so a rejected packet leaves the previous host
         // unchanged.
         this.host = value;
      }
   }

   // Decrypts the string at the given index once and caches it.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The per-call seed is mixed with two fixed constants, so each caller's seed yields its own
      // key.
      long key = seed ^ 0x7aL ^ 0x5395e6d07c485b3cL;
      // Each slot is decrypted only on its first request; later calls return the cached string
      // without touching the cipher.
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(LabelDecoder.decode("", (byte)19, 70));
         }

         // Splits the 64-bit key into eight bytes, most significant first; for 0x0102030405060708
         // the loop gives 01, 02, 03 … 08, because shifting left by i*8 and then right by 56
         // isolates byte i.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec uses the eight bytes built above.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the table entry, decrypts it and reads the plaintext as UTF-8 before
         // caching it in the same slot.
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   public String getHost() {
      return this.host;
   }

   @Override
   public String toString() {
      // Joins a decrypted prefix, the host and a decrypted suffix; with a null host the middle
      // part is the text "null".
      return decryptHostPrefix(hostIndex & mask, hostSeed)
         + this.getHost()
         + decryptHostSuffix(hostKeyIndex, tailSeed ^ tailSeedHigh);
   }

   /**
    * Package-private, so only code in this package creates instances, and it must call writeTo to
    * give them a host.
    */
   HostAddress() {
   }

   @Override
   public void writeHeader(ByteBuf buf, int version) {
      // Writes the stored host with the same string encoding that PacketIO.readString reads.
      PacketIO.writeString(buf, this.host);
   }

   @Override
   public InetAddress getAddress() throws UnknownHostException {
      // InetAddress.getByName may perform a name lookup and throws UnknownHostException if the
      // host cannot be resolved.
      return InetAddress.getByName(this.host);
   }

   @Override
   public byte[] toBytes() {
      // This address type has no byte form, so every call fails.
      throw new UnsupportedOperationException();
   }

   /**
    * Fills encodedStrings, which must already be allocated; the static block calls this last for
    * that reason.
    */
   private static void initEncoded() {
      try {
         cipherKey = -7336149353870896665L;
         long key = cipherKey ^ 0x5395e6d07c485b3cL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         // With count at 1, the loop runs step 0 only, which fills all four slots.
         int count = 1;
         for(int step = 0; step < count; ++step) {
            switch(step) {
               case 0:
                  encodedStrings[0] = StringDecoderA.decode("", (byte)58, 65);
                  encodedStrings[1] = MessageTextL.decode("", (byte)58, 66);
                  encodedStrings[2] = StringDecoderL.decode("", (byte)58, 65);
                  encodedStrings[3] = ErrorDecoder2.decode("", (byte)58, 68);
                  break;
               case 1:
                  encodedStrings[0] = LiteralDecoderSeven.decode("", (byte)58, 66);
                  encodedStrings[1] = MessageTextG.decode("", (byte)58, 67);
                  encodedStrings[2] = StringDecoderH.decode("", (byte)58, 70);
                  encodedStrings[3] = LiteralDecoderOne.decode("", (byte)58, 65);
                  break;
               case 2:
                  encodedStrings[0] = MessageDecoder.decode("", (byte)58, 67);
                  break;
               case 3:
               default:
                  break;
               case 4:
                  encodedStrings[0] = MessageTextG.decodeString("", (byte)58, 68);
            }
         }
      } catch (Throwable thrown) {
         // Rethrows the original throwable unchanged, checked or not, instead of wrapping it.
         throw rethrow(thrown);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Links cell 0 on first use; any thread that loses the race reuses the winner's stored entry.
    */
   private static String decryptNullIndex(int index, long seed) {
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(
               0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         // invokeExact requires the static call type to be exactly (int, long)String, which the
         // String cast and the primitive arguments supply; stringType must match it.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Caches the bootstrap handle in cell 1; cells 0, 2, 3 and 4 belong to the four decrypt
    * helpers, so each links only once.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            // Looks up a static method in this class with the bootstrap signature; reflective
            // failures are turned into LinkageErrors so they can be cached like the others.
            MethodHandle handle = MethodHandles.lookup().findStatic(HostAddress.class, "", bootstrapType());
            linked = CallSiteLinker.keep(1, handle, (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches the signature of callSiteBootstrap: Lookup, name and type in, Object out.
    */
   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType stringType() {
      return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
   }

   private static String decryptEmptyIndex(int index, long seed) {
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(
               2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String decryptHostPrefix(int index, long seed) {
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(
               3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String decryptHostSuffix(int index, long seed) {
      CallSiteLinker linked = CallSiteLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(
               4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static final class CallSiteLinker {
      /**
       * Five slots, one per lazily linked value; a null slot means not yet linked.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps whichever entry was stored first, and the method returns the stored
         // entry, so all threads see one result per cell.
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      /**
       * A cached failure is rethrown on every later use instead of retrying the link.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
       * type equals the requested type in arguments[2].
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (made instanceof CallSite callSite) {
               if (callSite.getTarget().type().equals(arguments[2])) {
                  return callSite;
               } else {
                  throw new WrongMethodTypeException();
               }
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            // Errors, including the WrongMethodTypeException and ClassCastException raised above
            // after wrapping, pass as they are; other throwables become BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Requires at least two parameters with a Lookup first, then passes the bootstrap
            // result through an identity handle of the class in arguments[2], which casts it to
            // that class.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         LinkageError error;
         // A LinkageError already carried as the cause is returned itself.
         if (thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
         } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
            // The checks run in order and each match replaces the default
            // IncompatibleClassChangeError, so the most specific matching type is what remains.
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         }

         return error;
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }

   static {
      // Runs after the field initializers for nullIndex and nullSeedHigh, so all seeds exist
      // before any decryption can happen.
      nullSeed = Long.reverse(6773413839565225984L);
      emptyIndex = Integer.reverse(-2147483648);
      emptySeed = Long.reverse(-1762584210058310567L);
      emptySeedHigh = Long.reverse(6773413839565225984L);
      hostIndex = Integer.reverse(1073741824);
      // -1 >>> 27 is 31 and -1 << -27 shifts by 5, giving -32; their OR and the AND with ~0 are
      // both -1, so masking leaves hostIndex unchanged.
      mask = (-1 >>> 27 | -1 << -27) & ~0;
      hostSeed = Long.reverse(-5077233535802995623L);
      hostKeyIndex = Integer.reverse(-1073741824);
      tailSeed = Long.reverse(-1762584210058310567L);
      tailSeedHigh = Long.reverse(6773413839565225984L);
      // Integer.reverse of 2^29 is 4, so the cache has four slots.
      cacheSize = Integer.reverse(536870912);
      // Shift counts use only their low five bits: 247 becomes 23 and -247 becomes 9, so 2^25 >>>
      // 23 is 4 and 2^25 << 9 overflows to 0, giving 4 slots again.
      stringCacheSize = 33554432 >>> 247 | 33554432 << -247;
      decodedStrings = new String[cacheSize];
      encodedStrings = new String[stringCacheSize];
      // Called after both arrays are allocated, since it writes into encodedStrings and a() reads
      // both arrays.
      initEncoded();
   }
}
