/*
 * Encodes variable-length integers, length-prefixed byte arrays and UTF-8 strings onto Netty
 * ByteBufs, and decodes the integers. Every bit mask, shift and limit it uses is read from static
 * fields set in the class initializer. writeVarInt handles the one- and two-byte forms and
 * otherwise defers to writeVarIntFull; writeByteArray and writeString prefix their payloads with
 * such a length. Oversized payloads throw DecoderException, whose message format comes from
 * decryptSiteA or decryptSiteB; these link a call site on first use and cache it, or its linkage
 * error, in a shared slot array. The initializer also fills a string table and must complete
 * before any method can run.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class PacketBufferCodec {

    /**
     * Each of these fields is assigned once in the static block and only read afterwards. Changing
     * an initializer expression changes the bytes the write methods emit and the values readVarInt
     * accepts.
     */
    private static int emptyIndex;
    private static long stringKeyLong;
    private static long stringKeyLowB;
    private static int arrayIndexOffset;
    private static int stringErrorLimitIndex;
    private static int readStringLengthIndex;
    private static int readVarIntInitialBounded;
    private static int loopStartIndex;
    private static int varIntPayloadMask;
    private static int varIntPayloadShift;
    private static int continuationMaskBits;
    private static int varIntTerminator;
    private static int varIntDefault;
    private static int readVarIntInitial;
    private static int maxVarIntBytes;
    private static int readVarIntStartIndex;
    private static int readVarIntPayloadMask;
    private static int varIntShift;
    private static int varIntMaskV;
    private static int continuationBitValue;
    private static int varIntErrorKeyCode;
    private static long varIntErrorKey;
    private static int maxStringLength;
    private static int errorKeyString;
    private static long stringKeyHigh;
    private static long stringKeyHighB;
    private static int maxIntArrayIndex;
    private static int errorIndexZero;
    private static int varIntMaskLow7Bits;
    private static int varIntFlagH;
    private static int varIntMaskInc;
    private static int varIntFlagA;
    private static int varIntFlagG;
    private static int varIntShift8;
    private static int varIntMaskR;
    private static int varIntMask16;
    private static int varIntMaskL;
    private static int varIntBitFlag;
    private static int varIntShiftE;
    private static int varIntShift16;
    private static int varIntMaskG;
    private static int varIntMaskF;
    private static int varIntFlagE;
    private static int varIntShiftF;
    private static int varIntMaskO;
    private static int varIntMaskLow7;
    private static int varIntMaskW;
    private static int varIntBitOffset;
    private static int varIntMaskT;
    private static int varIntMaskD;
    private static int varIntMask24;
    private static int varIntFlagB;
    private static int varIntFlagD;
    private static int varIntMaskA;
    private static int varIntMaskK;
    private static int varIntShiftA;
    private static int varIntFlagF;
    private static int varIntMaskB;
    private static int varIntMaskS;
    private static int varInt32MaskHigh;
    private static int varIntFlagC;
    private static int varIntMaskQ;
    private static int varInt24MaskHigh;
    private static int varIntMaskJ;
    private static int varIntShiftD;
    private static int varIntShiftG;
    private static int varIntMaskE;
    private static int varIntShiftB;
    private static int varIntShiftC;
    private static int varIntMaskH;
    private static int varIntMaskI;
    private static int varIntMaskP;
    private static int varIntMaskM;
    private static int varIntMaskU;
    private static int varIntMaskN;
    private static int varIntMaskC;
    private static int varIntShiftH;
    private static int maxByteArrayLength;
    private static int errorKeyByteArray;
    private static long stringKeyLow;
    private static long stringKeyAlt;
    private static int errorArgCount;
    private static int errorArgIndexZero;
    private static int stringArraySize;
    private static int stringTableSize;
    /**
     * Both arrays are sized from fields computed earlier in the static block, so those size
     * assignments must come before the allocations.
     */
    private static String[] decryptedCache;
    private static String[] stringTable;
    private static long decryptKeyLong;

    static {
        emptyIndex = (0 >>> 181 | 0 << ~181 + 1) & ~0;
        stringKeyLong = Long.reverse(6477897771192204980L);
        stringKeyLowB = Long.reverse(-3170534137668829184L);
        arrayIndexOffset = Integer.reverse(1073741824);
        stringErrorLimitIndex = (0 >>> 93 | 0 << -93) & ~0;
        readStringLengthIndex = (262144 >>> 114 | 262144 << -114) & ~0;
        readVarIntInitialBounded = 0 >>> 218 | 0 << -218;
        loopStartIndex = 0 >>> 92 | 0 << -92;
        varIntPayloadMask = (8128 >>> 102 | 8128 << -102) & ~0;
        varIntPayloadShift = Integer.reverse(-536870912);
        continuationMaskBits = (1073741824 >>> 87 | 1073741824 << -87) & ~0;
        varIntTerminator = (1048576 >>> 237 | 1048576 << ~237 + 1) & ~0;
        varIntDefault = Integer.reverse(-1);
        readVarIntInitial = 0 >>> 247 | 0 << -247;
        maxVarIntBytes = 655360 >>> 113 | 655360 << -113;
        readVarIntStartIndex = (0 >>> 185 | 0 << -185) & ~0;
        readVarIntPayloadMask = (65024 >>> 105 | 65024 << -105) & ~0;
        varIntShift = 469762048 >>> 26 | 469762048 << ~26 + 1;
        varIntMaskV = 16777216 >>> 113 | 16777216 << -113;
        continuationBitValue = (16384 >>> 7 | 16384 << ~7 + 1) & ~0;
        varIntErrorKeyCode = Integer.reverse(Integer.MIN_VALUE);
        varIntErrorKey = Long.reverse(-8221851412545093964L);
        maxStringLength = Integer.reverse(-131072);
        errorKeyString = Integer.reverse(1073741824);
        stringKeyHigh = Long.reverse(6477897771192204980L);
        stringKeyHighB = Long.reverse(-3170534137668829184L);
        maxIntArrayIndex = Integer.reverse(Integer.MIN_VALUE);
        errorIndexZero = (0 >>> 157 | 0 << ~157 + 1) & ~0;
        varIntMaskLow7Bits = Integer.reverse(33554431);
        varIntFlagH = (2147475456 >>> 191 | 2147475456 << -191) & ~0;
        varIntMaskInc = Integer.reverse(-33554432);
        varIntFlagA = Integer.reverse(16777216);
        varIntFlagG = Integer.reverse(268435456);
        varIntShift8 = Integer.reverse(-536870912);
        varIntMaskR = Integer.reverse(33554431);
        varIntMask16 = (-4194049 >>> 168 | -4194049 << -168) & ~0;
        varIntMaskL = Integer.reverse(-33554432);
        varIntBitFlag = Integer.reverse(16777216);
        varIntShiftE = 65536 >>> 173 | 65536 << ~173 + 1;
        varIntShift16 = Integer.reverse(-536870912);
        varIntMaskG = Integer.reverse(2047);
        varIntMaskF = 260096 >>> 75 | 260096 << ~75 + 1;
        varIntFlagE = Integer.reverse(16777216);
        varIntShiftF = 2048 >>> 71 | 2048 << ~71 + 1;
        varIntMaskO = (448 >>> 38 | 448 << ~38 + 1) & ~0;
        varIntMaskLow7 = (2130706432 >>> 24 | 2130706432 << ~24 + 1) & ~0;
        varIntMaskW = (128 >>> 128 | 128 << ~128 + 1) & ~0;
        varIntBitOffset = (16 >>> 1 | 16 << -1) & ~0;
        varIntMaskT = (56 >>> 162 | 56 << ~162 + 1) & ~0;
        varIntMaskD = Integer.reverse(15);
        varIntMask24 = Integer.reverse(-33554432);
        varIntFlagB = Integer.reverse(16777216);
        varIntFlagD = Integer.reverse(402653184);
        varIntMaskA = -2147483645 >>> 159 | -2147483645 << ~159 + 1;
        varIntMaskK = Integer.reverse(-33554432);
        varIntShiftA = 8 >>> 60 | 8 << ~60 + 1;
        varIntFlagF = Integer.reverse(134217728);
        varIntMaskB = (-2147483645 >>> 158 | -2147483645 << ~158 + 1) & ~0;
        varIntMaskS = (266338304 >>> 245 | 266338304 << -245) & ~0;
        varInt32MaskHigh = Integer.reverse(16777216);
        varIntFlagC = Integer.reverse(268435456);
        varIntMaskQ = Integer.reverse(-1476395008);
        varInt24MaskHigh = 2080768 >>> 142 | 2080768 << ~142 + 1;
        varIntMaskJ = (16777216 >>> 145 | 16777216 << ~145 + 1) & ~0;
        varIntShiftD = 98304 >>> 44 | 98304 << -44;
        varIntShiftG = Integer.reverse(-536870912);
        varIntMaskE = Integer.reverse(-33554432);
        varIntShiftB = 256 >>> 97 | 256 << -97;
        varIntShiftC = (4 >>> 62 | 4 << -62) & ~0;
        varIntMaskH = Integer.reverse(1879048192);
        varIntMaskI = Integer.reverse(-33554432);
        varIntMaskP = (256 >>> 225 | 256 << ~225 + 1) & ~0;
        varIntMaskM = Integer.reverse(268435456);
        varIntMaskU = Integer.reverse(-1476395008);
        varIntMaskN = Integer.reverse(-33554432);
        varIntMaskC = (256 >>> 1 | 256 << ~1 + 1) & ~0;
        varIntShiftH = (112 >>> 226 | 112 << ~226 + 1) & ~0;
        maxByteArrayLength = (32767 >>> 224 | 32767 << ~224 + 1) & ~0;
        errorKeyByteArray = (12582912 >>> 214 | 12582912 << ~214 + 1) & ~0;
        stringKeyLow = Long.reverse(6477897771192204980L);
        stringKeyAlt = Long.reverse(-3170534137668829184L);
        errorArgCount = Integer.reverse(Integer.MIN_VALUE);
        errorArgIndexZero = Integer.reverse(0);
        stringArraySize = Integer.reverse(536870912);
        stringTableSize = Integer.reverse(536870912);
        // The arrays must exist before decodeStringTable runs, because it writes fixed indices of
        // stringTable.
        decryptedCache = new String[stringArraySize];
        stringTable = new String[stringTableSize];
        // The checked security exceptions are wrapped in ExceptionInInitializerError. If this step
        // fails, the class never initializes, and every later use fails with NoClassDefFoundError.
        try {
            decodeStringTable();
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * A value with no bits set under varIntMaskLow7Bits fits the single-byte form; writeByte keeps
     * only the low eight bits. The second test selects a two-byte form packed into one big-endian
     * writeShort. Everything wider goes to writeVarIntFull, which tests again from its narrowest
     * form.
     */
    public static void writeVarInt( ByteBuf buf, int i ) {
        if ((i & varIntMaskLow7Bits) == 0)
            buf.writeByte(i);
        else if ((i & varIntFlagH) == 0)
            buf.writeShort((i & varIntMaskInc | varIntFlagA) << varIntFlagG | i >>> varIntShift8);
        else {
            writeVarIntFull(buf, i);
        }
    }

    /**
     * The length is checked before anything is written, so a rejected array leaves the buffer
     * unchanged. The format arguments array is sized by errorArgCount, and the length is stored at
     * errorArgIndexZero.
     */
    public static void writeByteArray( ByteBuf buf, byte[] bytes ) {
        if (bytes.length > maxByteArrayLength) {
            String format = decryptSiteA(errorKeyByteArray, stringKeyLow ^ stringKeyAlt);
            Object[] args = new Object[errorArgCount];
            args[errorArgIndexZero] = bytes.length;
            throw new DecoderException(String.format(format, args));
        }
        // The length prefix is written before the raw bytes, so a reader must decode the integer
        // first and then take exactly that many bytes.
        writeVarInt( buf, bytes.length );
        buf.writeBytes(bytes);
    }

    /**
     * Masks are tested from narrowest to widest, and the first mask that shares no bits with i
     * picks the width: one byte, then short, medium, int, and finally int plus byte. Each
     * multi-byte branch shifts groups of value bits down, masks them, ORs in a flag and moves them
     * into their byte slot, all within a single big-endian write.
     */
    private static void writeVarIntFull( ByteBuf buf, int i) {
        if ((i & varIntMaskR) == 0) buf.writeByte(i);
        else if ((i & varIntMask16) == 0)
            buf.writeShort((i & varIntMaskL | varIntBitFlag) << varIntShiftE | i >>> varIntShift16);
        else if ((i & varIntMaskG) == 0)
            buf.writeMedium((i & varIntMaskF | varIntFlagE) << varIntShiftF | (i >>> varIntMaskO & varIntMaskLow7
                    | varIntMaskW) << varIntBitOffset | i >>> varIntMaskT);
        else if ((i & varIntMaskD) == 0)
            buf.writeInt((i & varIntMask24 | varIntFlagB) << varIntFlagD | (i >>> varIntMaskA & varIntMaskK | varIntShiftA) << varIntFlagF | (i >>> varIntMaskB & varIntMaskS | varInt32MaskHigh) << varIntFlagC | i >>> varIntMaskQ);
        else {
            // The widest form writes four bytes with writeInt and then a final byte holding the
            // remaining top bits. The two writes must stay in this order.
            buf.writeInt((i & varInt24MaskHigh | varIntMaskJ) << varIntShiftD | (i >>> varIntShiftG & varIntMaskE | varIntShiftB) << varIntShiftC | (i >>> varIntMaskH & varIntMaskI | varIntMaskP) << varIntMaskM | (i >>> varIntMaskU & varIntMaskN | varIntMaskC));
            buf.writeByte(i >>> varIntShiftH);
        }
    }

    /**
     * Reads at most min(limit, readableBytes) bytes, so it never reads past the buffer's end. A
     * zero or negative limit, or an empty buffer, skips the loop and returns varIntDefault without
     * consuming anything.
     */
    public static int readVarInt( ByteBuf buf, int limit) {
        int i = readVarIntInitialBounded;
        int j = Math.min(limit, buf.readableBytes());

        for (int m = loopStartIndex; m < j; ++m) {
            byte b0 = buf.readByte();
            // Byte m contributes its masked payload shifted left by m * varIntPayloadShift, so the
            // first byte read supplies the lowest bits. For example, the third byte (m = 2) is
            // shifted by twice that amount. Java uses only the low five bits of an int shift
            // count.
            i |= (b0 & varIntPayloadMask) << m * varIntPayloadShift;
            // A byte whose masked bits differ from varIntTerminator ends the value, and the result
            // is returned immediately.
            if ((b0 & continuationMaskBits) != varIntTerminator)
                return i;
        }

        // This is reached only when the byte budget runs out before a terminating byte. Bytes
        // already read stay consumed.
        return varIntDefault;
    }

    public static void writeString( ByteBuf buf, String s) {
        // The limit is checked against s.length(), which counts UTF-16 chars, not encoded bytes. A
        // char can take up to three UTF-8 bytes, so the byte-length prefix can exceed
        // maxStringLength.
        if (s.length() > maxStringLength) {
            String format = decryptSiteB(errorKeyString, stringKeyHigh ^ stringKeyHighB);
            Object[] args = new Object[maxIntArrayIndex];
            args[errorIndexZero] = s.length();
            throw new DecoderException(String.format(format, args));
        } else {
            // The string is encoded once, so the prefix written next is the UTF-8 byte count, not
            // the char count.
            byte[] abyte = s.getBytes(StandardCharsets.UTF_8);
            writeVarInt( buf, abyte.length);
            buf.writeBytes(abyte);
        }
    }

    // Derives a DES key from the seed and fills the string table.
    private static void decodeStringTable() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        decryptKeyLong = 3277825486486005658L;
        int iteratorStop = 1;
        // The key material is the XOR of the stored seed with a fixed constant. Changing either
        // value changes every decrypted result.
        long secKeyVal = decryptKeyLong ^ 0x5bfe478d090c1427L;
        Cipher instance =
            Cipher.getInstance(new String(      new byte[]
                    { }, StandardCharsets.UTF_8));
        SecretKeyFactory decoder =
            SecretKeyFactory.getInstance(new String(  new byte[] { }, StandardCharsets.UTF_8));
        byte[] keyBits = new byte[8];
        // The key bytes are filled most significant first. Byte 0 is the top eight bits of
        // secKeyVal.
        keyBits[0] = (byte) (int) (secKeyVal >>> 56);
        // For index k, shifting left by k * 8 discards the k higher bytes, and >>> 56 keeps the
        // next one. For k = 1, the left shift by 8 drops byte 0, leaving the second-highest byte.
        // keyBits therefore ends up as the big-endian form of secKeyVal.
        for (int unexeCounter = 1; unexeCounter < 8; unexeCounter++) keyBits[
                unexeCounter] = (byte) (int) (
                                        secKeyVal << unexeCounter * 8 >>> 56);
        // The cipher is initialized before the table is filled, so an invalid key throws before
        // any table entry is set.
        instance.init(Cipher.DECRYPT_MODE,
                                decoder.generateSecret(new DESKeySpec(keyBits)),
                                new IvParameterSpec(new byte[8]));
        // With iteratorStop at 1, only stage 0 executes, filling slots 0 to 3. Each case writes
        // fixed indices, so stringTable must hold at least four entries.
        for (int stage = 0; stage < iteratorStop; stage++) {
            switch (stage) {
            case 0:
                stringTable[0] = DecoderZeta.decryptG("", (byte) 98, 67);
                stringTable[1] = StringDecoderE2.decryptE("", (byte) 98, 66);
                stringTable[2] = StringDecoderB3.decryptF("", (byte) 98, 69);
                stringTable[3] = ErrorMessages.decryptC("", (byte) 98, 65);
                break;
            case 1:
                stringTable[0] = StringDecoderB3.decryptF("", (byte) 98, 69);
                stringTable[1] = StringDecryptor8.decryptF("", (byte) 98, 70);
                stringTable[2] = StringDecoderD2.decryptB("", (byte) 98, 66);
                stringTable[3] = StringDecryptor8.decryptE("", (byte) 98, 69);
                break;
            case 2:
                stringTable[0] = StringDecoderB.decryptB("", (byte) 98, 66);
                break;
            case 4:
                stringTable[0] = DecoderZeta.decryptA("", (byte) 98, 65);
                break;
            default:
                break;
            }
        }
    }


    // ------------------------------------------------------------------
    // Lazily linked call sites that resolve the error message formats
    // ------------------------------------------------------------------
    private static String decryptSiteA(int s, long k) {
        // Slot 0 of the shared array caches this site. The first caller links it by invoking the
        // bootstrap handle from CS_BOOT with a lookup, a name and decryptType(). A LinkageError
        // raised while linking is stored instead, and keep returns whichever record won, so
        // concurrent callers share one result.
        CallSiteLinkage linked = CallSiteLinkage.CS_MH.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.linkage(CS_BOOT(),
                        MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact static signature (int, long)String, which is why there
            // is a cast to String. Changing the argument types here breaks the call with
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s, k);
        } catch (Throwable t) {
            // Any Throwable from the target is rethrown unchanged through CS_THROW, including
            // checked exceptions.
            throw CallSiteLinkage.CS_THROW(t);
        }
    }

    private static MethodHandle CS_BOOT() {
        // Slot 1 caches the bootstrap method handle. Reflective lookup failures are converted by
        // failure into a LinkageError, stored, and rethrown by get on every later call.
        CallSiteLinkage holder = CallSiteLinkage.CS_MH.get(1);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(PacketBufferCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                holder = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                holder = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) holder.get();
    }

    /**
     * Matches the three arguments that linkage passes to the bootstrap: Lookup, String name and
     * MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Must agree with both invokeExact calls and with the target-type check in linkage, which
     * compares against this value.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    /**
     * Works like decryptSiteA but caches in slot 2. Each slot holds its own site, so the indices
     * must stay distinct.
     */
    private static String decryptSiteB(int s, long k) {
        CallSiteLinkage linked = CallSiteLinkage.CS_MH.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.linkage(CS_BOOT(),
                        MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s, k);
        } catch (Throwable t) {
            throw CallSiteLinkage.CS_THROW(t);
        }
    }

    /**
     * An immutable record per slot holding either a linked object or the LinkageError that
     * prevented linking.
     */
    private static final class CallSiteLinkage {

        /**
         * Three slots: 0 for decryptSiteA's site, 1 for the bootstrap handle, 2 for decryptSiteB's
         * site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> CS_MH = new AtomicReferenceArray<>(3);
        final Object site;
        final LinkageError error;

        CallSiteLinkage(Object site, LinkageError error) {
            this.site = site;
            this.error = error;
        }

        /**
         * The args are lookup, name and type. The result must be a CallSite whose target type
         * equals args[2]. Errors propagate unchanged; any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object linkage(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type()
                        .equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rejects a bootstrap handle with fewer than two parameters or whose first parameter is
         * not Lookup. The result is then passed through an identity handle of the class in
         * args[2], which casts it to that type.
         */
        static Object CallSite(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError found as the wrapped cause is returned as it is.
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            // Otherwise the exception type is mapped: IllegalAccessException to
            // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
            // to NoSuchFieldError, and anything else stays IncompatibleClassChangeError. The cause
            // is then set to the inner cause if there is one, else to the exception itself.
            LinkageError err = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) err = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException)  err = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException)   err = new NoSuchFieldError(cause.getMessage());
            err.initCause(cause.getCause() != null ? cause.getCause() : cause);
            return err;
        }

        static CallSiteLinkage keep(int index, Object site, LinkageError error) {
            // compareAndSet installs a record only into an empty slot. The read that follows
            // returns the winning record, and a losing thread's own result is discarded.
            CS_MH.compareAndSet(index, null, new CallSiteLinkage(site, error));
            return CS_MH.get(index);
        }

        Object get() {
            // A stored error is thrown on every call, so a failed link fails each later use the
            // same way and is never retried.
            if (error != null) throw error;
            return site;
        }

        /**
         * The cast to T is erased at runtime, so t is thrown as-is without wrapping. The
         * RuntimeException return type only lets callers write throw; the method never returns.
         */
        static <T extends Throwable> RuntimeException CS_THROW(Throwable t) throws T {
            throw (T) t;
        }
    }
}
