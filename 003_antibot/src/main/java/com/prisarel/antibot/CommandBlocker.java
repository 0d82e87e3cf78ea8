/*
 * Builds the set of this plugin's own command names and uses it to set the cancel state of
 * matching player and console commands, and to register two filter listeners when certain classes
 * are present. The class names and the split pattern come from decryptSite0, decryptSite1 and
 * decryptSite2, which each link a call site once through the bootstrap c. That site's target is
 * the static lookup method a, which DES-decrypts a Base64 entry of encryptedStrings on first use
 * and caches the text in decryptedStrings. The static initializer must fill encryptedStrings
 * through initStrings before any lookup runs. The nested Linkage class stores, per slot, either
 * the linked value or the linkage error.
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
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * Registers itself through the default registrar, then adds optional listeners that receive the
 * same name sets that its own handlers match against.
 */
public class CommandBlocker implements EventRegistrar {

    /**
     * Plugin name lowercased with Locale.ENGLISH, so matching does not depend on the server's
     * default locale.
     */
    private final String lowerName;
    /**
     * Command names without a leading prefix character, given to CommandSuggestionFilter.
     */
    private final Set<String> blockedCommands;
    /**
     * The same names with the slashPrefix character in front, used by isBlockedCommand and
     * TabCompleteFilter.
     */
    private final Set<String> blockedCommandsWithPrefix;

    @Override
    public void registerWith(Object o) {
        // Default registration runs first; the cast that follows throws ClassCastException if o is
        // not an AntiBotPlugin.
        EventRegistrar.super.registerWith(o);
        AntiBotPlugin plugin = (AntiBotPlugin) o;
        // The class name is the looked-up string for site lookupIndexA, keyed by the XOR of two
        // constants. The filter is registered only when that class can be found.
        if (ReflectionHelper.isClassAvailable(decryptSite0(lookupIndexA, nameKeyA ^ nameKeyB), new String[zeroLength])) {
            // This filter gets the unprefixed names, unlike the tab-complete filter below.
            plugin.registerListener(new CommandSuggestionFilter(lowerName, blockedCommands), new ListenerOption[listenerIndex]);
        }
        if (ReflectionHelper.isClassAvailable(decryptSite1(lookupIndexB, lookupKeyB ^ lookupKeyC), new String[secondCount])) {
            // This filter gets the prefixed names, since its checks include the leading character.
            plugin.registerListener(new TabCompleteFilter(lowerName, blockedCommandsWithPrefix), new ListenerOption[secondIndex]);
        }
    }

