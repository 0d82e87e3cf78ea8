/*
 * Connects BungeeCord proxy events to the plugin's player sessions and verification manager. A
 * player's first server connection starts verification, disconnects drop the session's
 * verification state, and chat is routed through the verification manager, which can cancel it and
 * reply. The log and kick texts used when verification fails are stored as Base64 ciphertext and
 * decrypted lazily through the method handle that `c` links. `CallSiteLinker` caches, per slot,
 * either the linked call site or the linkage error from the first attempt, so the lookup and
 * decryption setup run at most once per slot.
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

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.event.EventHandler;

/**
 * Lombok generates a constructor that takes only the final `plugin` field; the static fields are
 * set in the static initializer.
 */
@RequiredArgsConstructor
public class BungeeEventListener implements PluginListener {

    private static int zeroLength;
    private static int encryptedCount;
    private static long kickKey;
    /**
     * Reversing 0 gives 0, so this selects slot 0, the text logged when verification fails to
     * start.
     */
    private static int stringIndex = Integer.reverse(0);
    private static int decryptedCount;
    private static int cancelFlag;
    private static long cipherKey;

    /**
     * Cache of plaintexts, filled on demand by `a`; a null slot means it has not been decrypted
     * yet.
     */
    private static String[] decryptedStrings;

    private final AntiBotPlugin plugin;

    /**
     * Set to 1 in the static block, selecting slot 1, the text sent when the player is
     * disconnected.
     */
    private static int kickIndex;
    private static int indexMask;
    private static long keyMask;
    private static long keyBase = Long.reverse(-7873122316516411373L);

    /**
     * Base64 ciphertexts, indexed the same way as `decryptedStrings`.
     */
    private static String[] encryptedStrings;

    // Constants are reversed/rotated at class load
    static {
        keyMask = Long.reverse(-3602879701896396800L);
        // A rotation of 0 stays 0, so log calls get an empty argument array.
        zeroLength = (0 >>> 50 | 0 << -50) & ~0;
        // 262144 is 2^18 and Java masks int shift counts to 0–31, so `>>> 210` acts as `>>> 18`,
        // giving 1, while `<< -210` acts as `<< 14` and overflows to 0, so the result is 1.
        kickIndex = (262144 >>> 210 | 262144 << -210) & ~0;
        // Reversing -1 keeps all 32 bits set, so `kickIndex & indexMask` is still `kickIndex`.
        indexMask = Integer.reverse(-1);
        kickKey = Long.reverse(6682511679145031699L);
        // Reversing `Integer.MIN_VALUE` (only the top bit) yields 1, so `onChat` always passes
        // true to `setCancelled`.
        cancelFlag = Integer.reverse(Integer.MIN_VALUE);
        // Shifts are taken mod 32: `512 >>> 8` is 2, and `512 << 24` is 2^33, which overflows to
        // 0, so two cache slots are created.
        decryptedCount = 512 >>> 200 | 512 << -200;
        // Reversing 2^30 moves the bit to position 1, giving 2, which matches the two ciphertext
        // slots.
        encryptedCount = Integer.reverse(1073741824);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // This must run after both arrays exist, because `initStrings` writes into
        // `encryptedStrings`.
        initStrings();
    }

