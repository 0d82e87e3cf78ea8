/*
 * Looks up, once at class initialization, a declared method on a player class and a Netty Channel
 * field on a connection class, then uses them in getChannel to fetch a player's channel. Every
 * class name, member name and error message comes from a decryptSiteN method. Each such method
 * lazily links a MutableCallSite through bootstrapHandle and bootstrapCallSite, caches the link or
 * its error in CallLinkage, and invokes it with an int index and a long key. a() turns a long into
 * a DES key, decrypts the Base64 text in encodedStrings, and keeps the plaintext in
 * decryptedCache. The static initializer must fill encodedStrings before any site runs.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.StringDecoder16;
import com.prisarel.antibot.StringDecoder17;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.CipherStringsDelta;
import com.prisarel.antibot.ConfigTextDecoder;
import com.prisarel.antibot.ChatMessageTable;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.TextDecoderC;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.ReflectionHelper;
import com.prisarel.antibot.StringDecoder5;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.CipherTextDecoderOne;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoder8;
import com.prisarel.antibot.ReflectionUtils;
import com.prisarel.antibot.StringDecoder13;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoder11;
import com.velocitypowered.api.proxy.Player;

import io.netty.channel.Channel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PlayerChannelBridge {


    private static int siteBaseIndex;

    /**
     * Plaintext slot n mirrors encodedStrings[n]; null means a() has not yet decrypted that index,
     * so a() reads it as a one-time cache check.
     */
    private static String[] decryptedCache;

    /**
     * Shifting zero in either direction gives zero for any count, so this is 0 and getChannel
     * passes an empty argument array.
     */
    private static int zeroLength = 0 >>> 92 | 0 << -92;
    private static long keyPartE;
