/*
 * Encodes and decodes length-prefixed UTF-8 strings, byte arrays, variable-length integers and
 * tagged binary payloads on Netty ByteBufs, rejecting oversized or truncated input. The integer
 * constants these methods compare and shift with are computed once in the static initializer,
 * which then sizes the string tables and fills encodedStrings. Error texts come from the
 * stringSite methods: each links a call site once, keeps it (or its linkage failure) in a
 * CallSiteCache cell, and invokes it with an index and a key. bootstrapCallSite builds such a call
 * site aimed at method a, which decrypts one table entry and caches the text. The string readers
 * fail in different ways: readShortString and readString return null on a bad length, while
 * readBoundedString and readVarInt throw.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.cipher.Tag;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.DecoderException;

import java.io.DataOutputStream;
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds only static members, and being abstract it cannot be instantiated directly.
 */
public abstract class BufferCodec {
    public static @Nullable String readShortString(ByteBuf buf) {
        // The length is one signed byte, so prefixes 0x80 to 0xFF read as negative and give null;
        // for example 0x85 reads as -123. When null is returned, the length byte has already been
        // consumed.
        byte len = buf.readByte();
        if (len < 0 || buf.readableBytes() < len) {
            return null;
        }
        // Reaching this point means all len bytes are readable, so readBytes cannot run past the
        // writer index.
        byte[] bytes = new byte[len];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static void writeByteArray(ByteBuf buf, byte[] b) {
        // Over-long arrays are rejected before anything is written, so a failed call leaves buf
        // unchanged. The format comes from stringSite0, and the array length goes into argument
        // slot zeroCe.
        if (b.length > maskCa) {
            String format = stringSite0(maskCb, longConstCc);
            Object[] args = new Object[maskCd];
            args[zeroCe] = b.length;
            throw new DecoderException(String.format(format, args));
        }

        // The prefix is the byte count as a varint, followed by the raw bytes, which is the layout
        // readString and readBoundedString consume.
        writeVarInt(buf, b.length);
        buf.writeBytes(b);
    }

    /**
     * Accumulates groups little-endian: byte i contributes its masked bits shifted left by i times
     * shiftBitsK, and reading stops at the first byte whose flag test differs from flagBitM. At
     * most min(maxBytes, readable) bytes are consumed, so a short buffer never throws. If no
     * stopping byte appears in that span, the fallback varIntAllOnesN is returned and the bytes
     * already read stay consumed.
     */
    public static int readVarIntBounded(ByteBuf buf, int maxBytes) {
        int ret = varIntAccumH;
        int maxRead = Math.min(maxBytes, buf.readableBytes());
        for (int i = zeroI; i < maxRead; i++) {
            // readByte sign-extends, and the mask applied next strips those extra bits before the
            // shift.
            int part = buf.readByte();
            ret |= (part & maskJ) << i * shiftBitsK;
            if ((part & varIntFlagL) != flagBitM) {
                return ret;
            }
        }

        return varIntAllOnesN;
    }

    /**
     * Chooses a width from one to five bytes by testing which high bits of value are set. Netty's
     * writeShort, writeMedium and writeInt store big-endian, so in each expression the group
     * shifted highest is the first byte on the wire.
     */
    private static void writeVarIntFull(ByteBuf buf, int value) {
        if ((value & varIntFlagAj) == 0) {
            buf.writeByte(value);
        } else if ((value & varIntLimitAk) == 0) {
            buf.writeShort((value & shiftBitsAl | flagBitAm) << shiftBitsAn | (value >>> shiftBitsAo));
        } else if ((value & maskAp) == 0) {
            buf.writeMedium((value & maskAq | shiftBitsAr) << shiftBitsAs | (((value >>> shiftBitsAt) & shiftBitsAu) | shiftBitsAv) << shiftBitsAw | (value >>> shiftBitsAx));
        } else if ((value & shiftBitsAy) == 0) {
            buf.writeInt((value &  maskAz| maskBa) << maskBb | ((value >>> shiftBitsBc) & shiftBitsBd | shiftBitsBe) << shiftBitsBf
                    | (((value >>> shiftBitsBg) & maskBh) | flagBitBi) << shiftBitsBj | (value >>> shiftBitsBk));
        } else {
            buf.writeInt((value & maskBl | maskBm) << shiftBitsBn | (((value >>> shiftBitsBo) & maskBp) | flagBitBq) << flagBitBr
                    | ((value >>> flagBitBs) & shiftBitsBt | flagBitBu) << shiftBitsBv | (value >>> shiftBitsBw) & maskBx | maskBy);
            // The five-byte case writes four bytes with writeInt and then this last one. It
            // carries value >>> shiftBitsBz, and writeByte keeps only its low eight bits.
            buf.writeByte(value >>> shiftBitsBz);
        }
    }

    /**
     * Unlike readString, this method throws instead of returning null. An over-long prefix raises
     * DecoderException with maxLen and the read count as arguments, and a body shorter than count
     * makes readBytes throw IndexOutOfBoundsException. Example: with maxLen 16, a prefix of 20
     * throws, while a prefix of 5 with 5 readable bytes returns the text. readVarInt throws
     * CorruptedFrameException on an unterminated prefix.
     */
    public static String readBoundedString(ByteBuf buf, int maxLen) {
        int count = readVarInt(buf);
        if (count > maxLen) {
            // The format string comes from stringSite1. Its key is boundedStringMessageKey XOR
            // longConstD.
            String format = stringSite1(boundedStringMessageIndex, boundedStringMessageKey ^ longConstD);
            Object[] args = new Object[shiftBitsE];
            args[zeroF] = maxLen;
            args[flagBitG] = count;
            throw new DecoderException(String.format(format, args));
        }

        byte[] bytes = new byte[count];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static void writeString(ByteBuf buf, String str) {
        // The limit compares str.length(), which counts UTF-16 units, but the prefix written is
        // the UTF-8 byte count. For example, 10 three-byte characters are checked as 10 yet write
        // a prefix of 30. The check runs before any byte is written.
        if (str.length() > maxStringLength) {
            String format = stringSite2(shiftBitsZ, longConstAa);
            Object[] args = new Object[maskAb];
            args[zeroAc] = str.length();
            throw new DecoderException(String.format(format, args));
        }

        byte[] b = str.getBytes(StandardCharsets.UTF_8);
        writeVarInt(buf, b.length);
        buf.writeBytes(b);
    }

    static {
        // Every constant is fixed before the tables are built. The order matters because
        // stringCache and encodedStrings are sized from stringTableSizeA and stringTableSizeB, and
        // initStringTable then writes into encodedStrings.
        longConstD = Long.reverse(4611686018427387904L);
        shiftBitsE = Integer.reverse(1073741824);
        zeroF = Integer.reverse(0);
        flagBitG = Integer.reverse(Integer.MIN_VALUE);
        varIntAccumH = Integer.reverse(0);
        // An expression x >>> n | x << -n (here written with ~n + 1 for -n) equals
        // Integer.rotateRight(x, n), because Java takes int shift distances modulo 32.
        zeroI = 0 >>> 224 | 0 << ~224 + 1;
        maskJ = Integer.reverse(-33554432);
        shiftBitsK = 229376 >>> 111 | 229376 << -111;
        varIntFlagL = 2 >>> 186 | 2 << ~186 + 1;
        flagBitM = Integer.reverse(16777216);
        varIntAllOnesN = Integer.reverse(-1);
        varIntAccumO = Integer.reverse(0);
        varIntMaxBytesP = 81920 >>> 206 | 81920 << -206;
        zeroQ = Integer.reverse(0);
        varIntMaskR = Integer.reverse(-33554432);
        varIntShiftS = Integer.reverse(-536870912);
        varIntFlagT = Integer.reverse(16777216);
        // The trailing & ~0 keeps every bit, so it leaves the rotated value unchanged.
        varIntStopU = (64 >>> 159 | 64 << ~159 + 1) & ~0;
        varIntLimitV = (2 >>> 33 | 2 << ~33 + 1) & ~0;
        longConstW = Long.reverse(-1148263030918528105L);
        allowedFlags = Long.reverse(4611686018427387904L);
        maxStringLength = Integer.reverse(-131072);
        shiftBitsZ = Integer.reverse(1073741824);
        longConstAa = Long.reverse(-5759949049345916009L);
        maskAb = (67108864 >>> 154 | 67108864 << -154) & ~0;
        zeroAc = Integer.reverse(0);
        varIntFlagAd = -1065353217 >>> 23 | -1065353217 << -23;
        varIntFlagAe = (-1073676289 >>> 112 | -1073676289 << ~112 + 1) & ~0;
        maskAf = 130048 >>> 10 | 130048 << ~10 + 1;
        shiftBitsAg = (8192 >>> 6 | 8192 << ~6 + 1) & ~0;
        shiftBitsAh = 134217728 >>> 216 | 134217728 << -216;
        shiftBitsAi = Integer.reverse(-536870912);
        varIntFlagAj = -4161537 >>> 143 | -4161537 << -143;
        varIntLimitAk = Integer.reverse(262143);
        shiftBitsAl = -2147483585 >>> 95 | -2147483585 << ~95 + 1;
        flagBitAm = Integer.reverse(16777216);
        shiftBitsAn = Integer.reverse(268435456);
        shiftBitsAo = (28 >>> 34 | 28 << -34) & ~0;
        maskAp = Integer.reverse(2047);
        maskAq = 4064 >>> 229 | 4064 << -229;
        shiftBitsAr = (2097152 >>> 14 | 2097152 << -14) & ~0;
        shiftBitsAs = (8 >>> 95 | 8 << ~95 + 1) & ~0;
        shiftBitsAt = 7340032 >>> 180 | 7340032 << -180;
        shiftBitsAu = Integer.reverse(-33554432);
        shiftBitsAv = 1 >>> 217 | 1 << -217;
        shiftBitsAw = Integer.reverse(268435456);
        shiftBitsAx = 1835008 >>> 113 | 1835008 << -113;
        shiftBitsAy = 1920 >>> 203 | 1920 << -203;
        maskAz = Integer.reverse(-33554432);
        maskBa = (1048576 >>> 109 | 1048576 << ~109 + 1) & ~0;
        maskBb = (48 >>> 193 | 48 << -193) & ~0;
        shiftBitsBc = Integer.reverse(-536870912);
        shiftBitsBd = 4161536 >>> 175 | 4161536 << ~175 + 1;
        shiftBitsBe = 4 >>> 187 | 4 << -187;
        shiftBitsBf = (4096 >>> 8 | 4096 << -8) & ~0;
        shiftBitsBg = Integer.reverse(1879048192);
        maskBh = 4161536 >>> 175 | 4161536 << -175;
        flagBitBi = Integer.reverse(16777216);
        shiftBitsBj = 2097152 >>> 242 | 2097152 << ~242 + 1;
        shiftBitsBk = 21 >>> 160 | 21 << -160;
        maskBl = 260096 >>> 171 | 260096 << ~171 + 1;
        maskBm = 8388608 >>> 144 | 8388608 << -144;
        shiftBitsBn = 12288 >>> 41 | 12288 << -41;
        shiftBitsBo = 229376 >>> 239 | 229376 << ~239 + 1;
        maskBp = -268435449 >>> 28 | -268435449 << ~28 + 1;
        flagBitBq = Integer.reverse(16777216);
        flagBitBr = Integer.reverse(134217728);
        flagBitBs = Integer.reverse(1879048192);
        shiftBitsBt = Integer.reverse(-33554432);
        flagBitBu = Integer.reverse(16777216);
        shiftBitsBv = Integer.reverse(268435456);
        shiftBitsBw = Integer.reverse(-1476395008);
        maskBx = (-67108863 >>> 26 | -67108863 << -26) & ~0;
        maskBy = (262144 >>> 235 | 262144 << ~235 + 1) & ~0;
        shiftBitsBz = Integer.reverse(939524096);
        maskCa = -1048569 >>> 212 | -1048569 << -212;
        maskCb = Integer.reverse(-1073741824);
        longConstCc = Long.reverse(-5759949049345916009L);
        maskCd = Integer.reverse(Integer.MIN_VALUE);
        zeroCe = (0 >>> 232 | 0 << -232) & ~0;
        shiftBitsCf = 256 >>> 198 | 256 << -198;
        maskCg = Integer.reverse(-1);
        longConstCh = Long.reverse(-5759949049345916009L);
        // Both sizes come from the same expression, so the two arrays have equal length and method
        // a can index both with one index.
        stringTableSizeA = Integer.reverse(-1610612736);
        stringTableSizeB = Integer.reverse(-1610612736);
        stringCache = new String[BufferCodec.stringTableSizeA];
        encodedStrings = new String[BufferCodec.stringTableSizeB];
        // Any throwable from initStringTable escapes this initializer, so the class fails to
        // initialize and no codec method becomes usable.
        initStringTable();
    }

    /**
     * These are the constants the codec methods read. They are assigned only in the static
     * initializer above.
     */
    private static long longConstD;
    private static int shiftBitsE;
    private static int zeroF;
    private static int flagBitG;
    private static int varIntAccumH;
    private static int zeroI;
    private static int maskJ;
    private static int shiftBitsK;
    private static int varIntFlagL;
    private static int flagBitM;
    private static int varIntAllOnesN;
    private static int varIntAccumO;
    private static int varIntMaxBytesP;
    private static int zeroQ;
    private static int varIntMaskR;
    private static int varIntShiftS;
    private static int varIntFlagT;
    private static int varIntStopU;
    private static int varIntLimitV;
    private static long longConstW;
    private static long allowedFlags;
    private static int maxStringLength;
    private static int shiftBitsZ;
    private static long longConstAa;
    private static int maskAb;
    private static int zeroAc;
    private static int varIntFlagAd;
    private static int varIntFlagAe;
    private static int maskAf;
    private static int shiftBitsAg;
    private static int shiftBitsAh;
    private static int shiftBitsAi;
    private static int varIntFlagAj;
    private static int varIntLimitAk;
    private static int shiftBitsAl;
    private static int flagBitAm;
    private static int shiftBitsAn;
    private static int shiftBitsAo;
    private static int maskAp;
    private static int maskAq;
    private static int shiftBitsAr;
    private static int shiftBitsAs;
    private static int shiftBitsAt;
    private static int shiftBitsAu;
    private static int shiftBitsAv;
    private static int shiftBitsAw;
    private static int shiftBitsAx;
    private static int shiftBitsAy;
    private static int maskAz;
    private static int maskBa;
    private static int maskBb;
    private static int shiftBitsBc;
    private static int shiftBitsBd;
    private static int shiftBitsBe;
    private static int shiftBitsBf;
    private static int shiftBitsBg;
    private static int maskBh;
    private static int flagBitBi;
    private static int shiftBitsBj;
    private static int shiftBitsBk;
    private static int maskBl;
    private static int maskBm;
    private static int shiftBitsBn;
    private static int shiftBitsBo;
    private static int maskBp;
    private static int flagBitBq;
    private static int flagBitBr;
    private static int flagBitBs;
    private static int shiftBitsBt;
    private static int flagBitBu;
    private static int shiftBitsBv;
    private static int shiftBitsBw;
    private static int maskBx;
    private static int maskBy;
    private static int shiftBitsBz;
    private static int maskCa;
    private static int maskCb;
    private static long longConstCc;
    private static int maskCd;
    private static int zeroCe;
    private static int shiftBitsCf;
    private static int maskCg;
    private static long longConstCh;
    /**
     * These two initializers come after the static block in the source, and Java runs static
     * initializers in textual order, so they are set after initStringTable. Only readBoundedString
     * reads them.
     */
    private static int boundedStringMessageIndex = Integer.reverse(0);
    private static long boundedStringMessageKey = Long.reverse(-1148263030918528105L);

    /**
     * Throws x unchanged. The cast to T is unchecked and erased, so a checked exception passes
     * through without being declared. The RuntimeException return type lets callers write throw
     * rethrow(ex), so the compiler treats that path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Each instance holds either a linked value or the LinkageError raised while linking it. get()
     * rethrows the stored error, so a failed link keeps failing the same way instead of being
     * retried.
     */
    private static final class CallSiteCache {
        final Object value;
        final LinkageError error;

        /**
         * There are six cells: 0 and 2 to 5 serve stringSite0 to stringSite4, and cell 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(6);

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs an entry only into an empty cell, and the cell is read back
         * afterwards. When threads race, every caller therefore returns the entry the first winner
         * stored.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the handle with the given arguments and requires a CallSite whose target type
         * equals bootstrapArguments[2]. The stringSite methods pass stringSiteType() in that slot.
         * Errors propagate unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... bootstrapArguments) {
            try {
                Object csObject = handle.invokeWithArguments(bootstrapArguments);
                if (!(csObject instanceof CallSite)) throw new ClassCastException();
                CallSite cs = (CallSite)csObject;
                if (!cs.getTarget().type().equals(bootstrapArguments[2])) throw new WrongMethodTypeException();
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Produces a constant rather than a call site. The handle must take a Lookup first plus at
         * least one more parameter. Its result passes through identity(expectedType), so a value
         * of the wrong type raises ClassCastException, which is reported as BootstrapMethodError.
         */
        static Object constant(MethodHandle handle, Object... bootstrapArguments) {
            try {
                // MUST have a caller parameter.
                MethodType handleType = handle.type();
                if (handleType.parameterCount() < 2 || handleType.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Object constant = handle.invokeWithArguments(bootstrapArguments);

                Class<?> expectedType = (Class<?>)bootstrapArguments[2];
                return MethodHandles.identity(expectedType).invoke(constant);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything
         * else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }

            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                e = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the inner cause when one exists, and otherwise the
            // reflective exception itself.
            e.initCause(cause.getCause() == null ? cause : cause.getCause());
            return e;
        }

        /**
         * This is the same unchecked rethrow as rethrow. The stringSite methods use it so that a
         * throwable from the call-site target, checked or not, reaches their caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }

    /**
     * Has the signature described by bootstrapType. It returns a MutableCallSite whose target is
     * static method a, found through the given lookup and adapted with asType to the requested
     * type. Any failure becomes a RuntimeException whose message includes the requested name and
     * type.
     */
    private static Object bootstrapCallSite(
            MethodHandles.Lookup lookup,
            String name,
            MethodType type
    ) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(BufferCodec.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringDecoderF2.decode("", (byte)87, 65), BufferCodec.class.getClassLoader())).asType(type)
            );
        } catch (Exception cause) {
            throw new RuntimeException(DescriptorDecoder2.reveal("", (byte)87, 66) + name + StringCipherD.decrypt("", (byte)87, 68) + type.toString(), cause);
        }
    }
    private static MethodHandle bootstrapHandle(){
        // The bootstrap handle is looked up once and kept in cell 1. A
        // ReflectiveOperationException is converted by failure and kept as well, so every later
        // call rethrows it from get().
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(BufferCodec.class, "", bootstrapType());
                cache = CallSiteCache.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Lookup, String and MethodType returning Object, which matches the argument order the
     * stringSite methods pass to CallSiteCache.site.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[]{
                MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * (int, long) returning String, which the target must match exactly because the stringSite
     * methods call it with invokeExact.
     */
    private static MethodType stringSiteType(){
        Class<?>[] types = new Class<?>[]{
                int.class,
                long.class};
        return MethodType.methodType(String.class, types);
    }


    private static void initStringTable(){
        try {
            BufferCodec.desKeyBits = -1602500028726704113L;

            long keyDecoder = BufferCodec.desKeyBits;
            // The stored value is XORed with a fixed mask, the same mask method a applies, to give
            // the key material.
            long deobfKey = keyDecoder ^ 0x3e0e3615cd3b873cL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // Key bytes are taken big-endian: byte i is (deobfKey << 8i) >>> 56. For
            // 0x0102030405060708 this gives 01, 02, and so on up to 08, and index 0 uses the same
            // formula with no left shift.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(deobfKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (deobfKey << i * 8 >>> 56);
            }

            SecretKey key = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, key, new IvParameterSpec(new byte[8]));
            // caseCount is 1, so the loop runs only with i = 0. Case 0 fills encodedStrings slots
            // 0 to 4 and then falls through to default, whose continue ends that pass.
            int caseCount = 1;
            for(int i = 0; i < caseCount; i++) {
                switch(i) {
                    case 1:
                        BufferCodec.encodedStrings[0] = StringDecoderG.decrypt("", (byte)103, 68);
                        BufferCodec.encodedStrings[1] = StringDecoderF2.decode("", (byte)103, 65);
                        BufferCodec.encodedStrings[2] = ErrorMessageDecoder.unmask("", (byte)103, 67);
                        BufferCodec.encodedStrings[3] = DescriptorDecoder2.decrypt("", (byte)103, 68);
                        BufferCodec.encodedStrings[4] = StringDecoderF.decrypt("", (byte)103, 68);
                        break;
                    case 2:
                        BufferCodec.encodedStrings[0] = StringDecoderF4.unmask("", (byte)103, 67);
                        break;
                    case 4:
                        BufferCodec.encodedStrings[0] = StringCipherD.decrypt("", (byte)103, 68);
                        break;
                    case 0:
                        BufferCodec.encodedStrings[0] = ConfigStringDecoder.decode("", (byte)103, 65);
                        BufferCodec.encodedStrings[1] = StringDecoderA.restore("", (byte)103, 69);
                        BufferCodec.encodedStrings[2] = LiteralDecoderTwo.decrypt("", (byte)103, 68);
                        BufferCodec.encodedStrings[3] = LabelDecoder.unmask("", (byte)103, 67);
                        BufferCodec.encodedStrings[4] = DescriptorDecoder2.restore("", (byte)103, 69);
                    default:
                        continue;
                }
            }
        }  catch(Throwable ex) {
            // Throwables of every type, checked ones included, leave through rethrow, which makes
            // class initialization fail.
            throw rethrow(ex);
        }

    }

