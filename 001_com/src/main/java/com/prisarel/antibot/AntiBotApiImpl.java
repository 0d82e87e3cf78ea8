/*
 * Implements the anti-bot API, but each of its three listener methods throws
 * UnsupportedOperationException with a message decrypted at run time. The static block fills the
 * encrypted table and sets one index and two key halves per method. Each method calls its own site
 * helper, which builds a MutableCallSite through the reflected bootstrap on first use and caches
 * it in a CacheEntry cell. It then invokes the site with the index and the XOR of the key halves.
 * The site routes to a(int, long), which decrypts that table slot once and caches the text.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.api.event.Event;
import com.prisarel.antibot.api.event.EventHandler;
import com.prisarel.antibot.api.nAntiBotAPI;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotApiImpl implements nAntiBotAPI {

    private final ByteArrayTag api;
    /**
     * Each listener method pairs an index into the string tables with two key halves; only their
     * XOR is passed on, and a(int, long) mixes it further before building the key.
     */
    private static long registerKeyA;
    private static long globalKeyB;
    private static int cacheSize;
    private static int dataSize;
    private static long registerKeyB;
    private static String[] encrypted;
    private static long seed;
    private static int registerIndex;
    private static long globalKeyA;
    private static String[] decrypted;
    private static int globalIndex;
    private static int unregisterIndex = 0;
    private static long unregisterKeyB;
    private static long unregisterKeyA = Long.reverse(-8191874445340300937L);

    static {
        // The arrays must be sized before initStrings runs, because that method writes straight
        // into encrypted.
        unregisterKeyB = Long.reverse(1873497444986126336L);
        registerIndex = 1;
        registerKeyA = Long.reverse(-8191874445340300937L);
        registerKeyB = Long.reverse(1873497444986126336L);
        globalIndex = 2;
        globalKeyA = Long.reverse(-8191874445340300937L);
        globalKeyB = Long.reverse(1873497444986126336L);
        cacheSize = 3;
        dataSize = 3;
        // Three slots match the indices 0 to 2 used by the listener methods; a null slot in
        // decrypted means that string has not been decrypted yet.
        decrypted = new String[cacheSize];
        encrypted = new String[dataSize];
        initStrings();
    }

    public AntiBotApiImpl(ByteArrayTag ba) {
        api = ba;
    }

    // Fills the table of encrypted strings that are decrypted lazily by a(int, long).
    private static void initStrings() {
        try {
            seed = -1255335428845139343L;
            // The static seed is XORed with the same constant that a(int, long) uses, so both
            // derive their keys the same way.
            long key = seed ^ 0x17072a1835978166L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            // The key is split into bytes from the highest byte down: for a key of
            // 0x0102030405060708 the loop yields bytes 01 through 08.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // With count set to 1 the loop runs once, with index 0, and fills all three table
            // slots.
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encrypted[0] = NoticeDecoder.decode("", (byte) 42, 66);
                        encrypted[1] = MessageDecoder.unpack("", (byte) 42, 67);
                        encrypted[2] = CaptionDecoder.decode("", (byte) 42, 66);
                        break;
                    case 1:
                        encrypted[0] = LabelDecoder.reveal("", (byte) 42, 69);
                        encrypted[1] = PhraseDecoder.reveal("", (byte) 42, 69);
                        encrypted[2] = TextDecoder.unscramble("", (byte) 42, 68);
                        break;
                    case 2:
                        encrypted[0] = MessageDecoder.reveal("", (byte) 42, 69);
                        break;
                    case 4:
                        encrypted[0] = WordDecoder.reveal("", (byte) 42, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, checked or not, escape a static initializer that
            // declares none.
            throw rethrow(thrown);
        }
    }

    @Override
    public <T extends Event> void registerListener(Class<T> event, EventHandler<T> handler) {
        // Uses table slot 1 and call-site cell 0.
        throw new UnsupportedOperationException(registerSite(registerIndex, registerKeyA ^ registerKeyB));
    }

    @Override
    public <T extends Event> void unregisterListener(Class<T> event, EventHandler<T> handler) {
        // Uses table slot 0 and call-site cell 2.
        throw new UnsupportedOperationException(unregisterSite(unregisterIndex, unregisterKeyA ^ unregisterKeyB));
    }

    @Override
    public <T extends Event> void registerGlobalListener(EventHandler<T> eventHandler) {
        // Uses table slot 2 and call-site cell 3.
        throw new UnsupportedOperationException(globalSite(globalIndex, globalKeyA ^ globalKeyB));
    }

    // Bootstrap for the dynamic call sites; binds them to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The method is found by a name and descriptor built at run time, then adapted with
            // asType to the exact type the caller requested.
            return new MutableCallSite(lookup.findStatic(AntiBotApiImpl.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("",
                    (byte) 2, 66), AntiBotApiImpl.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup failure is reported with the requested name and type in the message, so a
            // bad link can be traced.
            throw new RuntimeException(LinkFailureDecoder.reveal("",
                    (byte) 2, 69) + name + LinkDetailDecoder.decode("", (byte) 2, 66) + type.toString(),
                    e);
        }
    }

    // Decrypts the string at the given index once and caches it; looked up by name from the bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The XOR with 0x58 and the shared constant means callers pass a pre-mixed key, not the
        // cipher key itself.
        long mixedKey = key ^ 0x58L ^ 0x17072a1835978166L;
        // Decryption happens only on the first request for an index; later calls return the cached
        // string.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorDecoder.decode("",
                        (byte) 119, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (mixedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64, so it is decoded to bytes before decryption and read back
            // as UTF-8.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])),
                    StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    /**
     * The unchecked cast to T lets a checked exception pass undeclared, and the RuntimeException
     * return type lets callers write throw rethrow(t) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Links the call site once and caches it, then invokes it.
    private static String registerSite(int index, long key) {
        CacheEntry entry = CacheEntry.cells.get(0);
        if (entry == null) {
            try {
                // A LinkageError is cached as a failed entry, so every later call rethrows the
                // same error instead of retrying the link.
                entry = CacheEntry.keep(0, CacheEntry.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                entry = CacheEntry.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static type (int, long) String exactly, which is why the
            // result is cast to String and the arguments keep their primitive types.
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CacheEntry.pass(thrown);
        }
    }

    /**
     * Shared by all three site helpers; the bootstrap handle is looked up once and kept in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        CacheEntry entry = CacheEntry.cells.get(1);
        if (entry == null) {
            try {
                entry = CacheEntry.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotApiImpl.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflection exceptions are turned into the matching LinkageError so that
                // CacheEntry can store them.
                entry = CacheEntry.keep(1, null, CacheEntry.failure(error));
            } catch (LinkageError error) {
                entry = CacheEntry.keep(1, null, error);
            }
        }
        return (MethodHandle) entry.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * This type must equal the call-site target type, or site() throws WrongMethodTypeException.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String unregisterSite(int index, long key) {
        CacheEntry entry = CacheEntry.cells.get(2);
        if (entry == null) {
            try {
                entry = CacheEntry.keep(2, CacheEntry.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                entry = CacheEntry.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CacheEntry.pass(thrown);
        }
    }

    private static String globalSite(int index, long key) {
        CacheEntry entry = CacheEntry.cells.get(3);
        if (entry == null) {
            try {
                entry = CacheEntry.keep(3, CacheEntry.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                entry = CacheEntry.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CacheEntry.pass(thrown);
        }
    }

    private static final class CacheEntry {
        /**
         * Cell 0 holds the register site, 1 the bootstrap handle, 2 the unregister site and 3 the
         * global site.
         */
        static final AtomicReferenceArray<CacheEntry> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CacheEntry(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CacheEntry keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null means the first entry stored wins a race, and reading the
            // cell back gives every thread that same entry.
            cells.compareAndSet(cell, null, new CacheEntry(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failed entry throws its stored error on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name and type, so arguments[2] is the requested MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The site's target must have exactly the requested type; any non-Error failure is
                // wrapped in BootstrapMethodError.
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

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup, then passes its
         * result through an identity handle for the class in arguments[2], which converts it to
         * that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * A cause that is already a LinkageError is returned as is; otherwise the exception type
         * picks the error, with IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            // The error's cause is the original cause when there is one, else the reflection
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked cast trick as rethrow, used to pass call-site failures through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
