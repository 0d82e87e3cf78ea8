package com.prisarel.antibot;

import com.prisarel.antibot.bootstrap.CallSiteBootstrap;
import com.velocitypowered.api.proxy.Player;

import io.netty.channel.Channel;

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
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Turns a Velocity Player into its Netty Channel in two reflective steps: it calls a no-argument
 * method on the player, then reads a Channel-typed field from the object that method returns. The
 * static initializer resolves the method and field once and stores them in CallSiteBootstrap, and
 * getPlayerChannel reuses them on every call. The text for names and error messages comes from
 * small accessor methods, each linked lazily through its own slot in CallSiteLinkage.cells.
 */
public class NettyChannelAccessor {
    private static long desKeySeed;
    private static long channelLookupSeedA;
    private static long stringSeed;
    private static int callSiteBaseA;
    private static int callSiteMask;
    private static int classIndexA;
    private static int noArgCount;
    private static int linkSlotA;
    private static long seedB;
    private static long seedC;
    private static long seedD;
    private static long seedE;
    private static int cellIndexA;
    private static long seedF;
    private static long seedG;
    private static int zeroLength;
    private static int stringLengthA;
    private static String[] decryptedStrings;
    private static int classArrayLength;
    private static int stringTableSize;
    private static Field channelField;
    private static int maskA;
    private static int lengthB;
    private static int codeLength;
    private static int bitMaskA;
    private static long seedH;
    private static long seedI;
    private static int methodNameIdx;
    private static int errorTextIdx;
    private static int indexJ;
    private static long seedJ;
    private static int shiftX;
    private static long seedK;
    private static long seedL;

