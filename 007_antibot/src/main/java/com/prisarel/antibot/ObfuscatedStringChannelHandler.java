/*
 * Netty inbound handler that forwards messages downstream, unwrapping ByteBufWrapper ones, and
 * also holds a static table of strings decrypted at class load. The static initializer sizes the
 * arrays, has _init fill cipherTexts, computes NET through _decodeSite, and builds INSTANCE last.
 * _decodeSite links a call site through the handle from _bootstrapHandle and invokes its target
 * with an index and key. CallLinkage keeps the linked site and handle, or the LinkageError from
 * linking them, in two atomic cells that later calls reuse. The handler holds no per-channel
 * state, so one shared instance can serve many pipelines.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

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
 * Netty refuses to add a handler to more than one pipeline unless it is marked Sharable; this one
 * keeps only static state.
 */
@ChannelHandler.Sharable
public class ObfuscatedStringChannelHandler extends ChannelInboundHandlerAdapter {

    private static long keySeed;
    private static long netKey;
    private static String[] cipherTexts;
    /**
     * Cache parallel to cipherTexts, where a null slot means that index has not been decrypted
     * yet.
     */
    private static String[] decoded;
    private static int indexMask;
    private static int cipherTextCount;
    private static int netIndex;
    public static final String NET;
    /**
     * Integer.reverse moves the sign bit to bit 0, giving 1, so the cache has a single slot.
     */
    private static int decodedCount = Integer.reverse(Integer.MIN_VALUE);
    public static final ObfuscatedStringChannelHandler INSTANCE;

    static {
        // Also 1 for the same reason, matching the cache length; the sizes must be set before the
        // arrays below are allocated.
        cipherTextCount = Integer.reverse(Integer.MIN_VALUE);
        netIndex = Integer.reverse(0);
        // -1 >>> 3 sets the low 29 bits, and -1 << -3 shifts by 29 because only the low five bits
        // of an int shift count are used, setting the top 3; the mask is all ones, so masking
        // leaves any index unchanged.
        indexMask = -1 >>> 3 | -1 << -3;
        netKey = Long.reverse(1069716322229032285L);
        decoded = new String[decodedCount];
        cipherTexts = new String[cipherTextCount];
        // Must run before _decodeSite, since decryption reads cipherTexts, which holds only nulls
        // until _init fills it.
        _init();
        // netIndex is 0 and the mask is all ones, so NET is the decrypted entry at index 0.
        NET = _decodeSite(netIndex & indexMask, netKey);
        INSTANCE = new ObfuscatedStringChannelHandler();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Only ByteBufWrapper messages are replaced by their wrapped buf; every other message goes
        // downstream unchanged.
        Object out = msg instanceof ByteBufWrapper ? ((ByteBufWrapper) msg).buf : msg;
        super.channelRead(ctx, out);
    }

