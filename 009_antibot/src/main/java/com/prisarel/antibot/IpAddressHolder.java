/*
 * Holds a raw IP address and turns it into an InetAddress, a packet field or display text. The
 * text from toString wraps the bytes between two strings that are stored encrypted. getDecryptedAt
 * and getDecryptedAt2 each link a MutableCallSite through bootstrap to method a on first use and
 * cache the link in CallLinkage. Method a decrypts a Base64 entry of securitySettings the first
 * time it is asked for and keeps the result in decryptedStrings. The static block must size both
 * arrays and run initTables before any such lookup.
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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class IpAddressHolder implements IpAddress {
   private static String[] decryptedStrings;
   private final byte[] address;
   private static long passwordString = Long.reverse(135341429429868591L);
   /**
    * Both shifts of 0 give 0, so this is slot 0 of the string tables, the prefix that toString
    * uses.
    */
   private static int setAntiBotState = 0 >>> 254 | 0 << ~254 + 1;
   private static int Check;
   private static long keySeed;
   private static String[] securitySettings;
   private static int encryptedCount;
   /**
    * Shift distances use only their low five bits. 1073741824 >>> 254 shifts by 30 and gives 1,
    * while 1073741824 << -254 shifts by 2 and overflows to 0, so this is 1.
    */
   private static int suffixIndex = 1073741824 >>> 254 | 1073741824 << -254;
   /**
    * Reversing all one bits gives -1, so masking suffixIndex with it keeps 1.
    */
   private static int suffixMask = Integer.reverse(-1);
   private static long clearData;

   // Bootstrap that links a call site to the string decryptor "a".
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
            lookup.findStatic(
                  IpAddressHolder.class,
                  new String(new byte[]{(byte)97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(TextCipher.decipher("", (byte)47, 68), IpAddressHolder.class.getClassLoader())
               )
               .asType(type)
         );
      } catch (Exception e) {
         // Any lookup or type failure is wrapped, with the requested name and type in the message.
         throw new RuntimeException(MessageCipher.reveal("", (byte)47, 69) + name + MessageCipher.decipher("", (byte)47, 68) + type.toString(), e);
      }
   }

   // Fills the table of encrypted strings.
   private static void initTables() {
      try {
         // Method a later mixes the same second constant with its own key argument.
         keySeed = -857389254384613486L;
         long key = keySeed ^ 0x326b48ac47deea96L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // The eight key bytes are taken most significant first, filling the eight bytes
         // DESKeySpec reads. For example, i = 1 shifts left by 8 and then right by 56, which
         // leaves the second-highest byte.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight bytes long.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count at 1 the loop runs once and fills both slots of securitySettings.
         int count = 1;

         for (int index = 0; index < count; index++) {
            switch (index) {
               case 0:
                  securitySettings[0] = TableCipher.reveal("", (byte)61, 69);
                  securitySettings[1] = Cipher15.decode("", (byte)61, 65);
                  break;
               case 1:
                  securitySettings[0] = TextCipher.decrypt("", (byte)61, 66);
                  securitySettings[1] = Cipher13.unscramble("", (byte)61, 67);
                  break;
               case 2:
                  securitySettings[0] = EntryCipher.restore("", (byte)61, 70);
                  break;
               case 4:
                  securitySettings[0] = Cipher12.reveal("", (byte)61, 69);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable t) {
         // rethrow passes any failure, checked or not, out of the static initializer unchanged,
         // which makes loading this class fail.
         throw rethrow(t);
      }
   }

   @Override
   public byte[] toBytes() {
      // Returns the stored array itself, so a caller's changes show in this holder; getBytes
      // behaves the same way.
      return this.address;
   }

   @Override
   public void writeHeader(ByteBuf buf, int varint) {
        // Writes the address through PacketCodec.writeByteArray; the varint argument is not used.
        PacketCodec.writeByteArray(buf, this.address);
   }

   public byte[] getBytes() {
      return this.address;
   }

   @Override
   public String toString() {
      // Index 0 from setAntiBotState gives the prefix, and index 1 from suffixIndex & suffixMask
      // gives the suffix. Both calls pass the same key value, since passwordString and clearData
      // are set from the same expression.
      return getDecryptedAt(setAntiBotState, passwordString) + Arrays.toString(this.getBytes()) + getDecryptedAt2(suffixIndex & suffixMask, clearData);
   }

   IpAddressHolder(byte[] address) {
      // Keeps the caller's array by reference, without copying it or checking its length.
      this.address = address;
   }

   // Decrypts the string at the given index once and caches it; looked up by name from bootstrap.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Mixes in 0x12 and the same constant initTables uses, and the eight key bytes below are
      // built from the result.
      long derivedKey = key ^ 0x12L ^ 0x326b48ac47deea96L;
      // Decryption happens only while the slot is null, and later calls return the cached string.
      // index must be below 2, the length of both tables.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
             cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
             keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
             throw new RuntimeException(FailureCipher.decrypt("", (byte)95, 66));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(derivedKey >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored entry is Base64 text; it is decoded, decrypted and then read as UTF-8.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(securitySettings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   @Override
   public InetAddress toInetAddress() throws UnknownHostException {
      // InetAddress.getByAddress accepts only 4- or 16-byte arrays and throws UnknownHostException
      // otherwise, without any lookup.
      return InetAddress.getByAddress(this.address);
   }

   @Override
   public void writeTo(ByteBuf byteIn, int varint) {}

   /**
    * Declaring T lets a checked Throwable leave without a throws clause. The return type lets
    * callers write throw rethrow(t), so the compiler sees the branch end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

    private static String getDecryptedAt(int i, long j) {
        // Slot 0 holds this site's link. The first call links it, and every later call reuses the
        // stored site or rethrows the stored error.
        CallLinkage linked = CallLinkage.values.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.store(0, CallLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.store(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact type (int, long) to String, which linkSite checked
            // against decryptorType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to the bootstrap method, shared by both call sites. A failed
        // lookup is stored as a LinkageError and rethrown by get on each call.
        CallLinkage linked = CallLinkage.values.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.store(1, MethodHandles.lookup().findStatic(IpAddressHolder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallLinkage.store(1, null, CallLinkage.toLinkageError(e));
            } catch (LinkageError e2) {
                linked = CallLinkage.store(1, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's signature: Lookup, String and MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] clsArr = new Class[3];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        return MethodType.methodType(Object.class, clsArr);
    }

    private static MethodType decryptorType() {
        Class<?>[] clsArr = new Class[2];
        clsArr[0] = Integer.TYPE;
        clsArr[1] = Long.TYPE;
        return MethodType.methodType(String.class, clsArr);
    }

    /**
     * Works like getDecryptedAt but is cached in slot 2, so the two call sites link separately.
     */
    private static String getDecryptedAt2(int i, long j) {
        CallLinkage linked = CallLinkage.values.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.store(2, CallLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.store(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallLinkage.rethrow(th);
        }
    }

    // Caches a linked value or the linkage error per call-site slot.
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> values;
        final Object value;
        final LinkageError error;

        CallLinkage(Object obj, LinkageError error) {
            this.value = obj;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first value stored in a slot. A thread that loses the race
         * returns the winner's entry, so all callers share one link.
         */
        static CallLinkage store(int i, Object obj, LinkageError error) {
            values.compareAndSet(i, null, new CallLinkage(obj, error));
            return values.get(i);
        }

        /**
         * A stored error is thrown again on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap handle with objArr as lookup, name and type, and the result must be a
         * CallSite whose target type equals objArr[2]. Errors pass through, and any other
         * throwable becomes a BootstrapMethodError.
         */
        static Object linkSite(MethodHandle methodHandle, Object... objArr) {
            try {
                Object invokeWithArguments = methodHandle.invokeWithArguments(objArr);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) invokeWithArguments).getTarget().type().equals(objArr[2])) {
                    return invokeWithArguments;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object linkConstant(MethodHandle methodHandle, Object... objArr) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) objArr[2]).invoke(methodHandle.invokeWithArguments(objArr));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Uses the cause when it is already a LinkageError. Otherwise it picks the matching error
         * type, with IncompatibleClassChangeError as the default, and sets the cause to the
         * original cause or the exception itself.
         */
        static LinkageError toLinkageError(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
            throw (T) th;
        }

        static {
            // There are three slots: 0 and 2 for the two call sites, and 1 for the bootstrap
            // handle.
            values = new AtomicReferenceArray(3);
        }
    }

    static {
        clearData = Long.reverse(135341429429868591L);
        // Shift distances use their low five bits. 256 >>> 231 shifts by 7 and gives 2, while 256
        // << -231 shifts by 25 and overflows to 0, so Check is 2.
        Check = 256 >>> 231 | 256 << ~231 + 1;
        // Reversing bit 30 gives bit 1, so encryptedCount is 2.
        encryptedCount = Integer.reverse(1073741824);
        decryptedStrings = new String[Check];
        securitySettings = new String[encryptedCount];
        // Runs last because it writes into securitySettings, which must exist first.
        initTables();
    }
}
