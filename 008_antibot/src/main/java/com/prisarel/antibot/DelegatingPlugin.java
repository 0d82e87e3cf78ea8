/*
 * Wraps another BotPlugin and forwards nearly every call to it, while its lifecycle hooks stay
 * empty. The text pieces toString adds are stored as Base64 cipher text that the static
 * initializer loads into an array. Each piece is decrypted with a DESKeySpec key and a zero IV on
 * first request by the static method a, then cached by index. Calls to a go through call sites
 * built at run time: helpers get a bootstrap handle, ask it for a MutableCallSite aimed at a, and
 * store the site or its link error in an atomic array so linking happens once. A parent must be
 * set before any forwarding method is used.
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

public class DelegatingPlugin implements Supplier2, BotPlugin<Object> {

    /**
     * The KeyPart and KeyMask fields come in pairs that toString XORs together to form the key
     * argument for a text helper; the Index fields pick which slot of encrypted that helper
     * decrypts.
     */
    static long thirdKeyPart;
    static long thirdKeyMask;
    static long secondKeyPart;
    /**
     * Base64 cipher texts by string number, filled by loadStrings and read by a.
     */
    static String[] encrypted;
    static int firstIndex = Integer.reverse(0);
    static int thirdIndex;
    /**
     * Target of every forwarding method; it stays null until setDelegate or setParent runs, so
     * forwarding calls made earlier throw NullPointerException.
     */
    protected BotPlugin<?> parent;

    /**
     * Same effect as setParent; either one replaces the forwarding target.
     */
    void setDelegate(BotPlugin<?> delegate) {
        this.parent = delegate;
    }

    static long fourthKeyPart;
    static long secondKeyMask;
    static int encryptedCount;
    /**
     * Sizes for the decrypted cache and the encrypted array, set in the static block before either
     * array is allocated.
     */
    static int cacheSize;
    static int fourthIndex;
    private static long seed;
    static long firstKey = Long.reverse(-4960734294846671458L);
    static int secondIndex = Integer.reverse(Integer.MIN_VALUE);
    static long fourthKeyMask;
    /**
     * Plaintext cache parallel to encrypted; a null slot means that index has not been decrypted
     * yet.
     */
    static String[] decrypted;

    static {
        secondKeyPart = Long.reverse(-2510776097557121634L);
        secondKeyMask = Long.reverse(7349874591868649472L);
        // Each x >>> n | x << -n pair is an int rotation right by n mod 32, because Java uses only
        // the low five bits of an int shift count; ~n + 1 equals -n.
        thirdIndex = 33554432 >>> 120 | 33554432 << -120;
        thirdKeyPart = Long.reverse(-2510776097557121634L);
        thirdKeyMask = Long.reverse(7349874591868649472L);
        fourthIndex = (6 >>> 193 | 6 << ~193 + 1) & ~0;
        fourthKeyPart = Long.reverse(-2510776097557121634L);
        fourthKeyMask = Long.reverse(7349874591868649472L);
        // The & ~0 masks with all ones and leaves the rotated value unchanged.
        cacheSize = (536870912 >>> 59 | 536870912 << ~59 + 1) & ~0;
        encryptedCount = (65536 >>> 14 | 65536 << -14) & ~0;
        // Both arrays must exist before loadStrings runs, since it writes into encrypted directly.
        decrypted = new String[cacheSize];
        encrypted = new String[encryptedCount];
        loadStrings();
    }

    @Override
    public boolean isEnabled() {
        return parent.isEnabled();
    }

    @Override
    public Object getPlugin() {
        return parent.getPlugin();
    }

    @Override
    public String getVersion() {
        return parent.getVersion();
    }

    /**
     * These hooks and onUnload do nothing and are not passed on to parent.
     */
    public void onDisable() {
    }

    public void onEnable() {
    }

    public void onLoad() {
    }

    /**
     * Unchecked cast: the caller picks T, and a wrong choice fails with ClassCastException where
     * the result is assigned.
     */
    @Override
    public <T> T getDelegate() {
        return (T) parent;
    }

    @Override
    public void sendMessage(MessageSink4 recipient, MessageSink4... recipients) {
        parent.sendMessage(recipient, recipients);
    }

    @Override
    public MessageLogger getLogger() {
        return parent.getLogger();
    }

    @Override
    public CommandManager getCommandManager() {
        return parent.getCommandManager();
    }

    @Override
    public void reload() {
        parent.reload();
    }

    @Override
    public FileUpdater getUpdateWorker() {
        return parent.getUpdateWorker();
    }

    public void onUnload() {
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with two fixed constants to get the 64-bit value that the
        // eight key bytes are cut from.
        long derivedKey = key ^ 0x66L ^ 0xf25f28abd49f00f5L;
        // Decryption runs only on the first request for an index; later calls return the cached
        // string.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or the key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(CipherText.decode("",
                        (byte) 106, 65));
            }
            // Splits derivedKey into eight bytes, most significant first; for example
            // 0x0102030405060708 gives bytes 01 through 08, because shifting left by 8 times i and
            // then right by 56 isolates byte i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (derivedKey << byteIndex * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and with an IV of eight zero bytes the same cipher
            // text and key always give the same plaintext.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, then read as UTF-8.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])),
                    StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    // Links a string call site to the decrypting method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            // asType adapts the found handle to the type the caller asked for, so the
            // MutableCallSite has exactly that type.
            return new MutableCallSite(lookup.findStatic(DelegatingPlugin.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("",
                    (byte) 103, 65), DelegatingPlugin.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Failures are rethrown with the requested name and type in the message and the
            // original exception kept as the cause.
            throw new RuntimeException(BootstrapText.unscramble("",
                    (byte) 103, 66) + s
                    + SuffixText.unscramble("", (byte) 103, 66) + type.toString(),
                    e);
        }
    }

    /**
     * Runs once from the static initializer: it derives a key from seed the same way a derives its
     * key, then fills encrypted with the cipher text strings.
     */
    private static void loadStrings() {
        try {
            seed = 8768237189566293179L;
            long key = seed ^ 0xf25f28abd49f00f5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // Step 0 fills slots 0 to 3, so encryptedCount must be at least 4 or this
                        // throws ArrayIndexOutOfBoundsException.
                        encrypted[0] = SegmentTable.resolve("",
                                (byte) 28, 68);
                        encrypted[1] = KeyTable.expand("",
                                (byte) 28, 69);
                        encrypted[2] = PoolTable.expand("",
                                (byte) 28, 69);
                        encrypted[3] = ChunkTable.decode("",
                                (byte) 28, 65);
                        break;
                    case 1:
                        encrypted[0] = LookupTable.resolve("",
                                (byte) 28, 68);
                        encrypted[1] = FragmentTable.unscramble("",
                                (byte) 28, 66);
                        encrypted[2] = LookupTable.unscramble("",
                                (byte) 28, 66);
                        encrypted[3] = BlockTable.unmask("",
                                (byte) 28, 67);
                        break;
                    case 2:
                        encrypted[0] = BootstrapText.decode("",
                                (byte) 28, 65);
                        break;
                    case 4:
                        encrypted[0] = TailTable.reveal("",
                                (byte) 28, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure escapes the static initializer, which the JVM reports as
            // ExceptionInInitializerError unless it is already an Error.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public ProjectInfo getDescription() {
        return parent.getDescription();
    }

    @Override
    public void registerCommands(AbstractCheck<?> handler, AbstractCheck<?>... handlers) {
        parent.registerCommands(handler, handlers);
    }

    @Override
    public File getFile() {
        return parent.getFile();
    }

    @Override
    public TaskScheduler5 getMessages() {
        return parent.getMessages();
    }

    @Override
    public GuardService getStorage() {
        return parent.getStorage();
    }

    /**
     * Unchecked cast to whatever subclass the caller names; this object must really be of that
     * type.
     */
    @Override
    public <T extends DelegatingPlugin> T self() {
        return (T) this;
    }

    void setParent(BotPlugin<?> parent) {
        this.parent = parent;
    }

    public PathProvider[] getEntries() {
        // Goes through the parent's storage service, so both parent and its storage must be
        // non-null.
        return parent.getStorage().getEntries();
    }

    @Override
    public String toString() {
        // Joins version, a decrypted piece and name; with no platform one piece follows, otherwise
        // a piece, the platform display name and another piece. getPlatform is called twice, so
        // both calls must agree.
        return parent.getVersion() + firstText(firstIndex, firstKey) + parent.getName()
                + (parent.getPlatform() == null ? secondText(secondIndex, secondKeyPart ^ secondKeyMask)
                        : thirdText(thirdIndex, thirdKeyPart ^ thirdKeyMask) + parent.getPlatform().getDisplayName()
                                + fourthText(fourthIndex, fourthKeyPart ^ fourthKeyMask));
    }

    @Override
    public Object get(int index) {
        return parent.get(index);
    }

    @Override
    public String getName() {
        return parent.getName();
    }

    /**
     * Rethrows any Throwable with no checked-exception declaration, because the cast to T is
     * erased; the RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0: on first call it links a call site through the bootstrap handle and caches
     * either that site or the LinkageError, so later calls reuse the result. The other text
     * helpers do the same with cells 2, 3 and 4.
     */
    private static String firstText(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type, which the String cast and the int
            // and long arguments supply; Linkage.pass rethrows anything the target throws.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches in cell 1 the handle to a static method of type bootstrapType; reflective failures
     * are turned into LinkageErrors first so they can be cached like any link failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(DelegatingPlugin.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of bootstrap: lookup, name and requested type in, call site out as
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches the parameter and return types of a, which every linked call site must have.
     */
    private static MethodType textType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String secondText(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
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

    private static String thirdText(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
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

    private static String fourthText(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell each
    private static final class Linkage {
        /**
         * Five slots: 0, 2, 3 and 4 hold the text helpers' call sites and 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        /**
         * Each stored entry carries either a value or an error, and get checks the error first.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first entry stored in a cell; a thread that loses the
            // race gets the winner's entry back, so every caller sees the same site or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached link failure is rethrown on every use instead of retrying the link.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments must be lookup, name and requested MethodType in that order; the result
         * must be a CallSite whose target type equals arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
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
                // The ClassCastException and WrongMethodTypeException above land here and become
                // BootstrapMethodError, a LinkageError that callers can cache; other Errors pass
                // through unchanged.
                throw new BootstrapMethodError(thrown);
            }
        }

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
         * Maps a reflective exception to a LinkageError: a LinkageError cause is returned as is,
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException get their
         * matching error type, and anything else becomes IncompatibleClassChangeError.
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
            // The cause is the underlying cause when there is one, else the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used on throwables from invoking a linked target.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
