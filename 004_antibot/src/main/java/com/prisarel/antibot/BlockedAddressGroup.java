/*
 * Keeps a labelled list of IP ranges built from host strings and decides whether an address is
 * blocked, remembering formatted addresses that once matched so later checks skip the range scan.
 * loadHosts and loadHostArray replace the range list and log each host that fails to resolve, then
 * go on with the rest. Log text comes from textSite0 to textSite3, which each link a call site
 * once through bootstrap; its target is the static method a, which decrypts an entry of
 * encodedTable into packedIntA on first use. The static initializer must size both arrays and run
 * initText before any text lookup, since a reads encodedTable. The answers of isBlocked and
 * matchesAny come from static int flags set there and tested against zero.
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

public class BlockedAddressGroup {

    private static long keyHighA;
    private static int unmatchedResult;
    private static int textIndexC;
    private static String[] packedIntA;
    private static int addedResult;
    private static int seenResult;
    private static int noMatchResult;
    private static int textIndexB;
    private static int cacheSize;
    private static int loopStart;
    private static long keyMaskA;
    private static int matchResult;
    private static long keySeed;
    private static long keyMaskC;
    private static int zeroBits;
    private static long keyHighC;
    private static int tableSize;
    /**
     * Holds formatted addresses that matched a range once; it is a HashSet and is never cleared,
     * so an address cached before a reload keeps getting seenResult even if the new ranges no
     * longer cover it.
     */
    private final Set<String> seenAddresses;
    private static int textIndexD;
    private static long decodedNames;
    /**
     * Copy-on-write, so matchesAny iterates a snapshot while a loader clears and refills the list;
     * each add copies the backing array.
     */
    private final List<IpRange> matchers = new CopyOnWriteArrayList<IpRange>();
    private final String label;
    private static long keyMaskB;
    private static long keyLowB;
    private static long keyMaskD;
    /**
     * Base64 text per index, filled by initText; a decrypts entry index and caches the result in
     * packedIntA at the same index.
     */
    private static String[] encodedTable;

    /**
     * Clears before adding, so an isBlocked call running during the reload can see an empty or
     * partial list; hosts whose IpRange constructor throws UnknownHostException are logged and
     * left out.
     */
    public void loadHosts(Set<String> hosts) {
        matchers.clear();
        for (String host : hosts) {
            try {
                IpRange range = new IpRange(host);
                matchers.add(range);
            } catch (UnknownHostException e) {
                // The message is the text from slot 0, the label, the text from slot 1 and the
                // host; the exception goes to the logger as the cause.
                ConsoleLogger.error(textSite0(zeroBits, keyHighA ^ keyMaskA) + label + textSite1(textIndexB, keyLowB ^ keyMaskB) + host, e);
            }
        }
    }

    // Looked up by name ("a") from the bootstrap method, so the name must stay.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is the key XORed with two constants; keySeed in initText goes through the same
        // second XOR.
        long seed = key ^ 0x2fL ^ 0xf49b0636582cf228L;
        // A null slot means this index has not been decrypted yet; afterwards the cached string is
        // returned without touching the cipher.
        if (packedIntA[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory is turned into an unchecked
                // RuntimeException.
                throw new RuntimeException(ErrorMessageDecoder.unpack("", (byte) 90, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (seed >>> 56));

            // Byte k is the k-th byte of the seed counted from the top: shifting left by k*8 and
            // then right by 56 keeps only that byte, so seed 0x0102030405060708 gives key bytes
            // 01, 02, 03, 04, 05, 06, 07, 08.
            for (int keyByte = 1; keyByte < 8; ++keyByte) {
                keyBytes[keyByte] = (byte) ((int) (seed << (keyByte * 8) >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the eight key bytes are turned into a DES secret key
            // through DESKeySpec.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the table entry, decrypts it and keeps the UTF-8 text so the next
            // call with this index returns it directly.
            packedIntA[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[index])), StandardCharsets.UTF_8);
        }

        return packedIntA[index];
    }

    /**
     * Checks the cache first, then scans the ranges; only a matched address is added, so an
     * unmatched one is scanned again on every call. For example, a matching address returns
     * addedResult on its first call and seenResult on every later call.
     */
    public boolean isBlocked(InetAddress address) {
        String addr = AddressFormatter.formatAddress(address);
        if (seenAddresses.contains(addr)) {
            return seenResult != 0;
        } else if (!matchesAny(address)) {
            // Unmatched addresses are not cached, so a range added by a later reload can still
            // catch them.
            return unmatchedResult != 0;
        } else {
            seenAddresses.add(addr);
            return addedResult != 0;
        }
    }

    /**
     * Resolves a static method of this class by the name built from the byte array and the type
     * parsed from the descriptor text, adapts it to the requested type and wraps it in a
     * MutableCallSite; any failure becomes a RuntimeException naming the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BlockedAddressGroup.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BitDecoder.decode("", (byte) 119, 68), BlockedAddressGroup.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(EncodedStrings13.reveal("", (byte) 119, 65) + name + CaptchaTexts.restore("", (byte) 119, 67) + type.toString(), e);
        }
    }

    public BlockedAddressGroup(String label) {
        seenAddresses = new HashSet<String>();
        this.label = label;
    }

    /**
     * Returns matchResult for the first range that matches; an empty list or no match gives
     * noMatchResult.
     */
    private boolean matchesAny(InetAddress address) {
        for (IpRange range : matchers) {
            if (range.matches(address)) {
                return matchResult != 0;
            }
        }

        return noMatchResult != 0;
    }

    /**
     * Builds a cipher key from keySeed the same way a does, then fills encodedTable. With count
     * set to 1 only case 0 runs, writing indices 0 to 3, so tableSize must be at least 4. Any
     * throwable is rethrown unchanged and fails the class's static initialization.
     */
    private static void initText() {
        try {
            keySeed = 7278676142443086768L;
            long seed = keySeed ^ 0xf49b0636582cf228L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (seed >>> 56));

            for (int keyByte = 1; keyByte < 8; ++keyByte) {
                keyBytes[keyByte] = (byte) ((int) (seed << (keyByte * 8) >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;

            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0:
                        encodedTable[0] = ErrorTextsA.unpack("", (byte) 30, 70);
                        encodedTable[1] = BitDecoder.decode("", (byte) 30, 68);
                        encodedTable[2] = EncodedStrings09.restore("", (byte) 30, 67);
                        encodedTable[3] = CaptchaTexts.expand("", (byte) 30, 69);
                        break;
                    case 1:
                        encodedTable[0] = PathStringC.decode("", (byte) 30, 68);
                        encodedTable[1] = MessageStringDC.restore("", (byte) 30, 67);
                        encodedTable[2] = EncodedStrings06.reveal("", (byte) 30, 65);
                        encodedTable[3] = ErrorTextsA.expand("", (byte) 30, 69);
                        break;
                    case 2:
                        encodedTable[0] = StringDecoderC.decode("", (byte) 30, 68);
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        encodedTable[0] = BootstrapTextsD.expand("", (byte) 30, 69);
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Like loadHosts but takes an array and starts at loopStart, so entries before that index are
     * skipped; a null array fails at the length read.
     */
    public void loadHostArray(String[] hosts) {
        matchers.clear();
        String[] hostArray = hosts;
        int length = hostArray.length;

        for (int index = loopStart; index < length; ++index) {
            String host = hostArray[index];

            try {
                IpRange range = new IpRange(host);
                matchers.add(range);
            } catch (UnknownHostException e) {
                // Same message layout as in loadHosts, but using call-site slots 3 and 4.
                ConsoleLogger.error(textSite2(textIndexC, keyHighC ^ keyMaskC) + label + textSite3(textIndexD, decodedNames ^ keyMaskD) + host, e);
            }
        }
    }

    public String getLabel() {
        return label;
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0: the first call links a call site through bootstrapHandle with an empty name and
     * textType, then stores it. A LinkageError is stored as well, so every later call rethrows
     * that same error. invokeExact needs the target to be exactly (int, long) to String, which
     * site has checked.
     */
    private static String textSite0(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle to the bootstrap method, shared by all four text sites; a reflective
     * lookup failure is converted by failure and stored, so it is thrown again on every use.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(BlockedAddressGroup.class, "", bootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, (Object) null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, (Object) null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap signature (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) to String type that site compares against the linked target and that
     * invokeExact relies on.
     */
    private static MethodType textType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same steps as textSite0, on cell 2.
     */
    private static String textSite1(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same steps as textSite0, on cell 3.
     */
    private static String textSite2(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same steps as textSite0, on cell 4; cells 0 and 2 to 4 hold the text sites and cell 1 the
     * bootstrap handle, which fills all five cells.
     */
    private static String textSite3(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    static {
        zeroBits = Integer.reverse(0);
        keyHighA = Long.reverse(991485214975901862L);
        keyMaskA = Long.reverse(-864691128455135232L);
        textIndexB = 1073741824 >>> 190 | 1073741824 << -190;
        textIndexB &= ~0;
        keyLowB = Long.reverse(991485214975901862L);
        keyMaskB = Long.reverse(-864691128455135232L);
        loopStart = 0 >>> 65 | 0 << ~65 + 1;
        loopStart &= ~0;
        textIndexC = 1073741824 >>> 61 | 1073741824 << -61;
        keyHighC = Long.reverse(991485214975901862L);
        keyMaskC = Long.reverse(-864691128455135232L);
        textIndexD = Integer.reverse(-1073741824);
        decodedNames = Long.reverse(991485214975901862L);
        keyMaskD = Long.reverse(-864691128455135232L);
        // The result flags set here are only ever read as value != 0 in isBlocked and matchesAny.
        seenResult = 262144 >>> 242 | 262144 << -242;
        unmatchedResult = 0 >>> 59 | 0 << -59;
        unmatchedResult &= ~0;
        addedResult = Integer.MIN_VALUE >>> 127 | Integer.MIN_VALUE << ~127 + 1;
        matchResult = Integer.reverse(Integer.MIN_VALUE);
        noMatchResult = 0 >>> 77 | 0 << -77;
        cacheSize = Integer.reverse(536870912);
        tableSize = Integer.reverse(536870912);
        packedIntA = new String[cacheSize];
        encodedTable = new String[tableSize];
        initText();
    }

    // Lazily linked call sites and handles, kept per slot.
    private static final class CallSiteCache {

        /**
         * One cell per slot; an empty cell means the slot has not been linked yet.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer store an entry; reading the cell back makes
         * racing threads use that winner, even if their own link attempt differed.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return (CallSiteCache) cells.get(cell);
        }

        /**
         * Returns the linked object or rethrows the stored linkage error, so a failed link fails
         * the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type in arguments[2]; Errors pass through unchanged and other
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

        /**
         * Accepts only a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters, and passes its result through an identity handle of the class in
         * arguments[2], casting it to that class.
         */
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
         * A LinkageError cause is returned as is; otherwise the default is
         * IncompatibleClassChangeError, replaced in turn by the matching error for
         * IllegalAccessException, NoSuchMethodException or NoSuchFieldException. The new error's
         * cause is the original cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) ((ReflectiveOperationException) thrown).getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(((Throwable) thrown).getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(((Throwable) thrown).getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(((Throwable) thrown).getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(((Throwable) thrown).getMessage());
                }

                ((LinkageError) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Same unchecked-cast trick as rethrow, used to let a Throwable from invokeExact leave the
         * text sites undeclared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }
}
