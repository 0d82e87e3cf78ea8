/*
 * Connects a Velocity proxy's chat, command, first-server-connect and disconnect events to the
 * antibot services held in the context. Chat lines and player commands go through the chat filter,
 * and are cancelled when it returns a result. Join and quit are passed to the filter, with a
 * shared concurrent player set making sure join runs only once per login. Two messages used when
 * join handling fails come from an encrypted two-entry string table that the static initializer
 * fills. They are decrypted on first use through method-handle call sites that link lazily to the
 * static decrypt method and cache the linked site, or the link error, in a shared cell array.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.proxy.Player;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotEventListener implements VelocityEventRegistrar {

    /**
     * Passed as the seed to the decrypt method when logging a join failure; set in the static
     * block from the same reversed constant as kickMessageKey.
     */
    private static long errorMessageKey;
    /**
     * Set to Integer.reverse(0), which is 0, so onChat passes false as the filter's third
     * argument.
     */
    private static int chatFlag;
    /**
     * Set in the static block to 47, the code of '/', which onCommand puts in front of each
     * command.
     */
    private static int commandPrefix;
    /**
     * Integer.reverse(Integer.MIN_VALUE) moves the sign bit to bit 0 and gives 1, so onCommand
     * passes true as the filter's third argument.
     */
    private static int commandFlag;
    /**
     * Cache of plain strings, one slot per table entry; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Set to Integer.reverse(-1), which is -1, so ANDing an index with it leaves the index
     * unchanged.
     */
    private static int indexMask;
    /**
     * Base64 ciphertexts written by initTables, indexed the same way as decryptedStrings.
     */
    private static String[] encryptedStrings;
    /**
     * Integer.reverse(1073741824) moves bit 30 to bit 1, giving 2, so the cache has two slots.
     */
    private static int decryptedCount;
    /**
     * Source of the session manager and the chat filter for every handler.
     */
    private final AntibotServices context;
    /**
     * Both halves shift zero, so the index is 0, the table slot holding the text logged when join
     * handling fails.
     */
    private static int errorMessageIndex = 0 >>> 212 | 0 << ~212 + 1;
    /**
     * Seed for decrypting the kick message sent when join handling fails.
     */
    private static long kickMessageKey;
    /**
     * Players whose join has already been handled in this login. It is a concurrent key set, so
     * handlers running at the same time can add and remove entries without extra locking.
     */
    private final Set<Player> connectedPlayers = ConcurrentHashMap.newKeySet();
    private static int encryptedCount;
    /**
     * Set at the start of initTables and XORed with a constant to form that method's DES key.
     */
    private static long tableSeed;
    /**
     * Becomes 1 in the static block, the table slot holding the kick message.
     */
    private static int kickMessageIndex;

    static {
        // The order matters: the counts must be set before the arrays are allocated, and the
        // arrays before initTables writes into them.
        errorMessageKey = Long.reverse(-1116034209643103745L);
        kickMessageIndex = Integer.reverse(Integer.MIN_VALUE);
        indexMask = Integer.reverse(-1);
        kickMessageKey = Long.reverse(-1116034209643103745L);
        chatFlag = Integer.reverse(0);
        // A rotate of 6016 by 7. The right shift count 135 masks to 7, and 6016 >>> 7 is 47. The
        // left shift count -135 masks to 25, and 6016 << 25 loses every set bit, giving 0. So the
        // result is 47 | 0 = 47, and & ~0 keeps it.
        commandPrefix = (6016 >>> 135 | 6016 << ~135 + 1) & ~0;
        commandFlag = Integer.reverse(Integer.MIN_VALUE);
        decryptedCount = Integer.reverse(1073741824);
        encryptedCount = Integer.reverse(1073741824);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initTables();
    }

    /**
     * Stores the shared services; the handlers take all per-player state from them.
     */
    public AntiBotEventListener(AntibotServices context) {
        this.context = context;
    }

    @Subscribe
    public void onChat(PlayerChatEvent event) {
        // Skips messages that an earlier listener has already denied, so the filter never sees
        // them.
        if (!event.getResult().isAllowed()) return;

        PlayerSession session = context.getSessionManager().getSession(event.getPlayer());
        // A non-null result from the filter means the message must be blocked; its optional text
        // is sent back to the sender.
        ChatResult chatResult = context.getChatFilter().check(session, event.getMessage(), chatFlag != 0);
        if (chatResult != null) {
            event.setResult(PlayerChatEvent.ChatResult.denied());
            String message = chatResult.getMessage();
            if (message != null) {
                session.sendMessage(message);
            }
        }
    }

    @Subscribe
    public void onCommand(CommandExecuteEvent event) {
        // Like onChat, this leaves alone commands another listener has already denied.
        if (!event.getResult().isAllowed()) return;

        CommandSource commandSource = event.getCommandSource();
        // Console and other non-player sources are never filtered.
        if (!(commandSource instanceof Player)) return;

        PlayerSession session = context.getSessionManager().getSession(commandSource);
        // Prepends the '/' from commandPrefix, so the filter gets the command with its slash and
        // can treat it apart from plain chat. The flag passed here is true, while onChat passes
        // false.
        ChatResult chatResult = context.getChatFilter().check(session, (char) commandPrefix + event.getCommand(), commandFlag != 0);
        if (chatResult != null) {
            event.setResult(CommandExecuteEvent.CommandResult.denied());
            String message = chatResult.getMessage();
            if (message != null) {
                session.sendMessage(message);
            }
        }
    }

    @Subscribe
    public void onServerPostConnect(ServerPostConnectEvent event) {
        // A null previous server means this is the player's first backend connection since logging
        // in to the proxy. Later server switches are ignored.
        if (event.getPreviousServer() != null) return;

        Player player = event.getPlayer();
        // add returns false if the player is already in the set, which stops handleJoin from
        // running twice in one login.
        if (connectedPlayers.add(player)) {
            try {
                context.getChatFilter().handleJoin(context.getSessionManager().getSession(player));
            } catch (Exception e) {
                // On any join failure the error is logged with table entry 0, and the player is
                // kicked with entry 1, read at index kickMessageIndex & indexMask = 1 & -1 = 1.
                ConsoleLogger.error(decryptSiteA(errorMessageIndex, errorMessageKey), e);
                player.disconnect(ChatText.deserialize3(decryptSiteB(kickMessageIndex & indexMask, kickMessageKey)));
            }
        }
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        // Removing the player lets the next login run handleJoin again. handleQuit runs even if
        // join was never handled for this player.
        connectedPlayers.remove(player);
        context.getChatFilter().handleQuit(context.getSessionManager().getSession(player));
    }

    /**
     * Holds the result of linking one call site, either a value or a LinkageError. cells has one
     * slot each for decryptSiteA, bootstrapHandle and decryptSiteB.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null means the first cell stored wins when threads race. Each
            // caller then gets the stored cell, so all threads use one linked site or one cached
            // error.
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored link error is thrown again on every call, instead of the code retrying the
            // link.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle handle,
            MethodHandles.Lookup lookup,
            String name,
            MethodType type) {
            try {
                // Calls the bootstrap handle the way the JVM would for an invokedynamic site: with
                // the lookup, the name and the expected type.
                Object object = handle.invokeWithArguments(lookup, name, type);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) object;
                // The site's target must have exactly the requested type, because callers use
                // invokeExact on it.
                if (!site.getTarget().type().equals(type)) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle handle,
            MethodHandles.Lookup lookup,
            String name,
            Class<?> type) {
            try {
                // The handle must take a Lookup first and at least one more argument, or the call
                // on the next line would not match its shape.
                if (handle.type().parameterCount() < 2
                    || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap's result through identity(type) converts it to the
                // requested class, and fails if it is not of that type.
                return MethodHandles.identity(type)
                    .invoke(handle.invokeWithArguments(lookup, name, type));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError that is already the cause is returned unchanged. Otherwise the later
            // checks override the earlier default, so the most specific matching error subclass is
            // used.
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Throws any Throwable, checked or not, without declaring it, because the generic cast
            // is unchecked. The RuntimeException return type lets callers write "throw pass(t)".
            throw (T) throwable;
        }
    }

    private static void initTables() {
        try {
            // The seed XORed with the constant gives a 64-bit key. Its bytes, most significant
            // first, become the DESKeySpec material.
            tableSeed = -27144170977050300L;
            long key = tableSeed ^ 0x8cbd461ffcd11df5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{ (byte) (60 + 8), (byte) (15 + 54), (byte) (50 + 33), (byte) (25 + 22), (byte) (19 + 48), (byte) (53 + 13), (byte) 67, (byte) (22 + 25), (byte) (72 + 8), (byte) (16 + 59), (byte) (42 + 25), (byte) 83, (byte) (14 + 39), (byte) (12 + 68), (byte) (62 + 35), (byte) (2 + 98), (byte) (49 + 51), (byte) (50 + 55), (byte) (52 + 58), (byte) (87 + 16) }, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{ 68, 69, (byte) (15 + 68) }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            // Shifting left by i * 8 and then right by 56 takes byte i of the key, counting from
            // the most significant.
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte)(key << i * 8 >>> 56);
            java.security.spec.KeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey desKey = factory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is a fixed eight-byte array.
            cipher.init(2, desKey, iv);
            // With length 1 the loop runs only for i = 0, which fills both slots of
            // encryptedStrings.
            int length = 1;
            for (int i = 0; i < length; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = EncodedStrings13.decode("\u0553\u056f\u0553\u057b\u055b\u057a\u0568\u055d\u0564\u0547\u056b\u054a\u057b\u0576\u0559\u058e\u0543\u055f\u0571\u056f\u057e\u054e\u054e\u0557\u0550\u058e\u0583\u057d\u054f\u0592\u0595\u0552\u058c\u055b\u056d\u0556\u0581\u05a4\u059b\u0579\u0581\u058a\u0597\u055e\u059f\u058c\u059e\u0562\u0563\u05a6\u056c\u05a2\u05b2\u0588\u05b4\u05b9\u0579\u05aa\u058e\u059b\u057d\u059c\u057e\u0593\u059a\u057b\u0597\u05b2\u059c\u0584\u0590\u05bd\u05a1\u05a8\u05ba\u05a4\u05c6\u05bb\u05ae\u05a1\u0590\u059c\u05ae\u05ca\u05a2\u059e\u059b\u059c", (byte) 76, 70);
                        encryptedStrings[1] = PathStringC.decode("\u018a\u0190\u015b\u0153\u014f\u0184\u0171\u0163\u016e\u018d\u015a\u019a\u018a\u0170\u0170\u017f\u017e\u0169\u0160\u0177\u016c\u0173\u0178\u0187\u0196\u0171\u0179\u019b\u01ad\u017c\u017b\u017d\u01a9\u01aa\u0168\u0187\u01b1\u01b4\u018c\u0180\u01b4\u0174\u0199\u0195\u01bb\u0195\u019c\u0191\u0191\u019c\u0182\u01a2\u01c2\u01af\u018e\u01b1\u019f\u01c7\u01a9\u01aa\u019e\u0187\u01bb\u0198\u01c5\u01bc\u01c2\u01be\u01b1\u018c\u0195\u01d4\u01b5\u01d9\u01ae\u01cc\u01d3\u01cd\u01ac\u0196\u0197\u01b4\u01c3\u01de\u01b6\u01bd\u01aa\u01ab", (byte) 76, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = GuiTexts.decode("\u04e4\u0500\u04e4\u050c\u04ec\u050b\u04f9\u04ee\u04f5\u04d8\u04fc\u04db\u050c\u0507\u04ea\u051f\u04d4\u04f0\u0502\u0500\u050f\u04df\u04df\u04e8\u04e1\u051f\u0514\u050e\u04e0\u0523\u0526\u04e3\u051d\u04ec\u04fe\u04e7\u0512\u0535\u052c\u050a\u0512\u051b\u0528\u04ef\u0530\u051d\u052f\u04f3\u04f4\u0537\u04fd\u0533\u0543\u0519\u0545\u054a\u050a\u053b\u051f\u052c\u050e\u052d\u050f\u0524\u052b\u050c\u0528\u0543\u052d\u0515\u0521\u054e\u0532\u0539\u054d\u0552\u0516\u053e\u0557\u055a\u055f\u0531\u0541\u0557\u051d\u0555\u052c\u052d", (byte) 76, 68);
                        encryptedStrings[1] = GuiTexts.decode("\u050c\u0512\u04dd\u04d5\u04d1\u0506\u04f3\u04e5\u04f0\u050f\u04dc\u051c\u050c\u04f2\u04f2\u0501\u0500\u04eb\u04e2\u04f9\u04ee\u04f5\u04fa\u0509\u0518\u04f3\u04fb\u051d\u052f\u04fe\u04fd\u04ff\u052b\u052c\u04ea\u0509\u0533\u0536\u050e\u0502\u0536\u04f6\u051b\u0517\u053d\u0517\u051e\u0513\u0513\u051e\u0504\u0524\u0544\u0531\u0510\u0533\u0521\u0549\u052b\u052c\u0520\u0509\u053d\u051a\u0547\u053e\u0544\u0540\u0533\u050e\u0517\u0556\u0537\u055b\u0530\u053a\u0526\u0529\u0519\u054f\u0533\u053a\u0532\u055d\u053d\u0538\u0539\u0558\u055d\u0560\u0567\u0544\u0537\u0568\u0545\u055f", (byte) 76, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = BootstrapTextsF.decode("\u04ce\u04e0\u04ff\u04e3\u04e5\u04d4\u0507\u04ef\u0505\u04fb\u04fa\u04cf\u051b\u04de\u04ef\u0514\u04dd\u0502\u04da\u0511\u04fd\u04fd\u04f8\u04e2\u0502\u0508\u0505\u0522\u051b\u050e\u04ea\u0501", (byte) 76, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderC.decode("\u04cc\u04ef\u04cb\u04f0\u04d6\u050b\u0500\u04f5\u050c\u0506\u04fa\u0515\u04ff\u0510\u0512\u051a\u050c\u0502\u0521\u04db\u0515\u0525\u04ec\u04ed", (byte) 76, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure in table setup is rethrown unchecked from the static initializer, so the
            // class fails to initialize.
            throw rethrow(throwable);
        }
    }

    // Bootstrap that links each call site to the static string decryption method "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The name argument is used only in the error message. Every site links to the same
        // method, adapted to the requested type with asType.
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotEventListener.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CallSiteDescriptors.decode("\u0119\u013b\u013d\u011d\u0141\u0160\u0158\u016e\u015a\u0129\u0167\u015d\u016b\u0165\u012e\u0153\u0175\u0174\u016c\u0172\u016c\u0141",
                    (byte) 57, 66), AntiBotEventListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorMessages.decode("\u04c3\u04d0\u04cf\u0492\u04d2\u04ce\u04c9\u04d2\u04dd\u04cc\u0499\u04cc\u04da\u04e1\u04d7\u04d1\u04df\u04e5\u04a1\u0813\u080f\u0808\u081e\u082f\u0836\u082f\u081a\u0824\u083a\u083f\u04b8",
                    (byte) 57, 68) + name + LinkErrorMessages.decodeSeparator("\u012b", (byte) 57, 66)
                    + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Decrypts the table entry at the given index once and caches the result.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeySpecException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // The key for each call is the seed XORed with 0x4b and a constant, and is turned into
        // eight DES key bytes as in initTables. The decrypted text is cached per index, so later
        // calls skip the cipher work entirely.
        long key = seed ^ 0x4bL ^ 0x8cbd461ffcd11df5L;
        if (decryptedStrings[index] == null) {
            SecretKeyFactory factory;
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{ (byte) (65 + 3), (byte) (34 + 35), 83, (byte) (32 + 15), (byte) (33 + 34), (byte) (5 + 61), (byte) (12 + 55), (byte) (42 + 5), 80, (byte) (31 + 44), (byte) (28 + 39), (byte) (40 + 43), (byte) (4 + 49), (byte) (6 + 74), (byte) (88 + 9), (byte) (10 + 90), (byte) (76 + 24), (byte) (32 + 73), (byte) (78 + 32), (byte) (76 + 27) }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{ (byte) (12 + 56), 69, 83 }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // If the cipher or key factory cannot be created, the failure is reported
                // unchecked and nothing is cached, so the next call tries again.
                throw new RuntimeException(DescriptorDecoder.decode("\u0176\u0183\u0182\u0145\u0185\u0181\u017c\u0185\u0190\u017f\u014c\u017f\u018d\u0194\u018a\u0184\u0192\u0198\u0154\u04c6\u04c2\u04bb\u04d1\u04e2\u04e9\u04e2\u04cd\u04d7\u04ed\u04f2", (byte) (23 + 51), 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            java.security.spec.KeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey desKey = factory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, desKey, iv);
            // The table entry is Base64-decoded, decrypted, and read as UTF-8. The index must be 0
            // or 1, the size of both arrays.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static String decryptSiteA(int i, long j) {
        // Cell 0 holds this site, linked on first call through the bootstrap handle in cell 1.
        int cellIndex = 0;
        CallSiteCell cell = CallSiteCell.cells.get(cellIndex);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(cellIndex, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError linkageError) {
                // A link failure is cached too, so every later call fails the same way.
                cell = CallSiteCell.keep(cellIndex, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact signature (int, long)String that decryptType gives,
            // which site has already checked.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the handle to the bootstrap c; both decrypt sites share it.
     */
    private static MethodHandle bootstrapHandle() {
        int cellIndex = 1;
        CallSiteCell cell = CallSiteCell.cells.get(cellIndex);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(cellIndex, MethodHandles.lookup().findStatic(AntiBotEventListener.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures are turned into matching LinkageErrors, which are
                // then cached.
                cell = CallSiteCell.keep(cellIndex, null, CallSiteCell.failure(e));
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(cellIndex, null, linkageError);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The (Lookup, String, MethodType)Object shape expected of a call-site bootstrap, matching c.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * The (int, long)String type of the decrypt method, used both when linking and when invoking.
     */
    private static MethodType decryptType() {
        Class<?>[] types = {int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    private static String decryptSiteB(int j, long i) {
        // Cell 2 holds this site; it is separate from decryptSiteA's cell but links through the
        // same bootstrap to the same method.
        int cellIndex = 2;
        CallSiteCell cell = CallSiteCell.cells.get(cellIndex);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(cellIndex, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(cellIndex, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(j, i);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

}