    /**
     * stringCache holds decrypted text per index and stays null until method a fills that index.
     * encodedStrings holds the Base64 input for the same index.
     */
    private static long desKeyBits;
    private static String[] encodedStrings;
    private static String[] stringCache;
    private static int stringTableSizeA;
    private static int stringTableSizeB;

    // Resolved by name ("a") from bootstrapCallSite, so the name must stay.
    private static String a(int encryptedStringIndex, long descriptor) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is descriptor XOR 2 XOR the mask from initStringTable, split into eight
        // big-endian bytes as there. The cache is keyed by index alone, so the descriptor matters
        // only on the first call for each index.
        long deobfKey = descriptor ^ 2L ^ 0x3e0e3615cd3b873cL;

        // An out-of-range index fails here with ArrayIndexOutOfBoundsException, before any
        // decryption.
        if(stringCache[encryptedStringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch(Exception ex) {
                // A failure to obtain the cipher or the key factory becomes a RuntimeException
                // with no cause attached.
                throw new RuntimeException(
                        CipherErrorDecoder.decrypt("", (byte)35, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(deobfKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (deobfKey << i * 8 >>> 56);
            }

            SecretKey key = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));


            cipher.init(2, key, new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it in one doFinal call and reads the
            // result as UTF-8. Padding and block-size failures propagate as the declared checked
            // exceptions.
            stringCache[encryptedStringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[encryptedStringIndex])), StandardCharsets.UTF_8);
        }

        return stringCache[encryptedStringIndex];
    }

