/*
 * A bot-check handler whose getName result is decrypted on demand through a lazily built
 * method-handle call site. Class initialization fills encodedStrings. getName passes index 0 and a
 * masked key to callSite, which bootstraps c once to bind a MutableCallSite to a and then invokes
 * it. a decrypts the Base64 text with a DES key derived from that long and caches the plain text.
 * CallSiteCache keeps the bootstrap handle and the call site, or the LinkageError from building
 * them, in two write-once atomic slots.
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

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class StringDecryptor4 implements BotCheckHandler {

    /**
     * One slot per encrypted string; a fills slot idx on its first call and returns the cached
     * text afterwards.
     */
    private static String[] decodedCache = new String[1];

    /**
     * Filled by the static initializer below, which can write here because static initializers run
     * in textual order and this array already exists.
     */
    private static String[] encodedStrings = new String[1];

    /**
     * Any nonzero value makes hasPermission return true for every area name.
     */
    private static int enabled = 1;

    /**
     * Passed to TextTransformer.encodeText as a boolean that is true while nonzero.
     */
    private static int verbose = 1;

    private static long encodedKey = Long.reverse(-4451966256007100579L);

    /**
     * Evaluates to 0, because every shift of zero is zero and AND with ~0 keeps all bits, so
     * getName reads slot 0.
     */
    private static int stringIndex = (0 >>> 107 | 0 << -107) & ~0;

    /**
     * Long.reverse moves bit 59 to bit 4, giving 16; a XORs in 1L << 4 again, so the two cancel
     * and a works on encodedKey ^ 0xA0FC6738A6F5221L.
     */
    private static long keyMask = Long.reverse(576460752303423488L);

    private static long seed;

    static {
        // Runs before INSTANCE is created; a failure here fails class initialization, so later
        // uses of the class fail as well.
        initEncodedStrings();
    }

    public static final StringDecryptor4 INSTANCE = new StringDecryptor4();

    @Override
    public void sendMessage(String command) {
        System.out.println(TextTransformer.encodeText(command, verbose != 0));
    }

    @Override
    public <T> T getHandle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getName() {
        // The first call builds the call site and decrypts; later calls reuse the cached site and
        // hit decodedCache.
        return callSite(stringIndex, encodedKey ^ keyMask);
    }

    @Override
    public void disconnect(String path) {
        throw new UnsupportedOperationException();
    }

    // Resolved by name ("a") from the bootstrap method c.
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Applies to encodedKey the same XOR constant that initEncodedStrings applies to seed.
        key ^= (1L << 4) ^ 0xA0FC6738A6F5221L;
        // Decryption happens once per index, but the check and the store are unsynchronized, so
        // concurrent first calls may each decrypt and store the same text.
        if (decodedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (23 + 45), (byte) (63 + 6), (byte) (71 + 12), (byte) (24 + 23), (byte) (16 + 51), (byte) (31 + 35), (byte) (19 + 48), 47, (byte) (35 + 45), (byte) (27 + 48), (byte) (50 + 17), (byte) (19 + 64), (byte) (27 + 26), 80, (byte) (24 + 73), (byte) (31 + 69), (byte) (83 + 17), (byte) (75 + 30), (byte) (103 + 7), (byte) (77 + 26)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (64 + 5), (byte) (27 + 56)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedStringsK.decode("\u056a\u0577\u0576\u0539\u0579\u0575\u0570\u0579\u0584\u0573\u0540\u0573\u0581\u0588\u057e\u0578\u0586\u058c\u0548\u08d2\u08de\u08d5\u08e5\u08d7\u08b3\u08d7\u08d7\u08e9\u08d4\u08da\u08df", (byte) 0x4B, 0x45));
            }
            // Splits the long into 8 bytes, most significant first: byte i is (key << 8i) >>> 56,
            // so 0x0102030405060708L gives 01 02 … 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            // The IV is eight zero bytes; a wrong key or corrupt input surfaces as one of the
            // declared checked exceptions.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decodedCache[idx];
    }

    @Override
    public boolean hasPermission(String areaName) {
        return enabled != 0;
    }

    private static void initEncodedStrings() {
        seed = -4979902116495692733L;
        long key = seed ^ 0xA0FC6738A6F5221L;
        try {
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (67 + 1), (byte) (56 + 13), (byte) (15 + 68), (byte) (2 + 45), (byte) (34 + 33), (byte) (4 + 62), (byte) (8 + 59), (byte) (43 + 4), 80, (byte) (23 + 52), (byte) (63 + 4), (byte) (40 + 43), (byte) (11 + 42), 80, (byte) (65 + 32), (byte) (2 + 98), (byte) (70 + 30), (byte) (83 + 22), (byte) (106 + 4), (byte) (3 + 100)}, StandardCharsets.UTF_8));
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (7 + 61), (byte) (51 + 18), 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int encodedStringSize = 0x1;
            for (int i = 0; i < encodedStringSize; ++i) {
                switch (i) {
                    case 0: {
                        // Fills the only slot, which a later decodes from Base64 and decrypts on
                        // first use.
                        encodedStrings[0] = EncodedStringsE.decode("\u0555\u0562\u0566\u0579\u0542\u0583\u0562\u054b\u0586\u0563\u0562\u0553", (byte) 0x72, 0x44);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringCipherI.decode("\u0592\u059a\u0594\u059c\u0575\u058a\u058e\u059a\u0578\u05a0\u058e\u0589\u0589\u056f\u05b6\u05b5\u0577\u058e\u0586\u05a5\u05ad\u0594\u0581\u0582", (byte) 0x72, 0x46);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = EncodedStringsE.decrypt("\u01d2\u0193\u01af\u01df\u01b8\u01bf\u019a\u019f\u01bf\u01d1\u01d8\u01c3\u01df\u01d7\u01dd\u01a4\u01e5\u01d8\u01a5\u01e7\u01ca\u01df\u01b6\u01b7", (byte) 0x72, 0x42);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringCipherG.decode("\u0595\u05a1\u0580\u057f\u0583\u057f\u058e\u05a6\u058b\u0582\u05a9\u059d\u05b4\u05a6\u05a2\u0581\u0576\u0580\u0571\u05ba\u05ba\u0594\u0581\u0582", (byte) 0x72, 0x45);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // Rethrows the original throwable unchecked; the JVM then reports a non-Error
            // throwable from class initialization as ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    // Bootstrap method, resolved by name ("c") in bootstrapHandle.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Binds a MutableCallSite to the static method a, found with a descriptor decoded at
            // run time and adapted by asType to the type the caller requested.
            return new MutableCallSite(lookup.findStatic(StringDecryptor4.class, new String(new byte[]{(byte) 'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStringTable13.decode("\u00c9\u00eb\u00ed\u00cd\u00f1\u0110\u0108\u011e\u010a\u00d9\u0117\u010d\u011b\u0115\u00de\u0103\u0125\u0124\u011c\u0122\u011c\u00f1", (byte) 0x11, 0x41), StringDecryptor4.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Wraps any lookup failure, with the requested name and type in the message; site
            // turns this into a BootstrapMethodError.
            throw new RuntimeException(StringCipherG.decrypt("\u044b\u0458\u0457\u041a\u045a\u0456\u0451\u045a\u0465\u0454\u0421\u0454\u0462\u0469\u045f\u0459\u0467\u046d\u0429\u07b3\u07bf\u07b6\u07c6\u07b8\u0794\u07b8\u07b8\u07ca\u07b5\u07bb\u07c0\u0441", (byte) 0x11, 0x44) + name + DescriptorStrings.decode("\u0507", (byte) 0x11, 0x46) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The unchecked cast to a type variable erases to a plain throw, so checked throwables
        // leave without wrapping or a throws clause.
        throw (T) t;
    }

    private static String callSite(final int idx, final long key) {
        // Slot 0 holds either the call site or the LinkageError from building it.
        StringDecryptor4.CallSiteCache cache = StringDecryptor4.CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                // The name argument reaches c only for its error message; decryptType must equal
                // a's (int, long) String type for the type check in site to pass.
                cache = StringDecryptor4.CallSiteCache.keep(0, StringDecryptor4.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError e) {
                // Also catches a LinkageError thrown by bootstrapHandle; caching it means every
                // later call rethrows the same error without retrying.
                cache = StringDecryptor4.CallSiteCache.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable e) {
            throw StringDecryptor4.CallSiteCache.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds either the handle to c or the error from finding it.
        StringDecryptor4.CallSiteCache cache = StringDecryptor4.CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = StringDecryptor4.CallSiteCache.keep(1, MethodHandles.lookup().findStatic(StringDecryptor4.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cache = StringDecryptor4.CallSiteCache.keep(1, null, StringDecryptor4.CallSiteCache.failure(e));
            } catch (LinkageError e) {
                cache = StringDecryptor4.CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Matches c's parameters (Lookup, String, MethodType) and its Object return, because
     * findStatic needs an exact match.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        final Class<?>[] parameters = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<StringDecryptor4.CallSiteCache> cells;
        final Object value;
        final LinkageError error;

        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only on an empty slot, so the first stored entry wins and every
         * caller, including one that lost a race, gets that entry back.
         */
        static StringDecryptor4.CallSiteCache keep(final int slot, final Object value, final LinkageError error) {
            StringDecryptor4.CallSiteCache.cells.compareAndSet(slot, null, new StringDecryptor4.CallSiteCache(value, error));
            return StringDecryptor4.CallSiteCache.cells.get(slot);
        }

        /**
         * A stored error is rethrown on every call, so a failed build is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals args[2]; Errors pass through and anything else becomes a
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception type picks the error.
         * For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError caused by
         * that exception, and unmatched types fall back to IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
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
            error.initCause((e.getCause() == null) ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }

        static {
            // Size 2 covers slot 0 for the call site and slot 1 for the bootstrap handle.
            cells = new AtomicReferenceArray<StringDecryptor4.CallSiteCache>(2);
        }
    }
}
