/*
 * Keeps the plugin's own proxy commands usable and out of sight: it lets chat messages naming them
 * through even if other listeners cancelled them, and strips them from command tab completions.
 * The command names come from the plugin's lowercased name, each DefaultsEnum value and a trailing
 * 'c'; the constructor builds a bare set and a slash-prefixed set from them. String constants are
 * stored Base64 encoded and encrypted, and a decrypts them on first use, reached through a
 * method-handle call site that is linked once and cached in CallSiteLinkage. The static
 * initializer has to fill encryptedStrings before any lookup can succeed.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.event.EventHandler;

public class BotMessageFilter implements PluginListener {

    /**
     * Per-index cache filled by a; a null entry means that slot has not been decrypted yet, and
     * its length matches encryptedStrings.
     */
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    /**
     * Base value that decryptStrings XORs with a fixed constant to form the key.
     */
    private static long keyBits;

    private final String lowerName;
    /**
     * Slash-prefixed command names, matched by isBotMessage against the first word of a message or
     * suggestion.
     */
    private final Set<String> nameSet;
    /**
     * The same names without the slash, handed to CommandFilter2 during registration.
     */
    private final Set<String> plainNameSet;

    static {
        decryptedCache = new String[0x2];
        encryptedStrings = new String[0x2];
        // Runs only after both arrays exist, since it writes into encryptedStrings.
        decryptStrings();
    }

    public BotMessageFilter(AntiBotBungee plugin) {
        // Locale.ENGLISH keeps the lowercasing independent of the server's default locale.
        this.lowerName = plugin.getName2().toLowerCase(Locale.ENGLISH);

        Set<String> set = new HashSet<>();
        // For a plugin named "Foo" these two lines add "fooc" and "foo:fooc".
        set.add(this.lowerName + 'c');
        set.add(this.lowerName + ':' + this.lowerName + 'c');

        // Two patterns for each DefaultsEnum value: plain and namespaced
        for (DefaultsEnum vi : DefaultsEnum.values()) {
            String mn = vi.value().toLowerCase(Locale.ENGLISH);
            // With a value "Reload" this adds "fooreloadc" and the namespaced "foo:fooreloadc".
            set.add(this.lowerName + mn + 'c');
            set.add(this.lowerName + ':' + this.lowerName + mn + 'c');
        }

        this.plainNameSet = WrappedSet.wrap(set);
        // Same names with the leading command slash
        Set<String> returnSet = new HashSet<>();
        // Each bare name gets exactly one slash form, so both sets hold the same names.
        for (String k : set) {
            returnSet.add('/' + k);
        }
        this.nameSet = WrappedSet.wrap(returnSet);
    }

    private static void decryptStrings() {
        try {
            keyBits = 6159215476884210561L;
            long key = keyBits ^ 0xcf0727109ad9de4eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the 64-bit key into 8 bytes, most significant first: shifting left by i*8 and
            // then unsigned right by 56 isolates byte i, so 0x0102030405060708 gives 01 through
            // 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // The IV is eight zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0, on = 1; i < on; i++) {
                switch (i) {
                    case 0:
                        // Fills both table slots that a later decrypts by index.
                        encryptedStrings[0] = StringDecoderC2.decode("", (byte) 0x29, 0x44);
                        encryptedStrings[1] = ConfigTextLookup.decode("", (byte) 0x29, 0x41);
                        break;
                    case 1:
                        encryptedStrings[0] = ChallengeStore.decode("", (byte) 0x29, 0x44);
                        encryptedStrings[1] = StringDecoderB5.decode("", (byte) 0x29, 0x45);
                        break;
                    case 2:
                        encryptedStrings[0] = ChallengeStore.decode("", (byte) 0x29, 0x44);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder1.decode("", (byte) 0x29, 0x41);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original exception without wrapping; out of a static initializer it
            // surfaces as ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void registerWith(Object obj) {
        // Default registration runs first, and the extra filter is added only afterwards.
        PluginListener.super.registerWith(obj);
        // Registers CommandFilter2 with the bare names only when ReflectionHelper reports that the
        // class named by the looked-up string is available.
        if (ReflectionHelper.isClassAvailable(linkedString(0, Long.reverse(-1026359710771077462L)), new String[0]))
            ((AntiBotBungee) obj).registerFilter(new CommandFilter2(this.lowerName, this.plainNameSet), new FilterOption[0]);
    }

    // Looked up by name from the call-site bootstrap.
    private static String a(int i, long key0) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Gives the same key as decryptStrings exactly when key0 equals keyBits ^ 0xe, because the
        // 0xe and the constant cancel out.
        long key = key0 ^ 0xeL ^ 0xcf0727109ad9de4eL;
        // Only the first call for an index uses the key; later calls return the cached string
        // whatever key they pass.
        if (decryptedCache[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to obtain the cipher is reported as an unchecked exception with a
                // looked-up message.
                throw new RuntimeException(StringDecoder1.decode("", (byte) 0x5c, 0x41));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int n = 1; n < 8; ++n) {
                keyBytes[n] = (byte) (key << n * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored slot, decrypts it and reads the bytes as UTF-8.
            decryptedCache[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedCache[i];
    }

    private boolean isBotMessage(String command) {
        // Checking for an empty message first keeps charAt(0) from throwing; anything not starting
        // with a slash is never treated as one of these commands.
        if (command.isEmpty())
            return false;
        if (command.charAt(0) != '/')
            return false;
        String[] args = command.split(linkedSplitPattern(1, Long.reverse(-9096810243019006294L) ^ Long.reverse(8070450532247928832L)));
        // String.split can return an empty array when every piece is empty, so the length check
        // guards args[0]; only the first piece is compared, lowercased.
        return args.length > 0 && nameSet.contains(args[0].toLowerCase(Locale.ENGLISH));
    }

    /**
     * Creates a MutableCallSite aimed at the static method that the existing comment on a
     * describes, and asType adapts it to the (int, long) to String type the caller asks for.
     */
    private static Object bootstrap(MethodHandles.Lookup callerClass, String name, MethodType type) {
        try {
            return new MutableCallSite(callerClass.findStatic(BotMessageFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.decode("", (byte) 4, 69), BotMessageFilter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message carries the requested name and type to help trace a linkage
            // error.
            throw new RuntimeException(StringDecoderG2.decode("", (byte) 4, 68) + name + StringDecoder72.decode("", (byte) 4, 68) + type.toString(), e);
        }
    }

    // Un-cancels the plugin's own commands.
    @EventHandler(priority = 127)
    public void onChat(ChatEvent event) {
        // Priority 127 is the largest byte value, so this handler runs after listeners with lower
        // priorities and undoes any cancellation they applied.
        if (isBotMessage(event.getMessage())) {
            event.setCancelled(false);
        }
    }

    /**
     * A low priority makes this run before most listeners; events that are already cancelled are
     * left alone.
     */
    @EventHandler(priority = -32)
    public void onTabComplete(TabCompleteEvent event) {
        if (event.isCancelled()) return;

        List<String> suggestions = event.getSuggestions();
        if (suggestions.isEmpty()) return;

        // Hide the plugin's own commands from command completions
        String cursor = event.getCursor().trim();
        // Filters only when the cursor is blank or starts with a slash, that is, when a command
        // name is being completed.
        if (cursor.isEmpty() || cursor.charAt(0) == '/') {
            // Drops any suggestion in the plugin's "/name:" namespace and any other that
            // isBotMessage recognizes.
            suggestions.removeIf(k -> k.startsWith('/' + lowerName + ':') || isBotMessage(k));
        }
    }

    /**
     * The cast to T is erased, so a checked exception escapes without being declared; the
     * RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String linkedString(int index, long key) {
        // Cell 0 caches the call site for linkedString, cell 1 the bootstrap handle and cell 2 the
        // call site for linkedSplitPattern.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // Storing the error makes every later call rethrow the same LinkageError instead
                // of trying to link again.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, which siteType and
            // bootstrap's asType provide, and the String cast is part of that match.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(BotMessageFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError so that
                // get() can rethrow them.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameter list of bootstrap, so findStatic can resolve it.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedSplitPattern(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * One-shot cache cell holding either a value or the error that linking produced.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells;
        private final LinkageError error;
        private final Object value;

        static {
            cells = new AtomicReferenceArray<>(0x3);
        }

        CallSiteLinkage(Object obj, LinkageError throwable) {
            this.value = obj;
            this.error = throwable;
        }

        static CallSiteLinkage keep(int idx, Object obj, LinkageError throwable) {
            // compareAndSet lets only the first writer win, and every thread then reads back the
            // same stored cell, even one written by another thread.
            cells.compareAndSet(idx, null, new CallSiteLinkage(obj, throwable));
            return cells.get(idx);
        }

        Object get() {
            // A stored error is thrown again on each access.
            if (error != null)
                throw error;
            return value;
        }

        static Object constant(MethodHandle instance, Object... args) {
            try {
                if (instance.type().parameterCount() < 0x2 || instance.type().parameterType(0x0) !=
                        MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[0x2]).invoke(
                        instance.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exceptions) {
            // A cause that is already a LinkageError is returned as is.
            if (exceptions.getCause() instanceof LinkageError)
                return (LinkageError) exceptions.getCause();
            // The default is IncompatibleClassChangeError, replaced below by a more specific
            // subtype when the exception type matches.
            LinkageError throwable = new IncompatibleClassChangeError(exceptions.getMessage());
            if (exceptions instanceof IllegalAccessException) {
                throwable = new IllegalAccessError(exceptions.getMessage());
            }
            if (exceptions instanceof NoSuchMethodException) {
                throwable = new NoSuchMethodError(exceptions.getMessage());
            }
            if (exceptions instanceof NoSuchFieldException) {
                throwable = new NoSuchFieldError(exceptions.getMessage());
            }
            // Keeps the underlying cause, or the exception itself when it has none, for stack
            // traces.
            throwable.initCause(exceptions.getCause() == null ? exceptions : exceptions.getCause());
            return throwable;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                // The bootstrap result must be a CallSite whose target type equals arguments[2],
                // the requested MethodType.
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(arguments[0x2])) throw new
                        WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Uses the same erased-cast rethrow as sneakyThrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

    }

}
