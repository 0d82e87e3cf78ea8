/*
 * Builds two sets of command strings from the plugin's lowercased command name and configured
 * suffix, one plain and one with a leading prefix character, and checks player and console
 * commands against the prefixed set. At registration it may also add chat and tab-completion
 * listeners that get the plain set, each gated by a class check. The split regex and the checked
 * class names come from three resolver methods, each linking a MutableCallSite once and caching it
 * in a shared four-slot array. Each call site targets a static method that Base64-decodes an entry
 * of encryptedStrings, decrypts it with a DESKeySpec key derived from its long argument, and
 * memoizes the text in decryptedStrings. The static initializer must set every int constant,
 * allocate both arrays and fill encryptedStrings before any of these paths run.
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
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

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

public class CommandBlocker implements AbstractCommandBlocker {
    private static int plainSuffix = Integer.reverse(-973078528);
    private static int extendedSuffix = Integer.reverse(-973078528);
    private static int namespaceSeparator;
    private static int namespacedSuffix;
    private static int extendedNamespaceSeparator;
    private static int namespacedExtendedSuffix;
    private static int commandCount;
    private static int cachedBytes;
    private static int extendedIndex;
    private static int namespacedIndex;
    private static int namespacedExtendedIndex;
    private static int slashedCommandCount;
    private static int decodedNames;
    private static int plainSlash;
    private static int slashedExtendedIndex;
    private static int extendedSlash;
    private static int slashedNamespacedIndex;
    private static int namespacedSlash;
    private static int slashedNamespacedExtendedIndex;
    private static int namespacedExtendedSlash;
    private static int chatFilterIndex;
    private static long chatFilterKey;
    private static long chatFilterKeyMask;
    private static int chatFilterArgCount;
    private static int chatFilterOptionCount;
    private static int tabFilterIndex;
    private static long tabFilterKey;
    private static long tabFilterKeyMask;
    private static int tabFilterArgCount;
    private static int tabFilterOptionCount;
    private static int cancelPlayerCommands;
    private static int cancelServerCommands;
    private static int prefixIndex;
    private static int commandPrefix;
    private static int addedPrefix;
    private static int splitRegexIndex;
    private static int splitRegexMask;
    private static long splitRegexKey;
    private static int commandPartIndex;
    private static int allowAllCommands;
    private static int decryptedCount;
    private static int encryptedCount;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long stringKey;
    private final Set<String> blockedCommands;
    private final Set<String> blockedCommandsBare;

    /**
     * Lowercasing with Locale.ENGLISH keeps matching independent of the server's default locale,
     * and isBlockedCommand lowercases input the same way. Four forms are built: the name, the name
     * plus suffix, and each of those behind the name and a separator. Each form then gets a
     * trailing character. The static index fields decide each string's slot in the arrays.
     */
    public CommandBlocker(AntiBotBootstrap2 plugin) {
        String version = plugin.getCommandName().toLowerCase(Locale.ENGLISH);
        String serverFile = plugin.getCore().getSettings().getCommandSuffix().toLowerCase(Locale.ENGLISH);
        String privacyFile = version + (char) plainSuffix;
        String aboutFile = version + serverFile + (char) extendedSuffix;
        String leagueFile = version + (char) namespaceSeparator + version + (char) namespacedSuffix;
        String accountFile = version + (char) extendedNamespaceSeparator + version + serverFile + (char) namespacedExtendedSuffix;
        String[] commands = new String[commandCount];
        commands[cachedBytes] = privacyFile;
        commands[extendedIndex] = aboutFile;
        commands[namespacedIndex] = leagueFile;
        commands[namespacedExtendedIndex] = accountFile;
        this.blockedCommands = CollectionUtils.of(commands);
        // The same four strings, each with one character put in front, become the set that
        // isBlockedCommand checks.
        String[] slashedCommands = new String[slashedCommandCount];
        slashedCommands[decodedNames] = (char) plainSlash + privacyFile;
        slashedCommands[slashedExtendedIndex] = (char) extendedSlash + aboutFile;
        slashedCommands[slashedNamespacedIndex] = (char) namespacedSlash + leagueFile;
        slashedCommands[slashedNamespacedExtendedIndex] = (char) namespacedExtendedSlash + accountFile;
        this.blockedCommandsBare = CollectionUtils.of(slashedCommands);
    }

    @Override
    public void register(Object plugin) {
        // The interface's default registration runs first, and only then are the optional
        // listeners added.
        AbstractCommandBlocker.super.register(plugin);
        AntiBotBootstrap2 antiBotPlugin = (AntiBotBootstrap2) plugin;
        // The class name to test is resolved at run time from an index and a long key made by XOR
        // of two constants. The ChatCommandFilter listener is registered only when
        // StringUtils.hasClass reports true for it.
        if (StringUtils.hasClass(resolveChatFilterName(chatFilterIndex, chatFilterKey ^ chatFilterKeyMask), new String[chatFilterArgCount])) {
            antiBotPlugin.registerListener(new ChatCommandFilter(this.blockedCommands), new ListenerOption[chatFilterOptionCount]);
        }
        if (StringUtils.hasClass(resolveTabFilterName(tabFilterIndex, tabFilterKey ^ tabFilterKeyMask), new String[tabFilterArgCount])) {
            // Same pattern as the chat filter, with its own index. Both listeners receive the
            // plain set, without the leading character.
            antiBotPlugin.registerListener(new TabCompleteFilter(this.blockedCommands), new ListenerOption[tabFilterOptionCount]);
        }
    }

    /**
     * MONITOR priority runs this handler after handlers of every other priority, so it sees the
     * message as they left it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (this.isBlockedCommand(event.getMessage())) {
            // The flag passed is whatever cancelPlayerCommands holds, tested against zero, rather
            // than a literal true.
            event.setCancelled(cancelPlayerCommands != 0);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerCommand(ServerCommandEvent event) {
        // The Cancellable check comes before the cast-free setCancelled call. Because of the
        // short-circuit, a non-cancellable event never reaches isBlockedCommand.
        if (event instanceof Cancellable && this.isBlockedCommand(event.getCommand())) {
            event.setCancelled(cancelServerCommands != 0);
        }
    }

    /**
     * Returns whether the first token of input, lowercased, is in the prefixed set. Empty input
     * skips all matching and yields allowAllCommands != 0. The input is never trimmed, so leading
     * whitespace becomes part of the first token.
     */
    private boolean isBlockedCommand(String input) {
        if (!input.isEmpty()) {
            // Commands are compared with their leading slash
            if (input.charAt(prefixIndex) != commandPrefix) {
                // Console input usually lacks the leading character that player messages carry, so
                // it is added here. Both sources are then compared in the same prefixed form.
                input = (char) addedPrefix + input;
            }
            // The split pattern is resolved on every call. After the first call, the cached call
            // site makes this cheap, and the decrypted text is memoized.
            String[] parts = input.split(resolveSplitRegex(splitRegexIndex & splitRegexMask, splitRegexKey));
            // String.split returns an empty array when input holds only delimiter matches, so this
            // guard prevents an index error. In that case the method falls through to the default
            // result.
            if (parts.length > 0) {
                String command = parts[commandPartIndex].toLowerCase(Locale.ENGLISH);
                return this.blockedCommandsBare.contains(command);
            }
        }
        return allowAllCommands != 0;
    }

    /**
     * Each resolver fills its own slot of CallSiteCache.cells on first use and reuses it
     * afterwards: 0 for the split regex, 1 for the bootstrap handle, 2 for the chat filter, 3 for
     * the tab filter. A LinkageError raised while linking is also cached, so every later call
     * rethrows the same error.
     */
    private static String resolveTabFilterName(int i, long j) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(3);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            // invokeExact demands an exact type match, so the String cast and the (int, long)
            // arguments must agree with callSiteType exactly. Otherwise a WrongMethodTypeException
            // is thrown.
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            // Any Throwable from the target, including checked cipher exceptions, escapes
            // unchanged through pass without being wrapped.
            throw CallSiteCache.pass(th);
        }
    }

    private static String resolveChatFilterName(int i, long j) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * The (int, long) -> String type shared by the three resolvers, checked by CallSiteCache.site
     * against the linked target.
     */
    private static MethodType callSiteType() {
        Class<?>[] clsArr = new Class<?>[2];
        clsArr[0] = Integer.TYPE;
        clsArr[1] = Long.TYPE;
        return MethodType.methodType(String.class, clsArr);
    }

    /**
     * Describes the standard bootstrap method shape: a Lookup, a name and a MethodType returning
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] clsArr = new Class<?>[3];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        return MethodType.methodType(Object.class, clsArr);
    }

    private static String resolveSplitRegex(int i, long j) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Slot 1 caches the bootstrap MethodHandle that all three resolvers pass to
     * CallSiteCache.site. A failed lookup is turned into a matching LinkageError and cached, so it
     * is thrown on each later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(CommandBlocker.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e2) {
                callSiteCache = CallSiteCache.keep(1, null, e2);
            }
        }
        return (MethodHandle) callSiteCache.get();
    }

    // Values are encoded as bit rotations and reversals
    static {
        // For int, shift distances use only their low five bits, so x >>> n | x << -n rotates x
        // right by n mod 32. Here ~n + 1 equals -n, and & ~0 leaves the value unchanged.
        namespaceSeparator = 58 >>> 96 | 58 << -96;
        namespacedSuffix = Integer.reverse(-973078528);
        extendedNamespaceSeparator = (7424 >>> 199 | 7424 << ~199 + 1) & ~0;
        namespacedExtendedSuffix = (-973078528 >>> 249 | -973078528 << -249) & ~0;
        commandCount = Integer.reverse(536870912);
        cachedBytes = (0 >>> 151 | 0 << ~151 + 1) & ~0;
        extendedIndex = (32 >>> 69 | 32 << ~69 + 1) & ~0;
        namespacedIndex = (134217728 >>> 218 | 134217728 << -218) & ~0;
        namespacedExtendedIndex = Integer.reverse(-1073741824);
        slashedCommandCount = (16384 >>> 172 | 16384 << -172) & ~0;
        decodedNames = 0 >>> 7 | 0 << ~7 + 1;
        plainSlash = 1504 >>> 229 | 1504 << ~229 + 1;
        slashedExtendedIndex = 1 >>> 224 | 1 << ~224 + 1;
        extendedSlash = Integer.reverse(-201326592);
        slashedNamespacedIndex = Integer.reverse(1073741824);
        namespacedSlash = Integer.reverse(-201326592);
        slashedNamespacedExtendedIndex = (192 >>> 134 | 192 << -134) & ~0;
        namespacedExtendedSlash = Integer.reverse(-201326592);
        chatFilterIndex = Integer.reverse(0);
        chatFilterKey = Long.reverse(-5469078022837056448L);
        chatFilterKeyMask = Long.reverse(8646911284551352320L);
        chatFilterArgCount = Integer.reverse(0);
        chatFilterOptionCount = Integer.reverse(0);
        tabFilterIndex = Integer.reverse(Integer.MIN_VALUE);
        tabFilterKey = Long.reverse(-5469078022837056448L);
        tabFilterKeyMask = Long.reverse(8646911284551352320L);
        tabFilterArgCount = Integer.reverse(0);
        tabFilterOptionCount = 0 >>> 195 | 0 << ~195 + 1;
        cancelPlayerCommands = Integer.reverse(0);
        cancelServerCommands = Integer.reverse(0);
        prefixIndex = 0 >>> 5 | 0 << -5;
        commandPrefix = Integer.reverse(-201326592);
        addedPrefix = (48128 >>> 202 | 48128 << -202) & ~0;
        splitRegexIndex = 4096 >>> 171 | 4096 << -171;
        splitRegexMask = Integer.reverse(-1);
        splitRegexKey = Long.reverse(-3739695765926785984L);
        commandPartIndex = (0 >>> 132 | 0 << ~132 + 1) & ~0;
        allowAllCommands = Integer.reverse(0);
        decryptedCount = Integer.reverse(-1073741824);
        encryptedCount = 3072 >>> 202 | 3072 << ~202 + 1;
        // Both arrays must exist before initStrings runs, because it writes encryptedStrings and
        // the decrypting method reads both by the same index.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, one cell per slot
     * of a shared four-element array.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a slot. A thread that loses the race drops
         * its own result and returns the stored one, so every caller sees the same call site or
         * error.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        /**
         * vsLoad holds the Lookup, the name and the MethodType, in that order. The result must be
         * a CallSite whose target type equals vsLoad[2], or a ClassCastException or
         * WrongMethodTypeException is raised. Errors pass through as they are, and any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrapMethodHandle, Object... vsLoad) {
            try {
                Object result = (bootstrapMethodHandle.invokeWithArguments(vsLoad));
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((CallSite) result).getTarget().type().equals(vsLoad[2]))) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Rejects a handle with fewer than two parameters or a first parameter that is not a
         * Lookup. Otherwise it invokes the handle and passes the result through an identity handle
         * of the class in vsLoad[2], which checks its type.
         */
        static Object constant(MethodHandle bootstrapMethodHandle, Object... vsLoad) {
            try {
                if (bootstrapMethodHandle.type().parameterCount() < 2 || (bootstrapMethodHandle.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) vsLoad[2]).invoke((bootstrapMethodHandle.invokeWithArguments(vsLoad)));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError subtype. A cause that is already
         * a LinkageError is returned as is, and otherwise the cause, or the exception itself, is
         * chained onto the new error.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError e2 = new IncompatibleClassChangeError(e.getMessage());
            if ((e instanceof IllegalAccessException)) {
                e2 = new IllegalAccessError(e.getMessage());
            }
            if ((e instanceof NoSuchMethodException)) {
                e2 = new NoSuchMethodError(e.getMessage());
            }
            if ((e instanceof NoSuchFieldException)) {
                e2 = new NoSuchFieldError(e.getMessage());
            }
            e2.initCause(e.getCause() == null ? e : e.getCause());
            return e2;
        }

        /**
         * Rethrows any Throwable without declaring it, because the cast to T is unchecked. The
         * RuntimeException return type lets callers write throw pass(th), so the compiler sees the
         * path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }

    // Looked up by name from bootstrap
    private static String a(int i, long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is mixed with two constants to form the key. A different long gives a
        // different key, and doFinal then fails or returns other bytes.
        long j2 = j ^ 0x1eL ^ 0x9cb9ce2f29d1188fL;
        // Each index is decrypted at most once once a result is stored, and later calls return the
        // cached string.
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessageDecoder.decrypt("", (byte) 5, 67));
            }
            byte[] bArr = new byte[8];
            // Splits j2 into eight bytes, most significant first. For example, j2 =
            // 0x0102030405060708 gives bytes 1 through 8. Shifting left by 8·i and then right by
            // 56 isolates byte i.
            bArr[0] = (byte) (int) (j2 >>> 56);
            for (int i2 = 1; i2 < 8; i2++) {
                bArr[i2] = (byte) (int) ((j2 << (i2 * 8)) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bArr)), new IvParameterSpec(new byte[8]));
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    /**
     * Wraps a static method of this class, found by findStatic with a descriptor string decoded at
     * run time, in a MutableCallSite. asType adapts the target to the type the caller requested. A
     * lookup failure becomes a RuntimeException whose message includes the requested name and
     * type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String str, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(CommandBlocker.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CaptchaTexts.decrypt("", (byte) 112, 70), CommandBlocker.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(ByteStringReader.decrypt("", (byte) 112, 69) + str + StringDecryptorB.decrypt("", (byte) 112, 70) + methodType.toString(), e);
        }
    }

    /**
     * Same unchecked rethrow as CallSiteCache.pass, used by initStrings to let any failure escape
     * the static initializer as it is.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    private static void initStrings() {
        try {
            stringKey = 158584751458326573L;
            // The key here comes from the fixed stringKey mixed with the same constant as in the
            // per-string method. Bytes are extracted in the same big-endian order.
            long j2 = stringKey ^ 0x9cb9ce2f29d1188fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bArr = new byte[8];
            bArr[0] = (byte) (int) (j2 >>> 56);
            for (int i = 1; i < 8; i++) {
                bArr[i] = (byte) (int) ((j2 << (i * 8)) >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bArr)), new IvParameterSpec(new byte[8]));
            int reverse = 1;
            for (int i2 = 0; i2 < reverse; i2++) {
                switch (i2) {
                    case 0:
                        // Fills slots 0 to 2 of encryptedStrings, which the decrypting method
                        // later reads by index.
                        encryptedStrings[0] = CipherStringDecoderE.decrypt("", (byte) 72, 67);
                        encryptedStrings[1] = StringDecoderF.decrypt("", (byte) 72, 68);
                        encryptedStrings[2] = StringDecoder9.decrypt("", (byte) 72, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderG.decrypt("", (byte) 72, 66);
                        encryptedStrings[1] = CaptchaTexts.decode("", (byte) 72, 66);
                        encryptedStrings[2] = StringDecoder10.decrypt("", (byte) 72, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecryptorP.decrypt("", (byte) 72, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderH.decrypt("", (byte) 72, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }
}
