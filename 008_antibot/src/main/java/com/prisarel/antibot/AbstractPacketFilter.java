/*
 * Base for a codec that forwards plugin data to players through its handler, and rejects a null
 * message, an empty String message or a null packet with an error text. The error texts are stored
 * as Base64 ciphertext by the static initializer. Each is decrypted with a DES key the first time
 * it is asked for, then cached by index. Each text is reached through its own MutableCallSite,
 * which a bootstrap method builds lazily and a shared four-slot AtomicReferenceArray keeps, so
 * each site, the bootstrap handle and any linkage failure are resolved once. The static
 * initializer must size the string arrays before any text is requested.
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

/**
 * Subclasses supply the plugin handler V, whose server player list trySend searches when no
 * recipient is given.
 */
public abstract class AbstractPacketFilter<V extends BotPlugin<?>> implements MessageCodec {

    static int handledByChild;
    /**
     * Plaintext cache with the same indices as encryptedStrings; a slot stays null until a() fills
     * it.
     */
    static String[] decryptedStrings;
    static long stringKey;
    static int messageIndexMask;
    /**
     * Base64 ciphertexts filled by initStrings and read by a() at the same index.
     */
    static String[] encryptedStrings;
    static int nullArgIndex;
    static long nullArgKey;
    static int encryptedCount;
    static int unhandledResult;
    /**
     * Passed to every sendPluginData call, and it supplies the player list used for broadcast.
     */
    protected final V handler;
    static int decryptedCount;
    static int indexBase;
    /**
     * Integer.reverse(0) is 0, the cache index of the null-message text.
     */
    static int emptyIndex = Integer.reverse(0);
    static int directHandled;
    static long emptyKey = Long.reverse(4256052931039818336L);
    static long messageKey;

    static {
        // reverse(MIN_VALUE) is 1 and reverse(-1) is -1, so trySend asks for the empty-message
        // text at index 1 & -1 = 1.
        indexBase = Integer.reverse(Integer.MIN_VALUE);
        messageIndexMask = Integer.reverse(-1);
        messageKey = Long.reverse(4256052931039818336L);
        // reverse(0x40000000) is 2, the index of the null-packet text.
        nullArgIndex = Integer.reverse(1073741824);
        nullArgKey = Long.reverse(4256052931039818336L);
        // Int shift distances use only their low five bits, so 207 acts as 15 and -207 as 17:
        // 32768 >>> 15 is 1 and 32768 << 17 overflows to 0, making this 1.
        directHandled = 32768 >>> 207 | 32768 << -207;
        // 133 acts as 5 and -133 as 27: 32 >>> 5 is 1 and 32 << 27 overflows to 0, so this is 1,
        // and & ~0 keeps it.
        handledByChild = (32 >>> 133 | 32 << ~133 + 1) & ~0;
        // Both halves are 0, so the unhandled path of trySend returns false.
        unhandledResult = 0 >>> 190 | 0 << ~190 + 1;
        // reverse(0xC0000000) is 3, so both arrays hold the three indices 0 to 2.
        decryptedCount = Integer.reverse(-1073741824);
        encryptedCount = Integer.reverse(-1073741824);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must run after both arrays are allocated, because it writes into encryptedStrings.
        initStrings();
    }
    
    public AbstractPacketFilter(V handler) {
        this.handler = handler;
    }

