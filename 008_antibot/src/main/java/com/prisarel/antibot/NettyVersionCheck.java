/*
 * Reads the Netty artifact version when the class initializes, and exposes two boolean checks that
 * compare parsed version parts against limits kept in static fields. The static initializer first
 * fills those limits and allocates the encoded and decoded string arrays, then asks Netty's
 * Version.identify for metadata. If nothing comes back, it falls back to a string obtained through
 * a lazily linked call site whose target is the DES decryptor a. The call site and its bootstrap
 * handle are each linked once and kept in CallSiteCache cells 0 and 1, which also record a linkage
 * failure so that every later call rethrows it.
 */
package com.prisarel.antibot;

import io.netty.util.Version;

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
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NettyVersionCheck {
    private static int slotW;
    private static int slotI;
    private static int slotD;
    private static int cacheSizeA;
    private static int slotM;
    private static String[] encodedStrings;
    private static int slotG;
    private static int slotJ;
    private static int slotH;
    private static int slotAd;
    private static String[] decodedStrings;
    private static long timeoutAi;
    private static int slotAb;
    private static long slotC;
    private static long slotB2;
    private static int slotA2;
    private static int slotQ;
    private static int slotK;
    private static int slotAg;
    private static int slotX;
    private static int slotT;
    private static int slotU;
    private static int slotS;
    private static int cacheSizeB;
    private static int slotZ;
    private static int slotY;
    private static long slotL;
    private static int slotC2;
    private static int slotAc;
    private static int slotV;
    private static int slotAa;
    private static int slotO;
    private static long timeoutAh;
    private static int slotP;

    // Decrypts the encoded string at the given index once and caches the result
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is mixed with two constants before use. Once an index has been cached, later
        // calls return the cached string and ignore whatever key they pass.
        key = key ^ 65 ^ 0xab216e5645e17a48L;
        if (VersionChecker.decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // The transformation and key-factory names are assembled from byte values at run
                // time. Failing to obtain either one is reported as an unchecked RuntimeException
                // instead of the declared checked exceptions.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (64 + 4), (byte) (65 + 4), (byte) (33 + 50), (byte) (40 + 7), 67, 66, (byte) (50 + 17), (byte) (24 + 23), (byte) (41 + 39), (byte) (53 + 22), (byte) (29 + 38), (byte) (29 + 54), (byte) (31 + 22), (byte) (37 + 43), (byte) (16 + 81), (byte) (41 + 59), (byte) (76 + 24), (byte) (11 + 94), (byte) (62 + 48), (byte) (81 + 22)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (63 + 6), 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Decoder4.decode("\u0451\u045e\u045d\u0420\u0460\u045c\u0457\u0460\u046b\u045a\u0427\u045a\u0468\u046f\u0465\u045f\u046d\u0473\u042f\u0794\u07ba\u07b4\u07a7\u07b6\u07bc\u07bd\u07be", (byte) 19, 68));
            }

            // Key bytes are taken from the 64-bit key, most significant byte first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);

            // Each later byte is isolated by shifting it to the top and then down to the low eight
            // bits. For key 0x0102030405060708 and i = 1, shifting left by 8 gives
            // 0x0203040506070800, and >>> 56 leaves 0x02.
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The IV is a fresh array of eight zero bytes, so the
            // output depends only on the derived key and the stored text.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded and then decrypted. Bad padding or a bad block
            // length propagate as the declared checked exceptions, and in that case nothing is
            // cached.
            VersionChecker.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(VersionChecker.encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return VersionChecker.decodedStrings[index];
    }

    /**
     * Has the bootstrap shape (Lookup, String, MethodType). It resolves a static method on
     * VersionChecker from a one-byte name and a descriptor, adapts it to the requested type with
     * asType and wraps it in a MutableCallSite. The requested name is used only in the error
     * message.
     */
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(VersionChecker.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Decryptor.decode("\u04e5\u0507\u0509\u04e9\u050d\u052c\u0524\u053a\u0526\u04f5\u0533\u0529\u0537\u0531\u04fa\u051f\u0541\u0540\u0538\u053e\u0538\u050d", (byte) 1, 69), VersionChecker.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ExceptionStrings.decode("\u00e4\u00f1\u00f0\u00b3\u00f3\u00ef\u00ea\u00f3\u00fe\u00ed\u00ba\u00ed\u00fb\u0102\u00f8\u00f2\u0100\u0106\u00c2\u0427\u044d\u0447\u043a\u0449\u044f\u0450\u0451\u00d6", (byte) 1, 65) + name + StringDecoder10.decode("\u00bb", (byte) 1, 65) + type.toString(), e);
        }
    }

    public static boolean isLegacyRuntime() {
        int[] parts = VersionChecker.parseVersionNumbers();
        // By Java precedence the test reads: major below majorLimit, or (minor equal to minorValue
        // and (patch below patchLimit or build below minorLimit)). A true test yields the low bit
        // of legacyFlag. A false test or null parts yield the low bit of mismatchFlag.
        return parts != null && (parts[VersionChecker.majorPartIndex] < VersionChecker.majorLimit || parts[VersionChecker.minorPartIndex] == VersionChecker.minorValue && (parts[VersionChecker.patchPartIndex] < VersionChecker.patchLimit || parts[VersionChecker.buildPartIndex] < VersionChecker.minorLimit)) ? (VersionChecker.legacyFlag & 1) != 0 : (VersionChecker.mismatchFlag & 1) != 0;
    }

    public static boolean isModernRuntime() {
        int[] parts = VersionChecker.parseVersionNumbers();
        // All three part tests must hold, and parts must be non-null, to yield the low bit of
        // matchFlag. Otherwise the result is the low bit of fallbackFlag.
        return parts != null && parts[VersionChecker.protocolPartIndex] == VersionChecker.protocolValue && parts[VersionChecker.ySlot] < VersionChecker.limitY && parts[VersionChecker.patchPartIndexY] < VersionChecker.buildLimit ? (VersionChecker.matchFlag & 1) != 0 : (VersionChecker.fallbackFlag & 1) != 0;
    }

    /**
     * Stands in for an invokedynamic site of type (int, long) -> String, linked through
     * bootstrapHandle on first use and kept in cell 0.
     */
    private static String callSite(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // Two threads may link at the same time. keep stores only the first result, so
                // both threads continue with the same call site.
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of retrying.
                linked = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact type (int, long) -> String. site has already checked
            // that the target type equals decryptType, and the String cast makes the call's return
            // type match.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Any throwable from the target, checked ones included, leaves this method unchanged.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Resolves VersionChecker.c once and keeps it in cell 1. A reflective failure is first turned
     * into the matching LinkageError so that it can be cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(VersionChecker.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    static {
        // Java masks int shift distances to their low five bits, so counts such as 236 or -247 act
        // as their value mod 32. The order of the steps matters: the array sizes are set before
        // the arrays are allocated, initStrings runs once the arrays exist, and the version lookup
        // comes last because its fallback decrypts from those arrays.
        VersionChecker.separatorCode = 0 >>> 236 | 0 << ~236 + 1 & ~0;
        VersionChecker.separatorSeed = Long.reverse(6138921497236791614L);
        VersionChecker.minPartCount = 25165824 >>> 247 | 25165824 << -247;
        VersionChecker.firstPartIndex = Integer.reverse(0);
        VersionChecker.secondPartIndex = Integer.reverse(Integer.MIN_VALUE);
        VersionChecker.thirdPartIndex = 524288 >>> 210 | 524288 << ~210 + 1;
        VersionChecker.partCount = (49152 >>> 142 | 49152 << -142) & ~0;
        VersionChecker.firstValueSlot = 0 >>> 212 | 0 << ~212 + 1;
        VersionChecker.secondValueSlot = 512 >>> 105 | 512 << -105;
        VersionChecker.thirdValueSlot = (1048576 >>> 83 | 1048576 << ~83 + 1) & ~0;
        VersionChecker.partKeyIndex = (8192 >>> 109 | 8192 << -109) & ~0;
        VersionChecker.partSeed = Long.reverse(6138921497236791614L);
        VersionChecker.majorPartIndex = Integer.reverse(0);
        VersionChecker.majorLimit = Integer.reverse(536870912);
        VersionChecker.minorPartIndex = Integer.reverse(0);
        VersionChecker.minorValue = Integer.reverse(536870912);
        VersionChecker.patchPartIndex = (268435456 >>> 60 | 268435456 << ~60 + 1) & ~0;
        VersionChecker.patchLimit = 32768 >>> 15 | 32768 << -15;
        VersionChecker.buildPartIndex = (256 >>> 103 | 256 << -103) & ~0;
        VersionChecker.minorLimit = (196 >>> 2 | 196 << ~2 + 1) & ~0;
        VersionChecker.legacyFlag = (512 >>> 105 | 512 << -105) & ~0;
        VersionChecker.mismatchFlag = Integer.reverse(0);
        VersionChecker.protocolPartIndex = Integer.reverse(0);
        VersionChecker.protocolValue = Integer.reverse(536870912);
        VersionChecker.ySlot = 256 >>> 232 | 256 << ~232 + 1;
        VersionChecker.limitY = (128 >>> 199 | 128 << -199) & ~0;
        VersionChecker.patchPartIndexY = Integer.reverse(1073741824);
        VersionChecker.buildLimit = 2240 >>> 102 | 2240 << ~102 + 1;
        VersionChecker.matchFlag = Integer.reverse(Integer.MIN_VALUE);
        VersionChecker.fallbackFlag = Integer.reverse(0);
        VersionChecker.decryptCacheSize = 96 >>> 101 | 96 << -101;
        VersionChecker.encodedStringCount = (786432 >>> 242 | 786432 << ~242 + 1) & ~0;
        VersionChecker.bootstrapIndex = Integer.reverse(1073741824);
        VersionChecker.bootstrapSeedA = Long.reverse(-2940335351542128322L);
        VersionChecker.bootstrapSeedB = Long.reverse(-9079256848778919936L);
        VersionChecker.decodedStrings = new String[VersionChecker.decryptCacheSize];
        VersionChecker.encodedStrings = new String[VersionChecker.encodedStringCount];
        VersionChecker.initStrings();
        Map map = Version.identify(Version.class.getClassLoader());
        // Version.identify maps artifact names to Version objects, and only the first entry is
        // used. An empty map triggers decryption of the entry at bootstrapIndex with the XOR of
        // the two seeds.
        VersionChecker.version = !map.isEmpty() ? ((Version) map.values().iterator().next()).artifactVersion() : callSite(VersionChecker.bootstrapIndex, VersionChecker.bootstrapSeedA ^ VersionChecker.bootstrapSeedB);
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking, one per cell of a
     * two-slot array.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet succeeds only while the cell is empty. The returned holder is
            // therefore whichever was stored first, possibly by another thread.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return (CallSiteCache) cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and rejects a result that is not a
         * CallSite or whose target type differs from arguments[2]. Errors pass through, and other
         * throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps reflective failures to the link-time error of the same kind: IllegalAccess,
         * NoSuchMethod and NoSuchField each get their own Error, and anything else becomes
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned
         * directly.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError) error;
            }
        }

        // Rethrows any throwable without declaring it
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is inferred as RuntimeException at the call site, so checked exceptions escape
            // undeclared. The return type lets callers write "throw pass(...)" to satisfy flow
            // analysis.
            throw (T) thrown;
        }
    }
}
