/*
 * Forwards outbound Netty writes after turning VarIntPacket messages into buffers, and during
 * class initialization decrypts one stored string into DECRYPTED_TAG. The static block sizes the
 * tables, and loadEncrypted fills the Base64 ciphertext slot and checks that the cipher can be set
 * up. decryptLinked then links a call site to a() once, through bootstrapHandle, bootstrap and the
 * CallSiteLinker cells, and invokes it. a() decrypts the slot with a DESKeySpec key and caches the
 * plaintext. INSTANCE is created last and shared.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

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
 * The handler has no instance fields, so the single INSTANCE can sit in many channel pipelines at
 * once.
 */
@ChannelHandler.Sharable
public class EncryptedStringDecoder extends ChannelOutboundHandlerAdapter {
    public static final EncryptedStringDecoder INSTANCE;
    public static final String DECRYPTED_TAG;
    private static int indexMask;
    private static int indexBase;
    private static String[] encrypted;
    private static String[] decrypted;
    private static int encryptedCount;
    private static long keySeed;
    /**
     * Reversing Integer.MIN_VALUE moves the sign bit to bit 0, giving 1, so the plaintext cache
     * has one slot.
     */
    private static int decryptedCount = Integer.reverse(Integer.MIN_VALUE);
    private static long tagKey;

    static {
        // This rotates 1024 right by 234 mod 32 = 10 bits: 1024 >>> 10 is 1 and 1024 << 22
        // overflows to 0, so the ciphertext table also has one slot.
        encryptedCount = 1024 >>> 234 | 1024 << -234;
        // Reversing 0 gives 0 and reversing -1 gives -1, so indexBase & indexMask at the
        // DECRYPTED_TAG line is index 0.
        indexBase = Integer.reverse(0);
        indexMask = Integer.reverse(-1);
        tagKey = Long.reverse(6111385245816267454L);
        // Both arrays must exist before loadEncrypted writes slot 0 and decryptLinked reads it, so
        // this order cannot change.
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        loadEncrypted();
        // Index 0 and tagKey go through the linked call site to a(), which fills decrypted[0] on
        // this first call.
        DECRYPTED_TAG = decryptLinked(indexBase & indexMask, tagKey);
        INSTANCE = new EncryptedStringDecoder();
    }

