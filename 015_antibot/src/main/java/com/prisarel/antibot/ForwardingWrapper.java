/*
 * ForwardingWrapper passes almost every PluginContext2 and ValueProvider call straight to a
 * delegate, leaving subclasses a few empty hooks to override. Its toString joins the delegate's
 * name, version and message data with four text pieces fetched at run time through decodeA to
 * decodeD. Each of those links a call site once, using a bootstrap handle from linkHandle, and
 * stores the outcome in the shared Linkage.cells array. The call site's target reads Base64
 * entries from encodedStrings, decrypts them and caches the text in decodedStrings, so the static
 * initializer must fill both tables before toString is first used.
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

import lombok.NoArgsConstructor;

/**
 * The delegate field stays null until setDelegate runs, so calling any forwarding method before
 * then throws NullPointerException.
 */
@NoArgsConstructor
public abstract class ForwardingWrapper implements PluginContext2<Object>, ValueProvider {

    private static int indexB;
    /**
     * Holds decoded text, one slot per index; a null slot means that index has not been decoded
     * yet.
     */
    private static String[] decodedStrings;
    private static long keyA;
    private static int encodedCount;
    private static int maskB;
    /**
     * Backing context for every forwarding call; it is protected so subclasses can read it, but
     * this class assigns it only in setDelegate.
     */
    protected PluginContext2<?> delegate;
    private static long keyD;
    private static long keyB;
    private static int indexC;
    private static long keyC;
    private static int decodedCount;
    private static int indexD;
    /**
     * Set at its declaration, so it is already 0 (Integer.reverse(0)) when the static block below
     * runs.
     */
    private static int indexA = Integer.reverse(0);
    private static long keySeed;
    /**
     * Base64 ciphertext, read at the same index as the decodedStrings slot it fills.
     */
    private static String[] encodedStrings;

    // Indices and keys for the strings used by toString, then the string tables
    static {
        // All four key fields get the same reversed constant; the decrypting method mixes each key
        // again before building the DES key.
        keyA = Long.reverse(85743879880449068L);
        // The rotation evaluates to 1: 134217728 is 2^27, shifting right by 27 gives 1, and the
        // left shift by 5 overflows to 0. indexC is 2 and indexD is 3 in the same way, so toString
        // uses indices 0 to 3.
        indexB = (134217728 >>> 251 | 134217728 << -251) & ~0;
        // Both halves together cover every bit (0xFFF | 0xFFFFF000), so maskB is -1 and indexB &
        // maskB is still 1.
        maskB = -1 >>> 52 | -1 << ~52 + 1;
        keyB = Long.reverse(85743879880449068L);
        indexC = Integer.reverse(1073741824);
        keyC = Long.reverse(85743879880449068L);
        indexD = (393216 >>> 17 | 393216 << -17) & ~0;
        keyD = Long.reverse(85743879880449068L);
        // These counts must exist before the arrays are built; both evaluate to 4 (65536 >>> 14 is
        // 4, and Integer.reverse of 2^29 is 2^2), which matches indices 0 to 3.
        decodedCount = 65536 >>> 14 | 65536 << -14;
        encodedCount = Integer.reverse(536870912);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must run after both arrays exist, because it writes into encodedStrings.
        initStrings();
    }

    /**
     * Returns the delegate's enabled state.
     *
     * @return true if the delegate reports enabled
     */
    @Override
    public boolean isEnabled() {
        return delegate.isEnabled();
    }

    /**
     * Returns the delegate's data folder.
     *
     * @return Data folder
     */
    @Override
    public File getDataFolder() {
        return delegate.getDataFolder();
    }

    /**
     * Returns the delegate's check engine.
     *
     * @return Current engine instance
     */
    @Override
    public BotCheckEngine getAdapter() {
        return delegate.getAdapter();
    }

    /**
     * Forwards the callbacks to the delegate.
     *
     * @param callback First callback
     * @param dispatchers Further callbacks
     */
    @Override
    public void dispatch(Callback2 callback, Callback2... dispatchers) {
        delegate.dispatch(callback, dispatchers);
    }

    /**
     * Returns the delegate's version.
     *
     * @return Version
     */
    @Override
    public String getVersion() {
        return delegate.getVersion();
    }

