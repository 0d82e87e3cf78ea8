/*
 * Watches inbound Netty traffic for one packet class, found by reflection when the class loads,
 * and reports each matching packet's String and int fields to the manager as a join attempt, then
 * passes every message on unchanged. The static initializer fills numeric fields, allocates the
 * string arrays, loads the encrypted strings and resolves the packet class and its two fields, in
 * that order. Strings are obtained through linkSite0 to linkSite5. Each one links a call site once
 * through bootstrap, whose target is the decrypting method `a`. Link results and link failures are
 * cached in CallSiteLinkage.cells and shared by every thread.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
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

public class PacketInterceptor extends ChannelDuplexHandler {
    /**
     * Receives onJoinAttempt for every matching packet read while the session is online.
     */
    private final AntiBotManager zeroValue;
    /**
     * Its isOnline state gates reporting, and it is passed back to the manager with each join
     * attempt.
     */
    private final LoginSession proxyServer;

    /**
     * Reflected String and int fields of the packet class seedD; all three stay null when
     * interception is disabled or lookup fails, which turns channelRead into a plain pass-through.
     */
    private static Field seedH;
    private static Field intField;
    private static Class<?> seedD;

    private static int zeroInt = 0 >>> 108 | 0 << ~108 + 1;
    private static long encodedStrings = Long.reverse(1064356456982799594L);
    private static long xorKey = Long.reverse(-7349874591868649472L);
    private static long cipherKey;

    /**
     * Values set once in the static initializer and used only as array sizes, array indices and
     * arguments to the linkSite methods.
     */
    private static int emptyArgCount;
    private static int maskF;
    private static int seedG;
    private static int hashShift;
    private static int sizeI;
    private static long zeroJ;
    private static int shiftK;
    private static int maskL;
    private static int seedM;
    private static long sixValue;
    private static int seedO;
    private static int shiftP;
    private static long maskQ;
    private static long seedR;
    private static int seedS;
    private static long maxNameLength;
    private static long noClassArgCount;
    private static int maskV;
    private static int maskW;
    private static int seedX;
    private static long maskY;
    private static long zeroMask;
    private static int seedAa;

    // decrypted strings, filled on first use
    private static String[] decryptedCache;
    // Base64 encoded, DES encrypted strings
    private static String[] maskB2;

    public static final String HANDLER_NAME;

    /**
     * The finally block forwards msg on every path, so a reflection or manager failure is logged
     * but never drops or blocks the packet.
     */
    @Override
    public void channelRead(ChannelHandlerContext context, Object msg) throws Exception {
        try {
            Class<?> packetClass = seedD;
            // Matching uses exact class identity, so subclasses of the packet class are not
            // reported; the null checks cover a disabled or failed lookup.
            if (packetClass != null && seedH != null && intField != null && msg.getClass() == packetClass && proxyServer.isOnline()) {
                String name = (String) seedH.get(msg);
                int gc = (int) intField.get(msg);
                zeroValue.onJoinAttempt(proxyServer, name, gc);
            }
        } catch (Exception e) {
            // The log message is resolved through linkSite5, so a decryption failure here would
            // escape the catch and skip nothing but the log, since finally still forwards the
            // packet.
            AppLogger.error(linkSite5(zeroInt, encodedStrings ^ xorKey), e, new Object[PacketInterceptor.emptyArgCount]);
        } finally {
            super.channelRead(context, msg);
        }
    }

    public PacketInterceptor(AntiBotManager zeroValue, LoginSession proxyServer) {
        this.zeroValue = zeroValue;
        this.proxyServer = proxyServer;
    }

    static {
        // Each value is a bit reversal or rotation of a constant; Java masks int shift distances
        // to five bits, so x >>> n | x << ~n + 1 rotates x right by n mod 32.
        PacketInterceptor.emptyArgCount = Integer.reverse(0);
        maskF = Integer.reverse(1610612736);
        seedG = Integer.reverse(1610612736);
        hashShift = 67108864 >>> 218 | 67108864 << ~218 + 1;
        sizeI = Integer.reverse(-1);
        zeroJ = Long.reverse(-7726670015644408598L);
        shiftK = Integer.reverse(1073741824);
        maskL = (0 >>> 10 | 0 << ~10 + 1) & ~0;
        seedM = (8388608 >>> 22 | 8388608 << -22) & ~0;
        sixValue = Long.reverse(-7726670015644408598L);
        seedO = Integer.reverse(Integer.MIN_VALUE);
        shiftP = Integer.reverse(-1073741824);
        maskQ = Long.reverse(1064356456982799594L);
        seedR = Long.reverse(-7349874591868649472L);
        seedS = (8192 >>> 43 | 8192 << -43) & ~0;
        maxNameLength = Long.reverse(1064356456982799594L);
        noClassArgCount = Long.reverse(-7349874591868649472L);
        maskV = Integer.reverse(0);
        maskW = Integer.reverse(0);
        seedX = Integer.reverse(-1610612736);
        maskY = Long.reverse(1064356456982799594L);
        zeroMask = Long.reverse(-7349874591868649472L);
        seedAa = (0 >>> 28 | 0 << -28) & ~0;

        decryptedCache = new String[maskF];

        maskB2 = new String[seedG];

        initStrings();

        // First string lookup, which links call-site slot 0 and bootstrap slot 1 during class
        // initialization.
        HANDLER_NAME = linkSite0(hashShift & sizeI, zeroJ);

        try {
            // With the setting off, seedD stays null and channelRead forwards every message
            // without inspection.
            if (PluginSettings.instance().isEnabled(PluginSettings.PACKET_INTERCEPTION)) {
                String[] names = new String[shiftK];
                names[maskL] = linkSite1(seedM, sixValue);
                names[seedO] = linkSite2(shiftP, maskQ ^ seedR);
                // The candidate names are passed together; a null result means none resolved.
                seedD = LocaleLookup.findClass(names);

                // Thrown only so the catch below logs the missing class; the class still finishes
                // loading with interception inactive.
                if (seedD == null) {
                    throw new RuntimeException(linkSite3(seedS, maxNameLength ^ noClassArgCount));
                }

                // Locates the String-typed and int-typed fields that channelRead reads, by field
                // type plus an index argument.
                seedH = ReflectionInvoker.findField(seedD, String.class, maskV);
                intField = ReflectionInvoker.findField(seedD, Integer.TYPE, maskW);
            }
        } catch (Exception e) {
            AppLogger.error(linkSite4(seedX, maskY ^ zeroMask), e, new Object[seedAa]);
        }
    }

    /**
     * Sets cipherKey and fills maskB2 with the encoded strings that `a` later Base64-decodes and
     * decrypts; any failure aborts class initialization.
     */
    private static void initStrings() {
        try {
            cipherKey = 6279806989738091376L;
            // The 64-bit DES key material is cipherKey XORed with a fixed mask; `a` applies the
            // same mask to its own argument.
            long key = cipherKey ^ 0x48c97664c675605L;

            // cipher
            Cipher decipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));

            // Splits the long big-endian, most significant byte first: for key 0x0102030405060708
            // the loop yields bytes 01 through 08, because shifting left by 8*i and then right by
            // 56 isolates byte i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) keyBytes[i] = (byte) (key << i * 8 >>> 56);

            // A fixed eight-byte IV is used, so identical inputs always decrypt identically.
            decipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int count = 1;
            for (int ii = 0; ii < count; ii++) {
                switch (ii) {
                    case 0:
                        maskB2[0] = StringMask.decipher("", (byte) 4, 67);
                        maskB2[1] = TextMask.unmask("", (byte) 4, 68);
                        maskB2[2] = CharMask.unmask("", (byte) 4, 68);
                        maskB2[3] = StringShuffle.unscramble("", (byte) 4, 69);
                        maskB2[4] = TextShuffle.decode("", (byte) 4, 65);
                        maskB2[5] = CharShuffle.decode("", (byte) 4, 65);
                        break;
                    case 1:
                        maskB2[0] = StringCodec.reveal("", (byte) 4, 70);
                        maskB2[1] = TextCodec.reveal("", (byte) 4, 70);
                        maskB2[2] = CharCodec.decrypt("", (byte) 4, 66);
                        maskB2[3] = StringScramble.decode("", (byte) 4, 65);
                        maskB2[4] = TextScramble.reveal("", (byte) 4, 70);
                        maskB2[5] = TextShuffle.unscramble("", (byte) 4, 69);
                        break;
                    case 2:
                        maskB2[0] = StringShuffle.decode("", (byte) 4, 65);
                        break;
                    case 4:
                        maskB2[0] = CharScramble.decode("", (byte) 4, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Re-throws the original Throwable unwrapped; in a static initializer an unchecked
            // throw surfaces as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Bootstrap for every string call site: looks up a static method of this class by name and
     * descriptor, adapts it to the requested type and wraps it in a MutableCallSite. Lookup
     * failures become a RuntimeException naming the site and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String invokedName, MethodType invokedType) {
        try {
            MethodHandle from = lookup.findStatic(PacketInterceptor.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringMask.decrypt("", (byte) 51, 66), PacketInterceptor.class.getClassLoader()));
            return new MutableCallSite(from.asType(invokedType));
        } catch (Exception ex) {
            throw new RuntimeException(ByteScramble.decrypt("", (byte) 51, 66) + invokedName + CharCodec.unmask("", (byte) 51, 68) + invokedType.toString(), ex);
        }
    }

    // looked up by name from bootstrap; decrypts the string at index on first use
    private static String a(int i, long sigKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = sigKey ^ 0x59L ^ 0x48c97664c675605L;

        // Decryption happens only on the first request per index; later calls return the cached
        // String. Index i must lie within both arrays or an ArrayIndexOutOfBoundsException
        // escapes.
        if (decryptedCache[i] == null) {
            // cipher
            Cipher decipher;
            SecretKeyFactory keyFactory;
            try {
                decipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ByteMask.decrypt("", (byte) 121, 66));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int ii = 1; ii < 8; ++ii) keyBytes[ii] = (byte) (key << ii * 8 >>> 56);

            // decryption
            decipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Decodes Base64, decrypts with DES and reads the plaintext as UTF-8; bad padding or a
            // wrong key throws the declared checked exceptions to the caller.
            decryptedCache[i] = new String(decipher.doFinal(Base64.getDecoder().decode(maskB2[i])), StandardCharsets.UTF_8);
        }

        return decryptedCache[i];
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, propagates without a throws
     * clause; callers write throw rethrow(t) so the compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // each site links its call site once and then resolves an encrypted string through it
    private static String linkSite0(int p0, long p2) {
        // Slot 0 holds this site's linked CallSite or its cached failure; later calls skip linking
        // entirely.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", linkSiteType()), null);
            } catch (LinkageError e) {
                // A link failure is stored as well, so every later call throws the same
                // LinkageError instead of retrying.
                linked = CallSiteLinkage.keep(0, null, e);
            }
        }

        try {
            // invokeExact needs the exact (int,long)String type; the String cast and primitive
            // arguments match linkSiteType, and link has already checked the target has that type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p2);
        } catch (Throwable th) {
            throw CallSiteLinkage.passThrough(th);
        }
    }

    /**
     * Slot 1 caches the handle to bootstrap, shared by all six link sites, so the reflective
     * lookup runs at most once.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                                .findStatic(PacketInterceptor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are converted so the slot only ever stores LinkageError,
                // which get() can throw unchecked.
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.toLinkageError(e));
            } catch (LinkageError e) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, e);
            }
        }

        return (MethodHandle) callSiteLinkage.get();
    }

    /**
     * Matches bootstrap's signature (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Type every string call site must have: (int, long) returning String.
     */
    private static MethodType linkSiteType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    /**
     * Per-slot holder of either a linked value or the LinkageError that linking raised; exactly
     * one of the two is expected to be non-null.
     */
    private static final class CallSiteLinkage {
        /**
         * Seven slots: 0 and 2 to 6 for the six link sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet makes the first stored result win; a thread that loses a linking race
         * discards its own result and returns the winner's, so all callers share one call site per
         * slot.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * Rethrows the cached failure on every access.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap method with (lookup, name, type) arguments the way invokedynamic
         * linkage does: the result must be a CallSite whose target type equals args[2].
         */
        static Object link(MethodHandle bootstrapper, Object... args) {
            try {
                Object l = bootstrapper.invokeWithArguments(args);
                if (!(l instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) l).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return l;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrapper, Object... args) {
            try {
                if (bootstrapper.type().parameterCount() < 2
                        || bootstrapper.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapper.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching linkage error, such as NoSuchMethodException
         * to NoSuchMethodError, and falls back to IncompatibleClassChangeError for other types.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            // A LinkageError already carried as the cause is returned as is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            // Keeps the deepest available cause: the wrapped cause if present, otherwise the
            // reflective exception itself.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException passThrough(Throwable e)
                throws T {
            throw (T) e;
        }
    }

    /**
     * Same pattern as linkSite0 using slot 2; each link site needs its own slot because the slot
     * caches that site's CallSite.
     */
    private static String linkSite1(int p0, long p2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", linkSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p2);
        } catch (Throwable th) {
            throw CallSiteLinkage.passThrough(th);
        }
    }

    /**
     * Slot 3; called from the static initializer for the second candidate class name.
     */
    private static String linkSite2(int p0, long p2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", linkSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(3, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p2);
        } catch (Throwable th) {
            throw CallSiteLinkage.passThrough(th);
        }
    }

    /**
     * Slot 4; resolves the message used when no packet class is found.
     */
    private static String linkSite3(int p0, long p2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", linkSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(4, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p2);
        } catch (Throwable th) {
            throw CallSiteLinkage.passThrough(th);
        }
    }

    /**
     * Slot 5; resolves the message logged when the static setup fails.
     */
    private static String linkSite4(int p0, long p2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", linkSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(5, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p2);
        } catch (Throwable th) {
            throw CallSiteLinkage.passThrough(th);
        }
    }

    /**
     * Slot 6; resolves the message logged from channelRead, so it is first linked on the first
     * failure there, not during class initialization.
     */
    private static String linkSite5(int p0, long p2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", linkSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(6, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p2);
        } catch (Throwable th) {
            throw CallSiteLinkage.passThrough(th);
        }
    }
}
