/*
 * Implements the proxy-side PacketHandler by building listeners, adapters and schedulers around
 * the shared AbstractBootstrap context and forwarding lifecycle calls (reload, stop, reset,
 * shutdown) to it. Its log texts, statistic keys and the expected plugin author are not held as
 * literals: a static table of Base64 DES ciphertext is filled once during class initialisation,
 * and each use site asks for an entry by index and key. Those requests go through decryptSite0–6,
 * which each link a MutableCallSite on first use via bootstrap, cache it in decryptionCallSites,
 * and invoke it with (int, long) to reach a(), which decrypts and caches the plain text.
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.plugin.PluginDescription;

/**
 * Lombok generates a constructor taking the single final instance field, context, which every
 * instance method either delegates to or passes into the objects it builds.
 */
@RequiredArgsConstructor
final class BungeeBotHandler implements PacketHandler {

    private final AbstractBootstrap context;
    /**
     * Reversing 0xE0000000 leaves only the low three bits set, giving 7: one slot per ciphertext
     * filled in initEncryptedStrings, matching the indices 0–6 used by the decryptSite calls.
     */
    private static final int stringTableSize = Integer.reverse(-536870912);
    private static final int modeFlag = Integer.reverse(0);
    /**
     * Reverses to 0, so getChannelHandler passes false as its last argument.
     */
    private static final int enabledFlag = Integer.reverse(0);
    /**
     * Reverses 0x40000000 to 2; ANDed with maskValue (-1) in isEnabled it stays 2, the table index
     * of the first name-mismatch text.
     */
    private static final int maskBits = Integer.reverse(1073741824);
    private static final int disabledFlag = 0 >>> 88 | 0 << -88;
    /**
     * Reverses the sign bit to 1; isEnabled stores it into base when the author check fails,
     * setting the bit it tests.
     */
    private static final int retryLimit = Integer.reverse(Integer.MIN_VALUE);
    private static final int pageCount = (0 >>> 178 | 0 << -178) & ~0;
    /**
     * Reverses 0xA0000000 to 5, the index of the author-mismatch log text.
     */
    private static final int thresholdValue = Integer.reverse(-1610612736);
    /**
     * Rotating zero by any amount stays 0, so isEnabled starts with its tested low bit clear.
     */
    private static final int stateBits = (0 >>> 251 | 0 << ~251 + 1) & ~0;
    /**
     * Also 7; each index passed to a() must be below this, or the cache lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int decryptedTableSize = Integer.reverse(-536870912);
    private static final int altCode = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Java masks int shift counts to five bits: 2^27 >>> 25 is 4, and 2^27 << 7 overflows to 0, so
     * the value is 4, the index of the expected author string.
     */
    private static final int timeoutMillis = (134217728 >>> 249 | 134217728 << ~249 + 1) & ~0;
    /**
     * Shifting -1 either way and ORing the halves still yields -1, so masking with it keeps every
     * bit.
     */
    private static final int maskValue = (-1 >>> 119 | -1 << -119) & ~0;
    private static final int rangeValue = Integer.reverse(1610612736);
    /**
     * 2^21 >>> 21 is 1 and 2^21 << 11 overflows to 0, so this is 1 and runChecks turns verbose
     * logging on.
     */
    private final static int verboseLogging = (2097152 >>> 245 | 2097152 << -245) & ~0;
    private static final int limitValue = Integer.reverse(-1073741824);
    /**
     * Evaluates to 0, so runChecks passes false for the debug flag.
     */
    private static final int debugEnabled = 0 >>> 94 | 0 << ~94 + 1;
    private static final int flagValue = Integer.reverse(Integer.MIN_VALUE);
    /**
     * These longs are only used as the key argument of the decryptSite calls, alone or XORed in
     * pairs; each result must equal the key its table entry was encrypted under, so altering any
     * one breaks that entry's decryption.
     */
    private static final long hashValueA = Long.reverse(-2609121172169580612L);
    private static final long hashSeed = Long.reverse(-6917529027641081856L);
    private static final long seedLow = Long.reverse(-2609121172169580612L);
    private static final long keyMid = Long.reverse(-6917529027641081856L);
    private static final long seedHigh = Long.reverse(8920093873898889148L);
    private static final long mixValue = Long.reverse(8920093873898889148L);
    private static final long keyTail = Long.reverse(-6917529027641081856L);
    private static final long counterBase = Long.reverse(8920093873898889148L);
    private static final long saltA = Long.reverse(-2609121172169580612L);
    private static final long fingerprint = Long.reverse(-2609121172169580612L);
    private static final long saltB = Long.reverse(-6917529027641081856L);
    /**
     * Written only in initEncryptedStrings, where it seeds the key for the init-time cipher.
     */
    private static long cipherKeyBits;
    /**
     * Plain-text cache indexed like encryptedStrings; a null slot means that entry has not yet
     * been decrypted by a().
     */
    private static String[] decryptedStrings;
    /**
     * Holds Base64 ciphertext, set once during class initialisation and read by a() afterwards.
     */
    private static String[] encryptedStrings;

