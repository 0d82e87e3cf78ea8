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

/**
 * Abstract base that forwards nearly every PluginWrapper call to delegate. Every forwarding method
 * throws NullPointerException until setDelegate has been called. Subclasses override only what
 * they need.
 */
public abstract class DelegatingWrapper implements PluginWrapper<Object>, ValueSupplier {
    
    protected PluginWrapper<?> delegate;

    @Override
    public void registerKeys(ClassKey<?> key, ClassKey<?>... keys) {
        delegate.registerKeys(key, keys);
    }

    /**
     * Unchecked cast: if the caller's T is not this object's class, the ClassCastException
     * surfaces at the caller's assignment, not here.
     */
    @Override
    public <T extends DelegatingWrapper> T self() {
        //noinspection unchecked
        return (T)this;
    }

    @Override
    public BotCheckHandler getDescription() {
        return delegate.getDescription();
    }

    /**
     * No-op hook; subclasses override it. The same applies to flush, close and onShutdown.
     */
    public void onReset() {

    }

    @Override
    public String toString() {
        // The text between version, type and parent name is decrypted lazily through call sites 0
        // to 3. getParent() is read twice, so a parent that changes between the reads can mix the
        // two branches.
        return delegate.getVersion() + callSite0(zero & flagA, siteSeedA) + delegate.getType()
                + (delegate.getParent() == null ? callSite1(flagE, seedC ^ seedD) : callSite2(flagB & flagD, siteSeedB) + delegate.getParent().getName() + callSite3(flagC & signMask, siteSeedC));
    }

    public void flush() {

    }

    public void close() {

    }

    public void onShutdown() {

    }

    @Override
    public String getType() {
        return delegate.getType();
    }

    @Override
    public String getVersion() {
        return delegate.getVersion();
    }

    @Override
    public void registerDispatchers(Dispatcher dispatcher, Dispatcher... dispatchers) {
        delegate.registerDispatchers(dispatcher, dispatchers);
    }

    @Override
    public TaskScheduler2 configure(boolean verbose) {
        return delegate.configure(verbose);
    }

    /**
     * Returns the wrapped delegate, not this wrapper, cast unchecked to the caller's T.
     */
    @Override
    public <T> T supply() {
        //noinspection unchecked
        return (T) delegate;
    }

