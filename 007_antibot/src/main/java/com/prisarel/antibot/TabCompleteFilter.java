/*
 * Removes tab-completion suggestions whose first token names a blocked command. The token
 * delimiter is not a literal: onTabComplete asks resolveString for table index 0, which lazily
 * links a MutableCallSite through bootstrapHandle and bootstrap$0 and invokes the static method
 * found there with the index and a key. a turns a Base64 table entry into text with a cipher and
 * caches it in decryptedCache. The static initializer sizes both tables and fills encryptedStrings
 * through init before any lookup. Link results and link errors are kept in the shared
 * Linkage.cells array, so once an outcome is stored it is reused.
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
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

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.server.TabCompleteEvent;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class TabCompleteFilter implements ListenerModule {

    /**
     * Key passed with the index on every resolveString call; a XORs it with two constants before
     * using its bytes.
     */
    private static long callSiteKey;
    private static int emptyResult;
    /**
     * Holds decrypted entries by index; null means the entry has not been decrypted yet.
     */
    private static String[] decryptedCache;
    /**
     * Integer.reverse(0) is 0 and indexMask is Integer.reverse(-1) = -1, so delimiter & indexMask
     * is index 0.
     */
    private static int delimiter = Integer.reverse(0);
    /**
     * Command names whose completions are dropped, set by the package-private Lombok constructor,
     * which takes only this field because the others are static.
     */
    private final Set<String> blockedNames;
    private static int zero;
    private static long cipherKey;
    private static String[] encryptedStrings;
    private static int decryptedCacheSize;
    private static int indexMask = Integer.reverse(-1);
    private static int encryptedStringsLength;

    static {
        // the constants are hidden behind shifts and bit operations
        callSiteKey = Long.reverse(-4875407699750093930L);
        // zero and emptyResult both evaluate to 0; zero picks the first split token and
        // emptyResult decides the no-token case.
        zero = 0 >>> 144 | 0 << -144;
        emptyResult = (0 >>> 29 | 0 << -29) & ~0;
        // Evaluates to 1: 64 >>> 102 shifts by 102 mod 32 = 6, giving 1, while 64 << -102 shifts
        // by 26, pushing the bit past bit 31 to give 0.
        decryptedCacheSize = (64 >>> 102 | 64 << -102) & ~0;
        // Also 1: 32 >>> 5 is 1 and 32 << -5 shifts by 27 to give 0, so both tables have one slot.
        encryptedStringsLength = (32 >>> 5 | 32 << -5) & ~0;
        decryptedCache = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedStringsLength];
        // Runs last because it writes into the arrays created just above.
        init();
    }

    private static void init() {
        try {
            cipherKey = 7628830093003516543L;
            long facadeKey = cipherKey ^ 0xc422aa675e2b7f7cl;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] desKeyData = new byte[8];
            // Splits the 64-bit key into eight bytes, most significant first; for i = 1, shifting
            // left by 8 drops the top byte, so >>> 56 yields the second one.
            desKeyData[0] = (byte) (facadeKey >>> 56);
            for (int i = 1; i < desKeyData.length; i++) {
                desKeyData[i] = (byte) (facadeKey << i * 8 >>> 56);
            }
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            SecretKey desKey = factory.generateSecret(new DESKeySpec(desKeyData));
            cipher.init(Cipher.DECRYPT_MODE, desKey, iv);

            // Only i = 0 runs, so only case 0 stores into encryptedStrings[0].
            for (int i = 0; i < 1; i++) {

                switch (i) { // fill the encrypted string table
                    case 0: encryptedStrings[0] = EncodedStringTable11.decode("", (byte) 12, 69); continue;
                    case 1: encryptedStrings[0] = EncodedStringTable7.unscramble("", (byte) 12, 70); continue;
                    case 2: encryptedStrings[0] = EncodedStringTable7.decode("", (byte) 12, 68); continue;
                    case 4: encryptedStrings[0] = EncodedStringsD.decode("", (byte) 12, 65); continue;
                    default: continue;
                }
            }
        } catch (Throwable ex) {
            // rethrow lets any throwable leave unchanged, checked ones included; a non-Error
            // thrown from a static initializer reaches callers as ExceptionInInitializerError.
            throw rethrow(ex);
        }
    }

    // binds the call site to the static string decryptor
    private static Object bootstrap$0(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Finds a static method of this class by a name built from a one-byte array and a
            // descriptor decoded at runtime, then asType adapts it to the requested type, here
            // (int, long)String.
            return new MutableCallSite(caller.findStatic(TabCompleteFilter.class,
                    new String(new byte[] { (byte) 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 54, 68),
                            TabCompleteFilter.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // A failed lookup becomes a RuntimeException whose message includes the requested name
            // and type.
            throw new RuntimeException(DescriptorDecoder2.decode("", (byte) 54, 65) + name
                    + EncodedStringsC.decode("", (byte) 54, 67) + type.toString(), ex);
        }
    }

    /**
     * LOW priority runs before NORMAL listeners, and ignoreCancelled skips events that are already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    @SuppressWarnings("unused")
    public void onTabComplete(TabCompleteEvent event) {
        List<String> completions = new ArrayList<>(event.getCompletions());
        completions.removeIf(completion -> {
            // The delimiter is the text at table index 0, decrypted on the first call and then
            // served from decryptedCache.
            String[] args = completion.split(resolveString(delimiter & indexMask, callSiteKey));

            if (args.length > 0) {
                // Locale.ENGLISH keeps case mapping independent of the server locale; a first
                // token of Spawn is dropped only if the set holds spawn.
                String cmd = args[zero].toLowerCase(Locale.ENGLISH);
                return blockedNames.contains(cmd);
            }
            // split drops trailing empty strings, so a completion made only of delimiter matches
            // yields no tokens; emptyResult is 0, so such entries are kept.
            return emptyResult != 0;
        });
        event.setCompletions(completions);
    }

    // decrypts an entry of the string table and caches the result
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 0x42l;
        key ^= 0xc422aa675e2b7f7cl;
        // Decryption runs once per index; later calls return the cached string.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderI.decode("", (byte) 120, 67));
            }
            byte[] desKeyData = new byte[8];
            // Builds the key spec from the adjusted key's eight bytes, most significant first, as
            // init does.
            desKeyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < desKeyData.length; i++) {
                desKeyData[i] = (byte) (key << i * 8 >>> 56);
            }
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            SecretKey desKey = factory.generateSecret(new DESKeySpec(desKeyData));
            cipher.init(Cipher.DECRYPT_MODE, desKey, iv);
            // Base64-decodes the table entry, decrypts it in one doFinal call and reads the result
            // as UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // calls the string decryptor through a lazily linked call site
    private static String resolveString(int index, long key) {
        // Cell 0 caches the linked call site or the LinkageError from linking it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resolveType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String, which site checked against the target's
            // type; pass rethrows any throwable unwrapped.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle, looked up with the (Lookup, String, MethodType)Object
        // signature, or the error from that lookup.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(TabCompleteFilter.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become matching LinkageErrors so get can rethrow them on
                // every later call.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType resolveType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null keeps the first outcome stored; a thread that loses the race
            // gets the winner's value, so every caller sees the same one.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on each call, so a failed link is not attempted again.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Rejects results that are not CallSites or whose target type differs from
                // arguments[2], the requested MethodType.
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
                // Requires at least two parameters with a Lookup first; the bootstrap result then
                // goes through identity for the Class in arguments[2], which converts it to that
                // type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // Reuses a LinkageError cause if present; otherwise maps the exception to
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, else
            // IncompatibleClassChangeError, and chains the cause or the exception itself.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
