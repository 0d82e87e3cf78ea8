/*
 * Writes a name string followed by raw payload bytes in the PLAY section. On clients at or past
 * REMAPPED_NAMES, a name equal to a first stored text is swapped for a second one. Both texts sit
 * as Base64 ciphertext in encryptedStrings, filled by the static initializer. The method a builds
 * a DES key spec from its long argument, decrypts the entry for its index and caches the plain
 * text in decryptCache. write reaches a only through decryptSiteA and decryptSiteB, which link a
 * MutableCallSite on first use via bootstrap and keep it, or the linkage error, in a Linkage slot.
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

public class EncryptedStringPacket implements Packet {
    private static int linkCacheSize;
    private static long desKeySeed;
    private static int cipherCacheSize;
    private static String[] encryptedStrings;
    private static long keySeedA;
    /**
     * Both shifts of 0 give 0, so keyMaskA is 0; with keyMaskB equal to Integer.reverse(-1) = -1,
     * write passes index 0 & -1 = 0 to decryptSiteA.
     */
    private static int keyMaskA = 0 >>> 6 | 0 << ~6 + 1;
    /**
     * Written as-is after the name, with no length of its own.
     */
    private final byte[] data;
    private static int keyMaskB = Integer.reverse(-1);
    private final String name;
    /**
     * Indexed like encryptedStrings; a null slot means that entry has not been decrypted yet.
     */
    private static String[] decryptCache;
    private static long keySeedB;
    private static int keySeedC;
    private static int keySeedD;

    /**
     * Any failure is rethrown unchecked through sneakyThrow, and because this runs from the static
     * initializer it surfaces as ExceptionInInitializerError, leaving the class unusable.
     */
    private static void initEncryptedStrings() {
        try {
            desKeySeed = 5520880645652480144L;
            long key = desKeySeed ^ 0xEAA90FCDA517C5C2L;
            Cipher cipher = Cipher.getInstance(new String((new byte[]{}), StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String((new byte[]{}), StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);

            int i;
            for(i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            i = 1;

            for(int step = 0; step < i; ++step) {
                switch(step) {
                    case 0x00:
                        // Step 0 fills both slots of the two-entry array with the Base64 text that
                        // a later decodes.
                        encryptedStrings[0] = EncodedStrings10.decode((""), (byte)11, 65);
                        encryptedStrings[1] = DecoderTen.decode((""), (byte)11, 65);
                        break;
                    case 0x01:
                        encryptedStrings[0] = EncodedStrings05.restore((""), (byte)11, 69);
                        encryptedStrings[1] = CipherStringsEight.unmask((""), (byte)11, 68);
                        break;
                    case 0x02:
                        encryptedStrings[0] = DecoderTen.unscramble((""), (byte)11, 67);
                        break;
                    case 0x04:
                        encryptedStrings[0] = EncodedStrings10.decode((""), (byte)11, 65);
                }
            }

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    @Override
    public Section getType() {
        return Section.PLAY;
    }

    /**
     * Linkage.createSite calls this with the lookup, a site name and the wanted type. It finds the
     * static target in this class, adapts it to that type with asType and wraps it in a
     * MutableCallSite. A lookup failure becomes a RuntimeException naming the site and type, which
     * createSite then wraps in BootstrapMethodError.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String siteName, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedStringPacket.class,
                                                       new String((new byte[]{97}), StandardCharsets.UTF_8),
                                                       MethodType.fromMethodDescriptorString(Decoder.decode((""), (byte)13, 65), EncryptedStringPacket.class.getClassLoader()))
                                          .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CipherStringsTen.restore((""), (byte)13, 69) + siteName + Decoder.restore((""), (byte)13, 69) + type.toString(), e);
        }
    }

    /**
     * The array is kept as given, so later changes by the caller show up in what write sends.
     */
    public EncryptedStringPacket(final String name, final byte[] data) {
        this.name = name;
        this.data = data;
    }

    static {
        // Shift counts are taken mod 32, so 80 and -80 both shift by 16: 65536 >>> 16 is 1 and
        // 65536 << 16 overflows to 0. That makes keySeedC 1, and keySeedC & keySeedD (-1) selects
        // index 1.
        keySeedC = (65536 >>> 80 | 65536 << ~80 + 1) & ~0;
        keySeedD = Integer.reverse(-1);
        // Both seeds come from the same constant, and a ignores the index when building its key,
        // so entries 0 and 1 are decrypted under one key.
        keySeedA = Long.reverse(5836751713508817202L);
        keySeedB = Long.reverse(5836751713508817202L);
        // Integer.reverse moves bit 30 to bit 1, so both sizes are 2.
        linkCacheSize = Integer.reverse(1073741824);
        cipherCacheSize = Integer.reverse(1073741824);
        decryptCache = new String[cipherCacheSize];
        encryptedStrings = new String[linkCacheSize];
        initEncryptedStrings();
    }


    /**
     * Older protocols get the name unchanged. From REMAPPED_NAMES on, a name equal to entry 0 is
     * replaced by entry 1 before VarIntWriter writes it, and the payload bytes follow.
     */
    @Override
    public void write(ByteBuf byteBuf, ProtocolFeature protocolFeature) {
        String s = name;
        if (protocolFeature.isAtLeast(ProtocolFeature.REMAPPED_NAMES)) {
            if (decryptSiteA(keyMaskA & keyMaskB, keySeedA).equals(s)) {
                s = decryptSiteB(keySeedC & keySeedD, keySeedB);
            }
        }

        VarIntWriter.writeString(byteBuf, s);
        byteBuf.writeBytes(data);
    }

    // Resolved by name through bootstrap(), so it keeps this name
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with 26 and then with the constant to form the key material.
        long mixed = seed ^ 26L;
        long desKey = mixed ^ 0xEAA90FCDA517C5C2L;
        // On success each index is decrypted once and later calls return the cached string.
        if (decryptCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String((new byte[]{}), StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String((new byte[]{}), StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Only the cipher and key-factory lookups are wrapped here; key, padding and
                // block-size failures propagate as the declared checked exceptions.
                throw new RuntimeException(EncodedStrings10.decipher((""), (byte)92, 66));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(desKey >>> 56);

            // The long is split big-endian, so byte i holds bits 63-8i down to 56-8i; for example,
            // 0x0102030405060708 gives bytes 1 through 8.
            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(desKey << i * 8 >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptCache[index];
    }

    /**
     * Slot 0 holds this method's call site. The first call links it through bootstrapHandle, and a
     * LinkageError from linking is stored, so every later call rethrows that same error instead of
     * retrying.
     */
    private static String decryptSiteA(int mask, long seed) {
        Object linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.store(0, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(0, null, error);
            }
        }

        try {
            // invokeExact needs the static type to be exactly (int, long)String, which the String
            // cast and the int and long arguments give; createSite has already checked that the
            // target has this type.
            return (String)((CallSite)((Linkage)linked).get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable thrown) {
            // Checked exceptions from the target, such as BadPaddingException, pass through
            // unchanged without being declared.
            throw Linkage.rethrow(thrown);
        }
    }

    /**
     * Slot 1 caches the handle with bootstrap's (Lookup, String, MethodType)Object shape, shared
     * by both call sites. Reflective failures become the matching LinkageError and are stored like
     * any other failure.
     */
    private static MethodHandle bootstrapHandle() {
        Object linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.store(1,
                        MethodHandles.lookup().findStatic(EncryptedStringPacket.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.store(1, null, Linkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = Linkage.store(1, null, error);
            }
        }

        return (MethodHandle)((Linkage)linked).get();
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, leaves here without a throws
     * clause; the RuntimeException return type only lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Links the same way as decryptSiteA but in slot 2, so the two sites link and fail separately
     * while sharing the handle in slot 1.
     */
    private static String decryptSiteB(int mask, long seed) {
        Object linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.store(2, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.store(2, null, error);
            }
        }

        try {
            return (String)((CallSite)((Linkage)linked).get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    // Lazily linked call sites and handles, one slot each, with the linkage failure kept for later calls
    private static final class Linkage {
        /**
         * Slots 0 and 2 hold the call sites of decryptSiteA and decryptSiteB, and slot 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError linkageError;

        Linkage(final Object value, final LinkageError error) {
            linkageError = error;
            this.value = value;
        }

        /**
         * compareAndSet keeps only the first Linkage put in a slot; a thread that loses the race
         * gets the winner's entry back, so all callers see one site or one error.
         */
        static Linkage store(final int n, final Object o, final LinkageError linkageError) {
            Linkage.cells.compareAndSet(n, null, new Linkage(o, linkageError));
            return Linkage.cells.get(n);
        }

        /**
         * A stored failure is thrown again on every access.
         */
        Object get() {
            if (linkageError != null) {
                throw linkageError;
            }
            return value;
        }

        /**
         * array holds the lookup, name and type, passed to the bootstrap in that order. The result
         * must be a CallSite whose target type equals array[2]; otherwise ClassCastException or
         * WrongMethodTypeException is thrown and wrapped in BootstrapMethodError, while Errors
         * pass through unwrapped.
         */
        static Object createSite(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object createConstant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception maps by kind to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
         * IncompatibleClassChangeError, with the original cause, or the exception itself,
         * attached.
         */
        static LinkageError toLinkageError(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
