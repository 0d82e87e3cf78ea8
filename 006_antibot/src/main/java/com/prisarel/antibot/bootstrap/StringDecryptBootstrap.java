/*
 * Finds, once at class load, a no-argument method on one class and a Channel-typed field on
 * another, then uses them in getChannel to read a Netty Channel out of a Velocity Player. The
 * class names, the method name and every error text come from decode methods that take an index
 * and a key. Each decode method calls a target of type (int, long) String through a call site
 * cached in CallSiteCell. a() has that type: it DES-decrypts a Base64 entry of encodedStrings and
 * caches the text in decodedStrings. encodedStrings must be filled before any decode call, and any
 * failure during setup surfaces as ExceptionInInitializerError.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.CaptchaStringDecoder;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoder27;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderBeta;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.ResourceStrings;
import com.prisarel.antibot.MessageStrings;
import com.prisarel.antibot.StringCipherM;
import com.prisarel.antibot.ReflectionHelper;
import com.prisarel.antibot.AddressStrings;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.BlacklistTexts;
import com.prisarel.antibot.StringDecoderSeven;
import com.prisarel.antibot.ReflectUtils;
import com.prisarel.antibot.StringDecoderN;
import com.prisarel.antibot.XorStringDecoder;
import com.velocitypowered.api.proxy.Player;

import io.netty.channel.Channel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
 * All state is static; the two final reflective members are set once by the static initializer and
 * only read afterwards by getChannel.
 */
public class StringDecryptBootstrap {

    private static long channelClassKey;
    /**
     * No-argument method invoked on the Player in getChannel; its result is the object whose
     * channelField is read.
     */
    private static final Method getHandleMethod;
    private static int handleClassIndex;
    private static int encodedLength;
    private static int missingMethodIndex;
    private static long primingKey;
    private static int channelClassIndex;
    /**
     * Field of Channel type read from the object returned by getHandleMethod.
     */
    private static final Field channelField;
    private static int keyIntFail;
    private static int decodedLength;
    private static long desKeySeed;
    private static long missingFieldMask;
    /**
     * Lazy cache of decrypted texts, indexed like encodedStrings; a null slot means that entry has
     * not been decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertexts that a() decrypts; filled by initEncodedStrings before any decode call.
     */
    private static String[] encodedStrings;
    private static int zeroLength;
    private static long keyLongFail;
    private static int emptyArrayLen;
    private static long methodNameKey;
    private static long missingHandleKey;
    private static long missingFieldKey;
    private static long handleClassKey;
    private static long missingMethodKey;
    private static int missingHandleIndex;
    private static long missingChannelMask;
    private static long missingMethodMask;
    private static long missingChannelKey;
    private static int classArgLength;
    private static int methodNameIndex;
    private static int missingHandleMask;
    private static long warmupKey;
    private static int interfaceArgLength;
    private static int warmupIndex;
    private static long channelClassMask;
    private static int missingChannelIndex;
    /**
     * Rotating zero by any distance yields zero, so getChannel passes an empty argument array, as
     * the no-argument method requires.
     */
    private static int emptyArgs = (0 >>> 152 | (0 << -152)) & 0xFFFFFFFF;
    private static int primingIndex;
    private static int missingFieldIndex;

