/*
 * Registers and unregisters plugin messaging channels on the proxy reached through ProxyAccess,
 * optionally attaching a listener when a channel is opened. Argument checks raise
 * IllegalArgumentException whose messages come from a table of Base64 text that is decrypted with
 * DES/CBC on first use and cached per index. Each message helper reaches the decryptor through a
 * MutableCallSite produced by the bootstrap method c and cached in CallSiteLinkage.cells, so
 * linking happens once per helper. The static initializer must run first, because it sizes both
 * string tables and fills the encrypted one before any message can be produced.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PluginChannelBridge extends AbstractChannelRegistrar<BungeeBootstrap> {

    /**
     * Each exception site passes its helper a site index and the XOR of a key pair, such as
     * keyAlpha ^ keyBeta; a then applies one more XOR before deriving the DES key.
     */
    private static long keyAlpha;
    private static long keyBeta;
    private static int siteIndexA;
    private static int defaultChannelIndex;
    private static long keyGamma;
    private static long keyDelta;
    private static int siteIndexB;
    private static long keyEpsilon;
    private static long keyZeta;
    private static int siteIndexC;
    /**
     * Both tables are indexed by site index: decryptedStrings caches results of a, and
     * encryptedStrings holds the Base64 input for each index.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long desKeySeed;
    private static int decryptedCacheSize;
    private static int encryptedCacheSize;

    static {
        keyGamma = Long.reverse(1037541769794584630L);
        keyDelta = Long.reverse(5044031582654955520L);
        siteIndexB = Integer.reverse(0);
        siteIndexC = 8192 >>> 45 | 8192 << -45;
        keyEpsilon = Long.reverse(1037541769794584630L);
        keyZeta = Long.reverse(5044031582654955520L);
        defaultChannelIndex = Integer.reverse(0);
        siteIndexA = Integer.reverse(1073741824);
        keyAlpha = Long.reverse(1037541769794584630L);
        keyBeta = Long.reverse(5044031582654955520L);
        // The sizes are assigned before the arrays are created, and initStrings runs last because
        // it writes into encryptedStrings; case 0 writes indices 0 to 2, so the table needs at
        // least three slots.
        decryptedCacheSize = Integer.reverse(-1073741824);
        encryptedCacheSize = Integer.reverse(-1073741824);
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedCacheSize];
        initStrings();
    }

    @Override
    public void handleOpen(Object event) {
        // Opening registers the channel with no listener, reusing handleEvent's validation.
        handleEvent(event, null);
    }

    @Override
    public void handleClose(Object event) {
        // Only String channel names are accepted; anything else, including null, fails before the
        // proxy is touched.
        if (!(event instanceof String)) {
            throw new IllegalArgumentException(linkDecrypt0(siteIndexA, keyAlpha ^ keyBeta));
        }
        ProxyAccess.getServer().getProxy().unregisterChannel((String) event);
    }

    @Override
    public void handleEvent(Object event, Object listener) {
        // Both arguments are checked before any registration, so a bad listener or event leaves
        // the proxy unchanged.
        if (listener != null && !(listener instanceof ListenerRegistrar)) {
            throw new IllegalArgumentException(linkDecrypt1(siteIndexB, keyGamma ^ keyDelta) + listener.getClass().getCanonicalName());
        }
        if (!(event instanceof String)) {
            throw new IllegalArgumentException(linkDecrypt2(siteIndexC, keyEpsilon ^ keyZeta));
        }
        ProxyAccess.getServer().getProxy().registerChannel((String) event);
        // The listener is registered only after its channel, and only when one was given.
        if (listener != null) {
            ProxyAccess.registerListener((ResultCallback) listener, new ResultCallback[defaultChannelIndex]);
        }
    }

    // Decrypts and caches the string at the given index; the bootstrap method c looks this method up by name
    private static String a(final int index, long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with a fixed mask before the byte split below; the cache check
        // follows, so a cached index skips all cipher setup.
        key ^= 0x62L ^ 0xb61de949555aff9fL;
        // Concurrent first calls for one index may each decrypt and store; later calls return the
        // stored string.
        if (decryptedStrings[index] != null) return decryptedStrings[index];
        Cipher cipher;
        SecretKeyFactory factory;
        try {
            cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            factory = SecretKeyFactory.getInstance("DES");
        } catch (Exception exception) {
            // A missing DES provider is rethrown unchecked, so callers see only the checked
            // exceptions from key and cipher setup.
            throw new RuntimeException(DescriptorStrings.decode("\u0152\u015f\u015e\u0121\u0161\u015d\u0158\u0161\u016c\u015b\u0128\u015b\u0169\u0170\u0166\u0160\u016e\u0174\u0130\u04b8\u04a3\u04ac\u04bd\u04c2\u04bb\u04c4\u04c1\u04bd\u04c5\u04af\u04c4\u04d7", (byte) 56, 65));
        }
        byte[] keyBytes = new byte[8];
        int byteIndex = 0;
        // Splits the 64-bit key into bytes from most significant to least; a key of
        // 0x0102030405060708 gives 01, 02 up to 08.
        for (; byteIndex < keyBytes.length; byteIndex++) keyBytes[byteIndex] = (byte) (key << byteIndex * 8 >>> 56);
        DESKeySpec keySpec = new DESKeySpec(keyBytes);
        SecretKey secretKey = factory.generateSecret(keySpec);
        IvParameterSpec paramSpec = new IvParameterSpec(new byte[8]);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
        // The entry is Base64-decoded, decrypted, and then read as UTF-8; a null entry for the
        // index fails in the decoder.
        byte[] out = cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index]));
        decryptedStrings[index] = new String(out, StandardCharsets.UTF_8);
        return decryptedStrings[index];
    }

    public PluginChannelBridge(BungeeBootstrap bootstrap) {
        super(bootstrap);
    }

    // Fills the encrypted string table; only the first switch case is reached
    private static void initStrings() {
        try {
            desKeySeed = 7782567775673280112L;
            // This key comes from desKeySeed XORed with the same mask that a applies, and it is
            // split into bytes the same way.
            long stringKey = desKeySeed ^ 0xb61de949555aff9fL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            int i = 0;
            for (; i < keyBytes.length; i++) keyBytes[i] = (byte) (stringKey << i * 8 >>> 56);
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(keySpec);
            IvParameterSpec paramSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        // Each entry comes from a different decoder helper with its own arguments;
                        // the results are the Base64 inputs that a later reads.
                        encryptedStrings[0] = TextDecoder.decode("\u0511\u0527\u053a\u0512\u0537\u04f7\u0541\u0502\u050f\u0530\u0546\u0537\u051e\u0541\u0518\u0540\u054d\u051b\u0520\u0518\u051f\u0529\u0552\u054f\u0528\u0532\u0545\u052d\u0524\u0524\u0553\u053a", (byte) 7, 69);
                        encryptedStrings[1] = ShiftedTextDecoder.decode("\u04f4\u04fd\u04f6\u053a\u053a\u052e\u050b\u052e\u0539\u04fb\u0518\u0514\u0539\u0516\u0548\u052b\u052d\u050d\u052b\u052a\u050e\u051f\u0528\u050e\u051c\u0515\u052e\u0510\u0530\u0549\u0533\u0530\u051b\u0530\u0531\u0553\u0536\u053c\u054b\u0532\u0539\u0563\u0546\u052b", (byte) 7, 69);
                        encryptedStrings[2] = OffsetStringDecoder.decode("\u00be\u00c7\u00c0\u0104\u0104\u00f8\u00d5\u00f8\u0103\u00c5\u00e2\u00de\u0103\u00e0\u0112\u00f5\u00f7\u00d7\u00f5\u00f4\u00d8\u00e9\u00f2\u00d8\u00e6\u00df\u00f8\u00da\u00fa\u0113\u00fd\u00fa\u00e5\u00fa\u00fb\u011d\u0100\u0106\u0115\u00fc\u0103\u012d\u0110\u00f5", (byte) 7, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = CharStringDecoder.decode("\u00db\u00f1\u0104\u00dc\u0101\u00c1\u010b\u00cc\u00d9\u00fa\u0110\u0101\u00e8\u010b\u00e2\u010a\u0117\u00e5\u00ea\u00e2\u00e9\u00f4\u011b\u0105\u0107\u00f7\u011f\u0110\u00f5\u011a\u0122\u00fb", (byte) 7, 66);
                        encryptedStrings[1] = EncodedTextO.decode("\u04f4\u04fd\u04f6\u053a\u053a\u052e\u050b\u052e\u0539\u04fb\u0518\u0514\u0539\u0516\u0548\u052b\u052d\u050d\u052b\u052a\u050e\u051f\u0528\u050e\u051c\u0515\u052e\u0510\u0530\u0549\u0533\u0530\u0544\u0555\u0556\u0533\u0534\u0519\u055a\u0530\u051b\u0564\u0546\u052b", (byte) 7, 69);
                        encryptedStrings[2] = TextDecoder.decodeAlternate("\u04f4\u04fd\u04f6\u053a\u053a\u052e\u050b\u052e\u0539\u04fb\u0518\u0514\u0539\u0516\u0548\u052b\u052d\u050d\u052b\u052a\u050e\u051f\u0528\u050e\u051c\u0515\u052e\u0510\u0530\u0549\u0533\u0530\u052d\u0552\u0551\u0516\u0551\u0551\u0518\u0557\u053e\u051c\u0532\u052b", (byte) 7, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedTextL.decode("\u0531\u0527\u04f5\u04f5\u04f7\u051d\u0535\u0521\u0534\u0546\u051a\u050b", (byte) 7, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = CipherStringsD.decodeAlternate("\u0420\u0425\u0412\u0424\u041e\u0414\u0422\u0408\u0402\u0446\u042b\u0443\u0405\u0425\u044a\u043c\u0409\u0446\u0456\u0434\u0420\u0456\u041d\u041e", (byte) 7, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure escapes unchecked from the static initializer, so class initialization
            // fails and the class cannot be used.
            throw sneakyThrow(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The unchecked cast lets a checked Throwable be thrown without being declared or wrapped;
        // the return type exists only so that callers can write throw.
        throw (T) throwable;
    }

    // Bootstrap for the string call sites: links them to the decryption method a; looked up by name
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Looks up the static method a by a descriptor string and adapts it with asType to the
            // requested type, so the site's target passes the type check in CallSiteLinkage.site.
            MutableCallSite site = new MutableCallSite(caller.findStatic(PluginChannelBridge.class, "a", MethodType.fromMethodDescriptorString(CipherStringsD.decode("\u00b1\u00d3\u00d5\u00b5\u00d9\u00f8\u00f0\u0106\u00f2\u00c1\u00ff\u00f5\u0103\u00fd\u00c6\u00eb\u010d\u010c\u0104\u010a\u0104\u00d9", (byte) 5, 66), PluginChannelBridge.class.getClassLoader())).asType(type));
            return site;
        } catch (Exception exception) {
            // The call-site name and type are used only here, in the failure message.
            throw new RuntimeException(Base64Decoder.decode("\u00ec\u00f9\u00f8\u00bb\u00fb\u00f7\u00f2\u00fb\u0106\u00f5\u00c2\u00f5\u0103\u010a\u0100\u00fa\u0108\u010e\u00ca\u0452\u043d\u0446\u0457\u045c\u0455\u045e\u045b\u0457\u045f\u0449\u045e\u0471\u00e3", (byte) 5, 66) + name + MessageDecoder.decode("\u00c3", (byte) 5, 65) + type.toString(), exception);
        }
    }

    private static String linkDecrypt0(int siteIdx, long key) {
        // Cell 0 holds this helper's call site: the first caller links it, and later callers reuse
        // it, including a stored LinkageError.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) try {
            MethodHandles.Lookup lkup = MethodHandles.lookup();
            MethodHandle mhBsm = bootstrapHandle();
            MethodType mhType = decryptType();
            Object callsite = CallSiteLinkage.site(mhBsm, lkup, "\u3e80", mhType);
            linkage = CallSiteLinkage.keep(0, callsite, null);
        } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(0, null, e);
        }
        try {
            // invokeExact needs exactly the (int, long) to String type from decryptType, which the
            // asType in c provides.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIdx, key);
        } catch (Throwable t) {
            // Checked exceptions from a pass through unchanged by way of pass rather than being
            // wrapped.
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c that all three helpers share; a reflective lookup failure
        // is stored as the matching LinkageError.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) try {
            MethodHandles.Lookup lkup = MethodHandles.lookup();
            MethodHandle mhHandle = lkup.findStatic(PluginChannelBridge.class, "c", bootstrapType());
            linkage = CallSiteLinkage.keep(1, mhHandle, null);
        } catch (ReflectiveOperationException e) {
            linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
        } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(1, null, e);
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches c's parameters and its Object return type, since findStatic needs this exact
        // type.
        Class<?>[] bsmArgs = {MethodHandles.Lookup.class, String.class, MethodType.class};
        Class<?> bsmRetType = Object.class;
        return MethodType.methodType(bsmRetType, bsmArgs);
    }

    private static MethodType decryptType() {
        // Matches a's (int, long) to String type, which every call site must have.
        Class<?>[] cipherArgs = {int.class, long.class};
        Class<?> cipherRetType = String.class;
        return MethodType.methodType(cipherRetType, cipherArgs);
    }

    private static String linkDecrypt1(int siteIdx, long key) {
        // Same lazy linking as linkDecrypt0, but in cell 2.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) try {
            MethodHandles.Lookup lkup = MethodHandles.lookup();
            MethodHandle mhBsm = bootstrapHandle();
            MethodType mhType = decryptType();
            Object callsite = CallSiteLinkage.site(mhBsm, lkup, "\u3e80", mhType);
            linkage = CallSiteLinkage.keep(2, callsite, null);
        } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(2, null, e);
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIdx, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String linkDecrypt2(int siteIdx, long key) {
        // Same lazy linking, in cell 3; only the name passed to c differs, and c uses that name
        // only in error text.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) try {
            MethodHandles.Lookup lkup = MethodHandles.lookup();
            MethodHandle mhBsm = bootstrapHandle();
            MethodType mhType = decryptType();
            Object callsite = CallSiteLinkage.site(mhBsm, lkup, "\u3e83", mhType);
            linkage = CallSiteLinkage.keep(3, callsite, null);
        } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(3, null, e);
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIdx, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking, so a failure is
     * replayed on each later get instead of being retried.
     */
    private static final class CallSiteLinkage {

        final Object value;
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int siteIdx, Object value, LinkageError error) {
            CallSiteLinkage newLinkage = new CallSiteLinkage(value, error);
            // compareAndSet keeps the first stored entry; a racing thread drops its own and
            // returns the winner, so all callers see one linkage per cell.
            cells.compareAndSet(siteIdx, null, newLinkage);
            return cells.get(siteIdx);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle cached, Object... args) {
            Object callSite;
            try {
                // args is (lookup, name, type), so args[2] is the expected MethodType that the
                // site's target is compared against below.
                callSite = cached.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) callSite;
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error err) {
                throw err;
            } catch (Throwable thr) {
                throw new BootstrapMethodError(thr);
            }
            return callSite;
        }

        static Object constant(MethodHandle cached, Object... args) {
            try {
                MethodType bsmType = cached.type();
                // Requires a bootstrap that takes at least two parameters with a Lookup first,
                // then passes its result through identity on the Class in args[2] so it is
                // converted to that type.
                if (bsmType.parameterCount() < 2 || bsmType.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object rawConstant = cached.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(rawConstant);
            } catch (Error err) {
                throw err;
            } catch (Throwable thr) {
                throw new BootstrapMethodError(thr);
            }
        }

        static LinkageError failure(ReflectiveOperationException origin) {
            // A LinkageError already present as the cause is returned as it is; otherwise the
            // reflective exception maps to its matching error, with IncompatibleClassChangeError
            // as the default.
            LinkageError nestedError = origin.getCause() instanceof LinkageError ? (LinkageError) origin.getCause() : null;
            if (nestedError != null) return nestedError;
            LinkageError repackaged = new IncompatibleClassChangeError(origin.getMessage());
            if (origin instanceof IllegalAccessException)
                repackaged = new IllegalAccessError(origin.getMessage());
            if (origin instanceof NoSuchMethodException)
                repackaged = new NoSuchMethodError(origin.getMessage());
            if (origin instanceof NoSuchFieldException)
                repackaged = new NoSuchFieldError(origin.getMessage());
            Throwable foundCause = origin.getCause();
            // The new error's cause is the original cause when one exists, and otherwise the
            // reflective exception itself.
            repackaged.initCause(foundCause == null ? origin : foundCause);
            return repackaged;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        static {
            // Four cells: 0, 2 and 3 hold the three message helpers' call sites, and 1 holds the
            // bootstrap handle.
            cells = new AtomicReferenceArray<>(4);
        }
    }
}
