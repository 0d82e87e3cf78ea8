/*
 * Wraps another PluginAccess held in delegate and hands nearly every accessor straight to it,
 * while getHandler returns the wrapper itself and getValue returns the wrapped object. toString
 * joins the delegate's name, version and executor name with text fragments fetched through four
 * call-site helpers. Each helper links a MutableCallSite once through bootstrap, keeps it (or the
 * LinkageError from linking) in the shared CallSiteCell slot array, and invokes its target. That
 * target is the static method bootstrap resolves, which decrypts an entry of encodedStrings with a
 * DES key derived from its long argument and memoizes the text in stringCache. The static
 * initializer must size and fill both arrays before any lookup runs.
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

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class DelegatingProxy implements PluginAccess<Object>, ValueProvider {

    private static int mask = Integer.reverse(0);
    private static int maskB = Integer.reverse(-1);
    private static int maskK = Integer.reverse(-1073741824);
    private static int maskL = Integer.reverse(-1);
    private static long keyD = Long.reverse(-5569094468223013418L);
    /**
     * Rotates 32 right by 4 bits, because Java masks int shift counts to five bits, so << -4 acts
     * as << 28.
     */
    private static int shiftA = 32 >>> 4 | 32 << -4;
    /**
     * Same rotate pattern: the count 159 is reduced mod 32, and & ~0 keeps every bit.
     */
    private static int keyInt = (Integer.MIN_VALUE >>> 159 | Integer.MIN_VALUE << -159) & ~0;
    private static long keyLow = Long.reverse(-2975021082857607722L);
    private static long keyHigh = Long.reverse(7205759403792793600L);
    private static long keyLong = Long.reverse(-2975021082857607722L);
    private static long keyLong2 = Long.reverse(7205759403792793600L);
    private static long keyM = Long.reverse(-5569094468223013418L);
    /**
     * Length of stringCache. a uses one index into both stringCache and encodedStrings, so that
     * index must be within both lengths.
     */
    private static int cacheSize = Integer.reverse(536870912);
    /**
     * Here 1 * 15 binds before the shifts, so this rotates 131072 right by 15 bits.
     */
    private static int encodedSize = (131072 >>> 1 * 15 | 131072 << -15) & ~0;
    private static long seed = 7761565995127893355L;


    /**
     * Plaintext memo filled lazily by a. A null slot means that index has not been decrypted yet.
     */
    private static String[] stringCache;
    /**
     * Base64 ciphertexts read by a, filled once in the static initializer.
     */
    private static String[] encodedStrings;

    /**
     * Target of every forwarding call. Protected so subclasses can read or swap it, and replaced
     * only through setDelegate here.
     */
    protected PluginAccess<?> delegate;

    @Override
    public boolean isEnabled() {
        return delegate.isEnabled();
    }

    @Override
    public TaskScheduler getScheduler() {
        return delegate.getScheduler();
    }

    public void reset() {

    }

    public void flush() {

    }

    @Override
    public void registerHook(AbstractCheck<?> handler, AbstractCheck<?>... handlers) {
        delegate.registerHook(handler, handlers);
    }

    @Override
    public AntiBotLogger getPermissions() {
        return delegate.getPermissions();
    }

    @Override
    public String toString() {
        // Operands are evaluated left to right: name, first fragment, version, then one of two
        // branches. With no executor a single fragment ends the text. Otherwise two fragments
        // enclose the executor's name, so getExecutor is called up to three times and must not
        // change in between.
        return delegate.getName2() + callSite0(mask & maskB, keyD) + delegate.getVersion()
                + (delegate.getExecutor() == null ? callSite1(keyInt, keyLow ^ keyHigh)
                        : callSite2(shiftA, keyLong ^ keyLong2) + delegate.getExecutor().getName() + callSite3(maskK & maskL, keyM));
    }

    public void tick() {
    }

    public void close() {
    }

    @Override
    public AntiBotLauncher getDelegate() {
        return delegate.getDelegate();
    }

    /**
     * Package-private and unsynchronized, so a change made on one thread has no guaranteed
     * visibility to another.
     */
    void setDelegate(PluginAccess<?> delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getVersion() {
        return delegate.getVersion();
    }

    public DataFileSource[] getEntries() {
        // Walks language, then source group, then sources. A null at any step throws
        // NullPointerException.
        return this.delegate.getLanguage().getSourceGroup().getSources();
    }

    @Override
    public void reload() {
        delegate.reload();
    }

    @Override
    public Object getEntry(int index) {
        return delegate.getEntry(index);
    }

    @Override
    public AntiBotMessage getDatabase() {
        return delegate.getDatabase();
    }

    @Override
    public Object getPlugin() {
        return delegate.getPlugin();
    }

    @Override
    public PacketChannel getManager() {
        return delegate.getManager();
    }

    @Override
    public File getConfigFile() {
        return delegate.getConfigFile();
    }

    @Override
    public String getName2() {
        return delegate.getName2();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends DelegatingProxy> T getHandler() {
        // The cast is unchecked. If the caller's T is a DelegatingProxy subclass this object is
        // not, the ClassCastException appears at the caller's assignment.
        return (T) this;
    }

    @Override
    public AntiBotModule getLanguage() {
        return delegate.getLanguage();
    }

    @Override
    public void registerListener(ObjectConsumer listener, ObjectConsumer... listeners) {
        delegate.registerListener(listener, listeners);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getValue() {
        // Unlike getHandler, this returns the wrapped delegate, not the wrapper.
        return (T) delegate;
    }

    static {
        // Both arrays must exist before initEncodedStrings runs, since it writes into
        // encodedStrings.
        stringCache = new String[cacheSize];
        encodedStrings = new String[encodedSize];
        initEncodedStrings();
    }

    /**
     * Builds a DES decryptor in the same way as a, then fills encodedStrings. Any failure is
     * rethrown unchecked, so it surfaces as a failure of class initialization, wrapped in
     * ExceptionInInitializerError unless it is already an Error.
     */
    private static void initEncodedStrings() {
        try {
            long key = seed ^ 0x973543e2ef35f7e3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key big-endian, most significant byte first. For i = 1, key << 8
            // >>> 56 isolates bits 55 to 48, and i = 7 yields the lowest byte.
            keyBytes[0] = (byte) (key >>> 56);
            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for(int j = 0, count = 1; j < count; ++j) {
                switch(j) {
                    case 0: {
                        // Case 0 fills slots 0 to 3, which covers each index passed through the
                        // call sites to a.
                        encodedStrings[0] = CipherStringsSeven.decode("", (byte) 25, 70);
                        encodedStrings[1] = BootstrapMessageText.decode("", (byte) 25, 70);
                        encodedStrings[2] = CipherStringsSix.decode("", (byte) 25, 70);
                        encodedStrings[3] = CipherStringsSix.decode("", (byte) 25, 70);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = EncodedStrings12.unmask("", (byte) 25, 66);
                        encodedStrings[1] = MessageStringsH.decrypt("", (byte) 25, 65);
                        encodedStrings[2] = MessageStringsH.decrypt("", (byte) 25, 65);
                        encodedStrings[3] = CipherStringsEight.unscramble("", (byte) 25, 67);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = EncodedStrings04.unscramble("", (byte) 25, 67);
                        break;
                    }
                    case 3: {
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = DecoderSix.unscramble("", (byte) 25, 67);
                        break;
                    }
                }
            }
        }
        catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Resolved by name in bootstrap().
    private static String a(int index, long brandParam) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Same derivation as the initializer's key, except that the caller's long replaces seed
        // and 0x26 is also XORed in. Each call site therefore passes its own key material.
        long key = brandParam ^ 0x26L ^ 0x973543e2ef35f7e3L;
        // The check and the store are not atomic, so two threads may both decrypt the same index
        // before one result is kept.
        if (stringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Cipher or key-factory lookup failures are reported as an unchecked
                // RuntimeException.
                throw new RuntimeException(DecoderTwo.decrypt("", (byte) 33, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // The IV is eight zero bytes, and DESKeySpec reads the first eight bytes of keyBytes.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 decoding comes before decryption, and the plaintext bytes are read as UTF-8.
            // A null encodedStrings entry makes the decoder throw.
            stringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return stringCache[index];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds the target static method using a descriptor decoded at run time. asType then
            // adapts it to the requested type, which for these call sites is callType, (int, long)
            // returning String.
            MethodHandle handle = lookup.findStatic(DelegatingProxy.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderNine.decode("", (byte) 85, 70), DelegatingProxy.class.getClassLoader()));
            // A MutableCallSite allows the target to be replaced later without relinking.
            return new MutableCallSite(handle.asType(type));
        }
        catch (Exception e) {
            // The error message includes the requested name and type to identify which link
            // failed.
            throw new RuntimeException(CipherStringsFour.decode("", (byte) 85, 70) + name + DescriptorDecoder.decrypt("", (byte) 85, 65) + type.toString(), e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to bootstrap itself, shared by all four call-site helpers.
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(DelegatingProxy.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into the matching LinkageError and cached, so
                // every later call rethrows the same error.
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static String callSite0(int id, long key) {
        // Slot 0 belongs to this helper. Slots 2, 3 and 4 belong to callSite1, callSite2 and
        // callSite3.
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", callType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(0, null, e);
            }
        }

        try {
            // invokeExact needs the static types to match (int, long)String exactly. The String
            // cast and the int and long arguments supply that match.
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            // The throwable is rethrown unchanged, checked or not, and pass never returns
            // normally.
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] refc = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, refc);
    }

    private static MethodType callType() {
        Class<?>[] refc = {int.class, long.class};
        return MethodType.methodType(String.class, refc);
    }

    private static final class CallSiteCell {
        /**
         * Five slots: one for each of the four call sites and one for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int id, Object value, LinkageError error) {
            // compareAndSet lets the first writer win. A thread that lost a race gets the winner's
            // cell back, so all threads share a single call site or error per slot.
            cells.compareAndSet(id, null, new CallSiteCell(value, error));
            return cells.get(id);
        }

        Object get() {
            if (this.error != null) {
                // A cached linking failure is thrown again on every use instead of retrying the
                // link.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle boot, Object... args) {
            try {
                Object value = boot.invokeWithArguments(args);
                // The bootstrap result must be a CallSite whose target type equals args[2], the
                // requested MethodType. Otherwise linking fails.
                if (!(value instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                // Errors pass through unchanged, and any other throwable is wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                // The bootstrap handle must take at least two parameters and begin with a Lookup.
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The result is passed through identity for the Class in args[2], which checks it
                // against that type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks the
            // closest LinkageError, with IncompatibleClassChangeError as the fallback.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(e.getMessage());
            }
            linkage.initCause(e.getCause() == null ? e : e.getCause());
            return linkage;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // T is inferred as an unchecked type at the call site, so checked exceptions escape
            // without a throws clause. Callers write throw pass(...) only to satisfy flow
            // analysis.
            throw (T) e;
        }
    }

    private static String callSite1(int id, long key) {
        // Slot 2. Linking and invoking work exactly as in callSite0.
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", callType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(2, null, e);
            }
        }

        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String callSite2(int id, long key) {
        // Slot 3. Linking and invoking work exactly as in callSite0.
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", callType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(3, null, e);
            }
        }

        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String callSite3(int id, long key) {
        // Slot 4. Linking and invoking work exactly as in callSite0.
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", callType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(4, null, e);
            }
        }

        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        // Works the same way as CallSiteCell.pass: it always throws and never returns.
        throw (T)e;
    }
}
