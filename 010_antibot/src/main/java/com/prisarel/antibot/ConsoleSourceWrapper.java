/*
 * Adapts a Velocity console command source to the MessageSender interface. Messages sent to it run
 * as console commands, permission checks and log output go straight to the console, and the prefix
 * comes from a one-entry table of encrypted text. The static initializer sizes both string tables
 * and fills the encrypted slot before any instance exists. getPrefix decrypts that slot through a
 * method-handle call site built on first use. The call site and its bootstrap handle are kept in
 * two atomic cells, so later calls reuse them or rethrow the same linkage error.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.ProxyServer;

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

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a private constructor over the two final fields, so instances are obtained
 * through create.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class ConsoleSourceWrapper implements MessageSender {

    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    private static long prefixKey;
    private static int commandPrefixChar;
    private static long keySeed;
    private static int decryptedCount;
    private static int encryptedCount;
    private static int commandPrefixLength;
    private static int commandPrefixIndex;
    private static int minCommandLength;
    private static int prefixIndex;
    private static int indexMask;
    private final ProxyServer proxy;
    private final ConsoleCommandSource source;

    static {
        // Each shift pair here is an int rotate-right, since Java uses only the low five bits of a
        // shift count. Here 16 rotated right by 3 gives 2, the minimum message length checked in
        // sendMessage.
        minCommandLength = (16 >>> 67 | 16 << ~67 + 1) & ~0;
        commandPrefixIndex = 0 >>> 198 | 0 << -198;
        commandPrefixChar = 188 >>> 226 | 188 << ~226 + 1;
        // 262144 is 2^18 and is rotated right by 18 (242 & 31), giving 1, so exactly one leading
        // character is removed.
        commandPrefixLength = (262144 >>> 242 | 262144 << ~242 + 1) & ~0;
        prefixIndex = Integer.reverse(0);
        indexMask = Integer.reverse(-1);
        prefixKey = Long.reverse(-9118535657196064231L);
        // Integer.reverse(MIN_VALUE) moves the top bit to bit 0, giving 1. The next line also
        // yields 1 (2^24 rotated right by 24), so each table has a single slot.
        decryptedCount = Integer.reverse(Integer.MIN_VALUE);
        encryptedCount = (16777216 >>> 152 | 16777216 << ~152 + 1) & ~0;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must run after both arrays are allocated, because it writes into encryptedStrings[0].
        initStrings();
    }

    @Override
    public void sendMessage(String message) {
        // strip a leading command prefix before dispatching
        if (message.length() >= minCommandLength && message.charAt(commandPrefixIndex) == commandPrefixChar) message = message.substring(commandPrefixLength);
        // Runs the text as a command issued by the console source without waiting for it to
        // finish.
        proxy.getCommandManager().executeImmediatelyAsync(source, message);
    }

    @Override
    public boolean isEnabled(String permission) {
        return source.hasPermission(permission);
    }

    @Override
    public String getPrefix() {
        // prefixIndex & indexMask is 0 & -1, which is 0, the only valid slot in both tables.
        return decryptViaCallSite(prefixIndex & indexMask, prefixKey);
    }

    @Override
    public <T> T provide() {
        // The cast is unchecked. A caller that picks a type other than the source's own type gets
        // a ClassCastException where it uses the result.
        return (T) source;
    }

    @Override
    public void log(String message) {
        // Legacy formatting codes are turned into a component before the console shows them.
        source.sendMessage(LegacyTextUtils.parseLegacy(message));
    }

    private static void initStrings() {
        try {
            keySeed = -7472007778623672611L;
            // keyLong is built the same way in this method and in a, by XORing a seed with a
            // constant. It is then packed into key bytes below.
            long keyLong = keySeed ^ 0x207c9a5dc419abfeL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (29 + 39), (byte) (58 + 11),
                    (byte) (54 + 29), (byte) (40 + 7), (byte) (10 + 57), (byte) (45 + 21), (byte) (16 + 51),
                    (byte) (44 + 3), (byte) (41 + 39), (byte) (9 + 66), 67, (byte) (75 + 8), (byte) (50 + 3), 80,
                    (byte) (78 + 19), (byte) (42 + 58), (byte) (21 + 79), (byte) (72 + 33), (byte) (67 + 43),
                    (byte) (32 + 71)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (52 + 31)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyLong >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Packs the long big-endian: byte i takes bits 63-8i down to 56-8i, so byte 1 is
                // (keyLong << 8) >>> 56.
                keyBytes[i] = (byte) (keyLong << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int length = 1;
            // length is 1, so only case 0 runs and fills slot 0 with the Base64 text that a later
            // decrypts.
            for (int index = 0; index < length; ++index) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = PrimaryTableDecoder.decode("\u0120\u014a\u0154\u0150\u0154\u014a\u0110\u0119\u0130\u015e\u0142\u0127",
                                (byte) 48, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = SecondaryTableDecoder.decode("\u0535\u0539\u0552\u0551\u0533\u0526\u0562\u0556\u0548\u053e\u053f\u052f\u055a\u0546\u0565\u0526\u0566\u0556\u0529\u0574\u057a\u0568\u053f\u0540",
                                (byte) 48, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = TertiaryTableDecoder.decode("\u0559\u054e\u0542\u0522\u0549\u0564\u0523\u0555\u0565\u0520\u0538\u054c\u0543\u0548\u056a\u0546\u0567\u0566\u0572\u0562\u0557\u0578\u053f\u0540",
                                (byte) 48, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = SpareTableDecoder.decode("\u04b3\u04b3\u047c\u04c1\u048c\u0497\u04b1\u0490\u04b1\u0482\u04a0\u048d",
                                (byte) 48, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, including checked ones, so class
            // initialization fails with it.
            throw rethrow(thrown);
        }
    }

    public static ConsoleSourceWrapper create(ProxyServer server, ConsoleCommandSource source) {
        return new ConsoleSourceWrapper(server, source);
    }

    // Bootstrap method for the string call site; looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String callSiteName, MethodType callSiteType) {
        // Stays null only if the lookup throws, and in that case the catch below throws instead of
        // returning.
        MutableCallSite callSite = null;
        try {
            MethodHandle delegate = lookup.findStatic(ConsoleSourceWrapper.class, "a", MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u0143\u0165\u0167\u0147\u016b\u018a\u0182\u0198\u0184\u0153\u0191\u0187\u0195\u018f\u0158\u017d\u019f\u019e\u0196\u019c\u0196\u016b",
                    (byte) 78, 66), ConsoleSourceWrapper.class.getClassLoader()));
            // asType adapts the handle to a to the requested site type. CallSiteCache.site later
            // checks that the target type equals that type exactly.
            callSite = new MutableCallSite(delegate.asType(callSiteType));
        } catch (Exception e) {
            // The message joins decoded text with the site name and type, keeping the lookup
            // failure as the cause.
            throw new RuntimeException(LinkFailureDecoder.decode("\u0502\u050f\u050e\u04d1\u0511\u050d\u0508\u0511\u051c\u050b\u04d8\u050b\u0519\u0520\u0516\u0510\u051e\u0524\u04e0\u0870\u0872\u0870\u0874\u0871\u086f\u0872\u0879\u086d\u087f\u04f6",
                    (byte) 78, 67) + callSiteName + LinkMessageDecoder.decode("\u0155", (byte) 78, 66) + callSiteType.toString(), e);
        }
        return callSite;
    }

    // Decrypts and caches an entry of the string table; looked up by name from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants, so the key that reaches the cipher differs
        // from the argument passed in.
        long keyLong = key ^ 0x5cL ^ 0x207c9a5dc419abfeL;
        // Decryption happens once per slot, and later calls return the cached string. The index
        // must be below decryptedCount (1), or the array access throws.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (22 + 46), (byte) (32 + 37),
                        (byte) (11 + 72), (byte) (7 + 40), (byte) (38 + 29), (byte) (48 + 18), (byte) (4 + 63),
                        (byte) (40 + 7), (byte) (48 + 32), (byte) (15 + 60), (byte) (19 + 48), (byte) (71 + 12), 53,
                        (byte) (30 + 50), (byte) (14 + 83), 100, (byte) (81 + 19), (byte) (66 + 39), (byte) (86 + 24),
                        (byte) (28 + 75)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (48 + 21), 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherSetupDecoder.decode("\u012e\u013b\u013a\u00fd\u013d\u0139\u0134\u013d\u0148\u0137\u0104\u0137\u0145\u014c\u0142\u013c\u014a\u0150\u010c\u049c\u049e\u049c\u04a0\u049d\u049b\u049e\u04a5\u0499\u04ab",
                        (byte) 38, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyLong >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (keyLong << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted in one doFinal call, and read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic erasure turns the cast into a no-op, so a checked exception escapes undeclared.
        // The return type lets callers write throw rethrow(x).
        throw (T) thrown;
    }

    private static String decryptViaCallSite(int index, long key) {
        // Cell 0 holds the linked call site, or the error from linking it.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives a fresh lookup, a site name and the (int,long)String
                // type, as an invokedynamic site would.
                linked = CallSiteCache.keep(0,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                // Storing the error means every later call rethrows the same LinkageError instead
                // of retrying the link.
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static types to match the target exactly. The int and
            // long arguments and the String cast match siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Any exception from a, checked or not, propagates unwrapped.
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to the bootstrap method c.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(ConsoleSourceWrapper.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError before they
                // are cached.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        // Throws the cached error if the lookup failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Holds each linked value or its linkage error, set once per cell.
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first value into a cell stick. Returning the cell's
            // content makes racing callers all use that winner.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap's result must be a CallSite whose target type equals the requested
                // type (arguments[2]). Otherwise linkage fails.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through as they are, and any other throwable becomes a
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, with a Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap result goes through an identity handle of the requested class,
                // which casts or converts it to that type.
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly. Otherwise the subclass is chosen by
            // exception type, with IncompatibleClassChangeError as the fallback.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            Object result = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                result = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(thrown.getMessage());
            }
            ((Throwable) result)
                    .initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            // The cause is the original cause when there is one, and the reflective exception
            // itself otherwise.
            return (LinkageError) result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same erasure trick as rethrow, used by decryptViaCallSite to pass through failures
            // from the invoked target.
            throw (T) thrown;
        }
    }
}
