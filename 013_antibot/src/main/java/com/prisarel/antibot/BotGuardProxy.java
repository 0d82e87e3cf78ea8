/*
 * Wraps another PluginWrapper held in delegate and forwards most interface calls straight to it,
 * while returning itself as the native adapter. Its toString joins delegate data with four text
 * pieces that are never stored in readable form. The static initializer fills a four-slot table of
 * Base64 ciphertexts. Each piece is then fetched through a lazily linked call site that ends in
 * a(), which decrypts one slot on first use and caches the plaintext. The static initializer must
 * finish before any text helper runs, and setDelegate must be called before any forwarding method,
 * or a NullPointerException follows.
 */
package com.prisarel.antibot;

import java.io.File;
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

public class BotGuardProxy implements ProxyContract, PluginWrapper<Object> {

    /**
     * Evaluates to 1, because 195 mod 32 is 3 and 8 rotated right by 3 bits is 1; this is the
     * table slot used for the missing-storage text.
     */
    private static int rotation;
    private static long keyCipher;
    private static long signature;
    private static long keyPartD;
    private static long keyPartE;

    /**
     * Integer.reverse moves bit 30 to bit 1, so this is 2, the slot of the storage prefix text.
     */
    private static int maskLow;
    private static long keyPartG;
    private static long keyPartH;

    /**
     * Reversing 0xc0000000 moves bits 31 and 30 to bits 0 and 1, giving 3, the slot of the storage
     * suffix text.
     */
    private static int maskHigh;
    private static long keyPartJ;
    private static long keyPartK;

    /**
     * cacheLength and encodedLength both reverse 0x20000000 to 4, so both tables have slots 0 to
     * 3.
     */
    private static int cacheLength;
    private static int encodedLength;
    private static String[] encodedStrings;
    private static String[] decodedStrings;

    static {
        signature = Long.reverse(5223588108976486607L);
        rotation = Integer.rotateRight(8, 195);
        // keyPartD, keyPartG and keyPartJ share one constant, and keyPartE, keyPartH and keyPartK
        // share another, so every XOR pair that toString passes yields the same seed.
        keyPartD = Long.reverse(2629514723611080911L);
        keyPartE = Long.reverse(7782220156096217088L);

        maskLow = Integer.reverse(0x40000000);
        keyPartG = Long.reverse(2629514723611080911L);
        keyPartH = Long.reverse(7782220156096217088L);

        maskHigh = Integer.reverse(0xc0000000);
        keyPartJ = Long.reverse(2629514723611080911L);
        keyPartK = Long.reverse(7782220156096217088L);

        cacheLength = Integer.reverse(0x20000000);
        encodedLength = Integer.reverse(0x20000000);
        decodedStrings = new String[cacheLength];
        encodedStrings = new String[encodedLength];

        // Runs after both tables have been allocated above, since it writes into encodedStrings.
        initStringTable();
    }

    /**
     * Reverses to 0, the slot for the text placed between author and version.
     */
    private static int flagMask = Integer.reverse(0);

    /**
     * Stays null until setDelegate is called; every forwarding method dereferences it without a
     * check.
     */
    protected PluginWrapper<?> delegate;

    @Override
    public String toString() {
        // With storage absent the result is author, slot-0 text, version and slot-1 text.
        // Otherwise the slot-1 text is replaced by slot-2 text, the storage hasSession flag and
        // slot-3 text. getStorage is called twice, so it must return a non-null object on both
        // calls.
        return this.delegate.getAuthor() + hButtons(flagMask, signature) + this.delegate.getVersion() + ((this.delegate.getStorage() == null) ? missingStorageText(rotation, keyPartD ^ keyPartE) : (storagePrefixText(maskLow, keyPartG ^ keyPartH) + this.delegate.getStorage().hasSession() + storageSuffixText(maskHigh, keyPartJ ^ keyPartK)));
    }

    public PlayerEntry[] getHandles() {
        return this.delegate.getConfig2().getEntries();
    }

    @Override
    public Object getService(int index) {
        return this.delegate.getService(index);
    }

    /**
     * Shaped like an invokedynamic bootstrap: builds a MutableCallSite whose target is the static
     * decoder a, adapted with asType to the call-site type the caller requests, here (int, long)
     * to String. Any lookup failure becomes a RuntimeException whose message carries the requested
     * name and type.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, String name, final MethodType methodType) {
        try {
            return new MutableCallSite(lookup
                    .findStatic(BotGuardProxy.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderE.text("", (byte) 24, 67), BotGuardProxy.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder10.text("", (byte) 24, 67) + name + StringDecoder09.text("", (byte) 24, 69) + methodType.toString(), e);
        }
    }

    /**
     * Replaces any earlier delegate without a check; passing null makes later forwarding calls
     * throw.
     */
    void setDelegate(final PluginWrapper<?> delegate) {
        this.delegate = delegate;
    }

