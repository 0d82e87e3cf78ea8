package com.prisarel.antibot;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Writes a string followed by the raw payload. For protocols at least CUTOFF, if the text equals
 * the first decoded string, the second decoded string is written in its place.
 */
public class StringDecoder implements SessionHandler {

    private static long firstKey;
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long secondKeyMask;
    private static int secondIndex;
    private static int encodedCount;
    private static long keySeed;
    /**
     * Integer.reverse(0) is 0, so the first lookup uses slot 0.
     */
    private static int firstIndex = Integer.reverse(0);
    private static long secondKey;
    private static int decodedCount;
    private final byte[] payload;
    private final String text;

    public StringDecoder(String text, byte[] payload) {
        this.text = text;
        this.payload = payload;
    }

    @Override
    public void write(ByteBuf byteBuf, ProtocolVersion protocolVersion) {
        // The protocol check short-circuits, so decodeFirst runs only for CUTOFF or newer. The
        // second seed is secondKey XOR secondKeyMask, not secondKey alone.
        PacketWriter.writeString(byteBuf, protocolVersion.isAtLeast(ProtocolVersion.CUTOFF)
                && decodeFirst(firstIndex, firstKey).equals(text) ? decodeSecond(secondIndex, secondKey ^ secondKeyMask) : text);
        // The payload always follows the string, whichever string was chosen.
        byteBuf.writeBytes(payload);
    }

    @Override
    public PacketType2 openSession() {
        return PacketType2.SESSION;
    }

    static {
        firstKey = Long.reverse(-4561939306359662046L);
        // Reversing bit 31 moves it to bit 0, so secondIndex is 1.
        secondIndex = Integer.reverse(Integer.MIN_VALUE);
        secondKey = Long.reverse(8840773184694934050L);
        secondKeyMask = Long.reverse(-5044031582654955520L);
        // Reversing 1 << 30 gives 1 << 1, so both arrays have length 2 and only indexes 0 and 1
        // are valid.
        decodedCount = Integer.reverse(1073741824);
        encodedCount = Integer.reverse(1073741824);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must run after both arrays are allocated, because it fills encodedStrings.
        useAllStrings();
    }

