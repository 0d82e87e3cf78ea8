/*
 * Turns each inbound Netty buffer into one packet object: it reads a VarInt id, asks the session's
 * protocol factory for a matching packet, lets that packet read its body under the current mode,
 * and passes it on unless bytes remain. The text of the leftover-bytes error is built from five
 * pieces. Each piece comes from one of decryptFirst to decryptFifth, which links once to method a
 * through bootstrap and keeps the linked call site in a LinkageCache slot. Method a turns a Base64
 * entry of encodedStrings into text with a DES key built from its seed, and memoizes the result in
 * decodedCache. The static initializer must size both arrays and run initStrings before any piece
 * is asked for.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketDecoder2 extends ByteToMessageDecoder {

    /**
     * Selects which factory the session's ProtocolInfo hands back, through
     * info.getFactory(checksumEnabled).
     */
    private final boolean checksumEnabled;
    /**
     * Copied from the static defaultMode at construction, after class initialization has set it,
     * and passed to every packet.read call.
     */
    private int mode = defaultMode;
    private final AbstractMessageHandler handlerSource;
    /**
     * Seed argument for the first message piece in decode; Long.reverse flips the bit order of the
     * literal.
     */
    private static long saltA = Long.reverse(6532798959768476190L);
    private static int lengthMask;
    private static long keySeed;
    private static long keyMask;
    private static long lengthKey;
    private static long stringKey;
    private static long saltB = Long.reverse(6532798959768476190L);
    private static int flagK;
    /**
     * Index argument for the first piece. The form x >>> n | x << ~n + 1 rotates x right by n,
     * because ~n + 1 equals -n and an int shift uses only the low five bits of its count.
     */
    private static int ivOffset = 0 >>> 8 | 0 << ~8 + 1;
    private static int pattern;
    private static int shiftB;
    private static int maskF;
    /**
     * Memo of already decoded texts by index; an entry stays null until a fills it.
     */
    private static String[] decodedCache;
    private static int defaultMode;
    private static int encodedTableSize;
    private static long cipherKey;
    /**
     * Base64 cipher texts written by initStrings and read only by a.
     */
    private static String[] encodedStrings;
    private static int decodedCacheSize;
    private static int shiftA = 2048 >>> 235 | 2048 << ~235 + 1;

    /**
     * Later decode calls pass the new value to packet.read; packets already emitted keep whatever
     * they read.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    // Decrypts the encoded string at the given index once and caches it; looked up by the name "a".
    private static String a(int idx, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key comes from the caller's seed mixed with a fixed constant by xor, so the same
        // seed always gives the same key and the same text.
        long cacheKey = seed ^ 0x63L ^ 0x0c504af3004ac618L;
        // There is no lock, so two first calls for the same index can both decode, and the later
        // write replaces the earlier one.
        if (decodedCache[idx] == null) {
            final Cipher cipher;
            final SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(ErrorTexts.cipherFailure("", (byte) 115, 67));
            }
            // Splits cacheKey into eight bytes, most significant first; for example
            // 0x0102030405060708 gives {1,2,3,4,5,6,7,8}, since shifting left by 8*i and then
            // right by 56 isolates byte i.
            byte[] keyData = new byte[8];
            keyData[0] = (byte)(((long)(cacheKey)) >>> (8 * 7));
            for (int i = 1; i < 8; ++i) {
                keyData[i] = (byte)(((long)(cacheKey << (8 * i))) >>> (8 * 7));
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the key passes through DESKeySpec and the
            // SecretKeyFactory.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            decodedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decodedCache[idx];
    }
    public PacketDecoder2(AbstractMessageHandler handlerSource, boolean checksumEnabled) {
        this.handlerSource = handlerSource;
        this.checksumEnabled = checksumEnabled;
    }
    /**
     * Resolves the static method named a with a descriptor from DescriptorTexts, adapts it with
     * asType to the type the caller requests, and wraps it in a MutableCallSite; LinkageCache.site
     * then checks that type again.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite((MethodHandle)lookup.findStatic(PacketDecoder2.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorTexts.decryptDescriptor("", (byte) 48, 69), PacketDecoder2.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // The message carries the requested name and type, and the original exception is kept
            // as the cause.
            throw new RuntimeException(BootstrapTexts.failurePrefix("", (byte) 48, 66) + name + ErrorTexts.typeSeparator("", (byte) 48, 70) + type.toString(), ex);
        }
    }

    // Fills the encoded string table; only the first block is loaded.
    private static void initStrings() {
        try {
            cipherKey = 8672050884828763449L;
            long cacheKey = cipherKey ^ 0x0c504af3004ac618L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte)(((long)(cacheKey)) >>> (8 * 7));
            for (int i = 1; i < 8; ++i) {
                keyData[i] = (byte)(((long)(cacheKey << (8 * i))) >>> (8 * 7));
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // With blockCount at 1, only case 0 runs and writes slots 0 to 4, so encodedTableSize
            // must be at least 5.
            int blockCount = 1;
            for (int block = 0; block < blockCount; block++) {
                switch (block) {
                    case 0:
                        encodedStrings[0] = PrimaryTableFirst.entry("", (byte) 0, 65);
                        encodedStrings[1] = PrimaryTableSecond.entry("", (byte) 0, 65);
                        encodedStrings[2] = PrimaryTableThird.entry("", (byte) 0, 66);
                        encodedStrings[3] = PrimaryTableFourth.entry("", (byte) 0, 65);
                        encodedStrings[4] = PrimaryTableFifth.entry("", (byte) 0, 66);
                        break;
                    case 1:
                        encodedStrings[0] = SecondaryTableFirst.entry("", (byte) 0, 65);
                        encodedStrings[1] = SecondaryTableSecond.entry("", (byte) 0, 70);
                        encodedStrings[2] = SecondaryTableThird.entry("", (byte) 0, 65);
                        encodedStrings[3] = SecondaryTableFourth.entry("", (byte) 0, 68);
                        encodedStrings[4] = SecondaryTableFifth.entry("", (byte) 0, 65);
                        break;
                    case 2:
                        encodedStrings[0] = TertiaryTableFirst.entry("", (byte) 0, 67);
                        break;
                    case 4:
                        encodedStrings[0] = FinalTableFirst.entry("", (byte) 0, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Any throwable, checked crypto exceptions included, is rethrown unchanged; inside the
            // static block a non-Error then fails class initialization with
            // ExceptionInInitializerError.
            throw sneakyThrow(undeclared);
        }
    }
    static {
        pattern = Integer.reverse(1073741824);
        maskF = Integer.reverse(-1);
        keySeed = Long.reverse(6532798959768476190L);
        shiftB = 196608 >>> 80 | 196608 << ~80 + 1;
        stringKey = Long.reverse(-7158143907437831650L);
        keyMask = Long.reverse(-4179340454199820288L);
        flagK = Integer.reverse(536870912);
        lengthMask = (-1 >>> 213 | -1 << ~213 + 1) & ~0;
        lengthKey = Long.reverse(6532798959768476190L);
        defaultMode = (-1610612736 >>> 221 | -1610612736 << ~221 + 1) & ~0;
        decodedCacheSize = (671088640 >>> 187 | 671088640 << -187) & ~0;
        encodedTableSize = Integer.reverse(-1610612736);
        decodedCache = new String[decodedCacheSize];
        encodedStrings = new String[encodedTableSize];
        initStrings();
    }  
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // On an inactive channel nothing is read and nothing is emitted, so the buffer keeps its
        // bytes.
        if (!ctx.channel().isActive()) {
            return;
        }
        // The session's info is fetched on every call rather than kept, so each packet uses the
        // factory current at that moment.
        ProtocolInfo info = handlerSource.getSession().getInfo();
        HandlerFactory factory = info.getFactory(checksumEnabled);
        // An empty buffer emits nothing; otherwise the whole readable region is treated as exactly
        // one packet.
        if (in.readableBytes() != 0) {
            int packetId = ByteArrayReader.readVarInt(in);
            Packet packet = factory.createPacket(packetId);
            packet.read(in, mode);
            // Leftover bytes mean the packet's read disagreed with the frame length. For example,
            // if a packet consumes 10 of 12 bytes, the message ends with 2 after naming the packet
            // class, its id, the info and the factory.
            if (in.isReadable()) {
                throw new com.prisarel.antibot.cloud.exception.QuietException(decryptFirst(ivOffset, saltA) + packet.getClass().getSimpleName() + decryptSecond(shiftA, saltB) + packetId + decryptThird(pattern & maskF, keySeed) + info + decryptFourth(shiftB, stringKey ^ keyMask) + factory + decryptFifth(flagK & lengthMask, lengthKey) + in.readableBytes());
            }
            out.add(packet);
        }
    }
    /**
     * The erased cast to T checks nothing, so any throwable escapes without being wrapped; the
     * RuntimeException return type lets callers write throw sneakyThrow(x).
     */
    private static @SuppressWarnings("unchecked") <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }
    private static final class LinkageCache {
        /**
         * Six slots: 0 and 2 to 5 hold the call sites of the five piece methods, and 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;
        LinkageCache(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet stores only into an empty slot, and the stored entry is read back, so a
         * thread that loses a race uses the winner's entry.
         */
        static LinkageCache keep(int slot, Object value, LinkageError error) { cells.compareAndSet(slot, null, new LinkageCache(value, error)); return cells.get(slot); }
        /**
         * A stored LinkageError is thrown again on every later use, so a failed link never
         * retries.
         */
        Object get() { if (error != null) { throw error; } return value; }
        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals args[2]; any non-Error failure becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) { try { Object result = handle.invokeWithArguments(args); if (!(result instanceof CallSite)) { throw new ClassCastException(); } if (!((CallSite) result).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); } return result; } catch (Error ex) { throw ex; } catch (Throwable ex) { throw new BootstrapMethodError(ex); } }
        /**
         * Requires a handle whose first of at least two parameters is a Lookup; the identity
         * handle of class args[2] casts the bootstrap result to that class.
         */
        static Object constant(MethodHandle handle, Object... args) { try { if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); } return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args)); } catch (Error ex) { throw ex; } catch (Throwable ex) { throw new BootstrapMethodError(ex); } }
        /**
         * Maps a reflective exception to the matching LinkageError: for example,
         * NoSuchMethodException becomes NoSuchMethodError, and anything unlisted becomes
         * IncompatibleClassChangeError, with the cause attached.
         */
        static LinkageError failure(ReflectiveOperationException ex) { if (ex.getCause() instanceof LinkageError) { return (LinkageError) ex.getCause(); } LinkageError error = new IncompatibleClassChangeError(ex.getMessage()); if (ex instanceof IllegalAccessException) { error = new IllegalAccessError(ex.getMessage()); } if (ex instanceof NoSuchMethodException) { error = new NoSuchMethodError(ex.getMessage()); } if (ex instanceof NoSuchFieldException) { error = new NoSuchFieldError(ex.getMessage()); } error.initCause(ex.getCause() == null ? ex : ex.getCause()); return error; }
        static <T extends Throwable> RuntimeException pass(Throwable value) throws T { throw (T) value; }
    }
    private static String decryptFirst(int index, long seed) {
        LinkageCache cache = LinkageCache.cells.get(0);
        if (cache == null) {
            try {
                // Links once; a LinkageError is cached as well, so every later call throws it
                // again.
                cache = LinkageCache.keep(0, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String shape, which holds because site checked
            // the target against decryptType.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable ex) {
            throw LinkageCache.pass(ex);
        }
    }

    /**
     * Looks up this class's static method with the bootstrapType signature, caches it in slot 1,
     * and turns a reflective failure into a cached LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCache cache = LinkageCache.cells.get(1);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(1, MethodHandles.lookup().findStatic(PacketDecoder2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cache = LinkageCache.keep(1, null, LinkageCache.failure(ex));
            } catch (LinkageError error) {
                cache = LinkageCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * The (Lookup, String, MethodType) parameters match what LinkageCache.site passes to the
     * bootstrap handle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] slots = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, slots);
    }

    /**
     * The (int,long)String shape must equal both the invokeExact calls below and the type given to
     * asType in bootstrap.
     */
    private static MethodType decryptType() {
        Class<?>[] slots = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, slots);
    }

    /**
     * Works like decryptFirst but caches its call site in slot 2.
     */
    private static String decryptSecond(int index, long seed) {
        LinkageCache cache = LinkageCache.cells.get(2);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(2, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable ex) {
            throw LinkageCache.pass(ex);
        }
    }

    /**
     * Works like decryptFirst but caches its call site in slot 3.
     */
    private static String decryptThird(int index, long seed) {
        LinkageCache cache = LinkageCache.cells.get(3);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(3, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable ex) {
            throw LinkageCache.pass(ex);
        }
    }

    /**
     * Works like decryptFirst but caches its call site in slot 4.
     */
    private static String decryptFourth(int index, long seed) {
        LinkageCache cache = LinkageCache.cells.get(4);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(4, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable ex) {
            throw LinkageCache.pass(ex);
        }
    }

    /**
     * Works like decryptFirst but caches its call site in slot 5, the last of the six cells.
     */
    private static String decryptFifth(int index, long seed) {
        LinkageCache cache = LinkageCache.cells.get(5);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(5, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable ex) {
            throw LinkageCache.pass(ex);
        }
    }
}