    private static Object _bootstrap(MethodHandles.Lookup l, String name, MethodType type) {
        try {
            // Resolves the static method named a with a descriptor decoded at run time, then
            // asType adapts it to the requested type, throwing if the two cannot be converted.
            MethodHandle impl = l.findStatic(
                    ObfuscatedStringChannelHandler.class,
                    new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapDescriptorText.decode("", (byte) 126, 68),
                            ObfuscatedStringChannelHandler.class.getClassLoader()
            )).asType(type);
            // A MutableCallSite lets the target be swapped later without relinking callers.
            return new MutableCallSite(impl);
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown with the requested name and type in the
            // message.
            throw new RuntimeException(BootstrapErrorText.decode("", (byte) 126, 65) + name
                    + BootstrapErrorSeparator.decode("", (byte) 126, 70) + type.toString(), e);
        }
    }

    // Decrypts the cipher text at the given index with a DES key derived from the seed, caching the result.
    private static String a(int i, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x18L ^ 0x8de7711b6825f987L;
        // Decryption runs only on the first request for an index; later calls return the cached
        // string.
        if (decoded[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherErrorText.decode("", (byte) 94, 65));
            }
            // Splits the key big-endian: shifting left by 8*j and then right by 56 isolates byte
            // j, so kb[0] is the top byte and kb[7] the lowest, the eight bytes DESKeySpec needs.
            byte[] kb = new byte[8];
            kb[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                kb[j] = (byte) (key << (8 * j) >>> 56);
            }
            // The IV is eight zero bytes, the DES block size.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(kb)),
                    new IvParameterSpec(new byte[8]));
            // Stored entries are Base64, decoded to bytes before decryption, and the plaintext is
            // read as UTF-8.
            decoded[i] = new String(cipher.doFinal(Base64.getDecoder().decode(cipherTexts[i])),
                    StandardCharsets.UTF_8);
        }
        return decoded[i];
    }

    private static void _init() {
        try {
            keySeed = -4996630348786427032L;
            long masked = keySeed ^ 0x8de7711b6825f987L;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory kf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] kb = new byte[8];
            kb[0] = (byte) (masked >>> 56);
            for (int i = 1; i < 8; i++) {
                kb[i] = (byte) (masked << (8 * i) >>> 56);
            }
            DESKeySpec ks = new DESKeySpec(kb);
            c.init(Cipher.DECRYPT_MODE, kf.generateSecret(ks), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop body runs once, for idx 0, filling cipherTexts[0], the only
            // slot the array has.
            int count = 1;
            for (int idx = 0; idx < count; idx++) {
                switch (idx) {
                    case 0:
                        cipherTexts[0] = PrimaryCipherText.decode("", (byte) 66, 67);
                        break;
                    case 1:
                        cipherTexts[0] = AlternateCipherText.decode("", (byte) 66, 65);
                        break;
                    case 2:
                        cipherTexts[0] = BackupCipherText.decode("", (byte) 66, 69);
                        break;
                    case 4:
                        cipherTexts[0] = SpareCipherText.decode("", (byte) 66, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Checked exceptions from cipher setup escape unwrapped, and since this runs inside
            // the static initializer the JVM reports them as ExceptionInInitializerError.
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original Throwable is thrown as is; the declared
        // RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

    private static String _decodeSite(int i, long key) {
        // Cell 0 holds the linked call site or the LinkageError from linking, so once a result is
        // stored every later call reuses it.
        CallLinkage c = CallLinkage.cells.get(0);
        if (c == null) {
            try {
                MethodHandle bsH = _bootstrapHandle();
                MethodType st = _decryptType();
                // The lookup, a name and the (int, long) to String type are passed as the
                // bootstrap's three arguments, and bootstrapSite checks the returned site against
                // that type.
                c = CallLinkage.store(0, CallLinkage.bootstrapSite(bsH, MethodHandles.lookup(), "", st), null);
            } catch (LinkageError e) { c = CallLinkage.store(0, null, e); }
        }
        try {
            // invokeExact needs exactly (int, long) returning String, which the argument types and
            // the String cast supply.
            return (String) ((CallSite) c.get()).getTarget().invokeExact(i, key);
        } catch (Throwable ex) { throw CallLinkage.rethrow(ex); }
    }

    private static MethodHandle _bootstrapHandle() {
        // Cell 1 caches the bootstrap handle or the error from finding it.
        CallLinkage c = CallLinkage.cells.get(1);
        if (c == null) {
            try { c = CallLinkage.store(1, MethodHandles.lookup().findStatic(ObfuscatedStringChannelHandler.class, "", _bootstrapType()), null); }
            catch (ReflectiveOperationException e) { c = CallLinkage.store(1, null, CallLinkage.toLinkageError(e)); }
            catch (LinkageError e) { c = CallLinkage.store(1, null, e); }
        }
        // get rethrows a cached LinkageError, so a failed lookup fails the same way on every call.
        return (MethodHandle) c.get();
    }

    private static MethodType _bootstrapType() {
        // The standard invokedynamic bootstrap shape: lookup, name and requested type in, call
        // site out as Object.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType _decryptType() {
        // Same shape as a: an index and a key produce a string.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static final class CallLinkage {
        /**
         * Index 0 holds the call site and index 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value; final LinkageError error;
        CallLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static CallLinkage store(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first value stored into a cell; a thread that loses the
            // race drops its own result and returns the winner's.
            cells.compareAndSet(cell, null, new CallLinkage(value, error)); return cells.get(cell);
        }
        Object get() { if (error != null) throw error; return value; }
        static Object bootstrapSite(MethodHandle mh, Object... args) {
            try {
                Object o = mh.invokeWithArguments(args);
                if (!(o instanceof CallSite)) throw new ClassCastException();
                // args[2] is the requested MethodType; a site whose target has another type is
                // rejected, and any non-Error failure is wrapped in BootstrapMethodError.
                if (!((CallSite) o).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return o;
            } catch (Error e) { throw e; } catch (Throwable th) { throw new BootstrapMethodError(th); }
        }
        @SuppressWarnings("unchecked")
        static Object bootstrapConstant(MethodHandle mh, Object... args) {
            try {
                // The handle must take a Lookup first plus at least one more argument; its result
                // passes through identity of the class in args[2], which casts it to that class.
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<Object>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error e) { throw e; } catch (Throwable th) { throw new BootstrapMethodError(th); }
        }
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is; otherwise the exception
            // kind picks the error, defaulting to IncompatibleClassChangeError, so a
            // NoSuchMethodException becomes NoSuchMethodError.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the original cause when one exists, otherwise the
            // reflective exception itself.
            le.initCause(e.getCause() == null ? e : e.getCause()); return le;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }
    }

}
