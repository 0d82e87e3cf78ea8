/*
 * Passes inbound Netty messages down the pipeline, swapping any ByteBufWrapper for the buffer it
 * holds, and builds a static string at class load. Class initialization fills a one-slot
 * ciphertext table, then resolves DECRYPTED_VALUE through linkString. linkString bootstraps a
 * MutableCallSite whose target is the caching decryptor a, and calls it with an index and a key
 * made from two masks. a turns the key into an eight-byte cipher key, then Base64-decodes,
 * decrypts and stores the text. CallSiteLinkage keeps the bootstrap handle and the call site in
 * two shared atomic slots, and every later call reuses them.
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
 * Sharable lets the single INSTANCE sit in many channel pipelines at once; channelRead keeps no
 * per-channel state.
 */
@ChannelHandler.Sharable
public class DecryptingInboundHandler extends ChannelInboundHandlerAdapter {
    
    /**
     * Length of decryptedCache; the static block computes it as 1.
     */
    private static final int decryptedCacheSize;
    private static final long keyMaskA;
    private static final int seedIndex;
    private static final long seedLong;
    public static final String DECRYPTED_VALUE;
    public static final DecryptingInboundHandler INSTANCE;
    /**
     * Plaintext per index, filled lazily by a; a null slot means that index has not been decrypted
     * yet.
     */
    private static String[] decryptedCache;
    private static final int encryptedCacheSize;
    private static final long keyMaskB;
    /**
     * Base64 ciphertexts, indexed like decryptedCache; class initialization fills only slot 0.
     */
    private static String[] encryptedStrings;
    
