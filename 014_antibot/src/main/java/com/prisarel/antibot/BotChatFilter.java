/*
 * Builds four lowercase names from the plugin's name and configured language, plus a
 * command-prefixed copy of each, and uses the prefixed set to filter proxy tab completions and
 * chat commands. The split patterns and a class name come from Base64 DES ciphertext: each *Site
 * method links a MutableCallSite (via bootstrapHandle and bootstrapCallSite) to the static method
 * a, which decrypts one entry and caches it. The static initializer allocates the arrays and fills
 * encryptedStrings before any site can be called. Linked sites and any linkage error are cached
 * per slot in CallSiteLinkage.cells, so linking happens at most once per slot.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.event.EventHandler;

public class BotChatFilter implements PluginListenerRegistrar {

    /**
     * Only read in accept, where it is wrapped in a SetPayload for the receiver.
     */
    private final Set<String> tabBlacklist;
    /**
     * Both filters compare the lowercased first token of a suggestion or message against this set.
     */
    private final Set<String> chatBlacklist;

    public BotChatFilter(ChatReceiver plugin) {
        // Locale.ENGLISH keeps case folding independent of the default locale, so a locale with
        // special casing rules cannot change the names that get matched.
        String name = plugin.getName().toLowerCase(Locale.ENGLISH);
        String language = plugin.getPlugin().getConfig().getLanguage().toLowerCase(Locale.ENGLISH);
        // Each variant appends a suffix character from a constant; the last two repeat the name
        // around a separator character.
        String spigotPlugin = name + (char) suffixCharA;
        String spigotPluginLang = name + language + (char) suffixCharB;
        String repeatedName = name + (char) suffixCharC + name + (char) suffixCharD;
        String repeatedNameLang = name + (char) suffixCharE + name + language + (char) suffixCharF;
        // The index constants must name distinct in-range slots, otherwise one variant overwrites
        // another and a null slot reaches SetFactory.of.
        String[] names = new String[suggestionCount];
        names[indexH] = spigotPlugin;
        names[indexI] = spigotPluginLang;
        names[indexJ] = repeatedName;
        names[indexK] = repeatedNameLang;
        tabBlacklist = SetFactory.of(names);
        // the same names, each with a leading command prefix
        String[] commands = new String[nameSize];
        commands[index1M] = (char) charPrefixN + spigotPlugin;
        commands[index1O] = (char) charPrefixP + spigotPluginLang;
        commands[index1Q] = (char) charPrefixR + repeatedName;
        commands[index1S] = (char) charPrefixT + repeatedNameLang;
        chatBlacklist = SetFactory.of(commands);
    }

    /**
     * BungeeCord calls handlers in ascending priority, so this filter runs before handlers at the
     * default priority of 0.
     */
    @EventHandler(priority = -32)
    public void onTabComplete(TabCompleteEvent event) {
        // A completion that is already cancelled is left untouched.
        if (event.isCancelled()) return;

        // removeIf edits the event's suggestion list in place; returning true drops that
        // suggestion.
        event.getSuggestions().removeIf(suggestion -> {
            // The pattern is fetched on every suggestion, but the linked call site and the
            // decrypted-string cache mean only the first call decrypts; the two seeds are XORed
            // into the single long key that a expects.
            String[] parts = suggestion.split(tabSplitSite(tabSplitKey, tabSplitSeedHi ^ tabSplitSeedLo));
            // String.split drops trailing empty strings, so a non-empty suggestion made entirely
            // of separator matches yields zero parts.
            if (parts.length > 0) {
                String firstPart = parts[tabSplitIndex].toLowerCase(Locale.ENGLISH);
                return chatBlacklist.contains(firstPart);
            }
            // Suggestions with no parts are removed only when blockEmptyTab is nonzero.
            return blockEmptyTab != 0;
        });
    }

    @Override
    public void accept(Object p) {
        // Default registration runs first, so the listener is in place before the payload is sent.
        PluginListenerRegistrar.super.accept(p);
        // The class name is decrypted through its own call site; the payload is sent only when
        // that class can be loaded.
        if (ClassUtil.isClassAvailable(classNameSite(maskU & maskV, keySeedW), new String[matchSize])) {
            ((ChatReceiver) p).send(new SetPayload(tabBlacklist), new ChatTypes[matchArgIndex]);
        }
    }

    @EventHandler(priority = (byte) 127)
    public void onChat(ChatEvent event) {
        // The value passed to setCancelled comes from cancelFlag rather than a literal true.
        if (isBlockedChat(event.getMessage())) {
            event.setCancelled(cancelFlag != 0);
        }
    }

    private boolean isBlockedChat(String text) {
        // The isEmpty check keeps charAt from throwing on an empty message; only text whose
        // checked character matches is split and tested.
        if (!text.isEmpty() && text.charAt(charIndex) == chatCheckChar) {
            // The key argument is built by masking chatSplitKey; the seed is passed unchanged.
            String[] parts = text.split(chatSplitSite(chatSplitKey & chatSplitMask, chatSplitSeed));
            if (parts.length > 0) {
                String firstPart = parts[chatSplitIndex].toLowerCase(Locale.ENGLISH);
                return chatBlacklist.contains(firstPart);
            }
        }
        // Reached both for text without the checked leading character and for text that splits
        // into no parts.
        return blockEmptyChat != 0;
    }

    private static final int blockEmptyChat = (0 >>> 198 | 0 << -198) & ~0;

    /**
     * One slot per string index; null means that entry has not been decrypted yet.
     */
    private static final String[] decryptedCache;

    /**
     * Base64 ciphertext, filled once by loadDecryptedStrings and read by a.
     */
    private static final String[] encryptedStrings;

    // Looked up by its name "a" from bootstrapCallSite; decrypts and caches the string at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The two XORs turn the caller's long into the 64-bit DES key, so each call site passes a
        // pre-mixed key rather than the key itself.
        key ^= 48L;
        key ^= 0xbe3828626f0d52cfL;
        // Decryption happens only on the first request for an index; later calls return the cached
        // string.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // If the cipher or key factory cannot be obtained, the failure is reported as an
                // unchecked exception instead of the declared checked ones.
                throw new RuntimeException(StringDecoder104.decode("", (byte) 28, 65));
            }
            
            // Big-endian split of the key: byte 0 is bits 63..56; for i = 3, shifting left 24
            // brings bits 39..32 to the top and >>> 56 isolates them.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            
            // DESKeySpec reads the first eight bytes; DES ignores the low parity bit of each byte.
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(desKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // The stored plaintext is the UTF-8 decoding of the decrypted bytes.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * The pattern (x >>> n | x << -n) rotates x right by n mod 32, and ~n + 1 equals -n;
     * Integer.reverse and Long.reverse reverse bit order. The constants below are derived this
     * way.
     */
    private static final int suffixCharA = (6336 >>> 6 | 6336 << -6);

    private static final int suffixCharB = Integer.reverse(-973078528);

    private static final int suffixCharC = Integer.reverse(1543503872);

    private static final int suffixCharD = (1584 >>> 36 | 1584 << ~36 + 1);

    private static final int suffixCharE = Integer.reverse(1543503872);

    private static final int suffixCharF = (-1073741800 >>> 190 | -1073741800 << -190);

    private static final int suggestionCount = (4 >>> 96 | 4 << -96) & ~0;

    private static final int indexH = Integer.reverse(0);

    private static final int indexI = Integer.reverse(Integer.MIN_VALUE);

    private static final int indexJ = Integer.reverse(1073741824);

    private static final int indexK = Integer.reverse(-1073741824);

    private static final int nameSize = Integer.reverse(536870912);

    private static final int index1M = (0 >>> 159 | 0 << ~159 + 1) & ~0;

    private static final int charPrefixN = Integer.reverse(-201326592);

    private static final int index1O = Integer.reverse(Integer.MIN_VALUE);

    private static final int charPrefixP = (24064 >>> 105 | 24064 << ~105 + 1) & ~0;

    private static final int index1Q = (536870912 >>> 156 | 536870912 << -156) & ~0;

    private static final int charPrefixR = (-2147483625 >>> 159 | -2147483625 << -159) & ~0;

    private static final int index1S = Integer.reverse(-1073741824);

    private static final int charPrefixT = Integer.reverse(-201326592);

    private static final int maskU = Integer.reverse(0);

    private static final int maskV = (-1 >>> 135 | -1 << ~135 + 1);

    /**
     * Passed as the key argument to classNameSite in accept.
     */
    private static final long keySeedW = Long.reverse(-3646608510013146738L);

    private static final int matchSize = (0 >>> 133 | 0 << ~133 + 1);

    private static final int matchArgIndex = (0 >>> 4 | 0 << ~4 + 1);

    private static final int cancelFlag = (0 >>> 181 | 0 << ~181 + 1) & ~0;

    private static final int charIndex = Integer.reverse(0);

    private static final int chatCheckChar = Integer.reverse(-201326592);

    private static final int chatSplitKey = Integer.reverse(Integer.MIN_VALUE);

    private static final int encryptedCount;

    private static final int chatSplitMask = (-1 >>> 75 | -1 << -75) & ~0;

    /**
     * Seed passed unchanged as the long key to chatSplitSite.
     */
    private static final long chatSplitSeed = Long.reverse(-3646608510013146738L);

    private static final int chatSplitIndex = Integer.reverse(0);

    private static final int decryptedCacheSize;

    private static final long desKeySeed;

    static {
        encryptedCount = Integer.reverse(-1073741824);
        decryptedCacheSize = (24576 >>> 173 | 24576 << -173) & ~0;
        desKeySeed = 8187541573616346755L;
        // Both arrays must exist before loadDecryptedStrings writes encryptedStrings and before
        // any call site reaches a.
        decryptedCache = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedCount];
        loadDecryptedStrings();
    }

    private static void loadDecryptedStrings() {
        try {
            // The key bytes are derived exactly as in a, from the seed XORed with the same
            // constant.
            long key = desKeySeed ^ 0xbe3828626f0d52cfL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(desKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // The loop runs once with sw equal to 0, so only case 0 assigns entries 0 to 2.
            for (int sw = 0; sw < 1; sw++) {
                switch (sw) {
                    case 4:
                        encryptedStrings[0] = Descriptor.decode("", (byte) 0, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = ByteStringTool.decode("", (byte) 0, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder1.decode("", (byte) 0, 70);
                        encryptedStrings[1] = StringDecoder7.decode("", (byte) 0, 69);
                        encryptedStrings[2] = LogCodec.decode("", (byte) 0, 68);
                        break;
                    case 0:
                        encryptedStrings[0] = StringDecoderJ.decode("", (byte) 0, 65);
                        encryptedStrings[1] = StringDecoder102.decode("", (byte) 0, 70);
                        encryptedStrings[2] = StringDecoder.decode("", (byte) 0, 68);
                        break;
                    default:
                }
            }
        } catch (Throwable e) {
            // Rethrows the original throwable without wrapping; because this runs from the static
            // initializer, a failure here fails initialization of the class.
            throw sneakyThrow(e);
        }
    }

    private static final int tabSplitKey = (524288 >>> 50 | 524288 << -50) & ~0;

    private static final long tabSplitSeedHi = Long.reverse(-4511299638468281970L);

    private static final long tabSplitSeedLo = Long.reverse(864691128455135232L);

    private static final int tabSplitIndex = (0 >>> 234 | 0 << ~234 + 1);

    private static final int blockEmptyTab = (0 >>> 187 | 0 << -187);

    /**
     * Matches bootstrapType's (Lookup, String, MethodType) shape. It resolves the static decrypt
     * method from a runtime-decoded descriptor and adapts it with asType to the requested type,
     * here (int, long) String. The name argument is used only in the error message.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String hidden, MethodType hiddenType) {
        try {
            return new MutableCallSite(lookup.findStatic(BotChatFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder12.decode("", (byte) 18, 67), BotChatFilter.class.getClassLoader())).asType(hiddenType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder10.decode("", (byte) 18, 67) + hidden + StringDecoder09.decode("", (byte) 18, 67) + hiddenType.toString(), e);
        }
    }

    /**
     * Uses slot 0 of the linkage cache. A LinkageError during linking is stored in the slot, so
     * later calls rethrow the same error instead of retrying. invokeExact requires the exact (int,
     * long) String type, which createCallSite has already verified.
     */
    private static String chatSplitSite(int p0, long p1) {
        int siteIndex = 0;
        AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        CallSiteLinkage linkage = cache.get(siteIndex);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(siteIndex, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(siteIndex, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallSiteLinkage.rethrowUnchecked(error);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle for all three sites; a reflective lookup failure is
     * converted into a LinkageError and cached like any other linkage error.
     */
    private static MethodHandle bootstrapHandle() {
        AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        CallSiteLinkage linkage = cache.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BotChatFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String tabSplitSite(int p0, long p1) {
        int siteIndex = 2;
        AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        CallSiteLinkage linkage = cache.get(siteIndex);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(siteIndex, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(siteIndex, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallSiteLinkage.rethrowUnchecked(error);
        }
    }

    private static String classNameSite(int p0, long p1) {
        int siteIndex = 3;
        AtomicReferenceArray<CallSiteLinkage> cache = CallSiteLinkage.cells;
        CallSiteLinkage linkage = cache.get(siteIndex);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(siteIndex, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(siteIndex, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallSiteLinkage.rethrowUnchecked(error);
        }
    }

    private final static class CallSiteLinkage {
        /**
         * Four slots: 0 chat split, 1 bootstrap handle, 2 tab split, 3 class name. Each index is
         * used by exactly one method.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(4);

        final Object value;
        final LinkageError error;

        /**
         * Each instance holds either a linked value or the error that linking produced.
         */
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int i, Object value, LinkageError error) {
            // The first writer wins the slot; a thread that loses the race reads back the winner,
            // so every caller ends up with the same linkage.
            cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
            return cells.get(i);
        }

        /**
         * A stored error is rethrown on every access, so a failed slot keeps failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Arguments are (lookup, name, type), so arguments[2] is the requested MethodType. The
         * target's type must equal it exactly for the later invokeExact to succeed. Errors pass
         * through unchanged; other throwables are wrapped in BootstrapMethodError.
         */
        static Object createCallSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the reflective
         * exception is mapped to its matching Error type, with IncompatibleClassChangeError as the
         * default. Later checks override earlier ones, and the original cause, or the exception
         * itself, is attached.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                converted = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(error.getMessage());
            }
            converted.initCause(error.getCause() == null ? error : error.getCause());
            return converted;
        }

        /**
         * Works like sneakyThrow: the throwable leaves unwrapped, and the return type lets callers
         * use throw.
         */
        static final <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
