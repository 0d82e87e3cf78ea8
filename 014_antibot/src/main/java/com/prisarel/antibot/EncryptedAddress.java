/*
 * Holds a raw IP address as bytes, turns it into an InetAddress and writes the bytes to a Netty
 * buffer. toString places the address text between two strings that it fetches through two lazily
 * linked call sites. Those call sites resolve, through the bootstrap method, to a static method.
 * That method decrypts Base64 entries from the encrypted table with a key derived from a long and
 * caches the result in decrypted. The static initializer sizes both tables and fills encrypted
 * before any call site can run. CallSiteLinkage caches each linked site, the bootstrap handle and
 * any linkage failure, so each is resolved at most once.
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

public class EncryptedAddress implements IpAddress2 {
    private static int decryptedCount;
    /**
     * This evaluates to 0, because zero stays zero after any shift or OR, so the first piece of
     * toString reads table slot 0.
     */
    private static int firstIndex = 0 >>> 167 | 0 << ~167 + 1;
    private static long secondKey;
    private final byte[] address;
    private static long seed;
    private static long firstKey = Long.reverse(5998795073507550943L);
    private static int encryptedCount;
    private static String[] decrypted;
    /**
     * Reversing the bits of Integer.MIN_VALUE moves its single top bit to bit 0, which gives 1,
     * the slot for the second piece of toString.
     */
    private static int secondIndex = Integer.reverse(Integer.MIN_VALUE);
    private static String[] encrypted;
    /**
     * Reversing -1 keeps all 32 bits set, so this mask is -1, and ANDing an index with it leaves
     * the index unchanged.
     */
    private static int indexMask = Integer.reverse(-1);

    @Override
    public byte[] getAddressBytes() {
        return this.address;
    }

    /**
     * The array is stored as given, and getAddressBytes, getAddressBytes2 and writeAddress all
     * expose that same array, so later changes to it show through.
     */
    EncryptedAddress(byte[] ip) {
        this.address = ip;
    }

    @Override
    public InetAddress toInetAddress() throws UnknownHostException {
        // InetAddress.getByAddress accepts only 4-byte or 16-byte arrays and throws
        // UnknownHostException for any other length.
        return InetAddress.getByAddress(this.address);
    }

    @Override
    public String toString() {
        // Both pieces come through the call sites below, and each request is finally served by the
        // cached decryption in a; Arrays.toString renders the bytes between them, for example as
        // [127, 0, 0, 1].
        return invokeSite0(firstIndex, firstKey) + Arrays.toString(this.getAddressBytes2())
                + invokeSite1(secondIndex & indexMask, secondKey);
    }

    public byte[] getAddressBytes2() {
        return this.address;
    }

    @Override
    public void writePrefixed(ByteBuf buf, int length) {
    }

    @Override
    public void writeAddress(ByteBuf buf, int length) {
        ByteBufCodec2.writeByteArray(buf, this.address);
    }

    /**
     * The cast to T is erased, so any throwable, checked or not, leaves unchanged without a throws
     * clause; the RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String invokeSite0(int callSiteId, long seedKey) {
        // Slot 0 holds this site's linkage. A null entry means the site is not linked yet, and a
        // stored LinkageError is thrown again by get on later calls instead of the site being
        // relinked.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // keep stores the newly linked site only if the slot is still empty, so threads
                // that race here all end up with the first stored linkage.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs exactly the (int, long) -> String signature, and site already
            // checked the target against siteType when it linked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callSiteId, seedKey);
        } catch (Throwable thrown) {
            // pass rethrows the throwable as it is, so checked exceptions from decryption reach
            // the caller without being wrapped.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle that both call sites share, so the reflective lookup
        // runs only until one result is stored.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedAddress.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is converted to the matching LinkageError, so the cached
                // entry fails the same way a linkage failure would.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // These parameters and the Object return must match bootstrap's declaration, or findStatic
        // fails.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String invokeSite1(int callSiteId, long seedKey) {
        // This uses the same scheme as invokeSite0 but with slot 2, so the two sites link and
        // cache independently while they share the bootstrap handle in slot 1.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callSiteId, seedKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    static {
        secondKey = Long.reverse(5998795073507550943L);
        // This evaluates to 2. Shift counts use only their low five bits, so >>> 218 acts as >>>
        // 26, and 2^27 >>> 26 is 2. << -218 acts as << 6, which pushes 2^27 past bit 31 to 0. The
        // & ~0 keeps every bit.
        decryptedCount = (134217728 >>> 218 | 134217728 << ~218 + 1) & ~0;
        // This also gives 2: >>> 246 acts as >>> 22, so 2^23 >>> 22 is 2, and << -246 acts as <<
        // 10, which overflows 2^23 to 0.
        encryptedCount = (8388608 >>> 246 | 8388608 << -246) & ~0;
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        // This has to run after both arrays exist, because loadStrings writes into encrypted.
        loadStrings();
    }

    // Fills the table of encrypted strings read by the decryption method.
    private static void loadStrings() {
        try {
            seed = -331046216152382727L;
            // The same constant is XORed into the key again inside a, so both places derive their
            // keys from a caller's long mixed with it.
            long seedKey = seed ^ 0x6009cd76fb3d7ca0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            // The key holds seedKey in big-endian order: byte 0 is bits 63..56, and byte i is
            // shifted left by i*8 and then the top 8 bits are kept, so for i = 1 it is bits
            // 55..48.
            key[0] = (byte) (seedKey >>> 56);

            for (int i = 1; i < 8; ++i) {
                key[i] = (byte) (seedKey << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and DESKeySpec uses the 8 key bytes built above.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // stages is 1, so the loop runs once and only case 0 fills the table.
            int stages = 1;
            for (int stage = 0; stage < stages; stage++) {
                switch (stage) {
                    case 0:
                        // Slots 0 and 1 are the two indices that toString requests, and the table
                        // built in the static block holds exactly two entries.
                        encrypted[0] = StringDecryptorF.decode("", (byte) 79, 65);
                        encrypted[1] = StringDecryptorF.decode("", (byte) 79, 65);
                        break;
                    case 1:
                        encrypted[0] = StringDecoderC2.decode("", (byte) 79, 68);
                        encrypted[1] = StringDecoderE2.decode("", (byte) 79, 67);
                        break;
                    case 2:
                        encrypted[0] = StringDecoderF3.decode("", (byte) 79, 70);
                        break;
                    case 4:
                        encrypted[0] = DescriptorDecoder2.decode("", (byte) 79, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure here escapes the static initializer, so the class fails to initialize
            // and never runs with an unfilled table.
            throw rethrow(thrown);
        }
    }

    // Bootstrap that links the toString call sites to the static decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The target method is found by a name built from a byte array and by a descriptor
            // decoded at run time. asType then adapts it to the requested type, which lets the
            // type check in site pass.
            return new MutableCallSite(lookup.findStatic(EncryptedAddress.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorTextDecoder.decode("", (byte) 79, 69),
                            EncryptedAddress.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorDecoder.decode("", (byte) 79, 68) + name
                    + BootstrapDetailDecoder.decode("", (byte) 79, 67) + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int keyIndex, long seedKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes the caller's long with 0x33 and with the constant that loadStrings uses,
        // so a given seedKey always yields the same DES key.
        long data = seedKey ^ 0x33L ^ 0x6009cd76fb3d7ca0L;
        // Decryption happens only for a null slot; once the slot is filled, later calls return the
        // cached text and ignore seedKey.
        if (decrypted[keyIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception et) {
                throw new RuntimeException(StringDecryptorG.decode("", (byte) 29, 69));
            }

            byte[] key = new byte[8];
            key[0] = (byte) (data >>> 56);

            for (int i = 1; i < 8; ++i) {
                key[i] = (byte) (data << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text: it is decoded to bytes, decrypted with doFinal and
            // read as UTF-8. If padding or block size is bad, the exception propagates and the
            // slot stays null.
            decrypted[keyIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[keyIndex])), StandardCharsets.UTF_8);
        }

        return decrypted[keyIndex];
    }

    private static final class CallSiteLinkage {
        /**
         * There are three slots: 0 and 2 for the two toString call sites, and 1 for the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot, so the first stored value or error wins and
            // every caller gets it back, even a caller that built a different entry.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            // A cached failure is thrown again on every access, so a broken link fails the same
            // way each time.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * args are the lookup, the name and the type. The result must be a CallSite whose target
         * type equals args[2], or linking fails.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object linked = bootstrap.invokeWithArguments(args);
                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) linked).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return linked;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Only a bootstrap with at least two parameters, the first of them a Lookup, is
                // accepted. Its result goes through an identity handle for the class in args[2],
                // which casts the result to that class.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // If the cause is already a LinkageError it is returned directly. Otherwise the error
            // type follows the exception: IllegalAccessError, NoSuchMethodError or
            // NoSuchFieldError, with IncompatibleClassChangeError for anything else. The original
            // cause, or the exception itself, is attached.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            } else {
                LinkageError linkage = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    linkage = new IllegalAccessError(ex.getMessage());
                }

                if (ex instanceof NoSuchMethodException) {
                    linkage = new NoSuchMethodError(ex.getMessage());
                }

                if (ex instanceof NoSuchFieldException) {
                    linkage = new NoSuchFieldError(ex.getMessage());
                }

                linkage.initCause(ex.getCause() == null ? ex : ex.getCause());
                return linkage;
            }
        }

        /**
         * This is the same erased-cast rethrow as the outer class's rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