    public void touch() {

    }

    @Override
    public boolean isEnabled() {
        return this.delegate.isEnabled();
    }

    @Override
    public String getVersion() {
        return this.delegate.getVersion();
    }

    @Override
    public VersionData getServerInfo() {
        return this.delegate.getServerInfo();
    }

    @Override
    public SchedulerApi getEventManager() {
        return this.delegate.getEventManager();
    }

    @Override
    public void registerEvents(final PluginSettings<?> anyInstance, final PluginSettings<?>... eventListeners) {
        this.delegate.registerEvents(anyInstance, eventListeners);
    }

    /**
     * Unchecked cast: if a caller binds T to a subtype this object is not, the ClassCastException
     * appears at the caller's assignment, not here.
     */
    @Override
    public <T extends BotGuardProxy> T getNativeAdapter() {
        return (T) this;
    }

    @Override
    public PluginBridge getConfig2() {
        return this.delegate.getConfig2();
    }

    public void onInit() {

    }

    @Override
    public void reload() {
        this.delegate.reload();
    }

    @Override
    public AntiBotLogger getRegistry() {
        return this.delegate.getRegistry();
    }

    @Override
    public Object getPluginInstance() {
        return this.delegate.getPluginInstance();
    }

    @Override
    public PluginInfo getEventBus() {
        return this.delegate.getEventBus();
    }

    @Override
    public String getAuthor() {
        return this.delegate.getAuthor();
    }

    /**
     * Same unchecked cast as getNativeAdapter, but applied to the wrapped object rather than to
     * this.
     */
    @Override
    public <T> T asDelegate() {
        return (T) this.delegate;
    }

    @Override
    public AntiBotBootstrap2 getPlatformApi() {
        return this.delegate.getPlatformApi();
    }

    @Override
    public File getDataFolder() {
        return this.delegate.getDataFolder();
    }

    public void onShutdown() {

    }

    @Override
    public void registerCommands(final ServiceApi anyInstance, final ServiceApi... commands) {
        this.delegate.registerCommands(anyInstance, commands);
    }

    public void onReload() {

    }

    // Looked up by the name "a" from the bootstrap method.
    private static String a(final int index, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Folds the caller's seed with two fixed constants; the result is the 64-bit secret whose
        // eight bytes form the key.
        final long key = seed ^ 0x36L ^ 0x287b208c861f50bfL;
        // Decryption runs only on a slot's first request, and later calls return the cached
        // plaintext. Two threads arriving together may both decrypt, and both store equal strings.
        if (BotGuardProxy.decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderF3.errorText("", (byte) 40, 70));
            }

            final byte[] keyBytes = new byte[8];
            // Byte 0 takes the top 8 bits. The loop shifts byte i to the top and back down, giving
            // a big-endian layout: a key of 0x0102030405060708 yields the bytes 01 through 08.
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE, paired with an 8-byte IV of zeros.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot holds Base64 text, which is decoded to ciphertext bytes, decrypted and read
            // as UTF-8.
            BotGuardProxy.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(BotGuardProxy.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return BotGuardProxy.decodedStrings[index];
    }

