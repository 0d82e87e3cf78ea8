/*
 * Decides whether an address is blocked by testing it against a list of CIDR ranges, and remembers
 * each host that matched so later checks for it skip the scan. setRules and loadRules replace the
 * list wholesale, logging entries that fail to parse with the prefix and the rule text. Those log
 * texts come from a static table: the static block sets constants and fills the Base64 entries,
 * and each linkedDecrypt helper links a call site, once per cell, to method a. Method a decrypts
 * an entry and caches the plain text by index. The boolean results are static ints compared with
 * zero.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The generated constructor takes only prefix, because rules and blockedHosts are initialized
 * where they are declared.
 */
@RequiredArgsConstructor
public class AntiBotIpFilter {

    private static int bTableSize;
    private static int argCount;
    private static int offsetM;
    private static int indexA = Integer.reverse(0);
    private static long cipherKey;
    /**
     * Plain text per table index, filled lazily by a. A null slot means not yet decrypted.
     */
    private static String[] decryptedCache;
    private static long seedG;
    /**
     * Iteration works on a snapshot, so a check running while rules are replaced never throws
     * ConcurrentModificationException.
     */
    private final List<CidrRange> rules = new CopyOnWriteArrayList<>();
    private static long keyO;
    /**
     * Base64 ciphertext per index, written by initStrings and read by a.
     */
    private static String[] encryptedStrings;
    /**
     * Only isBlocked adds hosts and nothing here removes them, so replacing the rules does not
     * unblock hosts already recorded.
     */
    private final Set<String> blockedHosts = new HashSet<>();
    private static long keyL;
    private static int cacheSize;
    /**
     * Prepended to the failure messages logged for rules that cannot be parsed.
     */
    @Getter
    private final String prefix;
    private static int maskF;
    private static int blockedResult;
    private static int unknownResult;
    private static int startIndex;
    private static int cachedResult;
    private static long keyN;
    private static long keyD;
    private static int ruleMatchResult;
    private static long keyB = Long.reverse(-3191895764297680967L);
    private static int indexE;
    private static long keyK;
    private static int hashJ;
    private static int defaultResult;
    private static int emptyCount;

    // Constants are computed at class load, then the encrypted string table is filled.
    static {
        keyD = Long.reverse(-1152921504606846976L);
        indexE = (4 >>> 2 | 4 << ~2 + 1) & ~0;
        maskF = (-1 >>> 91 | -1 << ~91 + 1) & ~0;
        seedG = Long.reverse(2572711758736553913L);
        emptyCount = Integer.reverse(0);
        startIndex = 0 >>> 57 | 0 << -57;
        hashJ = Integer.reverse(1073741824);
        keyK = Long.reverse(-3191895764297680967L);
        keyL = Long.reverse(-1152921504606846976L);
        offsetM = 6 >>> 161 | 6 << -161;
        keyN = Long.reverse(-3191895764297680967L);
        keyO = Long.reverse(-1152921504606846976L);
        argCount = 0 >>> 73 | 0 << -73;
        cachedResult = (536870912 >>> 61 | 536870912 << -61) & ~0;
        unknownResult = 0 >>> 158 | 0 << ~158 + 1;
        blockedResult = 2097152 >>> 21 | 2097152 << ~21 + 1;
        ruleMatchResult = 16384 >>> 78 | 16384 << -78;
        defaultResult = Integer.reverse(0);
        cacheSize = Integer.reverse(536870912);
        bTableSize = Integer.reverse(536870912);
        // Both tables are allocated before initStrings runs, since it writes into
        // encryptedStrings.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[bTableSize];
        initStrings();
    }

