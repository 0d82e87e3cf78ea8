/*
 * Returns the Netty channel behind a BungeeCord pending connection by reading, through reflection,
 * the ChannelWrapper held by the InitialHandler and then the Channel held by that wrapper. On
 * failure it logs a message and returns null. The static initializer fills a table of Base64
 * ciphertext and resolves the two fields. The message text around the plugin's class name comes
 * from two call sites. Each site is linked once through a bootstrap method, and its target method
 * a decrypts the indexed table entry and caches it. Linkage cells keep each linked value or
 * linkage error once, so every later call reuses the same result.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.connection.InitialHandler;
import net.md_5.bungee.netty.ChannelWrapper;

public class PendingChannelLocator {

    /**
     * These are the site keys passed with table indexes 0 and 1. Method a XORs each with fixed
     * constants to form the 64-bit key.
     */
    private static final long prefixKey = Long.reverse(7033451585871331982L);
    private static final long suffixKey = Long.reverse(7033451585871331982L);
    /**
     * Holds the plaintext cache, one slot per index. A null slot means that entry has not been
     * decrypted yet.
     */
    private static final String[] decrypted0 = new String[2];
    /**
     * Holds the Base64 ciphertext written by initStringTable and read by method a at the same
     * index.
     */
    private static final String[] encrypted0 = new String[2];
    private static long keySeed;

    /**
     * Resolved once here and reused by every getChannel call. The results are cast to
     * ChannelWrapper and Channel in getChannel.
     */
    private static final Field handlerWrapperField;
    private static final Field wrapperChannelField;

    static {
        // Must run before any message is built, because method a decrypts the encrypted0 entries
        // this call fills.
        initStringTable();
        handlerWrapperField = Reflections.findFieldByIndex(InitialHandler.class, ChannelWrapper.class, 0);
        wrapperChannelField = Reflections.findFieldByIndex(ChannelWrapper.class, Channel.class, 0);
    }

    // Bootstrap for the message call sites; binds them to the string decryption method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the target to the exact type the site was requested with, which
            // Linkage.site then compares against.
            return new MutableCallSite(lookup.findStatic(PendingChannelLocator.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorPool.expand("",
                    (byte) 61, 66), PendingChannelLocator.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException carrying the site name
            // and type, with the original as its cause.
            throw new RuntimeException(LinkErrorPool.decode("",
                    (byte) 61, 67) + name + DescriptorPool.decode("", (byte) 61, 67)
                    + type.toString(), e);
        }
    }

    @Nullable
    public static Channel getChannel(Object plugin, PendingConnection pendingConnection) {
        try {
            // Only an InitialHandler carries the wrapper. Any other PendingConnection throws
            // ClassCastException here, and the catch block handles it.
            InitialHandler initialHandler = (InitialHandler) pendingConnection;
            ChannelWrapper channelWrapper = (ChannelWrapper) handlerWrapperField.get(initialHandler);
            return (Channel) wrapperChannelField.get(channelWrapper);
        } catch (Exception e) {
            // Index 0 gives the text before the plugin's class name and index 1 the text after it.
            // The plugin is used only to name its class here.
            Logger2.error(prefixSite(0, prefixKey) + plugin.getClass().getCanonicalName()
                    + suffixSite(1, suffixKey), e, new Object[0]);
            // Callers must handle null, whether from a failed cast, a failed reflective read or
            // any other exception.
            return null;
        }
    }

    private static void initStringTable() {
        try {
            keySeed = 8161405552076511641L;
            // The key is derived from the seed and the same constant that method a also XORs in.
            long key = keySeed ^ 0x32f560c85491944aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Unpacks the key big-endian: shifting left by 8*i drops the higher bytes, and >>> 56
            // isolates byte i. For example, 0x0102030405060708 gives the bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Uses an IV of eight zero bytes, the same IV method a uses.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count set to 1, the loop runs only step 0, which fills both table entries.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encrypted0[0] = CipherTextPool.decode("",
                                (byte) 7, 67);
                        encrypted0[1] = EncodedTextPool.unmask("",
                                (byte) 7, 70);
                        break;
                    case 1:
                        encrypted0[0] = EncodedTextPool.restore("",
                                (byte) 7, 68);
                        encrypted0[1] = SealedTextPool.unpack("",
                                (byte) 7, 65);
                        break;
                    case 2:
                        encrypted0[0] = CipherTextPool.unpack("",
                                (byte) 7, 65);
                        break;
                    case 4:
                        encrypted0[0] = HiddenTextPool.decode("",
                                (byte) 7, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable, checked or not, out of the static initializer
            // without wrapping it here.
            throw sneakyThrow(thrown);
        }
    }

    private static String a(int index, long siteKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Combines the site key with two constants. For site keys to produce the same key, the
        // constants must match the ones used at encryption.
        long key = siteKey ^ 0x1fL ^ 0x32f560c85491944aL;
        // The cache check means decryption runs at most once per index after the first value is
        // stored.
        if (decrypted0[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherErrorPool.unmask("",
                        (byte) 27, 70));
            }
            byte[] keyBytes = new byte[8];
            // Convert the long into a byte array.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the entry, decrypts it and reads the plaintext as UTF-8.
            decrypted0[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted0[index])), StandardCharsets.UTF_8);
        }
        return decrypted0[index];
    }

    /**
     * The cast to the erased type parameter lets the compiler accept any Throwable as unchecked.
     * The return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String prefixSite(int index, long key) {
        // Cell 0 holds the prefix call site, cell 1 the bootstrap handle and cell 2 the suffix
        // call site.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // Storing the error makes every later call rethrow the same LinkageError instead
                // of linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type. siteType supplies it and
            // Linkage.site verified it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows unchanged, including the checked cipher exceptions declared by method a.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(PendingChannelLocator.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Converts reflective exceptions into the matching LinkageError before storing it.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // This is the standard bootstrap shape: a lookup, a name and a requested type.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String suffixSite(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, each stored once with its value or linkage error.
    private static final class Linkage {
        /**
         * compareAndSet in keep lets only the first stored Linkage win. Threads that race to link
         * all read back that same cell.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored linkage failure is rethrown on every access.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are passed in the order lookup, name, type, so arguments[2] is the
                // requested MethodType.
                Object made = bootstrap.invokeWithArguments(arguments);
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
                // Rejects a bootstrap that cannot take a Lookup first.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in arguments[2] converts the bootstrap result
                // to that type. A mismatch throws and ends up wrapped as BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned unchanged.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Starts from IncompatibleClassChangeError and narrows it by exception type. For
            // example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception.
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
