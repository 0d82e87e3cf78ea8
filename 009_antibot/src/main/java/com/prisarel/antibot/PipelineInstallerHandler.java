/*
 * Inserts EncryptedStringHandler into a Netty pipeline the first time a channel becomes active,
 * then takes itself out of the pipeline. The name given to the inserted handler is read from a
 * string table: the static initializer fills the encrypted entries, and method a decrypts one
 * entry with DES on first request and caches the result. Calls reach a through a call site that is
 * linked on first use and kept in CallLinkage.cells, so later calls skip the lookup. Linking or
 * decryption failures are rethrown unchecked.
 */
package com.prisarel.antibot;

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

class PipelineInstallerHandler extends ChannelInboundHandlerAdapter {

    /**
     * A rotate right by 146 mod 32 = 18 turns 262144 (2^18) into 1, so both string tables hold one
     * slot.
     */
    private static int decryptedCount = 262144 >>> 146 | 262144 << -146;
    private static int encryptedCount = Integer.reverse(Integer.MIN_VALUE);
    private static String[] decryptedStrings = new String[decryptedCount];
    private static String[] encryptedStrings = new String[encryptedCount];
    /**
     * Integer.reverse(0) is 0, so channelActive asks for table slot 0.
     */
    private static int stringIndex = Integer.reverse(0);
    private static long cipherSeed;
    private static long siteSeed = Long.reverse(-4920329913119223476L);
    /**
     * Supplies the name of the existing handler that the new handler is placed after.
     */
    final BotCheckHandler config;

    static {
        init_s();
    }

    PipelineInstallerHandler(final BotCheckHandler config) {
        this.config = config;
    }

    // Fills the encrypted string table.
    private static void init_s() {
        try {
            cipherSeed = 3642061257246174681L;
            // Mixes with the same constant that a uses, so both methods derive their keys the same
            // way.
            long keySeed = cipherSeed ^ 0xf1fdc8693d52e301L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory
                    .getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] byte_array = new byte[8];
            byte_array[0] = (byte) (keySeed >>> 56);
            for (int index = 1; index < 8; ++index) {
                // Shifting left by 8*index and then unsigned right by 56 keeps byte number index
                // of keySeed, counted from the most significant byte. For index 1 the
                // second-highest byte is kept, so the key is the big-endian form of keySeed.
                byte_array[index] = (byte) (keySeed << index * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(byte_array)),
                    new IvParameterSpec(new byte[8]));
            // With stringCount at 1, the loop runs once and only case 0 fills slot 0.
            int stringCount = 1;
            for (int index = 0; index < stringCount; ++index) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = ErrorTextDecoder.decodeText("", (byte) 23, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = ErrorTextDecoder.decodeString("", (byte) 23, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringTableDecoder.decodeString("", (byte) 23, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderC2.decodeText("", (byte) 23, 66);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable ex) {
            // Written as a throw so the compiler sees that the block ends here; checked exceptions
            // pass through undeclared.
            throw rethrow(ex);
        }
    }

    // Resolved by name ("a") from the call site bootstrap; decrypts and caches a table entry.
    private static String a(int index, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixing in 4 as well as the shared constant means the caller's seed must differ from
        // cipherSeed to produce the same key.
        long keySeed = seed ^ 4L ^ 0xf1fdc8693d52e301L;
        // Each slot is decrypted at most once; after that the cached plain text is returned.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                throw new RuntimeException(CipherErrorText.decodeString("", (byte) 82, 70));
            }
            final byte[] array = new byte[8];
            array[0] = (byte) (keySeed >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte) (keySeed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted in one doFinal call and read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static Object bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        try {
            // Looks up a static method of this class from a one-byte name and a decoded
            // descriptor. asType adapts it to the requested type so the site's target type matches
            // what CallLinkage.site checks.
            return new MutableCallSite(lookup.findStatic(PipelineInstallerHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeDescriptor("", (byte) 120, 68), PipelineInstallerHandler.class.getClassLoader())).asType(methodType));
        }
        catch (Exception cause) {
            // The message includes the requested name and type, which shows which link failed.
            throw new RuntimeException(MessageKeys.decodeText("", (byte) 120, 66) + s + LinkMessageDecoder.decodeValue("", (byte) 120, 65) + methodType.toString(), cause);
        }
    }

    public void channelActive(final ChannelHandlerContext channelHandlerContext) {
        // The handler is added before this one is removed, so both steps run while this context is
        // still in the pipeline.
        channelHandlerContext.pipeline().addAfter(this.config.handlerName, siteCall(stringIndex, siteSeed), EncryptedStringHandler.INSTANCE);
        // Removing itself means the insertion happens once per channel.
        channelHandlerContext.pipeline().remove(this);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    // Links the call site on first use and invokes its target.
    private static String siteCall(final int n, final long n2) {
        // Cell 0 holds the linked call site, or the LinkageError from the first attempt, so a
        // failed link fails the same way each time.
        CallLinkage keep = CallLinkage.cells.get(0);
        if (keep == null) {
            try {
                keep = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError value) {
                keep = CallLinkage.keep(0, null, value);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type; the String cast and the
            // primitive arguments match decryptType.
            return (String) ((CallSite) keep.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle in the same way that cell 0 caches the site.
        CallLinkage keep = CallLinkage.cells.get(1);
        if (keep == null) {
            try {
                keep = CallLinkage.keep(1, MethodHandles.lookup().findStatic(PipelineInstallerHandler.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException value) {
                // Reflective failures become the matching LinkageError so that they fit the cache.
                keep = CallLinkage.keep(1, null, CallLinkage.failure(value));
            }
            catch (LinkageError value2) {
                keep = CallLinkage.keep(1, null, value2);
            }
        }
        return (MethodHandle) keep.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[] { Integer.TYPE, Long.TYPE });
    }

    // Caches a linked value or the error raised while linking it.
    private static final class CallLinkage
    {
        /**
         * Slot 0 holds the call site and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells;
        final Object value;
        final LinkageError error;
        
        static {
            cells = new AtomicReferenceArray<CallLinkage>(2);
        }
        
        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallLinkage keep(final int n, final Object o, final LinkageError linkageError) {
            // compareAndSet from null lets only the first writer win. A thread that loses the race
            // reads back the stored entry, so all callers share one result.
            CallLinkage.cells.compareAndSet(n, null, new CallLinkage(o, linkageError));
            return CallLinkage.cells.get(n);
        }
        
        Object get() {
            if (this.error != null) {
                // A stored error is thrown again on each call instead of retrying the link.
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                // The bootstrap must return a CallSite, and array[2] must be the requested
                // MethodType.
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                // Errors such as a rethrown LinkageError pass unchanged; other throwables are
                // wrapped in BootstrapMethodError.
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // A bootstrap handle needs at least two parameters, the first being a Lookup.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity over the Class in array[2] checks that the bootstrap result can be cast
                // to that type before it is returned.
                return MethodHandles.identity((Class<?>) array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as it is rather than wrapped again.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            // IncompatibleClassChangeError is the default. The three checks below pick the closer
            // error type for illegal access, a missing method or a missing field.
            LinkageError incompatibleClassChangeError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(ex.getMessage());
            }
            // Chains the underlying cause when there is one, and otherwise chains the reflective
            // exception itself.
            incompatibleClassChangeError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return incompatibleClassChangeError;
        }
        
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // Same unchecked rethrow as the outer class, used for failures from invokeExact.
            throw (T) t;
        }
    }
}