    // Resolved reflectively by the name "a"; decrypts the string at the given index once and caches it.
    private static String a(final int i, final long n) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with two constants to give the 64-bit key material; the
        // static block applies the same constant to seedLong.
        final long n2 = (n ^ 0x45L) ^ 0xA21CE852601C6F11L;
        // Decrypts only on the first request for an index, and later calls return the cached
        // string; with one-slot caches, any index but 0 throws ArrayIndexOutOfBoundsException.
        if (DecryptingInboundHandler.decryptedCache[i] == null) {
            Cipher instance;
            SecretKeyFactory instance2;
            try {
                instance = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            }
            catch (final Exception ex) {
                // A lookup failure is rethrown unchecked, and the original exception is not
                // attached as its cause.
                throw new RuntimeException(CipherErrorMessages.decode("", (byte)44, 65));
            }
            // Splits the key big-endian: byte j is taken by shifting left 8j and then right 56, so
            // for 0x1122334455667788 byte 1 is 0x22.
            final byte[] array = new byte[8];
            array[0] = (byte)(n2 >>> 56);
            for (int j = 1; j < 8; ++j) {
                array[j] = (byte)(n2 << j * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded before decryption, and the plaintext is read as
            // UTF-8.
            DecryptingInboundHandler.decryptedCache[i] = new String(instance.doFinal(Base64.getDecoder().decode(DecryptingInboundHandler.encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return DecryptingInboundHandler.decryptedCache[i];
    }
    
    @Override
    public void channelRead(final ChannelHandlerContext ctx, Object msg) throws Exception {
        // Later handlers get the raw buffer instead of the wrapper; any other message passes
        // through unchanged.
        if (msg instanceof ByteBufWrapper) {
            msg = ((ByteBufWrapper)msg).buf;
        }
        // The adapter forwards to the next inbound handler through ctx.fireChannelRead.
        super.channelRead(ctx, msg);
    }
    
    static {
        // Rotates 0x200 right by 9. Int shift counts use only their low five bits, so 73 acts as 9
        // and -73 as 23. 0x200 >>> 9 is 1 and 0x200 << 23 overflows to 0, which gives 1.
        decryptedCacheSize = ((0x200 >>> 73 | 0x200 << ~73 + 1) & ~0);
        // Integer.reverse(0) is 0, so DECRYPTED_VALUE is read from slot 0.
        seedIndex = Integer.reverse(0);
        // keyMaskA and keyMaskB are only used XORed together, as the key argument passed to
        // linkString.
        keyMaskA = Long.reverse(-1427170194731617714L);
        keyMaskB = Long.reverse(-6773413839565225984L);
        DecryptingInboundHandler.decryptedCache = new String[DecryptingInboundHandler.decryptedCacheSize];
        // The same rotation, with 175 acting as 15 and -175 as 17: 0x8000 >>> 15 is 1 and 0x8000
        // << 17 is 0, so this table also has one slot.
        encryptedCacheSize = ((0x8000 >>> 175 | 0x8000 << ~175 + 1) & ~0);
        DecryptingInboundHandler.encryptedStrings = new String[DecryptingInboundHandler.encryptedCacheSize];
        try {
            seedLong = 8236238396456274999L;
            final long n = (DecryptingInboundHandler.seedLong ^ 0xA21CE852601C6F11L);
            final Cipher instance = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final byte[] array = new byte[8];
            array[0] = (byte)(n >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(n << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // n2 is 1, so the body runs once with n3 = 0 and only the first case assigns slot 0.
            for (int n2 = 1, n3 = 0; n3 < n2; ++n3) {
                while (true) {
                    Label_0703: {
                        switch (n3) {
                            default: {
                                break Label_0703;
                            }
                            case 0: {
                                DecryptingInboundHandler.encryptedStrings[0] = StringDecoderNine.decode("", (byte)48, 69);
                                break Label_0703;
                            }
                            case 1: {
                                DecryptingInboundHandler.encryptedStrings[0] = DecoderFour.decode("", (byte)48, 70);
                                break Label_0703;
                            }
                            case 2: {
                                DecryptingInboundHandler.encryptedStrings[0] = StringCipherZeta.decode("", (byte)48, 69);
                                break Label_0703;
                            }
                            case 4: {
                                DecryptingInboundHandler.encryptedStrings[0] = DecoderTen.decode("", (byte)48, 70);
                                break Label_0703;
                            }
                        }
                    }
                    break;
                }
            }
            // Must follow the table fill, because the call ends in a, which reads
            // encryptedStrings.
            DECRYPTED_VALUE = linkString(seedIndex, keyMaskA ^ keyMaskB);
            INSTANCE = new DecryptingInboundHandler();
        }
        catch (final Throwable undeclared$) {
            // rethrow lets any failure, checked or not, leave the initializer as itself; the JVM
            // then wraps anything that is not an Error in ExceptionInInitializerError.
            throw rethrow(undeclared$);
        }
    }
    
    /**
     * Bootstrap method with bootstrapType's (Lookup, String, MethodType) shape. It finds the
     * static a through the descriptor that DecoderFour.decodeDescriptor returns and adapts it to
     * the requested type with asType. Failures are wrapped with the name and type in the message.
     */
    private static Object bootstrapCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(DecryptingInboundHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderFour.decodeDescriptor("", (byte)122, 67), DecryptingInboundHandler.class.getClassLoader())).asType(methodType));
        }
        catch (Exception e) {
            throw new RuntimeException(StringDecoderTwo.decode("", (byte)122, 66) + s + StringDecoderG.decode("", (byte)122, 67) + methodType.toString(), e);
        }
    }
    
    /**
     * Erasure makes the cast to T unchecked, so a checked Throwable is thrown without being
     * declared. The RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }
    
    /**
     * Resolves the call site in cell 0 on first use. A linkage failure is cached in that cell and
     * rethrown by get on every later call.
     */
    private static String linkString(final int n, final long n2) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError cause) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, cause);
            }
        }
        try {
            // invokeExact needs the String cast and the int and long arguments to match
            // decryptType exactly, or it throws WrongMethodTypeException.
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    /**
     * Finds a static method of this class with bootstrapType's signature and caches it in cell 1;
     * a reflective failure is turned into the matching LinkageError and cached instead.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(DecryptingInboundHandler.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError cause) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, cause);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }
    
    private static MethodType bootstrapType() {
        final Class<?>[] array = new Class[3];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        return MethodType.methodType(Object.class, array);
    }
    
    private static MethodType decryptType() {
        final Class<?>[] array = new Class[2];
        array[0] = Integer.TYPE;
        array[1] = Long.TYPE;
        return MethodType.methodType(String.class, array);
    }
    
    /**
     * Memo cell that holds either a linked value or the LinkageError raised while linking it.
     */
    private static final class CallSiteLinkage
    {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet keeps only the first entry stored in a slot; a thread that loses the race
         * gets the winner's entry, so all callers share one value or one error.
         */
        static CallSiteLinkage keep(final int n, final Object o, final LinkageError linkageError) {
            CallSiteLinkage.cells.compareAndSet(n, null, new CallSiteLinkage(o, linkageError));
            return CallSiteLinkage.cells.get(n);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Calls the bootstrap handle with (lookup, name, type) and insists the result is a
         * CallSite whose target type equals array[2], the requested type. Errors propagate
         * unchanged, and any other Throwable becomes a BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Needs a handle with at least two parameters, the first a Lookup. It invokes the handle
         * and converts the result through identity on the class in array[2].
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Returns a LinkageError cause as it stands. Otherwise the later checks win in order,
         * picking IllegalAccessError, NoSuchMethodError or NoSuchFieldError over the
         * IncompatibleClassChangeError default, and the original cause, or the exception itself,
         * is attached.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // Slot 0 holds linkString's call site, and slot 1 holds linkHandle's bootstrap handle.
            cells = new AtomicReferenceArray<CallSiteLinkage>(2);
        }
    }
}
