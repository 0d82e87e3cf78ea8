/*
 * Checks proxy chat messages and prunes tab-complete suggestions against a set of command labels
 * built from the bootstrap's lowercased getVersion() string and each ActionKind label. The
 * constructor builds two label sets, isBlockedMessage matches a message's first token against one
 * of them, and accept hands the other to a CommandFilter once a class-presence check passes.
 * Characters, indices and flags come from static int and long fields set in the static
 * initializer. Two strings, the token separator and the checked name, are DES-decrypted on first
 * use through a MutableCallSite whose pieces are cached in the Linkage cells.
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
import java.util.List;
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

import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.event.EventHandler;

/**
 * Both event handlers and accept read the label sets built once in the constructor; the static
 * state they need is ready because class initialization finishes before any instance exists.
 */
public class AntiBotChatListener implements PluginListener {

    /**
     * Bare labels as built in the constructor, with no leading prefix character; handed to
     * CommandFilter in accept.
     */
    private final Set<String> exactNames;
    /**
     * The same labels, each with the commandPrefix character in front; isBlockedMessage compares a
     * message's first token against these.
     */
    private final Set<String> lowerNames;
    /**
     * Lowercased getVersion() string, used as the stem of every label and of the suggestion prefix
     * in onTabComplete.
     */
    private final String lowerName;

    public AntiBotChatListener(BungeeAntiBotBootstrap bootstrap) {
        // Locale.ENGLISH keeps lowercasing independent of the server's default locale, so matching
        // in isBlockedMessage stays stable.
        lowerName = bootstrap.getVersion().toLowerCase(Locale.ENGLISH);
        Set<String> alts = new HashSet<>();

        // Each label is the stem plus one or more single characters taken from the static int
        // fields, cast to char.
        alts.add(lowerName + (char) labelSuffix);
        alts.add(lowerName + (char) namespaceSeparator + lowerName + (char) namespacedLabelSuffix);

        // Each ActionKind adds two more labels, so the set holds two plus two per constant, fewer
        // if any built strings coincide.
        for (ActionKind action : ActionKind.values()) {
            String lowerAction = action.getLabel().toLowerCase(Locale.ENGLISH);
            alts.add(lowerName + lowerAction + (char) actionSuffix);
            alts.add(lowerName + (char) actionNamespaceSeparator + lowerName + lowerAction + (char) namespacedActionSuffix);
        }

        exactNames = WrappedSet.wrap(alts);
        // Derived from alts before wrapping, so both sets hold the same labels and differ only by
        // the prefix character.
        lowerNames = WrappedSet.wrap(alts.stream().map(s -> (char) commandPrefix + s).collect(Collectors.toSet()));
    }

    /**
     * A byte priority of 127 sorts after BungeeCord's named priorities, so this handler runs once
     * the other chat handlers have had their turn.
     */
    @EventHandler(priority = Byte.MAX_VALUE)
    public void onChat(ChatEvent event) {
        String message = event.getMessage();
        if (isBlockedMessage(message)) {
            event.setCancelled(cancelFlag != 0);
        }
    }

    /**
     * Returns a boolean taken from a static flag in each branch: emptyMessageResult and
     * nonCommandResult are rotations of zero, so empty and non-command messages give false.
     */
    private boolean isBlockedMessage(String message) {
        if (message.isEmpty()) {
            return emptyMessageResult != 0;
        }
        // messageFirstIndex is zero (zero rotated by any distance stays zero), so this tests the
        // first character.
        if (message.charAt(messageFirstIndex) != messageCommandChar) {
            return nonCommandResult != 0;
        }
        // String.split takes a regular expression; the pattern is the string decrypted at index 1,
        // because separatorIndex is 2^26 rotated right by 90 mod 32 = 26, which is 1.
        String[] parts = message.split(linkedDecodeOne(separatorIndex, separatorKey ^ separatorKeyMask));
        // Only the first token counts (commandPartIndex is Integer.reverse(0), that is 0),
        // lowercased before lookup. If split yields no tokens, as when the message is made only of
        // separators, the allowed branch is taken. blockedResult is
        // Integer.reverse(Integer.MIN_VALUE) = 1, so a match returns true; allowedResult is 0, so
        // a miss returns false.
        return parts.length > 0
            && lowerNames.contains(parts[commandPartIndex].toLowerCase(Locale.ENGLISH))
            ? (blockedResult & 1) != 0
            : (allowedResult & 1) != 0;
    }

