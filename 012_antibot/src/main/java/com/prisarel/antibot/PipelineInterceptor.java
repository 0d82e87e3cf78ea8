/*
 * Writes an address supplied through the ProxyProtocolHandler superclass into a SocketAddress
 * field of the AntiBotPlugin.networkManagerClass handler found in a Netty pipeline. Class
 * initialisation fills the string tables, then asks ReflectionHelper for the field and turns it
 * into a setter handle; any failure is logged and leaves the setter null, and isProxyRejected then
 * skips the pipeline work. Log text comes from the linkedString helpers, which lazily link call
 * sites and cache each handle, or its failure, in a CallSiteLinkage slot. createBootstrapSite
 * builds such a site around `a`, which decrypts one table entry on first use and caches it.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PipelineInterceptor extends ProxyProtocolHandler {
    /**
     * Both shifts of 0 give 0, so the numbering of pipeline handler names in isProxyRejected
     * starts at 0.
     */
    private static int startIndex = 0 >>> 205 | 0 << -205;

    /**
     * Reversing Integer.MIN_VALUE (only bit 31 set) moves that bit to bit 0, giving 1.
     */
    private static int baseIndex = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Never used alone: it is XORed with separatorMask where the separator text is fetched, and
     * the result is the long passed on.
     */
    private static long separatorKey = Long.reverse(224607038360863545L);

    private static long separatorMask = Long.reverse(-1008806316530991104L);

    /**
     * 8388608 is 2^23; >>> 151 shifts by 151 mod 32 = 23, giving 1, and << -151 shifts by 9,
     * pushing the bit past bit 31 to 0, so the value is 1, the length of the String.format
     * argument array.
     */
    private static int slotCount = 8388608 >>> 151 | 8388608 << ~151 + 1;

    private static int zeroIndex = Integer.reverse(0);

    private static long hashSeed = Long.reverse(-1072429654321839303L);

    private static int allBitsMask = (-1 >>> 64 | -1 << -64) & ~0;

    private static int zeroMask = Integer.reverse(0);

    /**
     * 1610612736 is 0x60000000 (bits 29 and 30); reversed, these become bits 2 and 1, giving 6,
     * which matches entries 0 to 5 written in initStringTables.
     */
    private static int encryptedCount = Integer.reverse(1610612736);

    private static String[] decryptedStrings;

    private static String[] encryptedStrings;

    private static int emptyArgCount2 = Integer.reverse(0);

    private static int fieldIndex = Integer.reverse(0);

    /**
     * 0xC0000000 has bits 31 and 30; reversed, it gives 3, the int passed when the field is not
     * found.
     */
    private static int siteSeedA = Integer.reverse(-1073741824);

    private static long missingFieldKey = Long.reverse(224607038360863545L);

    private static long missingFieldMask = Long.reverse(-1008806316530991104L);

    /**
     * 0xA0000000 has bits 31 and 29; reversed, these become bits 0 and 2, giving 5.
     */
    private static int siteSeedB = Integer.reverse(-1610612736);

    private static long setupErrorKey = Long.reverse(224607038360863545L);

    private static long setupErrorMask = Long.reverse(-1008806316530991104L);

    /**
     * Bit 30 reversed lands on bit 1, giving 2; ANDed with flagB (reverse of -1, still -1), the
     * int passed is 2.
     */
    private static int flagA = Integer.reverse(1073741824);

    private static int flagB = Integer.reverse(-1);

    private static long flagMaskA = Long.reverse(-1072429654321839303L);

    private static int emptyCount = Integer.reverse(0);

    /**
     * 2^28 >>> 28 gives 1, and << -28 shifts by 4 so the bit overflows to 0, giving 1;
     * isProxyRejected returns connectResult != 0.
     */
    private static int connectResult = (268435456 >>> 28 | 268435456 << -28) & ~0;

    /**
     * 1536 >>> (104 mod 32 = 8) gives 6, and the left shift by 24 overflows to 0, so the decrypted
     * cache also has 6 slots, one per encrypted entry.
     */
    private static int decryptedCount = (1536 >>> 104 | 1536 << ~104 + 1) & ~0;

    /**
     * 256 >>> 6 gives 4, and << 26 overflows to 0; ANDed with flagC (-1) where the access error is
     * reported, it stays 4.
     */
    private static int flagD = 256 >>> 6 | 256 << ~6 + 1;

    private static int flagC = Integer.reverse(-1);

    private static long accessErrorKey = Long.reverse(-1072429654321839303L);

    /**
     * Set by initStringTables before any key is derived from it.
     */
    private static long stringKeySeed;

    static {
        // Both arrays must exist before initStringTables writes encryptedStrings and before `a`
        // reads either table.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStringTables();
        MethodHandle handle = null;
        try {
            Field field = ReflectionHelper.findFieldOfType(AntiBotPlugin.networkManagerClass, SocketAddress.class, fieldIndex);
            if (field == null) {
                // Thrown inside the outer try, so it reaches the catch below and is logged; class
                // initialisation still completes with a null setter.
                throw new RuntimeException(linkedString0(siteSeedA, missingFieldKey ^ missingFieldMask) + AntiBotPlugin.networkManagerClass.getCanonicalName());
            }

            try {
                // The lookup belongs to this class, so an inaccessible field raises
                // IllegalAccessException, which is rewrapped with its own message.
                handle = MethodHandles.lookup().unreflectSetter(field);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(linkedString1(flagD & flagC, accessErrorKey), e);
            }
        } catch (Exception e) {
            // Every failure path ends here with handle still null.
            ErrorLogger.error(linkedString2(siteSeedB, setupErrorKey ^ setupErrorMask), e, new Object[emptyArgCount2]);
        }
        // Assigned after the try so that each static final receives exactly one value on every
        // path, as definite assignment requires.
        handlerClass = AntiBotPlugin.networkManagerClass;
        addressSetter = handle;
    }

    private static final Class<?> handlerClass;

    /**
     * Null when setup failed; otherwise it takes (networkManagerClass instance, SocketAddress) and
     * returns void.
     */
    private static final MethodHandle addressSetter;

    private static void initStringTables() {
        try {
            stringKeySeed = -7150957602830042944L;
            // Uses the same constant that `a` folds into its seed.
            long key = stringKeySeed ^ 0x15042ff645c4d31dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {

            }, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory
                    .getInstance(new String(new byte[] {

                    }, StandardCharsets.UTF_8));
            // Unpacks the key big-endian: shifting left by 8*i drops the higher bytes and >>> 56
            // keeps the next one, so 0x0102030405060708L yields bytes 1 through 8.
            byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                rawKey[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(rawKey);
            SecretKey secretKey = factory.generateSecret(keySpec);
            // An all-zero 8-byte IV matches the 8-byte DES block the key spec implies.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, iv);
            int ks = 1;
            for (int i = 0; i < ks; ++i) {
                switch (i) {
                    case 0: {
                        // Slots 0 to 5 are filled here; these are the entries `a` Base64-decodes
                        // and decrypts.
                        encryptedStrings[0] = ErrorMessageDecoder.D("", (byte) 47, 68);
                        encryptedStrings[1] = StringDecoder42.C("", (byte) 47, 67);
                        encryptedStrings[2] = DescriptorDecoder2.E("", (byte) 47, 69);
                        encryptedStrings[3] = StringDecryptorF.B("", (byte) 47, 66);
                        encryptedStrings[4] = StringDecoderB.A("", (byte) 47, 65);
                        encryptedStrings[5] = MethodDescriptorDecoder.A("", (byte) 47, 65);
                        continue;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecryptorF.E("", (byte) 47, 69);
                        encryptedStrings[1] = CipherErrorDecoder.F("", (byte) 47, 70);
                        encryptedStrings[2] = StringDecoderA3.F("", (byte) 47, 70);
                        encryptedStrings[3] = StringDecoderG.A("", (byte) 47, 65);
                        encryptedStrings[4] = CipherErrorDecoder.E("", (byte) 47, 69);
                        encryptedStrings[5] = CipherErrorDecoder.F("", (byte) 47, 70);
                        continue;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecryptorL.F("", (byte) 47, 70);
                        continue;
                    }
                    case 4: {
                        encryptedStrings[0] = ByteStringDecoder2.E("", (byte) 47, 69);
                        continue;
                    }
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unchanged; since it escapes a static initialiser,
            // the JVM reports it as ExceptionInInitializerError unless it is already an Error.
            throw rethrowUnchecked(throwable);
        }
    }

    // Resolved by name ("a") from the bootstrap method.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is folded with 0x4F and the shared constant before becoming the key,
        // so the same index with a different seed gives a different key.
        seed = seed ^ 0x4FL ^ 0x15042ff645c4d31dL;
        // Cipher setup and decryption happen only on the first request for an index; later calls
        // return the cached string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {

                }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory
                        .getInstance(new String(new byte[] {

                        }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderB2.B("", (byte) 38, 66));
            }
            // Same big-endian byte unpacking as in initStringTables.
            byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                rawKey[i] = (byte) (seed << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(rawKey);
            SecretKey secretKey = factory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, iv);
            // A null encrypted entry or an index outside 0..5 fails here with an exception rather
            // than returning a value.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public PipelineInterceptor(Channel channel) {
        super(channel);
    }

    /**
     * Does nothing but return connectResult != 0 when the setter is null; otherwise it either
     * writes the address into the first matching handler or logs every pipeline handler name.
     */
    @Override
    public boolean isProxyRejected(ChannelHandlerContext ctx, InetSocketAddress address) {
        try {
            if (addressSetter != null) {
                Object connectionHandler = null;
                ChannelPipeline pipeline = ctx.pipeline();
                // Pipeline entries map names to handlers in pipeline order; the break keeps the
                // first handler assignable to networkManagerClass.
                for (Iterator iterator = pipeline.iterator(); iterator.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    if (AntiBotPlugin.networkManagerClass.isAssignableFrom(((ChannelHandler) entry.getValue()).getClass())) {
                        connectionHandler = entry.getValue();
                        break;
                    }
                }
                // No matching handler: builds a numbered list of handler names so the log shows
                // what the pipeline held instead.
                if (connectionHandler == null) {
                    StringBuilder available = new StringBuilder();
                    String format = linkedString3(zeroMask & allBitsMask, hashSeed);
                    int i = startIndex;
                    Set<String> keySet = pipeline.toMap().keySet();
                    for (String name : keySet) {
                        available.append(linkedString4(baseIndex, separatorKey ^ separatorMask));
                        Object[] formatArgs = new Object[slotCount];
                        // The counter starts at startIndex (0), so with handlers "a" and "b" the
                        // numbers 0 and 1 go before each name.
                        formatArgs[zeroIndex] = i++;
                        available.append(String.format(format, formatArgs)).append(name);
                    }
                    ErrorLogger.warn(linkedString5(flagA & flagB, flagMaskA) + available, new Object[emptyCount]);
                } else {
                    try {
                        // invokeExact needs exact static types: bindTo fixes the receiver and
                        // leaves (SocketAddress)void, so the cast from InetSocketAddress is
                        // required or WrongMethodTypeException is thrown.
                        addressSetter.bindTo(connectionHandler).invokeExact((SocketAddress) address);
                    } catch (Throwable t) {
                        // Wrapped here, then rethrown unchecked by the outer catch.
                        throw new Exception(t);
                    }
                }
            }
            return connectResult != 0;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Finds static `a` with a descriptor built by StringDecoderC, adapts it to the requested type
     * with asType, and wraps it in a MutableCallSite; lookup or adaptation failures become a
     * RuntimeException naming the requested name and type.
     */
    private static Object createBootstrapSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller
                    .findStatic(PipelineInterceptor.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType
                            .fromMethodDescriptorString(StringDecoderC.E("", (byte) 5, 69), PipelineInterceptor.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderC.F("", (byte) 5, 70) + name + StringDecryptorI.F("", (byte) 5, 70) + type
                    .toString(), e);
        }
    }

    /**
     * T is inferred as RuntimeException at each call, so checked throwables pass without being
     * declared; the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T { throw (T) t; }

    /**
     * Uses slot 0; the first successful link or LinkageError is cached, so later calls skip
     * linking.
     */
    private static String linkedString0(int i, long l) {
        CallSiteLinkage c = CallSiteLinkage.cells.get(0);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), 
                        MethodHandles.lookup(), "", decodeType()), null);
                    } catch (LinkageError e) {
                c = CallSiteLinkage.keep(0, null, e);
            }
        }
        // get() rethrows a cached LinkageError on every call; invokeExact matches because site()
        // checked the target type equals (int,long)String.
        try { return (String) ((CallSite) c.get()).getTarget().invokeExact(i, l); } catch (Throwable t) { throw CallSiteLinkage.<RuntimeException>pass(t); }
    }

    /**
     * Slot 1 caches the bootstrap handle; reflective failures are converted to LinkageError and
     * cached, so each later call rethrows the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage c = CallSiteLinkage.cells.get(1);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PipelineInterceptor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) { c = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e)); } catch (LinkageError e) { c = CallSiteLinkage.keep(1, null, e); }
        }
        return (MethodHandle) c.get();
    }

    private static MethodType bootstrapType() {
        Class[] pt = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, pt);
    }

    /**
     * The (int,long)String shape shared by every linkedString helper and checked by site().
     */
    private static MethodType decodeType() {
        Class[] pt = new Class[] { int.class, long.class };
        return MethodType.methodType(String.class, pt);
    }

    /**
     * Same pattern as linkedString0, using slot 2.
     */
    private static String linkedString1(int i, long l) {
        CallSiteLinkage c = CallSiteLinkage.cells.get(2);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), 
                        MethodHandles.lookup(), "", decodeType()), null);
                    } catch (LinkageError e) {
                c = CallSiteLinkage.keep(2, null, e);
            }
        }
        try { return (String) ((CallSite) c.get()).getTarget().invokeExact(i, l); } catch (Throwable t) { throw CallSiteLinkage.<RuntimeException>pass(t); }
    }

    /**
     * Same pattern, slot 3.
     */
    private static String linkedString2(int i, long l) {
        CallSiteLinkage c = CallSiteLinkage.cells.get(3);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), 
                        MethodHandles.lookup(), "", decodeType()), null);
                    } catch (LinkageError e) {
                c = CallSiteLinkage.keep(3, null, e);
            }
        }
        try { return (String) ((CallSite) c.get()).getTarget().invokeExact(i, l); } catch (Throwable t) { throw CallSiteLinkage.<RuntimeException>pass(t); }
    }

    /**
     * Same pattern, slot 4.
     */
    private static String linkedString3(int i, long l) {
        CallSiteLinkage c = CallSiteLinkage.cells.get(4);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), 
                        MethodHandles.lookup(), "", decodeType()), null);
                    } catch (LinkageError e) {
                c = CallSiteLinkage.keep(4, null, e);
            }
        }
        try { return (String) ((CallSite) c.get()).getTarget().invokeExact(i, l); } catch (Throwable t) { throw CallSiteLinkage.<RuntimeException>pass(t); }
    }

    /**
     * Same pattern, slot 5.
     */
    private static String linkedString4(int i, long l) {
        CallSiteLinkage c = CallSiteLinkage.cells.get(5);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), 
                        MethodHandles.lookup(), "", decodeType()), null);
                    } catch (LinkageError e) {
                c = CallSiteLinkage.keep(5, null, e);
            }
        }
        try { return (String) ((CallSite) c.get()).getTarget().invokeExact(i, l); } catch (Throwable t) { throw CallSiteLinkage.<RuntimeException>pass(t); }
    }

    /**
     * Same pattern, slot 6.
     */
    private static String linkedString5(int i, long l) {
        CallSiteLinkage c = CallSiteLinkage.cells.get(6);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), 
                        MethodHandles.lookup(), "", decodeType()), null);
                    } catch (LinkageError e) {
                c = CallSiteLinkage.keep(6, null, e);
            }
        }
        try { return (String) ((CallSite) c.get()).getTarget().invokeExact(i, l); } catch (Throwable t) { throw CallSiteLinkage.<RuntimeException>pass(t); }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so a failure is reported
     * again on every later use.
     */
    private static final class CallSiteLinkage {
        /**
         * Seven slots: 1 for the bootstrap handle, and 0 and 2 through 6 for the linkedString call
         * sites.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(7);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object v, LinkageError e) { value = v; error = e; }
        static CallSiteLinkage keep(int i, Object v, LinkageError e) {
            // compareAndSet lets only the first writer store; a racing caller gets the stored cell
            // back, so all threads share one outcome.
            cells.compareAndSet(i, null, new CallSiteLinkage(v, e));
            return cells.get(i);
        }
        Object get() { if (error != null) throw error; return value; }
        /**
         * The arguments are (lookup, name, type); the result must be a CallSite whose target type
         * equals a[2], the expected type.
         */
        static Object site(MethodHandle b, Object... a) {
            try {
                Object r = b.invokeWithArguments(a);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) r).getTarget().type().equals(a[2])) throw new WrongMethodTypeException();
                return r;
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * Requires a bootstrap whose first parameter is Lookup and that takes at least two
         * parameters, then passes its result through an identity handle of type a[2].
         */
        static Object constant(MethodHandle b, Object... a) {
            try {
                if (b.type().parameterCount() < 2 || b.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) a[2]).invoke(b.invokeWithArguments(a));
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * Maps reflective exceptions to matching LinkageError types, later checks overriding
         * earlier ones; for example, NoSuchMethodException becomes NoSuchMethodError with the
         * cause, or else the exception itself, attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError x = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) x = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) x = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) x = new NoSuchFieldError(e.getMessage());
            x.initCause(e.getCause() == null ? e : e.getCause());
            return x;
        }
        /**
         * Same unchecked rethrow as rethrowUnchecked, used to pass through failures from linked
         * targets.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}
