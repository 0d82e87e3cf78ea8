/*
 * Passes proxy events to the plugin's session and verification managers. Chat goes through
 * handleChat, a disconnect removes the player's verification session, and a player's first server
 * connection starts verification when PipelineHandler reports it is needed. If starting
 * verification throws, the log and player texts are built at runtime: logMessage and kickMessage
 * lazily link a MutableCallSite through the bootstrap c to the static method a. That method
 * decrypts one Base64 entry of encryptedStrings with a DES key derived from its long argument and
 * caches the plaintext by index. The static initializer fills encryptedStrings, and CallSiteCell
 * slots 0 to 2 hold the two call sites and the bootstrap handle.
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
import net.md_5.bungee.event.EventPriority;

public class ProxyEventListener implements PluginListener {

    private static long keyPartA = Long.reverse(6197718189713277222L);
    private static long keyPartB = Long.reverse(4179340454199820288L);
    /**
     * Shift counts are masked to five bits, so this is 8192 >>> 13 | 8192 << 19, which is 1 | 0 =
     * 1; being nonzero, onChat cancels with true.
     */
    private static int cancelChat = (8192 >>> 237 | 8192 << -237) & ~0;
    /**
     * Evaluates to 0, so the logger receives an empty argument array.
     */
    private static int noArgCount = 0 >>> 16 | 0 << -16;
    /**
     * 171 & 31 = 11, so 4096 >>> 11 = 2 and the left shift by 21 overflows to 0; the cache has two
     * slots, one per entry of encryptedStrings.
     */
    private static int cacheSize = (4096 >>> 171 | 4096 << -171) & ~0;
    private static String[] decryptedCache = new String[cacheSize];
    /**
     * Index 0, the entry used for the log text.
     */
    private static int chatSiteSeed = Integer.reverse(0);
    /**
     * 137 & 31 = 9, so 512 >>> 9 = 1 and the left shift by 23 overflows to 0; index 1 is the entry
     * used for the message sent to the player.
     */
    private static int switchSiteSeed = (512 >>> 137 | 512 << -137) & ~0;
    /**
     * Reversing bit 30 moves it to bit 1, giving 2 entries.
     */
    private static int encryptedCount = Integer.reverse(1073741824);
    private static String[] encryptedStrings = new String[encryptedCount];
    /**
     * XORed with chatSiteMask to form the key argument passed with index 0; the key for index 1 is
     * built the same way from keyPartA and keyPartB.
     */
    private static long chatSiteKey = Long.reverse(6197718189713277222L);
    private static long chatSiteMask = Long.reverse(4179340454199820288L);
    /**
     * Assigned in initEncryptedStrings before its key bytes are derived.
     */
    private static long decryptKey;
    private final AntiBotPlugin owner;

    static {
        initEncryptedStrings();
    }

    public ProxyEventListener(AntiBotPlugin owner) {
        this.owner = owner;
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onChat(ChatEvent event) {
        // Chat that another listener has already cancelled is left alone.
        if (event.isCancelled()) {
            return;
        }

        Connection sender = event.getSender();
        // Only player connections have login sessions to check.
        if (!(sender instanceof ProxiedPlayer)) {
            return;
        }

        LoginSession session = owner.getSessionManager().getSession(sender);
        // A null result leaves the event untouched; a non-null one cancels it, and its text, when
        // present, is sent back to the player.
        NullableText nullableText = owner.getVerificationManager().handleChat(session, event.getMessage(), event.isCommand());
        if (nullableText != null) {
            event.setCancelled(cancelChat != 0);
            String text = nullableText.getText();
            if (text != null) {
                session.sendChatMessage(text);
            }
        }
    }

    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent event) {
        // Runs on every disconnect, whether or not the player was being verified.
        owner.getVerificationManager().removeSession(owner.getSessionManager().getSession(event.getPlayer()));
    }

    @EventHandler
    public void onServerSwitch(ServerSwitchEvent event) {
        // A null origin server, as on the first connection after login, is the only case handled.
        if (event.getFrom() == null) {
            ProxiedPlayer player = event.getPlayer();
            LoginSession session = owner.getSessionManager().getSession(player);
            if (PipelineHandler.needsVerification(owner, player, session)) {
                try {
                    owner.getVerificationManager().startVerification(session);
                } catch (Exception e) {
                    // Index 0 with the key pair chatSiteKey and chatSiteMask yields the log text;
                    // the original exception is attached.
                    AppLogger.error(logMessage(chatSiteSeed, chatSiteKey ^ chatSiteMask), e, new Object[noArgCount]);
                    // Index 1 with keyPartA ^ keyPartB yields the text sent to the player without
                    // waiting.
                    session.sendAsync(kickMessage(switchSiteSeed, keyPartA ^ keyPartB));
                }
            }
        }
    }

    // Bootstrap for the string call sites; binds them to the static method "a".
    private static Object c(final MethodHandles.Lookup lookup, final String string, final MethodType methodType) {
        try {
            // The resolved method is adapted with asType to the type the call site asked for, so
            // invokeExact in logMessage and kickMessage must pass exactly (int, long) and take a
            // String.
            return new MutableCallSite(lookup.findStatic(ProxyEventListener.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorTextDecoder.decode("\u0113\u0135\u0137\u0117\u013b\u015a\u0152\u0168\u0154\u0123\u0161\u0157\u0165\u015f\u0128\u014d\u016f\u016e\u0166\u016c\u0166\u013b", (byte)54, 65), ProxyEventListener.class.getClassLoader())).asType(methodType));
        }
        catch (Exception ex) {
            // A failed lookup is rethrown with the requested name and type appended, keeping the
            // original exception as cause.
            throw new RuntimeException(ConfigTextDecoder.decode("\u04ba\u04c7\u04c6\u0489\u04c9\u04c5\u04c0\u04c9\u04d4\u04c3\u0490\u04c3\u04d1\u04d8\u04ce\u04c8\u04d6\u04dc\u0498\u081f\u0811\u081f\u082f\u0827\u080a\u0824\u0822\u0825\u04ad", (byte)54, 67) + string + MessageTextDecoder.decode("\u0125", (byte)54, 66) + methodType.toString(), ex);
        }
    }

    /**
     * The cast to T is erased, so a checked Throwable escapes undeclared; returning
     * RuntimeException lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Runs once from the static initializer; any Throwable is rethrown unchanged, which makes
     * initialization of this class fail.
     */
    private static void initEncryptedStrings() {
        try {
            decryptKey = 7242469704142241898L;
            final long n = decryptKey ^ 0x1F6C284E0B28615BL;
            final Cipher instance = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
            final SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            final byte[] key = new byte[8];
            // Byte i is taken from bits 63-8i down to 56-8i, giving big-endian order; for i = 1, n
            // << 8 >>> 56 yields the second-highest byte.
            key[0] = (byte)(n >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte)(n << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec reads the eight bytes as the DES key.
            instance.init(2, instance2.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            for (int j = 0; j < 1; ++j) {
                switch (j) {
                    case 0: {
                        // Entries 0 and 1 hold Base64 text that a later decodes and decrypts, and
                        // their positions match a's index argument.
                        encryptedStrings[0] = EntryTextDecoder.decode("\u048a\u04ba\u0489\u0492\u048c\u04b3\u0477\u04be\u0499\u04bd\u047f\u0486\u0494\u04bb\u0484\u04a2\u0481\u0482\u04a5\u04c1\u0485\u04ce\u048d\u0484\u04bc\u04c9\u04cf\u0492\u04af\u04c1\u04c3\u0499\u049b\u0498\u04c5\u04ad\u04ad\u04b3\u04ae\u04e0\u049c\u04c2\u04cd\u04a5\u049d\u04da\u04b2\u04dd\u04a7\u04a7\u04ba\u04bb\u04e0\u04ee\u04c9\u04d3\u04bb\u04ec\u04e8\u04e6\u04b5\u04f7\u04fa\u04c7\u04e4\u04d4\u04e6\u04fb\u04de\u04ff\u04d8\u04bd\u04e4\u04fe\u04fd\u04c6\u04d8\u0505\u04f5\u04f3\u04f7\u04c9\u04cd\u04d9\u04fa\u050e\u04d5\u04d6", (byte)47, 67);
                        encryptedStrings[1] = MessageTextDecoder.decodeEntry("\u0498\u0473\u04a5\u047b\u04aa\u04b9\u0481\u049d\u0494\u047a\u04a2\u04bb\u0480\u047f\u04a4\u04ca\u04b4\u049c\u04a4\u0499\u048b\u04ba\u04b9\u04ab\u04d3\u04cc\u04a1\u0492\u0491\u04b9\u04a2\u04cc\u04c5\u04d5\u04b2\u04db\u04d8\u04d7\u04d2\u04b5\u04bc\u04b2\u04b4\u04ce\u04e4\u04b7\u04df\u04aa\u04d4\u04b8\u049f\u04e1\u04e3\u04a7\u04b1\u04ae\u04ef\u04d3\u04d0\u04c6\u04af\u04c0\u04d5\u04d3\u04b2\u04cf\u04f7\u04bc\u04d0\u04be\u04ca\u04de\u0504\u04bf\u04f6\u04e3\u04df\u04d5\u04f9\u04c7\u04dd\u04cc\u050b\u0507\u04df\u04d8\u04d5\u04d6", (byte)47, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = MessageTextDecoder.decodeEntry("\u048a\u04ba\u0489\u0492\u048c\u04b3\u0477\u04be\u0499\u04bd\u047f\u0486\u0494\u04bb\u0484\u04a2\u0481\u0482\u04a5\u04c1\u0485\u04ce\u048d\u0484\u04bc\u04c9\u04cf\u0492\u04af\u04c1\u04c3\u0499\u049b\u0498\u04c5\u04ad\u04ad\u04b3\u04ae\u04e0\u049c\u04c2\u04cd\u04a5\u049d\u04da\u04b2\u04dd\u04a7\u04a7\u04ba\u04bb\u04e0\u04ee\u04c9\u04d3\u04bb\u04ec\u04e8\u04e6\u04b5\u04f7\u04fa\u04c7\u04e4\u04d4\u04e6\u04fb\u04de\u04ff\u04d8\u04bd\u04e4\u04fe\u04fb\u04c5\u04fb\u04c5\u04df\u04c4\u04d8\u050a\u04cc\u04cb\u04ec\u04d8\u04d5\u04d6", (byte)47, 68);
                        encryptedStrings[1] = ListTextDecoder.decode("\u0133\u010e\u0140\u0116\u0145\u0154\u011c\u0138\u012f\u0115\u013d\u0156\u011b\u011a\u013f\u0165\u014f\u0137\u013f\u0134\u0126\u0155\u0154\u0146\u016e\u0167\u013c\u012d\u012c\u0154\u013d\u0167\u0160\u0170\u014d\u0176\u0173\u0172\u016d\u0150\u0157\u014d\u014f\u0169\u017f\u0152\u017a\u0145\u016f\u0153\u013a\u017c\u017e\u0142\u014c\u0149\u018a\u016e\u016b\u0161\u014a\u015b\u0170\u016e\u014d\u016a\u0192\u0157\u016b\u0159\u0165\u0179\u019f\u015a\u0191\u0173\u0160\u0177\u018c\u0172\u0196\u01a3\u0192\u01a6\u01a9\u016b\u0165\u01a6\u0181\u017e\u0169\u01a5\u01a0\u0180\u019e\u0174", (byte)47, 66);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = AlternateTextDecoder.decode("\u0540\u0558\u053b\u0557\u0523\u0521\u0556\u0522\u0541\u0539\u0558\u0559\u0547\u0560\u0567\u0547\u0546\u052f\u0569\u0545\u056a\u0551\u053e\u053f", (byte)47, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = FallbackTextDecoder.decode("\u0484\u04bd\u048b\u0479\u0476\u049e\u04a2\u04c3\u04bb\u049d\u0481\u04ae\u04a7\u047f\u0484\u04bd\u048b\u0494\u04bb\u04a1\u0497\u04c3\u04c6\u048a\u04cc\u049e\u04a1\u04b0\u04b5\u048f\u04c9\u0491", (byte)47, 67);
                        break;
                    }
                }
            }
        }
        catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The key comes only from n2, and n indexes both arrays, so any n other than 0 or 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String a(final int n, final long n2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Only the plaintext is cached, never the key, so the key is rebuilt each time an empty
        // slot is filled.
        final long n3 = n2 ^ 0x5CL ^ 0x1F6C284E0B28615BL;
        // Once slot n is filled, later calls return it whatever n2 they pass, so the first key
        // used for an index decides its text.
        if (decryptedCache[n] == null) {
            final Cipher instance;
            final SecretKeyFactory instance2;
            try {
                instance = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                // Failure to obtain the cipher or key factory is rethrown without the original
                // cause.
                throw new RuntimeException(ErrorTextDecoder.decode("\u0148\u0155\u0154\u0117\u0157\u0153\u014e\u0157\u0162\u0151\u011e\u0151\u015f\u0166\u015c\u0156\u0164\u016a\u0126\u04ad\u049f\u04ad\u04bd\u04b5\u0498\u04b2\u04b0\u04b3", (byte)51, 65));
            }
            final byte[] key = new byte[8];
            key[0] = (byte)(n3 >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte)(n3 << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Base64 decoding happens before doFinal; a wrong key or corrupt entry surfaces as one
            // of the declared checked exceptions, and the slot stays null.
            decryptedCache[n] = new String(instance.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedCache[n];
    }

    /**
     * The call site is built on first use and kept in slot 0; a LinkageError during linking is
     * stored instead and thrown again by get on every later call.
     */
    private static String logMessage(int n, long n2) {
        CallSiteCell value = CallSiteCell.cells.get(0);
        if (value == null) {
            try {
                value = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            }
            catch (LinkageError error) {
                value = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which the String cast and
            // the int and long arguments supply.
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            // Any Throwable from the target, including a's checked exceptions, is rethrown
            // unchanged.
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 1 caches a handle to c; a ReflectiveOperationException is converted by failure into a
     * matching LinkageError, which is stored and thrown on each use.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell value = CallSiteCell.cells.get(1);
        if (value == null) {
            try {
                value = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ProxyEventListener.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                value = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                value = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) value.get();
    }

    /**
     * Matches c's parameters of Lookup, name and type, returning Object.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * The shape every string call site must present, matching a's (int, long) returning String.
     */
    private static MethodType decryptType() {
        final Class<?>[] types = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Same lazy linking as logMessage, cached in slot 2 and sharing the bootstrap handle in slot
     * 1.
     */
    private static String kickMessage(int n, long n2) {
        CallSiteCell value = CallSiteCell.cells.get(2);
        if (value == null) {
            try {
                value = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            }
            catch (LinkageError error) {
                value = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError that linking produced for one slot.
     */
    private static final class CallSiteCell
    {
        /**
         * Three slots: 0 and 2 for the call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<>(3);
        }

        CallSiteCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(final int n, final Object o, final LinkageError d) {
            // compareAndSet lets only the first writer fill a slot; a thread that loses a race
            // drops its cell and returns the stored one, so a slot, failures included, never
            // changes once set.
            CallSiteCell.cells.compareAndSet(n, null, new CallSiteCell(o, d));
            return CallSiteCell.cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The arguments are the lookup, name and requested type; the result must be a CallSite
         * whose target type equals that requested type, and any non-Error throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception type picks the error,
         * each later check overriding the earlier one, and IncompatibleClassChangeError is the
         * default.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError incompatibleClassChangeError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the original cause when one exists, else the exception itself.
            incompatibleClassChangeError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return incompatibleClassChangeError;
        }

        /**
         * Same unchecked rethrow as rethrow, used for failures in the call sites.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