    private EncryptedStringDecoder() {
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, leaves unchanged without a throws
     * clause; the RuntimeException return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static void loadEncrypted() {
        try {
            keySeed = 9026496121911905044L;
            // The key is built and the cipher initialised here only to set up decryption; the
            // ciphertext placed in the table comes from the decoder call below.
            long k = keySeed ^ 0x1f6211d03871db33L;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory sf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // Spread the long big-endian over the 8 DES key bytes
            byte[] ke = new byte[8];
            ke[0] = (byte) (k >>> 56);
            // For i = 1 the long is shifted left 8 bits and then right 56, leaving its
            // second-highest byte; each later i takes the next byte down, giving big-endian order.
            for (int i = 1; i < 8; i++)
                ke[i] = (byte) (k << i * 8 >>> 56);

            c.init(Cipher.DECRYPT_MODE, sf.generateSecret(new DESKeySpec(ke)), new IvParameterSpec(new byte[8]));

            // The loop runs only for i = 0, so slot 0 is filled by EncodedStrings.decode.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encrypted[0] = EncodedStrings.decode(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 35, 68);
                        break;
                    case 1:
                        encrypted[0] = MoreEncodedStrings.decode(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 35, 65);
                        break;
                    case 2:
                        encrypted[0] = EncodedStrings.decodeAlt(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 35, 66);
                        break;
                    case 4:
                        encrypted[0] = EncodedStrings.decodeOther(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 35, 65);
                        break;
                }
            }
        } catch (Throwable x0) {
            // Checked crypto and lookup exceptions pass through unwrapped and escape from the
            // static initializer.
            throw rethrow(x0);
        }
    }

    private static String a(int time, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with two constants before the key bytes are taken from it.
        long k = key ^ 0x3eL;
        k ^= 0x1f6211d03871db33L;

        // On the first call for an index the string is decrypted and stored, and later calls
        // return the stored string. With one slot, any index other than 0 throws
        // ArrayIndexOutOfBoundsException.
        if (decrypted[time + 0] == null) {

            Cipher c;
            SecretKeyFactory sf;

            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                sf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception x) {
                throw new RuntimeException(DecoderTen.decode(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 67, 68));
            }

            byte[] ke = new byte[8];
            ke[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++)
                ke[i] = (byte) (k << i * 8 >>> 56);

            c.init(Cipher.DECRYPT_MODE, sf.generateSecret(new DESKeySpec(ke)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and read back as UTF-8.
            decrypted[time + 0] = new String(c.doFinal(Base64.getDecoder().decode(encrypted[time + 0])), StandardCharsets.UTF_8);
        }

        return decrypted[time + 0];
    }

    // Bootstrap: binds the call site to the static method "a" of this class
    private static Object bootstrap(MethodHandles.Lookup v, String name, MethodType tp) {
        try {
            // The handle is found from this class's static methods using the decoded descriptor.
            MethodHandle c = v.findStatic(EncryptedStringDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CipherStringsFour.decode(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 45, 69), EncryptedStringDecoder.class.getClassLoader()));
            // asType adapts the handle to the requested call-site type. If the types cannot be
            // adapted, WrongMethodTypeException is caught below and rethrown with the name and
            // type in its message.
            return new MutableCallSite(c.asType(tp));
        } catch (Exception s) {
            throw new RuntimeException(DecoderThree.decode(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 45, 70) + name + CipherStringsSix.decode(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 45, 66) + tp.toString(), s);
        }
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        // Only VarIntPacket is converted, and every other message passes through unchanged.
        if (msg instanceof VarIntPacket)
            msg = ((VarIntPacket) msg).asBuffer();

        // The superclass forwards the message and promise to the next outbound handler.
        super.write(ctx, msg, promise);
    }

    /**
     * Cell 0 holds the linked call site and cell 1 holds the bootstrap handle. Each cell keeps
     * either a value or the LinkageError from linking it, so a failed link is reported the same
     * way on every later call.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;
        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first stored result win, and the returned cell is the
            // winner, so racing threads all use the same link.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }
        Object get() {
            if (error != null)
                throw error;
            return value;
        }
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object value = boot.invokeWithArguments(args);
                if (!(value instanceof CallSite))
                    throw new ClassCastException();
                // args[2] is the requested MethodType, and the bootstrap's target must match it
                // exactly.
                if (!((CallSite) value).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return value;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle boot, Object... args) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters. Its result
                // is passed through an identity handle of type args[2], which casts or unboxes it.
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Object value = boot.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * If the cause is already a LinkageError it is reused. Otherwise the exception is mapped
         * to the matching LinkageError subclass, falling back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exc) {
            if (exc.getCause() instanceof LinkageError)
                return (LinkageError) exc.getCause();
            LinkageError err = new IncompatibleClassChangeError(exc.getMessage());
            if (exc instanceof IllegalAccessException)
                err = new IllegalAccessError(exc.getMessage());
            if (exc instanceof NoSuchMethodException)
                err = new NoSuchMethodError(exc.getMessage());
            if (exc instanceof NoSuchFieldException)
                err = new NoSuchFieldError(exc.getMessage());
            // The cause is kept, or the reflective exception itself when it has none.
            err.initCause(exc.getCause() != null ? exc.getCause() : exc);
            return err;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static String decryptLinked(int time, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                // The bootstrap is called with a fresh lookup, a name and the (int, long)String
                // type, and a link failure is cached instead of the site.
                linker = CallSiteLinker.keep(0,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), decryptType()), null);
            } catch (LinkageError err) {
                linker = CallSiteLinker.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the static types int, long and String to match decryptType, which
            // is why the result is cast to String.
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(time, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // This finds the static method with the Lookup, String, MethodType → Object
                // signature from bootstrapType.
                MethodHandle bootstrap = lookup.findStatic(EncryptedStringDecoder.class,
                        new String(new byte[]{}, StandardCharsets.UTF_8), bootstrapType());
                linker = CallSiteLinker.keep(1, bootstrap, null);
            } catch (ReflectiveOperationException exc) {
                LinkageError err = CallSiteLinker.failure(exc);
                linker = CallSiteLinker.keep(1, null, err);
            } catch (LinkageError err) {
                linker = CallSiteLinker.keep(1, null, err);
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class };
        Class<?> rt = Object.class;
        return MethodType.methodType(rt, args);
    }

    /**
     * This type matches a(int, long) returning String, which the call site must have.
     */
    private static MethodType decryptType() {
        Class<?>[] args = new Class<?>[]{ Integer.TYPE, Long.TYPE };
        Class<?> rt = String.class;
        return MethodType.methodType(rt, args);
    }
}
