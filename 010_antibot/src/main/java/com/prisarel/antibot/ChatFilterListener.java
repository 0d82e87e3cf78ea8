/*
 * Filters chat messages and tab-complete suggestions that name this plugin's own commands on the
 * proxy. The constructor builds the command prefixes from the bootstrap name and each
 * StringDecoder10 value. onChat cancels messages that isFiltered matches, onTabComplete strips
 * matching suggestions, and accept may register a CommandFilter3 that shares the same prefix set.
 * The static initializer sets every constant and the encoded strings before any instance exists.
 * The few strings needed at run time come through lazily linked call sites whose bootstrap
 * resolves to the cached DES decryption in a(int,long).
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

public class ChatFilterListener implements AutoRegisterListener {

    /**
     * Assigned in the static initializer, or inline for SUFFIX_CHAR; the char codes are cast with
     * (char) when building prefixes, and the flags are read back as booleans through != 0 or & 1
     * tests.
     */
    private static int ALIAS_SEPARATOR_CHAR; private static int KEY_INDEX_MASK; private static int ALLOW_FLAG; private static int DECRYPTED_SIZE;
    private static int SPLIT_CHAR; private static int SEPARATOR_CHAR; private static int QUALIFIED_SUFFIX_CHAR; private static int SPLIT_INDEX;
    private static int KEEP_FLAG; private static int ENCRYPTED_SIZE; private static int SPLIT_PART; private static String[] decryptedCache;
    /**
     * Both sets are wrapped by SetUtil once in the constructor and are only read after that.
     */
    private final Set<String> blockedNames; private static int CURSOR_INDEX; private static int CURSOR_CHAR; private final String prefix;
    private static int TAB_SEPARATOR_CHAR; private static long CLASS_NAME_KEY; private static int EMPTY_RESULT; private static int TAB_PREFIX_CHAR;
    private static int KEY_INDEX; private static int REMOVE_FLAG; private final Set<String> blockedPrefixes; private static int CANCEL_FLAG;
    private static int CLASS_ARRAY_SIZE; private static int ALLOW_FLAG_B; private static int QUALIFIED_ALIAS_SUFFIX_CHAR; private static int EMPTY_FLAG;
    private static int COMMAND_PREFIX_CHAR; private static int ALIAS_SUFFIX_CHAR; private static int LISTENER_ARRAY_SIZE; private static int SEPARATOR_INDEX;
    private static int SUFFIX_CHAR = Integer.reverse(-973078528); private static long keySeed; private static long SEPARATOR_KEY;
    private static int LOOP_START; private static String[] encodedStrings;

    public ChatFilterListener(AbstractBootstrap bootstrap) {
        // Locale.ENGLISH keeps the lowercasing independent of the default locale, so the prefix
        // matches the lowercased tokens compared later.
        this.prefix = bootstrap.getName().toLowerCase(Locale.ENGLISH);
        // Each name gives two forms, a bare prefix and a qualified one that repeats the prefix
        // after a separator; the HashSet drops duplicates if forms coincide.
        Set<String> prefixes = new HashSet<>(); prefixes.add(this.prefix + (char) SUFFIX_CHAR); prefixes.add(this.prefix + (char) SEPARATOR_CHAR + this.prefix + (char) QUALIFIED_SUFFIX_CHAR);
        for (StringDecoder10 value : StringDecoder10.values()) {
            String id = value.getName().toLowerCase(Locale.ENGLISH); prefixes.add(this.prefix + id + (char) ALIAS_SUFFIX_CHAR);
            prefixes.add(this.prefix + (char) ALIAS_SEPARATOR_CHAR + this.prefix + id + (char) QUALIFIED_ALIAS_SUFFIX_CHAR);
        }
        // blockedNames holds every prefix with COMMAND_PREFIX_CHAR in front and is matched against
        // a message's first token, while blockedPrefixes, without that character, goes to
        // CommandFilter3.
        blockedPrefixes = SetUtil.wrap(prefixes); blockedNames = SetUtil.wrap(prefixes.stream().map(s -> (char) COMMAND_PREFIX_CHAR + s).collect(Collectors.toSet()));
    }

    /**
     * Looks up the bootstrap handle once and caches it in slot 1; a lookup failure is cached as a
     * LinkageError, so later calls rethrow that same error instead of retrying.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage<MethodHandle> linked = Linkage.cells.get(1);
        if (linked == null) {
            try { linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ChatFilterListener.class, "", bootstrapType()), null); }
            catch (ReflectiveOperationException error) { linked = Linkage.keep(1, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(1, null, error); }
        }
        return linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's parameters, which is what lets findStatic locate it.
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // invokeExact in the two call-site helpers passes an int and a long and casts to String,
        // so this type must match exactly or WrongMethodTypeException is thrown.
        Class<?>[] parameters = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as decryptSite but linked through slot 2, giving a separate call site with the same
     * bootstrap and target.
     */
    private static String decryptSiteAlt(int index, long key) {
        Linkage<CallSite> linked = Linkage.cells.get(2);
        if (linked == null) {
            try { linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null); }
            catch (LinkageError error) { linked = Linkage.keep(2, null, error); }
        }
        try {
            return (String) linked.get().getTarget()
                    .invokeExact(index, key);
        } catch (Throwable error) { throw Linkage.pass(error); }
    }

    private static String decryptSite(int index, long key) {
        // Slot 0 holds this helper's call site; the first successful or failed link wins and is
        // reused.
        Linkage<CallSite> linked = Linkage.cells.get(0);
        if (linked == null) {
            try { linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null); }
            catch (LinkageError error) { linked = Linkage.keep(0, null, error); }
        }
        try {
            return (String) linked.get().getTarget()
                    .invokeExact(index, key);
        } catch (Throwable error) { throw Linkage.pass(error); }
    }
    private static Object bootstrap(MethodHandles.Lookup lookup, String method, MethodType type) {
        // Resolves a static method of this class by name and descriptor, adapts it to the
        // requested type with asType, and wraps it in a MutableCallSite; on failure the message
        // carries the requested name and type.
        try { return new MutableCallSite(lookup.findStatic(ChatFilterListener.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderQ.decode("", (byte) 45, 65), ChatFilterListener.class.getClassLoader())).asType(type)); } catch (Exception e) { throw new RuntimeException(StringDecoderZ.decode("", (byte) 45, 70) + method + StringDecoderF2.decrypt("", (byte) 45, 66) + type.toString(), e); }
    }

    /**
     * Throws the argument without wrapping; T is inferred as an unchecked type at the call, so
     * checked exceptions pass without being declared, and the return type only lets callers write
     * throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Caches one link result per slot, either a value or the LinkageError from linking; slot 0 is
     * decryptSite's call site, 1 the bootstrap handle, 2 decryptSiteAlt's call site.
     */
    private static final class Linkage<T> {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3); final LinkageError error; final Object value;
        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps whichever result was stored first, so racing threads all read
            // back the same winner instead of their own.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index); }
        T get() { if (error != null) throw error; return (T) value; }
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as is; otherwise the exception type chooses the
            // error class, with IncompatibleClassChangeError as the fallback, and the original
            // stays attached as the cause.
            if (error.getCause() instanceof LinkageError) return (LinkageError)error.getCause(); LinkageError cause = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) cause = new IllegalAccessError(error.getMessage()); if (error instanceof NoSuchMethodException) cause = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) cause = new NoSuchFieldError(error.getMessage());
            cause.initCause(error.getCause() == null ? error : error.getCause()); return cause; }
        static Object site(MethodHandle bootstrapHandle, Object... args) {
            // Checks that the bootstrap returned a CallSite whose target type equals the requested
            // type (args[2]); Errors propagate, anything else becomes a BootstrapMethodError.
            try { Object site = bootstrapHandle.invokeWithArguments(args); if (!(site instanceof CallSite)) throw new ClassCastException();
                  if (!((CallSite)site).getTarget().type()
                          .equals(args[2])) throw new WrongMethodTypeException(); return site; }
            catch (Error error) { throw error; } catch (Throwable throwable) { throw new BootstrapMethodError(throwable); } }
        static Object constant(MethodHandle bootstrapHandle, Object... args) {
            // Requires a bootstrap whose first parameter is a Lookup and that takes at least two
            // parameters, then casts the result to the class in args[2] through an identity
            // handle.
            try { if (bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class)
                      throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrapHandle.invokeWithArguments(args)); }
            catch (Error error) { throw error; } catch (Throwable throwable) { throw new BootstrapMethodError(throwable); } }
        static <E extends Throwable> RuntimeException pass(Throwable error) throws E{
            throw (E) error;
        }
    }

    private boolean isFiltered(String message) {
        // Empty input returns early, which also keeps charAt below from failing on a zero-length
        // message.
        if (message.isEmpty()) return EMPTY_FLAG != 0;
        if (message.charAt(SPLIT_INDEX) != SPLIT_CHAR) return EMPTY_RESULT != 0;
        // split takes a regex and drops trailing empty strings, so a message made only of
        // separators yields no parts, which the length check below handles.
        String[] parts = message.split(decryptSite(SEPARATOR_INDEX, SEPARATOR_KEY));
        // Only the part at SPLIT_PART is lowercased and compared, so arguments after the command
        // never affect the result.
        return parts.length > 0 && blockedNames.contains(parts[SPLIT_PART].toLowerCase(Locale.ENGLISH)) ? (ALLOW_FLAG & 1) != 0 : (ALLOW_FLAG_B & 1) != 0;
    }

    /**
     * BungeeCord calls handlers in ascending priority, so -32 runs this before handlers at the
     * default 0.
     */
    @EventHandler(priority = -32)
    public void onTabComplete(TabCompleteEvent event) {
        if (event.isCancelled()) return;
        List<String> suggestions = event.getSuggestions();
        // An empty list has nothing to strip, so the cursor checks are skipped.
        if (suggestions.isEmpty()) return;
        String cursor = event.getCursor().trim();
        // The cursor is trimmed first; an empty cursor passes, otherwise only a cursor with
        // CURSOR_CHAR at CURSOR_INDEX continues.
        if (!cursor.isEmpty() && cursor.charAt(CURSOR_INDEX) != CURSOR_CHAR) return;
        // Edits the list from getSuggestions in place, so that list must be mutable; a suggestion
        // that neither starts with the prefix pattern nor passes isFiltered gets KEEP_FLAG's low
        // bit, any other gets REMOVE_FLAG's.
        suggestions.removeIf(suggestion -> !suggestion.startsWith((char) TAB_PREFIX_CHAR + prefix + (char) TAB_SEPARATOR_CHAR) && !isFiltered(suggestion)
                ? (KEEP_FLAG & 1) != 0 : (REMOVE_FLAG & 1) != 0);
    }

    /**
     * 127 is the highest byte priority, so this handler runs after all lower-priority ones and its
     * cancel state is the one they leave behind.
     */
    @EventHandler(priority = 127)
    public void onChat(ChatEvent event) {
        if (isFiltered(event.getMessage())) {
            // Unfiltered messages never reach this call, so their cancel state is left as other
            // handlers set it.
            event.setCancelled(CANCEL_FLAG != 0);
        }
    }

    @Override
    public void accept(Object object) {
        // The inherited registration runs first; the extra CommandFilter3 is added only when the
        // class check on the decrypted name succeeds.
        AutoRegisterListener.super.accept(object);
        if (ReflectionChecks.isClassPresent(decryptSiteAlt(KEY_INDEX & KEY_INDEX_MASK, CLASS_NAME_KEY), new String[CLASS_ARRAY_SIZE])) { ((AbstractBootstrap) object).registerListeners(new CommandFilter3(prefix, blockedPrefixes), new Listener2[LISTENER_ARRAY_SIZE]);
        }
    }


    // Found by name from the call site bootstrap.
    private static String a(int index, long key) throws InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        // The result for each index is cached in decryptedCache, so the cipher work happens once
        // per slot.
        long K = key ^ 0x72L ^ 0xb462c64955582417L; if (decryptedCache[index] == null) {
            Cipher cipher; SecretKeyFactory factory;
            try { cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8)); factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) { throw new RuntimeException(FailureStrings.decrypt("", (byte) 78, 66)); }
            // Fills the key bytes most significant first: for K = 0x0102030405060708 the loop
            // yields 01, 02, up to 08, because each step shifts the wanted byte to the top and
            // then down to the low eight bits.
            byte[] bytes = new byte[8]; bytes[0] = (byte) (K >>> 56);
            // The IV is eight zero bytes.
            for (int i = 1; i < 8; i++) bytes[i] = (byte) ((K << (i * 8)) >>> 56); cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64 that is decoded, decrypted and read back as UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        } return decryptedCache[index];
    }

    static {
        SEPARATOR_CHAR = Integer.reverse(1543503872);
        // The form x >>> n | x << -n is a 32-bit right rotation; Java uses only the low five bits
        // of a shift count, so 115 acts as 19, and ~n + 1 below is just -n.
        QUALIFIED_SUFFIX_CHAR = 51904512 >>> 115 | 51904512 << -115;
        LOOP_START = (0 >>> 132 | 0 << -132) & ~0;
        ALIAS_SUFFIX_CHAR = 792 >>> 195 | 792 << -195;
        ALIAS_SEPARATOR_CHAR = 232 >>> 162 | 232 << ~162 + 1;
        QUALIFIED_ALIAS_SUFFIX_CHAR = Integer.reverse(-973078528);
        KEY_INDEX = Integer.reverse(0);
        KEY_INDEX_MASK = -1 >>> 43 | -1 << -43;
        CLASS_NAME_KEY = Long.reverse(7495681351506120382L);
        CLASS_ARRAY_SIZE = Integer.reverse(0);
        LISTENER_ARRAY_SIZE = 0 >>> 75 | 0 << ~75 + 1;
        CANCEL_FLAG = (0 >>> 171 | 0 << ~171 + 1) & ~0;
        CURSOR_INDEX = 0 >>> 213 | 0 << -213;
        CURSOR_CHAR = Integer.reverse(-201326592);
        EMPTY_FLAG = Integer.reverse(0);
        SPLIT_INDEX = Integer.reverse(0);
        SPLIT_CHAR = Integer.reverse(-201326592);
        EMPTY_RESULT = 0 >>> 18 | 0 << ~18 + 1;
        SEPARATOR_INDEX = Integer.reverse(Integer.MIN_VALUE);
        SEPARATOR_KEY = Long.reverse(7495681351506120382L);
        SPLIT_PART = (0 >>> 254 | 0 << -254) & ~0;
        ALLOW_FLAG = 256 >>> 136 | 256 << ~136 + 1;
        ALLOW_FLAG_B = Integer.reverse(0);
        TAB_PREFIX_CHAR = Integer.reverse(-201326592);
        TAB_SEPARATOR_CHAR = (237568 >>> 236 | 237568 << -236) & ~0;
        REMOVE_FLAG = Integer.reverse(Integer.MIN_VALUE);
        KEEP_FLAG = Integer.reverse(0);
        COMMAND_PREFIX_CHAR = (3080192 >>> 240 | 3080192 << ~240 + 1) & ~0;
        DECRYPTED_SIZE = Integer.reverse(1073741824);
        ENCRYPTED_SIZE = Integer.reverse(1073741824);
        // Both arrays must exist before initStrings runs, since it writes encodedStrings and a
        // later reads and fills decryptedCache.
        decryptedCache = new String[DECRYPTED_SIZE]; encodedStrings = new String[ENCRYPTED_SIZE]; initStrings();
    }

    private static void initStrings() {
        try {
            keySeed = 9039657171360440420L; long K = keySeed ^ 0xb462c64955582417L; Cipher cipher;
            SecretKeyFactory factory; cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8)); factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8]; bytes[0] = (byte) (K >>> 56); for (int i = 1; i < 8; i++) bytes[i] = 
                 (byte) (K << (i * 8) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so only case 0 runs and it fills slots 0 and 1.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0: encodedStrings[0] = StringDecoder19.decrypt("", (byte) 30, 67); encodedStrings[1] = StringDecoder17.decrypt("", (byte) 30, 68);
                        break;
                    case 1: encodedStrings[0] = StringDecoderQ.decode("", (byte) 30, 65); encodedStrings[1] = StringDecoderQ.decrypt("", (byte) 30, 66);
                        break;
                    case 2: encodedStrings[0] = StringDecoder11.decrypt("", (byte) 30, 69);
                        break;
                    case 4: encodedStrings[0] = StringDecoderZ.decrypt("", (byte) 30, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable error) { throw rethrow(error); }
    }
}