    /**
     * Writes the tag type, then the name if one is given, then the payload, directly into buf.
     * writeUTF prefixes the name with a two-byte length in modified UTF-8, and a null name adds
     * nothing between type and payload. An IOException is rethrown as a RuntimeException carrying
     * a message from stringSite3.
     */
    public static void writeNbtPacket(ByteBuf buf, Tag tag, @Nullable String name) {
        try {
            DataOutputStream out = new DataOutputStream(new ByteBufOutputStream(buf));
            tag.writeType(out);
            if (name != null) {
                out.writeUTF(name);
            }
            tag.writePayload(out);
        } catch (IOException e) {
            throw new RuntimeException(stringSite3(shiftBitsCf & maskCg, longConstCh), e);
        }
    }
    public static void writeVarInt(
            ByteBuf buf,
            int value
    ) {
        // One-byte and two-byte values are handled inline, and wider values go to writeVarIntFull.
        if ((value & varIntFlagAd) == 0) {
            buf.writeByte(value);
        } else if ((value & varIntFlagAe) == 0) {
            // writeShort is big-endian, so the low group combined with its flag is shifted into
            // the high half to be emitted first.
            buf.writeShort(
                    ((value & maskAf | shiftBitsAg) << shiftBitsAh) | (value >>> shiftBitsAi)
            );
        } else {
            writeVarIntFull(buf, value);
        }
    }
    /**
     * Uses the same accumulation as readVarIntBounded, with the limit fixed at varIntMaxBytesP and
     * its own constants. Running out of bytes or of limit without a stopping byte throws
     * CorruptedFrameException instead of returning a fallback.
     */
    public static int readVarInt(ByteBuf buf) {
        int ret = varIntAccumO;
        int maxRead = Math.min(varIntMaxBytesP, buf.readableBytes());
        for (int i = zeroQ; i < maxRead; i++) {
            int part = buf.readByte();
            ret |= (part & varIntMaskR) << i * varIntShiftS;
            if ((part & varIntFlagT) != varIntStopU) {
                return ret;
            }
        }

        // The message key is longConstW XOR allowedFlags, resolved through stringSite4.
        throw new CorruptedFrameException(stringSite4(varIntLimitV, longConstW ^ allowedFlags));
    }

