/*
 * Offers Base64 encoding and decoding for strings and byte arrays, and builds the messages for
 * their argument and decode errors by decrypting stored text at run time. The static block sets
 * the index and key fields, allocates the cache and elements arrays, and then calls init(), which
 * fills elements. Each message method links a call site on first use through bootstrapHandle(),
 * bootstrap() and CallSiteFactory, keeping it in a numbered slot. It then invokes the site with an
 * (int, long) pair, which reaches a(), where the chosen entry is decrypted once and cached.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class ValueDecoder {

    private static int errorIndexMask;

    private static int decodeNullIndex = Integer.reverse(0);

    /**
     * Decrypted messages by index; a null slot means the entry has not been decrypted yet, so a()
     * fills it on first request and returns the stored value afterwards.
     */
    private static String[] cache;

    private static long bytesNullKeyMask;

    private static int cacheSize;

    private static long bytesNullKey;

    /**
     * Assigned in init() and XORed with a fixed constant there to form the 64-bit value whose
     * bytes become the DES key.
     */
    private static long seed;

    private static int decodeErrorIndex;

    private static long encodeNullKey;

    private static int elementCount;

    private static int bytesNullIndex;

    private static long decodeNullKey;

    /**
     * Base64 text of each encrypted entry, written by init() and read by a() at the same index it
     * caches under.
     */
    private static String[] elements;

    private static int encodeNullIndex;

    private static long decodeErrorKey;

    private static int decodeNullMask = (-1 >>> 243 | -1 << ~243 + 1) & ~0;

    static {
        decodeNullKey = Long.reverse(-5756780444956706994L);
        decodeErrorIndex = Integer.reverse(Integer.MIN_VALUE);
        errorIndexMask = Integer.reverse(-1);
        decodeErrorKey = Long.reverse(-5756780444956706994L);
        encodeNullIndex = Integer.reverse(1073741824);
        encodeNullKey = Long.reverse(-5756780444956706994L);
        bytesNullIndex = Integer.reverse(-1073741824);
        bytesNullKey = Long.reverse(-8350853830322112690L);
        bytesNullKeyMask = Long.reverse(4323455642275676160L);
        cacheSize = 2097152 >>> 51 | 2097152 << -51;
        elementCount = Integer.reverse(536870912);
        // Both arrays are allocated before init() runs because init() writes into elements;
        // calling init() first would throw NullPointerException.
        cache = new String[cacheSize];
        elements = new String[elementCount];
        init();
    }

    /**
     * Uses the basic (non-URL, non-MIME) decoder, so input such as "a" that is not valid Base64
     * fails and is rethrown as a RuntimeException whose message comes from slot 0 and whose cause
     * is the decoder's exception.
     */
    public static byte[] decodeBase64(byte[] value) {
        try {
            return Base64.getDecoder().decode(value);
        } catch (Exception ex) {
            throw new RuntimeException(
                    ValueDecoder.decodeErrorMessage(
                            ValueDecoder.decodeErrorIndex & errorIndexMask, decodeErrorKey),
                    ex);
        }
    }

    // Fills the encrypted string table that a(int, long) decrypts on demand
    private static void init() {
        try {
            seed = 8281290708559845425L;
            long key = seed ^ 0x3807d3fbb2a9a491L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory =
                    SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into eight big-endian bytes: byte i keeps bits 63-8i down to 56-8i,
            // so 0x0102030405060708L would give {1, 2, 3, 4, 5, 6, 7, 8}.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBytes.length; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            // Mode 2 is Cipher.DECRYPT_MODE, so this cipher only turns stored ciphertext back into
            // text.
            cipher.init(
                    2,
                    factory.generateSecret(keySpec),
                    new IvParameterSpec(new byte[8]));
            // The loop body runs with i equal to 0, so case 0 is the branch that fills elements 0
            // to 3.
            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 0:
                        ValueDecoder.elements[0] = Cipher20.decode("", (byte) 90, 67);
                        ValueDecoder.elements[1] = StringDecoderF.decode("", (byte) 90, 66);
                        ValueDecoder.elements[2] = Cipher16.decode("", (byte) 90, 65);
                        ValueDecoder.elements[3] = DebugMessages.decode("", (byte) 90, 66);
                        break;
                    case 1:
                        ValueDecoder.elements[0] = StringDecoderE.decode("", (byte) 90, 66);
                        ValueDecoder.elements[1] = StringDecoderF.decodeText("", (byte) 90, 68);
                        ValueDecoder.elements[2] = Cipher2.decode("", (byte) 90, 65);
                        ValueDecoder.elements[3] = Cipher10.decode("", (byte) 90, 67);
                        break;
                    case 2:
                        ValueDecoder.elements[0] = Cipher6.decode("", (byte) 90, 70);
                        break;
                    case 4:
                        ValueDecoder.elements[0] = StringDecoderB2.decode("", (byte) 90, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Hands the original throwable on unchanged, checked or not, so a static-initialiser
            // failure reports the real cause.
            throw ValueDecoder.rethrow(t);
        }
    }

    /**
     * Null is refused with a message from slot 2; otherwise the text is encoded as UTF-8 and
     * passed to encodeBase64, so "hi" becomes bytes 0x68 0x69 and then "aGk=".
     */
    public static String encodeString(String value) {
        if (value == null)
            throw new IllegalArgumentException(
                    ValueDecoder.encodeNullMessage(encodeNullIndex, encodeNullKey));
        return encodeBase64(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Inverse of encodeString: "aGk=" decodes to bytes 0x68 0x69 and then to "hi"; null is refused
     * with a message from slot 3, and malformed text fails inside decodeBase64.
     */
    public static String decodeString(String value) {
        if (value == null)
            throw new IllegalArgumentException(
                    ValueDecoder.decodeNullMessage(decodeNullIndex & decodeNullMask, decodeNullKey));
        return new String(decodeBase64(value.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int idx, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
                    BadPaddingException, IllegalBlockSizeException {
        // Derives this entry's DES key from the caller's key value, so each message site can pass
        // its own key alongside its index.
        long temp = key ^ 0x3cL ^ 0x3807d3fbb2a9a491L;
        // Only the first request for an index builds a cipher and decrypts; later requests skip
        // straight to the cached string.
        if (ValueDecoder.cache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory =
                        SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(LangEncoder.decode("", (byte) 98, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (temp >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (temp << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(2, factory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            // Decoding order matters: the stored text is Base64-decoded to ciphertext, decrypted,
            // and only then read as UTF-8.
            ValueDecoder.cache[idx] =
                    new String(
                            cipher.doFinal(Base64.getDecoder().decode(elements[idx])),
                            StandardCharsets.UTF_8);
        }
        return ValueDecoder.cache[idx];
    }

    // Bootstrap that links the message call sites to a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt) {
        try {
            // Finds a static method on this class through the caller's lookup, adapts it to the
            // requested site type with asType, and wraps it in a MutableCallSite; any lookup or
            // adaptation failure becomes a RuntimeException that names the requested name and
            // type.
            return new MutableCallSite(
                    lookup.findStatic(
                                    ValueDecoder.class,
                                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                                    MethodType.fromMethodDescriptorString(
                                            DescriptorDecoder.decode("", (byte) 39, 68),
                                            ValueDecoder.class.getClassLoader()))
                            .asType(mt));
        } catch (Exception e) {
            throw new RuntimeException(
                    Cipher16.decodeText("", (byte) 39, 70)
                            + name
                            + Cipher6.decodeText("", (byte) 39, 67)
                            + mt.toString(),
                    e);
        }
    }

    /**
     * Rejects null with a message from slot 4; Base64 output is plain ASCII, so building the
     * String with the default charset gives the same text on any platform.
     */
    public static String encodeBase64(byte[] bytes) {
        if (bytes == null)
            throw new IllegalArgumentException(
                    ValueDecoder.bytesNullMessage(bytesNullIndex, bytesNullKey ^ bytesNullKeyMask));
        return new String(Base64.getEncoder().encode(bytes));
    }

    /**
     * Declared to return RuntimeException only so callers can write throw rethrow(t); it never
     * returns, and the unchecked cast lets checked exceptions pass without being declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }

    /**
     * Holds the lazily linked result for each of five slots: slots 0, 2, 3 and 4 hold the message
     * call sites, and slot 1 holds the bootstrap method handle.
     */
    private static final class CallSiteFactory {

        /**
         * Slots start null; bind() fills each at most once, so a stored site or error stays for
         * the life of the class.
         */
        private static final AtomicReferenceArray<CallSiteFactory> callSites =
                new AtomicReferenceArray<>(5);

        /**
         * Exactly one of site and error is set by the callers in this class: a successful link
         * stores the site, and a failed one stores the error.
         */
        final Object site;

        final LinkageError error;

        CallSiteFactory(Object site, LinkageError error) {
            this.site = site;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a slot, and reading the slot back makes
         * every racing caller use that same entry, even if it built a different one.
         */
        static CallSiteFactory bind(int index, Object site, LinkageError error) {
            CallSiteFactory.callSites.compareAndSet(
                    index, null, new CallSiteFactory(site, error));
            return CallSiteFactory.callSites.get(index);
        }

        Object call() {
            // A stored link failure is thrown again on every call instead of retrying the link.
            if (this.error != null) throw this.error;
            return this.site;
        }

        /**
         * Invokes the bootstrap handle with lookup, name and type, then requires a CallSite whose
         * target type equals args[2], because callers later use invokeExact, which needs an exact
         * type match. Errors pass through unchanged; other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object instantiate(MethodHandle site, Object... args) {
            try {
                Object object = site.invokeWithArguments(args);
                if (!(object instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) object).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return object;
            } catch (Error e) {
                throw e;
            } catch (Throwable exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        /**
         * Checks that the handle takes at least two parameters and that the first is a Lookup,
         * then runs it and passes the result through an identity handle of the class in args[2],
         * which casts it to that class.
         */
        static Object res(MethodHandle site, Object... args) {
            try {
                if (site.type().parameterCount() < 2)
                    throw new BootstrapMethodError();
                if (site.type().parameterType(0)
                        != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(site.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        /**
         * Turns a reflective failure into the matching LinkageError: a cause that is already a
         * LinkageError is returned as is; otherwise IllegalAccessException, NoSuchMethodException
         * and NoSuchFieldException map to their Error counterparts, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError helper(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError) cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException)
                error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException)
                error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException)
                error = new NoSuchFieldError(cause.getMessage());
            // Chains the deeper cause when there is one, so the new error points at the underlying
            // failure rather than at the reflective wrapper.
            error.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Links slot 0 on first use and then calls its target with invokeExact, which needs the exact
     * (int, long)String type that siteType() supplies and instantiate() checks.
     */
    private static String decodeErrorMessage(int n, long lx) {
        CallSiteFactory linked = CallSiteFactory.callSites.get(0);
        if (linked == null) {
            try {
                linked =
                        CallSiteFactory.bind(
                                0,
                                CallSiteFactory
                                        .instantiate(
                                                ValueDecoder.bootstrapHandle(),
                                                MethodHandles.lookup(),
                                                "",
                                                ValueDecoder.siteType()),
                                null);
            } catch (LinkageError error) {
                linked = CallSiteFactory.bind(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.call()).getTarget().invokeExact(n, lx);
        } catch (Throwable throwable) {
            // Passes on whatever the target threw, including checked exceptions, without wrapping
            // it.
            throw CallSiteFactory.sneakyThrow(throwable);
        }
    }

    /**
     * Looks up the bootstrap method once and keeps either its handle or the LinkageError produced
     * from the failure in slot 1, so the message slots share one lookup result.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteFactory linked = CallSiteFactory.callSites.get(1);
        if (linked == null) {
            try {
                linked =
                        CallSiteFactory.bind(
                                1,
                                MethodHandles.lookup()
                                        .findStatic(
                                                ValueDecoder.class,
                                                "",
                                                ValueDecoder.bootstrapType()),
                                null);
            } catch (ReflectiveOperationException failure) {
                linked = CallSiteFactory.bind(1, null, CallSiteFactory.helper(failure));
            } catch (LinkageError error) {
                linked = CallSiteFactory.bind(1, null, error);
            }
        }
        return (MethodHandle) linked.call();
    }

    /**
     * Lookup, String and MethodType, returning Object: the argument list that instantiate() passes
     * to the bootstrap handle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] a = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, a);
    }

    /**
     * (int, long)String, matching the index and key arguments of a() and of every message method.
     */
    private static MethodType siteType() {
        Class<?>[] a = new Class[2];
        a[0] = int.class;
        a[1] = long.class;
        return MethodType.methodType(String.class, a);
    }

    /**
     * Same link-then-invoke steps as decodeErrorMessage, using slot 2 for the message shown when
     * encodeString gets null.
     */
    private static String encodeNullMessage(int n, long lx) {
        CallSiteFactory linked = CallSiteFactory.callSites.get(2);
        if (linked == null) {
            try {
                linked =
                        CallSiteFactory.bind(
                                2,
                                CallSiteFactory
                                        .instantiate(
                                                ValueDecoder.bootstrapHandle(),
                                                MethodHandles.lookup(),
                                                "",
                                                ValueDecoder.siteType()),
                                null);
            } catch (LinkageError error) {
                linked = CallSiteFactory.bind(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.call()).getTarget().invokeExact(n, lx);
        } catch (Throwable throwable) {
            throw CallSiteFactory.sneakyThrow(throwable);
        }
    }

    /**
     * Same link-then-invoke steps using slot 3, for the message shown when decodeString gets null.
     */
    private static String decodeNullMessage(int n, long lx) {
        CallSiteFactory linked = CallSiteFactory.callSites.get(3);
        if (linked == null) {
            try {
                linked =
                        CallSiteFactory.bind(
                                3,
                                CallSiteFactory
                                        .instantiate(
                                                ValueDecoder.bootstrapHandle(),
                                                MethodHandles.lookup(),
                                                "",
                                                ValueDecoder.siteType()),
                                null);
            } catch (LinkageError error) {
                linked = CallSiteFactory.bind(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.call()).getTarget().invokeExact(n, lx);
        } catch (Throwable throwable) {
            throw CallSiteFactory.sneakyThrow(throwable);
        }
    }

    /**
     * Same link-then-invoke steps using slot 4, for the message shown when encodeBase64 gets a
     * null array.
     */
    private static String bytesNullMessage(int n, long lx) {
        CallSiteFactory linked = CallSiteFactory.callSites.get(4);
        if (linked == null) {
            try {
                linked =
                        CallSiteFactory.bind(
                                4,
                                CallSiteFactory
                                        .instantiate(
                                                ValueDecoder.bootstrapHandle(),
                                                MethodHandles.lookup(),
                                                "",
                                                ValueDecoder.siteType()),
                                null);
            } catch (LinkageError error) {
                linked = CallSiteFactory.bind(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.call()).getTarget().invokeExact(n, lx);
        } catch (Throwable throwable) {
            throw CallSiteFactory.sneakyThrow(throwable);
        }
    }

}
