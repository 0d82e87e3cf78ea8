/*
 * Sets up and tracks player sessions on a BungeeCord proxy. On a player's first server connection
 * it injects a packet handler and attaches the player's handle to the plugin's event bus. On chat
 * it asks the bus to check the message and cancels it on a non-null result, and on disconnect it
 * removes the handle. Error and notice texts are stored as Base64 ciphertexts, decrypted lazily by
 * a() and cached. a() is reached through call sites that bootstrap c() builds and CallSiteCache
 * memoizes per slot, and the static initializer must size the arrays before loadStrings fills the
 * ciphertexts.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.event.EventHandler;

public class AntiBotListener2 implements PluginListener {

    private final AntiBotLauncher plugin;

    private static long keySeed;

    /**
     * Base64 ciphertexts indexed by the same slot number a() receives; filled once by loadStrings.
     */
    private static String[] encryptedStrings;

    private static int encryptedCount;

    private static int secondMask;

    /**
     * Decrypted texts by slot; a null entry means that slot has not been decrypted yet.
     */
    private static String[] stringCache;

    /**
     * Each x >>> n | x << -n expression here rotates x right by n mod 32; rotating 0 gives 0, so
     * the error-log text uses slot 0.
     */
    private static int firstIndex = 0 >>> 224 | 0 << ~224 + 1;

    private static int secondIndex;

    private static long firstKey;

    /**
     * -1 rotated by any count stays -1, so masking an index with it leaves the index unchanged.
     */
    private static int firstMask = -1 >>> 145 | -1 << ~145 + 1;

    private static int cancelFlag;

    private static int cacheSize;

    private static long secondKey;

    static {
        firstKey = Long.reverse(8393877682516486868L);
        // 262144 is 2^18 and 178 mod 32 is 18, so the rotation gives 1: the player notice uses
        // slot 1.
        secondIndex = (262144 >>> 178 | 262144 << ~178 + 1) & ~0;
        secondMask = (-1 >>> 135 | -1 << -135) & ~0;
        secondKey = Long.reverse(8393877682516486868L);
        // 128 rotated right by 7 is 1, so the cancelFlag != 0 test in onChat is true.
        cancelFlag = 128 >>> 7 | 128 << ~7 + 1;
        // 16384 is 2^14 and 77 mod 32 is 13, giving 2, one cache entry per ciphertext.
        cacheSize = 16384 >>> 77 | 16384 << -77;
        // 65536 is 2^16 and 207 mod 32 is 15, which also gives 2.
        encryptedCount = (65536 >>> 207 | 65536 << -207) & ~0;
        // Both arrays must exist before loadStrings runs, since it writes encryptedStrings and
        // later a() reads both arrays by the same index.
        stringCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        loadStrings();
    }

    public AntiBotListener2(AntiBotLauncher plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onServerSwitch(ServerSwitchEvent event) {
        // A null origin server means this is the player's first connection since joining the
        // proxy, so the setup below runs once per session rather than on every server change.
        if (event.getFrom() != null) {
            return;
        }
        ProxiedPlayer proxiedPlayer = event.getPlayer();
        PlayerHandle playerHandle = this.plugin.getListener().getHandle(proxiedPlayer);
        // The handle is attached only when injection reports success; a failed attach is logged
        // and the player is sent a notice command instead of letting the exception escape the
        // event.
        if (PacketSettingsInterceptor.injectHandler(this.plugin, proxiedPlayer, playerHandle)) {
            try {
                this.plugin.getEventBus().attach(playerHandle);
            } catch (Exception e) {
                ErrorLogger.logError(errorLogText(firstIndex & firstMask, firstKey), e);
                playerHandle.sendCommand(playerNoticeText(secondIndex & secondMask, secondKey));
            }
        }
    }

    /**
     * BungeeCord calls lower priorities first, so this check runs before handlers at the normal
     * priority of 0.
     */
    @EventHandler(priority = -32)
    public void onChat(ChatEvent event) {
        if (event.isCancelled()) {
            return;
        }
        Connection sender = event.getSender();
        // Chat events can also come from a server connection; only player senders are checked.
        if (!(sender instanceof ProxiedPlayer)) {
            return;
        }
        PlayerHandle playerHandle = this.plugin.getListener().getHandle(sender);
        ChatCheckResult result = this.plugin.getEventBus().check(playerHandle, event.getMessage(), event.isCommand());
        // A null result lets the message through; any other result cancels it, and its reply, when
        // set, is sent to the player through sendRaw.
        if (result != null) {
            event.setCancelled(cancelFlag != 0);
            String reply = result.getReply();
            if (reply != null) {
                playerHandle.sendRaw(reply);
            }
        }
    }

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        // Counterpart of the attach in onServerSwitch, keyed by the same handle lookup.
        this.plugin.getEventBus().remove(this.plugin.getListener().getHandle(event.getPlayer()));
    }

    // Decrypts and caches the string at the given index; linked by name from the call site bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants to give the 64-bit DES key material;
        // callers pass firstKey or secondKey.
        long k = key ^ 0x3bL ^ 0xd5db989f877fa47fL;
        String[] cache = stringCache;
        // Decryption happens only while the slot is empty; after that the cached string is
        // returned directly.
        if (cache[index] == null) {
            Cipher decipher;
            SecretKeyFactory factory;
            try {
                // Cipher and key-factory names are assembled from byte arrays at call time, and a
                // lookup failure becomes a RuntimeException.
                decipher = Cipher.getInstance(new String(new byte[] {
                        (byte) (11 + 57), (byte) (53 + 16), (byte) (49 + 34), (byte) (42 + 5), 67, (byte) (62 + 4),
                        (byte) (3 + 64), (byte) (19 + 28), (byte) (40 + 40), (byte) (24 + 51), (byte) (12 + 55), 83,
                        (byte) (41 + 12), (byte) (63 + 17), (byte) (42 + 55), (byte) (38 + 62), (byte) (69 + 31),
                        (byte) (81 + 24), (byte) (23 + 87), (byte) (69 + 34)
                }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {
                        68, 69, (byte) (24 + 59)
                }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderE2.decodeText("\u00f8\u0105\u0104\u00c7\u0107\u0103\u00fe\u0107\u0112\u0101\u00ce\u0101\u010f\u0116\u010c\u0106\u0114\u011a\u00d6\u045d\u044f\u045d\u046d\u0465\u0448\u0462\u0460\u0463", (byte) 11, 66));
            }

            // The long is split big-endian: byte i takes bits 63-8i down to 56-8i, so k =
            // 0x0102030405060708 gives bytes 01, 02, and so on to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (k << i * 8 >>> 56);
            }
            decipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Stored text is Base64; the decoded bytes are decrypted and the plaintext is read as
            // UTF-8.
            cache[index] = new String(decipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return cache[index];
    }

    // Bootstrap for the string call sites; looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String invokedName, MethodType invokedType) {
        // Receives the lookup, name and type from CallSiteCache.site, resolves a static method of
        // this class, adapts it to invokedType with asType and wraps it in a MutableCallSite,
        // whose target type site then checks.
        try {
            Class<?> clazz = AntiBotListener2.class;
            String targetName = new String(new byte[] {
                    97
            }, StandardCharsets.UTF_8);
            // The target's descriptor is decoded at call time and resolved with this class's own
            // class loader.
            MethodType targetType = MethodType.fromMethodDescriptorString(StringDecoder2.decodeKey("\u04a6\u04c8\u04ca\u04aa\u04ce\u04ed\u04e5\u04fb\u04e7\u04b6\u04f4\u04ea\u04f8\u04f2\u04bb\u04e0\u0502\u0501\u04f9\u04ff\u04f9\u04ce", (byte) 67, 68), clazz.getClassLoader());
            MethodHandle target = lookup.findStatic(clazz, targetName, targetType);
            return new MutableCallSite(target.asType(invokedType));
        } catch (Exception e) {
            // Any resolution failure is wrapped with the invoked name and type appended to the
            // message.
            throw new RuntimeException(StringDecoderD2.decodeText("\u0168\u0175\u0174\u0137\u0177\u0173\u016e\u0177\u0182\u0171\u013e\u0171\u017f\u0186\u017c\u0176\u0184\u018a\u0146\u04cd\u04bf\u04cd\u04dd\u04d5\u04b8\u04d2\u04d0\u04d3\u015b", (byte) 67, 65) + invokedName
                    + StringDecoderB2.decodeText("\u013f", (byte) 67, 66) + invokedType.toString(), e);
        }
    }

    private static void loadStrings() {
        try {
            // keySeed is XORed with the same constant that a() uses, giving the key bytes built
            // below.
            keySeed = 3122857431803149845L;
            long key = keySeed ^ 0xd5db989f877fa47fL;
            Cipher decipher = Cipher.getInstance(new String(new byte[] {
                    (byte) (4 + 64), (byte) (51 + 18), (byte) (29 + 54), (byte) (38 + 9), (byte) (32 + 35),
                    (byte) (24 + 42), (byte) (58 + 9), (byte) (44 + 3), (byte) (7 + 73), (byte) (18 + 57),
                    (byte) (36 + 31), (byte) (11 + 72), (byte) (39 + 14), (byte) (77 + 3), (byte) (47 + 50),
                    (byte) (12 + 88), 100, (byte) (71 + 34), 110, (byte) (65 + 38)
            }, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {
                    (byte) (8 + 60), 69, 83
            }, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            decipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so the loop body runs only for strIndex 0, whose case fills both slots
            // that a() decrypts.
            int count = 1;
            for (int strIndex = 0; strIndex < count; strIndex++) {
                switch (strIndex) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderC4.decodeText(
                                "\u00d6\u00fa\u00e6\u00c3\u00fe\u00c6\u00c9\u00e0\u010c\u00e4\u00c6\u00db\u010e\u00e3\u00e6\u010e\u00f4\u00f1\u00d0\u0109\u00d4\u00fb\u0112\u00fb\u0109\u010f\u0117\u00ed\u00ec\u0104\u00f9\u011d\u00dd\u00f3\u0122\u00fd\u0123\u0123\u0120\u00f7\u012a\u00e5\u00fd\u0102\u0102\u0114\u0110\u012c\u0106\u012b\u0110\u012a\u0132\u010d\u0115\u0126\u0119\u00f9\u0120\u010a\u0133\u0118\u0132\u011b\u0132\u0140\u0120\u0148\u0132\u0105\u013f\u014d\u0145\u0117\u012f\u0146\u0123\u0124\u0124\u0144\u0115\u0154\u0123\u0157\u012b\u0159\u0120\u0121",
                                (byte) 7, 66);
                        encryptedStrings[1] = TextDecoder.decodeText(
                                "\u00c3\u0103\u00f3\u0104\u00dd\u00c7\u0101\u00c4\u00c4\u0105\u00df\u00e8\u0107\u00ec\u00ee\u00e4\u00ec\u0113\u0107\u010f\u010b\u0114\u00ed\u0114\u010a\u010c\u0115\u00e1\u00dd\u0124\u0111\u00fc\u0116\u00ff\u00f3\u0116\u0106\u0129\u00f7\u0106\u0101\u0129\u0119\u0109\u0101\u010b\u0124\u00ff\u00ed\u0134\u00f8\u00f3\u0115\u0129\u012f\u0118\u013f\u0108\u00fb\u0141\u012e\u0130\u0102\u010e\u0123\u0115\u0133\u0133\u0116\u0102\u0105\u010b\u0144\u0142\u014e\u0108\u0143\u012a\u0134\u014a\u0151\u0134\u0120\u0157\u012b\u0149\u0120\u0121",
                                (byte) 7, 66);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoder2.decodeText(
                                "\u00d6\u00fa\u00e6\u00c3\u00fe\u00c6\u00c9\u00e0\u010c\u00e4\u00c6\u00db\u010e\u00e3\u00e6\u010e\u00f4\u00f1\u00d0\u0109\u00d4\u00fb\u0112\u00fb\u0109\u010f\u0117\u00ed\u00ec\u0104\u00f9\u011d\u00dd\u00f3\u0122\u00fd\u0123\u0123\u0120\u00f7\u012a\u00e5\u00fd\u0102\u0102\u0114\u0110\u012c\u0106\u012b\u0110\u012a\u0132\u010d\u0115\u0126\u0119\u00f9\u0120\u010a\u0133\u0118\u0132\u011b\u0132\u0140\u0120\u0148\u0132\u0105\u013f\u014d\u0145\u0117\u012c\u0129\u011b\u013d\u0144\u0155\u0129\u0153\u010e\u0111\u0126\u0123\u0120\u0121",
                                (byte) 7, 65);
                        encryptedStrings[1] = DescriptorDecoder2.decodeKey(
                                "\u04f9\u0539\u0529\u053a\u0513\u04fd\u0537\u04fa\u04fa\u053b\u0515\u051e\u053d\u0522\u0524\u051a\u0522\u0549\u053d\u0545\u0541\u054a\u0523\u054a\u0540\u0542\u054b\u0517\u0513\u055a\u0547\u0532\u054c\u0535\u0529\u054c\u053c\u055f\u052d\u053c\u0537\u055f\u054f\u053f\u0537\u0541\u055a\u0535\u0523\u056a\u052e\u0529\u054b\u055f\u0565\u054e\u0575\u053e\u0531\u0577\u0564\u0566\u0538\u0544\u0559\u054b\u0569\u0569\u054c\u0538\u053b\u0541\u057a\u0578\u0587\u0539\u0563\u0559\u0576\u056c\u058d\u0563\u0589\u0563\u0588\u0569\u0556\u0557",
                                (byte) 7, 70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoder2.decodeString(
                                "\u00fd\u00f8\u00f9\u00c0\u00c2\u00fb\u00be\u0100\u00c8\u0108\u0106\u00e8\u00de\u00c5\u00fe\u00fd\u00ee\u0110\u010a\u00eb\u011b\u00ed\u00fb\u0118\u010a\u00f4\u011a\u0121\u0120\u00da\u0125\u0125",
                                (byte) 7, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = DescriptorDecoder2.decodeValue(
                                "\u041f\u041a\u043c\u0426\u0423\u03fe\u0434\u0440\u0441\u0414\u042a\u0439\u041b\u0422\u040d\u0441\u041e\u042b\u0448\u0436\u0409\u0430\u041d\u041e",
                                (byte) 7, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure, checked or not, is rethrown as-is, so class initialization fails
            // instead of leaving the ciphertext slots empty.
            throw rethrow(t);
        }
    }

    /**
     * The cast to T is erased at run time, so checked throwables escape without being declared;
     * the RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Slot 0 holds the error-log call site, slot 1 the bootstrap handle and slot 2 the
     * player-notice call site.
     */
    private static final AtomicReferenceArray<CallSiteCache> CALL_SITE_CACHES = new AtomicReferenceArray<>(3);

    private static String errorLogText(int index, long key) {
        CallSiteCache cache = CALL_SITE_CACHES.get(0);
        if (cache == null) {
            try {
                // The first call builds the site from the bootstrap handle, a lookup, a name and
                // decryptType; a BootstrapMethodError from site is a LinkageError, so it is cached
                // and rethrown on later calls instead of relinking.
                cache = CallSiteCache.of(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.of(0, null, e);
            }
        }
        try {
            // invokeExact needs the call's symbolic type to be exactly (int,long)String, so the
            // String cast and the int and long argument types must stay as written.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) { throw CallSiteCache.rethrow(t); }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CALL_SITE_CACHES.get(1);
        if (cache == null) {
            try {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached like any other linkage failure.
                cache = CallSiteCache.of(1, MethodHandles.lookup().findStatic(AntiBotListener2.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cache = CallSiteCache.of(1, null, CallSiteCache.toError(ex));
            } catch (LinkageError e) {
                cache = CallSiteCache.of(1, null, e);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() { return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class }); }

    /**
     * Type of a(), an index and a key returning text; site compares the linked target against it.
     */
    private static MethodType decryptType() { return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class }); }

    private static String playerNoticeText(int index, long key) {
        // Same lazy linking as errorLogText, in slot 2 and with its own call-site name.
        CallSiteCache cache = CALL_SITE_CACHES.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.of(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.of(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) { throw CallSiteCache.rethrow(t); }
    }

    /**
     * Immutable holder for either a linked value or the LinkageError raised while linking it.
     */
    private static final class CallSiteCache {
        final Object value;

        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache of(int slot, Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill the slot, and reading the slot back
            // makes racing threads all use that winner even if their own attempt differed.
            CALL_SITE_CACHES.compareAndSet(slot, null, new CallSiteCache(value, error));
            return CALL_SITE_CACHES.get(slot);
        }

        Object get() {
            if (error != null) {
                // A cached failure is thrown again on every access.
                throw error;
            }
            return value;
        }

        static LinkageError toError(ReflectiveOperationException e) {
            // A LinkageError cause is returned as-is; otherwise the checks below override one
            // another, leaving IncompatibleClassChangeError only for other exception types.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // exception itself.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        static Object constant(MethodHandle factory, Object... args) {
            try {
                // A factory must take a Lookup first and at least two arguments, otherwise a
                // BootstrapMethodError is thrown.
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The factory's result passes through identity for the class in args[2], which
                // casts it to that type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(factory.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object site(MethodHandle factory, Object... args) {
            try {
                // args are the lookup, name and type; a non-CallSite result or a target type that
                // differs from the requested one raises an exception that is wrapped as
                // BootstrapMethodError.
                Object result = factory.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                // Errors pass through unchanged, while every other throwable is wrapped, so
                // callers only have to catch LinkageError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }
    }
}
