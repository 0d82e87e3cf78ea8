/*
 * Decides for each InetAddress whether it matches one of the loaded address rules, and remembers
 * addresses that matched. Rules arrive as an array or a set, and each is parsed into an
 * AddressMatcher that replaces the previous list. A rule that fails to parse is logged together
 * with the server name and skipped. Log text fragments come from lazily linked call sites, which
 * CallSiteCache stores per slot. Their target, a, decrypts Base64 entries that the static
 * initializer fills through initStrings, so the two string arrays must exist before initStrings
 * runs.
 */
package com.prisarel.antibot;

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
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class IpFilter {

    /**
     * The static int flags are read only as booleans through != 0 in isBlocked and matchesAnyRule,
     * so just zero versus nonzero matters.
     */
    private static int defaultMatch;
    private static int unknownResult;
    private static int cachedResult;
    private final String serverName;
    /**
     * A CopyOnWriteArrayList lets matchesAnyRule iterate over a snapshot, so loading rules at the
     * same time cannot throw ConcurrentModificationException there.
     */
    private final List<AddressMatcher> matchers = new CopyOnWriteArrayList<>();
    private static int argCount;
    private static int matchAllow;
    private static int blockResult;
    /**
     * Holds the formatted text of every address that matched a rule; loadRules and
     * loadRulesFromArray do not clear it, so matches made under earlier rules persist after a
     * reload.
     */
    private final Set<String> seenAddresses = new HashSet<>();
    private static int emptyArgCount;
    private static int loopStart;
    /**
     * The key and siteKey values are passed in pairs to the log-text methods as an int slot index
     * and a long that a mixes into its cipher key.
     */
    private static int keyIntE;
    private static int keyIntD;
    private static int keyIntB;
    private static long keyLong;
    private static int keyIntC = Integer.reverse(0);
    private static long keyLongD;
    private static long keyLongC;
    private static long keyLongB;
    private static long siteKeyC;
    private static long siteKeyB;
    private static int siteKeyA;
    /**
     * Base64 text written by initStrings, indexed by the same slot as decodedStrings.
     */
    private static String[] encodedStrings;
    /**
     * Plaintext cache: a slot stays null until a decrypts it.
     */
    private static String[] decodedStrings;
    private static int stringCount;
    private static int encodedCount;

    static {
        // j is reversed three times, so keyLongB, keyLongC and keyLongD all end up holding the
        // same value.
        long j = 7154831009307114987L;
        keyLongD = Long.reverse(j);
        // Int shifts use only the low five bits of the distance, so this is a rotation by 199 mod
        // 32 = 7: 128 >>> 7 is 1, and 128 << 25 overflows to 0, giving 1. The mask with 0xffffffff
        // changes nothing.
        keyIntB = 0xffffffff & (128 >>> 199 | 128 << -199);
        keyLongB = Long.reverse(j);
        argCount = Integer.reverse(0);
        loopStart = Integer.reverse(0);
        keyIntD = 0xffffffff & (8 >>> 162 | 8 << -162);
        keyIntE = Integer.reverse(0xffffffff);
        keyLongC = Long.reverse(j);
        siteKeyA = Integer.reverse(0xc0000000);
        siteKeyB = Long.reverse(-4806729600988922389L);
        siteKeyC = Long.reverse(-2449958197289549824L);
        emptyArgCount = Integer.reverse(0);
        // Rotating 2^25 right by 153 mod 32 = 25 gives 1, so cachedResult is nonzero. blockResult
        // and matchAllow below also reduce to 1 this way, while unknownResult and defaultMatch are
        // 0. isBlocked is therefore true exactly when an address matches a rule now or has matched
        // before.
        cachedResult = 33554432 >>> 153 | 33554432 << -153;
        unknownResult = Integer.reverse(0);
        blockResult = 33554432 >>> 89 | 33554432 << -89;
        matchAllow = 32 >>> 229 | 32 << -229;
        defaultMatch = 0xffffffff & (0 >>> 40 | 0 << -40);
        // Reversing 2^29 moves the bit to position 2, so stringCount is 4. The rotation that
        // follows also gives encodedCount 4.
        stringCount = Integer.reverse(536870912);
        encodedCount = 0xffffffff & (67108864 >>> 152 | 67108864 << -152);
        decodedStrings = new String[stringCount];
        encodedStrings = new String[encodedCount];
        // This call must come after both arrays are allocated, because initStrings writes
        // encodedStrings slots 0 to 3.
        initStrings();
    }

    public IpFilter(String serverName) {
        this.serverName = serverName;
    }

    public String getServerName() {
        return serverName;
    }

    /**
     * Clears the list first, so the call replaces the rules instead of appending. A rule that
     * throws UnknownHostException is logged and skipped, and the remaining rules still load.
     * Duplicate entries each become their own matcher.
     */
    public void loadRulesFromArray(String[] ipRules) {
        matchers.clear();
        for (String ipRule : ipRules) {
            try {
                AddressMatcher matcher = new AddressMatcher(ipRule);
                matchers.add(matcher);
            } catch (UnknownHostException unknownHostException) {
                // The message is prefix, server name, infix, then the failing rule. keyIntD &
                // keyIntE evaluates to 2 & -1 = 2, and emptyArgCount is 0, so no format arguments
                // are passed.
                AppLogger.logException(arrayLogPrefix(keyIntD & keyIntE, keyLongC) + serverName + arrayLogInfix(siteKeyA, siteKeyB ^ siteKeyC) + ipRule, unknownHostException, new Object[emptyArgCount]);
            }
        }
    }

    /**
     * Same replace-then-fill behaviour as loadRulesFromArray, taking rules in the set's iteration
     * order. The set has already removed duplicates.
     */
    public void loadRules(Set<String> set) {
        matchers.clear();
        for (String str : set) {
            try {
                AddressMatcher addressMatcher = new AddressMatcher(str);
                matchers.add(addressMatcher);
            } catch (UnknownHostException unknownHostException) {
                AppLogger.logException(setLogPrefix(keyIntC, keyLongD) + serverName + setLogInfix(keyIntB, keyLongB) + str, unknownHostException, new Object[argCount]);
            }
        }
    }

    // Decrypts the encoded string at the given slot once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The cipher key is the caller's long XORed with two fixed constants. initStrings uses
        // only the second of these.
        long keyBits = key ^ 0x7bL ^ 0xfa696e5e77a46bdeL;
        // Cipher setup and decryption run only on the first request for a slot; after that the
        // cached string is returned.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (36 + 32), (byte) (66 + 3), (byte) (65 + 18),
                        (byte) (12 + 35), (byte) (45 + 22), (byte) (47 + 19), 67, (byte) (38 + 9), (byte) (52 + 28),
                        (byte) (18 + 57), (byte) (23 + 44), 83, (byte) (44 + 9), (byte) (77 + 3), (byte) (65 + 32),
                        (byte) (49 + 51), (byte) (69 + 31), (byte) (39 + 66), (byte) (62 + 48), (byte) (55 + 48)},
                        StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (3 + 65), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Any failure to obtain the cipher or key factory is wrapped in an unchecked
                // RuntimeException.
                throw new RuntimeException(ExceptionMessageDecoder.decode("\u0478\u0485\u0484\u0447\u0487\u0483\u047e\u0487\u0492\u0481\u044e\u0481\u048f\u0496\u048c\u0486\u0494\u049a\u0456\u07e2\u07e5\u07d2\u07f2\u07d5\u07ee\u07e3\u07f5\u07f0\u07e3", (byte) 32, 67));
            }
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (keyBits >>> 56);
            // Each byte is taken by shifting byte pos to the top and then shifting right by 56,
            // which yields big-endian order: keyBits 0x0102030405060708 gives bytes 01 through 08.
            for (int pos = 1; pos < 8; pos++) {
                bytes[pos] = (byte) (keyBits << pos * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is a fixed eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted and read as UTF-8; the result is
            // cached under the same index.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Fills the table of encoded strings read by a(int, long).
    private static void initStrings() {
        try {
            keyLong = -2901218090311691587L;
            long keyBits = keyLong ^ 0xfa696e5e77a46bdeL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (36 + 32), (byte) (47 + 22),
                    (byte) (55 + 28), (byte) (17 + 30), 67, (byte) (35 + 31), (byte) (25 + 42), (byte) (9 + 38),
                    (byte) (46 + 34), (byte) (3 + 72), (byte) (54 + 13), (byte) (26 + 57), (byte) (51 + 2),
                    (byte) (26 + 54), (byte) (50 + 47), 100, (byte) (10 + 90), (byte) (78 + 27), (byte) (83 + 27),
                    (byte) (76 + 27)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (43 + 25), 69, 83}, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (keyBits >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                bytes[pos] = (byte) (keyBits << pos * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0: {
                        // Every entry is produced by a helper decoder, and a later Base64-decodes
                        // it, so each helper must return Base64 text.
                        encodedStrings[0] = LogTextDecoder.decode("\u0546\u054f\u0528\u0554\u0521\u054c\u0548\u054a\u052e\u0559\u053e\u0523", (byte) 98, 67);
                        encodedStrings[1] = StringDecoderE.decode("\u0172\u0188\u019e\u01be\u01ae\u018d\u019d\u01c1\u01be\u0181\u0193\u01ba\u01c0\u01c5\u017c\u0182\u0185\u01c1\u01b8\u01c3\u01be\u01cd\u01c9\u0191\u01ce\u0191\u01cf\u01af\u0195\u01aa\u01c4\u01c5", (byte) 98, 66);
                        encodedStrings[2] = LiteralDecoder.decode("\u01ae\u01b7\u0190\u01bc\u0189\u01b4\u01b0\u01b2\u0196\u01c1\u01a6\u018b", (byte) 98, 66);
                        encodedStrings[3] = HostTextDecoder.decode("\u054d\u0563\u0579\u0599\u0589\u0568\u0578\u059c\u0599\u055c\u056e\u0595\u059b\u05a0\u0557\u055d\u0560\u059c\u0593\u059e\u0599\u05a8\u05a4\u056c\u05a9\u056c\u05aa\u058a\u0570\u0585\u059f\u05a0", (byte) 98, 70);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = LogTextDecoder.unscramble("\u050b\u050e\u0556\u052a\u0557\u054d\u0518\u0527\u052d\u051a\u052e\u0523", (byte) 98, 68);
                        encodedStrings[1] = PayloadDecoder.decode("\u050a\u0520\u0536\u0556\u0546\u0525\u0535\u0559\u0556\u0519\u052b\u0552\u0558\u055d\u0514\u051a\u051d\u0559\u0550\u055b\u0556\u0566\u0559\u052b\u0556\u053f\u054f\u0546\u055c\u052d\u0570\u0554", (byte) 98, 68);
                        encodedStrings[2] = FieldDecoder.decode("\u0540\u0525\u0545\u0550\u054f\u052c\u054c\u054f\u0555\u0553\u0550\u0523", (byte) 98, 68);
                        encodedStrings[3] = BlockDecoder.decode("\u054d\u0563\u0579\u0599\u0589\u0568\u0578\u059c\u0599\u055c\u056e\u0595\u059b\u05a0\u0557\u055d\u0560\u059c\u0593\u059e\u0599\u05a4\u059a\u057d\u0585\u0582\u05a7\u056b\u0594\u0580\u05aa\u0583", (byte) 98, 70);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = HexStringDecoder.unscramble("\u018d\u01b6\u017b\u01a8\u01bf\u018c\u018c\u0191\u017e\u0197\u0186\u01b3\u019b\u01c0\u0198\u01c3\u019f\u01ad\u0184\u01a8\u01be\u01cf\u0196\u0197", (byte) 98, 65);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = SegmentDecoder.decode("\u0197\u01b8\u01bf\u01b8\u01ae\u01ab\u01b3\u01ac\u0184\u0180\u0184\u017d\u0183\u019c\u01bc\u01be\u01a5\u0188\u0186\u01bd\u019f\u018a\u01c3\u018e\u01c7\u01d0\u01cf\u01a1\u01d7\u01c8\u01d5\u01da", (byte) 98, 66);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable without wrapping it; thrown from the static
            // initializer, it surfaces as the class's initialization failure.
            throw rethrowUnchecked(throwable);
        }
    }

    public boolean isBlocked(InetAddress inetAddress) {
        // The formatted text is the cache key, so two InetAddress objects with the same text share
        // one entry.
        String string = IpAddressFormatter.format(inetAddress);
        // A cache hit skips the matchers entirely, even when the rules have been reloaded since.
        if (seenAddresses.contains(string)) {
            return cachedResult != 0;
        }
        if (!matchesAnyRule(inetAddress)) {
            return unknownResult != 0;
        }
        // Only matching addresses are recorded. Non-matching ones are checked again on every call,
        // so a rule added later can still catch them.
        seenAddresses.add(string);
        return blockResult != 0;
    }

    private boolean matchesAnyRule(InetAddress inetAddress) {
        // Stops at the first matcher that accepts the address. An empty list falls through to
        // defaultMatch.
        for (AddressMatcher matcher : matchers) {
            if (!matcher.matches(inetAddress)) continue;
            return matchAllow != 0;
        }
        return defaultMatch != 0;
    }

    // Bootstrap method: links a call site to the static method "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            // Resolves the one-letter static method with a descriptor parsed through this class's
            // loader. asType then adapts the handle to the type the call site asked for, and the
            // handle is wrapped in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(IpFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderG.decode("\u0504\u0526\u0528\u0508\u052c\u054b\u0543\u0559\u0545\u0514\u0552\u0548\u0556\u0550\u0519\u053e\u0560\u055f\u0557\u055d\u0557\u052c", (byte) 32, 69), IpFilter.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // The message carries the requested name and type so that a failed link can be
            // identified.
            throw new RuntimeException(HexStringDecoder.decode("\u0122\u012f\u012e\u00f1\u0131\u012d\u0128\u0131\u013c\u012b\u00f8\u012b\u0139\u0140\u0136\u0130\u013e\u0144\u0100\u048c\u048f\u047c\u049c\u047f\u0498\u048d\u049f\u049a\u048d\u0116", (byte) 32, 66) + name + MessageTextDecoder.decode("\u00f9", (byte) 32, 66) + methodType.toString(), e);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so checked throwables leave without
     * being declared. The return type lets callers write throw rethrowUnchecked(...).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String arrayLogPrefix(int index, long key) {
        // Slot 0 caches this method's call site. The first caller links it, and every later caller
        // reuses the stored entry.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // CallSiteCache.site calls the bootstrap method with the lookup, the name and the
                // type, in that order.
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                // A LinkageError is stored rather than retried, so every later call rethrows the
                // same error.
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the call to match siteType exactly, which means (int, long)
            // returning String; the cast to String is part of that match.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Anything the target throws is passed through unchanged.
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle, which all four call-site slots share.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(IpFilter.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are converted to LinkageErrors so that the slot can store
                // them alongside direct linkage failures.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches c's signature of (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every call site must expose: (int, long) returning String.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String arrayLogInfix(int index, long key) {
        // Slot 2 follows the same lazy pattern under a different call-site name.
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String setLogPrefix(int index, long key) {
        // This uses the same name as slot 0 but has its own slot, so it is linked independently.
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String setLogInfix(int index, long key) {
        // Slot 4 mirrors slot 2's name and, like slot 3, is linked separately.
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Each instance records either a linked value or the LinkageError raised while linking it, and
     * get rethrows that error.
     */
    private static final class CallSiteCache {

        /**
         * Slots 0, 2, 3 and 4 hold call sites and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object object, LinkageError linkageError) {
            value = object;
            error = linkageError;
        }

        static CallSiteCache keep(int index, Object object, LinkageError linkageError) {
            // compareAndSet makes the first stored entry win. A racing thread discards its own
            // result and returns the winner's entry.
            cells.compareAndSet(index, null, new CallSiteCache(object, linkageError));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle methodHandle, Object... objects) {
            int parameterCount = 3;
            try {
                Object object = methodHandle.invokeWithArguments(objects);
                if (object instanceof CallSite) {
                    MethodType type = ((CallSite) object).getTarget().type();
                    // objects[2] is the MethodType the caller passed, and the linked target's type
                    // must equal it.
                    if (type.equals(objects[parameterCount - 1])) {
                        return object;
                    }
                    throw new WrongMethodTypeException();
                }
                // This exception and the WrongMethodTypeException above are not Errors, so the
                // second catch wraps them in BootstrapMethodError. Errors pass through unchanged.
                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... objects) {
            int count = 2;
            try {
                int parameterCount = methodHandle.type().parameterCount();
                // The handle must take at least two parameters, with Lookup first; otherwise a
                // BootstrapMethodError is thrown.
                if (parameterCount < count || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // objects[2] is treated as a Class here, and identity casts the bootstrap result
                // to it.
                return MethodHandles.identity((Class<?>) objects[2]).invoke(methodHandle.invokeWithArguments(objects));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A cause that is already a LinkageError is returned as it is, without a new wrapper.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the checks below replace it with the
            // matching access, method or field error.
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause chain points at the original cause when there is one, and otherwise at the
            // reflective exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