    static {
        // Index and key passed to decodeFailureMessage when getChannel fails; Integer.reverse(0)
        // is 0.
        keyIntFail = Integer.reverse(0);
        keyLongFail = Long.reverse(-4427618251745764127L);
        // Both array lengths come from the same expression, so the two arrays have equal size;
        // every index later passed to a() must be below it.
        encodedLength = Integer.reverse(0x50000000);
        decodedLength = Integer.reverse(0x50000000);
        // The pattern (x >>> n | x << -n) rotates x right by n modulo the width; the trailing &
        // 0xFFFFFFFF leaves an int unchanged.
        primingIndex = (Integer.MIN_VALUE >>> 127 | (Integer.MIN_VALUE << (-127))) & 0xFFFFFFFF;
        primingKey = Long.reverse(-4427618251745764127L);
        handleClassIndex = (Integer.MIN_VALUE >>> 126 | (Integer.MIN_VALUE << (~126 + 1))) & 0xFFFFFFFF;
        handleClassKey = Long.reverse(-4427618251745764127L);
        // Zero rotated stays zero, so this and the other zero-based lengths below create empty
        // arrays.
        emptyArrayLen = 0 >>> 160 | (0 << (~160 + 1));
        channelClassIndex = (0xC000000 >>> 90 | (0xC000000 << (-90))) & 0xFFFFFFFF;
        channelClassKey = Long.reverse(-2698235994835493663L);
        channelClassMask = Long.reverse(1729382256910270464L);
        classArgLength = 0 >>> 5 | (0 << (~5 + 1));
        warmupIndex = Integer.reverse(0x20000000);
        warmupKey = Long.reverse(-4427618251745764127L);
        missingHandleIndex = Integer.reverse(0xA0000000);
        // Reversing all ones gives all ones, so masking missingHandleIndex with it keeps every
        // bit.
        missingHandleMask = Integer.reverse(0xFFFFFFFF);
        missingHandleKey = Long.reverse(-4427618251745764127L);
        missingChannelIndex = (0xC0 >>> 101 | (0xC0 << (~101 + 1))) & 0xFFFFFFFF;
        missingChannelKey = Long.reverse(-2698235994835493663L);
        missingChannelMask = Long.reverse(1729382256910270464L);
        methodNameIndex = (0x1C0000 >>> 50 | (0x1C0000 << (-50))) & 0xFFFFFFFF;
        methodNameKey = Long.reverse(-4427618251745764127L);
        zeroLength = 0 >>> 0 | 0 << (-0);
        missingMethodIndex = Integer.reverse(0x10000000);
        missingMethodKey = Long.reverse(-2698235994835493663L);
        missingMethodMask = Long.reverse(1729382256910270464L);
        interfaceArgLength = 0 >>> 180 | (0 << (~180 + 1));
        missingFieldIndex = (0x24000 >>> 206 | (0x24000 << (~206 + 1))) & 0xFFFFFFFF;
        missingFieldKey = Long.reverse(-2698235994835493663L);
        missingFieldMask = Long.reverse(1729382256910270464L);
        // encoded strings
        decodedStrings = new String[encodedLength];
        encodedStrings = new String[decodedLength];
        initEncodedStrings();
        // bootstrap logic
        decodePriming(primingIndex, primingKey);
        // Both class lookups run before either null check, so a missing handle class is reported
        // even when the channel class is also missing.
        Class handleClass = ReflectionHelper.findClass(decodeHandleClassName(handleClassIndex, handleClassKey), new String[emptyArrayLen]);
        // The key is XORed with its mask before the call, so the decode target receives the
        // combined value.
        Class channelClass = ReflectionHelper.findClass(decodeChannelClassName(channelClassIndex, channelClassKey ^ channelClassMask), new String[classArgLength]);
        // Result discarded; this links slot 4 before the checks below can throw.
        decodeWarmup(warmupIndex, warmupKey);

        // Throwing here, inside the static initializer, surfaces to the first user of the class as
        // ExceptionInInitializerError, and the class stays unusable.
        if (handleClass == null) {
            throw new IllegalArgumentException(decodeMissingHandleMessage(missingHandleIndex & missingHandleMask, missingHandleKey));
        }

        if (channelClass == null) {
            throw new IllegalArgumentException(decodeMissingChannelMessage(missingChannelIndex, missingChannelKey ^ missingChannelMask));
        }

        // Looked up with an empty parameter-type array, matching the empty argument array used in
        // getChannel.
        getHandleMethod = ReflectUtils.findMethod(handleClass, decodeMethodName(methodNameIndex, methodNameKey), new Class[zeroLength]);
        if (getHandleMethod == null) {
            throw new IllegalArgumentException(decodeMissingMethodMessage(missingMethodIndex, missingMethodKey ^ missingMethodMask));
        }

        // The last argument is zero, as a rotation of zero.
        channelField = ReflectUtils.findFieldAt(channelClass, Channel.class, interfaceArgLength);
        if (channelField == null) {
            throw new IllegalArgumentException(decodeMissingFieldMessage(missingFieldIndex, missingFieldKey ^ missingFieldMask));
        }
    }