    /**
     * The generic cast is erased, so any Throwable, checked or not, leaves undeclared. The return
     * type only lets callers write "throw" so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static void useAllStrings() {
        try {
            keySeed = 4925339025314483550L;
            // The key bytes are taken big-endian, one byte per shift. For example, key
            // 0x0102030405060708 gives bytes 01 02 03 04 05 06 07 08.
            long key = keySeed ^ 0xb457aae61f587dd4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (18 + 50), (byte) (53 + 16), (byte) (25 + 58), (byte) (43 + 4), (byte) (17 + 50), (byte) (54 + 12), (byte) (59 + 8), (byte) (43 + 4), (byte) (45 + 35), (byte) (25 + 50), (byte) (31 + 36), (byte) (69 + 14), (byte) (49 + 4), (byte) (44 + 36), 97, (byte) (6 + 94), (byte) (81 + 19), (byte) (17 + 88), (byte) (48 + 62), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (22 + 47), (byte) (38 + 45)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            int position = 1;
            while (position < 8) {
                keyBytes[position] = (byte) (key << position * 8 >>> 56);
                ++position;
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int step = 0;
            int stepCount = 1;

            while (step < stepCount) {
                int current = step++;
                switch (current) {
                    case 0: {
                        // Slots 0 and 1 match the two entries later read by a(int, long).
                        encodedStrings[0] = Cipher13.decode("\u014a\u016d\u019a\u0169\u0159\u018d\u015b\u019f\u0192\u019a\u0162\u0171\u019a\u0181\u01a3\u0165\u019a\u01a3\u01a7\u0184\u0164\u0175\u0172\u0173", (byte) 80, 66);
                        encodedStrings[1] = ByteStringDecoder.decode("\u018f\u016e\u0171\u019c\u0155\u0178\u0194\u0180\u0159\u018e\u0158\u016f\u016f\u015e\u01a0\u017c\u0186\u019f\u0195\u0197\u015e\u019b\u0172\u0173", (byte) 80, 65);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = MessageKeys.decode("\u014a\u016d\u019a\u0169\u0159\u018d\u015b\u019f\u0192\u019a\u0162\u015d\u01a5\u0176\u0170\u0198\u0165\u0172\u017a\u017a\u019e\u019b\u0172\u0173", (byte) 80, 66);
                        encodedStrings[1] = MessageKeys.unscramble("\u057c\u055b\u055e\u0589\u0542\u0565\u0581\u056d\u0546\u057b\u054f\u0587\u0561\u056b\u0588\u056b\u058f\u0589\u0557\u058b\u0571\u0587\u0583\u0573\u058e\u058c\u0587\u0577\u056b\u058d\u0560\u0584", (byte) 80, 70);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = MessageKeys.deobfuscate("\u04e8\u04da\u0521\u04de\u04f2\u050c\u04fb\u04df\u04e0\u04e1\u04fe\u04db\u0513\u0509\u052d\u0519\u04e6\u0502\u051c\u052a\u0526\u04fb\u04f8\u04f9", (byte) 80, 68);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = Cipher6.decode("\u056d\u0573\u057c\u055a\u0551\u058a\u0581\u057f\u0569\u0563\u055a\u055a\u0567\u055b\u0560\u0580\u0561\u0553\u057f\u056e\u0577\u0557\u0551\u0557\u0578\u058c\u0595\u05a0\u0577\u05a3\u0584\u0584", (byte) 80, 70);
                    }
                }
            }
        }
        catch (Throwable throwable) {
            // Checked crypto exceptions from static initialisation escape unwrapped.
            throw StringDecoder.rethrowUnchecked(throwable);
        }
    }

    /**
     * Bootstrap method. It returns a MutableCallSite over a static method of this class, adapted
     * to the requested type. The name argument is used only in the error message.
     */
    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(StringDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB.decode("\u052e\u0550\u0552\u0532\u0556\u0575\u056d\u0583\u056f\u053e\u057c\u0572\u0580\u057a\u0543\u0568\u058a\u0589\u0581\u0587\u0581\u0556", (byte) 74, 69), StringDecoder.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(StringDecoderF.decode("\u0569\u0576\u0575\u0538\u0578\u0574\u056f\u0578\u0583\u0572\u053f\u0572\u0580\u0587\u057d\u0577\u0585\u058b\u0547\u08dc\u08e3\u08d7\u08cd\u08b1\u08e6\u08e1\u08b4\u08c1\u08c2\u08c3\u08d6\u08c5\u08e4\u08e5\u0562", (byte) 74, 69) + string + StringDecoderK.decode("\u04cd", (byte) 74, 67) + methodType.toString(), exception);
        }
    }

    /**
     * Decodes slot index on first use and caches the result. A Base64 text is decrypted with a DES
     * key of seed ^ 0x5d ^ the shared constant. Later calls return the cached string without
     * decrypting again.
     */
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x5dL ^ 0xb457aae61f587dd4L;
        // The check is not synchronized. Concurrent first calls may each decrypt, and the last
        // store wins.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (64 + 4), (byte) (19 + 50), (byte) (68 + 15), 47, (byte) (58 + 9), (byte) (51 + 15), (byte) (2 + 65), (byte) (38 + 9), (byte) (46 + 34), (byte) (54 + 21), (byte) (61 + 6), (byte) (5 + 78), 53, (byte) (26 + 54), (byte) (45 + 52), (byte) (83 + 17), (byte) (93 + 7), (byte) (104 + 1), (byte) (7 + 103), (byte) (69 + 34)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (13 + 56), 83}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(Cipher16.decode("\u018c\u0199\u0198\u015b\u019b\u0197\u0192\u019b\u01a6\u0195\u0162\u0195\u01a3\u01aa\u01a0\u019a\u01a8\u01ae\u016a\u04ff\u0506\u04fa\u04f0\u04d4\u0509\u0504\u04d7\u04e4\u04e5\u04e6\u04f9\u04e8\u0507\u0508", (byte) 85, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            int position = 1;
            while (position < 8) {
                keyBytes[position] = (byte) (key << position * 8 >>> 56);
                ++position;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Resolves a string through a lazily linked call site bound to a(int, long)
    private static String decodeFirst(int index, long seed) {
        // Cell 0 holds the linked site. Once stored, it is reused on every later call.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(StringDecoder.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", StringDecoder.decoderType()), null);
            }
            catch (LinkageError linkageError) {
                // A linkage failure is cached too. Later calls rethrow the same error instead of
                // retrying.
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String. The String cast and the int/long
            // arguments supply it, and site() has already checked the target type.
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the handle to c so it is looked up only once.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder.class, "c", StringDecoder.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures become LinkageErrors so they fit the cached error slot.
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decoderType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeSecond(int index, long seed) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                // Same scheme as decodeFirst, but uses cell 2.
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(StringDecoder.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", StringDecoder.decoderType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * One-time link results, holding either a value or the LinkageError that get() rethrows.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int cell, Object object, LinkageError linkageError) {
            // compareAndSet lets only the first writer store a value. Every caller then returns
            // that same entry, even after losing the race.
            cells.compareAndSet(cell, null, new CallSiteLinkage(object, linkageError));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object object = bootstrap.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType passed after the lookup and the name. A target
                // with any other type is rejected here instead of failing later at invokeExact.
                if (!((CallSite) object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                // Errors pass through unchanged, and anything else becomes a BootstrapMethodError.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // The bootstrap must take at least two parameters, with a Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for arguments[2] converts the bootstrap result to that class
                // when invoked.
                MethodHandle identity = MethodHandles.identity((Class<?>) arguments[2]);
                return identity.invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned as is.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            // The later checks override the earlier ones. An exception matching none of them stays
            // an IncompatibleClassChangeError.
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The original cause is preferred, and the reflective exception itself is used when it
            // has none.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
