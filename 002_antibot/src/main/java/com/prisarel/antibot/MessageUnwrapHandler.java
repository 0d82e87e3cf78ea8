/*
 * Unwraps ReferenceCountedBuffer messages in a shareable Netty inbound handler and passes every
 * message on to the next handler. Static initialisation first allocates two string tables.
 * initStrings then fills the table of Base64 entries, and DECODED_TAG is resolved through a call
 * site that is linked at run time. That call site is built by bootstrapStatic and targets a(int,
 * long), which decrypts one entry with a key derived from its long argument and caches the plain
 * text. LinkageCell stores the bootstrap handle and the call site in two slots, so each is linked
 * at most once and a linkage failure is replayed on later calls.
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
 * Sharable allows the single INSTANCE to sit in many pipelines at once; channelRead touches no
 * fields, so the handler keeps no per-channel state.
 */
@ChannelHandler.Sharable
public class MessageUnwrapHandler extends ChannelInboundHandlerAdapter {

    /**
     * This is set once during static initialisation, and any failure while decrypting it makes
     * class initialisation fail.
     */
    public static final String DECODED_TAG;

    /**
     * This is created last, after both string tables are filled and DECODED_TAG is set.
     */
    public static final MessageUnwrapHandler INSTANCE;

    /**
     * Holds Base64 ciphertext by index; a() reads the entry at the same index.
     */
    private static String[] decodedStrings;

    /**
     * Caches plain text by index, where null means the entry has not been decrypted yet.
     */
    private static String[] decryptedStrings;

    static {
        // Both arrays must exist before initStrings writes entries and before resolveSite decrypts
        // them. The size expression is a rotation: 56 masks to 24 and -56 masks to 8.
        decryptedStrings = new String[0x1000000 >>> 56 | 0x1000000 << ~56 + 1];
        decodedStrings = new String[(0x20000000 >>> 61 | 0x20000000 << ~61 + 1) & ~0];
        initStrings();
        // Reversing zero gives zero, and ANDing with zero keeps zero, so entry 0 is read. The long
        // is bit-reversed before it is passed as the key argument.
        DECODED_TAG = resolveSite(Integer.reverse(0) & Integer.reverse(-1), Long.reverse(-7150252720816188189L));
        INSTANCE = new MessageUnwrapHandler();
    }

    // Decrypts and caches the entry at the given index; the call site bootstrap looks this method up by name
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key argument is XORed with two constants; initStrings uses the same second constant
        // when it derives its key.
        long derivedKey = key ^ 85L ^ 0x1cdf6d939d46addeL;
        // Only the first call for an index decrypts; later calls return the cached string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes an unchecked exception,
                // which fails the class initialisation of any caller.
                throw new RuntimeException(CipherErrorText.decode("", (byte) 78, 67));
            }
            // The key bytes are taken big-endian. Byte 0 is the top eight bits, and for byte i the
            // value is shifted left by i*8 and then unsigned right by 56; for example, i = 1
            // yields bits 55 to 48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(derivedKey >>> 56));
            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
            }
            // Mode constant 2 is Cipher.DECRYPT_MODE, and the IV is a fixed eight-byte array.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted and read as UTF-8. Padding or
            // block-size errors propagate as the declared checked exceptions.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static void initStrings() {
        try {
            long keyMaterial = -4095779094920387732L ^ 0x1cdf6d939d46addeL;

            Cipher cipher;
            SecretKeyFactory factory;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(keyMaterial >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(keyMaterial << i * 8 >>> 56));
            }

            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        decodedStrings[0] = PrimaryEntryText.decode("", (byte) 83, 66);
                        break;
                    case 1:
                        decodedStrings[0] = AlternateEntryText.decode("", (byte) 83, 68);
                        break;
                    case 2:
                        decodedStrings[0] = SecondaryEntryText.decode("", (byte) 83, 68);
                        break;
                    case 4:
                        decodedStrings[0] = FallbackEntryText.decode("", (byte) 83, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable, checked or not, leaves unchanged through rethrow; the throw keyword
            // only tells the compiler this path ends.
            throw rethrow(thrown);
        }
    }

    /**
     * A ReferenceCountedBuffer is replaced by its buffer field, and every other message passes
     * through as it is; super.channelRead forwards the message to the next inbound handler.
     */
    @Override
    public void channelRead(ChannelHandlerContext context, Object msg) {
        if (msg instanceof ReferenceCountedBuffer) {
            msg = ((ReferenceCountedBuffer) msg).buffer;
        }

        super.channelRead(context, msg);
    }

    /**
     * Matches the bootstrap shape (Lookup, String, MethodType). It finds a static method of this
     * class by a name built from a one-byte array, with the type parsed from a descriptor string,
     * adapts that method to the requested type, and wraps it in a MutableCallSite.
     */
    private static Object bootstrapStatic(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(MessageUnwrapHandler.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 82, 67), MessageUnwrapHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message includes the requested name and type to help diagnose a failed
            // link.
            throw new RuntimeException(BootstrapErrorText.decode("", (byte) 82, 68) + name + BootstrapErrorSeparatorText.decode("", (byte) 82, 69) + type.toString(), e);
        }
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is thrown as it is; the RuntimeException
        // return type lets callers write throw rethrow(x).
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use by invoking the bootstrap handle with a lookup, a name and the
     * (int, long)String type. A LinkageError is stored in the cell, so every later call throws the
     * same error again.
     */
    private static String resolveSite(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(resolveHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the call's static type to be exactly (int, long)String. The int
            // and long arguments and the String cast supply that type; any other combination
            // throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap handle into cell 1; reflective failures are converted into a
     * LinkageError by failure() and cached in the same way.
     */
    private static MethodHandle resolveHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(MessageUnwrapHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Describes the (Lookup, String, MethodType)Object shape that bootstrapStatic has.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Describes a(int, long) returning String, the type that the linked call site must have.
     */
    private static MethodType decryptType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    // Lazily linked call site or method handle, remembering a linkage failure once it happened
    private static final class LinkageCell {
        /**
         * Slot 0 holds the call site and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets the first writer win; a losing thread reads back the
            // stored cell, so all callers share one value or one error.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * The result must be a CallSite whose target type equals arguments[2], the requested
         * MethodType. Errors pass through, and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // This requires at least two parameters with a Lookup first; the identity handle
                // for class arguments[2] casts the bootstrap result to that class.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a cause that is already a LinkageError as it is; otherwise it maps the exception
         * kind to the matching error. Later checks override earlier ones, and
         * IncompatibleClassChangeError is the default.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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

                // The cause is set to the original cause when there is one, or else to the
                // exception itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