    static {
            // Static initialisers run in source order, so both arrays exist before
            // initEncryptedStrings writes into them; decryptionCallSites is assigned later in the
            // source, so nothing here may call a decryptSite method.
            decryptedStrings = new String[decryptedTableSize];
            encryptedStrings = new String[stringTableSize];
            initEncryptedStrings();
        }

    @Override
    public Listener2 createScheduler() {
        return new ChatFilterListener(context);
    }

    @Override
    public PacketFramer createListener() {
        return new BungeeChannelHandler(context);
    }

    @Override
    public EncryptedStringHolder getChannelHandler() {
        ProxyServer server = context.getProxyServer();
        // The proxy version is passed for two parameters, and the final flag is always false
        // because enabledFlag is 0.
        return new EncryptedStringHolder(server.getName(), server.getVersion(), server.getVersion(), CipherSettings.current, enabledFlag != 0);
    }

    @Override
    public void reloadConfig() {
        context.reload();
    }

    @Override
    public ProfileSettings[] getCommandArray() {
        return context.getProfileSettings();
    }

    @Override
    public void stopBot() {
        context.stop();
    }

    @Override
    public TaskScheduler getPluginInfo(boolean debugMode) {
        // debugMode is ignored; the scheduler is always built from the context's plugin.
        return new BungeeTaskScheduler(context.getPlugin());
    }

    @Override
    public void close() {
        context.shutdown();
    }

    @Override
    public PlayerRegistry getBotManager() {
        ProxyServer server = context.getProxyServer();
        return new BungeeProxyAdapter(context, server, BungeeCommandSender.create(server, server.getConsole()));
    }

    @Override
    public void runChecks() {
        // With the constants above this is Logger2.init(context, false, true).
        Logger2.init(context, debugEnabled != 0, verboseLogging != 0);
    }

    @Override
    public void broadcastServerList() {
        try {
            Map<String, ServerInfo> map = context.getServers();
            // With no servers registered the statistic is left untouched rather than set to an
            // empty string.
            if (map == null || map.isEmpty()) {
                return;
            }

            // Each entry becomes its key, the separator text at index 6, then the server's socket
            // address.
            List<String> serverInfoList = map.entrySet().stream()
                    .map(entry -> entry.getKey() + decryptSite0(rangeValue, counterBase) + entry.getValue().getSocketAddress())
                    .collect(Collectors.toList());
            StatsProvider statsProvider = context.services.getStats().getProvider();
            // The statistic key comes from index 0 and the join separator from index 1; both are
            // decrypted on first use and cached afterwards.
            statsProvider.set(decryptSite1(disabledFlag, hashSeed ^ hashValueA), String.join(decryptSite2(flagValue, seedLow ^ keyMid), serverInfoList));
        } catch (NoSuchMethodError ignore) {
            // Skipped silently when a required method is missing.
        }
    }

    @Override
    public boolean isEnabled(String projectName) {
        // base ends up with its low bit set only if at least one of the two checks below fails.
        int base = stateBits;

        PluginDescription description = context.getPlugin().getDescription();
        if (!description.getName().equals(projectName)) {
            // The log call receives an empty argument array, since pageCount is 0.
            Logger2.log(decryptSite3(maskBits & maskValue, seedHigh) + description.getName() + decryptSite4(limitValue, mixValue), new Object[pageCount]);
            base = altCode;
        }

        // The plugin's declared author is compared with the decrypted text at index 4.
        if (!description.getAuthor().equals(decryptSite5(timeoutMillis, keyTail ^ saltA))) {
            Logger2.log(decryptSite6(thresholdValue, saltB ^ fingerprint), new Object[modeFlag]);
            base = retryLimit;
        }

        // Both checks pass: base stays 0 and the result is false; a renamed plugin or different
        // author sets base to 1 and the result is true, so true signals a mismatch.
        return (base & 0b00000001) != 0;
    }

    @Override
    public void reset() {
        context.reset();
    }

    @Override
    public Listener2 getSettings() {
        return new PlayerListener2(context, context.getProxyServer());
    }