    // Runs last and sets the cancel state of this plugin's own commands
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        // The whole raw message is passed in; isBlockedCommand adds a missing prefix and keeps
        // only the first token.
        if (
                isBlockedCommand(event.getMessage())
        ) {
            // The flag value is written over whatever cancel state earlier listeners set. Because
            // this handler runs at MONITOR priority, no later handler changes it.
            event.setCancelled(playerCancelFlag != 0);
        }
    }

    /**
     * Makes sure the text starts with the expected character, splits it on the looked-up pattern,
     * lowercases the first token and looks it up in blockedCommandsWithPrefix. The low bit of
     * blockFlag or allowFlag gives the result.
     */
    private boolean isBlockedCommand(String command) {
        if (command.isEmpty()) {
            // Handles empty input first, because charAt below would throw
            // StringIndexOutOfBoundsException on an empty string.
            return emptyResult != 0;
        }
        // Console commands usually arrive without the leading character, so one is added. Without
        // it, their first token could never equal the prefixed set entries.
        if (command.charAt(firstCharIndex) != slashChar) {
            command = (char) prefixChar + command;
        }
        // String.split takes the looked-up string as a regular expression, not as plain text.
        String[] parts = command.split(decryptSite2(lookupIndexC, splitKeyA ^ splitKeyB));
        // The length check matters because split drops trailing empty strings, so input made only
        // of separators gives an empty array. Indexing that array would throw.
        return parts.length > 0 && blockedCommandsWithPrefix.contains(parts[commandNameIndex].toLowerCase(Locale.ENGLISH)) ?
                (blockFlag & 1) != 0
                :
                (allowFlag & 1) != 0;
    }

    /**
     * Console and command-block commands take the same path as player commands.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerCommand(ServerCommandEvent event) {
        // The cast to Cancellable runs only when the event actually implements it, so an event
        // type that cannot be cancelled is left alone.
        if (
                event instanceof Cancellable
                        &&
                        isBlockedCommand(event.getCommand())
        ) {
            ((Cancellable) event).setCancelled(serverCancelFlag != 0);
        }
    }

    /**
     * Set in initStrings before the string table is filled.
     */
    private static long desKeySeed;

    // Looked up by name from the call site bootstrap
    private static String a(int siteId, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with two constants to get the 64-bit value from which the DES key
        // bytes are cut.
        long l = key ^ 0x71L ^ 0xe1d28a431c716971L;
        // Each slot is decrypted at most once while it is filled. Later calls with the same siteId
        // return the cached text even if a different key is passed.
        if (decryptedStrings[siteId] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (12 + 56), (byte) (18 + 51),
                        (byte) (14 + 69), (byte) (26 + 21), (byte) (43 + 24), (byte) (12 + 54), (byte) (18 + 49),
                        (byte) (28 + 19), (byte) (34 + 46), (byte) (58 + 17), (byte) (43 + 24), (byte) (23 + 60),
                        (byte) (34 + 19), 80, (byte) (9 + 88), (byte) (87 + 13), (byte) (80 + 20), 105,
                        (byte) (27 + 83), (byte) (96 + 7)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (59 + 24)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(FailureMessageDecoder.decode("\u0448\u0455\u0454\u0417\u0457\u0453\u044e\u0457\u0462\u0451\u041e\u0451\u045f\u0466\u045c\u0456\u0464\u046a\u0426\u07b5\u079f\u07ac\u07b5\u07b5\u07c5\u07c7\u07b5\u07c2\u07b6\u07c1\u07b8\u07bd",
                        (byte) 16, 68));
            }
            // DES takes an eight-byte key, cut from l in big-endian order.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (l >>> 56);
            // Shifting left by i*8 and then unsigned right by 56 isolates byte i. For example, l =
            // 0x0102030405060708 gives key bytes 01 through 08.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (l << i * 8 >>> 56);
            }
            // A wrong key or corrupt entry makes doFinal throw BadPaddingException or
            // IllegalBlockSizeException, and this method declares both.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64 text. The decrypted bytes are read as UTF-8 and stored so that
            // later lookups skip the cipher.
            decryptedStrings[siteId] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[siteId])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[siteId];
    }

    /**
     * Filled by initStrings; a reads from it by site index.
     */
    private static String[] encryptedStrings;

    /**
     * In Java, x >>> n | x << -n is a 32-bit rotate right by n mod 32, because an int shift uses
     * only the low five bits of its distance. ~n + 1 equals -n. The other constants below use the
     * same pattern.
     */
    private static int encryptedCount = 24576 >>> 173 | 24576 << ~173 + 1;

    /**
     * Same index space as encryptedStrings; a null slot means not yet decrypted.
     */
    private static String[] decryptedStrings;

    private static int decryptedCount = 1536 >>> 137 | 1536 << -137;

    /**
     * Builds a cipher from desKeySeed, then stores the Base64 entries in encryptedStrings through
     * the decoder helpers, case by case.
     */
    private static void initStrings() {
        try {
            desKeySeed = 490760112655276678L;
            // Uses the same mask constant as a, so both derive key bytes from a seed in the same
            // way.
            long l = desKeySeed ^ 0xe1d28a431c716971L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (56 + 13), (byte) (61 + 22),
                    (byte) (31 + 16), (byte) (63 + 4), (byte) (41 + 25), (byte) (13 + 54), (byte) (40 + 7), 80,
                    (byte) (37 + 38), (byte) (59 + 8), (byte) (4 + 79), (byte) (9 + 44), (byte) (27 + 53),
                    (byte) (23 + 74), (byte) (80 + 20), (byte) (47 + 53), (byte) (21 + 84), (byte) (19 + 91),
                    (byte) (79 + 24)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (39 + 44)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (l << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int n = 1;
            for (int i = 0; i < n; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = EntryDecoder.decode("\u04f6\u04b6\u04fb\u04ec\u04df\u04c0\u04fb\u04fe\u04f1\u04ee\u04fc\u04c1\u04dd\u04e5\u04ec\u04df\u04e6\u0508\u0504\u0511\u0501\u04df\u04ef\u04e5\u050a\u0504\u0503\u0505\u0503\u04d2\u04db\u04f5\u04d8\u0515\u051e\u04f1\u0513\u051e\u0513\u0520\u051c\u04d8\u04e2\u04e8\u052a\u051b\u052a\u0529\u0507\u0524\u0526\u04f8\u04f0\u04f2\u0509\u0503\u050c\u0508\u0508\u0509\u0505\u04f5\u052b\u0508",
                                (byte) 69, 68);
                        encryptedStrings[1] = PayloadDecoder.decode("\u017b\u013b\u0180\u0171\u0164\u0145\u0180\u0183\u0176\u0173\u0181\u0146\u0162\u016a\u0171\u0164\u016b\u018d\u0189\u0196\u0186\u016c\u0161\u014b\u0165\u0163\u0166\u019d\u019c\u018a\u0188\u01a2\u0197\u015c\u0175\u0194\u0193\u01a8\u0182\u017c\u017a\u01a2\u0188\u01a9\u0177\u01b0\u01a7\u01a1\u01a8\u01ae\u019e\u0171\u01ab\u01a6\u01aa\u01ac\u0178\u018c\u01bb\u01ae\u01ac\u01b4\u01b7\u018e",
                                (byte) 69, 65);
                        encryptedStrings[2] = SuffixDecoder.decode("\u04b9\u04e6\u04bb\u04ea\u04c9\u04f2\u04cd\u04bd\u0501\u04ff\u04e3\u04cc",
                                (byte) 69, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = ChunkDecoder.decode("\u017b\u013b\u0180\u0171\u0164\u0145\u0180\u0183\u0176\u0173\u0181\u0146\u0162\u016a\u0171\u0164\u016b\u018d\u0189\u0196\u0186\u0164\u0174\u016a\u018f\u0189\u0188\u018a\u0188\u0157\u0160\u017a\u015d\u019a\u01a3\u0176\u0198\u01a3\u0198\u01a5\u01a1\u015d\u0167\u016d\u01af\u01a0\u01af\u01ae\u018c\u01a9\u01ab\u017d\u0175\u0172\u0192\u018e\u01a8\u01a8\u018b\u01bd\u01aa\u0195\u01b5\u01c2\u01a1\u017f\u019c\u018e\u01b9\u019f\u01c4\u01aa\u01bb\u01bc\u01b6\u0191",
                                (byte) 69, 66);
                        encryptedStrings[1] = BlockDecoder.decode("\u04f6\u04b6\u04fb\u04ec\u04df\u04c0\u04fb\u04fe\u04f1\u04ee\u04fc\u04c1\u04dd\u04e5\u04ec\u04df\u04e6\u0508\u0504\u0511\u0501\u04e7\u04dc\u04c6\u04e0\u04de\u04e1\u0518\u0517\u0505\u0503\u051d\u0512\u04d7\u04f0\u050f\u050e\u0523\u04fd\u04f7\u04f5\u051d\u0503\u0524\u04f2\u052b\u0522\u051c\u0523\u0529\u0519\u04ec\u0526\u0520\u04ed\u04fd\u050b\u04fe\u052a\u050d\u04f5\u0518\u04fb\u052e",
                                (byte) 69, 67);
                        encryptedStrings[2] = TailDecoder.decode("\u014b\u0152\u0160\u014d\u0180\u0182\u0161\u013b\u0148\u014a\u017a\u0151",
                                (byte) 69, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = ShortDecoder.decode("\u0134\u017b\u015e\u0175\u0185\u0175\u015d\u0169\u0144\u014b\u017d\u0146\u0187\u0187\u0180\u0151\u0168\u0191\u0187\u018c\u0191\u015f\u015c\u015d",
                                (byte) 69, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = DescriptorDecoder.decodeEntry("\u0533\u0539\u053a\u0539\u0554\u0554\u055f\u056c\u055f\u0539\u0581\u0562\u0570\u053f\u0585\u0589\u0584\u0559\u0560\u0548\u054a\u0567\u0554\u0555",
                                (byte) 69, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure is rethrown unchanged. Thrown during class initialization, a non-Error
            // surfaces as ExceptionInInitializerError.
            throw sneakyThrow(throwable);
        }
    }

    static {
        // Static initializers run in textual order, so both counts are already set here. Moving
        // this block above their declarations would allocate arrays of length zero.
        encryptedStrings = new String[encryptedCount];
        decryptedStrings = new String[decryptedCount];
        initStrings();
    }

    /**
     * The separator constants become single characters appended to the plugin name in the
     * constructor.
     */
    private static final int separatorOne = Integer.reverse(-973078528);

    private static final int separatorTwo = Integer.reverse(1543503872);

    private static final int separatorThree = 50688 >>> 105 | 50688 << ~105 + 1;

    private static final int zeroIndex = Integer.reverse(0);

    private static final int separatorFour = (202752 >>> 171 | 202752 << -171) & ~0;

    private static final int separatorFive = Integer.reverse(1543503872);

    private static final int separatorSix = Integer.reverse(-973078528);

    /**
     * Slot index passed to a for the first class-name lookup.
     */
    private static final int lookupIndexA = (0 >>> 133 | 0 << ~133 + 1) & ~0;

    /**
     * XOR'd with nameKeyB to form the key argument for that lookup.
     */
    private static final long nameKeyA = Long.reverse(7014916170333680480L);

    private static final long nameKeyB = Long.reverse(-8214565720323784704L);

    private static final int zeroLength = Integer.reverse(0);

    private static final int listenerIndex = (0 >>> 15 | 0 << ~15 + 1) & ~0;

    /**
     * Slot index for the second class-name lookup, keyed by lookupKeyB XOR lookupKeyC.
     */
    private static final int lookupIndexB = Integer.reverse(Integer.MIN_VALUE);

    private static final long lookupKeyB = Long.reverse(7014916170333680480L);

    private static final long lookupKeyC = Long.reverse(-8214565720323784704L);

    private static final int secondCount = Integer.reverse(0);

    private static final int secondIndex = Integer.reverse(0);

    /**
     * Only whether this value is non-zero matters; onPlayerCommand passes that to setCancelled.
     */
    private static final int playerCancelFlag = Integer.reverse(0);

    private static final int serverCancelFlag = 0 >>> 69 | 0 << ~69 + 1;

    private static final int emptyResult = Integer.reverse(0);

    private static final int firstCharIndex = (0 >>> 218 | 0 << -218) & ~0;

    /**
     * Compared with the first character of a command to decide whether to prepend prefixChar.
     */
    private static final int slashChar = (385024 >>> 141 | 385024 << ~141 + 1) & ~0;

    private static final int prefixChar = (6160384 >>> 241 | 6160384 << -241) & ~0;

    /**
     * Slot index whose decrypted text is the split pattern.
     */
    private static final int lookupIndexC = 134217728 >>> 250 | 134217728 << -250;

    private static final long splitKeyA = Long.reverse(7014916170333680480L);

    private static final long splitKeyB = Long.reverse(-8214565720323784704L);

    private static final int commandNameIndex = (0 >>> 8 | 0 << ~8 + 1) & ~0;

    /**
     * Only the low bit of this and allowFlag is tested in isBlockedCommand.
     */
    private static final int blockFlag = 16777216 >>> 56 | 16777216 << -56;

    private static final int allowFlag = 0 >>> 201 | 0 << -201;

    private static final int slashPrefix = (788529152 >>> 184 | 788529152 << ~184 + 1) & ~0;

    /**
     * Builds two name forms: the name with one separator, and the name, a separator, the name
     * again and another separator. Each DefaultsHolder command adds both forms again with its
     * lowercased command name appended after the name. The HashSet drops duplicates.
     */
    public CommandBlocker(AntiBotPlugin plugin) {
        lowerName = plugin.getName2().toLowerCase(Locale.ENGLISH);
        Set<String> commands = new HashSet<>();
        commands.add(lowerName + (char) separatorOne);
        commands.add(lowerName + (char) separatorTwo + lowerName + (char) separatorThree);
        DefaultsHolder[] defaults = DefaultsHolder.values();
        int length = defaults.length;
        for (int index = zeroIndex; index < length; index++) {
            String cmd = defaults[index].getCommandName().toLowerCase(Locale.ENGLISH);
            commands.add(lowerName + cmd + (char) separatorFour);
            commands.add(lowerName + (char) separatorFive + lowerName + cmd + (char) separatorSix);
        }
        blockedCommands = WrappedSet.wrap(commands);
        // Builds the prefixed copy from the same raw set, so both sets always hold the same names.
        blockedCommandsWithPrefix = WrappedSet.wrap(commands
                .stream()
                .map(c -> (char) slashPrefix + c)
                .collect(Collectors.toSet()));
    }

    // Bootstrap that links each call site to the string lookup method
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            CommandBlocker.class,
                            new String(new byte[]{(byte) (61 + 36)}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u0125\u0147\u0149\u0129\u014d\u016c\u0164\u017a\u0166\u0135\u0173\u0169\u0177\u0171\u013a\u015f\u0181\u0180\u0178\u017e\u0178\u014d",
                                    (byte) 63, 65), CommandBlocker.class.getClassLoader()))
                            .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.decode("\u0160\u016d\u016c\u012f\u016f\u016b\u0166\u016f\u017a\u0169\u0136\u0169\u0177\u017e\u0174\u016e\u017c\u0182\u013e\u04cd\u04b7\u04c4\u04cd\u04cd\u04dd\u04df\u04cd\u04da\u04ce\u04d9\u04d0\u04d5\u0157",
                    (byte) 63, 66) + name
                    + SeparatorDecoder.decode("\u0535", (byte) 63, 70)
                    + type.toString(), e);
        }
    }

    /**
     * Erasure lets a checked throwable escape without being declared or wrapped. The return type
     * lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links slot 0 on first use and then invokes its target. invokeExact requires the target to be
     * exactly (int, long)String, which Linkage.site checks when linking.
     */
    private static String decryptSite0(int arg0, long arg1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", MethodType.methodType(String.class, int.class, long.class)), null);
            } catch (LinkageError e) {
                // A failed link is cached, so every later call rethrows the same LinkageError
                // instead of trying again.
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linked.get()).getTarget();
            return (String) mh.invokeExact(arg0, arg1);
        } catch (Throwable x) {
            throw Linkage.pass(x);
        }
    }

    /**
     * Caches a handle to c in slot 1 for all three lookup sites. Reflective failures are turned
     * into the matching LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                                .findStatic(
                                        CommandBlocker.class,
                                        "c",
                                        MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class)),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same as decryptSite0, but it caches its call site in slot 2.
     */
    private static String decryptSite1(int arg0, long arg1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", MethodType.methodType(String.class, int.class, long.class)), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linked.get()).getTarget();
            return (String) mh.invokeExact(arg0, arg1);
        } catch (Throwable x) {
            throw Linkage.pass(x);
        }
    }

    /**
     * Same as decryptSite0, but it caches its call site in slot 3. It passes the same name as
     * decryptSite0, which c uses only in its error message.
     */
    private static String decryptSite2(int arg0, long arg1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", MethodType.methodType(String.class, int.class, long.class)), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            MethodHandle mh = ((CallSite) linked.get()).getTarget();
            return (String) mh.invokeExact(arg0, arg1);
        } catch (Throwable x) {
            throw Linkage.pass(x);
        }
    }

    // Caches a linked value or the linkage error per call site slot
    private static final class Linkage {
        /**
         * One slot for each of the four cached links, indexes 0 to 3.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        /**
         * Calls the bootstrap with lookup, name and type. It rejects a result that is not a
         * CallSite or whose target type differs from args[2]. Errors pass through unchanged and
         * any other throwable becomes BootstrapMethodError.
         */
        private static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object o = bootstrap.invokeWithArguments(args);
                if (!(o instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodHandle target = ((CallSite) o).getTarget();
                if (!target.type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return o;
            } catch (Error e) {
                throw e;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        /**
         * Requires the bootstrap to take at least two parameters, the first a Lookup. It passes
         * the bootstrap's result through an identity handle typed by args[2], which casts it to
         * that class.
         */
        private static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                MethodType type = bootstrap.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a slot. Returning the stored value means
         * racing threads all use the same Linkage.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every access, never replaced by a later success.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        private static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }

        /**
         * Maps a reflective exception to the LinkageError subtype with the same meaning; later
         * checks override the default. A cause that is already a LinkageError is returned as is.
         * Otherwise the cause is x's cause, or x itself if it has none. For example, a
         * NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        private static LinkageError failure(ReflectiveOperationException x) {
            Throwable t = x.getCause();
            if (t instanceof LinkageError) {
                return (LinkageError) t;
            }
            LinkageError le = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException) {
                le = new IllegalAccessError(x.getMessage());
            }
            if (x instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(x.getMessage());
            }
            if (x instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(x.getMessage());
            }
            t = x.getCause();
            le.initCause(t != null ? t : x);
            return le;
        }
    }
}