    void setDelegate(PluginWrapper<?> delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean isEnabled() {
        return delegate.isEnabled();
    }

    @Override
    public BotProfile getOwner() {
        return delegate.getOwner();
    }

    @Override
    public AntiBotBootstrap getSession() {
        return delegate.getSession();
    }

    @Override
    public Object getSlot(int slotId) {
        return delegate.getSlot(slotId);
    }

    /**
     * Goes through getDescription(), so a subclass overriding getDescription also changes the
     * result here.
     */
    public StorageConfig[] getFlags() {
        return getDescription().getEvents();
    }

    @Override
    public MessageLogger getSettings() {
        return delegate.getSettings();
    }

    @Override
    public Object getPlugin() {
        return delegate.getPlugin();
    }

    @Override
    public void reload() {
        delegate.reload();
    }
    
    @Override
    public PayloadCodec2 getContext() {
        return delegate.getContext();
    }

    @Override
    public File getDataFolder4() {
        return delegate.getDataFolder4();
    }

    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    // Resolved by name through the call site bootstrap d(...)
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each call site passes its own seed, and the key is derived from that seed. The result is
        // cached per index, so only the first call for an index uses the seed.
        long l2 = l ^ 0x15L ^ 0xC4B3FE6D6FB3AAFBL;
        // Decrypts each index at most once while entries stay non-null. n must be below both array
        // lengths, or ArrayIndexOutOfBoundsException is thrown.
        if (decryptedStrings[n] == null) {
            SecretKeyFactory secretKeyFactory;
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)83, (byte)47, (byte)67, (byte)66, (byte)67, (byte)47, (byte)80, (byte)75, (byte)67, (byte)83, (byte)53, (byte)80, (byte)97, (byte)100, (byte)100, (byte)105, (byte)110, (byte)103}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)83}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(StringDecoderE2.decode("\u016a\u0177\u0176\u0139\u0179\u0175\u0170\u0179\u0184\u0173\u0140\u0173\u0181\u0188\u017e\u0178\u0186\u018c\u0148\u04d4\u04cc\u04c2\u04d3\u04d6\u04d7\u04e5\u04e6\u04d7\u04e9\u04ca\u04d8", (byte)68, 65));
            }
            // Writes the long into 8 bytes, most significant first. Byte n is the top byte after
            // shifting left by n*8, so DESKeySpec gets a big-endian copy of l2.
            byte[] arrby = new byte[8];
            arrby[0] = (byte)(l2 >>> 56);
            int n2 = 1;
            while (n2 < 8) {
                arrby[n2] = (byte)(l2 << n2 * 8 >>> 56);
                ++n2;
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(arrby)), new IvParameterSpec(new byte[8]));
            decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[n];
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Must run after both arrays are allocated, which the static block guarantees. It fills
     * encryptedStrings before any call to a() can read them.
     */
    private static void initStrings() {
        try {
            // desKeySeed is assigned here, not at its declaration, so it is only valid after this
            // method has run.
            desKeySeed = 2863019262125675373L;
            long l = desKeySeed ^ 0xC4B3FE6D6FB3AAFBL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)83, (byte)47, (byte)67, (byte)66, (byte)67, (byte)47, (byte)80, (byte)75, (byte)67, (byte)83, (byte)53, (byte)80, (byte)97, (byte)100, (byte)100, (byte)105, (byte)110, (byte)103}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)83}, StandardCharsets.UTF_8));
            byte[] arrby = new byte[8];
            arrby[0] = (byte)(l >>> 56);
            int n = 1;
            while (n < 8) {
                arrby[n] = (byte)(l << n * 8 >>> 56);
                ++n;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(arrby)), new IvParameterSpec(new byte[8]));
            int n2 = 1;
            n = 0;
            while (n < n2) {
                switch (n) {
                    case 0: {
                        encryptedStrings[0] = StringDecryptor3.reveal("\u0572\u0544\u054f\u0566\u0545\u0551\u0559\u0552\u056b\u0565\u0555\u0552", (byte)78, 69);
                        encryptedStrings[1] = StringDecoderC2.decipher("\u04f9\u04f8\u04ea\u04d1\u04d3\u04e5\u04fe\u04ed\u04f2\u04f9\u04ee\u04e7", (byte)78, 68);
                        encryptedStrings[2] = CipherErrorMessages.unscramble("\u0510\u04e7\u051a\u0515\u04d4\u04f7\u04e9\u04dd\u04d9\u04fc\u04eb\u0514\u0517\u04e3\u04f8\u0519\u0521\u051b\u04e4\u04e1\u04f8\u051b\u04f2\u04f3", (byte)78, 67);
                        encryptedStrings[3] = DecoderSeven.unmask("\u015f\u018e\u016b\u0196\u0162\u0171\u0186\u0193\u018f\u019b\u0172\u0163", (byte)78, 66);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecryptor3.reveal("\u0584\u0560\u0550\u0538\u057f\u057f\u055a\u055a\u0588\u0558\u0548\u0552", (byte)78, 69);
                        encryptedStrings[1] = DecoderEleven.restore("\u057d\u0557\u0566\u056e\u055d\u057f\u0571\u0566\u0566\u056b\u055d\u0552", (byte)78, 70);
                        encryptedStrings[2] = MessageDecoder6.decipher("\u0510\u04e7\u051a\u0515\u04d4\u04f7\u04e9\u04dd\u04d9\u04fc\u04ec\u04dd\u04fe\u04f8\u0525\u04ff\u0517\u0517\u0529\u04e5\u0516\u052b\u04f2\u04f3", (byte)78, 68);
                        encryptedStrings[3] = MessageDecoder8.decode("\u014c\u0192\u0183\u0168\u0188\u0162\u0162\u0186\u0171\u0167\u0176\u0163", (byte)78, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = DecoderSeven.reveal("\u0573\u054c\u0580\u0583\u0585\u0588\u0589\u0582\u0546\u0545\u057d\u0564\u0558\u057e\u058d\u0586\u0561\u0575\u0566\u0556\u0584\u0588\u0556\u0568\u0578\u058a\u0553\u0588\u055a\u0556\u0578\u0580", (byte)78, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderA2.unscramble("\u04f0\u0509\u04eb\u0517\u04da\u050d\u04de\u050c\u0501\u04ed\u04ed\u0512\u0524\u0513\u04e0\u0500\u0505\u051b\u051c\u0527\u052c\u052d\u04fc\u04fc\u0526\u04e8\u052c\u0531\u04f2\u0506\u0514\u0511", (byte)78, 67);
                    }
                }
                ++n;
            }
        }
        catch (Throwable throwable) {
            // Any failure, checked or not, propagates out of static initialisation and makes the
            // class unusable.
            throw DelegatingWrapper.rethrow(throwable);
        }
    }

    // Bootstrap for the call sites, linking them to a(int, long)
    private static Object d(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(DelegatingWrapper.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessageDecoder.unmask("\u0149\u016b\u016d\u014d\u0171\u0190\u0188\u019e\u018a\u0159\u0197\u018d\u019b\u0195\u015e\u0183\u01a5\u01a4\u019c\u01a2\u019c\u0171", (byte)81, 66), DelegatingWrapper.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(CipherMessages.unmask("\u0184\u0191\u0190\u0153\u0193\u018f\u018a\u0193\u019e\u018d\u015a\u018d\u019b\u01a2\u0198\u0192\u01a0\u01a6\u0162\u04ee\u04e6\u04dc\u04ed\u04f0\u04f1\u04ff\u0500\u04f1\u0503\u04e4\u04f2\u017a", (byte)81, 66) + string + StringDecoder12.reveal("\u0547", (byte)81, 69) + methodType.toString(), exception);
        }
    }

    /**
     * Caches one linkage result per slot. Slots 0, 2, 3 and 4 are the call sites and slot 1 is the
     * bootstrap handle, hence length 5.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int ordinal, Object value, LinkageError error) {
            // compareAndSet from null lets the first result win a race. Every thread then returns
            // the same stored cell, whether value or error.
            cells.compareAndSet(ordinal, null, new CallSiteLinkage(value, error));
            return cells.get(ordinal);
        }

        /**
         * A cached failure is rethrown on every call, so a failed link never retries.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Checks the bootstrap result the way invokedynamic linking does. It must be a CallSite
         * whose target type exactly equals arguments[2], because callers use invokeExact.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                // Requires a Lookup as the first of at least two bootstrap parameters. identity on
                // args[2] casts the result to that class.
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps reflective exceptions to the matching LinkageError subclass. A LinkageError already
         * present as the cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
    private static long desKeySeed;
    private static long siteSeedA;
    private static long siteSeedB;
    private static long siteSeedC;
    private static long seedC;
    private static long seedD;
    private static int flagA;
    private static int flagB;
    private static int flagC;
    private static int flagD;
    /**
     * Shift counts are masked to 5 bits, so 0 stays 0 whatever the count.
     */
    private static int zero = (0 >>> 180 | 0 << -180) & ~0;
    private static int cacheSize;
    private static int signMask;
    private static int encryptedCacheSize;
    private static int flagE;

    static {
        flagA = Integer.reverse(-1);
        siteSeedA = Long.reverse(2218119683481984484L);
        flagE = Integer.reverse(Integer.MIN_VALUE);
        seedC = Long.reverse(-5275870096462520860L);
        seedD = Long.reverse(-6341068275337658368L);
        flagB = Integer.reverse(0x40000000);
        flagD = (-1 >>> 84) + (-1 << -84) & 0xFFFFFFFF;
        siteSeedB = Long.reverse(2218119683481984484L);
        flagC = ((384 >>> 103) + (384 << ~103 + 1) & 0xFFFFFFFF);
        signMask = (-1 >>> 84) + (-1 << -84);
        siteSeedC = Long.reverse(2218119683481984484L);
        // Shift counts use only their low 5 bits. 0x40000000 >>> 28 gives 4, and 0x40000000 << 4
        // overflows to 0, so cacheSize is 4.
        cacheSize = ((0x40000000 >>> 252) + (0x40000000 << ~252 + 1) & 0xFFFFFFFF);
        // Integer.reverse(2^29) is 2^2, so encryptedCacheSize is also 4. Both arrays must cover
        // every index passed to a().
        encryptedCacheSize = Integer.reverse(536870912);
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCacheSize];
        // Must stay after the array allocations above, or initStrings fails with
        // NullPointerException.
        DelegatingWrapper.initStrings();
    }

    /**
     * The bootstrap handle is looked up once and cached in slot 1, and a lookup failure is cached
     * there as well.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(DelegatingWrapper.class, "d", DelegatingWrapper.bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }


    private static MethodType bootstrapType() {
        Class<?>[] clsArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, clsArray);
    }


    private static MethodType decryptType() {
        Class<?>[] clsArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, clsArray);
    }


    /**
     * invokeExact requires the exact (int, long)String shape. Changing the parameter types here
     * breaks the call at run time.
     */
    private static String callSite1(int cacheSize, long siteSeed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(DelegatingWrapper.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", DelegatingWrapper.decryptType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(cacheSize, siteSeed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String callSite2(int cacheSize, long siteSeed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(DelegatingWrapper.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", DelegatingWrapper.decryptType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(cacheSize, siteSeed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String callSite3(int cacheSize, long siteSeed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(DelegatingWrapper.bootstrapHandle(), MethodHandles.lookup(), "\u3e89", DelegatingWrapper.decryptType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(cacheSize, siteSeed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String callSite0(int cacheSize, long siteSeed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(DelegatingWrapper.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", DelegatingWrapper.decryptType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(cacheSize, siteSeed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
}