    private static void initStringTable() {
        try {
            keyCipher = -928025086951703004L;
            // Uses the same key derivation as a(), but starts from the fixed keyCipher instead of
            // a caller seed.
            final long key = keyCipher ^ 0x287b208c861f50bfL;
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The count is 1, so the loop runs once and only case 0 fills slots 0 to 3.
            final int count = 0b00000000000000000000000000000000000000000000000000000000000000001;
            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 0: {
                        BotGuardProxy.encodedStrings[0] = MessageCatalogR.text("", (byte) 19, 67);
                        BotGuardProxy.encodedStrings[1] = StringDecoderC2.text("", (byte) 19, 66);
                        BotGuardProxy.encodedStrings[2] = StringDecoderE.text("", (byte) 19, 67);
                        BotGuardProxy.encodedStrings[3] = StringDecoderA.text("", (byte) 19, 69);
                        break;
                    }
                    case 1: {
                        BotGuardProxy.encodedStrings[0] = StringDecoderF3.text("", (byte) 19, 67);
                        BotGuardProxy.encodedStrings[1] = MessageCatalogP.text("", (byte) 19, 66);
                        BotGuardProxy.encodedStrings[2] = MessageCatalogQ.text("", (byte) 19, 70);
                        BotGuardProxy.encodedStrings[3] = MessageCatalog1.text("", (byte) 19, 65);
                        break;
                    }
                    case 2: {
                        BotGuardProxy.encodedStrings[0] = MessageCatalogE.text("", (byte) 19, 70);
                        break;
                    }
                    case 4: {
                        BotGuardProxy.encodedStrings[0] = MessageTable.text("", (byte) 19, 66);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged, even a checked one. When an exception
            // escapes class initialization, it reaches the first user of the class as an
            // ExceptionInInitializerError.
            throw getSneakyThrow(t);
        }
    }

    /**
     * T is erased, so the cast does nothing at run time and the original throwable propagates
     * without being declared. The RuntimeException return type only lets callers put throw in
     * front of the call.
     */
    private static <T extends Throwable> RuntimeException getSneakyThrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Slot 0 of the shared cache holds the linked call site, and the first call links it through
     * bootstrapHandle. A LinkageError is cached as well, so every later call rethrows that same
     * error instead of retrying.
     */
    private static String hButtons(int index, long key) {
        arithGadget linked = arithGadget._cache.get(0);
        if (linked == null) {
            try {
                linked = arithGadget._write(0, arithGadget.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = arithGadget._write(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) to String shape, which link has already
            // checked against siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw arithGadget.rethrow(thrown);
        }
    }

    /**
     * Cache slot 1 holds the handle to the bootstrap method, found by the (Lookup, String,
     * MethodType) to Object signature from bootstrapInit. A reflective failure is stored as the
     * matching LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        arithGadget linked = arithGadget._cache.get(1);
        if (linked == null) {
            try {
                linked = arithGadget._write(1, MethodHandles.lookup().findStatic(BotGuardProxy.class, "", bootstrapInit()), null);
            } catch (ReflectiveOperationException error) {
                linked = arithGadget._write(1, null, arithGadget.toLinkageError(error));
            } catch (LinkageError error) {
                linked = arithGadget._write(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * The shape that every text helper invokes, (int, long) to String, which matches the
     * parameters of a.
     */
    private static MethodType siteType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Follows the same link-once-then-invoke pattern as hButtons, using cache slot 2.
     */
    private static String missingStorageText(int index, long key) {
        arithGadget linked = arithGadget._cache.get(2);
        if (linked == null) {
            try {
                linked = arithGadget._write(2, arithGadget.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = arithGadget._write(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw arithGadget.rethrow(thrown);
        }
    }

    /**
     * Follows the same pattern as hButtons, using cache slot 3.
     */
    private static String storagePrefixText(int index, long key) {
        arithGadget linked = arithGadget._cache.get(3);
        if (linked == null) {
            try {
                linked = arithGadget._write(3, arithGadget.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = arithGadget._write(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw arithGadget.rethrow(thrown);
        }
    }

    /**
     * Follows the same pattern as hButtons, using cache slot 4.
     */
    private static String storageSuffixText(int index, long key) {
        arithGadget linked = arithGadget._cache.get(4);
        if (linked == null) {
            try {
                linked = arithGadget._write(4, arithGadget.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = arithGadget._write(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw arithGadget.rethrow(thrown);
        }
    }

    private static MethodType bootstrapInit() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and handles, cached once per slot.
    private static final class arithGadget {
        /**
         * Five slots: 0 and 2 to 4 hold call sites for the four text helpers, and 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<arithGadget> _cache = new AtomicReferenceArray(5);
        /**
         * Every write in this class passes null for one of payload and error.
         */
        final Object _payload;
        final LinkageError _error;

        arithGadget(Object value, LinkageError error) {
            this._payload = value;
            this._error = error;
        }

        static arithGadget _write(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first entry written. A thread that loses the race returns
            // the winner's entry, so all callers see one result per slot.
            _cache.compareAndSet(cell, null, new arithGadget(value, error));
            return (arithGadget) _cache.get(cell);
        }

        Object get() {
            if (this._error != null) {
                // A cached link failure is thrown again on each access.
                throw this._error;
            } else {
                return this._payload;
            }
        }

        /**
         * Runs the bootstrap with the given lookup, name and type. It rejects any result that is
         * not a CallSite, or whose target type differs from the requested type in arguments[2].
         * Errors pass through, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first. It then passes the
         * bootstrap's result through an identity handle for the class in arguments[2], which casts
         * the result to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error:
         * IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
         * IncompatibleClassChangeError. The new error's cause is the original cause, or the
         * exception itself when it has none.
         */
        static LinkageError toLinkageError(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError) error;
            }
        }

        /**
         * The same erased-cast rethrow as getSneakyThrow, used by the text helpers to pass any
         * invocation failure through unchanged.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