    /**
     * Wires this wrapper to its backing context.
     *
     * @param delegate Delegate context
     */
    void setDelegate(PluginContext2<?> delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns the delegate's channel info.
     *
     * @return Channel info
     */
    @Override
    public CheckStatus getChannelInfo() {
        return delegate.getChannelInfo();
    }

    /**
     * Returns the option at the given index.
     *
     * @param n Option index
     * @return Option value
     */
    @Override
    public Object getOption(int n) {
        return delegate.getOption(n);
    }

    /**
     * Returns the underlying delegate cast to the requested type.
     *
     * @param <T> Delegate type
     * @return Delegate context
     */
    @Override
    public <T> T resolve() {
        // The cast is unchecked and erased, so a wrong T fails with ClassCastException where the
        // caller assigns the result, not here.
        return (T) delegate;
    }

    /**
     * Forwards the new state to the delegate.
     *
     * @param z New state
     * @return Result from the delegate
     */
    @Override
    public CheckResult setActive(boolean z) {
        return delegate.setActive(z);
    }

    /**
     * Returns the delegate's name.
     *
     * @return Name
     */
    @Override
    public String getName() {
        return delegate.getName();
    }

    /**
     * Returns the delegate's starter.
     *
     * @return Starter
     */
    @Override
    public AntiBotStarter source() {
        return delegate.source();
    }

    /**
     * Returns the entries of the check engine.
     *
     * @return Entry array
     */
    public PluginDataFile[] startCore() {
        // Goes through getAdapter rather than the field, so a subclass that overrides getAdapter
        // changes what this returns.
        return getAdapter().getEntries();
    }

    /**
     * Returns the plugin logger.
     *
     * @return Plugin logger
     */
    @Override
    public AntiBotLogger getLogger() {
        return delegate.getLogger();
    }

    /**
     * Returns the delegate's class session.
     *
     * @return Class session
     */
    @Override
    public ClassSession getPluginHolder() {
        return delegate.getPluginHolder();
    }

    /**
     * Forwards the registration to the delegate.
     *
     * @param loader         first sender
     * @param stateListeners additional senders
     */
    @Override
    public void register(SenderRef<?> loader, SenderRef<?>... stateListeners) {
        delegate.register(loader, stateListeners);
    }

    /**
     * Returns the platform-native plugin handle.
     *
     * @return Platform handle
     */
    @Override
    public Object getPlatform() {
        return delegate.getPlatform();
    }

    /**
     * Forwards to the delegate.
     */
    @Override
    public void disablePlugin2() {
        delegate.disablePlugin2();
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void stopCore() {
    }

    /**
     * Returns this instance cast to the plugin type.
     *
     * @param <T> Plugin type
     * @return This instance
     */
    @Override
    public <T extends ForwardingWrapper> T asSelf() {
        // Unchecked like resolve: a mismatched T surfaces only at the caller's assignment.
        return (T) this;
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void reloadCore() {
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void getCommands() {
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void unloadCore() {
    }

    /**
     * Describes the delegate by its name, version and messages.
     *
     * @return Description
     */
    @Override
    public String toString() {
        // The pieces are taken in order: index 0 after the name, then index 1 when getMessages
        // returns null, or else index 2, the failure length and index 3. On the non-null path
        // getMessages is called twice.
        return delegate.getName() + decodeA(indexA, keyA)
                + delegate.getVersion() + (delegate.getMessages() == null ? decodeB(indexB & maskB, keyB)
                : decodeC(indexC, keyC) + delegate.getMessages().failureLength() + decodeD(indexD, keyD));
    }

    private static void initStrings() {
        try {
            keySeed = 3762774794600778903L;
            long key = keySeed ^ 0xed14bdec0fa21953L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // The 64-bit key is split into eight bytes, most significant first. For example,
            // 0x0102030405060708 gives bytes 1 through 8: byte i is taken by shifting left 8i bits
            // and then unsigned right 56.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the key goes through DESKeySpec, so exactly eight
            // key bytes are needed.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;

            // Fills the encrypted string table
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // This fills slots 0 to 3, the same indices that toString passes on
                        // through decodeA to decodeD.
                        encodedStrings[0] = ChunkStringHelper.decodeF("", (byte) 112, 70);
                        encodedStrings[1] = ErrorStrings.decodeE("", (byte) 112, 69);
                        encodedStrings[2] = StringCipherH.decodeB("", (byte) 112, 66);
                        encodedStrings[3] = StringDecoderC2.decodeA("", (byte) 112, 65);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderEight.decodeC("", (byte) 112, 67);
                        encodedStrings[1] = StringDecoder22.decodeE("", (byte) 112, 69);
                        encodedStrings[2] = ChunkStringHelper.decodeC("", (byte) 112, 67);
                        encodedStrings[3] = StringDecoderA2.decodeF("", (byte) 112, 70);
                        break;
                    case 2:
                        encodedStrings[0] = ChunkStringHelper.decodeE("", (byte) 112, 69);
                        break;
                    case 4:
                        encodedStrings[0] = KeyStringDecoder.decodeD("", (byte) 112, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // A checked exception leaves unwrapped through the erased cast in rethrow; because
            // this runs from the static initializer, the class loader reports a non-Error as
            // ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    // Looked up by name from the bootstrap method
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XORs the caller's key with two fixed values, then splits the result into DES key bytes
        // the same way initStrings does.
        long mixedKey = key ^ 0x17L ^ 0xed14bdec0fa21953L;
        // Decryption runs only the first time an index is requested, and later calls return the
        // cached string; the check and the store are not synchronized, so two threads may both
        // decrypt and store.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A lookup failure becomes an unchecked RuntimeException, so the declared checked
                // exceptions come only from the key and decrypt steps.
                throw new RuntimeException(StringDecoderC.decodeD("", (byte) 60, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the table entry, decrypts it and reads the bytes as UTF-8; an index
            // of 4 or more throws ArrayIndexOutOfBoundsException.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    /**
     * Sneaky rethrow: the cast to T is erased, so the original throwable, checked or not,
     * propagates unchanged, while the RuntimeException return type lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Wraps a static method of this class, whose type comes from a helper-built descriptor, in a
     * MutableCallSite adapted with asType to the requested type; any lookup or adaptation failure
     * becomes a RuntimeException naming the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ForwardingWrapper.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderEight.decodeC("", (byte) 38, 67),
                            ForwardingWrapper.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorStrings.decodeF("", (byte) 38, 70) + name
                    + ErrorStrings.decodeE("", (byte) 38, 69) + type.toString(), e);
        }
    }

    /**
     * Links lazily into cell 0. The first caller runs the bootstrap handle with a fresh lookup and
     * the (int, long) to String type, or records the LinkageError. Later calls reuse whatever was
     * kept, so a failed link rethrows the same error on every call.
     */
    private static String decodeA(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }

        try {
            // invokeExact needs exactly (int, long)String, which Linkage.site has already checked
            // against the target's type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable oops) {
            // Any throwable passes on unchanged, including an error replayed from the cell.
            throw Linkage.pass(oops);
        }
    }

    /**
     * Cell 1 is shared by decodeA to decodeD, so the bootstrap handle, or the failure to find it,
     * is resolved at most once, by whichever caller stores first.
     */
    private static MethodHandle linkHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle created = MethodHandles.lookup().findStatic(ForwardingWrapper.class, "", bootstrapType());
                linked = Linkage.keep(1, created, null);

            } catch (ReflectiveOperationException oops) {
                // Reflective failures become matching LinkageError subclasses, which are cached
                // like any other link error.
                linked = Linkage.keep(1, null, Linkage.failure(oops));

            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of bootstrap: (Lookup, String, MethodType), returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type of each decoded-text call site, which Linkage.site compares against the
     * bootstrapped target.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }
    /**
     * Same scheme as decodeA, but cached in cell 2.
     */
    private static String decodeB(int index, long key) {
        Linkage linked = Linkage.cells.get(2);

        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType()), null);

            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);

        } catch (Throwable oops) {
            throw Linkage.pass(oops);
        }
    }

    /**
     * Same scheme as decodeA, but cached in cell 3.
     */
    private static String decodeC(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType()), null);

            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);

        } catch (Throwable oops) {
            throw Linkage.pass(oops);
        }
    }

    /**
     * Same scheme as decodeA, but cached in cell 4.
     */
    private static String decodeD(int index, long key) {
        Linkage linked = Linkage.cells.get(4);

        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);

        } catch (Throwable oops) {
            throw Linkage.pass(oops);
        }
    }

    /**
     * A write-once holder for either a link result or its error. The five cells are 0 and 2 to 4
     * for the decode call sites, and 1 for the bootstrap handle.
     */
    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(5);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet installs only into an empty slot, so when threads race, the first
            // Linkage stored wins; every caller gets that one back from the reread, and the
            // loser's value or error is dropped.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // Replays the stored error on each call instead of trying the link again.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals args[2]. Errors pass through, and any other throwable
         * is wrapped in BootstrapMethodError, as the JVM does for invokedynamic bootstraps.
         */
        static Object site(MethodHandle bms, Object... args) {
            try {
                Object made = bms.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;

            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bms, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first, before invoking anything.
                if (bms.type().parameterCount() < 2 || bms.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object v = bms.invokeWithArguments(args);
                // The identity handle on the class in args[2] casts or unboxes the bootstrap
                // result to that type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(v);

            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException oops) {
            // A LinkageError cause is returned as-is, unwrapped.
            if (oops.getCause() instanceof LinkageError) {
                return (LinkageError) oops.getCause();
            }
            // Otherwise the error is chosen by exception type: NoSuchMethodException becomes
            // NoSuchMethodError with the same message, and any kind not listed stays
            // IncompatibleClassChangeError.
            LinkageError e = new IncompatibleClassChangeError(oops.getMessage());
            if (oops instanceof IllegalAccessException) {
                e = new IllegalAccessError(oops.getMessage());
            }

            if (oops instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(oops.getMessage());
            }
            if (oops instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(oops.getMessage());
            }

            // The cause is the original's cause, or the exception itself when it has none.
            e.initCause(oops.getCause() == null ? oops : oops.getCause());
            return e;
        }

        /**
         * The same erased-cast rethrow as the outer rethrow, used by the decode methods to pass
         * any throwable on unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
