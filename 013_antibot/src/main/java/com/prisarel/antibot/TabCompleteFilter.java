/*
 * Removes tab-completion suggestions whose name token, lowercased, appears in a given set of
 * blocked names. The separator used to split each suggestion comes from an encrypted table rather
 * than a literal. The static initializer fills that table. At event time, the separator is fetched
 * through a lazily linked call site whose target is a DES decryption routine that caches each
 * decrypted entry by index. IndyLinkage keeps the linked call site and bootstrap handle in a
 * two-slot atomic array, storing either the value or the linkage error, so every later call reuses
 * the same outcome.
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
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.server.TabCompleteEvent;

/**
 * Each instance holds its own blocked-name set, while all decryption and linkage state is static
 * and shared by every instance.
 */
public class TabCompleteFilter implements AntibotModule {

    /**
     * Holds the seed assigned in decryptAllStrings, which XORs it with a fixed mask to form the
     * DES key bytes.
     */
    private static long keyBits;
    private static String[] decodedStrings;
    /**
     * Passed as the key argument to decryptViaSite; a() XORs it with 120 and the same mask before
     * deriving key bytes.
     */
    private static long siteSeed;
    private static int encryptedCount;
    private static int decodedCount;
    /**
     * Verdict for a suggestion that splits into no tokens, such as one made only of separators:
     * nonzero removes it, zero keeps it. It starts at zero, so such suggestions stay.
     */
    private static int keepEmpty;
    /**
     * siteIndex selects the table entry used as separator, and nameIndex picks which split token
     * is checked; both start at zero.
     */
    private static int siteIndex;
    private static int nameIndex;
    private static String[] encryptedStrings;
    /**
     * Compared against the token after English lowercasing, so entries must be lowercase to ever
     * match.
     */
    private final Set<String> blockedNames;

    static {
        siteSeed = Long.reverse(-8417103901328002197L);
        nameIndex = 0;
        keepEmpty = 0;
        siteIndex = 0;
        // Both tables have one slot, so zero is the only valid index for a() and siteIndex.
        decodedCount = 1;
        encryptedCount = 1;
        decodedStrings = new String[decodedCount];
        encryptedStrings = new String[encryptedCount];
        // Must run after both arrays exist, since it writes encryptedStrings[0].
        decryptAllStrings();
    }

