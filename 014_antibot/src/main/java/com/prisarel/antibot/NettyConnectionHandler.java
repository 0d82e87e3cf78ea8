/*
 * Handles the lifecycle of one connection for a BotCheckConnector. When the channel becomes active
 * it creates a ServerSession and installs a SignedPacketHandler built with the connector's public
 * key; when the channel goes inactive it clears the session and resets the connector. Read
 * timeouts and other I/O failures are logged as warnings only when Logger2.encryptedCount() is
 * true, and any other failure is always logged as an error. Every log text is built from strings
 * fetched through the invokeString methods: each links a MutableCallSite once, caches it in
 * CallSiteLinkage.cells, and reaches a(int, long), which decrypts an entry of encodedStrings and
 * caches it in decodedStrings.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.ReadTimeoutException;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nonnull;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Channel handler that ties the inherited session state to a single BotCheckConnector, which it
 * keeps for its whole life.
 */
public class NettyConnectionHandler extends AbstractChannelHandler {

    /**
     * Shared with the session handler, which receives the connector's public key, and reset when
     * the channel closes.
     */
    private final BotCheckConnector connectionContext;

    public NettyConnectionHandler(BotCheckConnector connectionContext) {
        this.connectionContext = connectionContext;
    }

    /**
     * The null check keeps a second activation from replacing a session that is already installed.
     * In that case options also keeps its existing ServerSession.
     */
    @Override
    public void channelActive(@Nonnull ChannelHandlerContext context) {
        if (session == null) {
            options = new ServerSession(context.channel());
            // options is set first, so the new ServerSession for this channel already exists when
            // the SignedPacketHandler is created with this handler as its owner.
            setSession(new SignedPacketHandler(connectionContext.getPublicKey(), this));
        }
    }

    @Override
    public void channelInactive(@Nonnull ChannelHandlerContext context) {
        // The session is cleared before the connector is reset, so no session handler is left
        // bound to connector state that is being discarded.
        setSession(null);
        connectionContext.reset();
    }

    @Override
    public void handleError(ChannelHandlerContext context, Throwable cause) {
        // Read once and used by both warning branches. The last branch ignores it, so unexpected
        // failures are logged whatever it returns.
        boolean verbose = Logger2.encryptedCount();
        // Checked before the general IOException branch, so a read timeout gets its own short
        // message with no details about the cause.
        if (cause instanceof ReadTimeoutException) {
            if (verbose) {
                Logger2.warn(invokeString0(intKeyB, longKeyG), new Object[intKeyI]);
            }
        } else if (cause instanceof IOException) {
            if (verbose) {
                // The warning joins decrypted fragments with the cause's simple class name, its
                // message and the class name of the current session. The argument array's length
                // comes from a static field.
                Logger2.warn(invokeString5(intKeyT, longKeyU ^ longKeyV) + cause.getClass().getSimpleName() + invokeString6(intKeyW & intKeyX, longKeyY) + cause.getMessage() + invokeString7(negativeFlagKey, longKeyAa ^ longKeyAb)
                        + getSession().getClass().getName() + invokeString8(intKeyAc, longKeyAd ^ longKeyAe), new Object[intKeyAf]);
            }
        } else {
            // The cause is passed to Logger2.error as well as joined into the text, so the error
            // log carries the throwable itself and not only its message.
            Logger2.error(invokeString1(fallbackTimeoutKey, longKeyK) + cause.getClass().getSimpleName() + invokeString2(intKeyL, longKeyM ^ longKeyN) + cause.getMessage() + invokeString3(intKeyO, longKeyP)
                    + getSession().getClass().getName() + invokeString4(intKeyQ, longKeyR), cause, new Object[intKeyS]);
        }
    }

    /**
     * Returns the connector given to the constructor; the field is final, so the result never
     * changes.
     */
    public BotCheckConnector getConnection() {
        return connectionContext;
    }
    /**
     * Cache of decrypted texts, filled one index at a time by a(int, long). It is sized by
     * decodedStringCount in the static block.
     */
    private static String[] decodedStrings;
    private static int decodedStringCount;
    /**
     * Base64 ciphertext for each index, written by initStrings. It must be allocated before
     * initStrings runs.
     */
    private static String[] encodedStrings;
    private static int encodedStringCount;
    /**
     * Written by initStrings before its key is derived. It is XORed with the same constant that
     * a(int, long) mixes into its key.
     */
    private static long longKeyE;
    /**
     * Its initializer comes before the static block in text order, so its value is already set
     * when that block runs.
     */
    private static long longKeyG = Long.reverse(-7132522545877532713L);