    @Override
    public void accept(Object raw) {
        // The interface's default accept runs first; the filter below is added only in addition to
        // it.
        PluginListener.super.accept(raw);
        // The index argument works out to 0 (checkIndex is 0 and checkIndexMask is -1 rotated,
        // still -1), so the string decrypted at slot 0 is the name checked. raw must be a
        // BungeeAntiBotBootstrap, or the cast throws ClassCastException; checkArgumentCount and
        // dispatcherCount are both 0, so both arrays passed are empty.
        if (ReflectionUtils.isClassPresent(linkedDecodeTwo(checkIndex & checkIndexMask, checkKey), new String[checkArgumentCount])) {
            ((BungeeAntiBotBootstrap) raw).addFilter(
                new CommandFilter(lowerName, exactNames),
                new Dispatcher[dispatcherCount]
            );
        }
    }

    /**
     * Priority -32 matches BungeeCord's LOW level, so this runs before normal-priority
     * tab-complete handlers.
     */
    @EventHandler(priority = -32)
    public void onTabComplete(TabCompleteEvent event) {
        if (event.isCancelled()) {
            return;
        }
        List<String> suggestions = event.getSuggestions();
        if (suggestions.isEmpty()) {
            return;
        }
        // The cursor is trimmed first, so leading spaces do not hide the command character; an
        // empty cursor still falls through to pruning.
        String cursor = event.getCursor().trim();
        if (!cursor.isEmpty() && cursor.charAt(cursorFirstIndex) != cursorCommandChar) {
            return;
        }
        // Written as (a && b) ? keep : remove. A suggestion survives only when it neither starts
        // with a character, the stem and a second character nor counts as blocked. keepSuggestion
        // is 0, so survivors are not removed. removeSuggestion is 262144 = 2^18 rotated right by
        // 242 mod 32 = 18, giving 1, so every other suggestion is removed. removeIf edits the
        // event's list in place, so that list must be modifiable.
        suggestions.removeIf(s -> !s.startsWith((char) suggestionCommandChar + lowerName + (char) suggestionSeparator) && !isBlockedMessage(s) ? (keepSuggestion & 1) != 0 : (removeSuggestion & 1) != 0);
    }

    /**
     * The x >>> n | x << ~n+1 pattern is a right rotation by n mod 32, since ~n+1 equals -n and
     * int shifts use only the low five bits of the distance.
     */
    private static int labelSuffix = 25952256 >>> 178 | 25952256 << ~178 + 1;
    private static int namespaceSeparator;
    private static int namespacedLabelSuffix;
    private static int actionSuffix;
    private static int actionNamespaceSeparator;
    private static int namespacedActionSuffix;
    private static int checkIndex;
    private static int checkIndexMask;
    private static long checkKey;
    private static int checkArgumentCount;
    private static int dispatcherCount;
    private static int cancelFlag;
    private static int cursorFirstIndex;
    private static int cursorCommandChar;
    private static int emptyMessageResult;
    private static int messageFirstIndex;
    private static int messageCommandChar;
    private static int nonCommandResult;
    private static int separatorIndex;
    private static long separatorKey;
    private static long separatorKeyMask;
    private static int commandPartIndex;
    private static int blockedResult;
    private static int allowedResult;
    private static int suggestionCommandChar;
    private static int suggestionSeparator;
    private static int removeSuggestion;
    private static int keepSuggestion;
    private static int commandPrefix;
    private static int decodedCount;
    private static int encodedCount;
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long cipherKey;