    /**
     * Runs once from the static block; any failure escapes through rethrowUnchecked and, for
     * non-Error throwables, surfaces as ExceptionInInitializerError, leaving the class unusable.
     */
    private static void initEncryptedStrings() {
        try {
            cipherKeyBits = 4465749182121071579L;
            // Derives the 64-bit value that is then split into the eight DES key bytes.
            long v = cipherKeyBits ^ 0x9020736feaecbc82L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            byte[] ivBytes = new byte[8];
            keyBytes[0] = (byte) (v >>> 56);
            // Splits the long big-endian: shifting left by 8·ix drops the higher bytes and >>> 56
            // keeps the next one, so ix 1 yields bits 55–48.
            for (int ix = 1; ix < 8; ix++) {
                keyBytes[ix] = (byte) ((v << (ix * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(ivBytes));
            // jx is 1, so the loop body runs once, with iy 0.
            for (int iy = 0, jx = 1; iy < jx; iy++) {
                switch (iy) {
                    case 0:
                        // Each slot receives one Base64 ciphertext; slot order must match the
                        // indices passed at the use sites, because a() decrypts by position.
                        encryptedStrings[0] = LookupMessages.decode("", (byte) 93, 68);
                        encryptedStrings[1] = HintStringDecoder.decode("", (byte) 93, 68);
                        encryptedStrings[2] = MethodNameStrings.unscramble("", (byte) 93, 67);
                        encryptedStrings[3] = LookupMessages.restore("", (byte) 93, 70);
                        encryptedStrings[4] = DescriptorDecoder.restore("", (byte) 93, 70);
                        encryptedStrings[5] = ByteStringDecoder.unscramble("", (byte) 93, 67);
                        encryptedStrings[6] = StringDecoder10.decode("", (byte) 93, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderB.unscramble("", (byte) 93, 67);
                        encryptedStrings[1] = MessageStrings.reveal("", (byte) 93, 69);
                        encryptedStrings[2] = MessageDecoder.unmask("", (byte) 93, 66);
                        encryptedStrings[3] = LookupMessages.unmask("", (byte) 93, 66);
                        encryptedStrings[4] = StringDecoder15.reveal("", (byte) 93, 69);
                        encryptedStrings[5] = ArrayDecoder.decode("", (byte) 93, 68);
                        encryptedStrings[6] = StringDecoderG.reveal("", (byte) 93, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder112.decode("", (byte) 93, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = DescriptorDecoder.unmask("", (byte) 93, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // Rethrows the original throwable itself, not a wrapper, so its type and stack trace
            // reach the class initialiser unchanged.
            throw rethrowUnchecked(e);
        }
    }

    // Decrypts and caches a table entry; resolved by name from bootstrap(...).
    private static String a(int dataIndex, long nonce) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Combines the caller's nonce with two fixed values; a wrong nonce yields a wrong DES key,
        // and doFinal then fails with BadPaddingException or returns garbage.
        long finalKey = nonce ^ 5L ^ 0x9020736feaecbc82L;
        // Two threads may both see null and decrypt the same entry; both compute the same text, so
        // the last write is harmless.
        if (decryptedStrings[dataIndex] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A lookup failure is reported as an unchecked exception, since the declared
                // checked list does not cover it.
                throw new RuntimeException(StringDecoderA.unmask("", (byte) 83, 66));
            }

            byte[] keyBytes = new byte[8];
            byte[] ivBytes = new byte[8];
            // Same big-endian byte split as in initEncryptedStrings, here applied to the per-call
            // key.
            keyBytes[0] = (byte) (finalKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((finalKey << (i * 8)) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(ivBytes));
            // Base64-decodes the stored text, decrypts it, and reads the bytes as UTF-8; the
            // result is kept so later calls skip the cipher entirely.
            decryptedStrings[dataIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[dataIndex])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[dataIndex];
    }

    // Bootstrap for the string call sites: links them to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the looked-up handle to the exact type requested by the caller, which
            // CallSiteLinkage.site then verifies against the call site's target.
            return new MutableCallSite(lookup.findStatic(BungeeBotHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(LookupMessages.decode("", (byte) 118, 68),
                            BungeeBotHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message combines two decoded fragments with the requested name and type, which
            // identifies which link failed.
            throw new RuntimeException(BootstrapErrorText.reveal("", (byte) 118, 69) + name
                    + BootstrapErrorDetail.reveal("", (byte) 118, 69) + type.toString(), e);
        }
    }

    /**
     * The unchecked cast to the type variable lets a checked throwable be thrown without being
     * declared; the declared return type is never produced.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
    /**
     * Slot 1 caches the bootstrap method handle; slots 0 and 2–7 cache one call site each for
     * decryptSite0–6.
     */
    private static final AtomicReferenceArray<CallSiteLinkage> decryptionCallSites = new AtomicReferenceArray<>(8);

    /**
     * Links its call site on first use, then reuses it; if linking failed, the stored LinkageError
     * is rethrown on this and every later call instead of retrying.
     */
    private static String decryptSite0(int dataIndex, long keyBits) {
        CallSiteLinkage linkage = decryptionCallSites.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String; site() has
            // already checked this when linking.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(dataIndex, keyBits);
        } catch (Throwable throwable) {
            // pass rethrows the throwable unchanged; writing it after throw lets the compiler
            // treat the method as ending here.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Looks up a static method of bootstrapType() on this class once and stores either the handle
     * or the failure in slot 1, shared by every decryptSite method.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = decryptionCallSites.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(BungeeBotHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflection exceptions are converted to the matching LinkageError so that get()
                // can rethrow them unchecked.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Signature (Lookup, String, MethodType) returning Object, the shape bootstrap uses.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                java.lang.invoke.MethodType.class
        };
        return java.lang.invoke.MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Signature (int, long) returning String, the shape of a() and the type every linked call site
     * must have.
     */
    private static java.lang.invoke.MethodType stringSiteType() {
        Class<?>[] parameterTypes = new Class<?>[]{
                int.class,
                long.class
        };
        return java.lang.invoke.MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same lazy linking as decryptSite0, using slot 2.
     */
    private static String decryptSite1(int dataIndex, long keyBits) {
        CallSiteLinkage linkage = decryptionCallSites.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(dataIndex, keyBits);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    /**
     * Same lazy linking as decryptSite0, using slot 3.
     */
    private static String decryptSite2(int dataIndex, long keyBits) {
        CallSiteLinkage linkage = decryptionCallSites.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(dataIndex, keyBits);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same lazy linking as decryptSite0, using slot 4.
     */
    private static String decryptSite3(int dataIndex, long keyBits) {
        CallSiteLinkage linkage = decryptionCallSites.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(dataIndex, keyBits);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same lazy linking as decryptSite0, using slot 5.
     */
    private static String decryptSite4(int dataIndex, long keyBits) {
        CallSiteLinkage linkage = decryptionCallSites.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(dataIndex, keyBits);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same lazy linking as decryptSite0, using slot 6.
     */
    private static String decryptSite5(int dataIndex, long keyBits) {
        CallSiteLinkage linkage = decryptionCallSites.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(dataIndex, keyBits);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same lazy linking as decryptSite0, using slot 7.
     */
    private static String decryptSite6(int dataIndex, long keyBits) {
        CallSiteLinkage linkage = decryptionCallSites.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(dataIndex, keyBits);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Immutable record of one linking attempt: either the linked value or the LinkageError it
     * raised, never both in the shown callers.
     */
    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object siteOrConstant, LinkageError linkageError) {
            value = siteOrConstant;
            error = linkageError;
        }

        static CallSiteLinkage keep(int slot, Object siteOrConstant, LinkageError linkageError) {
            // compareAndSet makes the first stored attempt win; a thread that loses the race gets
            // the winner's record back, so all threads share one call site per slot.
            decryptionCallSites.compareAndSet(slot, null, new CallSiteLinkage(siteOrConstant, linkageError));
            return decryptionCallSites.get(slot);
        }

        /**
         * A failed link is remembered, not retried: every call rethrows the same error object.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * callerArgs are (lookup, name, type); the bootstrap result must be a CallSite whose
         * target type equals that requested type.
         */
        static Object site(MethodHandle bootstrap, Object... callerArgs) {
            try {
                Object site = bootstrap.invokeWithArguments(callerArgs);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(callerArgs[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, then casts its
         * result to the class in callerArgs[2] through an identity handle, so a wrong type fails
         * as an exception.
         */
        static Object constant(MethodHandle bootstrap, Object... callerArgs) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) callerArgs[2]).invoke(bootstrap.invokeWithArguments(callerArgs));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps reflective failures onto linkage errors: an existing LinkageError cause is returned
         * as is, otherwise the exception type picks the error, with IncompatibleClassChangeError
         * as the default.
         */
        static LinkageError failure(ReflectiveOperationException reflectionError) {
            if (reflectionError.getCause() instanceof LinkageError) {
                return (LinkageError) reflectionError.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectionError.getMessage());
            if (reflectionError instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectionError.getMessage());
            }
            if (reflectionError instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectionError.getMessage());
            }
            if (reflectionError instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectionError.getMessage());
            }
            // The new error's cause is the original cause when there is one, or else the
            // reflective exception itself.
            linkageError.initCause(reflectionError.getCause() == null ? reflectionError : reflectionError.getCause());
            return linkageError;
        }

        /**
         * Never returns normally; the null return only satisfies the compiler so callers can write
         * throw pass(t).
         */
        static RuntimeException pass(Throwable throwable) {
            throwCheckedIfPossible(throwable);
            return null;
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void throwCheckedIfPossible(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