    // Fills the encoded string table; the entries are decrypted lazily by a(int, long).
    private static void initStrings() {
        Cipher cipher;
        SecretKeyFactory keyFactory;
        byte[] keyBytes;
        try {
            // keyLong is longKeyE XORed with 0x731e5cc71c887abc, the same final term a(int, long)
            // applies to its own key.
            longKeyE = -1442135793055555378L;
            long keyLong = longKeyE ^ 0x731e5cc71c887abcL;
            String transformParam = "";
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            // The eight key bytes are keyLong in big-endian order. Byte i is the long shifted left
            // by 8*i, then its top byte is taken. For example, 0x0102030405060708 gives bytes 1 to
            // 8.
            keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyLong >>> 56);
            int byteIndex = 1;
            while (byteIndex < 8) {
                keyBytes[byteIndex] = (byte) (keyLong << byteIndex * 8 >>> 56);
                ++byteIndex;
            }
            // Mode 2 is Cipher.DECRYPT_MODE. DESKeySpec uses the first eight bytes of keyBytes as
            // the DES key.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With variant at 1 the loop body runs once, for i = 0, so case 0 fills entries 0 to
            // 8, which matches the table length of 9.
            int variant = 1;
            int i = 0;
            while (i < variant) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = StringDecoder.decodeDelta(transformParam, (byte) 100, 68);
                        encodedStrings[1] = StringDecoderL.decodeGamma(transformParam, (byte) 100, 67);
                        encodedStrings[2] = ResourceKeyTable.decodeEpsilon(transformParam, (byte) 100, 69);
                        encodedStrings[3] = StringDecoder3.decodeDelta(transformParam, (byte) 100, 68);
                        encodedStrings[4] = StringDecoder03.decodeBeta(transformParam, (byte) 100, 66);
                        encodedStrings[5] = Descriptor.decodeGamma(transformParam, (byte) 100, 67);
                        encodedStrings[6] = ErrorMessages.decodeZeta(transformParam, (byte) 100, 70);
                        encodedStrings[7] = StringDecoder14.decodeGamma(transformParam, (byte) 100, 67);
                        encodedStrings[8] = StringDecoder21.decodeGamma(transformParam, (byte) 100, 67);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoder05.decodeGamma(transformParam, (byte) 100, 67);
                        encodedStrings[1] = CipherMessages.decodeEpsilon(transformParam, (byte) 100, 69);
                        encodedStrings[2] = StringDecoder3.decodeZeta(transformParam, (byte) 100, 70);
                        encodedStrings[3] = Descriptor.decodeZeta(transformParam, (byte) 100, 70);
                        encodedStrings[4] = StringDecoder14.decodeBeta(transformParam, (byte) 100, 66);
                        encodedStrings[5] = ByteStringTool.decodeAlpha(transformParam, (byte) 100, 65);
                        encodedStrings[6] = CipherMessages.decodeEpsilon(transformParam, (byte) 100, 69);
                        encodedStrings[7] = StringDecoderJ.decodeGamma(transformParam, (byte) 100, 67);
                        encodedStrings[8] = StringDecoder01.decodeGamma(transformParam, (byte) 100, 67);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoder7.decodeEpsilon(transformParam, (byte) 100, 69);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = MessageCodec.decodeZeta(transformParam, (byte) 100, 70);
                    }
                }
                ++i;
            }
        }
        catch (Throwable thrown) {
            // Passes any throwable on unchanged. Because this runs from the static initializer, an
            // exception surfaces to callers as ExceptionInInitializerError.
            throw NettyConnectionHandler.rethrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; looked up by the name "a" in bootstrap().
    private static String a(final int index, final long longKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The two middle literals differ only in their low byte, so they cancel to 0x77. k is
        // therefore longKey ^ 0x77 ^ 0x731e5cc71c887abc.
        long k = longKey ^ (0x886dcc98cc41e25eL ^ 0x886dcc98cc41e229L) ^ 0x731e5cc71c887abcL;
        // Only the first request for an index decrypts. Later requests return the cached text, and
        // the longKey passed in has no effect on them.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to create the cipher or key factory is wrapped in an unchecked
                // exception, so callers see a RuntimeException rather than a checked one.
                throw new RuntimeException(CipherFailureMessages.decodeEpsilon("", (byte) 116, 69));
            }
            // Same big-endian byte split as in initStrings, but applied to k, so the key depends
            // on the caller's longKey.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            int byteIndex = 1;
            while (byteIndex < 8) {
                keyBytes[byteIndex] = (byte) (k << byteIndex * 8 >>> 56);
                ++byteIndex;
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, DES-decrypted and read as UTF-8. A bad key or bad
            // padding throws out of the method before anything is cached.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class. asType adapts that
     * method to the type the call site requests, and the type must match what CallSiteLinkage.site
     * checks.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String methodName, MethodType methodType) {
        try {
            return new MutableCallSite(caller.findStatic(NettyConnectionHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessages.decodeEpsilon("", (byte) 59, 69), NettyConnectionHandler.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // Wraps any lookup or adaptation failure in a RuntimeException whose message ends with
            // the requested method name and type.
            throw new RuntimeException(BootstrapMessages.decodeZeta("", (byte) 59, 70) + methodName + LinkageMessages.decodeAlpha("", (byte) 59, 65) + methodType.toString(), e);
        }
    }

    /**
     * The unchecked cast to T lets checked throwables escape without a throws clause. The return
     * type only lets callers write throw rethrow(x); the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // The form x >>> n | x << ~n + 1 rotates x right by n mod 32, because ~n + 1 equals -n.
        // Here 87 mod 32 is 23, and 75497472 (0x4800000) rotated right 23 bits is 9.
        NettyConnectionHandler.decodedStringCount = (75497472 >>> 87 | 75497472 << ~87 + 1) & ~0;
        // 104 mod 32 is 8, and 2304 (0x900) rotated right 8 bits is 9, so both tables have the
        // same length.
        NettyConnectionHandler.encodedStringCount = 2304 >>> 104 | 2304 << ~104 + 1;
        NettyConnectionHandler.decodedStrings = new String[decodedStringCount];
        NettyConnectionHandler.encodedStrings = new String[encodedStringCount];
        NettyConnectionHandler.fallbackTimeoutKey = 65536 >>> 80 | 65536 << ~80 + 1;
        NettyConnectionHandler.intKeyL = (2 >>> 224 | 2 << -224) & ~0;
        NettyConnectionHandler.longKeyK = Long.reverse(-7132522545877532713L);
        NettyConnectionHandler.longKeyN = Long.reverse(-1297036692682702848L);
        NettyConnectionHandler.longKeyM = Long.reverse(8287802578239045591L);
        NettyConnectionHandler.intKeyO = Integer.reverse(-1073741824);
        NettyConnectionHandler.longKeyP = Long.reverse(-7132522545877532713L);
        NettyConnectionHandler.intKeyQ = Integer.reverse(536870912);
        NettyConnectionHandler.longKeyR = Long.reverse(-7132522545877532713L);
        NettyConnectionHandler.intKeyS = Integer.reverse(0);
        NettyConnectionHandler.intKeyT = (81920 >>> 174 | 81920 << ~174 + 1) & ~0;
        NettyConnectionHandler.longKeyV = Long.reverse(-1297036692682702848L);
        NettyConnectionHandler.longKeyU = Long.reverse(8287802578239045591L);
        NettyConnectionHandler.intKeyW = (384 >>> 134 | 384 << ~134 + 1) & ~0;
        NettyConnectionHandler.intKeyX = Integer.reverse(-1);
        NettyConnectionHandler.longKeyY = Long.reverse(-7132522545877532713L);
        NettyConnectionHandler.negativeFlagKey = Integer.reverse(-536870912);
        NettyConnectionHandler.longKeyAb = Long.reverse(-1297036692682702848L);
        NettyConnectionHandler.longKeyAa = Long.reverse(8287802578239045591L);
        NettyConnectionHandler.intKeyAc = 262144 >>> 239 | 262144 << -239;
        NettyConnectionHandler.longKeyAe = Long.reverse(-1297036692682702848L);
        NettyConnectionHandler.longKeyAd = Long.reverse(8287802578239045591L);
        NettyConnectionHandler.intKeyAf = Integer.reverse(0);
        // Must stay last: it writes into encodedStrings, which is allocated above, and it would
        // fail with a null array if moved earlier.
        initStrings();
    }

    /**
     * These two initializers run after the static block in text order. That is harmless only
     * because the block never reads intKeyB or intKeyI.
     */
    private static int intKeyB = (0 >>> 202 | 0 << -202) & ~0;
    private static int intKeyI = 0 >>> 35 | 0 << -35;
    /**
     * The fields below have no initializers, so the values the static block gave them are kept.
     * Adding an initializer here, even one of zero, would overwrite those values.
     */
    private static long longKeyAb;
    private static int intKeyAf;
    private static int intKeyS;
    private static int negativeFlagKey;
    private static int intKeyT;
    private static int intKeyW;
    private static long longKeyAd;
    private static int fallbackTimeoutKey;
    private static int intKeyAc;
    private static long longKeyR;
    private static long longKeyY;
    private static long longKeyAa;
    private static int intKeyL;
    private static long longKeyM;
    private static long longKeyN;
    private static int intKeyO;
    private static long longKeyP;
    private static int intKeyQ;
    private static long longKeyU;
    private static long longKeyV;
    private static long longKeyAe;
    private static long longKeyK;
    private static int intKeyX;

    /**
     * Describes (Lookup, String, MethodType) returning Object, which matches the signature of
     * bootstrap(). bootstrapHandle uses it to find a handle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] paramTypes = new Class<?>[3];
        paramTypes[0] = MethodHandles.Lookup.class;
        paramTypes[1] = String.class;
        paramTypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, paramTypes);
    }

    /**
     * Cell 0 holds this method's call site. The first call links it through bootstrapHandle with
     * the type (int, long) returning String; later calls reuse the stored cell.
     */
    private static String invokeString0(int linkageIndex, long sequence) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                // A linkage failure is stored in the cell as well, so every later call rethrows
                // the same error and never tries to link again.
                linkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the cast to String and the int and long arguments to match the
            // site type exactly, or it throws WrongMethodTypeException.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkageIndex, sequence);
        } catch (Throwable throwable) {
            // Rethrows whatever the target threw unchanged, including checked exceptions from
            // a(int, long).
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the handle to bootstrap() that all ten string sites share, so the reflective
     * lookup happens only once.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(NettyConnectionHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A reflective failure is converted into the matching LinkageError before it is
                // stored, so CallSiteLinkage.get() can rethrow it as an unchecked error.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError err) {
                linkage = CallSiteLinkage.keep(1, null, err);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The call-site type (int, long) returning String. It is the same for every invokeString
     * method and must equal the target's type in site().
     */
    private static MethodType stringSiteType() {
        Class<?>[] paramTypes = new Class<?>[2];
        paramTypes[0] = int.class;
        paramTypes[1] = long.class;
        return MethodType.methodType(String.class, paramTypes);
    }

    /**
     * Same pattern as invokeString0, but it uses cell 2; invokeString2 to invokeString8 continue
     * with cells 3 to 9. Each method must keep its own cell.
     */
    private static String invokeString1(int linkageIndex, long sequence) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkageIndex, sequence);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String invokeString2(int linkageIndex, long sequence) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkageIndex, sequence);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String invokeString3(int linkageIndex, long sequence) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkageIndex, sequence);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String invokeString4(int linkageIndex, long sequence) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkageIndex, sequence);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String invokeString5(int linkageIndex, long sequence) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkageIndex, sequence);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String invokeString6(int linkageIndex, long sequence) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkageIndex, sequence);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String invokeString7(int linkageIndex, long sequence) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkageIndex, sequence);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String invokeString8(int linkageIndex, long sequence) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(linkageIndex, sequence);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Write-once slots for linked call sites and handles, each holding either a value or the
     * LinkageError that stopped it from being made.
     */
    private static final class CallSiteLinkage {
        /**
         * There are ten cells: cell 0 and cells 2 to 9 for the string sites, and cell 1 for the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int linkageIndex, Object value, LinkageError linkageError) {
            // Only the first writer wins. If two threads both see cell 3 empty, both build a site,
            // but only one compareAndSet succeeds, and get() returns that winner to both threads.
            cells.compareAndSet(linkageIndex, null, new CallSiteLinkage(value, linkageError));
            return cells.get(linkageIndex);
        }

        /**
         * Throws the stored error on every call, so a failed link fails the same way each time
         * instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals arguments[2], the checks the JVM makes when linking an
         * invokedynamic call.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Runs a bootstrap and converts its result to the class in arguments[2] through an
         * identity handle, so a result of the wrong type fails with a ClassCastException wrapped
         * in a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, and the first must be a Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError the JVM would raise for it. A cause that
         * is already a LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it by
            // exception type. For example, a NoSuchMethodException becomes a NoSuchMethodError.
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
            // The cause is the original exception's own cause, or the exception itself when it has
            // none, so the root problem stays in the stack trace.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow(); the caller's throw statement is never
         * reached.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