    public static @Nullable String readString(ByteBuf buf, int cap) {
        // The prefix read is bounded by BufferHolder.varIntLength(cap). A negative length, a
        // length above cap, or a length beyond the readable bytes gives null. For example, with
        // cap 16 a prefix of 20 gives null, and so does a prefix of 10 with only 4 bytes left. The
        // prefix is already consumed at that point.
        int length = readVarIntBounded(buf, BufferHolder.varIntLength(cap));
        if (length < 0 || length > cap || buf.readableBytes() < length) {
            return null;
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Links on first use into cell 0 and reuses the link afterwards. CallSiteCache.site reports
     * failures as Errors; BootstrapMethodError is a LinkageError, so such failures are cached,
     * while other Errors propagate uncached. invokeExact needs the exact type (int, long) String,
     * which is why the result is cast to String. writeByteArray is the caller.
     */
    private static String stringSite0(int site, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(0, null, e);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(site, key);
        } catch (Throwable ex) { throw CallSiteCache.pass(ex); }
    }
    /**
     * Follows the same pattern on cell 2, for the limit message in readBoundedString.
     */
    private static String stringSite1(int site, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(site, key);
        } catch (Throwable ex) { throw CallSiteCache.pass(ex); }
    }
    /**
     * Follows the same pattern on cell 3, for the length message in writeString.
     */
    private static String stringSite2(int site, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(3, null, e);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(site, key);
        } catch (Throwable ex) { throw CallSiteCache.pass(ex); }
    }
    /**
     * Follows the same pattern on cell 4, for the failure message in writeNbtPacket.
     */
    private static String stringSite3(int site, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(4, null, e);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(site, key);
        } catch (Throwable ex) { throw CallSiteCache.pass(ex); }
    }
    /**
     * Follows the same pattern on cell 5, for readVarInt when a prefix does not terminate.
     */
    private static String stringSite4(int site, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(5, null, e);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(site, key);
        } catch (Throwable ex) { throw CallSiteCache.pass(ex); }
    }

}
