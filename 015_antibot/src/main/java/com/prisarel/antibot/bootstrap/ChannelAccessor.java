/*
 * Finds the Netty Channel behind a Velocity Player by reflection: a no-argument method on the
 * player class returns a connection object, and a Channel-typed field of that object holds the
 * channel. The static initializer resolves both members once and throws if any of them is missing,
 * so getChannel never has to look them up. The class and member names, and every error message,
 * are kept encrypted in encodedStrings and turned into text by the method named a. That method is
 * reached through the decodeLinked methods, which link call sites lazily and cache them in
 * CallSiteLinkage.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.StringCrypt;
import com.prisarel.antibot.ClassFinder;
import com.prisarel.antibot.DigestStringHelper;
import com.prisarel.antibot.ReflectionUtil;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.KeyStrings;
import com.prisarel.antibot.ArrayStringHelper;
import com.prisarel.antibot.ByteStringHelper;
import com.prisarel.antibot.StringDecoder22;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.MethodDescriptorParser;
import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.DecryptionErrors;
import com.prisarel.antibot.CipherErrorStrings;
import com.prisarel.antibot.ExceptionMessageDecoder1;
import com.prisarel.antibot.ChunkStringHelper;
import com.prisarel.antibot.StringDecoder23;
import com.prisarel.antibot.StringDecoder14;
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
import javax.crypto.IllegalBlockSizeException;

public class ChannelAccessor {

    /**
     * No-argument method on the player class; getChannel calls it on each Player to get the
     * connection object.
     */
    private static final Method playerConnectionMethod;
    /**
     * Channel field at ordinal channelFieldOrdinal within the connection class; getChannel reads
     * it from the object that playerConnectionMethod returns.
     */
    private static final Field channelField;
    /**
     * Key used by initEncodedStrings; a derives its key from the key argument instead.
     */
    private static long cipherKey;
    /**
     * Cache of decrypted text, one slot per encodedStrings slot; a null slot means that string has
     * not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    /**
     * The index and key fields that follow are passed in pairs to the decodeLinked methods. Where
     * a mask or an xor partner exists, it is combined with its index or key before the call.
     */
    private static long errorMessageKey;
    private static int decodedStringCount;
    private static int encodedStringCount;
    private static int preloadStringIndex;
    private static long preloadStringKey;
    private static int playerClassNameIndex;
    private static int playerClassNameMask;
    private static long playerClassNameKey;
    private static int playerClassAliasCount;
    private static int connectionClassNameIndex;
    private static long connectionClassNameKey;
    private static int connectionClassAliasCount;
    private static int secondPreloadStringIndex;
    private static long secondPreloadStringKey;
    private static int missingPlayerClassIndex;
    private static long missingPlayerClassKey;
    private static long missingPlayerClassKeyXor;
    private static int missingConnectionClassIndex;
    private static long missingConnectionClassKey;
    private static long missingConnectionClassKeyXor;
    private static int connectionMethodNameIndex;
    private static long connectionMethodNameKey;
    private static int connectionMethodParameterCount;
    private static int missingConnectionMethodIndex;
    private static long missingConnectionMethodKey;
    private static int channelFieldOrdinal;
    private static int missingChannelFieldIndex;
    private static int missingChannelFieldMask;
    private static long missingChannelFieldKey;
    /**
     * Integer.reverse(0) is 0, so getChannel passes an empty argument array, which fits the
     * no-parameter method looked up in the initializer.
     */
    private static int connectionMethodArgumentCount = Integer.reverse(0);
    private static int errorMessageIndex = Integer.reverse(0);

    static {
        errorMessageKey = Long.reverse(5443700484688235676L);
        decodedStringCount = (-1610612736 >>> 28 | -1610612736 << -28) & ~0;
        encodedStringCount = Integer.reverse(1342177280);
        preloadStringIndex = Integer.reverse(Integer.MIN_VALUE);
        preloadStringKey = Long.reverse(5443700484688235676L);
        playerClassNameIndex = (1024 >>> 137 | 1024 << -137) & ~0;
        playerClassNameMask = (-1 >>> 173 | -1 << -173) & ~0;
        playerClassNameKey = Long.reverse(5443700484688235676L);
        playerClassAliasCount = Integer.reverse(0);
        connectionClassNameIndex = Integer.reverse(-1073741824);
        connectionClassNameKey = Long.reverse(5443700484688235676L);
        connectionClassAliasCount = 0 >>> 73 | 0 << -73;
        secondPreloadStringIndex = Integer.reverse(536870912);
        secondPreloadStringKey = Long.reverse(5443700484688235676L);
        missingPlayerClassIndex = Integer.reverse(-1610612736);
        missingPlayerClassKey = Long.reverse(5731930860839947420L);
        missingPlayerClassKeyXor = Long.reverse(288230376151711744L);
        missingConnectionClassIndex = Integer.reverse(1610612736);
        missingConnectionClassKey = Long.reverse(5731930860839947420L);
        missingConnectionClassKeyXor = Long.reverse(288230376151711744L);
        connectionMethodNameIndex = (7340032 >>> 116 | 7340032 << ~116 + 1) & ~0;
        connectionMethodNameKey = Long.reverse(5443700484688235676L);
        connectionMethodParameterCount = (0 >>> 157 | 0 << -157) & ~0;
        missingConnectionMethodIndex = (4 >>> 95 | 4 << ~95 + 1) & ~0;
        missingConnectionMethodKey = Long.reverse(5443700484688235676L);
        channelFieldOrdinal = (0 >>> 153 | 0 << -153) & ~0;
        missingChannelFieldIndex = Integer.reverse(-1879048192);
        missingChannelFieldMask = -1 >>> 251 | -1 << -251;
        missingChannelFieldKey = Long.reverse(5443700484688235676L);
        // Both arrays must exist before initEncodedStrings fills one and a caches into the other;
        // running any decode step earlier would hit a null array.
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        // Must run before the first decode, because a reads its ciphertext from encodedStrings.
        initEncodedStrings();
        // The decoded result is discarded, so the only effect is to link cell 0 and fill its cache
        // slot in decodedStrings.
        decodeLinked0(preloadStringIndex, preloadStringKey);
        // The alias array has playerClassAliasCount slots, which is 0, so ClassFinder gets only
        // the decoded name. The null checks come later, so a missing class surfaces as the
        // exception thrown further down.
        Class<?> playerClass = ClassFinder.forName(decodeLinked1(playerClassNameIndex & playerClassNameMask, playerClassNameKey), new String[playerClassAliasCount]);
        Class<?> playerConnectionClass = ClassFinder.forName(decodeLinked2(connectionClassNameIndex, connectionClassNameKey), new String[connectionClassAliasCount]);
        // Its result is also discarded; it links cell 4 and caches one more decrypted string
        // before the null checks run.
        decodeLinked3(secondPreloadStringIndex, secondPreloadStringKey);
        // An exception thrown from a static initializer reaches the first user of the class
        // wrapped in ExceptionInInitializerError, and the class stays unusable after that.
        if (playerClass == null) {
            throw new IllegalArgumentException(decodeLinked4(missingPlayerClassIndex, missingPlayerClassKey ^ missingPlayerClassKeyXor));
        }
        if (playerConnectionClass == null) {
            throw new IllegalArgumentException(decodeLinked5(missingConnectionClassIndex, missingConnectionClassKey ^ missingConnectionClassKeyXor));
        }
        // connectionMethodParameterCount works out to 0, so the Class array is empty and only a
        // parameterless method with the decoded name matches.
        playerConnectionMethod = ReflectionUtil.findMethodOrNull(playerClass, decodeLinked6(connectionMethodNameIndex, connectionMethodNameKey), new Class[connectionMethodParameterCount]);
        if (playerConnectionMethod == null) {
            throw new IllegalArgumentException(decodeLinked7(missingConnectionMethodIndex, missingConnectionMethodKey));
        }
        // channelFieldOrdinal is 0, so the first Channel-typed field that ReflectionUtil reports
        // for the connection class is chosen. Reordering fields in that class can change which one
        // this is.
        channelField = ReflectionUtil.findFieldAt(playerConnectionClass, Channel.class, channelFieldOrdinal);
        if (channelField == null) {
            throw new IllegalArgumentException(decodeLinked8(missingChannelFieldIndex & missingChannelFieldMask, missingChannelFieldKey));
        }
    }

    /**
     * Calls the cached method and then reads the cached field. Only ReflectiveOperationException
     * is wrapped, so an unchecked exception from either step passes through unchanged; for
     * example, Field.get throws IllegalArgumentException if the connection object is not of the
     * resolved class.
     */
    public static Channel getChannel(Player player) {
        try {
            Object playerConnection = playerConnectionMethod.invoke(player, new Object[connectionMethodArgumentCount]);
            return (Channel) channelField.get(playerConnection);
        } catch (ReflectiveOperationException e) {
            // The message is decrypted only when a failure occurs, through call-site cell 10.
            throw new RuntimeException(decodeLinked9(errorMessageIndex, errorMessageKey), e);
        }
    }

    /**
     * Fills the table of encrypted strings.
     */
    private static void initEncodedStrings() {
        // Assigned here, not in a field initializer, so the key is set when the static initializer
        // calls this method.
        cipherKey = 4121759777528730098L;
        long localDecryptionKey = cipherKey ^ 0x5d482c014e240125L;
        try {
            javax.crypto.Cipher cipherInstance = javax.crypto.Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory secretKeyFactoryInstance = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The bytes are taken most significant first: byte i is the key shifted left by 8*i
            // with its top byte kept. For 0x0102030405060708 that gives 01, 02, 03, ..., 08.
            keyBytes[0] = (byte) (localDecryptionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (localDecryptionKey << (i * 8) >>> 56);
            }
            // DESKeySpec reads the first eight bytes of keyBytes, which is why exactly eight are
            // produced.
            javax.crypto.spec.DESKeySpec desKeySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
            javax.crypto.SecretKey secretKey = secretKeyFactoryInstance.generateSecret(desKeySpec);
            javax.crypto.spec.IvParameterSpec ivParameterSpec = new javax.crypto.spec.IvParameterSpec(new byte[8]);
            cipherInstance.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            // The counter starts at 0 and c is 1, so the body runs with i = 0 and the case 0
            // branch is what fills slots 0 through 9.
            for (int i = 0, c = 1; i < c; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = ArrayStringHelper.decodeE("", (byte) 17, 69);
                        encodedStrings[1] = StringDecoder22.decodeC("", (byte) 17, 67);
                        encodedStrings[2] = DigestStringHelper.decodeC("", (byte) 17, 67);
                        encodedStrings[3] = StringDecoder14.decodeF("", (byte) 17, 70);
                        encodedStrings[4] = ChunkStringHelper.decodeF("", (byte) 17, 70);
                        encodedStrings[5] = StringDecoder14.decodeD("", (byte) 17, 68);
                        encodedStrings[6] = ChunkStringHelper.decodeF("", (byte) 17, 70);
                        encodedStrings[7] = StringDecoder14.decodeC("", (byte) 17, 67);
                        encodedStrings[8] = KeyStrings.decodeC("", (byte) 17, 67);
                        encodedStrings[9] = StringDecoder23.decodeE("", (byte) 17, 69);
                        break;

                    case 1:
                        encodedStrings[0] = ErrorMessages.decodeB("", (byte) 17, 66);
                        encodedStrings[1] = DescriptorDecoder.decodeF("", (byte) 17, 70);
                        encodedStrings[2] = StringCrypt.decodeE("", (byte) 17, 69);
                        encodedStrings[3] = ExceptionMessageDecoder1.decodeC("", (byte) 17, 67);
                        encodedStrings[4] = CipherErrorStrings.decodeE("", (byte) 17, 69);
                        encodedStrings[5] = DecryptionErrors.decodeC("", (byte) 17, 67);
                        encodedStrings[6] = KeyStrings.decodeD("", (byte) 17, 68);
                        encodedStrings[7] = StringDecoder10.decodeD("", (byte) 17, 68);
                        encodedStrings[8] = DecryptionErrors.decodeD("", (byte) 17, 68);
                        encodedStrings[9] = MethodDescriptorParser.decodeB("", (byte) 17, 66);
                        break;

                    case 2:
                        encodedStrings[0] = StringDecoder3.decodeF("", (byte) 17, 70);
                        break;

                    case 4:
                        encodedStrings[0] = MethodDescriptorParser.decodeB("", (byte) 17, 66);
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Routes any failure, checked or not, through rethrow so it escapes without a throws
            // clause. Inside the static initializer it then becomes an
            // ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Takes the three arguments the JVM passes to a call-site bootstrap method: lookup, name and
     * type. It resolves a static String(int, long) decryption method of this class by name and
     * adapts that method with asType to the requested type. Wrapping the handle in a
     * MutableCallSite is what lets CallSiteLinkage.site accept the result as a CallSite.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup callerLookup, String callSiteName, MethodType callSiteType) {
        try {
            MethodHandle methodHandle = callerLookup.findStatic(ChannelAccessor.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder11.decodeA("", (byte) 72, 65), ChannelAccessor.class.getClassLoader()));
            return new MutableCallSite(methodHandle.asType(callSiteType));
        } catch (Exception e) {
            // The message carries the call-site name and type so that a failed link can be traced
            // to the requesting site.
            throw new RuntimeException(ErrorMessages.decodeD("", (byte) 72, 68) + callSiteName + ByteStringHelper.decodeA("", (byte) 72, 65) + callSiteType.toString(), e);
        }
    }

    /**
     * Decrypts and caches the string at the given index; the call site bootstrap looks this method up by its name.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Before the key bytes are built, the caller's key is xored with 0x20 and with the same
        // constant that initEncodedStrings uses.
        long localDecryptionKey = key ^ 0x20L ^ 0x5d482c014e240125L;
        // Slots are filled once and then reused, so a repeated call costs only an array read. Two
        // threads may both miss and both decrypt, but they decrypt the same ciphertext with the
        // same key, so either write leaves the same text.
        if (decodedStrings[index] == null) {
            javax.crypto.Cipher cipherInstance;
            javax.crypto.SecretKeyFactory secretKeyFactoryInstance;
            try {
                cipherInstance = javax.crypto.Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactoryInstance = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // The checked lookup failure is replaced by an unchecked exception, and its
                // original cause is not attached.
                throw new RuntimeException(StringDecoder11.decodeE("", (byte) 121, 69));
            }
            byte[] keyBytes = new byte[8];
            // The key is split big-endian into eight bytes, the same way initEncodedStrings does
            // it.
            keyBytes[0] = (byte) (localDecryptionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (localDecryptionKey << (i * 8) >>> 56);
            }
            javax.crypto.spec.DESKeySpec desKeySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
            javax.crypto.SecretKey secretKey = secretKeyFactoryInstance.generateSecret(desKeySpec);
            javax.crypto.spec.IvParameterSpec ivParameterSpec = new javax.crypto.spec.IvParameterSpec(new byte[8]);
            cipherInstance.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            // The slot's text is Base64-decoded, decrypted and read back as UTF-8. An index
            // outside the arrays, or an encodedStrings slot left null, throws before anything is
            // cached.
            decodedStrings[index] = new String(cipherInstance.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Because T is erased, the cast does nothing at run time, so any Throwable, checked or not, is
     * thrown unchanged. The RuntimeException return type only lets callers write "throw
     * rethrow(x)" so the compiler sees the method end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Decodes a string through a lazily linked call site.
     */
    private static String decodeLinked0(int index, long key) {
        // Cell 0 belongs to this method. The first call links a call site through bootstrapHandle
        // and stores it, and later calls reuse the stored site or the stored LinkageError.
        CallSiteLinkage linkedCallSite = CallSiteLinkage.cells.get(0);
        if (linkedCallSite == null) {
            try {
                // The name and the type passed here become the bootstrap's name and MethodType
                // arguments. site checks the returned target against decodeType.
                linkedCallSite = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), decodeType()), null);
            } catch (LinkageError failure) {
                linkedCallSite = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the call's static shape to be exactly (int, long)String; changing
            // the cast or the argument types would throw WrongMethodTypeException.
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Errors raised by the target, such as the checked cipher exceptions thrown by a, are
            // passed on unwrapped.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle for the bootstrap method, and every decodeLinked method shares it.
     * A lookup failure is stored as a LinkageError, so later calls throw that same error without
     * looking up again.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkedBootstrap = CallSiteLinkage.cells.get(1);
        if (linkedBootstrap == null) {
            try {
                linkedBootstrap = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ChannelAccessor.class, new String(new byte[]{}, StandardCharsets.UTF_8), bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                // Reflective exceptions are converted into LinkageErrors because CallSiteLinkage
                // can store only that kind of failure.
                linkedBootstrap = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                linkedBootstrap = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linkedBootstrap.get();
    }

    /**
     * Matches the signature of bootstrapCallSite: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The shape of every decode call site, (int, long)String. The invokeExact calls and the type
     * check in site both depend on it.
     */
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Same linking steps as decodeLinked0, using cell 2; the static initializer uses it to decode
     * the player class name.
     */
    private static String decodeLinked1(int index, long key) {
        CallSiteLinkage linkedCallSite = CallSiteLinkage.cells.get(2);
        if (linkedCallSite == null) {
            try {
                linkedCallSite = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), decodeType()), null);
            } catch (LinkageError failure) {
                linkedCallSite = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 3; it decodes the name of the connection class that holds the Channel field.
     */
    private static String decodeLinked2(int index, long key) {
        CallSiteLinkage linkedCallSite = CallSiteLinkage.cells.get(3);
        if (linkedCallSite == null) {
            try {
                linkedCallSite = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), decodeType()), null);
            } catch (LinkageError failure) {
                linkedCallSite = CallSiteLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 4; it serves the second decode that the initializer runs for its side effect.
     */
    private static String decodeLinked3(int index, long key) {
        CallSiteLinkage linkedCallSite = CallSiteLinkage.cells.get(4);
        if (linkedCallSite == null) {
            try {
                linkedCallSite = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), decodeType()), null);
            } catch (LinkageError failure) {
                linkedCallSite = CallSiteLinkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 5; it builds the message thrown when the player class cannot be found.
     */
    private static String decodeLinked4(int index, long key) {
        CallSiteLinkage linkedCallSite = CallSiteLinkage.cells.get(5);
        if (linkedCallSite == null) {
            try {
                linkedCallSite = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), decodeType()), null);
            } catch (LinkageError failure) {
                linkedCallSite = CallSiteLinkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 6; it builds the message thrown when the connection class cannot be found.
     */
    private static String decodeLinked5(int index, long key) {
        CallSiteLinkage linkedCallSite = CallSiteLinkage.cells.get(6);
        if (linkedCallSite == null) {
            try {
                linkedCallSite = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), decodeType()), null);
            } catch (LinkageError failure) {
                linkedCallSite = CallSiteLinkage.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 7; it decodes the name of the method that returns the connection object.
     */
    private static String decodeLinked6(int index, long key) {
        CallSiteLinkage linkedCallSite = CallSiteLinkage.cells.get(7);
        if (linkedCallSite == null) {
            try {
                linkedCallSite = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), decodeType()), null);
            } catch (LinkageError failure) {
                linkedCallSite = CallSiteLinkage.keep(7, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 8; it builds the message thrown when that method is not found.
     */
    private static String decodeLinked7(int index, long key) {
        CallSiteLinkage linkedCallSite = CallSiteLinkage.cells.get(8);
        if (linkedCallSite == null) {
            try {
                linkedCallSite = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), decodeType()), null);
            } catch (LinkageError failure) {
                linkedCallSite = CallSiteLinkage.keep(8, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 9; it builds the message thrown when no Channel field exists at the chosen
     * ordinal.
     */
    private static String decodeLinked8(int index, long key) {
        CallSiteLinkage linkedCallSite = CallSiteLinkage.cells.get(9);
        if (linkedCallSite == null) {
            try {
                linkedCallSite = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), decodeType()), null);
            } catch (LinkageError failure) {
                linkedCallSite = CallSiteLinkage.keep(9, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 10, the last of the eleven cells; only getChannel's failure path calls it.
     */
    private static String decodeLinked9(int index, long key) {
        CallSiteLinkage linkedCallSite = CallSiteLinkage.cells.get(10);
        if (linkedCallSite == null) {
            try {
                linkedCallSite = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), decodeType()), null);
            } catch (LinkageError failure) {
                linkedCallSite = CallSiteLinkage.keep(10, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkedCallSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Caches linked call sites and bootstrap handles, or the linkage error raised while linking them.
     */
    private final static class CallSiteLinkage {

        /**
         * Eleven slots: 0 and 2 through 10 hold one call site each for the decodeLinked methods,
         * and slot 1 holds the shared bootstrap handle. A slot, once set, is never replaced.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);
        /**
         * Exactly one of value and error is meaningful; keep is always called with one of them
         * null.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty slot, so when two threads link the same cell at
         * once the first result wins. Both return whatever the slot holds afterwards.
         */
        static CallSiteLinkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call, so a link that failed once fails the same way
         * each time and is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the MethodType the caller asked for. A result that is not a CallSite, or
         * whose target has a different type, is rejected before the decodeLinked method tries
         * invokeExact on it.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Accepts only a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters. It then passes the bootstrap's result through an identity handle of the
         * class in arguments[2], which converts the result to that class.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise the subtype is
         * chosen by exception type, with IncompatibleClassChangeError as the default: a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError carrying the same
         * message, with that exception as its cause.
         */
        static LinkageError failure(final ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
