/*
 * Looks up a player's Netty Channel by reflection: the static initializer finds a method on one
 * runtime class and a Channel-typed field on another, and getChannel calls the method on a Player
 * and then reads the field from the object it returns. Class names, the method name and error
 * texts come from encrypted text. loadStrings fills strings, and each decrypt wrapper calls a
 * lazily linked call site whose target turns an (int, long) pair into a String, with results
 * cached in decoded. Linkage keeps one shared cell per wrapper. The strings and decoded arrays
 * must exist and loadStrings must run before any wrapper is called, which the static block's order
 * ensures.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.ReflectionHelper;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.DescriptorDecoder2;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecryptorE;
import com.prisarel.antibot.StringDecryptorF;
import com.prisarel.antibot.StringDecryptorG;
import com.prisarel.antibot.StringDecoder13;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.StringDecoderF3;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.DescriptorTextDecoder;
import com.prisarel.antibot.StringDecoderC5;
import com.prisarel.antibot.ReflectionHelper2;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderH2;
import com.prisarel.antibot.ByteStringDecoder;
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

public class PlayerChannelAccessor {
    private static long secondPreloadKey;
    private static long keySeed;
    /**
     * Size of the strings array; loadStrings writes slots 0 to 9, so this must be at least ten.
     */
    private static int encryptedCount;
    private static int channelFieldIndex;
    private static int firstClassErrorIndex;
    /**
     * Encoded inputs indexed the same way as decoded; filled by loadStrings and read only when a
     * slot is first decrypted.
     */
    private static String[] strings;
    /**
     * Each index field below is paired with one or two key fields; where there are two, the caller
     * XORs them before passing the result as the long argument of a decrypt wrapper.
     */
    private static long firstPreloadKeyA;
    private static int channelErrorIndex;
    private static long secondClassNameKey;
    private static long firstPreloadKeyB;
    private static long secondClassErrorKey;
    /**
     * Mask fields are ANDed with their index before the call, so the index passed is index & mask.
     */
    private static int secondClassNameMask;
    private static int secondClassAliasCount;
    private static long methodErrorKeyB;
    private static int methodErrorIndex;
    private static long firstClassErrorKeyA;
    /**
     * Instance field read from the object returned by getChannelMethod; final, so it is set
     * exactly once in the static block or class loading fails.
     */
    private static final Field channelField;
    private static int methodNameIndex;
    private static int firstPreloadIndex;
    private static int firstClassNameIndex;
    private static int secondClassNameIndex;
    private static int decodedCount;
    private static long firstClassNameKey;
    private static int secondClassErrorIndex;
    /**
     * Cache of decrypted text; a null slot means that index has not been decrypted yet.
     */
    private static String[] decoded;
    private static int secondPreloadIndex;
    private static long channelErrorKeyA;
    private static int methodNameMask;
    private static long firstClassErrorKeyB;
    private static long fieldErrorKeyB;
    private static long methodErrorKeyA;
    /**
     * No-argument method called on the Player in getChannel; its return value is the receiver for
     * channelField.
     */
    private static final Method getChannelMethod;
    /**
     * Integer.reverse(0) is 0, so getChannel always passes an empty argument array.
     */
    private static int invokeArgCount = Integer.reverse(0);
    private static long methodNameKey;
    private static long fieldErrorKeyA;
    private static int secondPreloadMask;
    private static long channelErrorKeyB;
    private static int firstClassAliasCount;
    private static int fieldErrorIndex;
    private static int methodParameterCount;

    static {
        // Index and key pair used only on failure in getChannel, where channelErrorKeyA ^
        // channelErrorKeyB becomes the key.
        channelErrorIndex = Integer.reverse(0);
        channelErrorKeyA = Long.reverse(7659819451113027739L);
        channelErrorKeyB = Long.reverse(3314649325744685056L);
        decodedCount = 335544320 >>> 217 | 335544320 << ~217 + 1;
        encryptedCount = (327680 >>> 79 | 327680 << -79) & ~0;
        firstPreloadIndex = Integer.reverse(Integer.MIN_VALUE);
        firstPreloadKeyA = Long.reverse(7659819451113027739L);
        firstPreloadKeyB = Long.reverse(3314649325744685056L);
        firstClassNameIndex = Integer.reverse(1073741824);
        firstClassNameKey = Long.reverse(4921630877671766171L);
        firstClassAliasCount = (0 >>> 214 | 0 << -214) & ~0;
        secondClassNameIndex = Integer.reverse(-1073741824);
        secondClassNameMask = Integer.reverse(-1);
        secondClassNameKey = Long.reverse(4921630877671766171L);
        secondClassAliasCount = Integer.reverse(0);
        secondPreloadIndex = Integer.reverse(536870912);
        secondPreloadMask = (-1 >>> 230 | -1 << -230) & ~0;
        secondPreloadKey = Long.reverse(4921630877671766171L);
        firstClassErrorIndex = Integer.reverse(-1610612736);
        firstClassErrorKeyA = Long.reverse(7659819451113027739L);
        firstClassErrorKeyB = Long.reverse(3314649325744685056L);
        secondClassErrorIndex = (-2147483647 >>> 94 | -2147483647 << ~94 + 1) & ~0;
        secondClassErrorKey = Long.reverse(4921630877671766171L);
        methodNameIndex = Integer.reverse(-536870912);
        methodNameMask = Integer.reverse(-1);
        methodNameKey = Long.reverse(4921630877671766171L);
        methodParameterCount = Integer.reverse(0);
        methodErrorIndex = Integer.reverse(268435456);
        methodErrorKeyA = Long.reverse(7659819451113027739L);
        methodErrorKeyB = Long.reverse(3314649325744685056L);
        channelFieldIndex = 0 >>> 37 | 0 << ~37 + 1;
        fieldErrorIndex = Integer.reverse(-1879048192);
        fieldErrorKeyA = Long.reverse(7659819451113027739L);
        fieldErrorKeyB = Long.reverse(3314649325744685056L);
        // Both arrays must be allocated before loadStrings and any decrypt wrapper, since those
        // write and read them by index.
        decoded = new String[decodedCount];
        strings = new String[encryptedCount];
        loadStrings();
        // The returned text is discarded; the call links cell 0 and fills its decoded slot before
        // the class lookups run.
        preloadFirstString(firstPreloadIndex, firstPreloadKeyA ^ firstPreloadKeyB);
        // firstClassAliasCount works out to 0 (rotating 0 gives 0), so the lookup gets an empty
        // name array alongside the decrypted class name.
        Class<?> minecraftConnectionClass = ReflectionHelper2.findClass(decryptFirstClassName(firstClassNameIndex, firstClassNameKey), new String[firstClassAliasCount]);
        // Both lookups run before either result is checked, so a missing first class is reported
        // only after the second lookup has also been tried.
        Class<?> minecraftSessionHandlerClass = ReflectionHelper2.findClass(decryptSecondClassName(secondClassNameIndex & secondClassNameMask, secondClassNameKey), new String[secondClassAliasCount]);
        preloadSecondString(secondPreloadIndex & secondPreloadMask, secondPreloadKey);
        // A null class aborts class initialization; the exception surfaces to the first user of
        // this class as an ExceptionInInitializerError.
        if (minecraftConnectionClass == null) {
            throw new IllegalArgumentException(decryptFirstClassError(firstClassErrorIndex, firstClassErrorKeyA ^ firstClassErrorKeyB));
        } else if (minecraftSessionHandlerClass == null) {
            throw new IllegalArgumentException(decryptSecondClassError(secondClassErrorIndex, secondClassErrorKey));
        }

        // methodParameterCount is Integer.reverse(0), which is 0, so the lookup asks for a method
        // taking no parameters.
        getChannelMethod = ReflectionHelper.findMethod(minecraftConnectionClass, decryptMethodName(methodNameIndex & methodNameMask, methodNameKey), new Class[methodParameterCount]);
        if (getChannelMethod == null) {
            throw new IllegalArgumentException(decryptMethodError(methodErrorIndex, methodErrorKeyA ^ methodErrorKeyB));
        }

        // The field is located by its declared type Channel with index channelFieldIndex, which is
        // 0, rather than by a name.
        channelField = ReflectionHelper.findField(minecraftSessionHandlerClass, Channel.class, channelFieldIndex);
        if (channelField == null) {
            throw new IllegalArgumentException(decryptFieldError(fieldErrorIndex, fieldErrorKeyA ^ fieldErrorKeyB));
        }
    }

    /**
     * The Player passed in must be an instance of the class that declares getChannelMethod, and
     * the object returned must be an instance of the class that declares channelField.
     */
    public static Channel getChannel(Player player) {
        try {
            // Method.invoke throws IllegalArgumentException for a receiver of the wrong class and
            // NullPointerException for null; neither is a ReflectiveOperationException, so both
            // pass through the catch below unchanged.
            Object sessionHandler = getChannelMethod.invoke(player, new Object[invokeArgCount]);
            return (Channel) channelField.get(sessionHandler);
        } catch (ReflectiveOperationException e) {
            // The error text is decrypted only on this failure path, through cell 10, and the
            // original exception is kept as the cause.
            throw new RuntimeException(decryptChannelError(channelErrorIndex, channelErrorKeyA ^ channelErrorKeyB), e);
        }
    }

    // Bootstrap for the string call sites; links them to the static method named by the byte array.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The handle is adapted with asType to the exact type the call site was requested
            // with, so the later invokeExact in each wrapper matches.
            return new MutableCallSite(lookup.findStatic(PlayerChannelAccessor.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderD.decodeSecondary("", (byte) 103, 68),
                    PlayerChannelAccessor.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure becomes a RuntimeException whose message joins
            // decoded text with the requested site name and type.
            throw new RuntimeException(ByteStringDecoder.decode("", (byte) 103, 69) + name
                    + StringDecoder13.decodeSecondary("", (byte) 103, 68) + type.toString(), e);
        }
    }

    private static void loadStrings() {
        try {
            // The stored seed is XORed with a fixed constant to give the 64-bit value that is
            // split into key bytes.
            keySeed = -2802333219915779498L;
            long seed = keySeed ^ 0x6a49736143f9c154L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            // Key bytes are taken big-endian: with seed 0x0102030405060708, key[0] is 0x01 and the
            // loop gives key[1] = 0x02 through key[7] = 0x08.
            key[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int stepCount = 1;
            for (int step = 0; step < stepCount; step++) {
                switch (step) {
                    case 0:
                        // Each slot gets the text that a later call to a decrypts by the same
                        // index.
                        strings[0] = ByteStringDecoder.decodeSecondary("", (byte) 48, 70);
                        strings[1] = ByteStringDecoder.decodeSecondary("", (byte) 48, 70);
                        strings[2] = DescriptorDecoder2.decode("", (byte) 48, 67);
                        strings[3] = StringDecryptorE.decodeSecondary("", (byte) 48, 69);
                        strings[4] = StringDecryptorG.decode("", (byte) 48, 66);
                        strings[5] = StringDecoderB2.decode("", (byte) 48, 66);
                        strings[6] = StringDecoderH2.decode("", (byte) 48, 67);
                        strings[7] = StringDecoderC5.decode("", (byte) 48, 68);
                        strings[8] = StringDecoderF3.decode("", (byte) 48, 69);
                        strings[9] = StringDecoderC5.decodeSecondary("", (byte) 48, 69);
                        break;
                    case 1:
                        strings[0] = StringDecoderD.decode("", (byte) 48, 65);
                        strings[1] = StringDecoderE2.decodeSecondary("", (byte) 48, 69);
                        strings[2] = StringDecoderH.decodeSecondary("", (byte) 48, 69);
                        strings[3] = StringDecryptorE.decode("", (byte) 48, 65);
                        strings[4] = StringDecoderC4.decode("", (byte) 48, 69);
                        strings[5] = StringDecryptorG.decode("", (byte) 48, 66);
                        strings[6] = StringDecoderH.decode("", (byte) 48, 67);
                        strings[7] = StringDecoderC2.decode("", (byte) 48, 67);
                        strings[8] = StringDecoder13.decode("", (byte) 48, 65);
                        strings[9] = StringDecoderE2.decode("", (byte) 48, 68);
                        break;
                    case 2:
                        strings[0] = StringDecryptorF.decode("", (byte) 48, 69);
                        break;
                    case 4:
                        strings[0] = StringDecoderC3.decode("", (byte) 48, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unchecked; since this runs from the static block, the class
            // fails to initialize.
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants before use, so the same index decrypts
        // differently for different keys.
        long decryptionKey = key ^ 0x74L ^ 0x6a49736143f9c154L;

        // Decryption happens only when the slot is empty; later calls return the cached String
        // without touching the cipher.
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception throwable) {
                // Failure to obtain the cipher or key factory is replaced by a RuntimeException
                // carrying decoded text only; the original exception is not attached.
                throw new RuntimeException(DescriptorTextDecoder.decode("", (byte) 97, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptionKey >>> 56);
            int position = 1;
            while (position < 8) {
                // shift is position * 8, so position 3 uses shift 24 and takes the fourth byte
                // from the top, matching the layout in loadStrings.
                int shift = position << 3;
                keyBytes[position] = (byte) (decryptionKey << shift >>> 56);
                position = position + 1;
            }

            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), ivParameterSpec);
            // strings[index] must hold valid Base64 here; a null slot throws NullPointerException
            // and malformed text throws IllegalArgumentException from the decoder.
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(strings[index])), StandardCharsets.UTF_8);
        }

        return decoded[index];
    }

    /**
     * The cast to T is erased at runtime, so any Throwable, checked or not, is rethrown without
     * being declared or wrapped; the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use; a LinkageError raised while linking is stored in the cell, so
     * every later call rethrows that same error instead of retrying.
     */
    private static String preloadFirstString(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.lazy(0, Linkage.system(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.lazy(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) to String, which
            // Linkage.system checks before the site is stored.
            return (String) ((CallSite) linked.link()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw without wrapping, including checked exceptions
            // from decryption.
            throw Linkage.squeak(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by all decrypt wrappers, so it is looked up at
     * most once per successful link.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.lazy(1,
                        MethodHandles.lookup().findStatic(PlayerChannelAccessor.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached and rethrown like JVM linkage errors.
                linked = Linkage.lazy(1, null, Linkage.init(error));
            } catch (LinkageError error) {
                linked = Linkage.lazy(1, null, error);
            }
        }
        return (MethodHandle) linked.link();
    }

    private static MethodType bootstrapType() {
        // These three parameter types match the signature of c, which makes c a candidate target
        // for this lookup.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // Shape of every decrypt call site and of a: an int index and a long key returning a
        // String.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2; decrypts the name of the class that declares getChannelMethod.
     */
    private static String decryptFirstClassName(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.lazy(2, Linkage.system(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.lazy(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.link()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.squeak(thrown);
        }
    }

    /**
     * Cell 3; decrypts the name of the class that declares channelField.
     */
    private static String decryptSecondClassName(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.lazy(3, Linkage.system(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.lazy(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.link()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.squeak(thrown);
        }
    }

    /**
     * Cell 4; like preloadFirstString, its result is discarded by the static block.
     */
    private static String preloadSecondString(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.lazy(4, Linkage.system(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.lazy(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.link()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.squeak(thrown);
        }
    }

    /**
     * Cell 5; used only when the first class lookup returns null.
     */
    private static String decryptFirstClassError(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.lazy(5, Linkage.system(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.lazy(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.link()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.squeak(thrown);
        }
    }

    /**
     * Cell 6; used only when the second class lookup returns null.
     */
    private static String decryptSecondClassError(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.lazy(6, Linkage.system(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.lazy(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.link()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.squeak(thrown);
        }
    }

    /**
     * Cell 7; decrypts the name passed to ReflectionHelper.findMethod.
     */
    private static String decryptMethodName(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.lazy(7, Linkage.system(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.lazy(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.link()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.squeak(thrown);
        }
    }

    /**
     * Cell 8; used only when the method lookup returns null.
     */
    private static String decryptMethodError(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.lazy(8, Linkage.system(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.lazy(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.link()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.squeak(thrown);
        }
    }

    /**
     * Cell 9; used only when the field lookup returns null.
     */
    private static String decryptFieldError(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.lazy(9, Linkage.system(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.lazy(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.link()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.squeak(thrown);
        }
    }

    /**
     * Cell 10; used only from the catch block in getChannel.
     */
    private static String decryptChannelError(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.lazy(10, Linkage.system(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.lazy(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.link()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.squeak(thrown);
        }
    }

    // Lazily linked call site targets, one cell per site.
    private static final class Linkage {

        /**
         * Eleven cells, one per id from 0 to 10 used by the wrappers above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        /**
         * Either a CallSite or a MethodHandle, depending on the cell; link returns it unchanged
         * when no error is stored.
         */
        final Object data;
        final LinkageError error;

        Linkage(Object data, LinkageError error) {
            this.data = data;
            this.error = error;
        }

        /**
         * compareAndSet installs the new entry only if the cell is still empty, and the value is
         * then read back, so threads racing on the same id all get the first stored entry and
         * later candidates are dropped.
         */
        static Linkage lazy(int id, Object data, LinkageError error) {
            Linkage selected;
            cells.compareAndSet(id, null, new Linkage(data, error));
            selected = cells.get(id);
            return selected;
        }

        /**
         * A stored error is thrown on every call, so a failed link is never retried.
         */
        Object link() {
            if (error != null) {
                throw error;
            }
            return data;
        }

        /**
         * args[2] must be the MethodType the site is expected to have; a result that is not a
         * CallSite, or whose target type differs, is rejected before it can be cached.
         */
        static Object system(MethodHandle bootstrap, Object... args) {
            Object result = null;
            try {
                result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable secondaryCause) {
                throw new BootstrapMethodError(secondaryCause);
            }
        }

        /**
         * Accepts only a handle whose first parameter is a Lookup and which takes at least two
         * parameters; its result is passed through an identity handle for the class in args[2].
         */
        static Object critical(MethodHandle safe, Object... args) {
            try {
                if (safe.type().parameterCount() < 2 || safe.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(safe.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable secondaryCause) {
                throw new BootstrapMethodError(secondaryCause);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: an existing LinkageError cause
         * is reused, otherwise the type picks the error, so NoSuchMethodException becomes
         * NoSuchMethodError and any unlisted type becomes IncompatibleClassChangeError.
         */
        static LinkageError init(ReflectiveOperationException error) {
            LinkageError result;
            if (error.getCause() instanceof LinkageError) {
                result = (LinkageError) error.getCause();
            } else {
                result = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    result = new IllegalAccessError(error.getMessage());
                }
                if (error instanceof NoSuchMethodException) {
                    result = new NoSuchMethodError(error.getMessage());
                }
                if (error instanceof NoSuchFieldException) {
                    result = new NoSuchFieldError(error.getMessage());
                }
                // The error's cause is the exception's own cause when it has one, otherwise the
                // exception itself.
                result.initCause(error.getCause() == null ? error : error.getCause());
            }

            return result;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used by the wrappers to pass call-site failures
         * through unchanged.
         */
        static <T extends Throwable> RuntimeException squeak(final Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
