/*
 * Cancels chat commands and removes tab-completion suggestions whose first word, lowercased,
 * matches one of four slash-prefixed labels built from the proxy's version string and loader name.
 * The constructor builds the label sets, and register adds a CommandFilterListener with the
 * unslashed set when a certain class is present. The separator and class-name strings come from
 * method a, which decrypts a pooled DES string. Method a is reached through lazily bootstrapped
 * call sites cached in the shared CallSiteCache array. The static initializer fills the encrypted
 * pool, so it must run before any lookup.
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

public class BotChatFilter implements PluginListenerRegistrar {

    private final Set<String> blockedPrefixes;
    private final Set<String> blockedNames;

    public BotChatFilter(BungeeAntibotBase proxy) {
        // Both inputs are lowercased with Locale.ENGLISH so the labels match the
        // ENGLISH-lowercased command words compared later, whatever the default locale is.
        String mcVersion = proxy.getVersion().toLowerCase(Locale.ENGLISH);
        String serverBrand = proxy.getLoader().getDescription().getName().toLowerCase(Locale.ENGLISH);
        // With version "x", brand "y", a fixed trailing character F and separator S, the four
        // variants are "xF", "xyF", "xSxF" and "xSxyF".
        String variedB = mcVersion + (char) 99;
        String variedC = mcVersion + serverBrand + (char) 99;
        String variedD = mcVersion + (char) 58 + mcVersion + (char) 99;
        String variedE = mcVersion + (char) 58 + mcVersion + serverBrand + (char) 99;
        // This slashless set is what register hands to CommandFilterListener.
        blockedPrefixes = ReadOnlySet.of(new String[]{variedB, variedC, variedD, variedE});
        // Same labels as typed in chat, with the leading slash
        blockedNames = ReadOnlySet.of(new String[]{
                (char) 47 + variedB,
                (char) 47 + variedC,
                (char) 47 + variedD,
                (char) 47 + variedE
        });
    }

    @Override
    public void register(Object proxy) {
        // Runs the interface default first, and only then makes the conditional extra
        // registration.
        PluginListenerRegistrar.super.register(proxy);
        // The class name is pool entry 0, and the long is mixed into its decryption key. The cast
        // below requires proxy to be a BungeeAntibotBase.
        if (ReflectionUtils.hasClass(decryptClassName(0,
                Long.reverse(605920904819568693L) ^ Long.reverse(5908722711110090752L)), new String[0])) {
            ((BungeeAntibotBase) proxy).registerListener(new CommandFilterListener(this.blockedPrefixes),
                    new ListenerOption[0]);
        }
    }

    /**
     * The two arrays run in parallel by string id: encryptedStrings is filled once by the static
     * initializer, and decryptedStrings is filled on first use.
     */
    private static final String[] decryptedStrings = new String[3];
    private static final String[] encryptedStrings = new String[3];

    // Decrypts the pooled string at the given index once and caches it; looked up by the name "a"
    private static String a(int stringId, long uniqueId) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key must equal the one used at encryption time, or doFinal fails.
        long key = 0x35C66A02804C33C0L ^ (uniqueId ^ 0x4AL);
        if (decryptedStrings[stringId] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception error) {
                // Failing to obtain the cipher or key factory becomes an unchecked exception with
                // a pooled message.
                throw new RuntimeException(SecondaryEntryDecoder.reveal("", (byte) 99, 69));
            }
            // The key is split big-endian: byte j is key shifted left by j*8 bits, then its top 8
            // bits. For example, 0x0102030405060708 gives bytes 01 through 08.
            byte[] name = new byte[8];
            name[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; ++j) {
                name[j] = (byte) (key << j * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the zero IV is 8 bytes, one DES block.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(name)), new IvParameterSpec(new byte[8]));
            // Entries are stored as Base64 text, decoded to bytes, decrypted, and read back as
            // UTF-8.
            byte[] stringBytes = Base64.getDecoder().decode(encryptedStrings[stringId]);
            decryptedStrings[stringId] = new String(cipher.doFinal(stringBytes), StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringId];
    }

    private static void initEncryptedStrings() {
        try {
            long key = -6048611778679204336L ^ 0x35C66A02804C33C0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte) (key << j * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With runs at 1, only case 0 executes, and it fills all three pool slots.
            int runs = 1;
            for (int s = 0; s < runs; ++s) {
                switch (s) {
                    case 0:
                        encryptedStrings[0] = PrimaryEntryDecoder.restore("", (byte) 119, 70);
                        encryptedStrings[1] = SecondaryEntryDecoder.decode("", (byte) 119, 66);
                        encryptedStrings[2] = TertiaryEntryDecoder.decipher("", (byte) 119, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = AlternateEntryDecoder.unscramble("", (byte) 119, 67);
                        encryptedStrings[1] = FallbackEntryDecoder.decode("", (byte) 119, 66);
                        encryptedStrings[2] = SpareEntryDecoder.unmask("", (byte) 119, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = ReserveEntryDecoder.restore("", (byte) 119, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = SurplusEntryDecoder.unscramble("", (byte) 119, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable escapes unchecked. Thrown from the static initializer, a non-Error
            // becomes an ExceptionInInitializerError and the class fails to initialize.
            throw sneakyThrow(thrown);
        }
    }

    static {
        // Runs once at class initialization, before any call to a can read encryptedStrings.
        BotChatFilter.initEncryptedStrings();
    }

    /**
     * BungeeCord calls handlers in ascending priority order, so 127 lets this cancel decision come
     * after handlers with lower values.
     */
    @EventHandler(priority = 127)
    public void onChat(ChatEvent event) {
        if (this.isBlocked(event.getMessage())) {
            event.setCancelled(true);
        }
    }

    private boolean isBlocked(String message) {
        // The empty check guards charAt, and only slash commands are inspected.
        if (!message.isEmpty() && message.charAt(0) == '/') {
            // The split pattern is pool entry 1 and is treated as a regular expression.
            String[] args = message.split(decryptSeparatorB(1,
                    Long.reverse(605920904819568693L) ^ Long.reverse(5908722711110090752L)));
            // split drops trailing empty tokens, so input made only of separators yields an empty
            // array.
            if (args.length > 0) {
                String lowerCaseCommand = args[0].toLowerCase(Locale.ENGLISH);
                // Compares against the slashed names, so "/XF arg" becomes "/xf", which matches
                // variant "xF".
                return this.blockedNames.contains(lowerCaseCommand);
            }
        }
        return false;
    }

    /**
     * This runs early among handlers and does nothing once another handler has cancelled the
     * event.
     */
    @EventHandler(priority = -32)
    public void onTabComplete(TabCompleteEvent event) {
        if (event.isCancelled()) {
            return;
        }
        // The suggestion list is changed in place, so it must be mutable.
        event.getSuggestions().removeIf(complete -> {
            // The separator is pool entry 2, decrypted on the first call and then read from the
            // cache. Only suggestions that include the leading slash can match.
            String[] args = complete.split(decryptSeparatorA(2, Long.reverse(6514643615929659445L)));
            if (args.length > 0) {
                String lowerCaseCommand = args[0].toLowerCase(Locale.ENGLISH);
                return this.blockedNames.contains(lowerCaseCommand);
            }
            return false;
        });
    }

    /**
     * The unchecked cast is erased, so a checked throwable propagates without a throws clause. The
     * return type lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Finds static method a with a pooled descriptor, adapts it to the requested call-site type
     * with asType, and wraps it in a MutableCallSite. A failure reports the name and type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(BotChatFilter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 95, 66),
                            BotChatFilter.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorDecoder.decipher("", (byte) 95, 68) + methodName
                    + ErrorTypeDecoder.restore("", (byte) 95, 70) + methodType.toString(), e);
        }
    }

    /**
     * This shape (Lookup, String, MethodType) returning Object is what CallSiteCache.site passes
     * to the bootstrap method.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * This (int, long) returning String signature matches a, and CallSiteCache.site requires the
     * target to have exactly this type.
     */
    private static MethodType decryptMethodType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 1 holds the bootstrap handle or the error it produced, so a failed lookup is rethrown
     * on every later call instead of being retried.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup()
                        .findStatic(BotChatFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // Reflective failures are converted into the matching LinkageError before being
                // cached.
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
            } catch (LinkageError ex) {
                cache = CallSiteCache.keep(1, null, ex);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Cell 0 holds this call site. invokeExact needs the exact (int, long) String types, which the
     * arguments and the cast supply.
     */
    private static String decryptSeparatorA(int arg0, long arg1) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptMethodType()), null);
            } catch (LinkageError ex) {
                cache = CallSiteCache.keep(0, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable ex) {
            // Exceptions from the target are rethrown unchanged and unchecked.
            throw CallSiteCache.pass(ex);
        }
    }

    /**
     * Same pattern as decryptSeparatorA, using cell 2.
     */
    private static String decryptClassName(int arg0, long arg1) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptMethodType()), null);
            } catch (LinkageError ex) {
                cache = CallSiteCache.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable ex) {
            throw CallSiteCache.pass(ex);
        }
    }

    /**
     * Same pattern as decryptSeparatorA, using cell 3.
     */
    private static String decryptSeparatorB(int arg0, long arg1) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptMethodType()), null);
            } catch (LinkageError ex) {
                cache = CallSiteCache.keep(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable ex) {
            throw CallSiteCache.pass(ex);
        }
    }

    /**
     * Each slot holds either a linked value or the LinkageError raised while linking it.
     */
    private static final class CallSiteCache {

        /**
         * Slots 0, 2 and 3 hold call sites, and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            CallSiteCache cache = new CallSiteCache(value, error);
            // Only the first entry stored in a slot survives. Re-reading the slot makes racing
            // threads all use that entry.
            cells.compareAndSet(index, null, cache);
            return cells.get(index);
        }

        Object get() {
            // A cached linking failure is thrown again on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are (lookup, name, type), so args[2] is the expected call-site type, checked
         * against the target below.
         */
        static Object site(MethodHandle bootstrapper, Object... args) {
            try {
                Object result = bootstrapper.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrapper, Object... args) {
            try {
                // Requires a bootstrap with at least two parameters whose first is a Lookup. The
                // result is then cast through an identity handle on the class in args[2].
                if (bootstrapper.type().parameterCount() < 2
                        || bootstrapper.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle caster = MethodHandles.identity((Class<?>) args[2]);
                return caster.invoke(bootstrapper.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as is. Otherwise later checks override earlier
            // ones, defaulting to IncompatibleClassChangeError; for example, NoSuchMethodException
            // becomes NoSuchMethodError.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError replacement = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                replacement = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                replacement = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                replacement = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is kept: the original cause if one exists, else the exception itself.
            replacement.initCause(exception.getCause() == null
                    ? exception
                    : exception.getCause());
            return replacement;
        }

        /**
         * Works like sneakyThrow and lets callers write throw pass(ex).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
            throw (T) value;
        }
    }
}