private static int sizeS;
    private static int keyPartO;
    private static int keyPartU;
    private static int keyPartR;

    private static long keyPartAd;

    private static long keyPartI;

    private static long keyPartAh;

    private static long cipherSeed;
    private static int keyPartAc;

    private static int keyPartAg;
    private static long keyPartV;

    private static long keyPartT;
    private static long keyPartM;
    private static long keyPartD;
    private static long keyPartP;
    private static int keyPartL;
    private static int keyPartK;

    private static int cacheSize;
    private static long keyPartJ;
    private static int encodedCount;
    private static int keyPartB = (0 >>> 105 | 0 << -105) << 0 | 0 >>> 191 | 0 << -191;
    private static long keyPartAe;
    private static long keyPartW;
    private static long keyPartY;
    private static long keyPartQ;
    private static int keyPartZ;
    private static int keyPartN;
    private static int keyPartX;
    private static int zeroArgCount;
    private static int nullArgCount;
    /**
     * Base64 ciphertexts written by initEncodedStrings and read by a(); indexes must stay aligned
     * with decryptedCache.
     */
    private static String[] encodedStrings;
    /**
     * Final, so the static initializer must assign it or throw; it is then fixed for the life of
     * the class.
     */
    private static final Method getChannelMethod;
    private static final Field channelField;

    private static long keyPartAa;
    static {
        // site base indexes

        siteBaseIndex = Integer.reverse(Integer.MIN_VALUE);

        // cipher key parts

        keyPartD = Long.reverse(-2821732942063752388L);

        // Several fields share one literal: keyPartD, I, P, V and Ad; keyPartE, J, Q, W and Ae;
        // and keyPartM, T, Y, Aa and Ah. So pairs such as keyPartI ^ keyPartJ and keyPartD ^
        // keyPartE give equal keys. Changing one literal changes only the sites that use that
        // field.
        keyPartE = Long.reverse(5188146770730811392L);
        cacheSize = Integer.reverse(1342177280);
                encodedCount = Integer.reverse(1342177280);

        keyPartI = Long.reverse(-2821732942063752388L);

        keyPartJ = Long.reverse(5188146770730811392L);

        keyPartK = Integer.reverse(1073741824);

        keyPartL = (-1 >>> 6 | -1 << ~6 + 1) & ~0;

        keyPartM = Long.reverse(-8009879712794563780L);

        keyPartN = Integer.reverse(0);

        keyPartO = 1610612736 >>> 221 | 1610612736 << -221;

        keyPartP = Long.reverse(-2821732942063752388L);

        keyPartQ = Long.reverse(5188146770730811392L);

        keyPartR = Integer.reverse(0);

        sizeS = Integer.reverse(536870912);

        keyPartT = Long.reverse(-8009879712794563780L);

        keyPartU = Integer.reverse(-1610612736);

        keyPartV = Long.reverse(-2821732942063752388L);

        keyPartW = Long.reverse(5188146770730811392L);

        keyPartX = 786432 >>> 113 | 786432 << ~113 + 1;

        keyPartY = Long.reverse(-8009879712794563780L);

        keyPartZ = -2147483645 >>> 223 | -2147483645 << -223;

        keyPartAa = Long.reverse(-8009879712794563780L);

        zeroArgCount = (0 >>> 80 | 0 << -80) & ~0;

        keyPartAc = Integer.reverse(268435456);

        keyPartAd = Long.reverse(-2821732942063752388L);

        keyPartAe = Long.reverse(5188146770730811392L);

        nullArgCount = 0 >>> 152 | 0 << ~152 + 1;

        keyPartAg = 37748736 >>> 246 | 37748736 << -246;

        keyPartAh = Long.reverse(-8009879712794563780L);

        // Both arrays are sized from the same reversed literal, so their indexes match. They must
        // exist before initEncodedStrings writes encodedStrings and before any decrypt reads
        // decryptedCache.
        decryptedCache = new String[cacheSize];

        encodedStrings = new String[encodedCount];
        // Runs before any decryptSite call, because a site's target reads encodedStrings by index.
        initEncodedStrings();
        // The returned string is discarded. The call still links the call site kept in CallLinkage
        // slot 0, and any failure here aborts class initialization.
        decryptSite0(siteBaseIndex, keyPartI ^ keyPartJ);

        // Integer.reverse(0) is 0, so findClass receives an empty String array next to the
        // decrypted name.
        Class<?> playerClass = ReflectionUtils.findClass(decryptSite1(keyPartK & keyPartL, keyPartM), new String[keyPartN]);
        Class<?> clientConnectionClass = ReflectionUtils.findClass(decryptSite2(keyPartO, keyPartP ^ keyPartQ), new String[keyPartR]);
        // Result discarded like the call at the top; only its linking and any thrown error matter.
        decryptSite3(sizeS, keyPartT);

        // Throwing inside a static initializer surfaces as ExceptionInInitializerError. After
        // that, every later use of this class fails with NoClassDefFoundError, so getChannel never
        // runs with null members.
        if (playerClass == null) {
            throw new IllegalArgumentException(decryptSite4(keyPartU, keyPartV ^ keyPartW));
        }

        if (clientConnectionClass == null) {
            throw new IllegalArgumentException(decryptSite5(keyPartX, keyPartY));
        }

        // The empty parameter-type array matches the empty argument array that getChannel later
        // passes to invoke.
        getChannelMethod = ReflectionHelper.findDeclaredMethod(playerClass, decryptSite6(keyPartZ, keyPartAa), new Class[zeroArgCount]);
        if (getChannelMethod == null) {
            throw new IllegalArgumentException(decryptSite7(keyPartAc, keyPartAd ^ keyPartAe));
        }

        // The field is selected by its declared type Channel rather than by a name; the third
        // argument is zero.
        channelField = ReflectionHelper.findDeclaredField(clientConnectionClass, Channel.class, nullArgCount);
        if (channelField == null) {
            throw new IllegalArgumentException(decryptSite8(keyPartAg, keyPartAh));
        }
    }

    /**
     * Decrypts entry n of encodedStrings with a DES key derived from l, and memoizes the plaintext
     * in decryptedCache[n]. Two threads that both see null may each decrypt, and the last write
     * wins. n must be below the array length, or an ArrayIndexOutOfBoundsException is thrown.
     */
    private static String a(int n, long l) throws InvalidKeySpecException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        long l2 = l;
        // The two XOR masks are applied in order, but XOR is commutative, so they act as one
        // combined mask on the caller's key.
        l2 ^= 0x12L;
        l2 ^= 0x183e6526f1da3707L;
        long l3 = l2;
        if (decryptedCache[n] == null) {
            Cipher object;
            SecretKeyFactory secretKeyFactory;
            try {
                // Any lookup failure is replaced by a RuntimeException, so callers see no checked
                // provider exception here.
                object = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoder17.reveal("", (byte) 81, 69 ));
            }
            // Splits the long big-endian into eight bytes. For example, 0x0102030405060708L gives
            // 01 from the top shift, then 02 through 08 as each left shift by i*8 moves byte i to
            // the top before >>> 56.
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (l3 >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte) (l3 << i * 8 >>> 56);
            }
            // DESKeySpec reads the first eight bytes of the array, which is exactly the array
            // built above.
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(byArray));
            // Mode 2 is Cipher.DECRYPT_MODE, with an eight-byte IV that must match the one used at
            // encryption.
            object.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // Base64 text is decoded to bytes, decrypted, and read back as UTF-8. A wrong key
            // usually fails here with BadPaddingException, which the declared throws clause lets
            // through.
            decryptedCache[n] = new String(object.doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedCache[n];
    }

    /**
     * Bootstrap with the (Lookup, String, MethodType) shape that bootstrapType describes. It finds
     * a static method of this class from a fixed name and a descriptor, then asType adapts it to
     * the requested type. That adaptation lets the invokeExact calls in the decryptSite methods
     * match exactly. Failures are rethrown with the requested name and type appended to the
     * message.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(PlayerChannelBridge.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA2.unscramble("", (byte) 37, 67), PlayerChannelBridge.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecoderH.unscramble("", (byte) 37, 67) + string + TextDecoderC.reveal("", (byte) 37, 69) + methodType.toString(), exception);
        }
    }

    /**
     * Calls the reflected method on the player to get a connection object, then reads its Channel
     * field. Any ReflectiveOperationException, including InvocationTargetException from the called
     * method, is wrapped in a RuntimeException. A ClassCastException or NullPointerException from
     * a null result passes through unwrapped.
     */
    public static Channel getChannel(Player player) {
        try {
            Object playerConnection = getChannelMethod.invoke(player, new Object[zeroLength]);
            return (Channel) channelField.get(playerConnection);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(decryptSite9(keyPartB, keyPartD ^ keyPartE), e);
        }
    }

    /**
     * Sets cipherSeed, builds a decrypt cipher from it the same way a() does, then fills
     * encodedStrings. Every Throwable, checked or not, leaves through rethrow without wrapping.
     */
    private static void initEncodedStrings() {
        try {
            cipherSeed = 4383588514815339291L;
            long l = PlayerChannelBridge.cipherSeed ^ 0x183e6526f1da3707L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte) (l << i * 8 >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(byArray));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // With the bound at 1, the loop body runs once, with n equal to 0.
            int siteIndex = 1;
            for (int n = 0; n < siteIndex; ++n) {
                switch (n) {
                    case 0: {
                        // Fills indexes 0 through 9, so both arrays need a length of at least ten.
                        encodedStrings[0] = ChatMessageTable.restore("", (byte) 31, 70 );
                        encodedStrings[1] = StringDecoderF.decrypt("", (byte) 31, 66 );
                        encodedStrings[2] = StringDecoderC.restore("", (byte) 31, 70 );
                        encodedStrings[3] = StringDecoder8.unmask("", (byte) 31, 68 );
                        encodedStrings[4] = StringDecoder11.unscramble("", (byte) 31, 67 );
                        encodedStrings[5] = StringDecoder2.decode("", (byte) 31, 65 );
                        encodedStrings[6] = StringDecoderD2.restore("", (byte) 31, 70 );
                        encodedStrings[7] = ConfigTextDecoder.reveal("", (byte) 31, 69 );
                        encodedStrings[8] = StringDecoderD.decrypt("", (byte) 31, 66 );
                        encodedStrings[9] = StringDecoder5.unmask("", (byte) 31, 68 );
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = CipherTextDecoderOne.restore("", (byte) 31, 70 );
                        encodedStrings[1] = StringDecoder13.reveal("", (byte) 31, 69 );
                        encodedStrings[2] = StringDecoderD2.decode("", (byte) 31, 65 );
                        encodedStrings[3] = ErrorMessageDecoder.decode("", (byte) 31, 65 );
                        encodedStrings[4] = StringDecoder17.unscramble("", (byte) 31, 67 );
                        encodedStrings[5] = ConfigTextDecoder.decode("", (byte) 31, 65 );
                        encodedStrings[6] = StringDecoder15.restore("", (byte) 31, 70 );
                        encodedStrings[7] = StringDecoder11.reveal("", (byte) 31, 69 );
                        encodedStrings[8] = TextDecoderC.unmask("", (byte) 31, 68 );
                        encodedStrings[9] = CipherStringsDelta.unmask("", (byte) 31, 68 );
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoder16.decrypt("", (byte) 31, 66 );
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoderJ.decrypt("", (byte) 31, 66 );
                        break;
                    }
                }
            }
        } catch (Throwable undeclared) {
            // The rethrow call never returns; writing it as a throw tells the compiler this path
            // ends here.
            throw rethrow(undeclared);
        }
    }

    /**
     * Generic erasure makes the cast unchecked, so checked exceptions are thrown without being
     * declared or wrapped. The RuntimeException return type exists only so callers can write
     * throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links on first use and then reuses CallLinkage slot 0. Every decryptSiteN follows the same
     * pattern and differs only by slot: N+1 for N from 1 to 9, with slot 1 kept for the bootstrap
     * handle.
     */
    private static String decryptSite0(int siteID, long cipherKey) {
        CallLinkage link = CallLinkage.cells.get(0);
        if (link == null) {
            try {
                // keep stores only the first result for a slot, so racing threads all end up using
                // the same call site.
                link = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A failed link is cached as well, so each later call rethrows the same
                // LinkageError instead of retrying.
                link = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the exact (int, long)String type. site() has already checked
            // that the target's type equals decryptType(), so a mismatch cannot reach this call.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(siteID, cipherKey);
        } catch (Throwable thrown) {
            // Errors from the target, including checked ones, propagate unchanged through pass.
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method once, shared by all eleven slots through slot 1. A lookup
     * failure is cached as a LinkageError, so every decryptSite call then fails the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage link = CallLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallLinkage.keep(1, MethodHandles.lookup().findStatic(PlayerChannelBridge.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException raw) {
                // failure converts the checked reflective exception into the matching LinkageError
                // subtype before caching it.
                link = CallLinkage.keep(1, null, CallLinkage.failure(raw));
            } catch (LinkageError error) {
                link = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Object return with (Lookup, String, MethodType) parameters, the shape bootstrapCallSite
     * declares.
     */
    private static MethodType bootstrapType() {
        Class<?>[] kinds = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, kinds);
    }

    /**
     * (int, long) to String, the signature each decryptSite passes on to invokeExact.
     */
    private static MethodType decryptType() {
        Class<?>[] kinds = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, kinds);
    }

    private static String decryptSite1(int siteID, long cipherKey) {
        CallLinkage link = CallLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(siteID, cipherKey);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decryptSite2(int siteID, long cipherKey) {
        CallLinkage link = CallLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(siteID, cipherKey);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decryptSite3(int siteID, long cipherKey) {
        CallLinkage link = CallLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(siteID, cipherKey);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decryptSite4(int siteID, long cipherKey) {
        CallLinkage link = CallLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(siteID, cipherKey);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decryptSite5(int siteID, long cipherKey) {
        CallLinkage link = CallLinkage.cells.get(6);
        if (link == null) {
            try {
                link = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(siteID, cipherKey);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decryptSite6(int siteID, long cipherKey) {
        CallLinkage link = CallLinkage.cells.get(7);
        if (link == null) {
            try {
                link = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(siteID, cipherKey);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decryptSite7(int siteID, long cipherKey) {
        CallLinkage link = CallLinkage.cells.get(8);
        if (link == null) {
            try {
                link = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(siteID, cipherKey);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decryptSite8(int siteID, long cipherKey) {
        CallLinkage link = CallLinkage.cells.get(9);
        if (link == null) {
            try {
                link = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(siteID, cipherKey);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decryptSite9(int siteID, long cipherKey) {
        CallLinkage link = CallLinkage.cells.get(10);
        if (link == null) {
            try {
                link = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(siteID, cipherKey);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * One immutable cell per linkage slot, holding either a linked value or the LinkageError from
     * linking it.
     */
    private static final class CallLinkage {
        /**
         * Eleven slots: 0 and 2 through 10 for decrypt sites, and 1 for the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(11);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only on an empty slot, so the first stored result wins.
         * Re-reading the slot returns that winner even when this call lost the race.
         */
        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Replays a stored error on every call, and otherwise returns the value, which may be null
         * only if the caller stored null.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * invocationArguments are lookup, name and type, so index 2 is the requested MethodType.
         * The created object must be a CallSite whose target has exactly that type. Errors pass
         * through as they are, while other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... invocationArguments) {
            try {
                Object created = bootstrap.invokeWithArguments(invocationArguments);
                if (!(created instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) created).getTarget().type().equals(invocationArguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return created;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, invokes it,
         * then passes the result through an identity handle of the class given at index 2. That
         * step casts the result to that class or throws.
         */
        static Object constant(MethodHandle bootstrap, Object... invocationArguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) invocationArguments[2]).invoke(bootstrap.invokeWithArguments(invocationArguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the default is
         * IncompatibleClassChangeError, and later checks override it: a NoSuchMethodException
         * becomes NoSuchMethodError, and an IllegalAccessException becomes IllegalAccessError.
         */
        static LinkageError failure(ReflectiveOperationException raw) {
            if (raw.getCause() instanceof LinkageError) {
                return (LinkageError) raw.getCause();
            }
            LinkageError translated = new IncompatibleClassChangeError(raw.getMessage());
            if (raw instanceof IllegalAccessException) {
                translated = new IllegalAccessError(raw.getMessage());
            }
            if (raw instanceof NoSuchMethodException) {
                translated = new NoSuchMethodError(raw.getMessage());
            }
            if (raw instanceof NoSuchFieldException) {
                translated = new NoSuchFieldError(raw.getMessage());
            }
            // Chains the original cause if there is one, and otherwise the reflective exception
            // itself, so the stack trace is kept.
            translated.initCause(raw.getCause() == null ? raw : raw.getCause());
            return translated;
        }

        /**
         * Same unchecked-throw idiom as rethrow, used where linked targets may throw checked
         * exceptions.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
