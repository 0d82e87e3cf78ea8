/*
 * Each of the three listener methods throws UnsupportedOperationException with a message produced
 * through lazily linked method handles. A message helper reads or creates a linked call site in a
 * shared four-slot table; the site's bootstrap c binds a static method of this class. Invoking the
 * site with an index and a key runs a, which DES-decrypts the Base64 text at that index of
 * litCache and memoizes the plain text in literalPool. The static initializer must run first,
 * because it sizes both arrays and fills litCache slots 0 to 2, the indices the three methods
 * pass. A link failure is stored and thrown again on every later call.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.api.event.Event;
import com.prisarel.antibot.api.event.EventHandler;
import com.prisarel.antibot.api.nAntiBotAPI;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * {@link nAntiBotAPI} implementation whose operations are unsupported; the exception
 * messages are stored encrypted and decrypted on first use.
 */
public class AntiBotApiImpl implements nAntiBotAPI {

    /**
     * Ends up as -1 (all bits set): rotating -1 by any distance leaves -1, so masking
     * registerIndex with it leaves the index unchanged.
     */
    private static int indexMask;
    private static int poolSize;
    private static String[] litCache;
    private static String[] literalPool;
    /**
     * Reversing the bits of 0 gives 0, so registerListener reads litCache slot 0.
     */
    private static int registerIndex = Integer.reverse(0);
    /**
     * keyA and keyB come from the same expression and so hold equal values; each is passed as the
     * key argument of a.
     */
    private static long keyA;
    /**
     * keyC and keyD are read only as keyC ^ keyD, the key unregisterListener passes.
     */
    private static long keyC;
    private static long keyD;
    private static int cacheSize;
    /**
     * 1 rotated by 96, a multiple of 32, stays 1, so registerOnceListener reads slot 1.
     */
    private static int registerOnceIndex;
    private static long keyB;
    /**
     * Set in initEncryptedStrings, where it is XORed into the DES key.
     */
    private static long seed;
    /**
     * Reversing 0x40000000 (bit 30) sets only bit 1, giving 2, so unregisterListener reads slot 2.
     */
    private static int unregisterIndex;

    private final ChangeListener host;

    static {
        // The pattern x >>> n | x << -n is a rotate right; Java masks int shift distances to five
        // bits, so 147 acts as 19 and ~147 + 1, which is -147, acts as 13.
        indexMask = (-1 >>> 147 | -1 << ~147 + 1) & ~0;
        keyA = Long.reverse(-2348080900440300283L);
        registerOnceIndex = 1 >>> 96 | 1 << -96;
        keyB = Long.reverse(-2348080900440300283L);
        unregisterIndex = Integer.reverse(1073741824);
        keyC = Long.reverse(3848872186821502213L);
        keyD = Long.reverse(-1585267068834414592L);
        // 49152 is 0xC000; rotating right by 46 mod 32 = 14 gives 3, and the left shift pushes
        // both set bits out, so poolSize is 3. For cacheSize, 12 rotated right by 130 mod 32 = 2
        // also gives 3.
        poolSize = (49152 >>> 46 | 49152 << ~46 + 1) & ~0;
        cacheSize = (12 >>> 130 | 12 << -130) & ~0;
        // Both arrays have three slots, one per listener method; an index outside 0 to 2 would
        // make a throw ArrayIndexOutOfBoundsException.
        literalPool = new String[poolSize];
        litCache = new String[cacheSize];
        // Must follow the array allocation, because it writes into litCache.
        initEncryptedStrings();
    }

    public AntiBotApiImpl(ChangeListener host) {
        this.host = host;
    }

    // Bootstrap for the literal call sites; binds them to the static method "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the caller's requested type, here (int, long)
            // returning String, so an incompatible signature fails here. newConstantCallSite then
            // checks the returned site's target type.
            return new MutableCallSite(lookup.findStatic(AntiBotApiImpl.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            Base64TextDecoder.decode("\u0133\u0155\u0157\u0137\u015b\u017a\u0172\u0188\u0174\u0143\u0181\u0177\u0185\u017f\u0148\u016d\u018f\u018e\u0186\u018c\u0186\u015b",
                                    (byte) 70, 65),
                            AntiBotApiImpl.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // Any lookup failure becomes a RuntimeException whose message ends with the requested
            // name and type; this message is the only use of the name argument.
            throw new RuntimeException(
                    ErrorTextDecoder.decode("\u04ea\u04f7\u04f6\u04b9\u04f9\u04f5\u04f0\u04f9\u0504\u04f3\u04c0\u04f3\u0501\u0508\u04fe\u04f8\u0506\u050c\u04c8\u082e\u0862\u0857\u0846\u0866\u0853\u085b\u083c\u085b\u086a\u04de",
                            (byte) 70, 67)
                            + name + StringDecoder.decode("\u053c", (byte) 70, 70) + type.toString(),
                    ex);
        }
    }

