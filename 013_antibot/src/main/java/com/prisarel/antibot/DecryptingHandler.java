/*
 * Netty inbound handler that replaces a ByteBufWrapper message with its wrapped buffer before
 * passing it on; the rest of the class computes CHANNEL_NAME at class load. initStrings fills the
 * encrypted table first, then linkedDecrypt links a call site through IndyLinkage and invokes it
 * with an id and a key. Method a DES-decrypts the Base64 entry at an id and caches the text per
 * id. Linkage outcomes are stored once in atomic cells, so later calls reuse them.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * One INSTANCE can sit in many pipelines because the handler keeps no instance state, only static
 * caches.
 */
@ChannelHandler.Sharable
public class DecryptingHandler extends ChannelInboundHandlerAdapter {

    /**
     * Both arrays use the same size expression, so any id valid in encryptedStrings also indexes
     * decryptedCache.
     */
    private static int cacheSize = Integer.reverse(Integer.MIN_VALUE);
    private static int stringCount = Integer.reverse(Integer.MIN_VALUE);
    private static long cipherKey;
    private static String[] decryptedCache = new String[cacheSize];
    private static String[] encryptedStrings = new String[stringCount];
    static {
        // Static initializers run in textual order, so the table is filled before the CHANNEL_NAME
        // initializer below reads it.
        initStrings();
    }

    /**
     * The id operand is ANDed with 0, so it is always 0; the bit-reversed key is forwarded
     * unchanged.
     */
    public static final String CHANNEL_NAME = linkedDecrypt(0 & ((-1 >>> 210) | (-1 << -210)), Long.reverse(-1969780844928966939L));

    private static final class IndyLinkage {
        private static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        private IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only the first outcome for an index, and the re-read returns the
         * winner, so racing threads share one result.
         */
        static IndyLinkage keep(int bsmIndex, Object value, LinkageError error) {
            cells.compareAndSet(bsmIndex, null, new IndyLinkage(value, error));
            return cells.get(bsmIndex);
        } 

        /**
         * A stored failure is rethrown on every access, so a failed linkage keeps failing the same
         * way.
         */
        Object get() {
            if (this.error != null) {
                throw error;
            }

            return value;
        }

        /**
         * args[2] must be the requested MethodType, and the result must be a CallSite whose target
         * has exactly that type; Errors propagate, other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) args[2];
                return MethodHandles.identity(type).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError: an existing LinkageError cause is returned,
         * the three specific exceptions get their Error counterparts, and anything else becomes
         * IncompatibleClassChangeError, with a cause attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError toThrow = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    toThrow = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    toThrow = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    toThrow = new NoSuchFieldError(e.getMessage());
                }
                toThrow.initCause(e.getCause() == null ? e : e.getCause());
                return toThrow;
            }
        }

        /**
         * The cast to T lets checked throwables escape undeclared, and the return type lets
         * callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    // Looked up by its name "a" from the bootstrap method.
    private static String a(int id, long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 0x44L ^ 0x1fedabdc57ec95b1L;
        final int id2 = id;
        // The decryption runs only on the first request for an id; later calls return the cached
        // string.
        if (decryptedCache[id2] == null) {

            Cipher cipher;
            SecretKeyFactory factory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ExceptionMessages.decrypt("", (byte) 30, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            // For i = 1, shifting left by 8 drops the top byte and >>> 56 keeps the next one, so
            // keyBytes holds the key split big-endian.
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (key << i * 8 >>> 56);
            DESKeySpec desKey = new DESKeySpec(keyBytes);
            SecretKey secretkey = factory.generateSecret(desKey);
            byte[] iv = new byte[8];
            cipher.init(Cipher.DECRYPT_MODE, secretkey, new IvParameterSpec(iv));
            decryptedCache[id2] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id2])), StandardCharsets.UTF_8);

        }
        return decryptedCache[id2];
    }

    /**
     * Finds static method a, adapts it with asType to the requested type and wraps it in a
     * MutableCallSite; a failure becomes a RuntimeException naming the name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(DecryptingHandler.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageCatalogN.decrypt("", (byte) 118, 69), DecryptingHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageCatalogO.decrypt("", (byte) 118, 67) + name + StringDecoder08.decryptMessage("", (byte) 118, 65) + type.toString(), e);
        }
    }
    /**
     * Any throwable, checked ones included, is rethrown through pass and aborts class
     * initialization.
     */
    private static void initStrings() {
        try {
            cipherKey = -6378287704878639773L;
            long key = cipherKey ^ 0x1fedabdc57ec95b1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (key << i * 8 >>> 56);
            DESKeySpec desKey = new DESKeySpec(keyBytes);
            SecretKey secretkey = factory.generateSecret(desKey);
            byte[] iv = new byte[8];
            cipher.init(Cipher.DECRYPT_MODE, secretkey, new IvParameterSpec(iv));
            int i = 1;
            int count = 0;
            // One pass: case 0 fills slot 0, ++count gives 1 and 1 ^ 1 gives 0, and i ^= 1 makes i
            // 0, so 0 < 0 ends the loop.
            while (count < i) {
                switch (count) {
                    case 0 -> encryptedStrings[0] = MessageCatalogM.decrypt("", (byte) 102, 65);
                    case 1 -> encryptedStrings[0] = DescriptorCatalog.decrypt("", (byte) 102, 68);
                    case 2 -> encryptedStrings[0] = StringDecoderEleven.decrypt("", (byte) 102, 66);
                    case 4 -> encryptedStrings[0] = StringDecoder08.decryptPayload("", (byte) 102, 67);
                }
                count = 1 ^ ++count;
                i ^= 1;
            }
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof ByteBufWrapper) {
            msg = ((ByteBufWrapper) msg).buffer;
        }
        super.channelRead(ctx, msg);
    }
    /**
     * Links cell 0 on first use by passing the handle from linkedHandle to site together with a
     * lookup and the (int,long)String type. The exact invoke then relies on site having checked
     * that type.
     */
    private static String linkedDecrypt(int id, long key) {
        IndyLinkage linked = IndyLinkage.cells.get(0);
        if (linked == null) {
            try {

                MethodType callType = MethodType.methodType(String.class, int.class, long.class);
                linked = IndyLinkage.keep(0, IndyLinkage.site(linkedHandle(), MethodHandles.lookup(), "", callType), null);
            } catch (LinkageError e) {
                linked = IndyLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }
    /**
     * Caches in cell 1 a static method with the bootstrap signature; a lookup failure is converted
     * and cached, so later calls rethrow it.
     */
    private static MethodHandle linkedHandle() {
        IndyLinkage linked = IndyLinkage.cells.get(1);
        if (linked == null) {
            try {
                Class[] args = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
                MethodType bootstrapType = MethodType.methodType(Object.class, args);
                MethodHandle linkage = MethodHandles.lookup().findStatic(DecryptingHandler.class, "", bootstrapType);
                linked = IndyLinkage.keep(1, linkage, null);
            } catch (ReflectiveOperationException e) {
                linked = IndyLinkage.keep(1, null, IndyLinkage.failure(e));
            } catch (LinkageError e) {
                linked = IndyLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }
    /**
     * Declared last, so all the static setup above has already run.
     */
    public static final DecryptingHandler INSTANCE = new DecryptingHandler();
}
