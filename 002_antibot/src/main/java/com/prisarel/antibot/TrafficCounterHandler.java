/*
 * Counts inbound Netty traffic: each message read adds its byte size and one message to the shared
 * ConnectionGuard counters, then passes on unchanged. Class initialization resolves LABEL. The
 * static block sizes the caches, fills the encrypted-string table, then calls decodeSite.
 * decodeSite links a MutableCallSite through bootstrap to the DES-decrypting method a and invokes
 * it for index 0. CallSiteCell stores each linked object, or its linkage error, in a two-slot
 * atomic array, so linking is attempted once per slot.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TrafficCounterHandler extends ChannelInboundHandlerAdapter {

    /**
     * Works out to 1: 16>>>196 shifts by 196&31=4 giving 1, 16<<-196 shifts by 28 and overflows to
     * 0, so 1|0 is 1 and &~0 keeps it; this sizes decodedCache.
     */
    private static int cacheSize = (16 >>> 196 | 16 << ~196 + 1) & ~0;
    private static String[] decodedCache;
    private static long keySeed;
    /**
     * Counters owned by the guard; this handler only adds to them.
     */
    private final ConnectionGuard stats;
    private static String[] encodedStrings;
    private static long siteKey;
    private static int siteMask;
    public static final String LABEL;
    private static int siteIndex;
    /**
     * Integer.reverse moves MIN_VALUE's top bit to bit 0, giving 1, so encodedStrings has only
     * index 0.
     */
    private static int encodedCount = Integer.reverse(Integer.MIN_VALUE);

    public TrafficCounterHandler(ConnectionGuard stats) {
        this.stats = stats;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // A message of an unrecognised type still counts as one message but adds 0 bytes.
        stats.readBytes().accumulateAndGet(countBytes(msg), Long::sum);
        stats.readMessages().incrementAndGet();
        // Forwards the message so later handlers receive it; this handler neither consumes nor
        // releases it.
        super.channelRead(ctx, msg);
    }

    private long countBytes(Object msg) {
        if (msg instanceof ByteBuf) {
            return ((ByteBuf) msg).readableBytes();
        }
        if (msg instanceof ByteBufHolder) {
            return ((ByteBufHolder) msg).content().readableBytes();
        }
        if (msg instanceof FileRegion) {
            return ((FileRegion) msg).count();
        }
        // Unknown message types contribute no bytes.
        return 0L;
    }

    static {
        siteIndex = Integer.reverse(0);
        siteMask = Integer.reverse(-1);
        siteKey = Long.reverse(1095693137400701520L);
        decodedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        // Must follow the array allocations, because initStrings writes encodedStrings and a reads
        // decodedCache.
        initStrings();
        LABEL = decodeSite(siteIndex & siteMask, siteKey);
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void initStrings() {
        try {
            keySeed = 739814878506986641L;
            // The eight bytes of this XOR result become the DES key.
            long iv64 = keySeed ^ 0x1796a6a5f7b8a733L;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] key = new byte[8];
            // Big-endian: shifting left by i*8 then unsigned right by 56 isolates byte i counted
            // from the top, so key[0] is the highest byte.
            key[0] = (byte) ((int) (iv64 >>> 56));
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) ((int) (iv64 << i * 8 >>> 56));
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an IV of eight zero bytes.
            c.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

            // With count 1 only case 0 runs; every case writes slot 0.
            int count = 1;
            for (int strIdx = 0; strIdx < count; strIdx++) {
                switch (strIdx) {
                    case 0:
                        encodedStrings[0] = SaltedText.decode("", (byte) 64, 69);
                        break;
                    case 1:
                        encodedStrings[0] = MaskedText.decode("", (byte) 64, 66);
                        break;
                    case 2:
                        encodedStrings[0] = ShiftedText.decode("", (byte) 64, 70);
                        break;
                    case 4:
                        encodedStrings[0] = RotatedText.decode("", (byte) 64, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable th) {
            // Rethrows th unchanged, checked or not; the JVM wraps any non-Error throwable
            // escaping the static block in ExceptionInInitializerError.
            throw rethrow(th);
        }
    }

    // Decrypts the string at the given index once and caches the result.
    private static String a(int arg, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher c;
        SecretKeyFactory skf;
        // Unlike initStrings, the seed is also XORed with 0x61 before the key bytes are taken.
        long iv64 = seed ^ 0x61L ^ 0x1796a6a5f7b8a733L;
        // Only a missing entry is decrypted, so each index pays the cipher cost once.
        if (decodedCache[arg] == null) {
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception unused) {
                throw new RuntimeException(CommandTextDecoder.decode("", (byte) 80, 66));
            }
            byte[] key = new byte[8];
            key[0] = (byte) ((int) (iv64 >>> 56));
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) ((int) ((iv64 << (i * 8)) >>> 56));
            }
            c.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8; arg must
            // be below cacheSize and encodedCount, both 1.
            decodedCache[arg] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[arg])), StandardCharsets.UTF_8);
        }
        return decodedCache[arg];
    }

    /**
     * Matches bootstrapType; returns a MutableCallSite whose target is method a adapted by asType
     * to the requested type mt.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, java.lang.String str, MethodType mt) {
        try {
            return new java.lang.invoke.MutableCallSite(
                    lookup.findStatic(
                            TrafficCounterHandler.class,
                            new String(new byte[]{
                                    97 // a
                            }, StandardCharsets.UTF_8),
                            java.lang.invoke.MethodType.fromMethodDescriptorString(
                                    PackedText.decode("", (byte) 56, 65),
                                    TrafficCounterHandler.class.getClassLoader()
                            )
                    ).asType(mt)
            );
        } catch (Exception e) {
            // Lookup failures are wrapped with the requested name and type for diagnosis.
            throw new RuntimeException(MaskedText.unmask("", (byte) 56, 70) + str + KeyedText.decode("", (byte) 56, 67) + mt.toString(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    private static String decodeSite(int arg, long key) {
        // Slot 0 holds the linked call site; slot 1 holds the bootstrap handle.
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                // The arguments become bootstrap's Lookup, name and MethodType; site() compares
                // the target type against the third one.
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type, which site() has already
            // verified.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, key);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(TrafficCounterHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are converted so they fit the cell's LinkageError field.
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(1, null, e);
            }
        }
        // Rethrows a cached linkage error on every call rather than retrying the lookup.
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class[] clsArr = new java.lang.Class[3];
        clsArr[0] = java.lang.invoke.MethodHandles.Lookup.class;
        clsArr[1] = java.lang.String.class;
        clsArr[2] = java.lang.invoke.MethodType.class;
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, (java.lang.Class<?>[]) clsArr);
    }

    private static java.lang.invoke.MethodType decodeType() {
        java.lang.Class[] clsArr = new java.lang.Class[2];
        clsArr[0] = int.class;
        clsArr[1] = long.class;
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, (java.lang.Class<?>[]) clsArr);
    }

    // Holds a lazily linked call site or method handle, or the error raised while linking it.
    private static final class CallSiteCell {

        /**
         * Fixed at two slots, indexed by the constants used in decodeSite and bootstrapHandle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        static CallSiteCell keep(int i, Object value, LinkageError error) {
            // compareAndSet keeps the first stored cell; a thread that loses the race returns the
            // winner's cell.
            cells.compareAndSet(i, null, new CallSiteCell(value, error));
            return cells.get(i);
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) site;
                // The target type must equal the MethodType passed as args[2]; otherwise the call
                // site is rejected.
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle t, Object... args) {
            try {
                // Accepts only handles whose first parameter is a Lookup; the result is passed
                // through identity for the class in args[2], which checks its type.
                if (t.type().parameterCount() >= 2 && t.type().parameterType(0) == MethodHandles.Lookup.class)
                    return MethodHandles.identity((Class<?>) args[2]).invoke(t.invokeWithArguments(args));
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t2) {
                throw new BootstrapMethodError(t2);
            }
        }

        static LinkageError failure(ReflectiveOperationException exp) {
            if (exp.getCause() instanceof LinkageError) {
                return (LinkageError) exp.getCause();
            }

            // Default mapping; the later checks replace it, so the most specific LinkageError
            // subtype wins.
            LinkageError res = new IncompatibleClassChangeError(exp.getMessage());
            if (exp instanceof IllegalAccessException) {
                res = new IllegalAccessError(exp.getMessage());
            }
            if (exp instanceof NoSuchMethodException) {
                res = new NoSuchMethodError(exp.getMessage());
            }
            if (exp instanceof NoSuchFieldException) {
                res = new NoSuchFieldError(exp.getMessage());
            }

            // The cause is the original cause when present, otherwise the reflective exception
            // itself.
            res.initCause(exp.getCause() == null ? exp : exp.getCause());
            return res;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            // Behaves like the outer rethrow and lets callers write throw so the compiler sees the
            // path end.
            throw (T) th;
        }
    }
}
