/*
 * Finds out once, during class initialization, which Netty version is on the classpath and exposes
 * it four ways: as a string, as a parsed major, minor and patch array, and through two boolean
 * version tests. It also exposes a ByteBufAllocator that can be obtained whether or not
 * ByteBufAllocator.DEFAULT exists. Literal strings such as fallback names, log messages and the
 * version separator come from the invokeSiteN methods. Each of these links a MutableCallSite on
 * first use through the bootstrap c(), whose target decrypts an entry of encryptedStrings with a
 * DESKeySpec key built from its long argument and caches the plaintext. The static block must
 * assign every constant, size both string arrays and fill encryptedStrings before the first
 * invokeSite call. Linkage results and failures are kept once per slot in CallSiteLinkage.cells,
 * so later calls reuse them.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.util.Version;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;

public class BotDetectionState {

    // Encrypted string lookup for the preset version
    private static int presetVersionIndex = (0 >>> 204 | 0 << -204) & ~0;
    /**
     * XORed with presetVersionMask to form the key argument that getCheckState passes to
     * invokeSite3 when fetching the preset version string.
     */
    private static long presetVersionKey;
    private static long presetVersionMask;
    /**
     * Length of the array built for the preset version; it must exceed each of the three preset
     * slot indices, or the assignments in getCheckState throw ArrayIndexOutOfBoundsException.
     */
    private static int presetLength;
    private static int presetMajorSlot;
    private static int presetMajor;
    private static int presetMinorSlot;
    private static int presetMinor;
    private static int presetPatchSlot;
    private static int presetPatch;

    // Splitting and parsing of the version string
    private static int separatorIndex;
    /**
     * ANDed with separatorIndex to form the index argument that getCheckState passes to
     * invokeSite4.
     */
    private static int separatorMask;
    private static long separatorKey;
    /**
     * Minimum number of parts the split must yield; it has to exceed majorPart, minorPart and
     * patchPart so the three reads in getCheckState stay in bounds.
     */
    private static int minimumParts;
    private static int majorPart;
    private static int minorPart;
    private static int patchPart;
    /**
     * Length of the parsed state array; majorSlot, minorSlot and patchSlot must all lie below it.
     */
    private static int versionLength;
    private static int majorSlot;
    private static int minorSlot;
    private static int patchSlot;
    private static int parseErrorIndex;
    private static int parseErrorMask;
    private static long parseErrorKey;
    /**
     * Size of the empty Object array passed to Logger2.debug as its argument list.
     */
    private static int parseErrorArgCount;

    // Thresholds for isLegacyVersion()
    private static int legacyIfUnknown;
    /**
     * Each slot field below indexes the state array and is paired with the threshold and result
     * flag that follow it.
     */
    private static int legacyMajorSlot;
    private static int legacyMaxMajor;
    private static int legacyIfNewerMajor;
    private static int legacyMajorCheckSlot;
    private static int legacyMinMajor;
    private static int legacyIfOlderMajor;
    private static int legacyMinorSlot;
    private static int legacyMinMinor;
    private static int legacyIfOlderMinor;
    private static int legacyMinorCheckSlot;
    private static int legacyExactMinor;
    private static int legacyPatchSlot;
    private static int legacyMinPatch;
    private static int legacyIfOlderPatch;
    private static int legacyIfCurrent;

    // Thresholds for isAntiBotActive()
    private static int activeMajorSlot;
    private static int activeMajor;
    private static int activeMinorSlot;
    private static int activeMaxMinor;
    private static int activePatchSlot;
    private static int activeMaxPatch;
    /**
     * Only the lowest bit of activeIfOld and activeIfCurrent matters, because isAntiBotActive
     * tests both with & 1.
     */
    private static int activeIfOld;
    private static int activeIfCurrent;

    /**
     * Length of decryptedCache; every index handed to a() must be below both this and
     * encryptedCount.
     */
    private static int cacheSize;
    private static int encryptedCount;
    /**
     * fallbackVersionIndex and fallbackVersionKey are the arguments to invokeSite0, used when
     * Version.identify returns an empty map.
     */
    private static int fallbackVersionIndex;
    private static long fallbackVersionKey;
    /**
     * Arguments for the warning logged when Netty classes cannot be loaded; the index is ANDed
     * with missingNettyMask before the call.
     */
    private static int missingNettyIndex;
    private static int missingNettyMask;
    private static long missingNettyKey;
    private static int missingNettyArgCount;
    /**
     * Arguments for invokeSite2, whose result becomes versionString when Netty is absent.
     */
    private static int unknownVersionIndex;
    private static long unknownVersionKey;
    private static long unknownVersionMask;
    /**
     * Assigned inside initEncryptedStrings rather than among the static block's constants.
     */
    private static long stringKey;

    /**
     * Final, yet chosen at runtime: it is assigned once at the end of the static block, from
     * whichever branch succeeded.
     */
    private static final ByteBufAllocator allocator;

    /**
     * Because && binds tighter than ?:, all the comparisons form one condition. The result comes
     * from activeIfOld only when state is non-null, the major equals activeMajor, and both minor
     * and patch are below their limits; every other case, a null state included, uses
     * activeIfCurrent. Each call runs getCheckState again.
     */
    public static boolean isAntiBotActive() {
        int[] state = getCheckState();
        return state != null && state[activeMajorSlot] == activeMajor && state[activeMinorSlot] < activeMaxMinor
                && state[activePatchSlot] < activeMaxPatch ? (activeIfOld & 1) != 0 : (activeIfCurrent & 1) != 0;
    }

    /**
     * The tests run in a fixed order and the first match decides: unknown version, major above
     * legacyMaxMajor, major below legacyMinMajor, minor below legacyMinMinor, then minor equal to
     * legacyExactMinor with patch below legacyMinPatch. The early returns treat any nonzero flag
     * as true, while the last two flags use only their low bit, so a flag of 2 counts as true
     * early but as false at the end.
     */
    public static boolean isLegacyVersion() {
        int[] state = getCheckState();
        if (state == null) {
            return legacyIfUnknown != 0;
        }
        if (state[legacyMajorSlot] > legacyMaxMajor) {
            return legacyIfNewerMajor != 0;
        }
        if (state[legacyMajorCheckSlot] < legacyMinMajor) {
            return legacyIfOlderMajor != 0;
        }
        if (state[legacyMinorSlot] < legacyMinMinor) {
            return legacyIfOlderMinor != 0;
        }
        return state[legacyMinorCheckSlot] == legacyExactMinor && state[legacyPatchSlot] < legacyMinPatch
                ? (legacyIfOlderPatch & 1) != 0 : (legacyIfCurrent & 1) != 0;
    }

    /**
     * Returns the allocator picked once during class initialization; every call returns the same
     * instance.
     */
    public static ByteBufAllocator getAllocator() {
        return allocator;
    }

    /**
     * Returns either the artifact version reported by Netty or one of the two substitute strings
     * chosen in the static block.
     */
    public static String getVersion() {
        return versionString;
    }

    /**
     * Assigned exactly once, near the end of the static block; getCheckState treats a null value
     * as an unknown version.
     */
    private static final String versionString;

    /**
     * Returns the major, minor and patch numbers of the detected Netty version, or null if unknown.
     */
    @Nullable
    public static int[] getCheckState() {
        // A null version leaves nothing to parse, so callers take their unknown-version branch.
        if (versionString == null) {
            return null;
        }

        // If the detected string equals the preset string obtained through invokeSite3, a fixed
        // triple is returned without splitting, so that string never reaches the parser.
        if (invokeSite3(presetVersionIndex, presetVersionKey ^ presetVersionMask).equals(versionString)) {
            int[] state = new int[presetLength];
            state[presetMajorSlot] = presetMajor;
            state[presetMinorSlot] = presetMinor;
            state[presetPatchSlot] = presetPatch;
            return state;
        }

        // String.split treats its argument as a regular expression, so the decrypted separator is
        // read with regex syntax; split also drops trailing empty parts, which lowers the count
        // checked next.
        String[] versionParts = versionString.split(invokeSite4(separatorIndex & separatorMask, separatorKey));
        // Too few parts would let the three indexed reads below run off the array, so the version
        // is reported as unknown instead.
        if (versionParts.length < minimumParts) {
            return null;
        }

        // Each part goes through Utils.decryptI, which yields an Integer or null; one null check
        // below covers all three results.
        Integer firstValue = Utils.decryptI(versionParts[majorPart]);
        Integer secondValue = Utils.decryptI(versionParts[minorPart]);
        Integer thirdValue = Utils.decryptI(versionParts[patchPart]);

        // One null part makes the whole version unknown: the full version string is appended to a
        // message from invokeSite5, passed to Logger2.debug, and null is returned.
        if (firstValue == null || secondValue == null || thirdValue == null) {
            Logger2.debug(invokeSite5(parseErrorIndex & parseErrorMask, parseErrorKey) + versionString,
                    new Object[parseErrorArgCount]);
            return null;
        }

        // A fresh array is built on every call, in this branch and in the preset one, so callers
        // may modify it without affecting later results.
        int[] state = new int[versionLength];
        state[majorSlot] = firstValue;
        state[minorSlot] = secondValue;
        state[patchSlot] = thirdValue;
        return state;
    }

    static {
        // Every constant is assigned here, before initEncryptedStrings and the version lookup,
        // because those steps read them; moving the version detection above these lines would let
        // it see zeros.
        presetVersionKey = Long.reverse(2427630836281310157L);
        presetVersionMask = Long.reverse(8791026472627208192L);
        presetLength = Integer.reverse(-1073741824);
        presetMajorSlot = (0 >>> 62 | 0 << ~62 + 1) & ~0;
        presetMajor = Integer.reverse(536870912);
        presetMinorSlot = (1024 >>> 202 | 1024 << ~202 + 1) & ~0;
        presetMinor = Integer.reverse(0);
        presetPatchSlot = Integer.reverse(1073741824);
        presetPatch = Integer.reverse(0);
        separatorIndex = (8 >>> 195 | 8 << ~195 + 1) & ~0;
        separatorMask = Integer.reverse(-1);
        separatorKey = Long.reverse(6606971290481130445L);
        minimumParts = 100663296 >>> 217 | 100663296 << ~217 + 1;
        majorPart = (0 >>> 71 | 0 << ~71 + 1) & ~0;
        minorPart = (524288 >>> 179 | 524288 << -179) & ~0;
        patchPart = Integer.reverse(1073741824);
        versionLength = Integer.reverse(-1073741824);
        majorSlot = 0 >>> 133 | 0 << ~133 + 1;
        minorSlot = Integer.reverse(Integer.MIN_VALUE);
        patchSlot = Integer.reverse(1073741824);
        parseErrorIndex = Integer.reverse(1073741824);
        parseErrorMask = -1 >>> 130 | -1 << -130;
        parseErrorKey = Long.reverse(6606971290481130445L);
        parseErrorArgCount = (0 >>> 111 | 0 << ~111 + 1) & ~0;
        legacyIfUnknown = (0 >>> 244 | 0 << -244) & ~0;
        legacyMajorSlot = Integer.reverse(0);
        legacyMaxMajor = Integer.reverse(536870912);
        legacyIfNewerMajor = Integer.reverse(0);
        legacyMajorCheckSlot = (0 >>> 68 | 0 << ~68 + 1) & ~0;
        legacyMinMajor = Integer.reverse(536870912);
        legacyIfOlderMajor = 33554432 >>> 89 | 33554432 << -89;
        legacyMinorSlot = Integer.reverse(Integer.MIN_VALUE);
        legacyMinMinor = Integer.reverse(Integer.MIN_VALUE);
        legacyIfOlderMinor = (33554432 >>> 89 | 33554432 << ~89 + 1) & ~0;
        legacyMinorCheckSlot = Integer.reverse(Integer.MIN_VALUE);
        legacyExactMinor = (1 >>> 0 | 1 << ~0 + 1) & ~0;
        legacyPatchSlot = Integer.reverse(1073741824);
        legacyMinPatch = Integer.reverse(-1946157056);
        legacyIfOlderPatch = (Integer.MIN_VALUE >>> 95 | Integer.MIN_VALUE << -95) & ~0;
        legacyIfCurrent = 0 >>> 74 | 0 << ~74 + 1;
        activeMajorSlot = Integer.reverse(0);
        activeMajor = 1 >>> 222 | 1 << -222;
        activeMinorSlot = Integer.reverse(Integer.MIN_VALUE);
        activeMaxMinor = Integer.reverse(Integer.MIN_VALUE);
        activePatchSlot = (2097152 >>> 20 | 2097152 << ~20 + 1) & ~0;
        activeMaxPatch = (35 >>> 64 | 35 << -64) & ~0;
        activeIfOld = (128 >>> 71 | 128 << ~71 + 1) & ~0;
        activeIfCurrent = (0 >>> 159 | 0 << ~159 + 1) & ~0;
        cacheSize = 196608 >>> 15 | 196608 << ~15 + 1;
        encryptedCount = (192 >>> 69 | 192 << ~69 + 1) & ~0;
        fallbackVersionIndex = Integer.reverse(-1073741824);
        fallbackVersionKey = Long.reverse(6606971290481130445L);
        missingNettyIndex = (536870912 >>> 123 | 536870912 << -123) & ~0;
        missingNettyMask = -1 >>> 234 | -1 << -234;
        missingNettyKey = Long.reverse(6606971290481130445L);
        missingNettyArgCount = 0 >>> 220 | 0 << -220;
        unknownVersionIndex = 655360 >>> 177 | 655360 << ~177 + 1;
        unknownVersionKey = Long.reverse(2427630836281310157L);
        unknownVersionMask = Long.reverse(8791026472627208192L);
        // Both string arrays must exist before initEncryptedStrings fills one of them and before
        // any invokeSite call reaches a(), which reads both.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();

        String version;
        try {
            // Version.identify reports the Netty artifacts visible to the class loader that loaded
            // Version; the first entry in iteration order supplies the version, and an empty map
            // falls back to the string from invokeSite0.
            Map<String, Version> versionMap = Version.identify(Version.class.getClassLoader());
            version = !versionMap.isEmpty() ? versionMap.values().iterator().next().artifactVersion() : invokeSite0(fallbackVersionIndex, fallbackVersionKey);
        } catch (NoClassDefFoundError error) {
            // Reaching this catch means Netty's classes could not be loaded; a warning is logged
            // and invokeSite2 supplies the version string instead.
            Logger2.warn(invokeSite1(missingNettyIndex & missingNettyMask, missingNettyKey), new Object[missingNettyArgCount]);
            version = invokeSite2(unknownVersionIndex, unknownVersionKey ^ unknownVersionMask);
        }
        versionString = version;

        // Older Netty versions have no ByteBufAllocator.DEFAULT, so take the allocator of a buffer instead
        ByteBufAllocator byteBufAllocator;
        try {
            byteBufAllocator = ByteBufAllocator.DEFAULT;
        } catch (NoSuchFieldError error) {
            // The buffer is allocated only to learn which allocator produced it, and it is
            // released at once so the probe does not keep memory.
            ByteBuf buffer = Unpooled.buffer();
            byteBufAllocator = buffer.alloc();
            buffer.release();
        }
        allocator = byteBufAllocator;
    }

    /**
     * Throws any Throwable without declaring it: T is inferred as an unchecked type at the call
     * site, and the RuntimeException return type lets callers write throw rethrow(x) so the
     * compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Caches, per numbered slot, either a linked object or the LinkageError raised while linking
     * it. Slot 1 holds the bootstrap MethodHandle, and slots 0 and 2 to 6 hold the call sites of
     * invokeSite0 to invokeSite5.
     */
    private static final class CallSiteLinkage {
        /**
         * Seven slots, one for each slot number used by bootstrapHandle and the six invokeSite
         * methods.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, and the following get returns whatever is
         * stored there, so racing threads all use the first stored result even if their own
         * differed.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * A cached failure is thrown again on every use, so a slot that failed once never retries
         * linking.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Follows invokedynamic linkage: the arguments are the lookup, name and requested type,
         * and arguments[2] must equal the type of the returned site's target. A non-CallSite
         * result or a type mismatch raises a runtime exception that the catch below wraps in
         * BootstrapMethodError, while Errors pass through unchanged.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object linked = bootstrap.invokeWithArguments(arguments);
                if (!(linked instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((java.lang.invoke.CallSite) linked).getTarget().type().equals(arguments[2]))) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return linked;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Resolves a constant from a bootstrap that takes at least two parameters, the first being
         * a Lookup. The result passes through MethodHandles.identity for the class in
         * arguments[2], which converts it to that type; any other bootstrap shape fails with
         * BootstrapMethodError.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class) {
                    return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Turns a reflective failure into the matching LinkageError. A LinkageError cause is
         * returned as is; otherwise IncompatibleClassChangeError is the default, replaced by
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError for those exception types. The
         * new error's cause is the original cause when there is one, else the exception itself.
         */
        static LinkageError failure(java.lang.ReflectiveOperationException source) {
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError) source.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof java.lang.IllegalAccessException) {
                result = new IllegalAccessError(source.getMessage());
            }
            if (source instanceof java.lang.NoSuchMethodException) {
                result = new NoSuchMethodError(source.getMessage());
            }
            if (source instanceof java.lang.NoSuchFieldException) {
                result = new NoSuchFieldError(source.getMessage());
            }
            result.initCause(source.getCause() == null ? source : source.getCause());
            return result;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the invokeSite methods so checked exceptions
         * from the decryption target reach callers unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable source) throws T {
            throw (T) source;
        }
    }

    /**
     * Bootstrap for every invokeSite call. It finds a static method of this class whose name and
     * descriptor are built at runtime, adapts it with asType to the requested type, and wraps it
     * in a MutableCallSite. Its parameters match bootstrapType(), and a lookup failure becomes a
     * RuntimeException whose message includes the name and type.
     */
    private static Object c(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) {
        try {
            return new java.lang.invoke.MutableCallSite(lookup.findStatic(BotDetectionState.class, new String(new byte[]{97}, java.nio.charset.StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(LookupStringDecoder.decode("\u042e\u0450\u0452\u0432\u0456\u0475\u046d\u0483\u046f\u043e\u047c\u0472\u0480\u047a\u0443\u0468\u048a\u0489\u0481\u0487\u0481\u0456", (byte) (0x1b), 68), BotDetectionState.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(CipherStringsTheta.decode("\u0469\u0476\u0475\u0438\u0478\u0474\u046f\u0478\u0483\u0472\u043f\u0472\u0480\u0487\u047d\u0477\u0485\u048b\u0447\u07cd\u07d2\u07d0\u07cf\u07e0\u07c7\u07d5\u07e1\u07e3\u045c", (byte) (0x1b), 0x43) + name + StringDecoder13.unmask("\u00ef", (byte) 0x1b, 0x42) + type.toString(), ex);
        }
    }

    /**
     * Finds c() once and caches the handle in slot 1. A ReflectiveOperationException is converted
     * by failure() and stored, so every later call throws that same LinkageError.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(BotDetectionState.class, "c", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException failure) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    /**
     * Must match c()'s parameter types and Object return exactly, or findStatic in bootstrapHandle
     * fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) to String type that every call site is linked with.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Each invokeSite method owns one cache slot and links its own call site on first use, so two
     * methods passing the same name string still get separate sites. invokeExact requires the
     * static argument types (int, long) and the String cast to match siteType(), or it throws
     * WrongMethodTypeException.
     */
    private static String invokeSite0(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "\u3e80",
                        siteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern using slot 2; supplies the warning text logged when Netty classes are missing.
     */
    private static String invokeSite1(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "\u3e83",
                        siteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern using slot 3; supplies the version string used when Netty classes are missing.
     */
    private static String invokeSite2(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "\u3e86",
                        siteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern using slot 4; supplies the preset version string compared in getCheckState.
     */
    private static String invokeSite3(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "\u3e80",
                        siteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern using slot 5; supplies the separator that getCheckState splits on.
     */
    private static String invokeSite4(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "\u3e83",
                        siteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern using slot 6; supplies the message logged when a version part fails to parse.
     */
    private static String invokeSite5(int arg0, long arg1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "\u3e86",
                        siteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(6, null, failure);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    // Looked up by name from c(); decrypts and caches the string at the given index
    private static String a(int index, long key)
            throws BadPaddingException, InvalidKeyException, InvalidKeySpecException, InvalidAlgorithmParameterException, IllegalBlockSizeException {
        // The cache is keyed by index alone, so the key matters only on the first call for an
        // index; later calls return the cached plaintext whatever key they pass.
        long derivedKey = key ^ 0x5eL ^ 0x19ced1faba0edfa0L;
        // This check is not synchronized, so concurrent first calls for one index may each decrypt
        // and store a result, and the last write is kept.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (53 + 15), (byte) (19 + 50),
                        (byte) (16 + 67), (byte) (30 + 17), (byte) (41 + 26), (byte) (63 + 3), (byte) (45 + 22),
                        (byte) (4 + 43), (byte) (42 + 38), 75, (byte) (35 + 32), (byte) (22 + 61), (byte) (46 + 7),
                        (byte) (62 + 18), (byte) (45 + 52), (byte) (44 + 56), (byte) (38 + 62), (byte) (48 + 57),
                        (byte) (94 + 16), (byte) (31 + 72)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(TextDecoderC.decode("\u01ae\u01bb\u01ba\u017d\u01bd\u01b9\u01b4\u01bd\u01c8\u01b7\u0184\u01b7\u01c5\u01cc\u01c2\u01bc\u01ca\u01d0\u018c\u0512\u0517\u0515\u0514\u0525\u050c\u051a\u0526\u0528", (byte) 0x66, 0x41));
            }

            // The derived key is split into eight big-endian bytes for DESKeySpec: byte 0 holds
            // the top eight bits, and byte i comes from shifting left by 8i and then right by 56.
            // For 0x0102030405060708 this yields 01, 02 and so on up to 08, in order.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte) (derivedKey << (i * 8) >>> 56);
                i++;
            }
            // The IV is a new array of eight zero bytes, one DES block long.
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // Each entry of encryptedStrings is Base64 text: it is decoded to bytes, decrypted,
            // and read as UTF-8 before being cached.
            decryptedCache[index] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encryptedStrings[index])), java.nio.charset.StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    /**
     * Uses the same positions as encryptedStrings; a null entry means that entry has not been
     * decrypted yet.
     */
    private static String[] decryptedCache;
    private static String[] encryptedStrings;

    /**
     * Fills encryptedStrings from decoder calls, so it must run after both arrays are allocated.
     * Any failure, checked or not, is rethrown unchanged into the static block, where it surfaces
     * as ExceptionInInitializerError.
     */
    private static void initEncryptedStrings() {
        try {
            stringKey = -5485619279662084732L;
            long rotatedKey = stringKey ^ 0x19ced1faba0edfa0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (36 + 32), (byte) (63 + 6),
                    (byte) (7 + 76), (byte) (24 + 23), (byte) (3 + 64), (byte) (6 + 60), (byte) (44 + 23),
                    (byte) (10 + 37), (byte) (27 + 53), (byte) (64 + 11), (byte) (40 + 27), (byte) (43 + 40),
                    (byte) (24 + 29), (byte) (11 + 69), 97, 100, (byte) (31 + 69), (byte) (34 + 71), (byte) (77 + 33),
                    (byte) (30 + 73)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (66 + 3), 83},
                    StandardCharsets.UTF_8));
            // Same big-endian byte split as in a(), applied to stringKey XOR the fixed mask.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (rotatedKey >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte) (rotatedKey << (i * 8) >>> 56);
                i++;
            }
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            int stepCount = 1;
            for (int step = 0; step < stepCount; step++) {
                switch (step) {
                    case 0:
                        // This case writes indices 0 to 5, so encryptedCount must be at least six
                        // or these assignments throw.
                        encryptedStrings[0] = StringDecoder13.decode("\u04e6\u0531\u0502\u0528\u0535\u050f\u050e\u0521\u0517\u051a\u04f5\u04ff", (byte) 0x56, 0x44);
                        encryptedStrings[1] = StringCipherI.decode("\u0562\u0564\u0582\u0568\u0587\u058e\u054c\u0586\u054e\u0590\u0561\u055a", (byte) 0x56, 0x46);
                        encryptedStrings[2] = LookupStringDecoder.decode("\u052b\u0530\u0522\u04eb\u050a\u0516\u04f3\u0530\u0537\u0515\u051a\u0514\u0506\u0527\u0537\u0508\u04fd\u051c\u050d\u04fd\u053b\u0522\u052e\u0519\u0545\u0546\u053d\u052c\u053e\u053e\u0540\u051b", (byte) 0x56, 0x44);
                        encryptedStrings[3] = StringCipherG.decode("\u04e6\u0508\u050c\u0526\u0507\u0509\u04f4\u0538\u0516\u052e\u0538\u04ff", (byte) 0x56, 0x44);
                        encryptedStrings[4] = StringDecoder7.decode("\u0163\u0163\u0172\u0172\u0160\u01a1\u017e\u017e\u01a6\u01ae\u016b\u0186\u01a8\u0170\u01b0\u018f\u01a6\u01a5\u0186\u0181\u01a5\u0182\u0188\u0193\u017a\u018a\u018a\u0178\u0196\u0173\u0192\u01a1\u0181\u01c4\u01a2\u01a0\u01c0\u01a6\u0181\u01b8\u0194\u0186\u0196\u01bc\u01c5\u01ba\u019e\u01aa\u01ab\u01ab\u018d\u01c1\u0191\u01c7\u01d1\u01b1\u01b5\u01b4\u01b1\u01de\u01b7\u01df\u01cf\u01b1\u01e4\u01d0\u01de\u01d2\u01c3\u01db\u01c4\u01de\u01e7\u01ad\u01c1\u01de\u01cf\u01db\u01e9\u01b3\u01c5\u01b5\u01ed\u01ae\u01f5\u01e7\u01be\u01bf", (byte) 0x56, 0x41);
                        encryptedStrings[5] = StringDecoder2.decode("\u04e6\u0531\u0502\u0528\u0535\u050f\u050e\u0521\u0517\u051a\u04f5\u04ff", (byte) 0x56, 0x44);
                        break;
                    case 1:
                        encryptedStrings[0] = LookupStringDecoder.unmask("\u0173\u0182\u017e\u0162\u0197\u0162\u0162\u019a\u017d\u017f\u019c\u01a4\u019e\u018a\u0172\u0169\u01af\u016b\u017f\u01b7\u0180\u01a7\u017e\u017f", (byte) 0x56, 0x41);
                        encryptedStrings[1] = StringDecoderA2.decode("\u0162\u0164\u017e\u01a8\u0189\u0183\u019c\u01aa\u0162\u0165\u01a8\u0173", (byte) 0x56, 0x41);
                        encryptedStrings[2] = StringDecoderD.decode("\u019f\u01a4\u0196\u015f\u017e\u018a\u0167\u01a4\u01ab\u0189\u018e\u0188\u017a\u019b\u01ab\u017c\u0171\u0190\u0181\u0171\u01af\u0197\u01ab\u01a4\u0174\u018b\u018e\u01b0\u0194\u018a\u01ae\u01be\u01c3\u0183\u0198\u01c4\u019d\u019f\u01a2\u01a6\u01c2\u01a8\u01b8\u0193", (byte) 0x56, 0x42);
                        encryptedStrings[3] = StringDecoder2.decode("\u04e8\u04fb\u050d\u04fd\u0502\u04ee\u052e\u050f\u0526\u04f9\u0514\u051a\u0510\u0518\u04fd\u04fa\u0533\u0514\u052e\u050e\u04fa\u050d\u050a\u050b", (byte) 0x56, 0x44);
                        encryptedStrings[4] = StringDecoderF.decode("\u054a\u054a\u0559\u0559\u0547\u0588\u0565\u0565\u058d\u0595\u0552\u056d\u058f\u0557\u0597\u0576\u058d\u058c\u056d\u0568\u058c\u0569\u056f\u057a\u0561\u0571\u0571\u055f\u057d\u055a\u0579\u0588\u0568\u05ab\u0589\u0587\u05a7\u058d\u0568\u059f\u057b\u056d\u057d\u05a3\u05ac\u05a1\u0585\u0591\u0592\u0592\u0574\u05a8\u0578\u05ae\u05b8\u0598\u059c\u059b\u0598\u05c5\u059e\u05c6\u05b6\u0598\u05cb\u05b7\u05c5\u05b9\u05aa\u05c2\u05ab\u05c5\u05ce\u0594\u05a5\u05a0\u05c1\u05a8\u05d4\u0591\u0596\u05b7\u05ca\u05cc\u05c8\u05a8\u05a5\u05a6", (byte) 0x56, 0x46);
                        encryptedStrings[5] = ConfigTextDecoder.decode("\u058b\u0554\u0566\u0561\u0585\u057c\u054b\u0586\u0573\u054a\u0567\u054e\u058c\u058b\u0565\u056f\u057a\u0555\u0597\u0578\u0555\u0578\u0565\u0566", (byte) 0x56, 0x45);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoded.decode("\u0549\u0585\u054a\u0566\u058b\u055e\u0588\u0571\u0581\u056e\u0583\u055a", (byte) 0x56, 0x46);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderF.unmask("\u0523\u04ef\u04eb\u0510\u04fe\u04ef\u050b\u0503\u0535\u0509\u04f0\u052e\u0512\u0512\u0533\u050d\u0540\u050d\u04f9\u04fd\u0504\u0533\u050a\u050b", (byte) 0x56, 0x44);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable x) {
            throw rethrow(x);
        }
    }
}