    @Override
    public boolean trySend(PlayerSender to, Mode3 target, Object message, byte[] packet) {
        // The checks run in this order, so a null message is reported before a null packet. Each
        // error text is built only when its check fails.
        if (message == null) {
            throw new IllegalArgumentException(nullMessageText(emptyIndex, emptyKey));
        }
        // Only a String message is tested for emptiness; other non-null types pass.
        if (message instanceof String && ((String) message).isEmpty()) {
            throw new IllegalArgumentException(emptyMessageText(indexBase & messageIndexMask, messageKey));
        }
        if (packet == null) {
            throw new IllegalArgumentException(nullPacketText(nullArgIndex, nullArgKey));
        }
        // A given recipient receives the packet directly, and the result is true because
        // directHandled is 1.
        if (to != null) {
            to.sendPluginData(handler, target, message, packet);
            return directHandled != 0;
        } else {
            // Without a recipient, only the first verified player in iteration order receives the
            // packet, and the method returns straight away.
            for (PlayerSender player : handler.getServer().getPlayers()) {
                if (player.isVerified()) {
                    player.sendPluginData(handler, target, message, packet);
                    return handledByChild != 0;
                }
            }
        }
        // Reached when no player is verified, including an empty player list; the result is false.
        return unhandledResult != 0;
    }

