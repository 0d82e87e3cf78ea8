/*
 * Holds a chainable set of timing settings (name, description, time unit, retry count) and builds
 * one default instance during class initialization, which copyDefault hands out as clones. The
 * default's two strings come from encoded entries: initEncodedStrings fills encodedStrings, and
 * decryptSiteA and decryptSiteB reach a() through lazily linked call sites. a() builds an 8-byte
 * DES key from a seed, decrypts the Base64 entry and caches the text per index. The nested
 * CallSiteLinkage keeps each linked call site, the bootstrap handle or the linking error in an
 * atomic array, and only the first stored result per cell is kept. The static block must run in
 * order: sizes, arrays, encoded strings, then the default instance.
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

/**
 * Timing settings; the default values are decrypted when the class loads.
 */
@Setter
@AllArgsConstructor
@Accessors(chain = true)
public class TimeoutSettings implements Cloneable {

    /**
     * For the default instance this is the text decrypted from slot 0, and description is the text
     * from slot 1.
     */
    String name;
    String description;
    TimeUnit unit;
    /**
     * The default instance gets 3, from mixIntC.
     */
    int retries;

    /**
     * @return a copy of the default settings
     */
    public static TimeoutSettings copyDefault() {
        try {
            // Object.clone makes a field-by-field copy, so chained setters on the copy leave
            // defaultInstance unchanged; the exception can't occur because the class implements
            // Cloneable.
            return (TimeoutSettings) defaultInstance.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    static TimeoutSettings defaultInstance;

    private static String[] decryptedCache;
    private static String[] encodedStrings;
    private static int encodedCount;
    private static int cacheSize;
    private static int mixIntA;
    private static int mixIntB;
    private static int mixIntC;
    private static long cipherSeed;
    private static long mixLongA;
    private static long mixLongB;
    private static long mixLongC;
    private static long mixLongD;

    static {
        // Integer.reverse moves bit 30 to bit 1, so encodedCount is 2, one slot per encoded entry.
        encodedCount = Integer.reverse(1 << 30);
        // Rotates 1024 right by 137 mod 32 = 9: 1024 >>> 9 = 2, while 1024 << 23 overflows int to
        // 0, so cacheSize is 2 and matches encodedCount.
        cacheSize = 1024 >>> 137 | 1024 << ~137 + 1;
        // Rotating 0 leaves 0, so mixIntA is 0, the slot index used for name.
        mixIntA = (0 >>> 83 | 0 << -83) & ~0;
        mixLongA = Long.reverse(836485515678593769L);
        mixLongB = Long.reverse(7638104968020361216L);
        // 2048 >>> 11 = 1 and 2048 << 21 wraps to 0, so mixIntB is 1, the slot index used for
        // description.
        mixIntB = (2048 >>> 11 | 2048 << ~11 + 1) & ~0;
        mixLongC = Long.reverse(836485515678593769L);
        mixLongD = Long.reverse(7638104968020361216L);
        // -1 << 30 sets bits 31 and 30; reversing moves them to bits 1 and 0, so mixIntC is 3.
        mixIntC = Integer.reverse(-1 << 30);
        // Both arrays must exist before initEncodedStrings fills encodedStrings and before the
        // decrypt calls below read them by index.
        decryptedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
        // Built last because both decrypt sites route through the bootstrap to a(), which needs
        // the filled arrays; each seed is the XOR of two reversed longs, and the same pair is used
        // for both.
        defaultInstance = new TimeoutSettings(decryptSiteA(mixIntA, mixLongA ^ mixLongB), decryptSiteB(mixIntB, mixLongC ^ mixLongD), TimeUnit.MILLISECONDS, mixIntC);
    }

    /**
     * Bootstrap method: links each call site to the static method {@code a}.
     */
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The handle found here is adapted with asType to the requested type, so site() sees
            // the exact (int,long)String type it checks for; any lookup failure becomes a
            // RuntimeException whose message ends with the call-site name and type.
            return new MutableCallSite(lookup.findStatic(TimeoutSettings.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(LinkTextDecoder.decode("\u050f\u0531\u0533\u0513\u0537\u0556\u054e\u0564\u0550\u051f\u055d\u0553\u0561\u055b\u0524\u0549\u056b\u056a\u0562\u0568\u0562\u0537",
                    (byte) 43, 69), TimeoutSettings.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageTextDecoder.decodeWide("\u0499\u04a6\u04a5\u0468\u04a8\u04a4\u049f\u04a8\u04b3\u04a2\u046f\u04a2\u04b0\u04b7\u04ad\u04a7\u04b5\u04bb\u0477\u0811\u07ff\u0804\u0810\u07f0\u080c\u0817\u0803\u0805\u081b\u0805\u07f4\u080a\u0490",
                    (byte) 43, 68) + name + JoinTextDecoder.decode("\u010f", (byte) 43, 66)
                    + type.toString(), e);
        }
    }

    /**
     * Decrypts the encoded string at the given index once and caches the result.
     */
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is mixed with the same 64-bit constant that initEncodedStrings uses, plus 0x56.
        long keyBits = seed ^ 0x56L ^ 0x36ff34e26573a127L;
        // A null slot means not yet decrypted, so each index is decrypted once and later calls
        // return the cached string.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (30 + 38), (byte) (40 + 29),
                        (byte) (21 + 62), (byte) (12 + 35), 67, (byte) (24 + 42), (byte) (22 + 45), (byte) (2 + 45),
                        (byte) (32 + 48), (byte) (19 + 56), (byte) (39 + 28), (byte) (52 + 31), (byte) (46 + 7),
                        (byte) (47 + 33), (byte) (4 + 93), (byte) (69 + 31), 100, (byte) (39 + 66), (byte) (19 + 91),
                        (byte) (61 + 42)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (64 + 5), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is turned into an unchecked
                // exception, since no result can be produced.
                throw new RuntimeException(MessageTextDecoder.decode("\u00f2\u00ff\u00fe\u00c1\u0101\u00fd\u00f8\u0101\u010c\u00fb\u00c8\u00fb\u0109\u0110\u0106\u0100\u010e\u0114\u00d0\u046a\u0458\u045d\u0469\u0449\u0465\u0470\u045c\u045e\u0474\u045e\u044d\u0463",
                        (byte) 8, 65));
            }

            // Splits the 64 key bits big-endian into 8 bytes, the size DESKeySpec reads.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);

            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the top i bytes and >>> 56 keeps the next one, e.g. i
                // = 1 yields bits 55 to 48.
                keyBytes[i] = (byte) (int) (keyBits << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the entry, decrypts it, reads the bytes as UTF-8 and stores the text
            // in the matching cache slot.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    private static void initEncodedStrings() {
        try {
            cipherSeed = -7544633695071381040L;
            long keyBits = cipherSeed ^ 0x36ff34e26573a127L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (54 + 14), (byte) (34 + 35),
                    (byte) (61 + 22), (byte) (27 + 20), 67, (byte) (12 + 54), (byte) (24 + 43), (byte) (23 + 24),
                    (byte) (61 + 19), (byte) (45 + 30), (byte) (44 + 23), (byte) (31 + 52), (byte) (40 + 13),
                    (byte) (42 + 38), (byte) (10 + 87), (byte) (59 + 41), 100, (byte) (15 + 90), (byte) (63 + 47),
                    (byte) (14 + 89)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (11 + 72)},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyBits << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int stageCount = 1;

            // With stageCount 1 the loop runs stage 0, which fills slots 0 and 1, the two indices
            // later passed to a().
            for (int stage = 0; stage < stageCount; stage++) {
                switch (stage) {
                    case 0:
                        encodedStrings[0] = LogTextDecoder.decode("\u00ea\u00b4\u00b5\u00cf\u00ff\u00d3\u00fe\u00d4\u00b6\u00ce\u00f5\u00f0\u00e0\u00bb\u00da\u00e9\u00d4\u00c3\u00f6\u010e\u010e\u00e7\u00c8\u0105\u00fd\u00ff\u00ee\u0117\u0116\u00cf\u00eb\u00f9\u00d8\u00dc\u0110\u00dd\u00f9\u00f9\u00f2\u0101\u0119\u0121\u011c\u00f0\u0118\u0117\u0102\u00e6\u0105\u0106\u0123\u011d\u011c\u00fc\u0126\u00ee\u0114\u00f2\u0112\u0114\u0121\u0106\u00f6\u012b\u00f4\u012e\u010e\u012f\u0128\u0135\u0115\u0137\u013a\u00fe\u013c\u010b", (byte) 2, 65);
                        encodedStrings[1] = StringDecoderD.decode("\u00bc\u00b9\u00ca\u00f4\u00f6\u00bc\u0101\u00c1\u00fa\u00d0\u00ee\u00dc\u00db\u00e5\u0108\u00ca\u00da\u0105\u00cc\u00cd\u00ed\u00ff\u00d6\u00d7", (byte) 2, 65);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderC.decode("\u00ea\u00b4\u00b5\u00cf\u00ff\u00d3\u00fe\u00d4\u00b6\u00ce\u00f5\u00f0\u00e0\u00bb\u00da\u00e9\u00d4\u00c3\u00f6\u010e\u010e\u00e7\u00c8\u0105\u00fd\u00ff\u00ee\u0117\u0116\u00cf\u00eb\u00f9\u00d8\u00dc\u0110\u00dd\u00f9\u00f9\u00f2\u0101\u0119\u0121\u011c\u00f0\u0118\u0117\u0102\u00e6\u0105\u0106\u0123\u011d\u011c\u00fc\u0126\u00ee\u0114\u00f2\u0112\u0114\u0121\u0106\u00f6\u012b\u00ee\u012e\u00f7\u00f1\u010c\u013d\u0118\u010c\u0117\u010d\u0138\u010b", (byte) 2, 65);
                        encodedStrings[1] = StringDecoderB2.decode("\u00bc\u00b9\u00ca\u00f4\u00f6\u00bc\u0101\u00c1\u00fa\u00d0\u00e7\u00d1\u00e9\u00ff\u00c4\u00e3\u00cc\u00fd\u00fb\u010e\u010e\u00e0\u0104\u010f\u00ea\u00fd\u00e9\u00f1\u00cf\u0115\u00f9\u00f0", (byte) 2, 65);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderA.decode("\u04f1\u0525\u0505\u0535\u052d\u0530\u0511\u0517\u052f\u0514\u052f\u0506", (byte) 2, 69);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderC.decodeWide("\u0411\u03ee\u0436\u040a\u0411\u043a\u0434\u040d\u0406\u042f\u041e\u0408\u0431\u0417\u0443\u03ff\u0404\u03ff\u043e\u043e\u0400\u0407\u044a\u0445\u041a\u0441\u0437\u0421\u0438\u040b\u0422\u0442", (byte) 2, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves unchanged, so class initialization fails with
            // the original error.
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T, which is inferred as RuntimeException at the call site, lets a
        // checked Throwable escape undeclared; the return type only lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }

    private static String decryptSiteA(int index, long seed) {
        // Cell 0 caches this site, so linking runs on the first call only.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                // The error is cached, so every later call rethrows it from get() instead of
                // trying to link again.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int,long)String shape, which the argument types and the
            // String cast supply.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle to c, which both decrypt sites share.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(TimeoutSettings.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are mapped to a LinkageError so the cell can hold the
                // failure like any other linking error.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSiteB(int index, long seed) {
        // Same steps as decryptSiteA, but cached in cell 2; the static block calls it with index
        // 1.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * Cells 0 and 2 hold the two decrypt call sites and cell 1 holds the bootstrap handle;
         * each entry holds either a value or an error.
         */
        static final AtomicReferenceArray<TimeoutSettings.CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static TimeoutSettings.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, and reading the cell back returns the
            // winning entry, so threads racing to link all end up with the same object.
            cells.compareAndSet(cell, null, new TimeoutSettings.CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on every access, so a failed link never returns a
            // value.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and type, so arguments[2] is the type the call
                // site's target must have.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                CallSite callSite = (CallSite) made;
                if (!callSite.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
            // A LinkageError cause is returned as it is; otherwise the error defaults to
            // IncompatibleClassChangeError and the later checks can replace it, e.g.
            // NoSuchMethodException becomes NoSuchMethodError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The cause is the original exception's cause when present, otherwise the
                // exception itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Uses the same generic cast as rethrow, so the decrypt sites pass a linking or
            // invocation failure on unchanged.
            throw (T) thrown;
        }
    }
}
