/*
 * Netty inbound decoder that undoes per-frame compression. Each frame starts with a VarInt size:
 * zero means the remaining bytes pass through unchanged, and any other value means they are
 * inflated by a DeflateCodec and must match that size, or the channel is closed. The codec is
 * configured when the handler is added and ended when it is removed. Non-IO exceptions are logged
 * with a message produced by index, which calls a static method linked at runtime through a cached
 * call site. The string tables, DES keys and linkage caches are all static, so every instance
 * shares them.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.io.IOException;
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class FloatValue extends MessageToMessageDecoder<ByteBuf> {

    /**
     * Per-instance, so each pipeline this handler joins has its own inflater state, which
     * handlerRemoved releases.
     */
    private final DeflateCodec compressor = new DeflateCodec();
    /**
     * Slot used for the exception-log message; the static block sets it to 0, since 0 shifted by
     * any distance is 0.
     */
    private static int messageIndex;
    /**
     * Plaintext cache indexed by slot; a null entry means that slot has not been decrypted yet by
     * a.
     */
    private static String[] decrypted;
    /**
     * Every term shifts or masks 0, so this is 0 and handlerAdded passes false as the codec's mode
     * flag.
     */
    private static int isCompressed = (0 >>> 40 | 0 << ~40 + 1) & ~0;
    /**
     * Bound passed to readVarIntBounded when reading the size prefix; assigned in the static
     * block.
     */
    private static int compressionThreshold;
    /**
     * Base64 ciphertexts indexed by slot, filled by loadStrings and decrypted on demand by a.
     */
    private static String[] encrypted;
    /**
     * Length of decrypted, assigned in the static block before the array is created.
     */
    private static int decryptedCount;
    /**
     * Length of encrypted, assigned in the static block before the array is created.
     */
    private static int encryptedCount;
    /**
     * Integer.reverse(0) is 0; this is passed as the level argument of setMode.
     */
    private static int compressionLevel = Integer.reverse(0);
    /**
     * Stored by loadStrings and XORed there with the same constant that a also applies, giving the
     * 64-bit value whose bytes form the DES key.
     */
    private static long keySeed;
    /**
     * XORed with keyMask in exceptionCaught to form the long argument passed to index.
     */
    private static long messageKey;
    private static long keyMask;

    public void handlerRemoved(ChannelHandlerContext ctx) {
        // Ends the codec when the handler leaves the pipeline, releasing its inflater state.
        compressor.end();
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Reads the VarInt size prefix, which moves in's reader index past it.
        int size = VarIntWriter.readVarIntBounded(in, compressionThreshold);
        // a size of 0 means the payload is passed on uncompressed
        if (size == 0) {
            // retain() is needed because MessageToMessageDecoder releases in after decode returns.
            // Without it, the forwarded buffer would be freed while the next handler still holds
            // it.
            out.add(in.retain());
        } else {
            // Ownership of this buffer passes to out only on success; on every other path, finally
            // releases it.
            ByteBuf decompressed = ctx.alloc().directBuffer();
            boolean success = false;
            try {
                compressor.inflate(in, decompressed);
                // For example, a prefix of 300 with 299 inflated bytes closes the channel. The
                // return still runs finally, which releases decompressed because success is false.
                if (decompressed.readableBytes() != size) {
                    ctx.close();
                    return;
                }
                out.add(decompressed);
                success = true;
            } catch (DataFormatException e) {
                // Malformed deflate data closes the channel instead of propagating the exception.
                ctx.close();
            } finally {
                // Covers every path that did not hand the buffer to out: a size mismatch, bad
                // data, or any other exception thrown by inflate.
                if (!success && decompressed != null) {
                    decompressed.release();
                }
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // IOExceptions close the channel silently; anything else is logged first. The channel
        // closes in both cases.
        if (!(cause instanceof IOException)) {
            ConsoleLogger.error(index(messageIndex, messageKey ^ keyMask), cause);
        }
        ctx.close();
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        // Runs each time the handler joins a pipeline, so a fresh mode and level are applied
        // before the first decode.
        compressor.setMode(isCompressed != 0, compressionLevel);
    }

    /**
     * Bootstrap for index's call site. It finds a static method of this class by name and
     * descriptor, adapts it to the requested methodType, and wraps it in a MutableCallSite. Any
     * lookup failure becomes a RuntimeException whose message includes the requested name and
     * type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            MethodHandle methodHandle = lookup.findStatic(
                FloatValue.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(SettingsComment.decode("", (byte) 5, 69), FloatValue.class.getClassLoader()));
            return new MutableCallSite(methodHandle.asType(methodType));
        } catch (Exception exception) {
            throw new RuntimeException(BootstrapCallSiteSupplier.decode("", (byte) 5, 66) + string + TextDecoder.decode("", (byte) 5, 67) + methodType.toString(), exception);
        }
    }

    // derives a DES key from the given long and caches the decrypted string
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        byte[] byArray;
        // The key material is l XORed with 0x47 and then with the same constant loadStrings uses.
        long l2 = l ^ 0x47L;
        l2 ^= 0xBE829F4609309277L;
        // Decryption happens only on the first request for slot n; later calls return the cached
        // string.
        if (decrypted[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Failure to obtain the cipher or key factory is rethrown unchecked with a fixed
                // message.
                throw new RuntimeException(SwitchEntry.decode("", (byte) 90, 68));
            }
            // Splits l2 big-endian into eight bytes. Byte 0 is bits 63..56, and byte i is l2
            // shifted left by i*8 keeping the top 8 bits, so i=1 gives bits 55..48.
            byte[] byArray2 = new byte[8];
            byArray2[0] = (byte)(l2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray2[i] = (byte)(l2 << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray2)), new IvParameterSpec(new byte[8]));
            // A null or non-Base64 entry throws here, and a wrong key makes doFinal throw. In both
            // cases nothing is cached, so the next call tries again.
            byArray = Base64.getDecoder().decode(encrypted[n]);
            FloatValue.decrypted[n] = new String(cipher.doFinal(byArray), StandardCharsets.UTF_8);
        }
        return FloatValue.decrypted[n];
    }

    private static void loadStrings() {
        try {
            // Stores keySeed and builds the key bytes the same way a does.
            keySeed = -6024341257821829609L;
            long l = keySeed ^ 0xBE829F4609309277L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // With n = 1 the loop runs once, with i = 0, so only case 0 runs and it fills
            // encrypted[0].
            int n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    case 0: {
                        FloatValue.encrypted[0] = EncodedText.decode("", (byte) 67, 67);
                        break;
                    }
                    case 1: {
                        FloatValue.encrypted[0] = TextDecoder.decodeEntry("", (byte) 67, 69);
                        break;
                    }
                    case 2: {
                        FloatValue.encrypted[0] = DumpContainer.decode("", (byte) 67, 66);
                        break;
                    }
                    case 4: {
                        FloatValue.encrypted[0] = TextSource.decode("", (byte) 67, 66);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // Any throwable, checked or not, is rethrown unchanged through rethrow. It then
            // escapes the static initializer and the class fails to initialize.
            throw FloatValue.rethrow(throwable);
        }
    }

    /**
     * The unchecked cast to U lets a checked Throwable be thrown without a throws clause. The
     * RuntimeException return type lets callers write throw rethrow(t); the method never returns
     * normally.
     */
    private static <U extends Throwable> RuntimeException rethrow(Throwable throwable) throws U {
        throw (U) throwable;
    }

    /**
     * Lazily links slot 0 of CallSiteLinkage.indy by running the bootstrap handle through site,
     * then invokes the call site's current target with (n, l). A LinkageError raised during
     * linking is cached as well, so later calls rethrow it instead of retrying.
     */
    private static String index(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.indy.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(FloatValue.bootstrapHandle(), MethodHandles.lookup(), "", FloatValue.siteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            MethodHandle methodHandle = ((CallSite)callSiteLinkage.get()).getTarget();
            // invokeExact needs the target type to be exactly (int, long)String; site has already
            // checked that.
            return (String) methodHandle.invokeExact(n, l);
        }
        catch (Throwable throwable) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Caches in slot 1 a handle to a static bootstrap method of this class with type
     * bootstrapType. Reflective failures are turned into a LinkageError by failure and cached, so
     * every later call throws that same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.indy.get(1);
        if (callSiteLinkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(FloatValue.class, "", FloatValue.bootstrapType());
                callSiteLinkage = CallSiteLinkage.keep(1, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        // (Lookup, String, MethodType)Object, the parameter shape invokedynamic bootstrap methods
        // take.
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType siteType() {
        // (int, long)String, matching the exact types index invokes with.
        Class<?>[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        MethodType methodType = MethodType.methodType(String.class, classArray);
        return methodType;
    }

    static {
        // Shift distances are taken modulo 32 for int and modulo 64 for long, so shifts by large
        // or negative amounts are legal here.
        compressionThreshold = (10 >>> 193 | 10 << -193) & ~0;
        messageIndex = 0 >>> 212 | 0 << -212;
        messageKey = Long.reverse(-1701459494179133899L);
        keyMask = Long.reverse(-2161727821137838080L);
        decryptedCount = 65536 >>> 240 | 65536 << -240;
        encryptedCount = Integer.reverse(Integer.MIN_VALUE);
        // Both arrays must exist before loadStrings runs, because it writes encrypted[0].
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        FloatValue.loadStrings();
    }

    /**
     * Holds either a resolved value or the LinkageError raised while resolving it. indy has two
     * slots: 0 for index's call site and 1 for the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        final LinkageError error_;
        final Object value_;
        static final AtomicReferenceArray<CallSiteLinkage> indy = new AtomicReferenceArray(2);

        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet keeps the first stored entry, so when threads race, every caller gets
            // the same winner from indy.get(n), whether it is a value or an error.
            indy.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return indy.get(n);
        }

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value_ = object;
            this.error_ = linkageError;
        }

        Object get() {
            // A cached error is rethrown on every call, so a failed link stays failed.
            if (this.error_ != null) {
                throw this.error_;
            }
            return this.value_;
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type) and requires a CallSite whose
         * target type equals objectArray[2], the requested type. Errors pass through unchanged;
         * any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object2 = methodHandle.invokeWithArguments(objectArray);
                if (!(object2 instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object2).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object2;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                MethodHandle methodHandle2;
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object object = methodHandle.invokeWithArguments(objectArray);
                MethodHandle methodHandle3 = methodHandle2 = MethodHandles.identity((Class)((Class)objectArray[2]));
                return methodHandle3.invoke(object);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise, IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything
         * else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The new error's cause is the original exception's cause if it has one, else the
            // exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as FloatValue.rethrow, used to pass the target's exceptions out
         * of index.
         */
        static <U extends Throwable> RuntimeException pass(Throwable throwable) throws U {
            throw (U) throwable;
        }
    }
}