    @Override
    public <Z extends Event> void registerListener(Class<Z> event, EventHandler<Z> handler) {
        // registerIndex & indexMask evaluates to 0.
        throw new UnsupportedOperationException(registerListenerMessage(registerIndex & indexMask, keyA));
    }

    // Fills the encrypted literal table; only the first pass is taken.
    private static void initEncryptedStrings() {
        try {
            seed = -6870796926316472660L;
            // The 64-bit key is spread into eight bytes, most significant first.
            long key = seed ^ 0x62ef42fff26881e7L;
            Cipher cipher = Cipher.getInstance(
                    new String(new byte[] {(byte) (64 + 4), (byte) (12 + 57), (byte) (67 + 16), (byte) (26 + 21),
                            (byte) (55 + 12), (byte) (26 + 40), (byte) (55 + 12), (byte) (13 + 34), (byte) (78 + 2),
                            (byte) (22 + 53), (byte) (6 + 61), (byte) (61 + 22), (byte) (49 + 4), (byte) (42 + 38),
                            (byte) (30 + 67), 100, 100, (byte) (97 + 8), (byte) (57 + 53), (byte) (81 + 22)},
                            StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {68, (byte) (48 + 21),
                    (byte) (40 + 43)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // shift starts at 56 and drops by 8 each step, so a key 0x0102030405060708 gives the
            // bytes 01, 02, up to 08; DESKeySpec reads exactly these eight bytes.
            for (int i = 0, shift = (keyBytes.length - 1) * 8; i < 8; i++, shift -= 8) {
                keyBytes[i] = (byte) (key >>> shift);
            }

            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            // The IV is eight zero bytes; a builds the same IV when decrypting.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0 -> {
                        // Slots 0, 1 and 2 each receive Base64 text that a later decodes and
                        // decrypts. The slot order matters, since each listener method's index
                        // picks its message.
                        litCache[0] = LiteralDecoder.decode("\u0444\u043c\u0447\u0443\u043e\u0450\u0443\u0421\u0455\u043c\u0450\u0457\u0447\u0434\u0452\u0456\u043e\u0461\u0441\u044f\u041c\u0431\u0465\u043d\u045d\u0463\u045d\u0442\u0458\u042d\u0440\u0450",
                                (byte) 12, 67);
                        litCache[1] = TextDecoder.decode("\u0102\u00fa\u0105\u0101\u00fc\u010e\u0101\u00df\u0113\u00fa\u010e\u0115\u0105\u00f2\u0110\u0114\u00fc\u011f\u00ff\u010d\u00da\u00ef\u0123\u00fb\u011b\u0121\u011b\u0100\u0116\u00eb\u00fe\u010e",
                                (byte) 12, 66);
                        litCache[2] = StringDecoder.decodeLiteral("\u0444\u043c\u0447\u0443\u043e\u0450\u0443\u0421\u0455\u043c\u0450\u0457\u0447\u0434\u0452\u0456\u043e\u0461\u0441\u044f\u041c\u0431\u0465\u043d\u045d\u0463\u045d\u0442\u0458\u042d\u0440\u0450",
                                (byte) 12, 68);
                        break;
                    }
                    case 1 -> {
                        litCache[0] = CharDecoder.decode("\u0533\u052b\u0536\u0532\u052d\u053f\u0532\u0510\u0544\u052b\u053f\u0546\u0536\u0523\u0541\u0545\u052d\u0550\u0530\u053e\u050b\u0521\u054a\u0535\u0522\u0542\u0559\u0555\u055c\u055d\u0533\u053e",
                                (byte) 12, 69);
                        litCache[1] = KeyedDecoder.decodeLiteral("\u0102\u00fa\u0105\u0101\u00fc\u010e\u0101\u00df\u0113\u00fa\u010e\u0115\u0105\u00f2\u0110\u0114\u00fc\u011f\u00ff\u010d\u00da\u00f1\u011a\u0105\u00f4\u011f\u0125\u00fa\u00e4\u0123\u011c\u0118",
                                (byte) 12, 65);
                        litCache[2] = StringUnscrambler.decode("\u0444\u043c\u0447\u0443\u043e\u0450\u0443\u0421\u0455\u043c\u0450\u0457\u0447\u0434\u0452\u0456\u043e\u0461\u0441\u044f\u041c\u042f\u0444\u0453\u0455\u0440\u0461\u0445\u044e\u0442\u0451\u0451",
                                (byte) 12, 67);
                        break;
                    }
                    case 2 -> {
                        litCache[0] = TextUnscrambler.decode("\u04f8\u04f9\u0537\u0511\u051e\u051d\u0536\u0517\u0504\u0535\u0519\u0509\u050c\u0519\u0541\u0544\u0530\u0525\u054c\u052c\u050d\u0544\u051b\u051c",
                                (byte) 12, 70);
                        break;
                    }
                    case 4 -> {
                        litCache[0] = StringDeobfuscator.decode("\u00ff\u00cc\u0109\u00fe\u00f1\u0105\u00e4\u00f8\u0116\u010b\u00f6\u00df",
                                (byte) 12, 65);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any checked throwable leave the static initializer without being
            // declared, so it surfaces as a failure of class initialization.
            throw rethrow(thrown);
        }
    }

    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        // The caller's key is XORed with 0x57 and with the same constant initEncryptedStrings
        // uses. The cache check comes after this, so a cached slot is returned whatever key is
        // passed.
        key = key ^ 0x57L ^ 0x62ef42fff26881e7L;
        // literalPool is read and written without locking, so two threads may both decrypt one
        // slot; each stores an equal string.
        if (literalPool[index] != null) {
            return literalPool[index];
        }

        Cipher cipher;
        SecretKeyFactory factory;

        try {
            cipher = Cipher.getInstance(
                    new String(new byte[] {(byte) (39 + 29), (byte) (16 + 53), (byte) (33 + 50), (byte) (44 + 3),
                            (byte) (31 + 36), (byte) (32 + 34), (byte) (46 + 21), (byte) (13 + 34), (byte) (2 + 78), 75,
                            (byte) (53 + 14), (byte) (34 + 49), (byte) (30 + 23), (byte) (4 + 76), (byte) (29 + 68), 100,
                            (byte) (27 + 73), (byte) (53 + 52), (byte) (30 + 80), (byte) (20 + 83)},
                            StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[] {68, 69, (byte) (36 + 47)},
                    StandardCharsets.UTF_8));
        } catch (Exception unused) {
            // Thrown if the cipher or key factory cannot be obtained; the original exception is
            // not attached as a cause.
            throw new RuntimeException(KeyedDecoder.decode("\u0118\u0125\u0124\u00e7\u0127\u0123\u011e\u0127\u0132\u0121\u00ee\u0121\u012f\u0136\u012c\u0126\u0134\u013a\u00f6\u045c\u0490\u0485\u0474\u0494\u0481\u0489\u046a\u0489\u0498",
                    (byte) 27, 66));
        }

        byte[] keyBytes = new byte[8];
        for (int i = 0, shift = (keyBytes.length - 1) * 8; i < 8; i++, shift -= 8) {
            keyBytes[i] = (byte) (key >>> shift);
        }

        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        // The Base64 text is decoded, decrypted, then read as UTF-8. A wrong key or corrupt text
        // throws BadPaddingException, which travels through the call site and rethrowException out
        // of the listener method.
        literalPool[index] = new String(cipher.doFinal(Base64.getDecoder().decode(litCache[index])), StandardCharsets.UTF_8);

        return literalPool[index];
    }

    @Override
    public <Z extends Event> void unregisterListener(EventHandler<Z> handler) {
        // Uses slot 2 and the combined key keyC ^ keyD.
        throw new UnsupportedOperationException(unregisterListenerMessage(unregisterIndex, keyC ^ keyD));
    }

    @Override
    public <Z extends Event> void registerOnceListener(Class<Z> event, EventHandler<Z> handler) {
        // Uses slot 1 and keyB.
        throw new UnsupportedOperationException(registerOnceListenerMessage(registerOnceIndex, keyB));
    }

    /**
     * The cast to T is erased, so the original throwable propagates unchanged while the compiler
     * treats it as unchecked. Callers write throw rethrow(t) so the compiler sees the method end
     * there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String registerListenerMessage(int index, long key) {
        // Slot 0 holds this method's call site, so linking runs once. A LinkageError during
        // linking is stored too, and value() throws it again on each later call.
        DecryptionResult linked = DecryptionResult.storage.get(0);
        if (linked == null) {
            try {
                linked = DecryptionResult.store(0,
                        DecryptionResult.newConstantCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", literalType()),
                        null);
            } catch (LinkageError error) {
                linked = DecryptionResult.store(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long) returning String; the String cast and
            // the primitive arguments match literalType, and changing either would raise
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.value()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw DecryptionResult.rethrowException(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to c, which all three message helpers share.
        DecryptionResult linked = DecryptionResult.storage.get(1);
        if (linked == null) {
            try {
                linked = DecryptionResult.store(1,
                        MethodHandles.lookup().findStatic(AntiBotApiImpl.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into a LinkageError so they fit the stored error
                // field.
                linked = DecryptionResult.store(1, null, DecryptionResult.createExceptionForBsm(error));
            } catch (LinkageError error) {
                linked = DecryptionResult.store(1, null, error);
            }
        }
        return (MethodHandle) linked.value();
    }

    /**
     * Matches c's signature: Lookup, String and MethodType in, Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType literalType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String unregisterListenerMessage(int index, long key) {
        // Same linking as registerListenerMessage, but in slot 2.
        DecryptionResult linked = DecryptionResult.storage.get(2);
        if (linked == null) {
            try {
                linked = DecryptionResult.store(2,
                        DecryptionResult.newConstantCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", literalType()),
                        null);
            } catch (LinkageError error) {
                linked = DecryptionResult.store(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.value()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw DecryptionResult.rethrowException(thrown);
        }
    }

    private static String registerOnceListenerMessage(int index, long key) {
        // Same linking again, in slot 3.
        DecryptionResult linked = DecryptionResult.storage.get(3);
        if (linked == null) {
            try {
                linked = DecryptionResult.store(3,
                        DecryptionResult.newConstantCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", literalType()),
                        null);
            } catch (LinkageError error) {
                linked = DecryptionResult.store(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.value()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw DecryptionResult.rethrowException(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it.
     */
    private static final class DecryptionResult {

        /**
         * Slot 0 holds the registerListener site, 1 the handle to c, 2 the unregisterListener site
         * and 3 the registerOnceListener site.
         */
        static final AtomicReferenceArray<DecryptionResult> storage = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        DecryptionResult(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static DecryptionResult store(int index, Object value, LinkageError error) {
            // compareAndSet from null lets the first store win; a thread that loses the race gets
            // the winner's entry, so all threads share one result per slot.
            storage.compareAndSet(index, null, new DecryptionResult(value, error));
            return storage.get(index);
        }

        Object value() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are lookup, name and type in that order; args[2] is compared with the returned
         * site's target type.
         */
        static Object newConstantCallSite(MethodHandle target, Object... args) {
            try {
                Object obj = target.invokeWithArguments(args);
                if (!(obj instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) obj).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return obj;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object tryGenerateConstant(MethodHandle target, Object... args) {
            try {
                if (target.type().parameterCount() >= 2
                        && target.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object value = target.invokeWithArguments(args);
                    return MethodHandles.identity((Class<?>) args[2]).invoke(value);
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError createExceptionForBsm(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is. Otherwise IncompatibleClassChangeError is
            // the default, replaced by the specific error for the three listed exception kinds.
            // The cause is e's own cause, or e when there is none.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }

            Throwable cause = e.getCause();
            err.initCause(cause == null ? e : cause);
            return err;
        }

        /**
         * Same unchecked rethrow as the outer class's rethrow.
         */
        static <T extends Throwable> RuntimeException rethrowException(Throwable t) throws T {
            throw (T) t;
        }
    }
}
