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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

/**
 * Holds one kick record: a time window, a count, the session context and a seed. Copies come from
 * Object.clone, which is shallow, so a copy shares the same SessionInfo instance.
 */
public class KickReason implements Cloneable {

    @Getter private final long startTime;
    @Getter private final long endTime;
    @Getter private final int count;
    @Getter private final SessionInfo context;
    private final long seed;
    /**
     * The only field that can change after construction. A copy starts with the source's current
     * value and then changes on its own.
     */
    private boolean active;

    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static int decryptedCount;
    private static int encryptedCount;
    private static long keySeed;
    private static long keyMask;
    private static long keyPart;
    private static int cloneMessageId = Integer.reverse(0);

    static {
        keyPart = Long.reverse(-8873462042444320775L);
        keyMask = Long.reverse(-3026418949592973312L);
        decryptedCount = Integer.reverse(Integer.MIN_VALUE);
        encryptedCount = Integer.reverse(Integer.MIN_VALUE);
        // Both tables use one index space. a(id, ...) reads encryptedStrings[id] and caches the
        // result in decryptedStrings[id], so every id must be below these lengths.
        // Integer.reverse(Integer.MIN_VALUE) is 1, so each table has one slot.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must stay last: init() writes into encryptedStrings, which is only allocated on the line
        // above.
        init();
    }

    public KickReason(long seed, long startTime, long endTime, int count, SessionInfo context) {
        this.seed = seed;
        this.startTime = startTime;
        this.endTime = endTime;
        this.count = count;
        this.context = context;
    }

    public KickReason copy() {
        try {
            return (KickReason) super.clone();
        } catch (CloneNotSupportedException ex) {
            // The message is fetched through the linked call site. cloneMessageId is
            // Integer.reverse(0), which is 0.
            throw new RuntimeException(invokeDecryptedF(cloneMessageId, keyPart ^ keyMask), ex);
        }
    }

    @Override
    public Object clone() {
        return copy();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long getSeed() {
        return seed;
    }

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap method
    private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key built here and the one built in init() are both XORed with the same constant.
        // The incoming key is also XORed with 0x6b.
        key = key ^ 0x6bL ^ 0xe90951195198980L;
        // Each id is decrypted once and then served from the cache. There is no locking, so
        // concurrent first calls may each decrypt and store the same result.
        if (decryptedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (43 + 25), (byte) (58 + 11),
                        (byte) (51 + 32), (byte) (41 + 6), (byte) (47 + 20), (byte) (56 + 10), (byte) (43 + 24),
                        (byte) (18 + 29), (byte) (21 + 59), (byte) (13 + 62), 67, (byte) (38 + 45), (byte) (5 + 48),
                        (byte) (31 + 49), (byte) (71 + 26), (byte) (45 + 55), (byte) (28 + 72), 105, (byte) (52 + 58),
                        (byte) (96 + 7)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (26 + 42), (byte) (28 + 41), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoder.decode("\u0502\u050f\u050e\u04d1\u0511\u050d\u0508\u0511\u051c\u050b\u04d8\u050b\u0519\u0520\u0516\u0510\u051e\u0524\u04e0\u0863\u0867\u086c\u0879\u087e\u085d\u086e\u0859\u085d",
                        (byte) 78, 67));
            }

