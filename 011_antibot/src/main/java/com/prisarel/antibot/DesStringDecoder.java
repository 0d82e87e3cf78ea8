/*
 * Supplies a default configuration of two strings, a time unit and a timeout, built once in the
 * static initializer and handed out as clones by copyDefault. The two strings come through a
 * decryption path. The static block sizes two arrays, fills the encoded one through
 * initEncodedStrings, then calls siteDecodeA and siteDecodeB, each of which links a
 * MutableCallSite through a bootstrap handle and invokes its target with an int index and a long
 * salt. Linkage caches each linked object, or its linking failure, in a three-slot atomic array.
 * a(index, salt) turns the salt into a DES key, decrypts the Base64 entry at that index and keeps
 * the result for later calls.
 */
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@Setter
@Accessors(chain = true)
public class DesStringDecoder implements Cloneable {

    /**
     * Assigned only at the end of the static initializer, so copyDefault works once class
     * initialization has finished.
     */
    static DesStringDecoder defaultInstance;

    /**
     * The four instance fields form the Lombok all-args constructor in declaration order (prefix,
     * suffix, unit, timeout); static fields are not part of it.
     */
    String prefix;
    String suffix;

    TimeUnit unit;
    int timeout;

    public static DesStringDecoder copyDefault() {
        try {
            // Object.clone copies the fields shallowly, so a caller can change its copy through
            // the chained setters without altering defaultInstance; the catch cannot fire because
            // the class implements Cloneable.
            return (DesStringDecoder) DesStringDecoder.defaultInstance.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    private static long keySeed;
    private static int maskA;
    private static int maskB;
    /**
     * Sets the length of decodedStrings and so bounds the index accepted by a(); the static block
     * computes it as 2.
     */
    private static int cacheSize;
    /**
     * Holds one decrypted string per index, filled on first request; encodedStrings holds the
     * Base64 ciphertext at the same index.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long hashA;
    private static long hashB;
    private static int defaultTimeout;
    private static int siteIndex;
    private static int encodedCount;


    // Looked up by name from the bootstrap method.
    private static String a(int index, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Both constants are XORed into the caller's salt, so the same index decrypted with a
        // different salt gets a different key.
        long seed = salt ^ 0x6eL ^ 0x138e162107ef9fb9L;
        Cipher cipher;
        SecretKeyFactory factory;
        // Decryption runs only while the slot is empty; later calls return the cached string, and
        // an index of cacheSize or more throws ArrayIndexOutOfBoundsException.
        if (decodedStrings[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},  StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderB3.decode("",(byte) 87, 69/* 0x45 */));
            }

            // The key bytes are the seed in big-endian order: byte i is produced by shifting left
            // 8*i and then unsigned right by 56, so seed 0x0102030405060708 yields bytes 01, 02,
            // …, 08.
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (int) (seed << i * 8 >>> 56);
            }

            // Uses an 8-byte all-zero IV; the bad-padding and block-size exceptions declared by
            // the method pass straight to the caller.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // Stores the result before returning, so the slot is filled only when decryption
            // succeeds.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), java.nio.charset.StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }


    private static void initEncodedStrings() {
        keySeed = -4931225482143163918L;
        // Derives the seed with the same constant as a() but without the 0x6e term, and lays out
        // its key bytes the same way.
        long seed = keySeed ^ 0x138e162107ef9fb9L;

        Cipher cipher;
        SecretKeyFactory factory;

        try {
            cipher = Cipher.getInstance(new String(new byte[]{},  StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (seed >>> 56);

            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (seed << 8 * i >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // Only the first set of entries is loaded.
            for (int i = 0; i < 1; i++) {
                switch (i) {

                    case 0:
                        // Fills both slots of encodedStrings, which the static block sizes to 2,
                        // before siteDecodeA and siteDecodeB read indexes 0 and 1.
                        encodedStrings[0] = ConfigStringDecoder.decode("",(byte) 109, 70/* 0x46 */);
                        encodedStrings[1] = StringDecoderF.decode("",(byte) 109, 65/* 0x41 */);
                        break;

                    case 1:
                        encodedStrings[0] = StringDecoderD.decode("",(byte) 109, 67/* 0x43 */);
                        encodedStrings[1] = StringDecoderF.decodeAlternate("",(byte) 109, 66/* 0x42 */);
                        break;

                    case 2:
                        encodedStrings[0] = StringDecoderC4.decode("",(byte) 109, 70/* 0x46 */);
                        break;

                    case 4:
                        encodedStrings[0] = StringDecoderC.decode("", (byte) 109, 69/* 0x45 */);
                        break;

                    default:
                        break;
                }
            }

        } catch (Throwable throwable) {
            // Any failure, checked or not, propagates unwrapped out of the static initializer
            // path.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so checked exceptions escape without a
     * throws clause; the RuntimeException return type lets callers write "throw sneakyThrow(...)"
     * so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Takes the usual lookup, name and type arguments, finds a static method of this class by the
     * decoded descriptor, adapts it to the requested type with asType and wraps it in a
     * MutableCallSite; any lookup failure becomes a RuntimeException that names the requested name
     * and type.
     */
    @SuppressWarnings("unused")
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(DesStringDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderJ.decode("",(byte) 31, 67/* 0x43 */), DesStringDecoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderB.decode("",(byte) 31, 69/* 0x45 */) + name + StringCipherD.decode("",(byte) 31, 69/* 0x45 */) + type.toString(), e);
        }
    }

    /**
     * Uses cell 0. The first completed link is kept, and a LinkageError from linking is cached
     * too, so every later call rethrows that same error through get.
     */
    private static String siteDecodeA(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError site_link_failure) {

                linked = Linkage.keep(0, null, site_link_failure);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String; site() has
            // already checked this against decodeType, so a mismatch shows up at link time rather
            // than here.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable linked_invocation_failure) {
            // Rethrows whatever the target threw, unchanged, including checked exceptions.
            throw Linkage.pass(linked_invocation_failure);
        }
    }

    /**
     * Uses cell 1 and is shared by both sites. A reflective failure is converted by
     * Linkage.failure into a LinkageError and cached, so it is thrown again on each call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(DesStringDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException context) {
                linked = Linkage.keep(1, null, Linkage.failure(context));
            } catch (LinkageError static_failure) {
                linked = Linkage.keep(1, null, static_failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the parameters that bootstrap and site() pass: lookup, name, type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * This type is passed as the site's expected type and checked by site().
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works the same way as siteDecodeA but uses cell 2, so the two sites link and fail
     * independently.
     */
    private static String siteDecodeB(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError site_link_failure) {

                linked = Linkage.keep(2, null, site_link_failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable linked_invocation_failure) {
            throw Linkage.pass(linked_invocation_failure);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while producing it, one per slot in
     * cells.
     */
    @SuppressWarnings({"unused", "rawtypes", "unchecked"})
    private static final class Linkage {


        // Slots 0 and 2 hold call sites and slot 1 holds the bootstrap handle.
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {

            this.value = value;
            this.error = error;
        }

        // compareAndSet stores only into an empty slot, so when threads race, all of them get back
        // whichever result was stored first, not necessarily their own.
        static Linkage keep(int cell, Object value, LinkageError error) {

            Linkage okay = new Linkage(value, error);
            cells.compareAndSet(cell, null, okay);
            return cells.get(cell);
        }

        // A cached failure is thrown again on every access instead of retrying the link.
        Object get() {

            if (error != null) {

                throw error;
            }
            return value;
        }

        // arguments[2] is the expected MethodType. The result must be a CallSite whose target has
        // exactly that type. Errors pass through unchanged and anything else is wrapped in a
        // BootstrapMethodError.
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
            } catch (Error failure) {

                throw failure;
            } catch (Throwable bootstrap_failure) {

                throw new BootstrapMethodError(bootstrap_failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {

            try {
                // A bootstrap must take at least two parameters with a Lookup first; otherwise it
                // is rejected before being invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {

                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in arguments[2] casts the bootstrap result to
                // that class, so a wrong type fails here.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error failure) {

                throw failure;
            } catch (Throwable bootstrap_failure) {

                throw new BootstrapMethodError(bootstrap_failure);
            }
        }

        static LinkageError failure(ReflectiveOperationException context) {

            // A LinkageError cause is returned as it is; otherwise the checks below pick a
            // subtype, and a later match replaces an earlier one.
            if (context.getCause() instanceof LinkageError) {

                return (LinkageError) context.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(context.getMessage());
            if (context instanceof IllegalAccessException) {

                failure = new IllegalAccessError(context.getMessage());
            }
            if (context instanceof NoSuchMethodException) {

                failure = new NoSuchMethodError(context.getMessage());
            }
            if (context instanceof NoSuchFieldException) {

                failure = new NoSuchFieldError(context.getMessage());
            }
            // The cause is the original cause if there is one, otherwise the reflective exception
            // itself.
            failure.initCause(context.getCause() == null ? context : context.getCause());
            return failure;
        }

        // Uses the same unchecked-cast rethrow as sneakyThrow, so callers can write "throw
        // Linkage.pass(...)".
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {

            throw (T) failure;
        }
    }

    static {
        // hashA and hashB end up equal, since both reverse the same constant.
        hashA = Long.reverse(4150350452273383901L);


        // Int shift distances are taken mod 32, so 92 becomes 28 and -92 becomes 4; 0x10000000 >>>
        // 28 is 1 and 0x10000000 << 4 overflows to 0, so maskA is 1, and the 0xffffffff mask
        // leaves an int unchanged.
        maskA = (0x10000000 >>> 92 | 0x10000000 << -92) & 0xffffffff;

        maskB = Integer.reverse(-1);

        hashB = Long.reverse(4150350452273383901L);

        // 218 mod 32 is 26 and -218 mod 32 is 6; 0x0c000000 >>> 26 is 3 and << 6 drops every set
        // bit, so defaultTimeout is 3.
        defaultTimeout = 0x0c000000 >>> 218 | 0x0c000000 << ~218 + 1;
        // 113 mod 32 is 17 and -113 mod 32 is 15; 0x40000 >>> 17 is 2 and << 15 overflows to 0,
        // giving 2.
        cacheSize = 0x40000 >>> 113 | 0x40000 << -113;
        siteIndex = 0x0 >>> 7 | 0x0 << ~7 + 1;

        // Reversing bit 30 sets bit 1, so encodedCount is 2.
        encodedCount = Integer.reverse(0x40000000);

        // Both arrays must exist before initEncodedStrings and the decode calls index into them.
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
        // The prefix is decoded from index 0 and the suffix from index 1, with a timeout of 3
        // milliseconds.
        defaultInstance = new DesStringDecoder(siteDecodeA(siteIndex, hashA), siteDecodeB(maskA & maskB, hashB), TimeUnit.MILLISECONDS, defaultTimeout);

    }
}