    // Bootstrap for the string call sites: binds them to the decrypt method found by name.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds the static method with the given name and descriptor in this class, adapts it
            // with asType to the type the call site asks for, and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(AntiBotIpFilter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SignatureDecoder.decodeText("",
                    (byte) 13, 67), AntiBotIpFilter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure surfaces as a RuntimeException whose message
            // carries the requested name and type.
            throw new RuntimeException(MessageDecoder8.decodeMessage("",
                    (byte) 13, 70) + name + ErrorTextDecoder.decodeValue("", (byte) 13, 68)
                    + type.toString(), e);
        }
    }

    /**
     * Returns true when the formatted host is already recorded or when one of the current ranges
     * contains the address.
     */
    public boolean isBlocked(InetAddress address) {
        String host = IpUtils.formatAddress(address);
        // A recorded host returns without scanning the ranges, even if the rules have changed
        // since.
        if (blockedHosts.contains(host)) return cachedResult != 0;
        if (!matchesRule(address)) return unknownResult != 0;
        // Recording the host here makes the next check for the same host take the fast path above.
        blockedHosts.add(host);
        return blockedResult != 0;
    }

    /**
     * Returns on the first range that contains the address. An empty rule list falls through to
     * the default result.
     */
    private boolean matchesRule(InetAddress address) {
        for (CidrRange range : rules)
            if (range.contains(address)) return ruleMatchResult != 0;
        return defaultResult != 0;
    }

    public void setRules(Set<String> ruleSet) {
        // Clearing first means rules from earlier calls never survive, and a concurrent check may
        // see only part of the new list.
        rules.clear();
        for (String rule : ruleSet) {
            try {
                CidrRange range = new CidrRange(rule);
                rules.add(range);
            } catch (UnknownHostException e) {
                ConsoleLogger.log(linkedDecrypt2(indexA, keyB ^ keyD) + prefix + linkedDecrypt3(indexE & maskF, seedG) + rule, e, new Object[emptyCount]);
            }
        }
    }

    /**
     * Same replacement as setRules, but reads the rules from an array starting at startIndex.
     */
    public void loadRules(String[] ruleLines) {
        rules.clear();
        for (int i = startIndex; i < ruleLines.length; i++) {
            String rule = ruleLines[i];
            try {
                CidrRange range = new CidrRange(rule);
                rules.add(range);
            } catch (UnknownHostException e) {
                ConsoleLogger.log(linkedDecrypt0(hashJ, keyK ^ keyL) + prefix + linkedDecrypt1(offsetM, keyN ^ keyO) + rule, e, new Object[argCount]);
            }
        }
    }

    private static void initStrings() {
        cipherKey = -7066588593110110773L;
        // The stored constant is XORed with a fixed mask to give the 64-bit key. Method a applies
        // the same mask.
        long key = cipherKey ^ 0x94D679B9EA4D7A5FL;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            // Splits the key into bytes, highest first: for key 0x0102030405060708, byte 0 is
            // 0x01, and for i = 2 the shift left by 16 then right by 56 leaves 0x03.
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            SecretKey sk = skf.generateSecret(new DESKeySpec(keyBytes));
            // An all-zero eight-byte IV is used, matching the one in a.
            cipher.init(Cipher.DECRYPT_MODE, sk, new IvParameterSpec(new byte[8]));

            int i = 0;
            for (int len = 1; i < len; i++) {
                switch (i) {
                    case 0:
                        // Indices 0 to 3 are filled here. Method a reads the same indices when
                        // asked for ids 0 to 3.
                        encryptedStrings[0] = StringDecryptor2.decodeValue("", (byte) 94, 68);
                        encryptedStrings[1] = DecoderThree.decode("", (byte) 94, 65);
                        encryptedStrings[2] = MessageDecoder6.decodeString("", (byte) 94, 66);
                        encryptedStrings[3] = StringDecoder14.decode("", (byte) 94, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecryptor3.decodeString("", (byte) 94, 66);
                        encryptedStrings[1] = StringDecoder14.decodeEntry("", (byte) 94, 69);
                        encryptedStrings[2] = MessageDecoder8.decodeText("", (byte) 94, 67);
                        encryptedStrings[3] = StringDecoderSix.decodeValue("", (byte) 94, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageDecoder1.decodeText("", (byte) 94, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = DecoderSix.decodeEntry("", (byte) 94, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, including checked exceptions, rather than
            // wrapping it.
            throw rethrow(thrown);
        }
    }

    // Looked up by the name "a" from the call-site bootstrap.
    private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Two XORs turn the caller's key into the DES key bytes. The callers pass keys built from
        // the static constants.
        key ^= 0xFL;
        key ^= 0x94D679B9EA4D7A5FL;
        // Once an id is cached, later calls return it directly and ignore the key.
        if (decryptedCache[id] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or the key factory is reported with a message from
                // the table and no cause.
                throw new RuntimeException(StringDecoderNine.decodeEntry("", (byte) 80, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            SecretKey sk = skf.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, sk, new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded first, then decrypted with the single-block DES
            // setup built above.
            byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id]));
            decryptedCache[id] = new String(decrypted, StandardCharsets.UTF_8);
        }
        return decryptedCache[id];
    }

    /**
     * The unchecked cast to T lets callers write throw rethrow(t) for any throwable without
     * declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Uses cell 0. The first call builds a call site through the bootstrap handle and stores it,
     * or stores the LinkageError, so every later call reuses that outcome.
     */
    private static String linkedDecrypt0(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AntiBotIpFilter.decryptType()), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
        }
        try {
            // invokeExact needs the exact (int, long)String shape that decryptType gives, so the
            // key argument must stay a long.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target throws, unwrapped.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle to the bootstrap method shared by all four linkedDecrypt helpers,
     * resolved once.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AntiBotIpFilter.class, "", AntiBotIpFilter.bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
            // Reflection failures are turned into the matching LinkageError so they can be stored
            // and replayed by get.
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linkage as linkedDecrypt0, stored in cell 2.
     */
    private static String linkedDecrypt1(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AntiBotIpFilter.decryptType()), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linkage as linkedDecrypt0, stored in cell 3.
     */
    private static String linkedDecrypt2(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AntiBotIpFilter.decryptType()), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linkage as linkedDecrypt0, stored in cell 4.
     */
    private static String linkedDecrypt3(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", AntiBotIpFilter.decryptType()), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds, per numbered cell, either a linked value or the LinkageError raised while linking it,
     * so linking runs at most once per cell.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer win a race. Reading the cell back makes
            // every thread use that same entry.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored linkage failure is thrown again on every later use of that cell.
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap and checks that it returned a CallSite whose target type equals
         * the requested type, which is arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Errors pass through unchanged. Any other throwable is wrapped in
                // BootstrapMethodError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap whose first parameter is not a Lookup or that takes fewer
                // than two parameters.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // Passing the bootstrap's result through identity for the requested class converts
                // it to that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise the later checks pick the more
            // specific error type, and IncompatibleClassChangeError is the fallback.
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws the given throwable unchecked, like rethrow in the outer class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