    private static void initStrings() {
        try {
            cipherKey = -4026944436315308727L;
            long key = cipherKey ^ 0x47ede66ee65128feL;
            Cipher desCipher = Cipher.getInstance(new String(new byte[]{(byte) (3 + 65), (byte) (25 + 44), 83,
                    (byte) (15 + 32), (byte) (39 + 28), (byte) (45 + 21), (byte) (24 + 43), (byte) (42 + 5),
                    (byte) (19 + 61), 75, (byte) (50 + 17), (byte) (30 + 53), (byte) (20 + 33), (byte) (43 + 37),
                    (byte) (66 + 31), (byte) (32 + 68), (byte) (72 + 28), (byte) (35 + 70), (byte) (17 + 93),
                    (byte) (61 + 42)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (61 + 7), 69,
                    (byte) (10 + 73)}, StandardCharsets.UTF_8));

            // Splits the 64-bit key big-endian into the 8 bytes that `DESKeySpec` reads; byte j is
            // taken by shifting it to the top and then down by 56 bits.
            byte[] keyV = new byte[8];
            keyV[0] = (byte) ((int) (key >>> 56));
            for (int j = 1; j < 8; ++j) {
                keyV[j] = (byte) ((int) (key << j * 8 >>> 56));
            }

            desCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyV)), new IvParameterSpec(new byte[8]));

            int max = 1;
            for (int i = 0; i < max; i++) {
                switch (i) {
                    case 0:
                        // Slots 0 and 1 receive the ciphertext that `a` later Base64-decodes and
                        // decrypts: slot 0 for the failure log, slot 1 for the kick message.
                        encryptedStrings[0] = StringDecoder22.decode("\u04e7\u04fa\u050a\u051c\u050f\u0516\u04f0\u04de\u0518\u04db\u04fe\u04fa\u0513\u04da\u051d\u0502\u04fd\u0520\u04f7\u0501\u0505\u04f9\u0511\u0503\u050f\u0523\u050a\u050a\u0531\u0519\u050a\u052c\u0505\u052b\u053a\u0535\u0515\u0519\u050d\u050e\u053a\u053a\u0530\u0541\u0538\u0535\u0502\u051a\u0542\u0515\u052c\u050e\u0545\u053f\u052b\u0542\u054d\u050f\u052f\u0534\u0552\u0550\u055a\u0512\u0513\u050e\u0550\u054b\u053f\u053d\u052e\u0531\u052d\u0555\u0541\u0546\u0521\u055f\u051f\u0543\u053b\u051e\u054a\u053b\u053c\u056e\u0535\u0536",
                                (byte) 79, 68);
                        encryptedStrings[1] = CommandStrings.reveal("\u0151\u0192\u0172\u014f\u0165\u0175\u0186\u0178\u0155\u016c\u017f\u019a\u018a\u01a0\u019e\u01a6\u0181\u0161\u01a4\u01a5\u0180\u0199\u017e\u0181\u018b\u01a7\u018d\u018a\u016d\u017f\u017e\u0189\u01a6\u0190\u0199\u0188\u0170\u0173\u01b6\u0193\u0199\u0197\u018b\u019c\u01b0\u0191\u017f\u01b2\u01c6\u0193\u01a4\u01be\u019e\u01ca\u01bf\u01c7\u01c3\u01ca\u01ac\u01be\u0189\u0192\u01a3\u0190\u01cc\u0192\u01c8\u01da\u01bb\u01ce\u01da\u01a7\u01b4\u01cd\u01d3\u01d6\u019f\u01b6\u01ae\u01b4\u01ba\u01c4\u01c7\u01e8\u01a3\u01e9\u01b0\u01b1",
                                (byte) 79, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = ChannelStringsB.unscramble("\u0550\u0563\u0573\u0585\u0578\u057f\u0559\u0547\u0581\u0544\u0567\u0563\u057c\u0543\u0586\u056b\u0566\u0589\u0560\u056a\u056e\u0562\u057a\u056c\u0578\u058c\u0573\u0573\u059a\u0582\u0573\u0595\u056e\u0594\u05a3\u059e\u057e\u0582\u0576\u0577\u05a3\u05a3\u0599\u05aa\u05a1\u059e\u056b\u0583\u05ab\u057e\u0595\u0577\u05ae\u05a8\u0594\u05ab\u05b6\u0578\u0598\u059d\u05bb\u05b9\u05c3\u057b\u057c\u0577\u05b9\u05b4\u05a8\u05a6\u0597\u059a\u0596\u05be\u05ac\u05a0\u058d\u05be\u0590\u05a2\u0594\u05af\u05d5\u0596\u05d1\u05b1\u059e\u059f",
                                (byte) 79, 70);
                        encryptedStrings[1] = ChannelStringsB.decode("\u04d6\u0517\u04f7\u04d4\u04ea\u04fa\u050b\u04fd\u04da\u04f1\u0504\u051f\u050f\u0525\u0523\u052b\u0506\u04e6\u0529\u052a\u0505\u051e\u0503\u0506\u0510\u052c\u0512\u050f\u04f2\u0504\u0503\u050e\u052b\u0515\u051e\u050d\u04f5\u04f8\u053b\u0518\u051e\u051c\u0510\u0521\u0535\u0516\u0504\u0537\u054b\u0518\u0529\u0543\u0523\u054f\u0544\u054c\u0548\u054f\u0531\u0543\u050e\u0517\u0528\u0515\u0551\u0517\u054d\u055f\u0540\u0553\u055f\u052c\u0539\u0552\u0557\u0540\u0562\u0537\u0535\u056a\u0529\u052c\u0535\u054f\u0569\u055a\u0550\u056e\u0533\u052e\u052e\u0552\u054c\u054d\u0567\u0534",
                                (byte) 79, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderB2.unscramble("\u057d\u0582\u0574\u057d\u055f\u055a\u0577\u055c\u0555\u058e\u056e\u0553",
                                (byte) 79, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = ExceptionMessageDecoder.reveal("\u014d\u0186\u0171\u014f\u016b\u0151\u0193\u019e\u019c\u017a\u015d\u018d\u018a\u0176\u0190\u0186\u019d\u019b\u0187\u0192\u01a4\u0199\u0170\u0171",
                                (byte) 79, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Sneaky-throws the original throwable; from a static initializer, any non-Error
            // surfaces as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    // Bootstrap that links a call site to the string decryption method "a"
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Looks up a static method of this class by name and descriptor, then adapts it with
            // `asType` to the requested type so that `createSite`'s type check passes. The `name`
            // argument is used only in the error message.
            return new MutableCallSite(caller.findStatic(BungeeEventListener.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedStringDecoder2.decipher("\u04c1\u04e3\u04e5\u04c5\u04e9\u0508\u0500\u0516\u0502\u04d1\u050f\u0505\u0513\u050d\u04d6\u04fb\u051d\u051c\u0514\u051a\u0514\u04e9",
                    (byte) 76, 67), BungeeEventListener.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(MessageSender.decipher("\u04fc\u0509\u0508\u04cb\u050b\u0507\u0502\u050b\u0516\u0505\u04d2\u0505\u0513\u051a\u0510\u050a\u0518\u051e\u04da\u084f\u0866\u0873\u0855\u0858\u085a\u0870\u087a\u085c\u0874\u04f0",
                    (byte) 76, 67) + name
                    + CipherTextDecoder.decipher("\u04d3", (byte) 76, 67)
                    + type.toString(), exception);
        }
    }

    @EventHandler
    public void onServerSwitch(ServerSwitchEvent event) {
        // In BungeeCord, `getFrom()` is null only on the player's first server connection after
        // login, so verification is considered once per login, not on later server switches.
        if (event.getFrom() == null) {
            ProxiedPlayer player = event.getPlayer();
            PlayerSession session = plugin.getPlayerManager().get(player);
            if (VerificationCheck.shouldVerify(plugin, player, session)) {
                try {
                    plugin.getVerificationManager().start(session);
                } catch (Exception e) {
                    // If starting verification throws, the failure is logged with slot 0's text
                    // and the player is kicked with slot 1's text, so no player stays connected
                    // after a failed start.
                    PluginLogger.error(linkedDecrypt(stringIndex, keyBase ^ keyMask), e,
                            new Object[BungeeEventListener.zeroLength]);
                    session.disconnect(linkedDecryptAlt(kickIndex & indexMask, kickKey));
                }
            }
        }
    }

    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent event) {
        // Runs for every disconnect, whether or not verification was ever started for that
        // session.
        plugin.getVerificationManager().remove(plugin.getPlayerManager().get(event.getPlayer()));
    }

    // Decrypts and caches the string at the given index
    private static String a(int idx, long value) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the DES key from the caller's value with two XOR masks; `idx` must be 0 or 1,
        // because both arrays have length 2.
        long key = value ^ 0x73L ^ 0x47ede66ee65128feL;
        // Only the first call per slot builds a cipher; later calls return the cached plaintext.
        if (decryptedStrings[idx] == null) {

            Cipher desCipher;
            SecretKeyFactory keyFactory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[]{(byte) (67 + 1), (byte) (27 + 42), (byte) (19 + 64),
                        (byte) (5 + 42), (byte) (56 + 11), (byte) (19 + 47), (byte) (66 + 1), (byte) (2 + 45), 80,
                        (byte) (25 + 50), (byte) (28 + 39), (byte) (5 + 78), (byte) (26 + 27), 80, (byte) (26 + 71),
                        (byte) (62 + 38), (byte) (25 + 75), (byte) (96 + 9), (byte) (91 + 19), (byte) (66 + 37)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (68 + 15)},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(ExceptionMessageDecoder.unmask("\u0112\u011F\u011E\u00E1\u0121\u011D\u0118\u0121\u012C\u011B\u00E8\u011B\u0129\u0130\u0126\u0120\u012E\u0134\u00F0\u0465\u047C\u0489\u046B\u046E\u0470\u0486\u0490\u0472\u048A", (byte) 24, 66));
            }

            // Same big-endian byte split as in `initStrings`; a different key gives different
            // bytes here.
            byte[] keyV = new byte[8];
            keyV[0] = (byte) ((int) (key >>> 56));
            for (int i = 1; i < 8; ++i) {
                keyV[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyV);
            // An all-zero 8-byte IV is used, so decryption depends on the key alone.
            desCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            decryptedStrings[idx] = new String(desCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[idx];
    }

    /**
     * BungeeCord runs lower priority numbers first, so -32 lets this handler see chat before
     * handlers at the default priority of 0.
     */
    @EventHandler(priority = -32)
    public void onChat(ChatEvent event) {
        // A message already cancelled by an earlier handler is left alone and not counted by
        // verification.
        if (event.isCancelled()) {
            return;
        }
        Connection sender = event.getSender();
        // Chat from non-player connections is not checked.
        if (sender instanceof ProxiedPlayer) {
            PlayerSession session = plugin.getPlayerManager().get(sender);
            ChatResult result = plugin.getVerificationManager()
                    .handleChat(session, event.getMessage(), event.isCommand());
            // A null result means the verification manager lets the message through unchanged; a
            // non-null result always cancels it, with an optional reply to the sender.
            if (result != null) {
                event.setCancelled(cancelFlag != 0);
                String message = result.getMessage();
                if (message != null) {
                    session.sendMessage(message);
                }
            }
        }
    }

    /**
     * Generic erasure turns the cast into a no-op, so checked exceptions escape without being
     * declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String linkedDecrypt(int idx, long key) {
        // Slot 0 holds this method's call site; a failed link is stored too, so later calls
        // rethrow the same error without retrying.
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(0, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.store(0, null, error);
            }
        }

        try {
            // `invokeExact` needs the static types to match `(int, long)String` exactly; the
            // `(String)` cast and the primitive argument types provide that match.
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrowAsUnchecked(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to the bootstrap method `c`; both `linkedDecrypt` and
        // `linkedDecryptAlt` share it.
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                MethodHandles.Lookup lk = MethodHandles.lookup();
                MethodHandle handle = lk.findStatic(BungeeEventListener.class, "c", bootstrapType());
                linker = CallSiteLinker.store(1, handle, null);
            } catch (ReflectiveOperationException exception) {
                // Reflective failures are turned into linkage errors so they can be cached and
                // rethrown like JVM linkage failures.
                linker = CallSiteLinker.store(1, null, CallSiteLinker.toLinkageError(exception));
            } catch (LinkageError error) {
                linker = CallSiteLinker.store(1, null, error);
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType bootstrapType() {
        // The parameter list must match `c`'s signature exactly, or `findStatic` fails.
        Class<?>[] classes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classes);
    }

    private static MethodType decryptType() {
        // Matches `a(int, long)`, and `createSite` compares the linked target's type against it.
        Class<?>[] classes = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, classes);
    }

    private static String linkedDecryptAlt(int idx, long key) {
        // Slot 2 is a separate call site from slot 0, so each of the two text lookups links on its
        // own.
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.store(2, CallSiteLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.store(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.rethrowAsUnchecked(throwable);
        }
    }

    private static final class CallSiteLinker {
        /**
         * Three slots: 0 and 2 hold call sites, 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker store(int idx, Object value, LinkageError error) {
            // `compareAndSet` keeps only the first stored entry; a thread that loses the race
            // returns the winner's entry, so all callers share one result.
            cells.compareAndSet(idx, null, new CallSiteLinker(value, error));
            return cells.get(idx);
        }

        Object get() {
            // A cached linkage failure is thrown again on every access.
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        static Object createSite(MethodHandle bootstrap, Object... args) {
            try {
                // The arguments are passed to the bootstrap in the order lookup, name, type, so
                // `args[2]` is the expected call-site type.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                // Errors pass through unwrapped; any other throwable becomes a
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException exception) {
            LinkageError linkageError;
            // A cause that is already a LinkageError is reused as it is. Otherwise the default
            // IncompatibleClassChangeError is replaced by the more specific error for each known
            // exception type.
            if (exception.getCause() instanceof LinkageError) {
                linkageError = (LinkageError) exception.getCause();
            } else {
                linkageError = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(exception.getMessage());
                }

                if (exception instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(exception.getMessage());
                }

                if (exception instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(exception.getMessage());
                }

                // Chains the original cause if there is one, otherwise the exception itself, so
                // the stack trace is kept.
                linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
            }

            return linkageError;
        }

        static <T extends Throwable> RuntimeException rethrowAsUnchecked(Throwable exception) throws T {
            throw (T) exception;
        }
    }
}