    /**
     * count is 1, so only case 0 runs, and it writes slots 0 to 2 of encryptedStrings.
     */
    private static void initStrings() {
        try {
            stringKey = 454520355446393061L;
            // The same XOR constant is applied in a() to derive the decryption key.
            long transformedKey = (stringKey ^ 0x23f08f34d21a50bfL);
            Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte) (67 + 1), (byte) (23 + 46), (byte) (54 + 29), (byte) (45 + 2), (byte) (17 + 50), 66, (byte) (26 + 41), (byte) (45 + 2), (byte) (77 + 3), (byte) (45 + 30), 67, (byte) (21 + 62), (byte) (15 + 38), (byte) (8 + 72), (byte) (56 + 41), (byte) (16 + 84), (byte) (3 + 97), (byte) (84 + 21), (byte) (82 + 28), (byte) (77 + 26)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, (byte) (63 + 20)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key big-endian: byte 0 is the top 8 bits, and byte i is read by
            // shifting left 8*i and taking the top 8 bits.
            keyBytes[0] = (byte) (transformedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((transformedKey << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderN.decode("\u0532\u050a\u0532\u0506\u0517\u050f\u0530\u050e\u0541\u0511\u0534\u0542\u051b\u0510\u0534\u0546\u053d\u0503\u0544\u0538\u052c\u054b\u052d\u052e\u054a\u0529\u0512\u052c\u0554\u0511\u0552\u0545", (byte) (75 - 71), 69);
                        encryptedStrings[1] = Decoder2.decode("\u0532\u050a\u0532\u0506\u0517\u050f\u0530\u050e\u0541\u0511\u0534\u0542\u051b\u0510\u0534\u0546\u053d\u0503\u0544\u0538\u052c\u0543\u0538\u0543\u054e\u0511\u0527\u051f\u054e\u052a\u052f\u052d\u0527\u052e\u0535\u052f\u052b\u0517\u054e\u053f\u0531\u053d\u052b\u0528", (byte) (195 - 191), 69);
                        encryptedStrings[2] = MessageDecoderF.decrypt("\u00b9\u00cd\u00f5\u00fb\u00d3\u00c0\u00d5\u0100\u00e9\u00c1\u00c1\u00de\u00d9\u00bf\u00e6\u0107\u0111\u00cf\u00e0\u00e2\u00f0\u00df\u00df\u010f\u00f2\u0115\u00f3\u0112\u00f6\u00f7\u011d\u010e\u00d6\u00ef\u00f7\u0124\u00ff\u00ef\u0112\u00e5\u0103\u0103\u00e1\u00ef", (byte) 4, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = Decoder8.decode("\u0532\u050a\u0532\u0506\u0517\u050f\u0530\u050e\u0541\u0511\u0534\u0542\u051b\u0510\u0534\u0546\u053d\u0503\u0544\u0538\u052c\u053f\u0540\u0506\u0539\u052b\u050a\u0542\u0530\u0547\u0529\u050a\u050b\u0550\u0529\u0553\u0547\u051c\u0511\u055e\u053b\u0563\u0537\u0528", (byte) 4, 70);
                        encryptedStrings[1] = Decoder2.decrypt("\u00f9\u00d1\u00f9\u00cd\u00de\u00d6\u00f7\u00d5\u0108\u00d8\u00fb\u0109\u00e2\u00d7\u00fb\u010d\u0104\u00ca\u010b\u00ff\u00f3\u010a\u00ff\u010a\u0115\u00d8\u00ee\u00e6\u0115\u00f1\u00f6\u00f4\u0111\u00e1\u0101\u010d\u00f4\u00f1\u011c\u00f1\u00da\u00e1\u00fa\u00ef", (byte) 4, 66);
                        encryptedStrings[2] = CountDecoder.decode("\u04f2\u0506\u052e\u0534\u050c\u04f9\u050e\u0539\u0522\u04fa\u04fa\u0517\u0512\u04f8\u051f\u0540\u054a\u0508\u0519\u051b\u0529\u0518\u0518\u0548\u052b\u054e\u052c\u054b\u052f\u0530\u0556\u0547\u0548\u0517\u0559\u050e\u052e\u0556\u0516\u0550\u054f\u053c\u053f\u0528", (byte) 4, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = TextDecoder.decode("\u0526\u0509\u04ed\u0512\u0515\u053c\u053f\u04fe\u051c\u0501\u0522\u0537\u0511\u053a\u053a\u0521\u0500\u0544\u04fd\u0519\u053a\u0526\u0513\u0514", (byte) 4, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = CipherDecoder.decode("\u0415\u0414\u042c\u0419\u0430\u042e\u0438\u043a\u0410\u0422\u0442\u0409", (byte) 4, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable cause) {
            // Any failure, checked ones included, leaves the static initializer unchanged; a
            // non-Error cause surfaces as ExceptionInInitializerError.
            throw rethrow(cause);
        }
    }

    // bootstrap for the message call sites; binds them to the string decryption method "a"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds the static target, adapts it to the requested site type with asType, and wraps
            // it in a MutableCallSite whose target can be replaced later.
            return new MutableCallSite(lookup.findStatic(AbstractPacketFilter.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BitDecoder.decode("\u0532\u0554\u0556\u0536\u055a\u0579\u0571\u0587\u0573\u0542\u0580\u0576\u0584\u057e\u0547\u056c\u058e\u058d\u0585\u058b\u0585\u055a", (byte) 78, 70), AbstractPacketFilter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message carries the requested name and type to help trace which site failed.
            throw new RuntimeException(MessageDecoderF.decode("\u056d\u057a\u0579\u053c\u057c\u0578\u0573\u057c\u0587\u0576\u0543\u0576\u0584\u058b\u0581\u057b\u0589\u058f\u054b\u08b0\u08e5\u08de\u08d8\u08e9\u08c8\u08e8\u08ec\u08ee\u08dc\u08ea\u08eb\u0563", (byte) 78, 70) + name + StringDecoder10.decode("\u0544", (byte) (126 - 48), 70) + type.toString(), e);
        }
    }

    /**
     * The cast to T is erased, so a checked throwable escapes undeclared. The return type lets
     * callers write throw rethrow(...) so the compiler treats that path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Slot 0 holds this text's call site. The first call builds it through the bootstrap; a
     * linkage failure is stored instead and thrown again on every later call.
     */
    private static String nullMessageText(int index, long key) {
        Linkage linked = Linkage.slots.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError fault) {
                linked = Linkage.keep(0, null, fault);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String type, which Linkage.site already
            // checked against the target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Slot 1 caches the handle to bootstrap c, shared by all three text sites; reflective failures
     * are first turned into LinkageErrors by Linkage.failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.slots.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AbstractPacketFilter.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException fault) {
                linked = Linkage.keep(1, null, Linkage.failure(fault));
            } catch (LinkageError fault) {
                linked = Linkage.keep(1, null, fault);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Must match a()'s parameters, because c adapts the target to this type and Linkage.site
     * compares against it.
     */
    private static MethodType siteType() {
        Class<?>[] args = {int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    /**
     * Same pattern as nullMessageText, using slot 2 and its own site name.
     */
    private static String emptyMessageText(int index, long key) {
        Linkage linked = Linkage.slots.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError fault) {
                linked = Linkage.keep(2, null, fault);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Same pattern as nullMessageText, using slot 3.
     */
    private static String nullPacketText(int index, long key) {
        Linkage linked = Linkage.slots.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError fault) {
                linked = Linkage.keep(3, null, fault);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    // strings are decrypted with DES on first use and cached
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 0x39 and with the constant from initStrings to give the
        // DES key material.
        key = (key^0x39^0x23f08f34d21a50bfL);
        // Decrypts only on a cache miss. The index must be 0 to 2, or the array access throws.
        if (decryptedStrings[index] == null) {
            Cipher cipher = null;
            SecretKeyFactory secretKeyFactory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { (byte) (47 + 21), (byte) (54 + 15), (byte) (5 + 78), (byte) (3 + 44), (byte) (42 + 25), (byte) (43 + 23), 67, (byte) (24 + 23), (byte) (58 + 22), (byte) (34 + 41), (byte) (51 + 16), (byte) (47 + 36), (byte) (11 + 42), (byte) (75 + 5), (byte) (3 + 94), (byte) (38 + 62), (byte) (76 + 24), (byte) (90 + 15), 110, (byte) (87 + 16)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, (byte) (51 + 18), (byte) (35 + 48)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Decoder6.unscramble("\u01a8\u01b5\u01b4\u0177\u01b7\u01b3\u01ae\u01b7\u01c2\u01b1\u017e\u01b1\u01bf\u01c6\u01bc\u01b6\u01c4\u01ca\u0186\u04eb\u0520\u0519\u0513\u0524\u0503\u0523\u0527\u0529\u0517\u0525\u0526", (byte) 99, 65));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian split of the 64-bit key into eight bytes as in initStrings.
            keyBytes[0] = (byte)(key>>>(8*7));
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte)((key<<(8*i))>>>(8*7));
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes, decrypts and reads the result as UTF-8. A wrong key or bad padding
            // throws BadPaddingException, which reaches the caller through the call site.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static final class Linkage {

        /**
         * Slot 0 holds the null-message site, 1 the bootstrap handle, 2 the empty-message site and
         * 3 the null-packet site.
         */
        static final AtomicReferenceArray<Linkage> slots = new AtomicReferenceArray<>(4);
        final Object value;
        /**
         * When non-null, resolution failed, value is null, and get throws this error.
         */
        final LinkageError fault;

        Linkage(Object value, LinkageError fault) {
            this.value = value;
            this.fault = fault;
        }

        static Linkage keep(int slot, Object value, LinkageError fault) {
            // compareAndSet keeps only the first entry stored. A losing thread reads back the
            // winner's entry, so all callers share one site or one failure.
            slots.compareAndSet(slot, null, new Linkage(value, fault));
            return slots.get(slot);
        }

        Object get() {
            if (fault != null) {
                throw fault;
            }
            return value;
        }

        /**
         * args are lookup, name and type. The bootstrap must return a CallSite whose target type
         * equals args[2], otherwise ClassCastException or WrongMethodTypeException is raised and
         * then wrapped.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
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
         * Requires a bootstrap whose first parameter is a Lookup and which has at least two
         * parameters. Its result is passed through identity on the class in args[2], which casts
         * it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already present as the cause is returned as is.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it with the
            // error matching the exception type.
            LinkageError fault = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                fault = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                fault = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                fault = new NoSuchFieldError(cause.getMessage());
            }
            // Chains the underlying cause when there is one, otherwise the reflective exception
            // itself.
            fault.initCause(cause.getCause() == null ? cause : cause.getCause());
            return fault;
        }

        /**
         * Same erased-cast rethrow as the outer class, used to pass through failures from
         * invokeExact.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }
    }
}
