/*
 * Encrypts and decrypts packet bodies with one javax.crypto Cipher and a fixed secret key, putting
 * a fresh random IV in front of each encrypted body. The constructor needs two algorithm names. It
 * gets them from a small table of Base64 strings, which is filled in the static block and
 * decrypted lazily by "a" with a key made from a long. Each name is reached through a
 * MutableCallSite that is linked on first use and cached per slot in CallSiteLinker.cells. The
 * static block must allocate both string arrays before initStrings fills them.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PacketCipher implements ByteBufCodec {

    private static int decryptMode;
    private static long keySeed;
    private static long keyMaterial;
    private static int keyAlgorithmKey;
    private static int encryptMode;
    private static int encodeInputOffset;
    private static int cacheSize;
    /**
     * One Cipher per instance; encode and decode3 re-initialise it on every call with the current
     * IV, so no cipher state carries from one packet to the next.
     */
    private final Cipher cipher;
    private final SecureRandom random;
    private static long keyMask;
    private static String[] encryptedStrings;
    private static int stringCount;
    private final SecretKeySpec secretKey;
    /**
     * Reused for each packet; its length, set by the constructor, is how many IV bytes encode
     * writes and decode3 reads, so both ends must use the same ivLength.
     */
    private final byte[] iv;
    private static int decodeInputOffset;
    private static long transformationSeed = Long.reverse(-5835595639549542618L);
    private static int outputOffset;
    private static String[] decryptedStrings;
    /**
     * Works out to 0, and transformationMask is Integer.reverse(-1) = -1, so the constructor's
     * index is 0 & -1 = 0.
     */
    private static int transformationKey = 0 >>> 12 | 0 << ~12 + 1;
    private static int transformationMask = Integer.reverse(-1);

    // Bootstrap for the string call sites; the name is looked up reflectively and links to the static method "a".
    private static Object c(MethodHandles.Lookup lookup, String callSiteName, MethodType callSiteType) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketCipher.class, new String(new byte[] { (byte) (93 + 4) }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessages.A(
                    "\u00c1\u00e3\u00e5\u00c5\u00e9\u0108\u0100\u0116\u0102\u00d1\u010f\u0105\u0113\u010d\u00d6\u00fb\u011d\u011c\u0114\u011a\u0114\u00e9", (byte) 13, 65), PacketCipher.class.getClassLoader())).asType(callSiteType));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecoder104.D(
                    "\u043f\u044c\u044b\u040e\u044e\u044a\u0445\u044e\u0459\u0448\u0415\u0448\u0456\u045d\u0453\u044d\u045b\u0461\u041d\u0795\u07a4\u07a7\u07b8\u07aa\u07ac\u0798\u07bd\u0431", (byte) 13, 68) + callSiteName + StringDecoder09.E("\u0503", (byte) 13, 69) + callSiteType.toString(), exception);
        }
    }

    /**
     * Uses slot 0 of CallSiteLinker.cells. On first use it links a call site through the "c"
     * bootstrap and caches it; a LinkageError is cached too, so every later call throws the same
     * error again. invokeExact needs the target's type to be exactly (int,long)String.
     */
    private static String decryptSite(int descriptorIndex, long methodKey) {
        CallSiteLinker callSite = CallSiteLinker.cells.get(0);
        if (callSite == null) {
            try {
                callSite = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptSiteType()), null);
            } catch (LinkageError linkageError) {
                callSite = CallSiteLinker.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(descriptorIndex, methodKey);
        } catch (Throwable cause) {
            // Throws the original Throwable unchanged, checked exceptions included, without
            // wrapping it.
            throw CallSiteLinker.pass(cause);
        }
    }

    /**
     * Same as decryptSite but cached in slot 2, so the two names get separate call sites.
     */
    private static String decryptSiteOther(int descriptorIndex, long methodKey) {
        CallSiteLinker callSite = CallSiteLinker.cells.get(2);
        if (callSite == null) {
            try {
                callSite = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptSiteType()), null);
            } catch (LinkageError linkageError) {
                callSite = CallSiteLinker.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(descriptorIndex, methodKey);
        } catch (Throwable cause) {
            throw CallSiteLinker.pass(cause);
        }
    }

    /**
     * Slot 1 holds the handle to the static bootstrap "c". A reflective lookup failure is turned
     * into the matching LinkageError, stored, and rethrown by get on every call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker callSite = CallSiteLinker.cells.get(1);
        if (callSite == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Class<?> ownerClass = PacketCipher.class;
                String methodName = "c";
                MethodType bootstrapType = bootstrapType();
                MethodHandle methodHandle = lookup.findStatic(ownerClass, methodName, bootstrapType);
                callSite = CallSiteLinker.keep(1, methodHandle, null);
            } catch (ReflectiveOperationException reflectionFailure) {
                callSite = CallSiteLinker.keep(1, null, CallSiteLinker.failure(reflectionFailure));
            } catch (LinkageError error) {
                callSite = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) callSite.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType decryptSiteType() {
        Class<?>[] parameterTypes = new Class[] { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * The key bytes are used as given, and the IV starts as ivLength zero bytes until encode or
     * decode3 fills it.
     */
    public PacketCipher(SecureRandom secureRandom, byte[] keyBytes, int ivLength) throws NoSuchAlgorithmException, NoSuchPaddingException {
        String algorithmName = decryptSite(transformationKey & transformationMask, transformationSeed);
        this.random = secureRandom;
        this.cipher = Cipher.getInstance(algorithmName);
        // keyAlgorithmKey is 1, so the key algorithm name comes from table entry 1, using a long
        // built from two statically set values.
        long materialMasked = keySeed ^ keyMask;
        String algorithmName2 = decryptSiteOther(keyAlgorithmKey, materialMasked);
        this.secretKey = new SecretKeySpec(keyBytes, algorithmName2);
        this.iv = new byte[ivLength];
    }

    // Lazily decrypts the encrypted string at the given index and caches it; the name is looked up by the bootstrap.
    private static String a(int expectedSeed, long hashValue) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keySeedResolved = hashValue ^ 112L ^ 0xa479325550add20fL;
        if (decryptedStrings[expectedSeed] == null) {
            byte[] ivEntropyBytes;
            String cipherPadding;
            Cipher primaryCipher;
            SecretKeyFactory primaryKeyFactory;
            try {
                cipherPadding = new String(new byte[] { (byte) (41 + 27), (byte) (64 + 5), (byte) (31 + 52), (byte) (10 + 37), (byte) (46 + 21), (byte) (40 + 26), (byte) (18 + 49), (byte) (36 + 11), (byte) (69 + 11), (byte) (65 + 10), 67, (byte) (77 + 6), 53, (byte) (45 + 35), (byte) (18 + 79), (byte) (25 + 75), (byte) (55 + 45), (byte) (49 + 56), (byte) (6 + 104), (byte) (66 + 37) }, StandardCharsets.UTF_8);
                primaryCipher = Cipher.getInstance(cipherPadding);
                String primaryKeyFactoryName = new String(new byte[] { 68, 69, (byte) (18 + 65) }, StandardCharsets.UTF_8);
                primaryKeyFactory = SecretKeyFactory.getInstance(primaryKeyFactoryName);
            } catch (Exception primaryFailure) {
                throw new RuntimeException(StringDecoder3.E("\u0565\u0572\u0571\u0534\u0574\u0570\u056b\u0574\u057f\u056e\u053b\u056e\u057c\u0583\u0579\u0573\u0581\u0587\u0543\u08bb\u08ca\u08cd\u08de\u08d0\u08d2\u08be\u08e3", (byte) 70, 69));
            }
            // Splits the long into 8 key bytes, most significant first: byte 0 is bits 63..56, and
            // for i = 1 the shift left by 8 followed by >>> 56 gives bits 55..48, and so on down
            // to byte 7.
            byte[] keyBytes = new byte[8];
            int b0 = (int) (keySeedResolved >>> 56);
            keyBytes[0] = (byte) b0;
            int i = 1;
            while (i < 8) {
                long shifted = keySeedResolved << i * 8;
                int part = (int) (shifted >>> 56);
                keyBytes[i] = (byte) part;
                ++i;
            }
            SecretKey desKey = primaryKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            // The IV is 8 zero bytes, the length this cipher's block size calls for here.
            IvParameterSpec desParams = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            primaryCipher.init(2, desKey, desParams);
            // The cipherPadding variable is reused to hold the Base64 text of the entry.
            cipherPadding = encryptedStrings[expectedSeed];
            ivEntropyBytes = Base64.getDecoder().decode(cipherPadding);
            byte[] decrypted = primaryCipher.doFinal(ivEntropyBytes);
            String resolvedString = new String(decrypted, StandardCharsets.UTF_8);
            // Storing the text means later calls skip the key set-up and decryption completely.
            decryptedStrings[expectedSeed] = resolvedString;
        }
        return decryptedStrings[expectedSeed];
    }

    // Holds a linked call site or handle per slot, or the linkage error that occurred while linking it.
    private static final class CallSiteLinker {

        /**
         * Slot 0 is decryptSite's call site, slot 1 the bootstrap handle and slot 2
         * decryptSiteOther's call site.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only stores into an empty slot, and the method returns whatever the slot
         * holds afterwards. If two threads race, both get the first stored entry and the loser's
         * own entry is dropped.
         */
        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            CallSiteLinker entry = new CallSiteLinker(value, error);
            cells.compareAndSet(index, null, entry);
            return cells.get(index);
        }

        /**
         * An entry holds either a value or an error, and the error is thrown again on every
         * access.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] must be the requested MethodType. The bootstrap result must be a CallSite whose
         * target has exactly that type, or the call fails. Errors pass through unchanged; other
         * throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            Object result;
            try {
                result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodHandle target = ((CallSite) result).getTarget();
                Object requestedType = args[2];
                if (!target.type().equals(requestedType)) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error bootstrapError) {
                throw bootstrapError;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
            return result;
        }

        /**
         * Only accepts a bootstrap with at least two parameters, the first a Lookup; the value it
         * returns is passed through the identity handle for the class in args[2], which checks its
         * type. Any other bootstrap shape ends in a BootstrapMethodError with no cause.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            Object result;
            try {
                if (bootstrap.type().parameterCount() >= 2) {
                    Class<?> firstParam = bootstrap.type().parameterType(0);
                    if (firstParam == MethodHandles.Lookup.class) {
                        Object rawValue = bootstrap.invokeWithArguments(args);
                        MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
                        result = identity.invoke(rawValue);
                        return result;
                    }
                }
            } catch (Error bootstrapError) {
                throw bootstrapError;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
            throw new BootstrapMethodError();
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the checks run in
         * order and the last one that matches wins, with IncompatibleClassChangeError as the
         * default; the new error's cause is the underlying cause if there is one, or else the
         * exception itself.
         */
        static LinkageError failure(ReflectiveOperationException reflectionFailure) {
            if (reflectionFailure.getCause() instanceof LinkageError) {
                return (LinkageError) reflectionFailure.getCause();
            }

            LinkageError converted = new IncompatibleClassChangeError(reflectionFailure.getMessage());

            if (reflectionFailure instanceof IllegalAccessException) {
                converted = new IllegalAccessError(reflectionFailure.getMessage());
            }

            if (reflectionFailure instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(reflectionFailure.getMessage());
            }

            if (reflectionFailure instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(reflectionFailure.getMessage());
            }

            converted.initCause(reflectionFailure.getCause() == null ? reflectionFailure : reflectionFailure.getCause());

            return converted;
        }

        /**
         * The unchecked cast lets checked exceptions escape without being declared; the
         * RuntimeException return type lets callers write "throw pass(...)".
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Fills encryptedStrings with the Base64 entries that "a" later decrypts. The loop runs only
     * for i = 0, so case 0 supplies both entries 0 and 1. Any failure is rethrown unchanged from
     * the static initializer.
     */
    private static void initStrings() {
        try {
            keyMaterial = 7277020697827983493L;
            long keySeedResolved = keyMaterial ^ 0xa479325550add20fL;
            Cipher primaryCipher = Cipher.getInstance(new String(new byte[] { (byte) (14 + 54), (byte) (23 + 46), (byte) (30 + 53), (byte) (20 + 27), (byte) (62 + 5), (byte) (63 + 3), (byte) (3 + 64), 47, (byte) (13 + 67), (byte) (66 + 9), 67, (byte) (67 + 16), (byte) (24 + 29), (byte) (58 + 22), (byte) (84 + 13), (byte) (83 + 17), (byte) (99 + 1), (byte) (97 + 8), (byte) (79 + 31), (byte) (83 + 20) }, StandardCharsets.UTF_8));
            SecretKeyFactory primaryKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (64 + 4), 69, 83 }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            int b0 = (int) (keySeedResolved >>> 56);
            keyBytes[0] = (byte) b0;
            // Builds the same big-endian 8-byte split as in "a".
            for (int i = 1; i < 8; ++i) {
                int part = (int) (keySeedResolved << i * 8 >>> 56);
                keyBytes[i] = (byte) part;
            }
            SecretKey primaryKey = primaryKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            // Mode 2 is Cipher.DECRYPT_MODE, with an 8-byte zero IV.
            primaryCipher.init(2, primaryKey, new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoder103.A("\u00f3\u00fc\u0109\u00fc\u00e4\u00db\u0100\u00fd\u0100\u0111\u0112\u0112\u0112\u0116\u00e0\u0102\u0101\u00f4\u00da\u00d5\u00ef\u0111\u0109\u00fa\u010f\u0111\u0120\u00ef\u0118\u0118\u00de\u00de", (byte) 8, 65);
                        encryptedStrings[1] = StringDecoder1.E("\u0518\u051b\u050c\u052f\u053c\u0543\u051a\u0521\u0500\u052f\u0541\u050c", (byte) 8, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder104.A("\u00f3\u00fc\u0109\u00fc\u00e4\u00db\u0100\u00fd\u0100\u0111\u0112\u0112\u0112\u0116\u00e0\u0102\u0101\u00f4\u00da\u00d5\u00ef\u0111\u011c\u0120\u010d\u0100\u00dc\u011c\u0122\u0115\u0124\u011c", (byte) 8, 65);
                        encryptedStrings[1] = StringDecoder08.B("\u00f4\u00f2\u00d2\u0107\u0105\u0100\u0107\u00fe\u00cc\u00fe\u00d1\u00d7", (byte) 8, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder10.D("\u0447\u0402\u0423\u0423\u0412\u0438\u0442\u044a\u044a\u042b\u044e\u041f\u044e\u042d\u0440\u0453\u042a\u042a\u0448\u044f\u042b\u0459\u0420\u0421", (byte) 8, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder21.D("\u0440\u0435\u0415\u0401\u043c\u044c\u0403\u041c\u044e\u043c\u042d\u042b\u0420\u0448\u0450\u0431\u0451\u0446\u0458\u0450\u043a\u0423\u0420\u0421", (byte) 8, 68);
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Output layout is the IV followed by the ciphertext, which is the layout decode3 expects.
     */
    @Override
    public void encode(ByteBuf byteBuf, ByteBuf byteBuf2) {
        try {
            // A new random IV for every packet, so the same plaintext encrypts to different bytes
            // each time.
            this.random.nextBytes(this.iv);
            IvParameterSpec ivSpec = new IvParameterSpec(this.iv);
            // encryptMode is 1, which is Cipher.ENCRYPT_MODE.
            this.cipher.init(encryptMode, this.secretKey, ivSpec);
            byteBuf2.writeBytes(this.iv);
            int length = byteBuf.readableBytes();
            byte[] copy = BufferCodecWrapper.copyToScratch(byteBuf);
            byte[] scratch = (byte[]) BufferCodecWrapper.sharedBuffers.get();
            // Grows the shared scratch array when getOutputSize needs more room and stores the
            // bigger array, so later calls reuse it rather than allocating again.
            int outputSize = this.cipher.getOutputSize(length);
            if (scratch.length < outputSize) {
                scratch = new byte[outputSize];
                BufferCodecWrapper.sharedBuffers.set(scratch);
            }
            // Returns the number of ciphertext bytes written, which may be less than outputSize.
            int seedLo = this.cipher.doFinal(copy, encodeInputOffset, length, scratch);
            // outputOffset is 0, so exactly the written bytes are copied, from the start of
            // scratch.
            byteBuf2.writeBytes(scratch, outputOffset, seedLo);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }


    /**
     * The input must begin with iv.length IV bytes; the rest is decrypted into a new heap buffer
     * that the caller then owns.
     */
    @Override
    public ByteBuf decode3(ByteBufAllocator byteBufAllocator, ByteBuf byteBuf) {
        try {
            byteBuf.readBytes(this.iv);
            IvParameterSpec ivSpec = new IvParameterSpec(this.iv);
            // decryptMode is 2, which is Cipher.DECRYPT_MODE.
            this.cipher.init(decryptMode, this.secretKey, ivSpec);
            int readable = byteBuf.readableBytes();
            byte[] source = BufferCodecWrapper.copyToScratch(byteBuf);
            // A heap buffer is needed because its backing array() is written to directly.
            ByteBuf result = byteBufAllocator.heapBuffer(this.cipher.getOutputSize(readable));
            int written = this.cipher.doFinal(source, decodeInputOffset, readable, result.array(), result.arrayOffset());
            // Writing through the array does not move the buffer's writer index, so it is set here
            // to the decrypted length; without this the buffer would look empty.
            result.writerIndex(written);
            return result;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Same trick as CallSiteLinker.pass: rethrows any Throwable unchanged without wrapping or
     * declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    static {
        // Integer.reverse of 0x80000000, where only the top bit is set, is 1; the same gives
        // encryptMode its value of 1.
        keyAlgorithmKey = Integer.reverse(-2147483648);
        keySeed = Long.reverse(-6844401956080533722L);
        keyMask = Long.reverse(1008806316530991104L);
        encryptMode = Integer.reverse(-2147483648);
        // Reversing 0 gives 0, so outputOffset, encodeInputOffset and decodeInputOffset are all 0.
        outputOffset = Integer.reverse(0);
        encodeInputOffset = 0x0 >>> 225 | 0x0 << -225;
        encodeInputOffset &= -1;
        // A right rotation of 0x80000 (2^19) by 50, which is 18 mod 32: the >>> part gives 2, and
        // the << part shifts left by 14 to 2^33, which overflows to 0. The result is 2, and "&=
        // -1" leaves it unchanged.
        decryptMode = 0x80000 >>> 50 | 0x80000 << -50;
        decryptMode &= -1;
        decodeInputOffset = Integer.reverse(0);
        // 0x100 rotated right by 135, which is 7 mod 32, gives 2; likewise stringCount is 2 with
        // no rotation.
        cacheSize = 0x100 >>> 135 | 0x100 << -135;
        stringCount = 0x2 >>> 0 | 0x2 << -0;
        stringCount &= -1;
        // Both arrays have length 2, so only string indexes 0 and 1 are valid.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        // Must run after both arrays are allocated, because it writes into encryptedStrings.
        initStrings();
    }
}