    // Looked up by its name "a" from the bootstrap method, so the name must stay.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher[] ciphers;
        SecretKeyFactory[] factories;
        int k;
        byte[] keyBytes;
        int i;
        long secretKey = key;
        long finalKey = secretKey ^ 120L ^ 0x8AD89C06BAEFCF67L;  // derive the DES key from the caller's key
        // Decrypts an entry only on first request; later calls return the cached string without
        // touching a cipher.
        if (decodedStrings[index] == null) {
            try {
                ciphers = new Cipher[1];
                ciphers[0] = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factories = new SecretKeyFactory[1];
                factories[0] = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder11.decode("", (byte)102, 68));
            }
            // Key bytes are taken big-endian, eight bits at a time; for example, a finalKey of
            // 0x0102030405060708 yields bytes 01 through 08.
            keyBytes = new byte[8];
            keyBytes[0] = (byte)(finalKey >>> 56);
            for (k = 1; k < 8; k++) {
                keyBytes[k] = (byte)(finalKey << k * 8 >>> 56);
            }
            i = 0;
            while (i < ciphers.length) {
                // Mode 2 is Cipher.DECRYPT_MODE, used with an IV of eight zero bytes.
                ciphers[i].init(2, factories[i].generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                ++i;
            }
            // The stored entry is Base64 text; it is decoded, decrypted, read as UTF-8, and cached
            // in the same index.
            decodedStrings[index] = new String(ciphers[0].doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }
    /**
     * Builds a MutableCallSite that targets this class's static decryption method. asType adapts
     * the target to the requested type, so invokeExact with (int, long) returning String matches.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            Object[] objectArray = new Object[3];
            objectArray[0] = caller;
            objectArray[1] = new String(new byte[]{97}, StandardCharsets.UTF_8);
            objectArray[2] = MethodType.fromMethodDescriptorString(StringDecoderA.decode("", (byte)61, 66), TabCompleteFilter.class.getClassLoader());
            return new MutableCallSite(((MethodHandles.Lookup)objectArray[0]).findStatic(TabCompleteFilter.class, (String)objectArray[1], (MethodType)objectArray[2]).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown with the requested name and type in the
            // message and the original as cause.
            throw new RuntimeException(StringDecoderF3.decode("", (byte)61, 70) + name + StringDecoderE2.decode("", (byte)61, 67) + type.toString(), e);
        }
    }
    /**
     * Keeps the caller's set itself, not a copy, so later changes to that set take effect in the
     * filter.
     */
    TabCompleteFilter(Set<String> blockedNames) {
        this.blockedNames = blockedNames;
    }

    /**
     * LOW priority lets later handlers see the filtered list, and ignoreCancelled skips events
     * already cancelled.
     */
    @EventHandler(priority=EventPriority.LOW, ignoreCancelled=true)
    public void filterCompletions(TabCompleteEvent event) {
        // Filters a copy of the suggestions and writes it back with setCompletions.
        ArrayList<String> completions = new ArrayList<String>(event.getCompletions());
        completions.removeIf(c -> {
            // The separator is fetched for each suggestion, but the cache in a() keeps this to one
            // decryption.
            String[] splitted = c.split(decryptViaSite(siteIndex, siteSeed));
            if (splitted.length > 0) {
                // Locale.ENGLISH keeps lowercasing independent of the server's default locale,
                // such as Turkish dotted-i rules.
                String name = splitted[nameIndex].toLowerCase(Locale.ENGLISH);
                return this.blockedNames.contains(name);
            }
            return keepEmpty != 0;
        });
        event.setCompletions(completions);
    }

    private static void decryptAllStrings() {
        try {
            keyBits = -2968905905400312663L;
            // Same mask as in a(), so both paths derive key bytes the same way.
            long decryptionKey = keyBits ^ 0x8AD89C06BAEFCF67L;
            Cipher[] decryptionCiphers = new Cipher[1];
            decryptionCiphers[0] = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory[] keyFactories = new SecretKeyFactory[1];
            keyFactories[0] = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyMaterial = new byte[8];
            keyMaterial[0] = (byte)(decryptionKey >>> 56);
            int j = 1;
            while (j < 8) {
                keyMaterial[j] = (byte)(decryptionKey << j * 8 >>> 56);
                j++;
            }
            for (int k = 0; k < decryptionCiphers.length; ++k) {
                decryptionCiphers[k].init(2, keyFactories[k].generateSecret(new DESKeySpec(keyMaterial)), new IvParameterSpec(new byte[8]));
            }
            int j2 = 1;
            // With j2 equal to one, only case 0 runs, filling the single encrypted slot.
            for (int i = 0; i < j2; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringUnmasker.decode("", (byte)36, 66);
                        continue;
                    }
                    case 1: {
                        encryptedStrings[0] = CipherStrings.decode("", (byte)36, 67);
                        continue;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderA.decipher("", (byte)36, 65);
                        continue;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderA.unscramble("", (byte)36, 69);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked crypto exceptions escape without being declared; any failure
            // here fails class initialization.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable is thrown unchanged.
        throw (T) thrown;
    }

    /**
     * Links slot 0 on first use and then invokes the target with invokeExact, which needs the
     * exact (int, long) to String type. A stored linkage error is thrown again on every call.
     */
    private static String decryptViaSite(int index, long key) {
        IndyLinkage indyLinkage = IndyLinkage.cells.get(0);
        if (indyLinkage == null) {
            try {
                // Passes the bootstrap handle the lookup, an empty name and the decryption type,
                // and checks the result through IndyLinkage.site.
                indyLinkage = IndyLinkage.keep(0, IndyLinkage.site(TabCompleteFilter.bootstrapHandle(), MethodHandles.lookup(), "", TabCompleteFilter.decryptType()), null);
            }
            catch (LinkageError e) {
                indyLinkage = IndyLinkage.keep(0, null, e);
            }
        }
        try {
            return (String)((CallSite)indyLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Caches in slot 1 the handle used as bootstrap; reflective failures are first turned into the
     * matching LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        IndyLinkage indyLinkage = IndyLinkage.cells.get(1);
        if (indyLinkage == null) {
            try {
                indyLinkage = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(TabCompleteFilter.class, "", TabCompleteFilter.bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                indyLinkage = IndyLinkage.keep(1, null, IndyLinkage.failure(e));
            }
            catch (LinkageError e) {
                indyLinkage = IndyLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle)indyLinkage.get();
    }

    /**
     * Matches bootstrap's signature of (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class[] clsArray = new Class[3];
        clsArray[0] = MethodHandles.Lookup.class;
        clsArray[1] = String.class;
        clsArray[2] = MethodType.class;
        return MethodType.methodType(Object.class, clsArray);
    }

    /**
     * Matches a()'s parameters, (int, long) returning String.
     */
    private static MethodType decryptType() {
        Class[] clsArray = new Class[2];
        clsArray[0] = Integer.TYPE;
        clsArray[1] = Long.TYPE;
        return MethodType.methodType(String.class, clsArray);
    }

    private static final class IndyLinkage {
        /**
         * Slot 0 holds the decryption call site and slot 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static IndyLinkage keep(int index, Object value, LinkageError error) {
            IndyLinkage linkage = new IndyLinkage(value, error);
            // compareAndSet makes the first stored outcome win under races; a losing thread
            // returns the winner's entry.
            cells.compareAndSet(index, null, linkage);
            return cells.get(index);
        }

        Object get() {
            // A failed link fails the same way on every call, rather than being retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a call site whose target type differs from the requested type in
                // args[2].
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e) {
                // Errors pass through unchanged, while any other throwable is wrapped in
                // BootstrapMethodError.
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                // Requires at least two parameters with Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class type = (Class)args[2];
                // The identity handle converts the bootstrap result to the class in args[2], so a
                // mismatched result fails and is wrapped.
                return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as it is.
            Throwable cause = e.getCause();
            if (cause instanceof LinkageError) {
                return (LinkageError)cause;
            }
            // Other exceptions map to IllegalAccessError, NoSuchMethodError or NoSuchFieldError by
            // kind, and to IncompatibleClassChangeError otherwise.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original cause when present, else the reflective
            // exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Works the same way as rethrow, so decryptViaSite can throw any throwable from the
         * target.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }
}
