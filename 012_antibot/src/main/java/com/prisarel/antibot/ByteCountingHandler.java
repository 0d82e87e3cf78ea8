/*
 * Counts inbound traffic per Session: channelRead adds each message's byte size to the session
 * totals, bumps a message counter and passes the message on unchanged. Class initialisation also
 * sets label. initStrings stores the Base64 cipher text in slot 0, then resolveLabel builds a call
 * site through the bootstrap method held in resolveHandle and calls it with (0, decryptKey). The
 * call site is linked by _bootstrap to a, which DES-decrypts the text once and caches it. Both the
 * call site and the bootstrap handle, or the error from building them, are memoised in
 * CallSiteCell.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.FileRegion;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ByteCountingHandler extends ChannelInboundHandlerAdapter {

    /**
     * Integer.reverse moves bit 31 to bit 0, so this is 1, the length of encryptedStrings;
     * cacheSize below comes out the same way.
     */
    private static int cellCount = Integer.reverse(Integer.MIN_VALUE);
    private final Session stats;

    private static long decryptKey = Long.reverse(-6227584098264476631L);
    private static String[] encryptedStrings;
    /**
     * Evaluates to 0, the only slot in both string arrays.
     */
    private static int siteIndex = Integer.reverse(0);
    private static long encodedKey;
    private static int cacheSize = Integer.reverse(Integer.MIN_VALUE);
    private static String[] decryptedStrings;
    public static final String label;

    static {
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[cellCount];
        initStrings();
        // Has to run after initStrings, because a reads encryptedStrings[0] when the label is
        // resolved.
        label = resolveLabel(siteIndex, decryptKey);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The size is taken before the message goes downstream, so a later handler that reads or
        // releases the buffer cannot change what is counted.
        stats.getTimings().accumulateAndGet(sizeOf(msg), Long::sum);
        stats.getCounter().incrementAndGet();
        super.channelRead(ctx, msg);
    }

    // Decrypts the string at the given index once and caches it; resolved by name from _bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key passed in goes through two XORs before use, so callers pass the encoded key, not
        // the DES key bytes themselves.
        key ^= 0x4B;
        key ^= 0x624d22678187e486L;
        // Each slot is decrypted only on the first call; later calls return the cached string
        // without touching the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory desKeyFact;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                desKeyFact = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherF.decode("", (byte) 29, 66));
            }
            // Splits the long into eight bytes, most significant first; for example
            // 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}, since shifting left by 8*i and
            // then right by 56 leaves byte i.
            byte[] desKeyData = new byte[8];
            desKeyData[0] = (byte)(key >>> (7 * 8));
            for (int i = 1; i < 8; i++) {
                final long value = key << i * 8 >>> (7 * 8);
                desKeyData[i] = (byte)value;
            }
            DESKeySpec desKeySpec = new DESKeySpec(desKeyData);
            SecretKey desKey = desKeyFact.generateSecret(desKeySpec);
            // The IV is eight zero bytes, which matches the DES block size.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, desKey, iv);
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initStrings() {
        try {
            encodedKey = -7770740707048502818L;
            // Produces the key bytes in the same way as a, but here the encoded key is XORed only
            // once.
            long key = encodedKey ^ 0x624d22678187e486L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory desKeyFact = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] desKeyData = new byte[8];

            desKeyData[0] = (byte) (key >>> (7 * 8));
            for (int i = 1; i < 8; i++) {
                final long value = key << i * 8 >>> (7 * 8);
                desKeyData[i] = (byte) value;
            }
            DESKeySpec desKeySpec = new DESKeySpec(desKeyData);
            SecretKey desKey = desKeyFact.generateSecret(desKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, desKey, iv);

            // The loop runs once, with i = 0, so only case 0 assigns slot 0.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = ButtonTextDecoder.decode("", (byte) 18, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = MethodDescriptorDecoder.decode("", (byte) 18, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringCipherL.decode("", (byte) 18, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = ButtonTextDecoder.decode("", (byte) 18, 65);
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable without wrapping it. During static initialisation
            // the JVM still wraps anything that is not an Error in ExceptionInInitializerError.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns readable bytes for buffers and buffer holders, the transfer count for file regions,
     * and 0 for any other message type, so those are counted as messages but add no bytes.
     */
    private long sizeOf(Object packet) {
        if (packet instanceof ByteBuf) {
            return ((ByteBuf) packet).readableBytes();
        } else if (packet instanceof ByteBufHolder) {
            return ((ByteBufHolder) packet).content().readableBytes();
        } else if (packet instanceof FileRegion) {
            return ((FileRegion) packet).count();
        }
        return 0;
    }

    // Links the call site to the static method named "a"
    private static Object _bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the type the caller requested; if it cannot be
            // adapted, that failure lands in the catch below.
            return new MutableCallSite(lookup.findStatic(ByteCountingHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecryptErrorHelper.decode("", (byte) 116, 69), ByteCountingHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message includes the requested name and type, so a linkage failure shows which
            // call site was being built.
            throw new RuntimeException(MessageCipher.decode("", (byte) 116, 68) + name + StringCipherH.decode("", (byte) 116, 67) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String resolveLabel(int index, long key) {
        // Slot 0 holds the linked call site, so the bootstrap runs at most once and later calls
        // reuse its target.
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(resolveHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // The linkage error is cached, so every later call rethrows the same error instead
                // of retrying the bootstrap.
                cell = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String signature; the site method has already
            // checked that the target's type equals decryptType.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            // Rethrows whatever the decrypting target throws, checked exceptions included, without
            // wrapping it.
            throw CallSiteCell.pass(error);
        }
    }

    private static MethodHandle resolveHandle() {
        // Slot 1 caches the bootstrap method handle, or the error from looking it up.
        CallSiteCell cell = CallSiteCell.cells.get(1);

        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ByteCountingHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError so they can
                // be cached and rethrown like any other linkage failure.
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError e2) {
                cell = CallSiteCell.keep(1, null, e2);
            }
        }

        return(MethodHandle) cell.get();
    }

    /**
     * (Lookup, String, MethodType)Object is the signature _bootstrap declares.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        return MethodType.methodType(Object.class, params);
    }

    /**
     * (int, long)String is the signature of a and of the call site resolveLabel invokes.
     */
    private static MethodType decryptType() {
        Class<?>[] params = new Class<?>[2];
        params[0] = int.class;
        params[1] = long.class;
        return MethodType.methodType(String.class, params);
    }

    /**
     * Holds either a computed value or the LinkageError raised while computing it; get returns the
     * first or throws the second.
     */
    private static final class CallSiteCell {

        /**
         * Two slots: 0 for the linked call site and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty slot, so when threads race the first stored cell
         * wins and every caller gets that same cell back.
         */
        static CallSiteCell keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallSiteCell(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The args are passed to the bootstrap unchanged, so args[2] must be the MethodType the
         * call site's target is expected to have.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Rejects bootstrap handles with fewer than two parameters or whose first parameter is not
         * Lookup, then passes the result through an identity handle for the class in args[2],
         * which checks it against that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Picks the LinkageError subtype matching the reflective exception; one that is none of
         * the three listed types becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The cause chain keeps the underlying cause when there is one, and otherwise the
            // reflective exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