    static {
        namespaceSeparator = (118784 >>> 203 | 118784 << ~203 + 1) & ~0;
        namespacedLabelSuffix = Integer.reverse(-973078528);
        actionSuffix = 405504 >>> 12 | 405504 << ~12 + 1;
        actionNamespaceSeparator = 475136 >>> 45 | 475136 << ~45 + 1;
        namespacedActionSuffix = 805306374 >>> 220 | 805306374 << -220;
        // Zero rotated by any distance stays zero, and & ~0 leaves any value unchanged.
        checkIndex = (0 >>> 114 | 0 << -114) & ~0;
        checkIndexMask = -1 >>> 233 | -1 << ~233 + 1;
        // Long.reverse and Integer.reverse flip the bit order; for example Integer.reverse(0)
        // stays 0.
        checkKey = Long.reverse(5671787773501086884L);
        checkArgumentCount = Integer.reverse(0);
        dispatcherCount = 0 >>> 128 | 0 << -128;
        cancelFlag = Integer.reverse(0);
        cursorFirstIndex = 0 >>> 19 | 0 << ~19 + 1;
        cursorCommandChar = (1540096 >>> 175 | 1540096 << ~175 + 1) & ~0;
        emptyMessageResult = 0 >>> 41 | 0 << ~41 + 1;
        messageFirstIndex = (0 >>> 35 | 0 << ~35 + 1) & ~0;
        messageCommandChar = 96256 >>> 139 | 96256 << -139;
        nonCommandResult = 0 >>> 53 | 0 << ~53 + 1;
        separatorIndex = 67108864 >>> 90 | 67108864 << -90;
        separatorKey = Long.reverse(3798290328514960548L);
        separatorKeyMask = Long.reverse(8791026472627208192L);
        commandPartIndex = Integer.reverse(0);
        blockedResult = Integer.reverse(Integer.MIN_VALUE);
        allowedResult = 0 >>> 93 | 0 << -93;
        suggestionCommandChar = 770048 >>> 110 | 770048 << ~110 + 1;
        suggestionSeparator = (29696 >>> 137 | 29696 << ~137 + 1) & ~0;
        removeSuggestion = (262144 >>> 242 | 262144 << ~242 + 1) & ~0;
        keepSuggestion = 0 >>> 91 | 0 << ~91 + 1;
        commandPrefix = Integer.reverse(-201326592);
        // 2^20 rotated right by 211 mod 32 = 19 gives 2; encodedCount is Integer.reverse(2^30) =
        // 2, so both string tables have exactly slots 0 and 1.
        decodedCount = (1048576 >>> 211 | 1048576 << -211) & ~0;
        encodedCount = Integer.reverse(1073741824);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must come last, because it writes into encodedStrings, which is only allocated on the
        // line above.
        initializeStaticState();
    }

    // Liga o call site ao método estático "a" desta classe, procurado pelo nome.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        // Serves as the bootstrap handle fetched by bootstrapHandle. asType adapts the found
        // method to the requested type, so the check in Linkage.createSite sees the exact (int,
        // long) String type.
        try {
            return new MutableCallSite(lookup.findStatic(
                AntiBotChatListener.class,
                new String(new byte[]{97}, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(StringDecoderK.decode("\u0535\u0557\u0559\u0539\u055d\u057c\u0574\u058a\u0576\u0545\u0583\u0579\u0587\u0581\u054a\u056f\u0591\u0590\u0588\u058e\u0588\u055d", (byte)81, 69), AntiBotChatListener.class.getClassLoader())
            ).asType(methodType));
        } catch (Exception exception) {
            // Any lookup or descriptor failure becomes an unchecked exception whose message
            // includes the requested name and type.
            throw new RuntimeException(StringDecoder1.decode("\u0184\u0191\u0190\u0153\u0193\u018f\u018a\u0193\u019e\u018d\u015a\u018d\u019b\u01a2\u0198\u0192\u01a0\u01a6\u0162\u04d4\u04f6\u04e8\u04fc\u04f7\u04fe\u04f8\u04de\u0502\u04f2\u0502\u0506\u04f5\u017b", (byte)81, 66) + name + StringDecoder03.decode("\u015b", (byte)81, 65) + methodType.toString(), exception);
        }
    }

