/*
 * Filters a proxy plugin's own command labels. The constructor builds two lowercase sets from the
 * plugin name and proxy version. The tab-complete handler strips suggestions whose first token is
 * in the blocked set, and the chat handler checks messages against the same set. handle registers
 * an extra command filter over the prefixed set when a class lookup succeeds. Separators and the
 * class name are decrypted at run time from a static table through lazily linked method handles,
 * and each decrypted string is cached after first use.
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

import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.event.EventHandler;

public class ConfigImpl implements ListenerRegistrar {

    /**
     * These static ints and longs are fixed at class load by bit reversal and by rotations: x >>>
     * n | x << -n rotates right by n mod 32 or 64, and ~n + 1 equals -n. They serve as array
     * sizes, indices, character codes and decryption key halves below, so changing one shifts
     * which slot, character or key a call uses.
     */
    private static int cipherSeed = Integer.reverse(1543503872);
    private static int firstFontNameKey = Integer.reverse(-973078528);
    private static int errorMessageIndex = Integer.reverse(1543503872);
    private static int firstFontSize = 1610612748 >>> 189 | 1610612748 << ~189 + 1;
    private static int commandMapKey = 0x01000000 >>> 182 | 0x01000000 << -182;
    private static int firstKeyIndex = 0 >>> 200 | 0 << ~200 + 1;
    private static int inputOffset = 0x10000000 >>> 156 | 0x10000000 << -156;
    private static int decryptedCacheSize = Integer.reverse(0x40000000);
    private static int encryptedTableSize2 = Integer.reverse(0xC0000000);
    private static int aliasSeparatorIndex = Integer.reverse(536870912);
    private static int aliasSeparatorKeyA = 0;
    private static int aliasSeparatorKeyB = Integer.reverse(-201326592);
    private static int aliasPrefixIndex = Integer.reverse(Integer.MIN_VALUE);
    private static int aliasPrefixKeyA = (385024 >>> 13 | 385024 << -13) & ~0;
    private static int aliasPrefixKeyB = Integer.reverse(1073741824);
    private static int codeSeedBits = Integer.reverse(-201326592);
    private static int loopStart = Integer.reverse(-1073741824);
    private static int asyncFlag = (-536870907 >>> 125 | -536870907 << ~125 + 1) & ~0;
    private static int ctorParamCount = 0 >>> 69 | 0 << ~69 + 1;
    private static long commandNameIndex = Long.reverse(-5126107943101302098L);
    private static long imageWidth = Long.reverse(-4035225266123964416L);
    private static int ctorArgCount = 0 >>> 226 | 0 << ~226 + 1;
    private static int imageType = 0 >>> 175 | 0 << -175;
    private static int clearX = 0 >>> 37 | 0 << -37;
    private static int clearY = Integer.reverse(0);
    private static int clearWidth = Integer.reverse(0xF4000000);
    private static int clearHeight = Integer.reverse(0x80000000);
    private static long drawX = Long.reverse(8132489359877438126L);
    private static int drawY = 0 >>> 216 | 0 << ~216 + 1;
    private static int readyWhenPending = 0 >>> 222 | 0 << ~222 + 1;
    private static int encryptedTableSize = 0x00000004 >>> 1 | 0x00000004 << -1;
    private static long wrapIndex = Long.reverse(-5126107943101302098L);
    private static long wrapKey = Long.reverse(-4035225266123964416L);
    private static int codeBaseA = 0 >>> 74 | 0 << ~74 + 1;
    private static int codeBaseB = Integer.reverse(0);
    private static int codeExpOffsetA = 0x0000C000 >>> 46 | 0x0000C000 << -46;
    private static int codeBaseC = 0x00030000 >>> 48 | 0x00030000 << ~48 + 1;
    private static int decryptCache = Integer.reverse(-973078528);
    private static int charSeedB = Integer.reverse(-973078528);

    /**
     * Both tables are sized by fields declared above them, and Java runs static initializers in
     * text order. These fields must therefore stay above the arrays and the static block that
     * fills them.
     */
    private static String[] decryptedStrings = new String[ConfigImpl.codeExpOffsetA];
    private static String[] encryptedStrings = new String[ConfigImpl.codeBaseC];

    static {
        // Runs once at class initialization, after the tables exist, so entries are in place
        // before any decrypt call reads encryptedStrings.
        initEncryptedStrings();
    }

    /**
     * Four labels built in the constructor and handed to the command filter in handle.
     */
    private final Set<String> prefixedCommands;
    /**
     * The same four labels, each behind a leading character; both event handlers compare a
     * lowercased first token against this set.
     */
    private final Set<String> blockedCommands;

    // Looked up by name from the call site bootstrap; decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with fixed constants before use, so the same index read with a
        // different key yields different bytes.
        key = key ^ (long)19 ^ 0x6cafd2f90931c18eL;
        // A slot filled by an earlier call is returned without touching the cipher; null means not
        // yet decrypted.
        if (decryptedStrings[index] != null) {
            return decryptedStrings[index];
        } else {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any lookup failure becomes an unchecked exception, so callers see a
                // RuntimeException rather than one of the declared checked types.
                throw new RuntimeException(CipherStringsD.decode("", (byte) 1, 68));
            }

            // Splits the 64-bit key into eight big-endian bytes, where byte i is (key << 8i) >>>
            // 56. For example, 0x1122334455667788L gives 0x11, 0x22, up to 0x88.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            // The initialization vector is eight zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64 text that is decoded, decrypted, read as UTF-8 and cached. Later
            // calls with the same index return this first result whatever key they pass.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
            return decryptedStrings[index];
        }
    }

    public ConfigImpl(ProxyContext plugin) {
        // Lowercasing with Locale.ENGLISH keeps results independent of the default locale, such as
        // the Turkish dotted and dotless i, and matches the lowercase lookups in both handlers.
        String impl = plugin.getName().toLowerCase(Locale.ENGLISH);
        String version = plugin.getProxy().getInfo().getVersion().toLowerCase(Locale.ENGLISH);

        // Each id is the plugin name, optionally with the version appended, followed by a
        // character whose code comes from a static field. commandId and versionCommandId repeat
        // the name around another such character.
        String prefixId = impl + (char) decryptCache;
        String prefixVersionId = impl + version + (char) charSeedB;

        String commandId = impl + (char) cipherSeed + impl + (char) firstFontNameKey;
        String versionCommandId = impl + (char) errorMessageIndex + impl + version + (char) firstFontSize;

        // The length and the four indices come from static fields. They must stay distinct and in
        // range, or a slot is overwritten or ArrayIndexOutOfBoundsException is thrown.
        String[] commands = new String[commandMapKey];
        commands[firstKeyIndex] = prefixId;
        commands[inputOffset] = prefixVersionId;
        commands[decryptedCacheSize] = commandId;
        commands[encryptedTableSize2] = versionCommandId;
        this.prefixedCommands = ReadOnlySet.of(commands);

        // Each alias is the matching id with a character prepended, so blockedCommands holds four
        // labels parallel to prefixedCommands.
        String[] aliases = new String[aliasSeparatorIndex];
        aliases[aliasSeparatorKeyA] = (char) aliasSeparatorKeyB + prefixId;
        aliases[aliasPrefixIndex] = (char) aliasPrefixKeyA + prefixVersionId;
        aliases[aliasPrefixKeyB] = (char) codeSeedBits + commandId;
        aliases[loopStart] = (char) asyncFlag + versionCommandId;
        this.blockedCommands = ReadOnlySet.of(aliases);
    }

    // Hides the blocked command labels from tab completion suggestions.
    @EventHandler(priority = -32)
    public void onTabComplete(TabCompleteEvent event) {
        // Skips events already cancelled. BungeeCord dispatches handlers in ascending priority
        // order, so at priority -32 this runs before higher-priority handlers.
        if (event.isCancelled()) {
            return;
        }

        // removeIf edits the suggestion list in place, and the predicate returns true to drop an
        // entry.
        event.getSuggestions().removeIf(suggestion -> {
            // The separator is decrypted per suggestion, but after the first call it comes from
            // the cache. A suggestion is dropped when its first token, lowercased, is in
            // blockedCommands.
            String[] split = suggestion.split(decryptLinkA(encryptedTableSize, wrapIndex ^ wrapKey));
            // String.split drops trailing empty strings, so a suggestion made only of separators
            // yields an empty array and falls to the fallback below.
            if (split.length > 0) {
                String label = split[codeBaseA].toLowerCase(Locale.ENGLISH);
                return blockedCommands.contains(label);
            }
            // codeBaseB is Integer.reverse(0), which is 0, so such suggestions are kept.
            return codeBaseB != 0;
        });
    }

    /**
     * True when the message starts with the character whose code is clearWidth and its first
     * token, lowercased, is in blockedCommands.
     */
    private boolean isBlockedCommand(String message) {
        // The isEmpty test must come first so charAt is never called on an empty string.
        if (!message.isEmpty() && message.charAt(clearY) == clearWidth) {
            String[] recipients = message.split(decryptLinkB(clearHeight, drawX));
            if (recipients.length > 0) {
                String label = recipients[drawY].toLowerCase(Locale.ENGLISH);
                return blockedCommands.contains(label);
            }
        }
        // readyWhenPending is 0, so any other message is reported as not blocked.
        return readyWhenPending != 0;
    }

    private static void initEncryptedStrings() {
        try {
            // Assigned during class initialization. The field's declaration further down has no
            // initializer, so this value is not reset afterwards.
            allOnesMask = 8457413566132534045L;
            long key = allOnesMask ^ 0x6cafd2f90931c18eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56L);

            int i;
            for (i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << 8 * i >>> 56L);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            for (i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        // Fills slots 0 to 2, the entries later decrypted by a.
                        encryptedStrings[0] = ButtonText.decode("", (byte) 81, 67);
                        encryptedStrings[1] = LookupStrings.decode("", (byte) 81, 65);
                        encryptedStrings[2] = StringDecoderA.decode("", (byte) 81, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = ChunkStringDecoder.decode("", (byte) 81, 68);
                        encryptedStrings[1] = CipherErrorTextDecoder.decode("", (byte) 81, 67);
                        encryptedStrings[2] = StringDecoder15.decode("", (byte) 81, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = ErrorStrings.decode("", (byte) 81, 67);
                        break;
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = EncodedTextF.decode("", (byte) 81, 67);
                }
            }

        } catch (Throwable thrown) {
            // Rethrows the original throwable without wrapping. Leaving a static initializer, an
            // Error propagates as is, while any other throwable surfaces as
            // ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The (Lookup, String, MethodType) to Object shape required of a call site bootstrap method,
     * matching bootstrap below.
     */
    private static MethodType bootstrapType() {
        Class[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, ptypes);
    }

    /**
     * The (int, long) to String shape of a. invokeExact in the decryptLink methods must match it
     * exactly.
     */
    private static MethodType decryptType() {
        Class[] ptypes = {int.class, long.class};
        return MethodType.methodType(String.class, ptypes);
    }

    /**
     * Runs at priority 127, after lower-priority chat handlers, and touches the cancelled flag
     * only when isBlockedCommand matches.
     */
    @EventHandler(priority = 127)
    public void onChat(ChatEvent event) {
        if (this.isBlockedCommand(event.getMessage())) {
            event.setCancelled(clearX != 0);
        }
    }

    @Override
    public void handle(Object platform) {
        // Delegates to the ListenerRegistrar default implementation before the conditional
        // registration.
        ListenerRegistrar.super.handle(platform);

        // The class name is decrypted from the table, and the filter is added only when
        // ClassLookup reports that class present. It receives prefixedCommands, not the blocked
        // alias set.
        if (ClassLookup.hasClass(decryptLinkC(ctorParamCount, commandNameIndex ^ imageWidth), new String[ConfigImpl.ctorArgCount])) {
            ((ProxyContext) platform).addCommandFilter(new CommandFilter(this.prefixedCommands), new ResultCallback[imageType]);
        }
    }

    private static long allOnesMask;

    // Links a call site to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        Object callSite;
        try {
            // The target is found by name, with a type parsed from a descriptor string. asType
            // then adapts it to the requested type and throws WrongMethodTypeException when it
            // cannot. A MutableCallSite allows its target to be replaced later.
            callSite = new MutableCallSite(lookup.findStatic(ConfigImpl.class, new String(new byte[]{
                    97
            }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessages.decode("", (byte) 35, 70), ConfigImpl.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message carries the requested name and type, and the original exception is kept
            // as the cause.
            throw new RuntimeException(StringDecoderD.decode("", (byte) 35, 68) + name + LookupStrings.unscramble("", (byte) 35, 70) + type.toString(), e);
        }

        return callSite;
    }

    /**
     * Erasure makes the cast a no-op, and with T inferred as RuntimeException the compiler accepts
     * rethrowing a checked throwable undeclared. The return type lets callers write throw
     * sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Decrypts through a call site cached in cell 0. The first call links it via bootstrapHandle
     * and CallSiteLinker.site, and later calls reuse the stored site. A LinkageError from linking
     * is stored too, so each later call rethrows it without retrying.
     */
    private static String decryptLinkA(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the call's static type to be exactly (int, long) to String, which
            // the String cast and the int and long arguments supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Finds a static method of this class with the bootstrap shape and caches it in cell 1. A
     * ReflectiveOperationException is turned into the matching LinkageError by failure and cached
     * like any other error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ConfigImpl.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Same scheme as decryptLinkA, but using cell 2, so this call site is linked independently.
     */
    private static String decryptLinkB(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same scheme in cell 3. Its caller in handle passes the same key value as decryptLinkA's
     * caller, since wrapIndex and wrapKey repeat the literals of commandNameIndex and imageWidth.
     */
    private static String decryptLinkC(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }

        return result;
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking, one entry per slot of
     * a four-slot array shared by all linking methods.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(4);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first entry stored in a cell. A thread that loses the
            // race returns the winner's entry, so all callers share one call site or one error.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return (CallSiteLinker) cells.get(cell);
        }

        /**
         * Rethrows the stored error on each call; otherwise returns the value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Calls the bootstrap with (lookup, name, type) and applies invokedynamic-style
                // checks: the result must be a CallSite whose target type equals arguments[2].
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two parameters with Lookup first. The result is then passed
                // through an identity handle of the class in arguments[2], which converts it to
                // that type or fails.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            // A LinkageError already present as the cause is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
            } else {
                // Starts from IncompatibleClassChangeError and replaces it for three specific
                // exception types. These are distinct classes, so at most one replacement applies.
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                Object cause;
                // The new error's cause is the wrapped cause when there is one, else the
                // reflective exception itself.
                if (thrown.getCause() == null) {
                    cause = thrown;
                } else {
                    cause = thrown.getCause();
                }

                ((LinkageError) error).initCause((Throwable) cause);
            }

            return (LinkageError) error;
        }

        /**
         * The same unchecked rethrow as sneakyThrow, so a throwable from invokeExact leaves the
         * decryptLink methods unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