    /**
     * Fills encodedStrings through other decoder classes and prepares a DES cipher the same way
     * a() does; any checked exception escapes unwrapped through rethrow.
     */
    private static void initEncodedStrings() {
        try {
            desKeySeed = -8702619239115148965L;
            // The stored seed is XORed with the same constant a() uses, so an equal input key
            // yields equal key bytes in both places.
            long seed = desKeySeed ^ 0xf32b819ba5fe5357L;
            Cipher cipher = Cipher.getInstance(new String(new byte['\0'], StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte['\0'], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The bytes are taken most significant first: seed 0x0102030405060708 gives bytes 01,
            // 02, ... 08.
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by 8*i drops the higher bytes, and the unsigned shift by 56 then
                // isolates byte i counted from the top.
                keyBytes[i] = (byte) (int) ((seed << i * 8) >>> 56);
            }
            // '\b' is char 8, so the IV array is 8 bytes long, which matches the DES block size.
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte['\b']));

            // With i set to 1 the loop body runs once, with index 0, filling slots 0 through 9.
            int i = 1;
            for (int index = 0; index < i; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = AddressStrings.decrypt("", (byte) 13, 66);
                        encodedStrings[1] = ResourceStrings.unscramble("", (byte) 13, 67);
                        encodedStrings[2] = StringDecoderD.unscramble("", (byte) 13, 67);
                        encodedStrings[3] = StringDecoderI.decode("", (byte) 13, 65);
                        encodedStrings[4] = MessageStrings.decode("", (byte) 13, 65);
                        encodedStrings[5] = StringDecoderN.unscramble("", (byte) 13, 67);
                        encodedStrings[6] = StringDecoderE2.reveal("", (byte) 13, 70);
                        encodedStrings[7] = CaptchaStringDecoder.deobfuscate("", (byte) 13, 69);
                        encodedStrings[8] = StringDecoderE.reveal("", (byte) 13, 70);
                        encodedStrings[9] = StringDecoderSeven.decode("", (byte) 13, 65);
                        break;
                    case 1:
                        encodedStrings[0] = AddressStrings.unscramble("", (byte) 13, 67);
                        encodedStrings[1] = StringDecoder27.deobfuscate("", (byte) 13, 69);
                        encodedStrings[2] = StringDecoderE.decrypt("", (byte) 13, 66);
                        encodedStrings[3] = StringDecoderA.decode("", (byte) 13, 65);
                        encodedStrings[4] = StringDecoderC.reveal("", (byte) 13, 70);
                        encodedStrings[5] = StringDecoderC.unscramble("", (byte) 13, 67);
                        encodedStrings[6] = CaptchaStringDecoder.decode("", (byte) 13, 65);
                        encodedStrings[7] = StringDecoderC.decrypt("", (byte) 13, 66);
                        encodedStrings[8] = StringDecoderD.reveal("", (byte) 13, 70);
                        encodedStrings[9] = StringDecoder27.decrypt("", (byte) 13, 66);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderBeta.unscramble("", (byte) 13, 67);
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        encodedStrings[0] = ErrorMessages.deobfuscate("", (byte) 13, 69);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow always throws; the throw keyword only tells the compiler this path ends.
            throw rethrow(thrown);
        }
    }

    /**
     * Reflective lookup runs on every call; the Method and Field are resolved once, at class load.
     */
    public static Channel getChannel(Player player) {
        try {
            // An exception thrown by the invoked method arrives as InvocationTargetException,
            // which the catch below wraps.
            Object handleObject = getHandleMethod.invoke(player, new Object[emptyArgs]);
            // A null handle object makes Field.get throw NullPointerException, which is not caught
            // here.
            return (Channel) channelField.get(handleObject);
        } catch (ReflectiveOperationException e) {
            // The original exception is kept as the cause; only the message comes from a decode
            // call.
            throw new RuntimeException(decodeFailureMessage(keyIntFail, keyLongFail), e);
        }
    }

    /**
     * Its parameters (Lookup, String, MethodType) and Object result match bootstrapType. It
     * returns a MutableCallSite whose target is adapted with asType to the requested type, so the
     * target type equals type, which CallSiteCell.site checks.
     */
    private static Object createCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // the decoder method is resolved by its name "a"
            return new MutableCallSite(caller.findStatic(
                    StringDecryptBootstrap.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderA.reveal("", (byte) 59, 70), StringDecryptBootstrap.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The failure message joins decoded text with the requested name and the requested
            // type's string form, with the lookup exception kept as the cause.
            throw new RuntimeException(StringCipherM.deobfuscate("", (byte) 59, 69) + name + XorStringDecoder.decode("", (byte) 59, 65) + type.toString(), e);
        }
    }

