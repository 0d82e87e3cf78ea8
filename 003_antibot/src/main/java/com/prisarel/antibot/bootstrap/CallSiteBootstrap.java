/*
 * Gives the plugin a Netty Channel for a Velocity Player by reflection. The static initializer
 * finds a no-argument getter on one class and a Channel-typed field on another. getChannel then
 * chains the two on every call. Each class name, member name and error message is fetched through
 * stringSite0 to stringSite9: each site links once to a MutableCallSite from a bootstrap method,
 * then calls its (int, long) to String target. Plaintext comes from the decodedStrings table that
 * initStringTable fills, decrypted by a() and memoized in decodedCache, so class initialization
 * must finish before any site runs.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoder8;
import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.StringDecoder7;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.ConfigTextLookup;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.ReflectionHelper;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.CommandStrings;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoder72;
import com.prisarel.antibot.StringDecoderB6;
import com.prisarel.antibot.ReflectionUtil;
import com.prisarel.antibot.StringDecoder22;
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

public class CallSiteBootstrap {
    /**
     * Length of decodedStrings. Like the other int and long statics here, it is computed at class
     * load from shifts or bit reversals. It must cover every index initStringTable writes and
     * every index a string site passes, or an ArrayIndexOutOfBoundsException follows.
     */
    private static int decodedCount = 671088640 >>> 90 | 671088640 << ~90 + 1;
    private static int primingIndex = 16 >>> 68 | 16 << ~68 + 1;
    /**
     * Masks such as this are ANDed with an index before it reaches a string site. Seeds travel as
     * the long argument, sometimes XORed first with a second seed such as keySeed or
     * secondPrimingSeedMask.
     */
    private static int primingMask = Integer.reverse(-1);
    private static long primingSeed = Long.reverse(-2983466749071737837L);
    private static int methodOwnerIndex = Integer.reverse(1073741824);
    private static long methodOwnerSeed = Long.reverse(6672250852010605587L);
    private static long keySeed = Long.reverse(-8502796096475496448L);
    /**
     * Length of the empty String array handed to ReflectionHelper.findClass along with the method
     * owner's name.
     */
    private static int methodOwnerArgCount = Integer.reverse(0);
    private static int fieldOwnerIndex = (49152 >>> 14 | 49152 << -14) & ~0;
    private static int fieldOwnerMask = (-1 >>> 142 | -1 << -142) & ~0;
    private static long fieldOwnerSeed = Long.reverse(-2983466749071737837L);
    private static int fieldOwnerArgCount = (0 >>> 173 | 0 << ~173 + 1) & ~0;
    private static int secondPrimingIndex = (262144 >>> 144 | 262144 << ~144 + 1) & ~0;
    private static long secondPrimingSeed = Long.reverse(6672250852010605587L);
    private static long secondPrimingSeedMask = Long.reverse(-8502796096475496448L);
    private static int missingMethodOwnerIndex = 5120 >>> 138 | 5120 << -138;
    private static long missingMethodOwnerSeed = Long.reverse(-2983466749071737837L);
    private static int missingFieldOwnerIndex = 1572864 >>> 82 | 1572864 << -82;
    private static int missingFieldOwnerMask = Integer.reverse(-1);
    private static long missingFieldOwnerSeed = Long.reverse(-2983466749071737837L);
    private static int methodNameIndex = Integer.reverse(-536870912);
    private static long methodNameSeed = Long.reverse(-2983466749071737837L);
    /**
     * Length of the parameter-type array given to findMethod, so the getter is looked up with that
     * parameter list.
     */
    private static int methodParamCount = (0 >>> 69 | 0 << -69) & ~0;
    private static int missingMethodIndex = (131072 >>> 142 | 131072 << ~142 + 1) & ~0;
    private static long missingMethodSeed = Long.reverse(-2983466749071737837L);
    private static int channelFieldOrdinal = Integer.reverse(0);
    private static int missingFieldIndex = 1207959552 >>> 27 | 1207959552 << ~27 + 1;
    private static long missingFieldSeed = Long.reverse(-2983466749071737837L);
    /**
     * Resolved once in the static initializer and invoked on every call to getChannel. Because it
     * is final, a failed lookup aborts class initialization rather than leaving the field null.
     */
    private static final Method getChannelMethod;
    /**
     * Assigned inside initStringTable and XORed with the same constant that a() mixes into its
     * per-entry keys.
     */
    private static long stringKey;
    /**
     * Base64 ciphertext per index, written by initStringTable and read by a(). Plaintext never
     * replaces it and goes to decodedCache instead.
     */
    private static String[] decodedStrings;
    /**
     * Plaintext memo using the same indexes as decodedStrings. A null slot means not yet
     * decrypted, so each index pays for decryption once.
     */
    private static String[] decodedCache;
    /**
     * Length of decodedCache. An index passed to a() must fit both this array and decodedStrings.
     */
    private static int cacheSize = Integer.reverse(1342177280);
    private static final Field channelField;
    /**
     * Length of the empty argument array in getChannel's reflective call.
     */
    private static int noArgCount = Integer.reverse(0);
    /**
     * Index and seed for the message of the RuntimeException that getChannel throws when
     * reflection fails.
     */
    private static int errorIndex = 0 >>> 52 | 0 << -52;
    private static long errorSeed = Long.reverse(-2983466749071737837L);

    // Resolves the connection getter and its Channel field once, failing fast when either is missing
    static {
        // Both arrays must exist before initStringTable writes decodedStrings and before a() reads
        // either array. Allocating them later would raise a NullPointerException during class
        // load.
        decodedCache = new String[cacheSize];
        decodedStrings = new String[decodedCount];
        initStringTable();
        // The returned String is discarded, so this call only links cell 0 early and lets its
        // target cache its entry.
        stringSite0(primingIndex & primingMask, primingSeed);
        // The owner name comes through cell 2, with the seed XORed with keySeed first. The null
        // result is checked only after both owners are looked up.
        Class<?> methodOwner = ReflectionHelper.findClass(stringSite1(methodOwnerIndex, methodOwnerSeed ^ keySeed), new String[methodOwnerArgCount]);
        Class<?> fieldOwner = ReflectionHelper.findClass(stringSite2(fieldOwnerIndex & fieldOwnerMask, fieldOwnerSeed), new String[fieldOwnerArgCount]);
        // The result is discarded here too, so this only links cell 4 ahead of use.
        stringSite3(secondPrimingIndex, secondPrimingSeed ^ secondPrimingSeedMask);
        // Throwing here aborts class initialization. Callers see ExceptionInInitializerError, and
        // any later use of the class fails with NoClassDefFoundError.
        if (methodOwner == null) {
            throw new IllegalArgumentException(stringSite4(missingMethodOwnerIndex, missingMethodOwnerSeed));
        }
        if (fieldOwner == null) {
            throw new IllegalArgumentException(stringSite5(missingFieldOwnerIndex & missingFieldOwnerMask, missingFieldOwnerSeed));
        }
        // Looks up the getter by its decrypted name with an empty parameter-type array; a null
        // result is rejected just below.
        getChannelMethod = ReflectionUtil.findMethod(methodOwner, stringSite6(methodNameIndex, methodNameSeed), new Class<?>[methodParamCount]);
        if (getChannelMethod == null) {
            throw new IllegalArgumentException(stringSite7(missingMethodIndex, missingMethodSeed));
        }
        channelField = ReflectionUtil.findField(fieldOwner, Channel.class, channelFieldOrdinal);
        if (channelField == null) {
            throw new IllegalArgumentException(stringSite8(missingFieldIndex, missingFieldSeed));
        }
    }

    // Looked up by name from bootstrapCallSite; decrypts and caches one table entry
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Once an index is cached the seed no longer matters: later calls return the first result
        // whatever seed they pass.
        long key = seed ^ 0x51L ^ 0x3664c6b442c7c3a6L;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder3.decryptC("", (byte)42, 67));
            }
            // Splits key big-endian: byte i is (key << 8i) >>> 56, so key 0x0102030405060708 gives
            // 01 02 03 04 05 06 07 08. The unsigned shift keeps sign bits out of each byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and DESKeySpec takes the eight bytes built above.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads it as UTF-8. Decryption
            // failures such as BadPaddingException propagate as the declared checked exceptions.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    private static void initStringTable() {
        try {
            // stringKey is set here rather than at its declaration, then XORed with the same
            // constant that a() uses.
            stringKey = -4017837047219152582L;
            long key = stringKey ^ 0x3664c6b442c7c3a6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With passes at 1 the loop body runs only for pass 0, so entries 0 to 9 all come from
            // the calls in case 0.
            int passes = 1;
            for (int pass = 0; pass < passes; ++pass) {
                switch (pass) {
                    case 0: {
                        decodedStrings[0] = CommandStrings.decryptB("", (byte)90, 66);
                        decodedStrings[1] = StringDecoderB3.decryptF("", (byte)90, 70);
                        decodedStrings[2] = StringDecoder7.decryptE("", (byte)90, 69);
                        decodedStrings[3] = CommandStrings.decryptD("", (byte)90, 68);
                        decodedStrings[4] = StringDecoderD.decryptE("", (byte)90, 69);
                        decodedStrings[5] = DescriptorDecoder.decryptF("", (byte)90, 70);
                        decodedStrings[6] = StringDecoder22.decryptD("", (byte)90, 68);
                        decodedStrings[7] = StringDecoderB4.decryptF("", (byte)90, 70);
                        decodedStrings[8] = StringDecoderA2.decryptF("", (byte)90, 70);
                        decodedStrings[9] = StringDecoderA.decryptA("", (byte)90, 65);
                        break;
                    }
                    case 1: {
                        decodedStrings[0] = StringDecoderB2.decryptB("", (byte)90, 66);
                        decodedStrings[1] = StringDecoderB.decryptA("", (byte)90, 65);
                        decodedStrings[2] = StringDecoder8.decryptA("", (byte)90, 65);
                        decodedStrings[3] = StringDecoderC.decryptD("", (byte)90, 68);
                        decodedStrings[4] = StringDecoderG.decryptB("", (byte)90, 66);
                        decodedStrings[5] = StringDecoder8.decryptC("", (byte)90, 67);
                        decodedStrings[6] = StringDecoderB6.decryptC("", (byte)90, 67);
                        decodedStrings[7] = StringDecoder22.decryptB("", (byte)90, 66);
                        decodedStrings[8] = StringDecoder3.decryptC("", (byte)90, 67);
                        decodedStrings[9] = StringDecoderA2.decryptF("", (byte)90, 70);
                        break;
                    }
                    case 2: {
                        decodedStrings[0] = StringDecoderC3.decryptB("", (byte)90, 66);
                        break;
                    }
                    case 4: {
                        decodedStrings[0] = StringDecoderE.decryptB("", (byte)90, 66);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets any Throwable, checked or not, leave undeclared; during class
            // initialization this aborts the load.
            throw CallSiteBootstrap.rethrow(throwable);
        }
    }

    /**
     * First invokes the resolved getter on the player, then reads channelField from the object it
     * returns. A null player or one not of the getter's declaring class makes invoke throw an
     * unchecked exception, which is not caught here.
     */
    public static Channel getChannel(Player player) {
        try {
            Object connection = getChannelMethod.invoke(player, new Object[noArgCount]);
            return (Channel)channelField.get(connection);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(CallSiteBootstrap.stringSite9(errorIndex, errorSeed), e);
        }
    }

    /**
     * Resolves a static method of this class whose descriptor is decrypted via ConfigTextLookup,
     * adapts it to the requested type and wraps it in a MutableCallSite. The name argument is used
     * only in the error text.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(CallSiteBootstrap.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ConfigTextLookup.decryptF("", (byte)20, 70), CallSiteBootstrap.class.getClassLoader()));
            // asType makes the target's type equal the requested one, which CallSiteLinker.site
            // checks before invokeExact uses the site.
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder7.decryptA("", (byte)20, 65) + name + StringDecoder72.decryptA("", (byte)20, 65) + type.toString(), e);
        }
    }

    /**
     * The erased generic cast compiles to no checkcast, so the original Throwable propagates
     * unchanged. The RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Lazily links cell 0: it runs the bootstrap handle with a lookup, a name and the (int, long)
     * to String type, stores the CallSite or LinkageError via keep, then invokes the site's
     * current target. stringSite1 to stringSite9 repeat this on cells 2 to 10.
     */
    private static String stringSite0(int arg0, long arg1) {
        CallSiteLinker link = CallSiteLinker.cells.get(0);
        if (link == null) {
            LinkageError failure;
            Object value;
            try {
                value = CallSiteLinker.site(CallSiteBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", CallSiteBootstrap.stringSiteType());
                failure = null;
            } catch (LinkageError error) {
                value = null;
                failure = error;
            }
            link = CallSiteLinker.keep(0, value, failure);
        }
        try {
            // invokeExact needs exactly (int, long) to String, which site() has already checked
            // against stringSiteType().
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            // pass rethrows whatever the target throws, including checked decryption exceptions,
            // without wrapping.
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Caches in cell 1 a handle to a static method of this class with bootstrapType's shape, the
     * signature bootstrapCallSite has. ReflectiveOperationExceptions are turned into LinkageErrors
     * by failure so they can be stored like any other.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker link = CallSiteLinker.cells.get(1);
        if (link == null) {
            Object value;
            LinkageError failure;
            try {
                value = MethodHandles.lookup().findStatic(CallSiteBootstrap.class, "", CallSiteBootstrap.bootstrapType());
                failure = null;
            } catch (ReflectiveOperationException error) {
                value = null;
                failure = CallSiteLinker.failure(error);
            } catch (LinkageError error) {
                value = null;
                failure = error;
            }
            link = CallSiteLinker.keep(1, value, failure);
        }
        return (MethodHandle)link.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object is the shape findStatic is asked for in
     * bootstrapHandle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * (int, long) returning String is the exact type every string site's target must have.
     */
    private static MethodType stringSiteType() {
        Class<?>[] types = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Links cell 2 and supplies the method owner's class name.
     */
    private static String stringSite1(int arg0, long arg1) {
        CallSiteLinker link = CallSiteLinker.cells.get(2);
        if (link == null) {
            LinkageError failure;
            Object value;
            try {
                value = CallSiteLinker.site(CallSiteBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", CallSiteBootstrap.stringSiteType());
                failure = null;
            } catch (LinkageError error) {
                value = null;
                failure = error;
            }
            link = CallSiteLinker.keep(2, value, failure);
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Links cell 3 and supplies the field owner's class name.
     */
    private static String stringSite2(int arg0, long arg1) {
        CallSiteLinker link = CallSiteLinker.cells.get(3);
        if (link == null) {
            LinkageError failure;
            Object value;
            try {
                value = CallSiteLinker.site(CallSiteBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", CallSiteBootstrap.stringSiteType());
                failure = null;
            } catch (LinkageError error) {
                value = null;
                failure = error;
            }
            link = CallSiteLinker.keep(3, value, failure);
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Links cell 4; its result is discarded by the static initializer.
     */
    private static String stringSite3(int arg0, long arg1) {
        CallSiteLinker link = CallSiteLinker.cells.get(4);
        if (link == null) {
            LinkageError failure;
            Object value;
            try {
                value = CallSiteLinker.site(CallSiteBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", CallSiteBootstrap.stringSiteType());
                failure = null;
            } catch (LinkageError error) {
                value = null;
                failure = error;
            }
            link = CallSiteLinker.keep(4, value, failure);
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Links cell 5 and supplies the message for a missing method owner.
     */
    private static String stringSite4(int arg0, long arg1) {
        CallSiteLinker link = CallSiteLinker.cells.get(5);
        if (link == null) {
            LinkageError failure;
            Object value;
            try {
                value = CallSiteLinker.site(CallSiteBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", CallSiteBootstrap.stringSiteType());
                failure = null;
            } catch (LinkageError error) {
                value = null;
                failure = error;
            }
            link = CallSiteLinker.keep(5, value, failure);
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Links cell 6 and supplies the message for a missing field owner.
     */
    private static String stringSite5(int arg0, long arg1) {
        CallSiteLinker link = CallSiteLinker.cells.get(6);
        if (link == null) {
            LinkageError failure;
            Object value;
            try {
                value = CallSiteLinker.site(CallSiteBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", CallSiteBootstrap.stringSiteType());
                failure = null;
            } catch (LinkageError error) {
                value = null;
                failure = error;
            }
            link = CallSiteLinker.keep(6, value, failure);
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Links cell 7 and supplies the getter's name.
     */
    private static String stringSite6(int arg0, long arg1) {
        CallSiteLinker link = CallSiteLinker.cells.get(7);
        if (link == null) {
            LinkageError failure;
            Object value;
            try {
                value = CallSiteLinker.site(CallSiteBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", CallSiteBootstrap.stringSiteType());
                failure = null;
            } catch (LinkageError error) {
                value = null;
                failure = error;
            }
            link = CallSiteLinker.keep(7, value, failure);
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Links cell 8 and supplies the message for a missing getter.
     */
    private static String stringSite7(int arg0, long arg1) {
        CallSiteLinker link = CallSiteLinker.cells.get(8);
        if (link == null) {
            LinkageError failure;
            Object value;
            try {
                value = CallSiteLinker.site(CallSiteBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", CallSiteBootstrap.stringSiteType());
                failure = null;
            } catch (LinkageError error) {
                value = null;
                failure = error;
            }
            link = CallSiteLinker.keep(8, value, failure);
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Links cell 9 and supplies the message for a missing Channel field.
     */
    private static String stringSite8(int arg0, long arg1) {
        CallSiteLinker link = CallSiteLinker.cells.get(9);
        if (link == null) {
            LinkageError failure;
            Object value;
            try {
                value = CallSiteLinker.site(CallSiteBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", CallSiteBootstrap.stringSiteType());
                failure = null;
            } catch (LinkageError error) {
                value = null;
                failure = error;
            }
            link = CallSiteLinker.keep(9, value, failure);
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Links cell 10 and supplies getChannel's error message. It is the only string site that runs
     * after class initialization.
     */
    private static String stringSite9(int arg0, long arg1) {
        CallSiteLinker link = CallSiteLinker.cells.get(10);
        if (link == null) {
            LinkageError failure;
            Object value;
            try {
                value = CallSiteLinker.site(CallSiteBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", CallSiteBootstrap.stringSiteType());
                failure = null;
            } catch (LinkageError error) {
                value = null;
                failure = error;
            }
            link = CallSiteLinker.keep(10, value, failure);
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Holds either one linked value or one LinkageError per cell, published through an
     * AtomicReferenceArray so each cell is set at most once.
     */
    private static final class CallSiteLinker {
        /**
         * Eleven cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 10 hold the ten
         * string sites. Any new cell index must stay below 11.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet from null makes the first stored result win. A losing thread drops its own
         * result and returns the winner's, so racing callers share one CallSite or one error.
         */
        static CallSiteLinker keep(int n, Object object, LinkageError linkageError) {
            CallSiteLinker callSiteLinker = new CallSiteLinker(object, linkageError);
            if (!cells.compareAndSet(n, null, callSiteLinker)) {
                callSiteLinker = cells.get(n);
            }
            return callSiteLinker;
        }

        /**
         * Rethrows the stored LinkageError on every call, so a failed link stays failed for its
         * cell.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap handle with (lookup, name, type) and requires a CallSite whose target
         * type equals objectArray[2]. Errors pass through unchanged, and any other throwable
         * becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // objectArray[2] is the requested MethodType. A target typed (Integer, long) to
                // String fails this equality check even though asType could adapt it.
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap of at least two parameters with Lookup first, calls it, then passes
         * the result through an identity handle for the class in objectArray[2]. A result of the
         * wrong type makes that cast fail, and the failure is wrapped as BootstrapMethodError.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the original's own cause when present, else the original, so the root
            // exception stays reachable.
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        /**
         * The same erased-cast rethrow as the outer rethrow, used for the Throwable that
         * invokeExact may throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
