/*
 * A packet listener and writer whose read and write do nothing and whose counter is always
 * PacketState.DEFAULT; the real work sits behind toString. The static initializer fills a
 * one-entry table of Base64 ciphertext, and toString asks for entry 0 through a MutableCallSite
 * linked lazily to the static method a. That method decrypts with a DESKeySpec key and caches the
 * text, so only the first call runs the cipher.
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

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class StringDecryptor2 implements PacketListener, PacketWriter {
    private static int zero = Integer.reverse(0);
    private static long key = Long.reverse(1162815068815252816L);
    /**
     * Shift distances are taken mod 32: 32>>>5 is 1 and 32<<-5 acts as 32<<27, which overflows to
     * 0, so one is 1 and the cache has one entry.
     */
    private static int one = (32 >>> 5 | 32 << -5) & ~0;
    private static long cipherKey;
    /**
     * Reversing the bits of 0x80000000 moves the lone high bit to bit 0, so tableSize is 1.
     */
    private static int tableSize = Integer.reverse(Integer.MIN_VALUE);
    private static String[] encryptedStrings;
    private static String[] decryptedStrings = new String[one];

    @Override
    public void read(ByteBuf src, ProtocolDirection dst) {
    }

    @Override
    public void write(ByteBuf src, ProtocolDirection dst) {
    }

    @Override
    public PacketState getCounter() {

        return PacketState.DEFAULT;
    }

    static {
        // Runs once at class load; any failure inside, checked or not, escapes through rethrow and
        // fails class initialization.
        encryptedStrings = new String[tableSize];

        try {
            cipherKey = 772978901392868431L;
            long k = cipherKey ^ 0x8728D39F6A97D115L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] bytesK = new byte[8];
            bytesK[0] = (byte) (k >>> 56);
            // Spreads k into eight bytes, most significant first: shifting left by i*8 then right
            // by 56 isolates byte i.
            for (int i = 1; i < 8; i++) bytesK[i] = (byte) ((k << i * 8) >>> 56);
            cipher.init(2, factory.generateSecret(new DESKeySpec(bytesK)), new IvParameterSpec(new byte[8]));

            // добавление строки
            int i = 1;
            // With i fixed at 1, only case 0 runs, so entry 0 comes from StringDecoder42.decrypt.
            for (int j = 0; j < i; j++) {
                switch (j) {
                    case 0:
                        encryptedStrings[0] = StringDecoder42.decrypt("", (byte) 0x18, 0x45);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderE.decode("", (byte) 0x18, 0x44);
                        break;
                    case 2:
                        encryptedStrings[0] = DescriptorDecryptor.decode("", (byte) 0x18, 0x44);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderD.decrypt("", (byte) 0x18, 0x45);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) { throw rethrow(thrown); }
    }

    /**
     * Erasure leaves the cast to T unchecked, so any Throwable, checked ones included, is thrown
     * undeclared; the return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Named "a": createCallSite looks this method up by that name.
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Two XOR masks turn the caller's key into the working key, whose bytes are then laid out
        // most significant first, as in the static initializer.
        key ^= 0x47L;
        key ^= 0x8728D39F6A97D115L;

        // The cache is checked by index only, so once an entry is filled the key argument no
        // longer changes the result; index must stay below 1, the cache length.
        if (null == decryptedStrings[index]) {
            final Cipher cipher;
            final SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ByteStringDecoder2.decrypt("", (byte) 0x6C, 0x45));
            }
            byte[] bytesK = new byte[8];
            bytesK[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) bytesK[i] = (byte) ((key << i * 8) >>> 56);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(new DESKeySpec(bytesK)), new IvParameterSpec(new byte[8]));

            // The table entry is Base64-decoded before decryption, and the plain bytes are read as
            // UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    @Override
    public String toString() {
		// Resolves entry 0 with the static key; after the first call the cached text comes back
		// without running the cipher.
		return decryptSite(zero, key);
	}

    /**
     * Slot 0 of CallSiteLinkage.cells holds the call site, built on first use from the bootstrap
     * handle, this class's lookup and decryptType; a LinkageError is stored instead, so every
     * later call rethrows that same error.
     */
    private static String decryptSite(int index, long key) {
        final CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        CallSiteLinkage link = linkage;
        if (link == null) {
           try {
              Object site = CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType());
              link = CallSiteLinkage.keep(0, site, null);
           } catch (LinkageError error) {
              link = CallSiteLinkage.keep(0, null, error);
           }
       }

       try {
           // invokeExact needs an exact type match, so the int and long arguments and the String
           // cast must agree with decryptType; anything thrown passes on unchecked.
           return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
       } catch (Throwable error) {
           throw CallSiteLinkage.pass(error);
       }
    }

    /**
     * Slot 1 caches the bootstrap handle, a static method of this class found with bootstrapType;
     * reflective failures are first mapped to the matching LinkageError through failure.
     */
    private static MethodHandle decryptHandle() {
        final CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        CallSiteLinkage link = linkage;
        if (link == null) {
           try {
              final MethodHandle handle = MethodHandles.lookup().findStatic(StringDecryptor2.class, "", bootstrapType());
              link = CallSiteLinkage.keep(1, handle, null);
           } catch (ReflectiveOperationException error) {
              link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
           } catch (LinkageError error) {
              link = CallSiteLinkage.keep(1, null, error);
           }
        }
        return (MethodHandle) link.get();
     }

    private static MethodType bootstrapType() {
        Class<?>[] argumentTypes = new Class<?>[] { MethodHandles.Lookup.class, String.class,
              MethodType.class, };
        // Matches createCallSite's parameters (Lookup, String, MethodType) with an Object result,
        // the shape CallSiteLinkage.site invokes.
        return MethodType.methodType(Object.class, argumentTypes);
    }

    private static MethodType decryptType() {
        Class<?>[] argumentTypes = new Class<?>[] { Integer.TYPE, Long.TYPE,
              };
        return MethodType.methodType(String.class, argumentTypes);
    }

    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {

        try {
            // The target's descriptor comes from StringDecoder42, and asType adapts the handle to
            // the requested type so the type check in CallSiteLinkage.site holds.
            return new MutableCallSite(
                    lookup.findStatic(StringDecryptor2.class,
                            new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringDecoder42.decode("", (byte) 0x72, 0x44),
                                    StringDecryptor2.class.getClassLoader()))
                            .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderD.unscramble("", (byte) 0x72, 66) + name + StringDecoder.deobfuscate("", (byte) 0x72, 67) + type.toString(), e);
        }
   }

   /**
    * Either one resolved value or the error from resolving it; cells has two slots, 0 for the call
    * site and 1 for the bootstrap handle.
    */
   private static final class CallSiteLinkage {

    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(final Object value, final LinkageError error) {
       this.value = value;
       this.error = error;
    }

    static CallSiteLinkage keep(final int ordinal, final Object result, final LinkageError error) {
       final CallSiteLinkage racer = new CallSiteLinkage(result, error);
       // Only the first write into an empty slot lands; reading the slot back makes every racing
       // caller use that winner, whether it holds a value or an error.
       cells.compareAndSet(ordinal, (CallSiteLinkage)null, racer);
       return (CallSiteLinkage)cells.get(ordinal);
    }

    Object get() {
       if (this.error != null) {
          throw this.error;
       } else {
          return this.value;
       }
    }

    static Object site(final MethodHandle bootstrap, final Object... args) {
       try {
          Object result = bootstrap.invokeWithArguments(args);
          // The bootstrap must return a CallSite whose target type equals args[2], the requested
          // MethodType; Errors pass through, and any other throwable becomes a
          // BootstrapMethodError.
          if (!(result instanceof CallSite)) {
             throw new ClassCastException();
          } else {
             if (!((CallSite)result).getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
             }

             return result;
          }
       } catch (Error error) {
          throw error;
       } catch (Throwable thrown) {
          throw new BootstrapMethodError(thrown);
       }
    }

    static Object constant(final MethodHandle bootstrap, final Object... args) {
       try {
          // Requires a bootstrap whose first of at least two parameters is a Lookup; the result
          // goes through identity for the class in args[2], converting it to that type.
          if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
             return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
          } else {
             throw new BootstrapMethodError();
          }
       } catch (Error error) {
          throw error;
       } catch (Throwable thrown) {
          throw new BootstrapMethodError(thrown);
       }
    }

    static LinkageError failure(final ReflectiveOperationException e) {
       // A LinkageError cause is returned as is; otherwise the checks run in turn and the last
       // match wins, defaulting to IncompatibleClassChangeError, with e's cause, or e itself, as
       // the cause.
       if (e.getCause() instanceof LinkageError) {
          return (LinkageError)e.getCause();
       } else {
          LinkageError error = new IncompatibleClassChangeError(e.getMessage());
          if (e instanceof IllegalAccessException) {
             error = new IllegalAccessError(e.getMessage());
          }

          if (e instanceof NoSuchMethodException) {
             error = new NoSuchMethodError(e.getMessage());
          }

          if (e instanceof NoSuchFieldException) {
             error = new NoSuchFieldError(e.getMessage());
          }

          ((Throwable)error).initCause(e.getCause() == null ? e : e.getCause());
          return (LinkageError)error;
       }
    }

    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
       throw (T) t;
    }
 }
}
