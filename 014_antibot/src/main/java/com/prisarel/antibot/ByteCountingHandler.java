/*
 * Counts the bytes of each message passing through a Netty pipeline and reports them to a
 * CounterReporter before forwarding the message unchanged. Inbound reads go to addPrimary and
 * outbound writes to addSecondary. When the class loads, a static block fills a small table of
 * Base64 text. It then resolves a method-handle call site, caches it in LinkageCell, and invokes
 * it once to produce the label constant.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Marked sharable so one instance can sit in many pipelines. The only instance field is the
 * listener, so every channel's counts reach the same reporter.
 */
@ChannelHandler.Sharable
public class ByteCountingHandler extends ChannelDuplexHandler {

    private final CounterReporter listener;

    @Override
    public void write(ChannelHandlerContext context, Object message, ChannelPromise promise) throws Exception {
        // The size is taken before forwarding, so it reflects the message as this handler received
        // it, before later handlers or the transport touch it.
        listener.addSecondary(countBytes(message));
        super.write(context, message, promise);
    }

    /**
     * Plaintext per index, filled lazily by a; a null slot means not yet computed.
     */
    private static String[] cache;
    /**
     * Base64 ciphertext per index, written by initStrings.
     */
    private static String[] encoded;
    private static int keyMask;
    private static long seed;
    private static long siteKey;
    /**
     * Reversing MIN_VALUE, which has only the top bit set, yields 1, so the cache has one slot.
     */
    private static int cacheSize = Integer.reverse(Integer.MIN_VALUE);
    private static int encodedCount;
    private static int siteIndexBase;

    static {
        // Only the low five bits of an int shift distance count. 166 becomes 6, so 64>>>6 is 1;
        // -166 becomes 26, and 64<<26 overflows to 0. encodedCount is therefore 1.
        encodedCount = 64 >>> 166 | 64 << -166;
        siteIndexBase = Integer.reverse(0);
        // 153 becomes 25, giving 127, and -153 becomes 7, giving -128; their OR is -1 and &~0
        // keeps it. keyMask is all ones, so siteIndexBase & keyMask stays 0.
        keyMask = (-1 >>> 153 | -1 << ~153 + 1) & ~0;
        siteKey = Long.reverse(-882372904003676315L);
        // Both arrays must exist before initStrings writes encoded and before decryptSite reaches
        // a, which reads both. label is assigned last because everything it depends on is set up
        // above.
        cache = new String[cacheSize];
        encoded = new String[encodedCount];
        initStrings();
        label = decryptSite(siteIndexBase & keyMask, siteKey);
    }

    /**
     * ByteBuf-based messages count readable bytes, not capacity; FileRegion counts its full
     * length. Any other message type counts as 0 instead of failing.
     */
    private long countBytes(Object message) {
        if (message instanceof ByteBuf) {
            return ((ByteBuf) message).readableBytes();
        }
        if (message instanceof ByteBufHolder) {
            return ((ByteBufHolder) message).content().readableBytes();
        }
        if (message instanceof FileRegion) {
            return ((FileRegion) message).count();
        }
        return 0;
    }

    public ByteCountingHandler(CounterReporter listener) {
        this.listener = listener;
    }

    // Looked up by name ("a") from the call-site bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derived = key ^ 0x13L ^ 0x120e98f260bde997L;
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder15.decode("", (byte) 26, 70));
            }
            // Splits derived into eight big-endian bytes. Shifting left by i*8 and then
            // unsigned-right by 56 isolates byte i, so 0x0102030405060708 gives 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derived >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derived << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it, reads the result as UTF-8 and keeps it
            // for later calls.
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }

    /**
     * Finds the static method a and adapts it with asType to the type requested, then wraps it in
     * a MutableCallSite. Lookup failures become a RuntimeException that names the requested name
     * and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType actualType) {
        try {
            return new MutableCallSite(lookup.findStatic(ByteCountingHandler.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder9.decode("", (byte) 87, 70), ByteCountingHandler.class.getClassLoader())).asType(actualType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder21.decode("", (byte) 87, 68) + name + MessageCodec.decode("", (byte) 87, 66) + actualType.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            seed = -6419187978929404964L;
            long derived = seed ^ 0x120e98f260bde997L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derived >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derived << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // steps is 1, so only step 0 runs and fills encoded[0].
            for (int step = 0, steps = 1; step < steps; step++) {
                switch(step){
                    case 0:{
                        encoded[0] = StringDecoder104.decode("", (byte) 110, 67);
                    }
                        break;
                    case 1:{
                        encoded[0] = StringDecoder09.decode("", (byte) 110, 66);
                    }
                        break;
                    case 2:{
                        encoded[0] = StringDecoder102.decode("", (byte) 110, 65);
                    }
                        break;
                    case 4:{
                        encoded[0] = ResourceKeyTable.decode("", (byte) 110, 70);
                    }
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, escapes unwrapped and aborts class initialization.
            throw rethrow(thrown);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext channelhandlercontext, Object object) throws Exception {
        // Inbound bytes are counted before the message moves to the next handler.
        listener.addPrimary(countBytes(object));
        super.channelRead(channelhandlercontext, object);
    }

    /**
     * Because the cast to T is erased, the original throwable is thrown as is, even if checked.
     * The RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Holds either a resolved value or the error from resolving it: slot 0 for the call site, slot
     * 1 for the bootstrap handle.
     */
    private static final class LinkageCell {

        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);

        final Object value;

        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first result stored, so racing threads all read back the
            // same cell.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is rethrown on every call, so a failed resolution fails the same way each
         * time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals args[2]. Errors pass through; anything else becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two parameters with Lookup first. identity on the class in
                // args[2] casts the bootstrap result to that type.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Reuses a LinkageError cause if present; otherwise maps the exception type to the
         * matching error, defaulting to IncompatibleClassChangeError. The innermost available
         * cause is attached.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                converted = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(cause.getMessage());
            }
            converted.initCause(cause.getCause() == null ? cause : cause.getCause());
            return converted;
        }

        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }

    /**
     * Resolves slot 0 once, then calls its target with the index and key. invokeExact needs the
     * exact (int,long)String type, which site has already checked against decryptType.
     */
    private static String decryptSite(int siteIndex, long cryptoKey) {
        LinkageCell cached = LinkageCell.cells.get(0);
        if (cached == null) {
            try {
                cached = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cached = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(siteIndex, cryptoKey);
        } catch (Throwable problem) {
            throw LinkageCell.pass(problem);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell cached = LinkageCell.cells.get(1);
        if (cached == null) {
            try {
                // Reflective lookup failures are converted to LinkageErrors so that get rethrows
                // them consistently.
                cached = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ByteCountingHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cached = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cached = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        // Matches bootstrap's signature (Lookup, String, MethodType) returning Object.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Assigned exactly once, in the static block, from decryptSite with index 0 and siteKey.
     */
    public static final String label;
}
