/*
 * Gives server code a small set of static helpers: two configuration checks, offline-mode UUIDs,
 * task scheduling through a dispatcher, an online-player lookup and a kick that completes a
 * future. Every string used for reflection and error messages sits in a table that the static
 * initializer fills first and that a(int, long) decrypts on first use. The decrypting routine is
 * reached through per-slot call sites, which the linkedString methods link once and then reuse.
 * setDispatcher must be called before any runAsync or runSync call, and before a kick from off the
 * primary thread, because those go through the dispatcher.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class AntiBotCore {

    /**
     * Encoded form of each of the 13 strings, filled by loadEncodedStrings; slot i is read only by
     * a(i, ...), so this array must be filled before any linkedString call.
     */
    private static final String[] encodedStrings;
    /**
     * Both handles are null when any reflective lookup in the static block fails; isAntiBotEnabled
     * then answers false.
     */
    private static final Method getConfigHolderMethod;
    private static final Method getConfigMethod;
    /**
     * Non-null only when the direct getOnlinePlayers() call failed during class init;
     * getOnlinePlayers2 branches on this.
     */
    private static final Method onlinePlayersMethod;
    /**
     * A public static boolean field found by name at class init, or null if the class or field is
     * missing.
     */
    private static final Field strictModeField;
    /**
     * Lazily filled cache parallel to encodedStrings; a null slot means that string has not been
     * decrypted yet.
     */
    private static final String[] decodedStrings;

    static {
        // Both arrays hold 13 entries, matching the indices 0 to 12 passed to the linkedString
        // methods; each index is used by exactly one call.
        decodedStrings = new String[13];
        encodedStrings = new String[13];
        // Must run before the reflective lookups below, because each linkedString call decrypts
        // from encodedStrings.
        loadEncodedStrings();

        Method onlinePlayers = null;
        // A direct call is tried first; any Throwable, including a linkage error from a mismatched
        // API, triggers the reflective lookup instead.
        try {
            Bukkit.getServer().getOnlinePlayers();
        } catch (Throwable ignored) {
            try {
                // Looks up a no-argument Server method by its decrypted name; getOnlinePlayers2
                // later casts that method's result to Player[].
                onlinePlayers = Server.class.getMethod(linkedString0(6, Long.reverse(-7178404263446287017L)), new Class[0]);
            } catch (Throwable t) {
                // If neither the direct call nor the lookup works, class initialization fails, so
                // no method of this class is usable.
                throw new UnsupportedOperationException(linkedString1(7, Long.reverse(6368423415684164951L) ^ Long.reverse(-4323455642275676160L)), t);
            }
        }
        onlinePlayersMethod = onlinePlayers;

        Method getConfigHolder = null;
        Method getConfig = null;
        // Lookups run in order, so a failure partway through can leave getConfigHolder set and
        // getConfig null; callers check both.
        try {
            Class<?> configHolderClass = Class.forName(linkedString2(8, Long.reverse(-7178404263446287017L)));
            getConfigHolder = Server.class.getMethod(linkedString3(9, Long.reverse(6368423415684164951L) ^ Long.reverse(-4323455642275676160L)), new Class[0]);
            getConfig = configHolderClass.getMethod(linkedString4(10, Long.reverse(-7178404263446287017L)), new Class[0]);
        } catch (ReflectiveOperationException ignored) {}

        getConfigHolderMethod = getConfigHolder;
        getConfigMethod = getConfig;

        Field strictMode;
        // getField finds only public fields; any reflective failure leaves the field null, which
        // isStrictMode reads as false.
        try {
            strictMode = Class.forName(linkedString6(11, Long.reverse(-7178404263446287017L))).getField(linkedString5(12, Long.reverse(6368423415684164951L) ^ Long.reverse(-4323455642275676160L)));
        } catch (ReflectiveOperationException ignored) {
            strictMode = null;
        }
        strictModeField = strictMode;
    }

    /**
     * Set from outside through setDispatcher; until then it is null, and every run method throws
     * NullPointerException.
     */
    private static AntiBotBootstrap2 dispatcher;

    public static void setDispatcher(AntiBotBootstrap2 dispatcher) {
        AntiBotCore.dispatcher = dispatcher;
    }

    public static boolean isStrictMode() {
        try {
            // The null target reads a static field; with no field found, the answer is false
            // rather than an exception.
            return strictModeField != null && strictModeField.getBoolean((Object)null);
        } catch (ReflectiveOperationException ex) {
            // getBoolean throws IllegalAccessException, a ReflectiveOperationException, when the
            // field is not accessible; that is surfaced as an unchecked error.
            throw new RuntimeException(linkedString8(2, Long.reverse(6368423415684164951L) ^ Long.reverse(-4323455642275676160L)), ex);
        }
    }

    /**
     * Returns false whenever either handle is missing. Otherwise it asks the server for a holder
     * object, asks that holder for its YamlConfiguration, and returns true when either of two
     * boolean keys is true. Bukkit's getBoolean yields false for an absent key, so a config with
     * neither key gives false.
     */
    public static boolean isAntiBotEnabled() {
        if (getConfigHolderMethod != null && getConfigMethod != null) {
            try {
                // The handle is invoked on the current server each call, so a reloaded
                // configuration is seen without restarting.
                Object plugin = getConfigHolderMethod.invoke(Bukkit.getServer());
                YamlConfiguration config = (YamlConfiguration)getConfigMethod.invoke(plugin);
                return config.getBoolean(linkedString9(3, Long.reverse(6368423415684164951L) ^ Long.reverse(-4323455642275676160L)))
                        || config.getBoolean(linkedString10(4, Long.reverse(-7178404263446287017L)));
            } catch (ReflectiveOperationException ex) {
                // Method.invoke wraps anything the target throws in InvocationTargetException,
                // whose getCause is the thrown exception; an UnsupportedOperationException from
                // the holder therefore means "disabled", and other failures become
                // RuntimeException.
                if (ex.getCause() instanceof UnsupportedOperationException) {
                    return false;
                } else {
                    throw new RuntimeException(linkedString11(5, Long.reverse(6368423415684164951L) ^ Long.reverse(-4323455642275676160L)), ex);
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Builds a name-based (version 3, MD5) UUID from a fixed prefix plus the name's UTF-8 bytes,
     * so the same name always maps to the same UUID. Names differing only in case give different
     * UUIDs, and a null name is concatenated as the text "null".
     */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes((linkedString7(1, Long.reverse(6368423415684164951L) ^ Long.reverse(-4323455642275676160L)) + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Passes true as the flag; runSync passes false for the same operation. Both require
     * dispatcher to be set.
     */
    public static void runAsync(Runnable task) {
        dispatcher.getApiImpl().execute(true, task);
    }

    /**
     * The session overloads hand the task a GuardedSession through executeWithSession instead of
     * running a plain Runnable.
     */
    public static void runAsync(Consumer<GuardedSession> task) {
        dispatcher.getApiImpl().executeWithSession(true, task);
    }

    public static void runSync(Runnable task) {
        dispatcher.getApiImpl().execute(false, task);
    }

    public static void runSync(Consumer<GuardedSession> task) {
        dispatcher.getApiImpl().executeWithSession(false, task);
    }

    /**
     * If the direct API call worked at class init it is used each time; otherwise the reflective
     * method's Player[] result is wrapped in a ReadOnlySet so callers still receive a Collection.
     */
    public static Collection<? extends Player> getOnlinePlayers2() {
        if (onlinePlayersMethod == null) {
            return Bukkit.getServer().getOnlinePlayers();
        } else {
            try {
                // A ClassCastException from the array cast is not caught here; only reflective
                // failures are turned into RuntimeException.
                return ReadOnlySet.of((Player[])onlinePlayersMethod.invoke(Bukkit.getServer()));
            } catch (ReflectiveOperationException ex) {
                throw new RuntimeException(linkedString12(0, Long.reverse(6368423415684164951L) ^ Long.reverse(-4323455642275676160L)), ex);
            }
        }
    }

    /**
     * Returns a future that completes with null once the player has been kicked, or at once when
     * the player is not online. kickPlayer is only called on the primary thread: directly when
     * already there, otherwise through runSync.
     */
    public static CompletableFuture<Void> kickPlayerAsync(Player player, String reason) {
        CompletableFuture<Void> voidCompletableFuture = new CompletableFuture<>();
        if (player.isOnline()) {
            // On the primary thread the kick happens synchronously, so the returned future is
            // already complete.
            if (Bukkit.getServer().isPrimaryThread()) {
                player.kickPlayer(reason);
                voidCompletableFuture.complete(null);
            } else {
                // The future completes only after kickPlayer returns inside the scheduled task;
                // this path needs dispatcher to be set.
                runSync(() -> {
                    player.kickPlayer(reason);
                    voidCompletableFuture.complete(null);
                });
            }
        } else {
            // An offline player is treated as already gone, so callers can chain on the future
            // without a special case.
            voidCompletableFuture.complete(null);
        }

        return voidCompletableFuture;
    }

    /**
     * Has no field initializer, so the value assigned during loadEncodedStrings is not overwritten
     * by later textual field initialization.
     */
    private static long stringKeySeed;

    /**
     * Fills encodedStrings from literals during class init; any failure is rethrown unchanged and
     * aborts initialization of the class.
     */
    private static void loadEncodedStrings() {
        try {
            stringKeySeed = -1533962793899489766L;
            long unscrambled = stringKeySeed ^ 0xa819f12c037c432L;
            // The cipher and key factory names come from byte arrays; the key bytes are derived
            // below in the same way as in a(int, long).
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];

            // Splits the long into eight big-endian bytes: for 0x0102030405060708 the key bytes
            // are 01, 02, 03, 04, 05, 06, 07, 08.
            keyBytes[0] = (byte) (unscrambled >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by 8*i drops the i higher bytes, and the unsigned shift by 56
                // keeps the next one, so byte i is taken from the top.
                keyBytes[i] = (byte) (unscrambled << (i * 8) >>> 56);
            }

            Key key = factory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);

            // The loop variable only takes the value 0, so the case 0 branch is the one that fills
            // all thirteen slots here.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        // Each slot is produced by a helper decoder from a literal plus two
                        // numeric arguments; slot numbers must stay aligned with the indices the
                        // linkedString callers pass.
                        encodedStrings[0] = TextDecoder.unshift("\u0104\u00bd\u00ff\u00c0\u0100\u00dc\u00e5\u00e3\u0104\u00e7\u00ee\u00df\u0110\u0100\u010e\u00cc\u010a\u0117\u00ec\u00d7\u00f5\u00f5\u0111\u00f3\u00ef\u00f7\u010a\u00f6\u00f2\u00f3\u011e\u010f\u00f6\u0128\u011a\u00f7\u0125\u0116\u0108\u00e4\u00fa\u00e7\u0122\u0101\u0112\u0113\u0134\u011e\u0135\u0126\u010b\u00f1\u0138\u0116\u0133\u013d\u00fb\u013b\u0138\u011e\u0134\u011a\u0132\u0114\u013c\u0136\u0132\u0106\u0135\u0123\u0122\u0121\u0106\u0108\u014e\u0115", (byte) 7, 66);
                        encodedStrings[1] = CharCodec.decode("\u041a\u0414\u043a\u0405\u043c\u0445\u0443\u0441\u043f\u040b\u040a\u0441\u0438\u0420\u0441\u041f\u0429\u0420\u0451\u0427\u0422\u0456\u041d\u041e", (byte) 7, 67);
                        encodedStrings[2] = StringMask.unshift("\u0104\u00bd\u00ff\u00c0\u0100\u00dc\u00e5\u00e3\u0104\u00e7\u00ed\u00cd\u00c4\u0106\u00de\u0100\u0115\u00f0\u00f9\u0101\u00d0\u0104\u0113\u0107\u011f\u00ef\u00f5\u00e9\u0103\u0111\u00df\u00fa\u0102\u0117\u00fa\u0102\u00ff\u00e8\u0101\u00e4\u00e8\u00ec\u00ef\u0122\u0126\u0131\u0131\u0120\u0101\u00ee\u010c\u0124\u0128\u0103\u0100\u0101", (byte) 7, 66);
                        encodedStrings[3] = GlyphCodec.reveal("\u0432\u0411\u0401\u0426\u0447\u041f\u0401\u0407\u0428\u040a\u0440\u0439\u0421\u0426\u0447\u0453\u042f\u040a\u0454\u042a\u0421\u0414\u0453\u0445\u042b\u041c\u0427\u043d\u041a\u0437\u045a\u0451\u044c\u0444\u0442\u0459\u0423\u0433\u0438\u0464\u046b\u046d\u0446\u046f\u046c\u042e\u044b\u0472\u0431\u0447\u042c\u0476\u0472\u0450\u043d\u043e", (byte) 7, 68);
                        encodedStrings[4] = TextCodec.restore("\u04f9\u051c\u050b\u052d\u053c\u04f8\u0519\u04fd\u0540\u051b\u0525\u04f9\u0513\u0525\u0549\u0507\u0544\u052a\u0517\u053f\u0547\u0550\u0527\u0552\u0540\u053e\u0543\u0550\u0539\u054e\u0552\u0526\u0525\u050f\u0529\u053d\u0548\u0535\u051b\u055f\u0533\u0534\u052e\u052b", (byte) 7, 69);
                        encodedStrings[5] = StringShuffler.unscramble("\u053a\u04f3\u0535\u04f6\u0536\u0512\u051b\u0519\u053a\u051d\u0523\u0503\u04fa\u053c\u0514\u0536\u054b\u0526\u052f\u0537\u0506\u053b\u052b\u0552\u052c\u0510\u0552\u054e\u0549\u0555\u0515\u0557\u055d\u0517\u0529\u0516\u0559\u0533\u0531\u0531\u0552\u0534\u053a\u055a\u051e\u0545\u052a\u055a\u0543\u055f\u0527\u0559\u056a\u055f\u0536\u0537", (byte) 7, 70);
                        encodedStrings[6] = CipherStrings.restore("\u050b\u053a\u0515\u04f1\u0514\u0518\u050d\u0515\u0538\u051a\u0538\u0547\u051d\u0508\u0539\u052c\u0507\u0520\u0517\u0548\u053a\u0531\u0526\u0530\u0552\u052d\u054a\u054a\u0546\u052b\u0526\u053c", (byte) 7, 69);
                        encodedStrings[7] = StringLock.unscramble("\u050b\u053a\u0515\u04f1\u0514\u0518\u050d\u0515\u0538\u051a\u0538\u0547\u051d\u0508\u0539\u052c\u0507\u0520\u0517\u0548\u053a\u052b\u050f\u0513\u053d\u0510\u050f\u0522\u0545\u0549\u0519\u0530\u055c\u055d\u054b\u051c\u0560\u051d\u0537\u0533\u051e\u0542\u0550\u052b", (byte) 7, 70);
                        encodedStrings[8] = SymbolCodec.decode("\u03fe\u0445\u0440\u042e\u041d\u0419\u0419\u043d\u0407\u03fe\u0417\u0442\u041f\u042a\u0430\u0442\u043f\u0429\u0455\u0450\u042b\u0429\u0457\u0435\u043c\u041b\u0449\u0438\u0417\u0428\u044c\u0439\u0422\u0433\u042d\u041c\u0425\u0433\u0437\u045d\u046c\u0434\u0428\u0432", (byte) 7, 67);
                        encodedStrings[9] = TokenCodec.unscramble("\u050a\u0537\u0513\u0519\u04fa\u053b\u0511\u04f9\u0522\u04fe\u04fd\u050b", (byte) 7, 70);
                        encodedStrings[10] = LetterCodec.unmask("\u00c5\u00fc\u00e7\u00da\u00e6\u00f8\u00c6\u00eb\u00ed\u00e0\u00ca\u00cc\u00fc\u0103\u010b\u00e8\u0105\u00d0\u00d5\u0107\u00ea\u00e3\u00e0\u00e1", (byte) 7, 65);
                        encodedStrings[11] = WordCodec.reveal("\u0441\u040d\u041f\u0443\u0412\u0442\u0428\u0402\u03fd\u043f\u041f\u0428\u0444\u042f\u041f\u042f\u0412\u043f\u040c\u041f\u0443\u0424\u0457\u0451\u0444\u0456\u042a\u042f\u043a\u0438\u0431\u044d\u0450\u041f\u045c\u0456\u041f\u0460\u0465\u0456\u0427\u0443\u0467\u0432", (byte) 7, 68);
                        encodedStrings[12] = CipherStrings.reveal("\u040d\u042e\u0420\u0405\u0407\u0415\u0423\u0418\u0436\u0406\u042d\u0412", (byte) 7, 68);
                        break;
                    case 1:
                        encodedStrings[0] = SymbolCodec.decode("\u0441\u03fa\u043c\u03fd\u043d\u0419\u0422\u0420\u0441\u0424\u042b\u041c\u044d\u043d\u044b\u0409\u0447\u0454\u0429\u0414\u0432\u0432\u044e\u0430\u042c\u0434\u0447\u0433\u042f\u0430\u045b\u044c\u0433\u0465\u0457\u0434\u0462\u0453\u0445\u0421\u0437\u0424\u045f\u043e\u044f\u0450\u0471\u045b\u0472\u0463\u0448\u042e\u0475\u0453\u0470\u047a\u0438\u0478\u0475\u045b\u0471\u0457\u046f\u0451\u045d\u0484\u0483\u0458\u0458\u043f\u0464\u0488\u0441\u0478\u044c\u0452", (byte) 7, 67);
                        encodedStrings[1] = TokenCodec.decode("\u041a\u0414\u043a\u0405\u043c\u0445\u0443\u0441\u043f\u040b\u0408\u0446\u041f\u0406\u042a\u0449\u041d\u0428\u0450\u0411\u0429\u0418\u0422\u045a\u0413\u0453\u0457\u043c\u044c\u042a\u0434\u0453", (byte) 7, 67);
                        encodedStrings[2] = TextCodec.unscramble("\u053a\u04f3\u0535\u04f6\u0536\u0512\u051b\u0519\u053a\u051d\u0523\u0503\u04fa\u053c\u0514\u0536\u054b\u0526\u052f\u0537\u0506\u053a\u0549\u053d\u0555\u0525\u052b\u051f\u0539\u0547\u0515\u0530\u0538\u054d\u0530\u0538\u0535\u051e\u0537\u051a\u051e\u0522\u0525\u051d\u0545\u053f\u0568\u0529\u0561\u053b\u0563\u0546\u0530\u056f\u0536\u0537", (byte) 7, 70);
                        encodedStrings[3] = ScriptCodec.restore("\u052b\u050a\u04fa\u051f\u0540\u0518\u04fa\u0500\u0521\u0503\u0539\u0532\u051a\u051f\u0540\u054c\u0528\u0503\u054d\u0523\u051a\u050d\u054c\u053e\u0524\u0515\u0520\u0536\u0513\u0530\u0553\u054a\u0545\u053d\u053b\u0552\u051c\u052c\u0531\u055d\u0564\u0566\u0540\u0550\u0542\u0559\u054a\u053c\u0543\u056d\u055e\u053e\u0543\u0549\u0536\u0537", (byte) 7, 69);
                        encodedStrings[4] = CharCodec.unshift("\u00c3\u00e6\u00d5\u00f7\u0106\u00c2\u00e3\u00c7\u010a\u00e5\u00ef\u00c3\u00dd\u00ef\u0113\u00d1\u010e\u00f4\u00e1\u0109\u0111\u011a\u00f1\u011c\u010a\u0108\u010d\u011a\u0103\u0118\u011c\u00f0\u0117\u0127\u0125\u011b\u00f8\u0102\u0109\u00ec\u010a\u0109\u00f8\u00f5", (byte) 7, 66);
                        encodedStrings[5] = TextDecoder.reveal("\u0441\u03fa\u043c\u03fd\u043d\u0419\u0422\u0420\u0441\u0424\u042a\u040a\u0401\u0443\u041b\u043d\u0452\u042d\u0436\u043e\u040d\u0442\u0432\u0459\u0433\u0417\u0459\u0455\u0450\u045c\u041c\u045e\u0464\u041e\u0430\u041d\u0460\u043a\u0438\u0438\u0459\u043b\u0444\u0460\u043f\u0461\u044e\u042e\u046a\u0470\u0474\u044c\u0450\u0476\u043d\u043e", (byte) 7, 68);
                        encodedStrings[6] = StringTable.reveal("\u0412\u0441\u041c\u03f8\u041b\u041f\u0414\u041c\u043f\u0421\u043f\u044e\u0424\u040f\u0440\u0433\u040e\u0427\u041e\u044f\u0441\u0441\u0434\u0426\u0431\u0424\u042d\u044c\u042c\u044a\u0441\u0437", (byte) 7, 68);
                        encodedStrings[7] = StringKeeper.reveal("\u0412\u0441\u041c\u03f8\u041b\u041f\u0414\u041c\u043f\u0421\u043f\u044e\u0424\u040f\u0440\u0433\u040e\u0427\u041e\u044f\u0441\u0432\u0416\u041a\u0444\u0417\u0416\u0429\u044c\u0450\u0420\u0437\u0460\u043f\u0431\u0423\u0448\u0450\u0426\u046a\u0456\u0443\u046b\u0446\u046e\u0450\u0462\u0461\u0441\u0474\u0435\u0456\u044d\u0450\u043d\u043e", (byte) 7, 68);
                        encodedStrings[8] = StringTable.decode("\u03fe\u0445\u0440\u042e\u041d\u0419\u0419\u043d\u0407\u03fe\u0417\u0442\u041f\u042a\u0430\u0442\u043f\u0429\u0455\u0450\u042b\u0429\u0457\u0435\u043c\u041b\u0449\u0438\u0417\u0428\u044c\u0439\u0462\u0460\u0422\u043c\u0421\u0426\u041b\u0458\u0461\u0422\u044d\u0432", (byte) 7, 67);
                        encodedStrings[9] = StringKeeper.decode("\u0431\u0443\u0446\u0447\u0427\u0443\u043e\u0421\u0425\u0423\u043d\u0445\u0450\u043e\u0443\u0422\u042e\u0426\u0443\u042d\u0440\u0446\u041d\u041e", (byte) 7, 67);
                        encodedStrings[10] = TextKeeper.decode("\u0402\u0439\u0424\u0417\u0423\u0435\u0403\u0428\u042a\u041d\u0404\u041c\u0447\u0444\u0432\u042c\u0433\u0442\u042f\u0452\u0429\u0423\u0459\u044c\u044f\u0451\u0434\u044e\u044e\u042c\u044a\u0422", (byte) 7, 67);
                        encodedStrings[11] = TextCodec.unshift("\u0104\u00d0\u00e2\u0106\u00d5\u0105\u00eb\u00c5\u00c0\u0102\u00e2\u00eb\u0107\u00f2\u00e2\u00f2\u00d5\u0102\u00cf\u00e2\u0106\u00e7\u011a\u0114\u0107\u0119\u00ed\u00f2\u00fd\u00fb\u00f4\u0110\u0124\u0105\u0128\u00f2\u011c\u0101\u0124\u00fd\u010c\u0103\u0100\u00f5", (byte) 7, 66);
                        encodedStrings[12] = EncodedStrings06.unmask("\u00ef\u00f1\u00c0\u00d8\u00d7\u00ff\u00c7\u00f5\u00dd\u00e6\u00c9\u00ec\u00e1\u00d0\u00e7\u0100\u0108\u00e5\u00f9\u00e9\u00d4\u0119\u00e0\u00e1", (byte) 7, 65);
                        break;
                    case 2:
                        encodedStrings[0] = PhraseCodec.restore("\u0504\u0526\u051d\u04f5\u0535\u051b\u0516\u051a\u0522\u0519\u051a\u0545\u0505\u0545\u0529\u0542\u053b\u0528\u050a\u0537\u050d\u0543\u050a\u0552\u054a\u0526\u0552\u0554\u0516\u0556\u0530\u0514", (byte) 7, 69);
                        break;
                    case 4:
                        encodedStrings[0] = LiteralCodec.unshift("\u00fa\u0100\u00d5\u00e0\u00ea\u00c1\u00df\u00bf\u00fc\u00cd\u00e5\u00c7\u00e6\u00e5\u00de\u00cc\u00ea\u0102\u0104\u00d5\u00ec\u00e3\u00e0\u00e1", (byte) 7, 66);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            // rethrow never returns; the throw keyword only satisfies flow analysis, and a checked
            // exception passes out of the initializer unwrapped.
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; linked by name from the call-site bootstrap.
    private static String a(int index, long keySeed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call seed is mixed with two constants; every caller passes the same seed
        // expression for its index, so the derived key is stable per slot.
        long mixedKey = keySeed ^ 35L ^ 0xa819f12c037c432L;

        // A slot is decrypted at most once per cached value; two threads racing on an empty slot
        // may both decrypt it, and the later write replaces the earlier one.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(
                        new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103},
                        StandardCharsets.UTF_8));

                keyFactory = SecretKeyFactory.getInstance(new String(
                        new byte[]{68, 69, 83},
                        StandardCharsets.UTF_8));

            } catch (Exception e) {
                // Failing to obtain the cipher or key factory is not recoverable, so it is
                // reported as an unchecked error with a fixed message.
                throw new RuntimeException(EncodedStrings06.decode("\u04e7\u04f4\u04f3\u04b6\u04f6\u04f2\u04ed\u04f6\u0501\u04f0\u04bd\u04f0\u04fe\u0505\u04fb\u04f5\u0503\u0509\u04c5\u085e\u0860\u0853\u0858\u084e\u0855\u0851\u0856\u0842\u0868\u0858", (byte) 69, 67));
            }

            byte[] keyBytes = new byte[8];
            // Same big-endian split as in loadEncodedStrings; for mixedKey 0x0A0B0C0D0E0F1011 the
            // bytes are 0A, 0B, 0C, 0D, 0E, 0F, 10, 11.
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (mixedKey << (i * 8) >>> 56);
            }

            Key key = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);

            // The slot text is Base64 decoded, decrypted in one doFinal call and read as UTF-8; a
            // bad padding or key surfaces as one of the declared checked exceptions.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Bootstrap for the string call sites: binds each site to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The name argument is never used for the lookup; it appears only in the failure message,
        // so several sites can share one name.
        try {
            // asType adapts the found handle to the site's requested type; CallSiteLinker.site
            // then rejects any result whose target type differs from that request.
            return new MutableCallSite(lookup.findStatic(AntiBotCore.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringTable.reveal("\u0455\u0477\u0479\u0459\u047d\u049c\u0494\u04aa\u0496\u0465\u04a3\u0499\u04a7\u04a1\u046a\u048f\u04b1\u04b0\u04a8\u04ae\u04a8\u047d", (byte) 40, 68),
                            AntiBotCore.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message appends the site name and type so a broken link can be traced to
            // its call.
            throw new RuntimeException(MessageStrings.reveal("\u0490\u049d\u049c\u045f\u049f\u049b\u0496\u049f\u04aa\u0499\u0466\u0499\u04a7\u04ae\u04a4\u049e\u04ac\u04b2\u046e\u0807\u0809\u07fc\u0801\u07f7\u07fe\u07fa\u07ff\u07eb\u0811\u0801\u0485", (byte) 40, 68)
                    + name + TextDecoder.unshift("\u0109", (byte) 40, 66) + type.toString(), e);
        }
    }

    /**
     * Throws any Throwable without wrapping: the cast to T is erased, so checked exceptions escape
     * methods that do not declare them.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * First call links the site and stores it in cell 0; later calls reuse it. invokeExact needs
     * the target type to be exactly (int, long)String, which stringSiteType and asType in c
     * guarantee. Any exception from decryption is rethrown unchanged through pass.
     */
    private static String linkedString0(int id, long value) { CallSiteLinker linker = CallSiteLinker.cells.get(0); if (linker == null) try { linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null); } catch (LinkageError e) { linker = CallSiteLinker.keep(0, null, e); } try { return (String)((CallSite)linker.get()).getTarget().invokeExact(id, value); } catch (Throwable t) { throw CallSiteLinker.pass(t); } }
    /**
     * The handle to c is resolved once and cached in cell 1; a lookup failure is turned into a
     * LinkageError and cached, so every later call rethrows that same error.
     */
    private static MethodHandle bootstrapHandle() { CallSiteLinker linker = CallSiteLinker.cells.get(1); if (linker == null) try { linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(AntiBotCore.class, "c", bootstrapMethodType()), null); } catch (ReflectiveOperationException e) { linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e)); } catch (LinkageError e) { linker = CallSiteLinker.keep(1, null, e); } return (MethodHandle)linker.get(); }
    /**
     * Matches the signature of c: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapMethodType() { Class[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class}; return MethodType.methodType(Object.class, params); }
    /**
     * Every string site takes (int index, long seed) and returns String, matching the invokeExact
     * calls in the linkedString methods.
     */
    private static MethodType stringSiteType() { Class[] params = new Class[]{Integer.TYPE, Long.TYPE}; return MethodType.methodType(String.class, params); }
    /**
     * Same pattern as linkedString0 but with cell 2; each linkedString method owns one distinct
     * cell, from 0 and 2 to 13.
     */
    private static String linkedString1(int id, long value) { CallSiteLinker linker = CallSiteLinker.cells.get(2); if (linker == null) try { linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null); } catch (LinkageError e) { linker = CallSiteLinker.keep(2, null, e); } try { return (String)((CallSite)linker.get()).getTarget().invokeExact(id, value); } catch (Throwable t) { throw CallSiteLinker.pass(t); } }
    private static String linkedString2(int id, long value) { CallSiteLinker linker = CallSiteLinker.cells.get(3); if (linker == null) try { linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null); } catch (LinkageError e) { linker = CallSiteLinker.keep(3, null, e); } try { return (String)((CallSite)linker.get()).getTarget().invokeExact(id, value); } catch (Throwable t) { throw CallSiteLinker.pass(t); } }
    private static String linkedString3(int id, long value) { CallSiteLinker linker = CallSiteLinker.cells.get(4); if (linker == null) try { linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null); } catch (LinkageError e) { linker = CallSiteLinker.keep(4, null, e); } try { return (String)((CallSite)linker.get()).getTarget().invokeExact(id, value); } catch (Throwable t) { throw CallSiteLinker.pass(t); } }
    private static String linkedString4(int id, long value) { CallSiteLinker linker = CallSiteLinker.cells.get(5); if (linker == null) try { linker = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringSiteType()), null); } catch (LinkageError e) { linker = CallSiteLinker.keep(5, null, e); } try { return (String)((CallSite)linker.get()).getTarget().invokeExact(id, value); } catch (Throwable t) { throw CallSiteLinker.pass(t); } }
    private static String linkedString5(int id, long value) { CallSiteLinker linker = CallSiteLinker.cells.get(6); if (linker == null) try { linker = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringSiteType()), null); } catch (LinkageError e) { linker = CallSiteLinker.keep(6, null, e); } try { return (String)((CallSite)linker.get()).getTarget().invokeExact(id, value); } catch (Throwable t) { throw CallSiteLinker.pass(t); } }
    private static String linkedString6(int id, long value) { CallSiteLinker linker = CallSiteLinker.cells.get(7); if (linker == null) try { linker = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringSiteType()), null); } catch (LinkageError e) { linker = CallSiteLinker.keep(7, null, e); } try { return (String)((CallSite)linker.get()).getTarget().invokeExact(id, value); } catch (Throwable t) { throw CallSiteLinker.pass(t); } }
    private static String linkedString7(int id, long value) { CallSiteLinker linker = CallSiteLinker.cells.get(8); if (linker == null) try { linker = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null); } catch (LinkageError e) { linker = CallSiteLinker.keep(8, null, e); } try { return (String)((CallSite)linker.get()).getTarget().invokeExact(id, value); } catch (Throwable t) { throw CallSiteLinker.pass(t); } }
    private static String linkedString8(int id, long value) { CallSiteLinker linker = CallSiteLinker.cells.get(9); if (linker == null) try { linker = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null); } catch (LinkageError e) { linker = CallSiteLinker.keep(9, null, e); } try { return (String)((CallSite)linker.get()).getTarget().invokeExact(id, value); } catch (Throwable t) { throw CallSiteLinker.pass(t); } }
    private static String linkedString9(int id, long value) { CallSiteLinker linker = CallSiteLinker.cells.get(10); if (linker == null) try { linker = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null); } catch (LinkageError e) { linker = CallSiteLinker.keep(10, null, e); } try { return (String)((CallSite)linker.get()).getTarget().invokeExact(id, value); } catch (Throwable t) { throw CallSiteLinker.pass(t); } }
    private static String linkedString10(int id, long value) { CallSiteLinker linker = CallSiteLinker.cells.get(11); if (linker == null) try { linker = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null); } catch (LinkageError e) { linker = CallSiteLinker.keep(11, null, e); } try { return (String)((CallSite)linker.get()).getTarget().invokeExact(id, value); } catch (Throwable t) { throw CallSiteLinker.pass(t); } }
    private static String linkedString11(int id, long value) { CallSiteLinker linker = CallSiteLinker.cells.get(12); if (linker == null) try { linker = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null); } catch (LinkageError e) { linker = CallSiteLinker.keep(12, null, e); } try { return (String)((CallSite)linker.get()).getTarget().invokeExact(id, value); } catch (Throwable t) { throw CallSiteLinker.pass(t); } }
    private static String linkedString12(int id, long value) { CallSiteLinker linker = CallSiteLinker.cells.get(13); if (linker == null) try { linker = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null); } catch (LinkageError e) { linker = CallSiteLinker.keep(13, null, e); } try { return (String)((CallSite)linker.get()).getTarget().invokeExact(id, value); } catch (Throwable t) { throw CallSiteLinker.pass(t); } }

    /**
     * Holds the outcome of one linking attempt: either a value or the LinkageError that linking
     * produced.
     */
    private static final class CallSiteLinker {
        /**
         * Fourteen cells: cell 1 holds the bootstrap handle and the other thirteen hold one call
         * site each.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;
        CallSiteLinker(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet keeps only the first result stored for a cell; a thread that loses the
         * race gets the winner's linker, so all callers share one site.
         */
        static CallSiteLinker keep(int id, Object value, LinkageError error) { cells.compareAndSet(id, null, new CallSiteLinker(value, error)); return cells.get(id); }
        /**
         * A cached failure is thrown on every access, so a site that failed to link never retries.
         */
        Object get() { if (this.error != null) { throw this.error; } return this.value; }
        /**
         * Calls the bootstrap with (lookup, name, type), requires a CallSite whose target type
         * equals the requested type args[2], lets Errors through and wraps anything else in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) { try { Object result = bootstrap.invokeWithArguments(args); if (!(result instanceof CallSite)) throw new ClassCastException(); if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return result; } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
        /**
         * Accepts only a bootstrap whose first parameter is a Lookup and that has at least two
         * parameters; the result is passed through an identity handle of type args[2], which casts
         * it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args)); } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
        /**
         * Maps a reflective failure to the matching linkage error: an existing LinkageError cause
         * is returned as is; IllegalAccess, NoSuchMethod and NoSuchField map to their Error forms,
         * and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) { if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause(); LinkageError result = new IncompatibleClassChangeError(e.getMessage()); if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage()); if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage()); if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage()); result.initCause(e.getCause() == null ? e : e.getCause()); return result; }
        /**
         * Same unwrapped rethrow as rethrow, used by the linkedString methods so decryption
         * exceptions reach callers as thrown.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

}