            byte[] keyBytes = new byte[8];
            // The key bytes are big-endian: byte i is bits (63-8i)..(56-8i). For example, key
            // 0x0102030405060708 gives bytes 01 02 03 04 05 06 07 08.
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            // 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, ivSpec);
            // Table entries are Base64 text, and the plaintext is read as UTF-8.
            decryptedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[id];
    }

    // Fills the table of encrypted strings
    private static void init() {
        try {
            keySeed = -6920471198039745759L;
            long key = keySeed ^ 0xe90951195198980L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (25 + 43), (byte) (39 + 30),
                    (byte) (73 + 10), (byte) (11 + 36), (byte) (44 + 23), (byte) (28 + 38), (byte) (16 + 51),
                    (byte) (20 + 27), (byte) (69 + 11), (byte) (53 + 22), (byte) (24 + 43), (byte) (49 + 34),
                    (byte) (51 + 2), 80, (byte) (87 + 10), (byte) (6 + 94), (byte) (27 + 73), 105, (byte) (107 + 3),
                    (byte) (2 + 101)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (18 + 50), 69,
                    (byte) (52 + 31)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivSpec);
            int stringCount = 1;
            for (int i = 0; i < stringCount; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = CharDecoder.decode("\u018e\u0182\u0172\u018d\u0196\u0185\u0178\u01c0\u0179\u017f\u0195\u0191\u01ac\u01b2\u01bf\u0193\u01ba\u0197\u01a6\u01cc\u01b8\u01ac\u01a8\u018d\u01b1\u01b2\u01bb\u01cf\u01c6\u01af\u01c3\u0189",
                                (byte) 96, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = CharUnmasker.decode("\u056b\u055f\u054f\u056a\u0573\u0562\u0555\u059d\u0556\u055c\u0572\u056e\u0589\u058f\u059c\u0570\u0597\u0574\u0583\u05a9\u0595\u0597\u059f\u0563\u059a\u05a3\u0567\u05a3\u05a0\u05b3\u0580\u05b2",
                                (byte) 96, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringUnmasker.decode("\u01ad\u018b\u01b0\u0185\u01a6\u018d\u0177\u0191\u01ab\u019d\u01bb\u01bd\u01a1\u01b8\u0197\u01a0\u019f\u01b4\u01cb\u01b8\u01c5\u01bb\u0192\u0193",
                                (byte) 96, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = TextUnmasker.decode("\u0182\u01b5\u01a2\u018c\u01b1\u0199\u01bc\u01b6\u01a1\u01c0\u0179\u0187",
                                (byte) 96, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // The failure is rethrown unchecked, so class initialization fails. The JVM wraps any
            // non-Error throwable in an ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    // Bootstrap method, looked up by name; links a call site to the string decryptor
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType t) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    KickReason.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            DescriptorDecoder.decode("\u048b\u04ad\u04af\u048f\u04b3\u04d2\u04ca\u04e0\u04cc\u049b\u04d9\u04cf\u04dd\u04d7\u04a0\u04c5\u04e7\u04e6\u04de\u04e4\u04de\u04b3",
                                    (byte) 58, 67), KickReason.class.getClassLoader())
                    ).asType(t)
            );
        } catch (Exception x) {
            throw new RuntimeException(MessageDecoder.decode("\u0156\u0163\u0162\u0125\u0165\u0161\u015c\u0165\u0170\u015f\u012c\u015f\u016d\u0174\u016a\u0164\u0172\u0178\u0134\u04b7\u04bb\u04c0\u04cd\u04d2\u04b1\u04c2\u04ad\u04b1\u0149",
                    (byte) 58, 65) + name + TextDecoder.decode("\u049d", (byte) 58, 67) + t.toString(), x);
        }
    }

    /**
     * A set-once cache per slot: slot 0 holds the linked call site and slot 1 holds the bootstrap
     * handle. A LinkageError is stored in place of a value, so later calls rethrow it instead of
     * retrying.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first result. A thread that loses the race drops its own
            // result and returns the winner's, so all callers see one outcome.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType. A site whose target type differs is
                // rejected.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // identity(...).invoke casts the bootstrap result to the Class in args[2].
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype and falls back to
         * IncompatibleClassChangeError. If the cause is already a LinkageError, it is returned as
         * is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }

            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static MethodType decryptedType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    private static MethodHandle bootstrapHandle() {
        String method = "c";
        CallSiteLinker cell = CallSiteLinker.cells.get(1);
        boolean notCached = cell == null;
        if (notCached) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = bootstrapped();
                MethodHandle bootstrap = lookup.findStatic(KickReason.class, method, type);
                cell = CallSiteLinker.keep(1, bootstrap, null);
            } catch (ReflectiveOperationException x) {
                cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(x));
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapped() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * The first call links slot 0 through the bootstrap handle in slot 1, and later calls reuse
     * that link. invokeExact needs the target to be exactly (int, long)String, as decryptedType()
     * builds.
     */
    private static String invokeDecryptedF(final int id, final long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(0);
        boolean notCached = cell == null;
        if (notCached) {
            try {
                MethodHandle linker = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // c uses the name only in its error message, not for the lookup.
                String name = "\u3e80";
                MethodType type = decryptedType();
                cell = CallSiteLinker.keep(0, CallSiteLinker.site(linker, lookup, name, type), null);
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