    /**
     * Decrypts entry index of encodedStrings on first use and returns the cached text afterwards.
     * Concurrent first calls may both decrypt; each writes the same result into the slot.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        SecretKeyFactory skf;
        Cipher cipher;
        // The key is XORed with 0x18 and then with the shared constant; the resulting seed becomes
        // the eight DES key bytes.
        key ^= 0x18L;
        long seed = key ^ 0xf32b819ba5fe5357L;
        // Decryption runs only for an empty cache slot; an index outside the array length throws
        // ArrayIndexOutOfBoundsException.
        if (decodedStrings[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte['\0'], StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte['\0'], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The lookup exception is not kept as the cause; only the decoded message is
                // thrown.
                throw new RuntimeException(BlacklistTexts.unscramble("", (byte) 101, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int shift = 1; shift < 8; shift++) {
                keyBytes[shift] = (byte) (int) ((seed << (shift * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte['\b']));
            // Base64 decode, then DES decrypt, then UTF-8 decode; a null ciphertext slot makes the
            // Base64 decoder throw NullPointerException.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Generic erasure makes the cast unchecked, so any Throwable, checked or not, is thrown as-is
     * while callers see a RuntimeException return type.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Uses slot 0; the cell is created on the first call and reused after that, including a stored
     * linkage failure.
     */
    private static String decodePriming(int index, long key) {
        // dynamic dispatch
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                // The call-site arguments are this class's lookup, a name and the (int, long)
                // String type, and the returned site's target must have exactly that type.
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                // The error is stored so that later calls rethrow it from get() instead of linking
                // again.
                linked = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the symbolic type (int, long) String to match the target exactly;
            // the String cast and the primitive arguments supply it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            // Everything, including the stored LinkageError raised by get(), is rethrown
            // unchanged.
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Caches, in slot 1, the static method of bootstrapType found in this class, shared by all
     * decode methods.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(StringDecryptBootstrap.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures are turned into the matching LinkageError before they
                // are stored.
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(1, null, e);
            }
        }
        // Rethrows the stored error on every call once lookup has failed.
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, name and type in, Object out, which is the parameter list CallSiteCell.site passes.
     */
    private static MethodType bootstrapType() {
        Class[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * The type every decode call site must have: int and long in, String out.
     */
    private static MethodType decodeType() {
        Class[] params = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Same linking steps as decodePriming, using slot 2; its result names the class whose method
     * is looked up.
     */
    private static String decodeHandleClassName(int index, long key) {
        // dynamic dispatch
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same linking steps, slot 3; the result names the class that holds the Channel field.
     */
    private static String decodeChannelClassName(int index, long key) {
        // dynamic dispatch
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same linking steps, slot 4.
     */
    private static String decodeWarmup(int index, long key) {
        // dynamic dispatch
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same linking steps, slot 5; supplies the message when the handle class is missing.
     */
    private static String decodeMissingHandleMessage(int index, long key) {
        // dynamic dispatch
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same linking steps, slot 6; supplies the message when the channel class is missing.
     */
    private static String decodeMissingChannelMessage(int index, long key) {
        // dynamic dispatch
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same linking steps, slot 7; the result names the method to look up.
     */
    private static String decodeMethodName(int index, long key) {
        // dynamic dispatch
        CallSiteCell linked = CallSiteCell.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same linking steps, slot 8.
     */
    private static String decodeMissingMethodMessage(int index, long key) {
        // dynamic dispatch
        CallSiteCell linked = CallSiteCell.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same linking steps, slot 9.
     */
    private static String decodeMissingFieldMessage(int index, long key) {
        // dynamic dispatch
        CallSiteCell linked = CallSiteCell.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same linking steps, slot 10; only getChannel calls it, after class load.
     */
    private static String decodeFailureMessage(int index, long key) {
        // dynamic dispatch
        CallSiteCell linked = CallSiteCell.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCell.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Write-once holder per slot, keeping either a linked value or the LinkageError that linking
     * produced.
     */
    private static final class CallSiteCell {
        /**
         * Eleven slots: 0 and 2 to 10 for the decode methods, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer win; a losing thread receives the winner's
         * cell, so all threads share one outcome per slot.
         */
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with the given arguments. Its result must be a CallSite whose
         * target type equals args[2], the requested MethodType.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object site = boot.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Without this check a type mismatch would surface later as a
                // WrongMethodTypeException from invokeExact.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first, then returns its
         * result after converting it through the identity handle for the class in args[2].
         */
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle's invoke converts the bootstrap result to the class args[2];
                // a value that does not fit throws, and the catch below wraps that in
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns the cause if it is already a LinkageError. Otherwise it maps
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their Error
         * counterparts, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError t = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                t = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original cause if there is one, otherwise the exception
            // itself; the message constructors set no cause, so initCause succeeds.
            t.initCause(e.getCause() == null ? e : e.getCause());
            return t;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the decode methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
