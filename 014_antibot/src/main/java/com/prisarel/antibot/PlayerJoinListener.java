/*
 * When the injector is not closed and the joining player's connection is online, a
 * PacketReadHandler is inserted into that player's Netty pipeline before an existing named
 * handler; if that handler is missing, a message goes to the player instead. The base name, the
 * new name and the message are kept as Base64 DES ciphertext in encryptedStrings, filled by the
 * static initializer, which therefore must run before any lookup. Each text is read through
 * stringSite0, stringSite1 or stringSite2, which lazily link a MutableCallSite via the bootstrap c
 * and call its target. Those sites, the bootstrap handle and any linkage error are cached in the
 * shared CallSiteLinkage.cells array.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;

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
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerJoinEvent;

class PlayerJoinListener implements PluginListener {

    private static int indexE;

    final ConnectionFilter plugin;
    private static int zero;

    private static long keyF;

    private static long keyD;

    private static int minusOne;

    private static long keyG;

    private static int seedH;

    private static long keyC;

    private static long keyI;
    final ChannelInjector antiBot;

    private static long keyJ;

    private static int cacheSize;

    private static int encryptedCount;


    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    static {
        // Integer.reverse(0) is 0 and reverse(-1) below is -1, so zero & minusOne, the index
        // onPlayerJoin passes for the base handler name, is 0.
        zero = Integer.reverse(0);
        minusOne = Integer.reverse(-1);
        keyD = Long.reverse(-4406536136431002348L);
        // Shift distances keep only their low five bits: 205 becomes 13 and -205 becomes 19, so
        // this rotates 8192 (2^13) right by 13 and gives 1, the index of the new handler's name.
        indexE = 8192 >>> 205 | 8192 << ~205 + 1;
        // keyF and keyI come from the same literal, as do keyG and keyJ, so keyF ^ keyG equals
        // keyI ^ keyJ.
        keyF = Long.reverse(-5559457641037849324L);
        keyG = Long.reverse(8070450532247928832L);
        // The single set bit 30 reversed lands on bit 1, so seedH is 2, the index of the message
        // sent when insertion fails.
        seedH = Integer.reverse(1073741824);
        keyI = Long.reverse(-5559457641037849324L);
        keyJ = Long.reverse(8070450532247928832L);
        // 393216 is 3 * 2^17; the right shift by 17 gives 3 and the left shift by 15 pushes both
        // set bits past bit 31, so the cache has 3 slots.
        cacheSize = 393216 >>> 17 | 393216 << -17;
        // Only bits 31 and 30 are set; reversed they become bits 0 and 1, giving 3 slots, the same
        // as the cache, so indices 0 to 2 are valid in both arrays.
        encryptedCount = Integer.reverse(-1073741824);
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        // Must come after both arrays are allocated, since it writes into encryptedStrings.
        loadStrings();
    }

    /**
     * The injector supplies the closed flag, the channel lookup and the connection factory used on
     * join; the plugin is handed to each PacketReadHandler.
     */
    PlayerJoinListener(ChannelInjector antiBot, ConnectionFilter plugin) {
        this.antiBot = antiBot;
        this.plugin = plugin;
    }

    // bootstrap that links each string call site to the static method "a"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds a static method on this class and adapts it with asType to the type the site asks
        // for, so a later invokeExact with (int, long) -> String matches; any failure is wrapped
        // with the requested name and type in the message.
        try {
            return new MutableCallSite(lookup.findStatic(
                    PlayerJoinListener.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CaptchaStringDecoder.decodeSeeded("\u04f9\u051b\u051d\u04fd\u0521\u0540\u0538\u054e\u053a\u0509\u0547\u053d\u054b\u0545\u050e\u0533\u0555\u0554\u054c\u0552\u054c\u0521",
                            (byte) 21, 69), PlayerJoinListener.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderH.decode("\u010c\u0119\u0118\u00db\u011b\u0117\u0112\u011b\u0126\u0115\u00e2\u0115\u0123\u012a\u0120\u011a\u0128\u012e\u00ea\u0471\u0479\u0474\u0452\u047a\u0483\u047c\u0476\u0464\u00ff", (byte) 21, 66) + name + CaptchaStringDecoder.decodeSimple("\u042e", (byte) 21, 68) + type.toString(), e);
        }
    }

    /**
     * Fills encryptedStrings; any failure, checked or not, is rethrown unchanged through rethrow,
     * so the class then fails to initialize.
     */
    private static void loadStrings() {
        try {
            keyC = 2934614439672617805L;
            long key = keyC ^ 0x50375a019b77d695L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (64 + 4), (byte) (42 + 27),
                    (byte) (37 + 46), (byte) (9 + 38), (byte) (26 + 41), (byte) (49 + 17), 67, (byte) (4 + 43),
                    (byte) (12 + 68), (byte) (9 + 66), (byte) (6 + 61), (byte) (41 + 42), (byte) (12 + 41),
                    (byte) (37 + 43), 97, (byte) (81 + 19), (byte) (10 + 90), (byte) (92 + 13), (byte) (109 + 1),
                    (byte) (62 + 41)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (44 + 39)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into eight bytes, most significant first: byte 0 is bits 63 to 56,
            // and the loop shifts left by 8 * index before taking the top byte, so index 1 gives
            // bits 55 to 48.
            keyBytes[0] = ((byte) ((((long) key) >>> 56) & 0xFF));
            int index = 1;
            while (index < 8) {
                keyBytes[index] = ((byte) ((((long) key) << (index * 8) >>> 56) & 0xFF));
                index++;
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the DES key is built from the eight bytes above.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int state = 0;
            int limit = 1;
            // With limit 1 the loop runs once, with state 0.
            while (state < limit) {
                switch (state) {
                    case 0:
                        // Slots 0, 1 and 2 receive the ciphertexts that stringSite0, stringSite1
                        // and stringSite2 later have decrypted.
                        encryptedStrings[0] = StringDecoderK.decode("\u0127\u010f\u0131\u0126\u0118\u0134\u0108\u010e\u0131\u0139\u00f8\u0138\u0134\u0145\u013c\u0119\u0132\u0145\u0127\u0116\u0117\u0125\u0112\u0113", (byte) 32, 65);
                        encryptedStrings[1] = StringDecoderH2.decodeFirst("\u00f1\u010b\u0126\u00f1\u0130\u0113\u0117\u0127\u0140\u0136\u00ff\u0103\u0139\u012e\u0116\u0113\u0148\u0138\u0105\u0135\u011d\u0149\u014f\u0141\u011c\u013e\u0143\u010d\u014e\u0126\u014b\u012d", (byte) 32, 66);
                        encryptedStrings[2] = StringDecoderH2.decodeSecond("\u0134\u0102\u0132\u0111\u010b\u012c\u0133\u0117\u0129\u0131\u0102\u00ff\u0115\u010f\u0137\u011e\u013a\u013e\u0132\u0147\u0103\u0121\u014a\u0128\u0141\u014c\u013c\u010c\u0106\u011d\u0137\u0151\u0123\u013a\u014a\u0134\u0139\u015e\u0154\u015e\u014b\u0161\u0162\u0132\u015c\u015b\u015e\u0127\u0137\u0165\u0122\u0136\u0163\u0161\u015e\u0163\u0138\u015c\u012b\u0151\u0171\u0175\u016e\u0171\u0141\u0141\u0148\u0143\u016c\u0153\u013c\u0131\u014c\u015f\u0153\u017c\u016d\u0156\u0145\u015b\u015c\u015f\u017c\u016b\u015b\u0149\u015b\u015c\u0163\u0166\u015d\u016e\u0185\u014b\u0187\u016a\u0166\u0181\u0195\u0170\u016e\u018f\u0177\u0169\u018e\u0190\u016a\u0167", (byte) 32, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderK.decode("\u0127\u010f\u0131\u0126\u0118\u0134\u0108\u010e\u0131\u0139\u00f8\u0110\u0133\u0117\u0131\u0130\u0149\u011b\u0104\u0127\u0148\u0137\u0148\u014c\u0140\u011d\u012d\u014e\u0152\u0127\u0134\u0136", (byte) 32, 65);
                        encryptedStrings[1] = StringDecoderK.decode("\u00f1\u010b\u0126\u00f1\u0130\u0113\u0117\u0127\u0140\u0136\u00ff\u0103\u0139\u012e\u0116\u0113\u0148\u0138\u0105\u0135\u011d\u0142\u0145\u0107\u010d\u0123\u0125\u012a\u014b\u011f\u0122\u0145\u0154\u0147\u012b\u0152\u0131\u0145\u0154\u014f\u012d\u012f\u0132\u0127", (byte) 32, 65);
                        encryptedStrings[2] = DescriptorTextDecoder.decodeSimple("\u048a\u0458\u0488\u0467\u0461\u0482\u0489\u046d\u047f\u0487\u0458\u0455\u046b\u0465\u048d\u0474\u0490\u0494\u0488\u049d\u0459\u0477\u04a0\u047e\u0497\u04a2\u0492\u0462\u045c\u0473\u048d\u04a7\u0479\u0490\u04a0\u048a\u048f\u04b4\u04aa\u04b4\u04a1\u04b7\u04b8\u0488\u04b2\u04b1\u04b4\u047d\u048d\u04bb\u0478\u048c\u04b9\u04b7\u04b4\u04b9\u048e\u04b2\u0481\u04a7\u04c7\u04cb\u04c4\u04c7\u0497\u0497\u049e\u0499\u04c2\u04a9\u0492\u0487\u04a2\u04b5\u04a9\u04d2\u04c3\u04ac\u049b\u04b1\u04b2\u04b5\u04d2\u04c1\u04b1\u049f\u04b1\u04b2\u04b9\u04bc\u04b3\u04c4\u04db\u04a1\u04dd\u04c0\u04ea\u04ab\u04e8\u04b0\u04f3\u04af\u04ad\u04f5\u04cb\u04f4\u04b3\u04bd", (byte) 32, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecryptorF.decryptFifth("\u0529\u054b\u052d\u0524\u0552\u0554\u0556\u051a\u0529\u0534\u0549\u0558\u0534\u055a\u0535\u0551\u0523\u0563\u055b\u0525\u0546\u0549\u054b\u0560\u0544\u0542\u056b\u056e\u0551\u053f\u0532\u055c", (byte) 32, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringTableDecoder.decode("\u0448\u0461\u0491\u047d\u0486\u044d\u0493\u0447\u045f\u0452\u0489\u0450\u0499\u046d\u0479\u0456\u047e\u046e\u047c\u0459\u0475\u045e\u047b\u049f\u047e\u049a\u0495\u0480\u0468\u04aa\u0463\u0486", (byte) 32, 67);
                        break;
                    default:
                        break;
                }
                state++;
            }
        } catch (Throwable e) {
            // rethrow never returns; the throw only satisfies the compiler.
            throw rethrow(e);
        }
    }

    /**
     * LOWEST priority makes this run before handlers of higher priority for the same event.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent e) {
        // Once the injector is closed, joins pass through without any pipeline change.
        if (this.antiBot.closed) {
            return;
        }

        Player player = e.getPlayer();
        Channel channel = this.antiBot.getChannel(player);
        ClientConnection2 connection = this.antiBot.host.getFactory().createConnection(player);
        // The handler is only installed for a connection that reports itself online.
        if (connection.isOnline()) {
            try {
                // Index 0 is the name of the existing handler to insert before; index 1 is the
                // name given to the new handler.
                String name = stringSite0(zero & minusOne, keyD);
                String readName = stringSite1(PlayerJoinListener.indexE, keyF ^ keyG);
                ChannelHandler handler = new PacketReadHandler(this.plugin, connection);
                // Netty's addBefore throws NoSuchElementException when no handler has the base
                // name, which the catch turns into a message; a name already in use raises
                // IllegalArgumentException instead, which is not caught here.
                channel.pipeline().addBefore(name, readName, handler);
            } catch (NoSuchElementException ex) {
                // Index 2 is the fallback message, sent asynchronously.
                connection.sendMessageAsync(stringSite2(seedH, keyI ^ keyJ));
            }
        }
    }

    /**
     * Decrypts one entry lazily and caches it: the first call for an index derives a DES key from
     * encryptionKey, decodes the Base64 text, decrypts it and stores the UTF-8 result; later calls
     * return the cached string whatever key they pass. index must be 0 to 2, or an
     * ArrayIndexOutOfBoundsException follows.
     */
    private static String a(int index, long encryptionKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 0xe and then with the same fixed mask that loadStrings
        // applies to keyC.
        long key = (encryptionKey ^ 0xeL) ^ 0x50375a019b77d695L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (40 + 28), (byte) (14 + 55),
                        (byte) (10 + 73), (byte) (14 + 33), (byte) (58 + 9), (byte) (3 + 63), (byte) (15 + 52),
                        (byte) (37 + 10), (byte) (69 + 11), 75, (byte) (19 + 48), (byte) (17 + 66), (byte) (36 + 17),
                        (byte) (40 + 40), (byte) (29 + 68), (byte) (75 + 25), 100, (byte) (61 + 44), (byte) (34 + 76),
                        (byte) (77 + 26)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (39 + 30), (byte) (38 + 45)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecryptorF.decryptSecond("\u0499\u04a6\u04a5\u0468\u04a8\u04a4\u049f\u04a8\u04b3\u04a2\u046f\u04a2\u04b0\u04b7\u04ad\u04a7\u04b5\u04bb\u0477\u07fe\u0806\u0801\u07df\u0807\u0810\u0809\u0803\u07f1", (byte) 43, 67));
            }
            byte[] keyBytes = new byte[8];
            // Same most-significant-first byte split as in loadStrings.
            keyBytes[0] = ((byte) ((((long) key) >>> 56) & 0xFF));
            int index2 = 1;
            while (index2 < 8) {
                keyBytes[index2] = ((byte) ((((long) key) << (index2 * 8) >>> 56) & 0xFF));
                index2++;
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // If decryption throws, the slot stays null and the next call for this index tries
            // again.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Throws any throwable unchecked: the cast to T is erased, so a checked exception passes
     * without being declared; it never returns, and the RuntimeException return type only lets
     * callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * On first use, builds a call site through bootstrapHandle with a lookup, a name and the (int,
     * long) -> String type, and keeps it in cell 0; a LinkageError is kept instead and rethrown on
     * every later call. The target is called with invokeExact, so the arguments must stay int and
     * long and the result is cast to String.
     */
    private static String stringSite0(int stringIndex, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // Any throwable from the target, including the checked exceptions of a, escapes
            // unchanged through pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringIndex, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 1 caches the handle to bootstrap c, shared by all three string sites; a reflective
     * failure becomes the matching LinkageError through failure and is kept like any other linkage
     * error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PlayerJoinListener.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches c's signature, (Lookup, String, MethodType) -> Object, which findStatic requires
     * exactly.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        return MethodType.methodType(Object.class, params);
    }

    /**
     * The type every string site is linked and invoked with; CallSiteLinkage.site rejects a site
     * whose target has any other type.
     */
    private static MethodType stringSiteType() {
        Class<?>[] params = new Class[2];
        params[0] = int.class;
        params[1] = long.class;
        return MethodType.methodType(String.class, params);
    }

    /**
     * Same pattern as stringSite0, with cell 2, reading the new handler's name.
     */
    private static String stringSite1(int stringIndex, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringIndex, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same pattern with cell 3, reading the fallback message.
     */
    private static String stringSite2(int stringIndex, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringIndex, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * An immutable pair of a linked value and a linkage error, cached per cell so that each link
     * is attempted, and its outcome remembered, once.
     */
    private static final class CallSiteLinkage {
        /**
         * Cells 0, 2 and 3 hold the three string call sites and cell 1 the bootstrap handle; null
         * means not linked yet.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(4);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, so when threads race the first stored
         * result wins and every caller gets that one back, even if its own attempt ended
         * differently.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on each call, so a failed link fails the same way every time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and checks the result: a non-CallSite
         * raises ClassCastException and a target type other than arguments[2] raises
         * WrongMethodTypeException, and both, not being Errors, end up wrapped in
         * BootstrapMethodError; Errors pass through as they are.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as is;
         * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
         * their Error counterparts, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the exception's own cause when present, otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked throw as rethrow, used for failures of the linked targets.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