    // Resolves the player's handle method and the Channel field of the object it returns.
    static {
        // Each `x >>> n | x << -n` form is an int rotate right, because Java masks int shift
        // distances to five bits; with x = 0 the result is 0, so the invoke argument count is 0
        // and getPlayerChannel passes an empty argument array.
        CallSiteBootstrap.invokeArgCount = 0 >>> 73 | 0 << ~73 + 1;
        CallSiteBootstrap.channelAccessErrorIndex = 0 >>> 220 | 0 << -220;
        CallSiteBootstrap.channelAccessErrorKey = Long.reverse(-5372671011378686969L);
        // Integer.reverse(0x50000000) moves bits 30 and 28 to bits 1 and 3, giving 10, so both
        // string arrays get ten slots, matching indices 0 to 9 written by the table fill.
        CallSiteBootstrap.stringCacheSize = Integer.reverse(1342177280);
        CallSiteBootstrap.encryptedStringCount = Integer.reverse(1342177280);
        // 64 rotated right by 70 & 31 = 6 gives 1, and the left half 64 << 26 overflows to 0, so
        // the preload index is 1; the mask on the next line is -1, so the AND keeps it at 1.
        CallSiteBootstrap.preloadIndex = 64 >>> 70 | 64 << -70;
        CallSiteBootstrap.preloadMask = (-1 >>> 130 | -1 << ~130 + 1) & ~0;
        CallSiteBootstrap.preloadKey = Long.reverse(-5372671011378686969L);
        // 2^27 rotated right by 218 & 31 = 26 gives 2, so the player class name uses index 2; the
        // reversed values below follow the same bit-moving rule, for example
        // Integer.reverse(0xC0000000) = 3 and Integer.reverse(0xE0000000) = 7.
        CallSiteBootstrap.playerClassIndex = (134217728 >>> 218 | 134217728 << ~218 + 1) & ~0;
        // The two key halves are combined only by XOR at the call site, so changing either half
        // changes the key that reaches the string accessor.
        CallSiteBootstrap.playerClassKeyA = Long.reverse(8750617420055188487L);
        CallSiteBootstrap.playerClassKeyB = Long.reverse(-3746994889972252672L);
        CallSiteBootstrap.playerClassArgCount = 0 >>> 175 | 0 << -175;
        CallSiteBootstrap.channelHolderClassIndex = Integer.reverse(-1073741824);
        CallSiteBootstrap.channelHolderClassMask = Integer.reverse(-1);
        CallSiteBootstrap.channelHolderClassKey = Long.reverse(-5372671011378686969L);
        CallSiteBootstrap.channelHolderClassArgCount = Integer.reverse(0);
        CallSiteBootstrap.preloadSecondIndex = Integer.reverse(536870912);
        CallSiteBootstrap.preloadSecondKeyA = Long.reverse(8750617420055188487L);
        CallSiteBootstrap.preloadSecondKeyB = Long.reverse(-3746994889972252672L);
        CallSiteBootstrap.playerClassErrorIndex = (20480 >>> 140 | 20480 << ~140 + 1) & ~0;
        CallSiteBootstrap.playerClassErrorKey = Long.reverse(-5372671011378686969L);
        CallSiteBootstrap.channelHolderErrorIndex = Integer.reverse(1610612736);
        CallSiteBootstrap.channelHolderErrorMask = (-1 >>> 248 | -1 << -248) & ~0;
        CallSiteBootstrap.channelHolderErrorKey = Long.reverse(-5372671011378686969L);
        CallSiteBootstrap.handleMethodNameIndex = Integer.reverse(-536870912);
        CallSiteBootstrap.handleMethodNameKey = Long.reverse(-5372671011378686969L);
        CallSiteBootstrap.handleMethodParamCount = Integer.reverse(0);
        CallSiteBootstrap.handleMethodErrorIndex = Integer.reverse(268435456);
        CallSiteBootstrap.handleMethodErrorKeyA = Long.reverse(8750617420055188487L);
        CallSiteBootstrap.handleMethodErrorKeyB = Long.reverse(-3746994889972252672L);
        CallSiteBootstrap.channelFieldIndex = (0 >>> 24 | 0 << -24) & ~0;
        // 589824 is 0x90000; rotating right by 208 & 31 = 16 gives 9, while the left half
        // overflows to 0, so the channel field error uses index 9.
        CallSiteBootstrap.channelFieldErrorIndex = 589824 >>> 208 | 589824 << ~208 + 1;
        CallSiteBootstrap.channelFieldErrorKeyA = Long.reverse(8750617420055188487L);
        CallSiteBootstrap.channelFieldErrorKeyB = Long.reverse(-3746994889972252672L);
        // The cache and source arrays must exist before initEncryptedStrings fills the sources and
        // before any accessor reads a slot, or those reads would throw NullPointerException.
        CallSiteBootstrap.stringCache = new String[CallSiteBootstrap.stringCacheSize];
        CallSiteBootstrap.encryptedStrings = new String[CallSiteBootstrap.encryptedStringCount];
        CallSiteBootstrap.initEncryptedStrings();
        // The returned string is discarded. The call only links cell 0 and runs its target once,
        // before any class lookup.
        preloadString(CallSiteBootstrap.preloadIndex & CallSiteBootstrap.preloadMask, CallSiteBootstrap.preloadKey);
        // Both class lookups run before either result is checked, so a missing player class is
        // reported only after the second lookup and the second preload have also run.
        // playerClassArgCount is 0, so findClass receives an empty array.
        Class playerClass = ClassPresenceChecker.findClass(playerClassName(CallSiteBootstrap.playerClassIndex,
                CallSiteBootstrap.playerClassKeyA ^ CallSiteBootstrap.playerClassKeyB),
                new String[CallSiteBootstrap.playerClassArgCount]);
        Class channelHolderClass = ClassPresenceChecker.findClass(channelHolderClassName(CallSiteBootstrap.channelHolderClassIndex
                & CallSiteBootstrap.channelHolderClassMask, CallSiteBootstrap.channelHolderClassKey),
                new String[CallSiteBootstrap.channelHolderClassArgCount]);
        preloadSecondString(CallSiteBootstrap.preloadSecondIndex,
                CallSiteBootstrap.preloadSecondKeyA ^ CallSiteBootstrap.preloadSecondKeyB);
        // A null class means the lookup did not find it. The failure becomes an
        // IllegalArgumentException from the static initializer, which the JVM reports as
        // ExceptionInInitializerError, and the class then stays unusable for the rest of the run.
        if (playerClass == null) {
            throw new IllegalArgumentException(playerClassError(CallSiteBootstrap.playerClassErrorIndex,
                    CallSiteBootstrap.playerClassErrorKey));
        }
        if (channelHolderClass == null) {
            throw new IllegalArgumentException(channelHolderClassError(CallSiteBootstrap.channelHolderErrorIndex
                    & CallSiteBootstrap.channelHolderErrorMask, CallSiteBootstrap.channelHolderErrorKey));
        }
        // handleMethodParamCount is Integer.reverse(0) = 0, so the search is for a method that
        // takes no parameters, which matches the empty argument array used later in
        // getPlayerChannel.
        CallSiteBootstrap.playerHandleMethod = ReflectionHelper.findMethodSafely(playerClass,
                handleMethodName(CallSiteBootstrap.handleMethodNameIndex, CallSiteBootstrap.handleMethodNameKey),
                new Class[CallSiteBootstrap.handleMethodParamCount]);
        if (CallSiteBootstrap.playerHandleMethod == null) {
            throw new IllegalArgumentException(handleMethodError(CallSiteBootstrap.handleMethodErrorIndex,
                    CallSiteBootstrap.handleMethodErrorKeyA ^ CallSiteBootstrap.handleMethodErrorKeyB));
        }
        // channelFieldIndex works out to 0, so this asks ReflectionHelper for the Channel-typed
        // field at position 0 in its own counting of the holder class's fields.
        CallSiteBootstrap.channelField = ReflectionHelper.findFieldByIndex(channelHolderClass, Channel.class,
                CallSiteBootstrap.channelFieldIndex);
        if (CallSiteBootstrap.channelField == null) {
            throw new IllegalArgumentException(channelFieldError(CallSiteBootstrap.channelFieldErrorIndex,
                    CallSiteBootstrap.channelFieldErrorKeyA ^ CallSiteBootstrap.channelFieldErrorKeyB));
        }
    }