    // Prepara a chave e preenche as strings cifradas usadas por a(int, long).
    private static void initializeStaticState() {
        try {
            cipherKey = 2682446768666078508L;
            // The stored long is XORed with a fixed mask; a(int, long) applies the same mask to
            // its own key.
            long key = cipherKey ^ 0xdaa7cc4e9912f8c3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (16 + 52), (byte) (44 + 25),
                    (byte) (10 + 73), 47, (byte) (54 + 13), (byte) (21 + 45), (byte) (42 + 25), (byte) (23 + 24),
                    (byte) (14 + 66), (byte) (26 + 49), 67, (byte) (25 + 58), (byte) (18 + 35), (byte) (2 + 78),
                    (byte) (80 + 17), (byte) (25 + 75), (byte) (82 + 18), (byte) (39 + 66), (byte) (32 + 78),
                    (byte) (9 + 94)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (19 + 64)},
                    StandardCharsets.UTF_8));
            // Splits the long into eight bytes from most to least significant: for
            // 0x0102030405060708 the bytes are 01 through 08, because shifting left by 8*i then
            // right by 56 isolates the i-th byte from the top.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an eight-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int entryCount = 1;
            // The loop counter picks one switch case per pass; with entryCount at one, a single
            // pass runs.
            for (int entry = 0; entry < entryCount; entry++) {
                switch (entry) {
                    case 0:
                        // Slots 0 and 1 hold the Base64 text that a(int, long) later decodes and
                        // decrypts.
                        encodedStrings[0] = StringDecoderK.decodeEntry("\u0412\u042e\u03fa\u043a\u0410\u041e\u043b\u041e\u041d\u0438\u03fd\u0427\u0449\u0436\u0420\u0444\u042d\u0426\u0441\u0419\u0407\u043d\u0425\u040d\u043d\u0431\u0421\u042b\u0411\u043a\u0439\u043d\u042e\u044d\u0434\u0440\u0418\u0420\u0462\u0452\u042e\u0432\u0464\u043e\u0462\u0466\u0460\u044d\u043f\u046c\u046e\u0462\u043a\u043e\u046d\u042d\u0448\u0474\u0434\u046d\u0431\u0431\u0473\u045b\u0456\u047a\u0479\u0469\u043c\u0477\u0472\u0472\u0451\u047e\u047c\u0457\u0453\u0448\u048b\u0475\u0488\u0465\u047e\u048a\u0459\u045a\u0457\u0458",
                                (byte) 5, 67);
                        encodedStrings[1] = SecondaryStringDecoder.decode("\u03fc\u0412\u0436\u040c\u03fd\u042f\u0410\u040d\u0421\u0426\u03fe\u040c",
                                (byte) 5, 68);
                        break;
                    case 1:
                        encodedStrings[0] = FallbackStringDecoder.decode("\u0412\u042e\u03fa\u043a\u0410\u041e\u043b\u041e\u041d\u0438\u03fd\u0427\u0449\u0436\u0420\u0444\u042d\u0426\u0441\u0419\u0407\u043d\u0425\u040d\u043d\u0431\u0421\u042b\u0411\u043a\u0439\u043d\u042e\u044d\u0434\u0440\u0418\u0420\u0462\u0452\u042e\u0432\u0464\u043e\u0462\u0466\u0460\u044d\u043f\u046c\u046e\u0462\u043a\u043e\u046d\u042d\u0448\u0474\u0434\u046d\u0431\u0431\u0473\u045b\u0456\u047a\u0479\u0469\u043c\u0477\u0472\u0472\u0451\u047e\u047c\u0460\u0442\u0465\u0467\u0474\u0446\u0460\u045f\u047f\u045f\u047c\u0493\u048e\u0482\u0470\u0490\u0496\u0495\u0457\u0477\u0495",
                                (byte) 5, 67);
                        encodedStrings[1] = AlternateStringDecoder.decode("\u00da\u00eb\u00f4\u00e3\u00fd\u00df\u00e7\u00c5\u0104\u00d5\u0102\u00d1",
                                (byte) 5, 65);
                        break;
                    case 2:
                        encodedStrings[0] = BackupStringDecoder.decode("\u00bc\u00f9\u00f7\u00f4\u00f1\u00f8\u00f6\u00c1\u0107\u00cb\u0100\u0102\u0109\u0101\u00ea\u00c9\u00eb\u00ce\u0107\u010a\u00de\u00ff\u0100\u010a\u0110\u011b\u010c\u0108\u00ea\u010f\u00f0\u00da",
                                (byte) 5, 66);
                        break;
                    case 4:
                        encodedStrings[0] = ReserveStringDecoder.decode("\u00d9\u00de\u00d2\u00e2\u0102\u00e3\u00f9\u0109\u00f9\u00df\u00c9\u00fd\u00e0\u0106\u00cc\u00eb\u00e9\u0114\u00eb\u0103\u00ec\u00ef\u00dc\u00dd",
                                (byte) 5, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // sneakyThrow rethrows any failure unchanged, checked ones included, so a failing
            // setup aborts class initialization.
            throw sneakyThrow(throwable);
        }
    }

    // Decifra a string do índice informado e a guarda em cache; chamado pelo call site.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The same XOR mask as in initializeStaticState plus 0x5e is applied, so the decryption
        // key depends on the caller's key argument.
        long mixedKey = key ^ 0x5eL ^ 0xdaa7cc4e9912f8c3L;
        // Results are cached per index, not per key: a later call with the same index returns the
        // cached text whatever key it passes. index must be 0 or 1, or the array access throws.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (55 + 13), (byte) (8 + 61), (byte) (58 + 25),
                        (byte) (14 + 33), (byte) (42 + 25), (byte) (39 + 27), (byte) (44 + 23), (byte) (46 + 1),
                        (byte) (65 + 15), (byte) (24 + 51), (byte) (36 + 31), (byte) (2 + 81), (byte) (12 + 41), 80,
                        (byte) (51 + 46), (byte) (83 + 17), (byte) (24 + 76), (byte) (91 + 14), 110, (byte) (29 + 74)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (65 + 3), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Failure to obtain the cipher or key factory becomes an unchecked exception
                // before any key bytes are built.
                throw new RuntimeException(FallbackStringDecoder.decodeMessage("\u00f6\u0103\u0102\u00c5\u0105\u0101\u00fc\u0105\u0110\u00ff\u00cc\u00ff\u010d\u0114\u010a\u0104\u0112\u0118\u00d4\u0446\u0468\u045a\u046e\u0469\u0470\u046a\u0450\u0474\u0464\u0474\u0478\u0467",
                        (byte) 10, 65));
            }
            // Same most-significant-first byte split as in initializeStaticState.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int shift = 1; shift < 8; shift++) {
                keyBytes[shift] = (byte) (mixedKey << shift * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8 before caching.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Uses Linkage cell 0 for its call site, built on first call from bootstrapHandle and
     * decodeType.
     */
    private static String linkedDecodeOne(int index, long key) {
        try {
            Linkage linkage = Linkage.cells.get(0);
            if (linkage == null) {
                try {
                    // A LinkageError during creation is cached in the cell, so every later call
                    // rethrows the same error instead of retrying.
                    linkage = Linkage.store(0, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
                } catch (LinkageError error) {
                    linkage = Linkage.store(0, null, error);
                }
            }
            // invokeExact needs the call to match (int, long) String exactly, which is why the
            // result is cast to String and the arguments keep their int and long types.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            // Any throwable, checked ones included, leaves unchanged through the generic cast in
            // propagate.
            throw Linkage.<RuntimeException>propagate(throwable);
        }
    }

    /**
     * Same as linkedDecodeOne but caches its call site in cell 2, so the two entry points link
     * independently.
     */
    private static String linkedDecodeTwo(int seed, long key) {
        try {
            Linkage linkage = Linkage.cells.get(2);
            if (linkage == null) {
                try {
                    linkage = Linkage.store(2, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
                } catch (LinkageError error) {
                    linkage = Linkage.store(2, null, error);
                }
            }
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>propagate(throwable);
        }
    }

    /**
     * Matches the parameters of a(int, long) and the invokeExact calls; a mismatch would fail the
     * type check in createSite.
     */
    private static MethodType decodeType() {
        Class<?>[] args = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    /**
     * Matches c's signature, which findStatic in bootstrapHandle needs in order to resolve it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Cell 1 caches the handle to c, shared by both decode entry points.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.store(1,
                    MethodHandles.lookup().findStatic(AntiBotChatListener.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError, so the cache
                // holds only one kind of error.
                linkage = Linkage.store(1, null, Linkage.toLinkageError(error));
            } catch (LinkageError error) {
                linkage = Linkage.store(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * The unchecked cast to T is erased at runtime, so a checked throwable passes through without
     * a throws clause; the declared return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Holds either a value or a LinkageError for one cell of the cache.
     */
    private static final class Linkage {

        /**
         * Three cells: 0 and 2 hold the two call sites, 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage store(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry; a thread that loses the race gets back
            // the winner's entry, so all callers see one result per cell.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the cached error on every call, so a failed link stays failed.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are the lookup, name and MethodType; the result must be a CallSite whose target
         * type equals that MethodType.
         */
        static Object createSite(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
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
         * Requires a bootstrap taking at least two parameters with a Lookup first. Its result goes
         * through an identity handle of the class in args[2], which checks and casts it to that
         * type.
         */
        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Prefers an existing LinkageError cause. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, falling back to
         * IncompatibleClassChangeError.
         */
        static LinkageError toLinkageError(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the original exception's cause, or the exception itself
            // when it has none.
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, for the decode entry points.
         */
        static <T extends Throwable> RuntimeException propagate(Throwable throwable) throws T {
            throw (T) throwable;
        }

    }

}
