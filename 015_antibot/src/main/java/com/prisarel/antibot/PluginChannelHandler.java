/*
 * Registers and unregisters proxy plugin channels for the anti-bot plugin. A channel name that is
 * not a String, or a listener of the wrong type, is rejected with an IllegalArgumentException
 * whose message comes from an encrypted string table. The static initializer sizes the tables and
 * fills the encrypted slots. Each message is fetched through decryptSite0, 1 or 2, which lazily
 * build a call site through the bootstrap method and cache it in a Linkage cell, then invoke its
 * target with a slot index and key. Linkage cell 1 holds the bootstrap handle that all three sites
 * share, and a stored link failure is rethrown on every later access.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PluginChannelHandler extends BotCheckBase<AntiBotPlugin> {
    private static long key7;
    private static int unregisterSite;
    private static int decryptedCount;
    private static String[] decryptedStrings;
    private static long key2;
    private static int registerSiteMask;
    private static long key7Mask;
    private static int encryptedCount;
    private static int channelSite;
    private static long key3;
    private static int callbackCount;
    private static int channelSiteMask;
    /**
     * The pattern x >>> n | x << ~n + 1 is a right rotation, because ~n + 1 equals -n and int
     * shifts use only the low five bits of the count. Rotating zero gives zero, so registerSite
     * starts at index 0. It is set here, before the static block runs, because initializers run in
     * textual order.
     */
    private static int registerSite = (0 >>> 234 | 0 << ~234 + 1) & ~0;
    private static String[] encryptedStrings;
    private static long key6;

    static {
        // Rotating -1 leaves every bit set, so masking registerSite with registerSiteMask keeps
        // its value unchanged.
        registerSiteMask = -1 >>> 20 | -1 << ~20 + 1;
        key2 = Long.reverse(7768809951337478892L);
        channelSite = (4096 >>> 44 | 4096 << -44) & ~0;
        channelSiteMask = -1 >>> 102 | -1 << -102;
        key6 = Long.reverse(7768809951337478892L);
        // Rotating zero yields zero, so onClose hands dispatch an empty Callback2 array.
        callbackCount = (0 >>> 128 | 0 << ~128 + 1) & ~0;
        unregisterSite = 524288 >>> 178 | 524288 << ~178 + 1;
        key7 = Long.reverse(4598275813668649708L);
        key7Mask = Long.reverse(6052837899185946624L);
        // Integer.reverse of 0xC0000000 moves its two top bits to the bottom, giving 3. Both
        // tables therefore hold three slots, matching indices 0 to 2 written by
        // loadEncryptedStrings.
        decryptedCount = Integer.reverse(-1073741824);
        encryptedCount = Integer.reverse(-1073741824);
        // Both arrays must exist before loadEncryptedStrings stores into encryptedStrings and
        // before any decryption checks decryptedStrings for a cached entry.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        loadEncryptedStrings();
    }

    // Decrypts the string at the given index once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Only the first call for a slot decrypts; later calls return the cached string. The
        // incoming key is XORed with the same constant loadEncryptedStrings uses, plus 0x2a.
        long derivedKey = key ^ 0x2aL ^ 0x50e1329a9d5b162aL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory surfaces as an unchecked
                // RuntimeException rather than one of the declared checked exceptions.
                throw new RuntimeException(DecryptionErrors.decodeE("", (byte) 25, 69));
            }

            // The long is split big-endian into eight DES key bytes: byte 0 takes bits 63 to 56,
            // and byte i shifts left by i*8 before keeping the top eight bits. For example,
            // 0x0102030405060708 yields bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The slot's text is Base64-decoded, decrypted and read
            // as UTF-8 before being cached.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void loadEncryptedStrings() {
        try {
            key3 = 3989836493028461564L;
            // Builds a decrypt-mode cipher the same way a() does, from key3 XORed with the shared
            // constant.
            long key = key3 ^ 0x50e1329a9d5b162aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With parts set to 1, the loop runs only part 0, so slots 0 to 2 are filled from the
            // first case.
            int parts = 1;
            for (int part = 0; part < parts; part++) {
                switch (part) {
                    case 0:
                        encryptedStrings[0] = ParameterStrings.decode("", (byte) 118, 65);
                        encryptedStrings[1] = StringDecoder4.decode("", (byte) 118, 68);
                        encryptedStrings[2] = DescriptorStrings.decode("", (byte) 118, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringPool.decode("", (byte) 118, 68);
                        encryptedStrings[1] = StringPool.resolve("", (byte) 118, 66);
                        encryptedStrings[2] = StringTable.decode("", (byte) 118, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = TextDecoder.decode("", (byte) 118, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringSource.decode("", (byte) 118, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, checked or not, propagate out of this method unchanged.
            throw rethrow(thrown);
        }
    }

    // Bootstrap that binds the string call sites to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Resolves a static method of this class by name and descriptor, adapts it with asType
            // to the requested call-site type, and wraps it in a MutableCallSite. Linkage.site
            // then checks that the target's type matches.
            return new MutableCallSite(lookup.findStatic(PluginChannelHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder10.decode("", (byte) 115, 67),
                            PluginChannelHandler.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type.
            throw new RuntimeException(StringDecoder13.decode("", (byte) 115, 66) + name
                    + ParameterStrings.resolve("", (byte) 115, 68) + type.toString(), e);
        }
    }

    @Override
    public void onOpen(Object state) {
        // Opening registers the channel with no listener, reusing onClose's validation.
        onClose(state, null);
    }

    /**
     * {@inheritDoc}
     *
     * @param state - Plugin channel name
     * @param data  - Optional listener, may be null
     */
    @Override
    public void onClose(Object state, Object data) {
        // The listener is checked before the channel name, so a bad listener is reported even when
        // state is also invalid. The message appends the listener's canonical class name.
        if (data != null && !(data instanceof ProxyListener)) {
            throw new IllegalArgumentException(decryptSite0(registerSite & registerSiteMask, key2) + data.getClass().getCanonicalName());
        } else if (!(state instanceof String)) {
            throw new IllegalArgumentException(decryptSite1(channelSite & channelSiteMask, key6));
        } else {
            // The channel is registered first; a listener is dispatched only when one was
            // supplied.
            context.getServerApi().getProxy().registerChannel((String) state);
            if (data != null) {
                context.dispatch((Callback2) data, new Callback2[callbackCount]);
            }
        }
    }

    public PluginChannelHandler(AntiBotPlugin context) {
        super(context);
    }

    @Override
    public void onReady(Object state) {
        if (!(state instanceof String)) {
            // key7 XORed with key7Mask forms the key for this message. unregisterChannel takes the
            // same String name that registerChannel received.
            throw new IllegalArgumentException(decryptSite2(unregisterSite, key7 ^ key7Mask));
        }
        context.getServerApi().getProxy().unregisterChannel((String) state);
    }

    /**
     * The declared return type lets callers write throw rethrow(x), so flow analysis treats the
     * path as ending. The unchecked cast to T lets a checked Throwable escape without being
     * declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptSite0(int index, long key) {
        // Cell 0 caches this site. The first call bootstraps a CallSite of type (int, long) to
        // String; a LinkageError raised while bootstrapping is stored, so later calls rethrow it
        // from get() instead of retrying.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the (int, long) to String type that Linkage.site verified
            // on the target. Anything the target throws passes through unchanged via Linkage.pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap method handle shared by the three string sites. A reflective
        // failure is converted to a LinkageError by failure and cached like any other link error.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                                .findStatic(PluginChannelHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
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

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int index, long key) {
        // Same flow as decryptSite0, but cached in cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    private static String decryptSite2(int index, long key) {
        // Same flow again, cached in cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and method handles, one cell each.
    private static final class Linkage {
        /**
         * Four cells: 0, 2 and 3 hold the string call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs a value only into an empty cell. If threads race, every one
            // of them returns the first stored Linkage, and later results are dropped.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on each access, so a failed link stays failed.
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and type, so arguments[2] is the expected
                // MethodType. The result must be a CallSite whose target has exactly that type.
                // Errors propagate as they are, and any other throwable is wrapped in
                // BootstrapMethodError.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap taking at least two parameters with a Lookup first. Its
                // result then passes through an identity handle for the class in arguments[2],
                // which casts the result to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly. Otherwise the default
            // IncompatibleClassChangeError is replaced by the error matching the reflective
            // exception. Its cause is the original cause, or the exception itself when it has
            // none.
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError asError = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                asError = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                asError = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                asError = new NoSuchFieldError(thrown.getMessage());
            }
            asError.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return asError;
        }

        /**
         * Uses the same unchecked-throw approach as rethrow, here to rethrow whatever invoking a
         * call-site target raised.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