    // Fills the encrypted string table; only the first group of entries is reached.
    private static void initStringTable() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        CallSiteBootstrap.desKeySeed = -2294515967326286178L;
        // The DES key is this long laid out big-endian: keyBytes[0] is the top eight bits, and for
        // i = 1 the shift left by 8 drops the top byte, so the shift right by 56 yields the second
        // byte, and so on down to keyBytes[7].
        long key = CallSiteBootstrap.desKeySeed ^ 0x9427d16c7ccdf933L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (int) (key >>> 56);

        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
        }

        // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight bytes, the DES block size.
        cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        // With count fixed at 1, the loop runs only step 0. Raising it would let later cases
        // overwrite slot 0 and other slots that step 0 already wrote.
        int count = 1;

        for (int step = 0; step < count; step++) {
            switch (step) {
                case 0:
                    CallSiteBootstrap.encryptedStrings[0] = CipherMessageDecoder.decode("", (byte) 71, 65);
                    CallSiteBootstrap.encryptedStrings[1] = MessageDecoderE.decode("", (byte) 71, 67);
                    CallSiteBootstrap.encryptedStrings[2] = ChainDecoder.decode("", (byte) 71, 68);
                    CallSiteBootstrap.encryptedStrings[3] = BitDecoder.decode("", (byte) 71, 68);
                    CallSiteBootstrap.encryptedStrings[4] = ErrorStrings.decode("", (byte) 71, 66);
                    CallSiteBootstrap.encryptedStrings[5] = ConfigStrings.decode("", (byte) 71, 65);
                    CallSiteBootstrap.encryptedStrings[6] = TextDecoder.decodeAlt("", (byte) 71, 69);
                    CallSiteBootstrap.encryptedStrings[7] = ConfigStrings.decodeAlt2("", (byte) 71, 69);
                    CallSiteBootstrap.encryptedStrings[8] = Decryptor.decode("", (byte) 71, 65);
                    CallSiteBootstrap.encryptedStrings[9] = DescriptorDecoder.decode("", (byte) 71, 67);
                    break;
                case 1:
                    CallSiteBootstrap.encryptedStrings[0] = CipherFailureFactory.decode("", (byte) 71, 70);
                    CallSiteBootstrap.encryptedStrings[1] = LineDecoder.decode("", (byte) 71, 68);
                    CallSiteBootstrap.encryptedStrings[2] = CipherMessageDecoder.decodeAlt("", (byte) 71, 68);
                    CallSiteBootstrap.encryptedStrings[3] = MessageDecoderF.decode("", (byte) 71, 65);
                    CallSiteBootstrap.encryptedStrings[4] = TextDecoder.decode("", (byte) 71, 65);
                    CallSiteBootstrap.encryptedStrings[5] = BlockDecoder.decode("", (byte) 71, 66);
                    CallSiteBootstrap.encryptedStrings[6] = ShiftDecoder.decode("", (byte) 71, 70);
                    CallSiteBootstrap.encryptedStrings[7] = BlockDecoder.decodeAlt("", (byte) 71, 70);
                    CallSiteBootstrap.encryptedStrings[8] = ChainDecoder.decode("", (byte) 71, 68);
                    CallSiteBootstrap.encryptedStrings[9] = ConfigStrings.decodeAlt("", (byte) 71, 68);
                    break;
                case 2:
                    CallSiteBootstrap.encryptedStrings[0] = LinkMessageDecoder.decodeAlt("", (byte) 71, 68);
                    break;
                case 4:
                    CallSiteBootstrap.encryptedStrings[0] = LinkMessageDecoder.decodeAlt2("", (byte) 71, 69);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Links a call site: it finds a static method on CallSiteBootstrap by a name and a descriptor
     * string built at run time, adapts it to the requested type with asType, and wraps it in a
     * MutableCallSite so that its target could later be swapped. Any failure, including an asType
     * mismatch, becomes a RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CallSiteBootstrap.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MethodTypeDecoder.decode("", (byte) 18, 67),
                    CallSiteBootstrap.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkMessageDecoder.decode("", (byte) 18, 65) + name
                    + DescriptorDecoder.decodeAlt("", (byte) 18, 69)
                    + type.toString(), e);
        }
    }

    /**
     * Decrypts slot index of encryptedStrings once and caches the text in stringCache. Later calls
     * for the same index skip the cipher entirely. If decryption throws, the slot stays null, so
     * the next call tries again.
     */
    private static String decryptString(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key given by the caller is first mixed with two constants by XOR, so callers pass a
        // pre-masked key rather than the DES key itself.
        long derivedKey = key ^ 0x33L ^ 0x9427d16c7ccdf933L;

        if (CallSiteBootstrap.stringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is rethrown without its cause, so
                // the original exception is not attached.
                throw new RuntimeException(Decryptor.decodeAlt("", (byte) 60, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text. Decoding gives the DES ciphertext, and doFinal
            // removes the padding, so a damaged entry ends in IllegalArgumentException from Base64
            // or BadPaddingException from the cipher.
            CallSiteBootstrap.stringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(CallSiteBootstrap.encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return CallSiteBootstrap.stringCache[index];
    }

    /**
     * Relies on the static initializer having set playerHandleMethod and channelField. A failure
     * to find either one stops class initialization, so this method never runs with them missing.
     */
    public static Channel getPlayerChannel(Player player) {
        try {
            // Reflection failures are wrapped with the cause kept. A null player makes
            // Method.invoke throw NullPointerException, which is not a
            // ReflectiveOperationException and so escapes unwrapped, as does an exception thrown
            // inside the invoked method after it is wrapped by InvocationTargetException, which is
            // caught.
            Object handle = CallSiteBootstrap.playerHandleMethod.invoke(player, new Object[CallSiteBootstrap.invokeArgCount]);
            // The field is typed Channel, so the cast can only fail if the field was resolved
            // against a different type; a null field value is returned as null.
            return (Channel) CallSiteBootstrap.channelField.get(handle);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(channelAccessError(CallSiteBootstrap.channelAccessErrorIndex,
                    CallSiteBootstrap.channelAccessErrorKey), e);
        }
    }

    /**
     * Uses cell 0. On first use it builds a call site through the bootstrap handle and stores it.
     * If linking throws a LinkageError, that error is stored instead, and every later call
     * rethrows the same error without trying again.
     */
    private static String preloadString(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Arguments are passed in the order lookup, name, type, which is the order
                // bootstrapType declares and the order CallSiteLinkage.site later reads by
                // position, using args[2] as the expected type.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the target type to be exactly (int, long)String. site has already
            // checked this against stringCallType, and the String cast here is part of the call's
            // exact type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap method handle shared by every string accessor. Its own lookup
     * failure is stored as a LinkageError, so every accessor that needs it fails the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CallSiteBootstrap.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // ReflectiveOperationException is checked and cannot be stored directly, so
                // failure converts it into the matching LinkageError first.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * This is the standard invokedynamic bootstrap shape (Lookup, String, MethodType) returning
     * Object; site invokes the handle with exactly these three arguments.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Must stay identical to the (int index, long key) parameters and String result used by the
     * accessors, because site compares it with the linked target's type using equals.
     */
    private static MethodType stringCallType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2; resolves the player class name from index 2 and the XOR-combined key passed by the
     * static initializer.
     */
    private static String playerClassName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3; gives the name of the class that holds the Channel field, using index 3 from the
     * static initializer.
     */
    private static String channelHolderClassName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4; like preloadString, its result is discarded by the static initializer, which calls
     * it only to link and run it.
     */
    private static String preloadSecondString(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5; builds the message used when the player class lookup returns null.
     */
    private static String playerClassError(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6; builds the message used when the holder class lookup returns null.
     */
    private static String channelHolderClassError(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7; gives the name passed to findMethodSafely, so a wrong string here leads to the
     * missing-method failure in the static initializer.
     */
    private static String handleMethodName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8; message for a missing handle method, keyed with the XOR of the two handle error
     * keys.
     */
    private static String handleMethodError(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9; message for a missing Channel field, using index 9.
     */
    private static String channelFieldError(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10, the highest slot, which is why cells has length 11. It is linked only when
     * getPlayerChannel actually hits a reflection failure.
     */
    private static String channelAccessError(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * An immutable holder for either a linked value or the LinkageError raised while linking it.
     * The shared cells array holds one entry per accessor so that each is linked at most once.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int idx, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored in a slot. When two threads race,
            // the loser's object is dropped, and both return what is in the cell, so all callers
            // see the same site or the same error.
            cells.compareAndSet(idx, null, new CallSiteLinkage(value, error));
            return cells.get(idx);
        }

        Object get() {
            // A stored error is thrown again each time, so a failed link is never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * BootstrapMethodError is a LinkageError, so wrapping non-Error throwables here lets the
         * accessors' catch of LinkageError store them. The ClassCastException and
         * WrongMethodTypeException thrown below are wrapped the same way.
         */
        static Object site(MethodHandle mh, Object... args) {
            try {
                Object made = mh.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType given by the accessor. The check uses equals, so a
                // target of a merely compatible type is rejected rather than adapted.
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Checks that the handle takes at least two parameters with a Lookup first, calls it with
         * args, and passes the result through an identity handle of the class in args[2]. The
         * result is therefore converted to that class, and a mismatch surfaces as
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps reflective exceptions to their LinkageError counterparts. A LinkageError that is
         * already the cause is returned unchanged. Otherwise the default is
         * IncompatibleClassChangeError, and each later matching instanceof replaces it with a more
         * specific error.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The new error has no cause yet, so initCause succeeds. It links the underlying cause
            // when there is one, or else the reflective exception itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        // Rethrows any throwable without wrapping it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            // At the call sites T is inferred as RuntimeException, so checked throwables pass
            // through undeclared. The method never returns normally, and writing `throw pass(...)`
            // tells the compiler that the path ends there.
            throw (T) ex;
        }
    }
}
