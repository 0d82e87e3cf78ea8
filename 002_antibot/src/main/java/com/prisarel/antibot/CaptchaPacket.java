/*
 * Builds a play-state packet and writes it to a Netty ByteBuf, with the PacketBufferType passed to
 * write deciding which fields go out and in what encoding: byte, int, VarInt, string or node
 * group. The second constructor takes the name, value and node groups from a ConfigReader, and
 * takes its fixed flags and numbers from static fields set in the static initializer. The page
 * entry, the password and the extra argument for node-group writing are strings fetched through
 * the decryptSite methods. Each of those methods links, on first use, a call site that
 * bootstrapCallSite points at a static (int, long) String method of this class. The static
 * initializer fills the encrypted table, and method a decodes and caches its entries on demand.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.tag.CaptchaNodeGroup;

import io.netty.buffer.ByteBuf;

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
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CaptchaPacket implements NetworkField {
    /**
     * Written first, as a plain int, for every buffer type.
     */
    private final int requestId;
    private final boolean includeFlag;
    private final int widthValue;
    private final int heightValue;
    private final Set<String> pages;
    private final String nickname;
    private final int value;
    private final long sessionId;
    private final int typeCode;
    private final int paramR;
    private final String password;
    private final int extraLength;
    private final boolean negatedFlag;
    private final boolean enabledFlag;
    private final boolean useTimeout;
    private final boolean useCache;
    private final boolean useRetry;
    private final CaptchaNodeGroup nodeJ;
    private final CaptchaNodeGroup nodeK;
    private final CaptchaNodeGroup nodeL;
    private final CaptchaNodeGroup nodeM;
    private final CaptchaNodeGroup nodeN;
    private final CaptchaNodeGroup nodeO;
    private final CaptchaNodeGroup nodeP;
    private final CaptchaNodeGroup nodeQ;
    private final CaptchaNodeGroup nodeR;
    /**
     * The static ints below are assigned only in the static initializer and feed flags, table
     * indices and trailing fields. The static longs are key parts passed to the decryptSite
     * methods.
     */
    private static int reverseFlagA;
    private static int reverseFlagB;
    private static int reverseFlagC;
    private static int stringTableSize;
    private static int zeroE;
    private static int maskF;
    private static int sizeI;
    private static int zeroJ;
    private static int shiftK;
    private static int counterM;
    private static int flagN3;
    private static int flagO3;
    private static int flagP3;
    private static int maskQ2;
    private static int flagR3;
    private static int sentinelA;
    private static int sentinelB;
    private static int sentinelC;
    private static int sentinelD;
    private static int shiftMask;
    private static int maskY;
    private static int zeroMask;
    /**
     * decryptedStrings caches decoded text per slot and encryptedStrings holds the Base64 input
     * for the same slot. Both are sized from maskY and zeroMask, which works out to three.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long keyValue;
    private static long seedA;
    private static long seedB;
    private static long seedC;
    private static long timestampSeed;
    static {
        // Integer.reverse(0) is 0, so reverseFlagA, B and C start at zero. The config constructor
        // uses them for includeFlag, widthValue and heightValue.
        reverseFlagA = Integer.reverse(0);
        reverseFlagB = Integer.reverse(0);
        reverseFlagC = Integer.reverse(0);
        // Reversing Integer.MIN_VALUE moves its single set bit to bit 0, giving 1. flagO3 is
        // computed the same way.
        stringTableSize = Integer.reverse(Integer.MIN_VALUE);
        zeroE = Integer.reverse(0);
        // Shifting zero either way stays zero, so maskF, sizeI, zeroJ, flagP3 and the four
        // sentinels all end up 0.
        maskF = (0 >>> 251 | 0 << -251) & ~0;
        seedA = Long.reverse(-8315502036640318815L);
        seedB = Long.reverse(432345564227567616L);
        sizeI = (0 >>> 233 | 0 << -233) & ~0;
        zeroJ = (0 >>> 201 | 0 << -201) & ~0;
        // Java masks int shift counts to five bits, so 181 becomes 21 and -181 becomes 11. That
        // makes 2^21 >>> 21 equal 1 and 2^21 << 11 overflow to 0, so shiftK is 1. flagN3 and
        // flagR3 reduce to 1 the same way.
        shiftK = 2097152 >>> 181 | 2097152 << -181;
        seedC = Long.reverse(-8459617224716174687L);
        counterM = Integer.reverse(0);
        flagN3 = (131072 >>> 49 | 131072 << ~49 + 1) & ~0;
        flagO3 = Integer.reverse(Integer.MIN_VALUE);
        flagP3 = 0 >>> 116 | 0 << ~116 + 1;
        maskQ2 = Integer.reverse(0);
        flagR3 = 2048 >>> 235 | 2048 << ~235 + 1;
        sentinelA = (0 >>> 238 | 0 << ~238 + 1) & ~0;
        sentinelB = Integer.reverse(0);
        sentinelC = 0 >>> 152 | 0 << ~152 + 1;
        sentinelD = (0 >>> 235 | 0 << ~235 + 1) & ~0;
        // The count 86 masks to 22 and -86 masks to 10, so 2^23 >>> 22 is 2 and 2^23 << 10
        // overflows to 0. shiftMask is therefore 2, the index writeNode passes on.
        shiftMask = (8388608 >>> 86 | 8388608 << -86) & ~0;
        timestampSeed = Long.reverse(-8459617224716174687L);
        // -1073741824 has only its top two bits set, and reversing moves them to bits 0 and 1, so
        // both table sizes are 3.
        maskY = Integer.reverse(-1073741824);
        zeroMask = Integer.reverse(-1073741824);
        // The arrays must exist before decryptStrings runs, because it stores into
        // encryptedStrings.
        decryptedStrings = new String[maskY];
        encryptedStrings = new String[zeroMask];
        decryptStrings();
    }
    /**
     * Stores each argument as given, and the page set and node groups are kept by reference.
     */
    public CaptchaPacket(int requestId, boolean includeFlag, int widthValue, int heightValue, Set<String> pages, String nickname, int value, long sessionId, int typeCode, int paramR, String password, int extraLength, boolean negatedFlag, boolean enabledFlag, boolean useTimeout, boolean useCache, boolean useRetry, CaptchaNodeGroup nodeJ, CaptchaNodeGroup nodeK, CaptchaNodeGroup nodeL, CaptchaNodeGroup nodeM, CaptchaNodeGroup nodeN, CaptchaNodeGroup nodeO, CaptchaNodeGroup nodeP, CaptchaNodeGroup nodeQ, CaptchaNodeGroup nodeR) {
        this.requestId = requestId;
        this.includeFlag = includeFlag;
        this.widthValue = widthValue;
        this.heightValue = heightValue;
        this.pages = pages;
        this.nickname = nickname;
        this.value = value;
        this.sessionId = sessionId;
        this.typeCode = typeCode;
        this.paramR = paramR;
        this.password = password;
        this.extraLength = extraLength;
        this.negatedFlag = negatedFlag;
        this.enabledFlag = enabledFlag;
        this.useTimeout = useTimeout;
        this.useCache = useCache;
        this.useRetry = useRetry;
        this.nodeJ = nodeJ;
        this.nodeK = nodeK;
        this.nodeL = nodeL;
        this.nodeM = nodeM;
        this.nodeN = nodeN;
        this.nodeO = nodeO;
        this.nodeP = nodeP;
        this.nodeQ = nodeQ;
        this.nodeR = nodeR;
    }
    /**
     * Each boolean argument is true only when its static int is non-zero. With the initializer
     * values, negatedFlag, enabledFlag and useRetry are true, and the other flags plus width,
     * height, typeCode, paramR and extraLength are false or 0. The page entry uses index 0
     * (maskF), the password uses index 1 (shiftK), and sessionId is 0. nodeL through nodeR come
     * from getNodeGroup for the same tiers that write later picks them for.
     */
    public CaptchaPacket(int requestId, ConfigReader reader) {
        this(requestId, reverseFlagA !=0, reverseFlagB, reverseFlagC, WrappedSet.of(new String[]{decryptSite1(maskF, seedA ^ seedB)}), reader.getName(), reader.getValue(), 0L, sizeI, zeroJ, decryptSite2(shiftK, seedC), counterM, flagN3 !=0, flagO3 !=0, flagP3 !=0, maskQ2 !=0, flagR3 !=0, reader.getNode(PacketBufferType.INCLUDE), reader.getNode(PacketBufferType.MODE_R), reader.getNodeGroup(PacketBufferType.SKIP), reader.getNodeGroup(PacketBufferType.INCLUDE), reader.getNodeGroup(PacketBufferType.MODE_R), reader.getNodeGroup(PacketBufferType.MODE_Q), reader.getNodeGroup(PacketBufferType.MODE_P), reader.getNodeGroup(PacketBufferType.MODE_N), reader.getNodeGroup(PacketBufferType.MODE_M));
    }

    /**
     * Forwards the group to ByteBufWriter together with the string from decryptSite0 at index 2.
     * The first call links the call site, and later calls reuse it.
     */
    private void writeNode(ByteBuf buffer, CaptchaNodeGroup nbt) {
        ByteBufWriter.writeNodeGroup(buffer, nbt, decryptSite0(shiftMask, timestampSeed));
    }

    /**
     * Fields are appended in one fixed order, and the buffer type only decides whether each one is
     * present and how it is encoded, so a decoder must make the same comparisons in the same
     * order.
     */
    @Override
    public void write(ByteBuf buffer, PacketBufferType bufferType) {
        buffer.writeInt(this.requestId);
        if (bufferType .isAtLeast (PacketBufferType.INCLUDE)) {
            buffer.writeBoolean(this.includeFlag);
        }
        // Before SIZED, width goes out here as a byte. From SIZED on, it moves to the tail block
        // together with height.
        if (bufferType .isBefore(PacketBufferType.SIZED)) {
            buffer.writeByte(this.widthValue);
        }
        if (bufferType .isAtLeast (PacketBufferType.LIST)) {
            if (bufferType .isBefore(PacketBufferType.SIZED)) {
                buffer.writeByte(this.heightValue);
            }
            // The page set is written as a VarInt count followed by each entry as a string, in the
            // set's iteration order. The config constructor supplies exactly one entry.
            ByteBufWriter.writeVarInt(buffer, this.pages.size());
            for (String page : this.pages) {
                ByteBufWriter.writeString(buffer, page);
            }
            if (bufferType .isBefore(PacketBufferType.SIZED)) {
                // The checks run from MODE_M down to INCLUDE, and the first one the type satisfies
                // picks the group. For example, a type that reaches MODE_P but not MODE_N writes
                // nodeP, MODE_Q and MODE_R match only by equality, and anything left over writes
                // nodeL.
                if (bufferType .isAtLeast (PacketBufferType.MODE_M)) {
                    this.writeNode(buffer, this.nodeR);
                } else if (bufferType .isAtLeast (PacketBufferType.MODE_N)) {
                    this.writeNode(buffer, this.nodeQ);
                } else if (bufferType .isAtLeast (PacketBufferType.MODE_P)) {
                    this.writeNode(buffer, this.nodeP);
                } else if (bufferType == PacketBufferType.MODE_Q) {
                    this.writeNode(buffer, this.nodeO);
                } else if (bufferType == PacketBufferType.MODE_R) {
                    this.writeNode(buffer, this.nodeN);
                } else if (bufferType .isAtLeast (PacketBufferType.INCLUDE)) {
                    this.writeNode(buffer, this.nodeM);
                } else {
                    this.writeNode(buffer, this.nodeL);
                }
            }
            if (bufferType .isBefore(PacketBufferType.SIZED)) {
                // Types at MODE_Q or later, or at most SKIP, write the nickname at this point.
                // MODE_R writes nodeK instead and the remaining types write nodeJ, before the
                // nickname below.
                if (bufferType .isAtLeast (PacketBufferType.MODE_Q) || bufferType .isAtMost (PacketBufferType.SKIP)) {
                    ByteBufWriter.writeString(buffer, this.nickname);
                } else if (bufferType == PacketBufferType.MODE_R) {
                    this.writeNode(buffer, this.nodeK);
                } else {
                    this.writeNode(buffer, this.nodeJ);
                }
                ByteBufWriter.writeString(buffer, this.nickname);
            }
        } else if (bufferType .isAfter( PacketBufferType.INT_VALUE)) {
            buffer.writeInt(this.value);
        } else {
            buffer.writeByte(this.value);
        }
        // Between TYPED and SIZED, sessionId is written here. SIZED and later write it in the tail
        // block instead.
        if (bufferType .isAtLeast (PacketBufferType.TYPED) && bufferType .isBefore(PacketBufferType.SIZED)) {
            buffer.writeLong(this.sessionId);
        }
        if (bufferType .isBefore(PacketBufferType.NO_TYPE_CODE)) {
            buffer.writeByte(this.typeCode);
        }
        // paramR switches from a single byte to a VarInt at INCLUDE, and as a byte only its low 8
        // bits survive.
        if (bufferType .isAtLeast (PacketBufferType.INCLUDE)) {
            ByteBufWriter.writeVarInt(buffer, this.paramR);
        } else {
            buffer.writeByte(this.paramR);
        }
        if (bufferType .isBefore(PacketBufferType.LIST)) {
            ByteBufWriter.writeString(buffer, this.password);
        }
        if (bufferType .isAtLeast (PacketBufferType.NO_TYPE_CODE)) {
            ByteBufWriter.writeVarInt(buffer, this.extraLength);
        }
        if (bufferType .isAtLeast (PacketBufferType.EXTRA)) {
            ByteBufWriter.writeVarInt(buffer, this.extraLength);
        }
        if (bufferType .isAtLeast (PacketBufferType.NEGATE)) {
            buffer.writeBoolean(this.negatedFlag);
        }
        if (bufferType .isAtLeast (PacketBufferType.TYPED)) {
            buffer.writeBoolean(this.enabledFlag);
        }
        // From SIZED on, this tail block carries the fields that the earlier SIZED checks skipped:
        // useTimeout, value or nickname, nickname, sessionId, and the width and height bytes.
        if (bufferType .isAtLeast (PacketBufferType.SIZED)) {
            buffer.writeBoolean(this.useTimeout);
            if (bufferType .isAtLeast (PacketBufferType.MODE_J)) {
                ByteBufWriter.writeVarInt(buffer, this.value);
            } else {
                ByteBufWriter.writeString(buffer, this.nickname);
            }
            ByteBufWriter.writeString(buffer, this.nickname);
            buffer.writeLong(this.sessionId);
            buffer.writeByte(this.widthValue);
            buffer.writeByte(this.heightValue);
        }
        if (bufferType .isAtLeast (PacketBufferType.LIST)) {
            buffer.writeBoolean(this.useCache);
            buffer.writeBoolean(this.useRetry);
        }
        // The trailing fields come from static sentinels, not from the instance, so every packet
        // carries the same values. With the initializer values they are false or 0, and each is
        // added once the type reaches its tier.
        if (bufferType .isAtLeast (PacketBufferType.MODE_Q)) {
            buffer.writeBoolean(sentinelA!=0);
        }
        if (bufferType .isAtLeast (PacketBufferType.MODE_M)) {
            ByteBufWriter.writeVarInt(buffer, sentinelB);
        }
        if (bufferType .isAtLeast (PacketBufferType.MODE_H)) {
            ByteBufWriter.writeVarInt(buffer, sentinelC);
        }
        if (bufferType .isAtLeast (PacketBufferType.MODE_J)) {
            buffer.writeBoolean(sentinelD!=0);
        }
    }

    /**
     * Marks this packet as belonging to the PLAY connection state, whatever its contents.
     */
    @Override
    public ConnectionState getPacketType() {
        return ConnectionState.PLAY;
    }

    /**
     * Runs once from the static initializer to fill encryptedStrings. Because limite is 1, only
     * case 0 runs and it fills slots 0 to 2. Mode 2 in cipher.init is Cipher.DECRYPT_MODE.
     */
    private static void decryptStrings() {
        try {
            keyValue = -8837152629589632719L;
            long key = keyValue ^ 0xef4ba732d48b9df9L;
            Cipher cipher = Cipher.getInstance("");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("");
            byte[] raw = new byte[8];
            raw[0] = (byte) (key >>> 56);
            // Key byte i is taken big-endian from the long: shifting left by 8*i drops the higher
            // bytes and >>> 56 keeps the next one. For example, i = 1 yields bits 55 to 48.
            for (int copia = 1;
                 copia < raw.length;
                 ++copia) {
                raw[copia] = (byte) (key << 8 * copia >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            int limite = 1;
            for (int index = 0; index < limite; ++index) {
                switch (index) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderA.decode("", (byte) 20, 68);
                        encryptedStrings[1] = HexStringDecoder.decode("", (byte) 20, 68);
                        encryptedStrings[2] = HexStringDecoder.decodeAlternate("", (byte) 20, 69);
                        continue;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderD.decode("", (byte) 20, 65);
                        encryptedStrings[1] = Base64StringDecoder.decode("", (byte) 20, 67);
                        encryptedStrings[2] = CommandTextDecoder.decode("", (byte) 20, 65);
                        continue;
                    }
                    case 2: {
                        encryptedStrings[0] = LogTextDecoder.decode("", (byte) 20, 66);
                        continue;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderG.decode("", (byte) 20, 66);
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
            }
        } catch (Throwable exc) {
            // Any failure, checked or not, leaves the class initializer as the original throwable,
            // because rethrowUnchecked throws it unwrapped.
            throw rethrowUnchecked(exc);
        }
    }

    /**
     * Bootstrap used through CallSiteLinkage.site. It finds a static method of this class by name,
     * with a descriptor decoded at runtime, adapts it to the requested type with asType, and wraps
     * it in a MutableCallSite. Reflective failures become a RuntimeException whose message
     * includes the method name and type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaPacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ConfigTextDecoder.decode("", (byte) 12, 70), CaptchaPacket.class.getClassLoader())).asType(methodType));
        } catch (Exception exc) {
            throw new RuntimeException(CipherStringDecoder.decode("", (byte) 12, 65) + methodName + StringDecoderA3.decode("", (byte) 12, 70) + methodType.toString(), exc);
        }
    }

    // Looked up by name from bootstrapCallSite; decrypts and caches one string table entry.
    private static String a(int sguid, long keyPart) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's long XORed with two fixed constants, and its eight bytes are
        // then laid out big-endian as in decryptStrings.
        long key = keyPart ^ 0xef4ba732d48b9df9L ^ 0x60L;
        // A slot is decoded only while its cache entry is null, and later calls return the cached
        // string. sguid must lie between 0 and 2, the size of both tables.
        if (decryptedStrings[sguid] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance("");
                factory = SecretKeyFactory.getInstance("");
            } catch (Exception exc) {
                throw new RuntimeException(DescriptorDecoder.decode("", (byte) 6, 67));
            }
            byte[] raw = new byte[8];
            raw[0] = (byte) (key >>> 56);
            for (int copia = 1;
                 copia < raw.length;
                 ++copia) {
                raw[copia] = (byte) (key << 8 * copia >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and read back as UTF-8.
            decryptedStrings[sguid] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[sguid])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[sguid];
    }

    /**
     * The cast to T is erased, so the throwable leaves unchanged even when checked. The
     * RuntimeException return type only lets callers write throw, and the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Lazily linked, cached call sites and bootstrap handle used by the decrypt sites.
    private static final class CallSiteLinkage {
        /**
         * Cell 1 holds the bootstrap handle, and cells 0, 2 and 3 hold the call sites of
         * decryptSite0, 1 and 2. A cell keeps either a value or the LinkageError from its first
         * attempt, so a failed link is rethrown on each later call rather than retried.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps whichever holder was stored first when threads race, and get
            // returns that winner, so all callers share one result.
            CallSiteLinkage.cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return CallSiteLinkage.cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals args[2]. Errors pass through as they are, and any other throwable becomes a
         * BootstrapMethodError, so the decryptSite catch blocks only ever see LinkageError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        /**
         * For a bootstrap with at least two parameters whose first is Lookup, returns its result
         * cast through an identity handle of the class in args[2]. Any other bootstrap shape fails
         * with BootstrapMethodError.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() >= 2 && bsm.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        /**
         * If the cause is already a LinkageError, it is returned as is. Otherwise the default
         * IncompatibleClassChangeError is replaced by the matching subtype, so
         * NoSuchMethodException yields NoSuchMethodError, and the inner cause is attached when
         * present.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as rethrowUnchecked. It lets exceptions from an invoked target
         * leave the decryptSite methods unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }

    /**
     * The shape (int, long) -> String. site rejects any linked call site whose target type
     * differs, and invokeExact in the decryptSite methods depends on this exact shape.
     */
    private static MethodType decryptType() {
        Class[] typeArray = new Class[2];
        typeArray[0] = Integer.TYPE;
        typeArray[1] = Long.TYPE;
        return MethodType.methodType(String.class, typeArray);
    }

    /**
     * The shape (Lookup, String, MethodType) -> Object, matching bootstrapCallSite's parameters
     * and return type.
     */
    private static MethodType bootstrapType() {
        Class[] typeArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, typeArray);
    }

    /**
     * Looks the handle up once and keeps it in cell 1. A lookup failure is stored as a
     * LinkageError, so every later caller gets the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage holder = CallSiteLinkage.cells.get(1);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CaptchaPacket.class, "", CaptchaPacket.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                holder = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                holder = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)holder.get();
    }

    /**
     * The first call links cell 0 through bootstrapHandle and site, and later calls skip linking.
     * The index and key go straight to the call site's current target.
     */
    private static String decryptSite0(int index, long key) {
        CallSiteLinkage holder = CallSiteLinkage.cells.get(0);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(0, CallSiteLinkage.site(CaptchaPacket.bootstrapHandle(), MethodHandles.lookup(), "", CaptchaPacket.decryptType()), null);
            } catch (LinkageError linkageError) {
                holder = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same linking as decryptSite0, using cell 2. The config constructor calls it with index 0 for
     * the single page entry.
     */
    private static String decryptSite1(int index, long key) {
        CallSiteLinkage holder = CallSiteLinkage.cells.get(2);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(2, CallSiteLinkage.site(CaptchaPacket.bootstrapHandle(), MethodHandles.lookup(), "", CaptchaPacket.decryptType()), null);
            } catch (LinkageError linkageError) {
                holder = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same linking again, using cell 3. The config constructor calls it with index 1, and the
     * result becomes the password.
     */
    private static String decryptSite2(int index, long key) {
        CallSiteLinkage holder = CallSiteLinkage.cells.get(3);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(3, CallSiteLinkage.site(CaptchaPacket.bootstrapHandle(), MethodHandles.lookup(), "", CaptchaPacket.decryptType()), null);
            } catch (LinkageError linkageError) {
                holder = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
}
