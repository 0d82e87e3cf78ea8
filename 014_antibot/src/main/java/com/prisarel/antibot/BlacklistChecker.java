/*
 * Keeps a list of BlacklistEntry objects built from host names and decides whether an InetAddress
 * is blocked. It remembers each blocked address in a set, keyed by the text from AddressFormatter.
 * setHostArray and setHosts replace the list, skipping and logging any host that throws
 * UnknownHostException. The fixed parts of that log message come from four private methods that
 * each link a MutableCallSite once through the bootstrap c, keep the link in
 * CallSiteLinkage.cells, and call a. a DES-decrypts a Base64 string from encryptedStrings and
 * caches the result in decryptedStrings. The static initializer sets every numeric field, sizes
 * both string arrays and fills encryptedStrings through initStrings before any instance is used.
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

public class BlacklistChecker {

    /**
     * Set to 2 by the static block (Integer.reverse of 1 << 30 moves bit 30 to bit 1), and passed
     * as the string slot to decryptFirst.
     */
    private static int seedA;
    private static long keyA;
    private static long keyB;
    private static long keyC;
    /**
     * Integer.reverse(536870912) moves bit 29 to bit 2, giving 4. encryptedCount gets the same
     * value, so both string arrays have slots 0 to 3.
     */
    private static int stringCacheSize;
    /**
     * Integer.reverse(0) is 0, so isListed answers false when no entry matches, including when
     * entries is empty.
     */
    private static int defaultAllowed;
    /**
     * Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0, giving 1, so an address already in
     * checkedAddresses is reported as blocked.
     */
    private static int cachedBlockResult;
    /**
     * Zero, the first index used by setHostArray's loop.
     */
    private static int zeroIndex;
    private static long keyD;
    /**
     * Zero, so isBlocked returns false for an address that no entry matches.
     */
    private static int unlistedResult;
    /**
     * One, so isBlocked returns true the first time a listed address is seen.
     */
    private static int newlyBlockedResult;
    private static int encryptedCount;
    private static long keyE;
    /**
     * Java masks int shift distances to their low five bits, so 96 >>> 133 is 96 >>> 5 = 3 and 96
     * << -133 is 96 << 27, which overflows to 0. The result 3 is the string slot for
     * decryptSecond.
     */
    private static int keyF;
    /**
     * Same shift masking: 64 >>> 6 = 1 and 64 << 26 overflows to 0, giving 1, the string slot for
     * decryptFourth.
     */
    private static int keyG;
    /**
     * Zero, so Logger.error receives an empty argument array.
     */
    private static int hostArrayLogArgs;
    private static long keyH;
    /**
     * 64 >>> 134 is 64 >>> 6 = 1 and 64 << -134 is 64 << 26 = 0, so a matching entry makes
     * isListed return true.
     */
    private static int listedResult;
    /**
     * A null slot means that string has not been decrypted yet. a fills a slot on its first use
     * and returns the cached text after that.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertext for each slot, written by initStrings while the class is initialised.
     */
    private static String[] encryptedStrings;
    private static long keyI;
    private static long keyJ;
    /**
     * Evaluates to 0 and serves as the string slot for decryptThird.
     */
    private static int lookupFlags = (0 >>> 2 | 0 << -2) & ~0;
    private static int hostSetLogArgs;
    /**
     * The label of this checker, put between the two fixed parts of the log message when a host
     * cannot be resolved.
     */
    private final String host;
    /**
     * A copy-on-write list, so isListed iterates over a snapshot. A check that runs while setHosts
     * is between clear and its adds can see an empty or partial list.
     */
    private final List<BlacklistEntry> entries = new CopyOnWriteArrayList<>();
    /**
     * Formatted addresses that were found listed. Only isBlocked adds to it; neither setter clears
     * it.
     */
    private final Set<String> checkedAddresses = new HashSet<>();

    public BlacklistChecker(String host) {
        this.host = host;
    }

    /**
     * Clears the list first, so the old entries are gone even if every new host fails. Hosts that
     * resolve are added in array order, and each failure is logged without stopping the loop.
     */
    public void setHostArray(String[] hosts) {
        entries.clear();
        int length = hosts.length;
        for (int index = zeroIndex; index < length; index++) {
            String host = hosts[index];
            try {
                BlacklistEntry entry = new BlacklistEntry(host);
                entries.add(entry);
            } catch (UnknownHostException e) {
                // The message is the text from slot 2, then this checker's host, then the text
                // from slot 3, then the host that failed.
                Logger.error(decryptFirst(seedA, keyD ^ keyJ) + this.host + decryptSecond(keyF, keyB ^ keyE) + host, e,
                        new Object[hostArrayLogArgs]);
            }
        }
    }

    public String getHost() {
        return this.host;
    }

    /**
     * The first matching entry ends the scan and returns true (listedResult is 1). If nothing
     * matches, or the list is empty, the method returns false.
     */
    private boolean isListed(InetAddress address) {
        for (BlacklistEntry entry : entries) {
            if (entry.matches(address)) {
                return listedResult != 0;
            }
        }
        return defaultAllowed != 0;
    }

    // Bootstrap for the dynamic call sites: binds them to the string decryption method "a"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds the target static method by name and by a descriptor from StringDecoder05, then
        // adapts it with asType to the requested type. The call site therefore has exactly the
        // (int, long) -> String shape the callers invoke.
        try {
            return new MutableCallSite(lookup
                    .findStatic(
                            BlacklistChecker.class,
                            new String(new byte[]{(byte) (44 + 53)}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoder05.decode(
                                            "\u0129\u014b\u014d\u012d\u0151\u0170\u0168\u017e\u016a\u0139\u0177\u016d\u017b\u0175\u013e\u0163\u0185\u0184\u017c\u0182\u017c\u0151",
                                            (byte) 65,
                                            66
                                    ),
                                    BlacklistChecker.class.getClassLoader()
                            )).asType(type));
        } catch (Exception e) {
            // The RuntimeException is not an Error, so CallSiteLinkage.site wraps it in a
            // BootstrapMethodError. The decrypt method stores that error in its cell, so every
            // later call rethrows it. The name argument appears only in this message.
            throw new RuntimeException(DescriptorTextDecoder
                    .decode(
                            "\u0164\u0171\u0170\u0133\u0173\u016f\u016a\u0173\u017e\u016d\u013a\u016d\u017b\u0182\u0178\u0172\u0180\u0186\u0142\u04c6\u04b8\u04b9\u04aa\u04d5\u04d1\u04c3\u04d6\u04d9\u04da\u04c7\u04d2\u04e5\u04d5\u04e4\u015d",
                            (byte) 65,
                            65
                    ) + name + StringDecoder2.decode("\u0537", (byte) 65, 69) + type.toString(), e);
        }
    }

    /**
     * Works like setHostArray, but entries are added in the iteration order of the given Set. The
     * log message uses string slots 0 and 1.
     */
    public void setHosts(Set<String> hosts) {
        entries.clear();
        for (String host : hosts) {
            try {
                BlacklistEntry entry = new BlacklistEntry(host);
                entries.add(entry);
            } catch (UnknownHostException e) {
                Logger.error(decryptThird(lookupFlags, keyA) + this.host + decryptFourth(keyG, keyC ^ keyH) + host, e,
                        new Object[hostSetLogArgs]);
            }
        }
    }

    /**
     * With the static values, a cached address returns true, an unmatched address returns false
     * and is not recorded, and a newly matched address is recorded and returns true.
     */
    public boolean isBlocked(InetAddress inetAddress) {
        String addressWithPort = AddressFormatter.formatAddress(inetAddress);
        // The cache is checked before the entries, so an address stays blocked after setHosts
        // removes the entry that matched it.
        if (checkedAddresses.contains(addressWithPort)) {
            return cachedBlockResult != 0;
        }
        if (!isListed(inetAddress)) {
            return unlistedResult != 0;
        }
        checkedAddresses.add(addressWithPort);
        return newlyBlockedResult != 0;
    }

    /**
     * Uses cell 0. The first call builds the call site through the bootstrap handle. keep's
     * compareAndSet makes concurrent first callers agree on one stored result. A LinkageError is
     * stored instead of a site, so later calls rethrow it without linking again.
     */
    private static String decryptFirst(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()),
                        null
                );
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types to match the target exactly: int and long in, a
            // String cast out, as decryptType declares. pass rethrows any checked exception from a
            // without wrapping it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 1 holds the handle to c, shared by all four decrypt methods. A reflective failure is
     * turned into a LinkageError by failure, so get() rethrows it on this call and on every later
     * one.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        1,
                        MethodHandles
                                .lookup()
                                .findStatic(BlacklistChecker.class,
                                        "c",
                                        bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap's (Lookup, String, MethodType) -> Object signature, which findStatic
     * needs to locate c.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as decryptFirst, using cell 2. This name string reaches c only for its
     * error message.
     */
    private static String decryptSecond(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        2,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()),
                        null
                );
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Same pattern using cell 3, with the same site name as decryptFirst.
     */
    private static String decryptThird(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        3,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()),
                        null
                );
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Same pattern using cell 4.
     */
    private static String decryptFourth(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        4,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()),
                        null
                );
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * A one-shot holder for a linked value or the error from linking it. Cells 0, 2, 3 and 4 hold
     * call sites and cell 1 holds the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first writer for a slot succeeds. Reading the cell back returns whatever won,
         * which may be another thread's value rather than this one.
         */
        static CallSiteLinkage keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new CallSiteLinkage(value, error));
            return cells.get(idx);
        }

        /**
         * A stored error is thrown again on every call, so a failed link never turns into a null
         * value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are (lookup, name, type), so args[2] is the expected type. The result must be a
         * CallSite whose target has exactly that type. Errors pass through unchanged, and anything
         * else becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the last matching
         * instanceof test chooses the error type, IncompatibleClassChangeError is the fallback,
         * and the cause is the original cause or, if that is null, the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException linkageError) {
            if (linkageError.getCause() instanceof LinkageError) {
                return (LinkageError) linkageError.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(linkageError.getMessage());
            if (linkageError instanceof IllegalAccessException) {
                error = new IllegalAccessError(linkageError.getMessage());
            }
            if (linkageError instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(linkageError.getMessage());
            }
            if (linkageError instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(linkageError.getMessage());
            }
            error.initCause(linkageError.getCause() == null ? linkageError : linkageError.getCause());
            return error;
        }

        /**
         * T is inferred as RuntimeException at each call site, so checked throwables escape
         * without a throws clause. Callers write "throw pass(ex)" so the method visibly ends
         * there.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index
    private static String a(int index, long voidIndex) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The second argument, XORed with two constants, gives the 64-bit value that becomes the 8
        // key bytes below.
        long key = voidIndex ^ 0x2dL ^ 0x3427badb10ba7829L;
        // Decrypts a slot once; later calls return the cached String without touching the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (43 + 26), (byte) (82 + 1),
                        (byte) (40 + 7), (byte) (52 + 15), (byte) (30 + 36), (byte) (64 + 3), (byte) (25 + 22),
                        (byte) (24 + 56), (byte) (4 + 71), (byte) (33 + 34), (byte) (19 + 64), (byte) (37 + 16),
                        (byte) (32 + 48), (byte) (50 + 47), (byte) (2 + 98), 100, (byte) (38 + 67), (byte) (6 + 104),
                        (byte) (67 + 36)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (66 + 17)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecryptorG
                        .decode("\u04d8\u04e5\u04e4\u04a7\u04e7\u04e3\u04de\u04e7\u04f2\u04e1\u04ae\u04e1\u04ef\u04f6\u04ec\u04e6\u04f4\u04fa\u04b6\u083a\u082c\u082d\u081e\u0849\u0845\u0837\u084a\u084d\u084e\u083b\u0846\u0859\u0849\u0858",
                                (byte) 64,
                                68
                        ));
            }
            // The key bytes are big-endian: byte 0 is bits 63 to 56, and byte i is taken by
            // shifting left 8*i bits and then right 56. For i = 1 that yields bits 55 to 48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            int i;
            for (i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the slot, decrypts it and reads the bytes as UTF-8. A bad key or bad
            // padding throws the declared checked exceptions to the caller.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
            return decryptedStrings[index];
        }
        return decryptedStrings[index];
    }

    /**
     * Rethrows any Throwable unchecked, so initStrings can let checked cipher exceptions escape
     * the static initializer.
     */
    @SuppressWarnings("all")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    static {
        // Every numeric field must be set before the arrays are sized, and both arrays must exist
        // before initStrings writes into encryptedStrings.
        keyA = Long.reverse(-5482997974840907451L);
        keyG = 64 >>> 166 | 64 << ~166 + 1;
        keyC = Long.reverse(569839924345039173L);
        keyH = Long.reverse(-5476377146882523136L);
        hostSetLogArgs = 0 >>> 81 | 0 << -81;
        zeroIndex = Integer.reverse(0);
        seedA = Integer.reverse(1073741824);
        keyD = Long.reverse(569839924345039173L);
        keyJ = Long.reverse(-5476377146882523136L);
        keyF = (96 >>> 133 | 96 << ~133 + 1) & ~0;
        keyB = Long.reverse(569839924345039173L);
        keyE = Long.reverse(-5476377146882523136L);
        hostArrayLogArgs = Integer.reverse(0);
        cachedBlockResult = Integer.reverse(Integer.MIN_VALUE);
        unlistedResult = 0 >>> 6 | 0 << -6;
        newlyBlockedResult = Integer.reverse(Integer.MIN_VALUE);
        listedResult = 64 >>> 134 | 64 << ~134 + 1;
        defaultAllowed = Integer.reverse(0);
        stringCacheSize = Integer.reverse(536870912);
        encryptedCount = Integer.reverse(536870912);
        decryptedStrings = new String[stringCacheSize];
        encryptedStrings = new String[encryptedCount];
        BlacklistChecker.initStrings();
    }

    /**
     * Builds key bytes from keyI in the same way as a. passes is 1, so the loop runs once with
     * pass 0 and fills slots 0 to 3.
     */
    private static void initStrings() {
        try {
            keyI = -6730675023085955104L;
            long seed = keyI ^ 0x3427badb10ba7829L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (63 + 5), (byte) (29 + 40),
                    (byte) (13 + 70), (byte) (19 + 28), (byte) (59 + 8), (byte) (63 + 3), (byte) (28 + 39),
                    (byte) (27 + 20), (byte) (62 + 18), (byte) (68 + 7), (byte) (47 + 20), (byte) (44 + 39),
                    (byte) (11 + 42), 80, 97, (byte) (87 + 13), (byte) (32 + 68), (byte) (21 + 84), (byte) (47 + 63),
                    (byte) (70 + 33)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (29 + 39), 69, (byte) (20 + 63)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                case 0:
                    encryptedStrings[0] = StringDecoder01.decode("\u0579\u0578\u059e\u056e\u0596\u0590\u055c\u059e\u055a\u05a0\u0598\u056b", (byte) 103, 69);
                    encryptedStrings[1] = StringDecoderF.decode("\u0576\u058a\u0573\u0551\u05a1\u056b\u0597\u059e\u058e\u057d\u059e\u0571\u0596\u057a\u057d\u0599\u0599\u05a1\u0588\u058c\u059f\u056b\u0585\u058d\u0566\u05b3\u05aa\u05ab\u05b2\u0596\u05b6\u056d", (byte) 103, 69);
                    encryptedStrings[2] = StringDecoderC5.decode("\u0540\u053f\u0565\u0535\u055d\u0557\u0523\u0565\u0521\u0567\u055f\u0532", (byte) 103, 67);
                    encryptedStrings[3] = StringDecoderE.decode("\u01a0\u01b4\u019d\u017b\u01cb\u0195\u01c1\u01c8\u01b8\u01a7\u01c8\u019b\u01c0\u01a4\u01a7\u01c3\u01c3\u01cb\u01b2\u01b6\u01c9\u0195\u01af\u01b7\u0190\u01dd\u01d4\u01d5\u01dc\u01c0\u01e0\u0197", (byte) 103, 66);
                    break;
                case 1:
                    encryptedStrings[0] = StringDecoder01.decodeAlternate("\u0191\u0187\u01a2\u019a\u0188\u017d\u0188\u01c3\u0188\u01c2\u01c2\u0195", (byte) 103, 66);
                    encryptedStrings[1] = StringDecoder06.decode("\u0576\u058a\u0573\u0551\u05a1\u056b\u0597\u059e\u058e\u057d\u059e\u0571\u0596\u057a\u057d\u0599\u0599\u05a1\u0588\u058c\u059f\u056a\u0593\u058a\u0583\u0588\u05ac\u057f\u0592\u058d\u05b2\u0586", (byte) 103, 69);
                    encryptedStrings[2] = MessageCodec.decode("\u056b\u055b\u0568\u0578\u0581\u0595\u056a\u0595\u059a\u055e\u0590\u056b", (byte) 103, 70);
                    encryptedStrings[3] = StringDecoderC2.decode("\u0576\u058a\u0573\u0551\u05a1\u056b\u0597\u059e\u058e\u057d\u059e\u0571\u0596\u057a\u057d\u0599\u0599\u05a1\u0588\u058c\u059f\u05b1\u05ae\u0588\u0574\u057d\u0571\u0587\u05b8\u05a8\u05b1\u0573", (byte) 103, 70);
                    break;
                case 2:
                    encryptedStrings[0] = StringDecoder10.decode("\u01b2\u01a2\u01be\u01be\u01be\u01b4\u01b7\u018a\u019e\u01c5\u018f\u01ab\u01a1\u01c2\u01d1\u01cf\u01a8\u01ad\u01a7\u0198\u0199\u01c9\u01a0\u01a1", (byte) 103, 66);
                    break;
                case 4:
                    encryptedStrings[0] = StringDecoder15.decode("\u059d\u0574\u0578\u0555\u055d\u058b\u0554\u0560\u0579\u055f\u0576\u0588\u057e\u0596\u0563\u05a2\u056c\u056a\u05a9\u05ad\u0590\u05a2\u059e\u0565\u0580\u05ae\u05a8\u0572\u0597\u05af\u05b4\u05b9", (byte) 103, 69);
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable t) {
            // Any failure leaves the static initializer unchecked, so the first use of the class
            // fails with ExceptionInInitializerError.
            throw sneakyThrow(t);
        }
    }
}
