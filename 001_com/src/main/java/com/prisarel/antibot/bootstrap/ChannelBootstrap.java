/*
 * Gives the rest of the plugin a Netty Channel for a Velocity Player by reflection. The static
 * initializer resolves one class and a no-argument method on it, plus a Channel-typed field on a
 * second class. getChannel invokes that method on the player and reads the field from its result.
 * The class names, method name and error messages come from a table of Base64 text that is
 * DES-decrypted on first use and cached. Each lookup goes through a stringSiteN method that links
 * a call site once, keeps it in a shared atomic array, then invokes its target with an index and a
 * key. The static block must set every seed and index before it sizes the arrays, fills the table
 * and resolves members, and any failure there stops the class from loading.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.ReflectUtils;
import com.prisarel.antibot.CipherStringsD;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.ReflectionHelper;
import com.prisarel.antibot.StringDecoder01;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.ChunkStringDecoder;
import com.prisarel.antibot.BlockStringDecoder;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderEta;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.MessageDecoder2;
import com.prisarel.antibot.MessageStrings;
import com.prisarel.antibot.StringDecryptorD;
import com.prisarel.antibot.Base64Decoder;
import com.prisarel.antibot.ChatStringDecoder;
import com.prisarel.antibot.CipherErrorTextDecoder;
import com.prisarel.antibot.ArrayTextDecoder;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.ActionTextDecoder;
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
 * Has only static members, and every lookup is fixed once class initialization ends, so getChannel
 * needs no setup call.
 */
public class ChannelBootstrap {
    /**
     * Each sharedIndex field holds the int index argument for a string call site. Some are ANDed
     * with a partner field first, so both halves of a pair must be changed together.
     */
    private static int sharedIndexU;
    private static int sharedIndexW;
    private static int sharedIndexK;
    /**
     * Set and read only inside initStrings.
     */
    private static long cipherSeed;
    private static int sharedIndexR;
    /**
     * Integer.reverse(0) is 0, so this is the length of the empty argument array that getChannel
     * passes to Method.invoke.
     */
    private static int zero = Integer.reverse(0);
    /**
     * Each keySeed field holds the long key argument for a string call site. Some sites pass two
     * seeds XORed together, and a then mixes the result further.
     */
    private static long keySeedAh;
    private static int sharedIndexAc;
    private static int sharedIndexG;
    private static int sharedIndexAd;
    private static long keySeedI;
    /**
     * Length of decryptedCache. It must exceed every index a string call site passes, or a throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int stringCountE;
    private static int sharedIndexO;
    /**
     * The no-argument method resolved on the first looked-up class in the static block. It is
     * non-null once class initialization succeeds.
     */
    private static final Method playerChannelMethod;
    private static long keySeedAa;
    private static int sharedIndexN;
    /**
     * Length of decryptedStrings, which initStrings writes by index and a reads with the same
     * index it uses for decryptedCache.
     */
    private static int stringCountF;
    private static long keySeedL;
    private static long keySeedAi;
    private static int sharedIndexAg;
    private static long keySeedP;
    private static long keySeedD;
    private static long keySeedZ;
    private static long keySeedH;
    /**
     * Field of type Channel on the second looked-up class, read from the object that
     * playerChannelMethod returns.
     */
    private static final Field channelField;
    private static long keySeedT;
    private static int sharedIndexAf;
    private static int sharedIndexS;
    /**
     * Base64 ciphertext per string index, filled by initStrings. a reads these entries but never
     * writes them.
     */
    private static String[] decryptedStrings;
    private static int sharedIndexJ;
    /**
     * Plain text per index, filled on demand by a. A null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedCache;
    private static int sharedIndexQ;
    private static long keySeedAe;
    private static long keySeedX;
    private static int sharedIndexM;
    private static int sharedIndexAb;
    /**
     * Zero shifted either way is zero, and & ~0 keeps every bit, so this is 0. It is the index
     * passed with keySeedD when getChannel reports a reflection failure.
     */
    private static int playerRetryIndex = (0 >>> 224 | 0 << ~224 + 1) & ~0;
    private static long keySeedV;
    private static int sharedIndexY;

    // Fills the table of encrypted strings that are decrypted lazily later.
    private static void initStrings() {
        try {
            ChannelBootstrap.cipherSeed = -7300658244670172429L;
            // The seed is derived by XOR with the same constant that a mixes into its key.
            long seed = ChannelBootstrap.cipherSeed ^ 0x60b52f28bbf789d4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the 64-bit seed into 8 key bytes, most significant first. For seed
            // 0x0102030405060708, index 0 takes seed >>> 56 = 0x01, and index 3 shifts left by 24
            // so 0x04 reaches the top byte, where >>> 56 keeps it.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                keyBytes[byteIndex] = (byte) (seed << byteIndex * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is 8 bytes to match the DES block size.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int caseCount = 1;
            for (int caseIndex = 0; caseIndex < caseCount; ++caseIndex) {
                switch (caseIndex) {
                    case 0: {
                        // Entries are written by array index, so each index here must be below
                        // stringCountF and must equal the index its call site later passes to a.
                        ChannelBootstrap.decryptedStrings[0] = MessageStrings.decodeText("", (byte) 21, 66);
                        ChannelBootstrap.decryptedStrings[1] = ChunkStringDecoder.decodeString("", (byte) 21, 65);
                        ChannelBootstrap.decryptedStrings[2] = MessageDecoder.decodeText("", (byte) 21, 66);
                        ChannelBootstrap.decryptedStrings[3] = ActionTextDecoder.decodeLabel("", (byte) 21, 70);
                        ChannelBootstrap.decryptedStrings[4] = StringDecoderD.decodeLabel("", (byte) 21, 70);
                        ChannelBootstrap.decryptedStrings[5] = MessageDecoder2.decodeValue("", (byte) 21, 67);
                        ChannelBootstrap.decryptedStrings[6] = StringDecoderEta.decodeEntry("", (byte) 21, 69);
                        ChannelBootstrap.decryptedStrings[7] = StringDecoder01.decodeEntry("", (byte) 21, 69);
                        ChannelBootstrap.decryptedStrings[8] = Base64Decoder.decodeText("", (byte) 21, 66);
                        ChannelBootstrap.decryptedStrings[9] = StringDecoder12.decodeValue("", (byte) 21, 67);
                        break;
                    }
                    case 1: {
                        ChannelBootstrap.decryptedStrings[0] = StringDecryptorD.decodeValue("", (byte) 21, 67);
                        ChannelBootstrap.decryptedStrings[1] = StringDecoder14.decodeString("", (byte) 21, 65);
                        ChannelBootstrap.decryptedStrings[2] = BlockStringDecoder.decodeText("", (byte) 21, 66);
                        ChannelBootstrap.decryptedStrings[3] = StringDecoder15.decodeMessage("", (byte) 21, 68);
                        ChannelBootstrap.decryptedStrings[4] = StringDecoder15.decodeText("", (byte) 21, 66);
                        ChannelBootstrap.decryptedStrings[5] = BlockStringDecoder.decodeString("", (byte) 21, 65);
                        ChannelBootstrap.decryptedStrings[6] = CipherStringsD.decodeMessage("", (byte) 21, 68);
                        ChannelBootstrap.decryptedStrings[7] = StringDecoder01.decodeString("", (byte) 21, 65);
                        ChannelBootstrap.decryptedStrings[8] = StringDecryptorD.decodeMessage("", (byte) 21, 68);
                        ChannelBootstrap.decryptedStrings[9] = CipherErrorTextDecoder.decodeValue("", (byte) 21, 67);
                        break;
                    }
                    case 2: {
                        ChannelBootstrap.decryptedStrings[0] = CipherErrorTextDecoder.decodeLabel("", (byte) 21, 70);
                        break;
                    }
                    case 4: {
                        ChannelBootstrap.decryptedStrings[0] = CipherStringsD.decodeText("", (byte) 21, 66);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked crypto exceptions leave without wrapping. Thrown from the
            // static initializer, they surface as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches one string; looked up by name from the call site bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The call-site key is XORed with 99 and the same constant as in initStrings, so the
        // call-site seeds only yield the right DES key together with these exact constants.
        long mixedKey = key ^ 99 ^ 0x60b52f28bbf789d4L;
        // Decrypts only on the first request for an index. Later calls return the cached text
        // without building a cipher.
        if (ChannelBootstrap.decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // Algorithm lookup failures become an unchecked RuntimeException, so callers never
                // see NoSuchAlgorithmException or NoSuchPaddingException.
                throw new RuntimeException(ChatStringDecoder.decodeValue("", (byte) 109, 67));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian split as in initStrings: byte i holds bits 63-8i down to 56-8i of
            // mixedKey.
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                keyBytes[byteIndex] = (byte) (mixedKey << byteIndex * 8 >>> 56);
            }
            // Key-spec and init failures propagate as the checked exceptions declared on this
            // method.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it and reads the bytes as UTF-8. If
            // doFinal throws, the cache slot stays null, so a later call decrypts again.
            ChannelBootstrap.decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(ChannelBootstrap.decryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return ChannelBootstrap.decryptedCache[index];
    }

    // Links each string call site to the decrypting method above.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Resolves a static method of this class by a name built from a byte array and a
            // descriptor decoded at link time. It adapts that method with asType to the type the
            // call site asked for and wraps it in a MutableCallSite. CallSiteLinkage.invoke then
            // checks the target type against the requested type.
            return new MutableCallSite(lookup.findStatic(ChannelBootstrap.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderEta.decodeText("", (byte) 120, 66), ChannelBootstrap.class.getClassLoader())).asType(type));
        }
        catch (Exception exception) {
            // Failures become a RuntimeException naming the requested name and type.
            // CallSiteLinkage.invoke wraps that in BootstrapMethodError, which the stringSite
            // methods cache.
            throw new RuntimeException(ArrayTextDecoder.decodeMessage("", (byte) 120, 68) + name + ErrorMessages.decodeMessage("", (byte) 120, 68) + type.toString(), exception);
        }
    }

    public static Channel getChannel(Player player) {
        try {
            // Calls the no-argument method on the player. Method.invoke throws
            // IllegalArgumentException, which is not caught here, if player is not an instance of
            // the declaring class.
            Object channelHolder = ChannelBootstrap.playerChannelMethod.invoke((Object)player, new Object[zero]);
            // Reads the Channel field from the returned object. For an instance field, a null
            // holder makes Field.get throw NullPointerException.
            return (Channel) ChannelBootstrap.channelField.get(channelHolder);
        }
        catch (ReflectiveOperationException exception) {
            // Reflection failures, including InvocationTargetException from the called method, are
            // rethrown unchecked with a decrypted message and the original as cause.
            throw new RuntimeException(ChannelBootstrap.stringSite9(ChannelBootstrap.playerRetryIndex, ChannelBootstrap.keySeedD), (Throwable) exception);
        }
    }

    static {
        // Seeds and indices are assigned before any string site runs. If one moved after its first
        // use, the site would read the default 0.
        ChannelBootstrap.keySeedD = Long.reverse(669373691776955737L);
        // Rotates right by 79 mod 32 = 15. 327680 (5 << 16) >>> 15 is 10, and 327680 << 17
        // overflows to 0, so the cache holds 10 strings.
        ChannelBootstrap.stringCountE = 327680 >>> 79 | 327680 << ~79 + 1;
        // 1342177280 is 0x50000000, with bits 30 and 28 set. Integer.reverse moves them to bits 1
        // and 3, giving 10, so this array matches indices 0 to 9 written by initStrings.
        ChannelBootstrap.stringCountF = Integer.reverse(1342177280);
        ChannelBootstrap.sharedIndexG = Integer.reverse(Integer.MIN_VALUE);
        ChannelBootstrap.keySeedH = Long.reverse(-3509966762422864551L);
        ChannelBootstrap.keySeedI = Long.reverse(-4179340454199820288L);
        // Rotates right by 69 mod 32 = 5. 64 >>> 5 is 2 and 64 << 27 overflows to 0, so this is 2.
        ChannelBootstrap.sharedIndexJ = (64 >>> 69 | 64 << -69) & ~0;
        // Integer.reverse(-1) is -1, so ANDing a partner index with this field leaves that index
        // unchanged. The same holds for sharedIndexO, S and Ad.
        ChannelBootstrap.sharedIndexK = Integer.reverse(-1);
        ChannelBootstrap.keySeedL = Long.reverse(669373691776955737L);
        // Zero shifted any amount is 0, used as the length of an empty String array passed to
        // findClass.
        ChannelBootstrap.sharedIndexM = 0 >>> 111 | 0 << ~111 + 1;
        ChannelBootstrap.sharedIndexN = Integer.reverse(-1073741824);
        ChannelBootstrap.sharedIndexO = Integer.reverse(-1);
        ChannelBootstrap.keySeedP = Long.reverse(669373691776955737L);
        ChannelBootstrap.sharedIndexQ = 0 >>> 186 | 0 << ~186 + 1;
        ChannelBootstrap.sharedIndexR = Integer.reverse(536870912);
        ChannelBootstrap.sharedIndexS = Integer.reverse(-1);
        ChannelBootstrap.keySeedT = Long.reverse(669373691776955737L);
        ChannelBootstrap.sharedIndexU = 5120 >>> 138 | 5120 << ~138 + 1;
        ChannelBootstrap.keySeedV = Long.reverse(669373691776955737L);
        ChannelBootstrap.sharedIndexW = Integer.reverse(1610612736);
        ChannelBootstrap.keySeedX = Long.reverse(669373691776955737L);
        ChannelBootstrap.sharedIndexY = Integer.reverse(-536870912);
        ChannelBootstrap.keySeedZ = Long.reverse(-3509966762422864551L);
        ChannelBootstrap.keySeedAa = Long.reverse(-4179340454199820288L);
        // Also 0, so the parameter-type array below is empty and the resolved method takes no
        // arguments, matching getChannel's empty argument array.
        ChannelBootstrap.sharedIndexAb = 0 >>> 198 | 0 << -198;
        ChannelBootstrap.sharedIndexAc = Integer.reverse(268435456);
        ChannelBootstrap.sharedIndexAd = Integer.reverse(-1);
        ChannelBootstrap.keySeedAe = Long.reverse(669373691776955737L);
        // Also 0, passed with Channel.class when resolving channelField.
        ChannelBootstrap.sharedIndexAf = (0 >>> 195 | 0 << ~195 + 1) & ~0;
        ChannelBootstrap.sharedIndexAg = Integer.reverse(-1879048192);
        ChannelBootstrap.keySeedAh = Long.reverse(-3509966762422864551L);
        ChannelBootstrap.keySeedAi = Long.reverse(-4179340454199820288L);
        // Both arrays must exist before initStrings writes into decryptedStrings and before any
        // string site reaches a, or those writes throw NullPointerException.
        ChannelBootstrap.decryptedCache = new String[ChannelBootstrap.stringCountE];
        ChannelBootstrap.decryptedStrings = new String[ChannelBootstrap.stringCountF];
        initStrings();
        stringSite0(ChannelBootstrap.sharedIndexG, ChannelBootstrap.keySeedH ^ ChannelBootstrap.keySeedI);
        // Looks up the first class by a decrypted name with an empty String array. A null result
        // is checked below and stops class initialization.
        Class reflectUtilClass = ReflectUtils.findClass(stringSite1(ChannelBootstrap.sharedIndexJ & ChannelBootstrap.sharedIndexK, ChannelBootstrap.keySeedL), new String[ChannelBootstrap.sharedIndexM]);
        Class helperClass = ReflectUtils.findClass(stringSite2(ChannelBootstrap.sharedIndexN & ChannelBootstrap.sharedIndexO, ChannelBootstrap.keySeedP), new String[ChannelBootstrap.sharedIndexQ]);
        stringSite3(ChannelBootstrap.sharedIndexR & ChannelBootstrap.sharedIndexS, ChannelBootstrap.keySeedT);
        // An exception thrown in a static initializer surfaces as ExceptionInInitializerError, and
        // later uses of the class fail with NoClassDefFoundError.
        if (reflectUtilClass == null) {
            throw new IllegalArgumentException(stringSite4(ChannelBootstrap.sharedIndexU, ChannelBootstrap.keySeedV));
        }
        if (helperClass == null) {
            throw new IllegalArgumentException(stringSite5(ChannelBootstrap.sharedIndexW, ChannelBootstrap.keySeedX));
        }
        // Resolved only after both null checks, since it needs reflectUtilClass. A null result
        // fails initialization the same way.
        playerChannelMethod = ReflectionHelper.findMethodOrNull(reflectUtilClass, stringSite6(ChannelBootstrap.sharedIndexY, ChannelBootstrap.keySeedZ ^ ChannelBootstrap.keySeedAa), new Class[ChannelBootstrap.sharedIndexAb]);
        if (playerChannelMethod == null) {
            throw new IllegalArgumentException(stringSite7(ChannelBootstrap.sharedIndexAc & ChannelBootstrap.sharedIndexAd, ChannelBootstrap.keySeedAe));
        }
        // Resolved on helperClass with the Channel type and index 0, both passed as given to
        // ReflectionHelper.
        channelField = ReflectionHelper.findFieldByIndexAndType(helperClass, Channel.class, ChannelBootstrap.sharedIndexAf);
        if (channelField == null) {
            throw new IllegalArgumentException(stringSite8(ChannelBootstrap.sharedIndexAg, ChannelBootstrap.keySeedAh ^ ChannelBootstrap.keySeedAi));
        }
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to the type parameter is erased, so the original throwable is thrown
        // unchanged. Callers write throw rethrow(...) only so the compiler sees that the path
        // ends.
        throw (T) thrown;
    }

    // Each stringSiteN links its call site once and then returns the decrypted string.
    private static String stringSite0(int p0, long p1) {
        // Cell 0 belongs to this site, and a null cell means it is not linked yet.
        final CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        CallSiteLinkage linked = cached;
        if (linked == null) {
            try {
                // Runs the shared bootstrap handle with a fresh lookup and the (int,long)String
                // type. keep stores the result only if the cell is still empty, so racing threads
                // all use the first stored site.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.invoke(ChannelBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored as well, so every later call rethrows the same error
                // instead of retrying.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int,long)String. The String cast and the int and
            // long parameters supply it, and CallSiteLinkage.invoke already checked the target
            // against it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            // Rethrows whatever the target or get threw, without wrapping.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by every stringSiteN. It is looked up as a static
     * method of this class with the shape from bootstrapType.
     */
    private static MethodHandle bootstrapHandle() {
        final CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        CallSiteLinkage linked = cached;
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ChannelBootstrap.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup errors are turned into the matching LinkageError by failure
                // and cached like other link errors.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // Throws the cached LinkageError if the lookup failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches a bootstrap method's parameters (lookup, call-site name and requested type),
        // returning Object.
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        // Every string site takes an int index and a long key and returns the decrypted String.
        final Class<?>[] parameters = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String stringSite1(int p0, long p1) {
        // Same pattern as stringSite0, using cell 2. Each stringSiteN after 0 owns cell N + 1.
        final CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        CallSiteLinkage linked = cached;
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.invoke(ChannelBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite2(int p0, long p1) {
        // Uses cell 3. It is called once from the static block for the second class name.
        final CallSiteLinkage cached = CallSiteLinkage.cells.get(3);
        CallSiteLinkage linked = cached;
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.invoke(ChannelBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite3(int p0, long p1) {
        final CallSiteLinkage cached = CallSiteLinkage.cells.get(4);
        CallSiteLinkage linked = cached;
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.invoke(ChannelBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite4(int p0, long p1) {
        final CallSiteLinkage cached = CallSiteLinkage.cells.get(5);
        CallSiteLinkage linked = cached;
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.invoke(ChannelBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite5(int p0, long p1) {
        final CallSiteLinkage cached = CallSiteLinkage.cells.get(6);
        CallSiteLinkage linked = cached;
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.invoke(ChannelBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite6(int p0, long p1) {
        // Uses cell 7. Its result is the method name looked up on reflectUtilClass.
        final CallSiteLinkage cached = CallSiteLinkage.cells.get(7);
        CallSiteLinkage linked = cached;
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.invoke(ChannelBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite7(int p0, long p1) {
        final CallSiteLinkage cached = CallSiteLinkage.cells.get(8);
        CallSiteLinkage linked = cached;
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.invoke(ChannelBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite8(int p0, long p1) {
        final CallSiteLinkage cached = CallSiteLinkage.cells.get(9);
        CallSiteLinkage linked = cached;
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.invoke(ChannelBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * The only string site used after initialization, by getChannel's error path. Cell 10 is the
     * last of the 11 cells.
     */
    private static String stringSite9(int p0, long p1) {
        final CallSiteLinkage cached = CallSiteLinkage.cells.get(10);
        CallSiteLinkage linked = cached;
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.invoke(ChannelBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    // Holds each linked call site or the error that linking produced.
    private static final class CallSiteLinkage {
        /**
         * Eleven slots: 0 and 2 to 10 for the string sites, and 1 for the bootstrap handle. The
         * atomic array lets threads publish a linkage without locks.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(11);
        /**
         * Callers store either a value with a null error or a null value with an error.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int n, final Object o, final LinkageError linkageError) {
            // compareAndSet installs only into an empty cell. The return reads the cell back, so a
            // losing thread gets the winner's entry rather than its own.
            CallSiteLinkage.cells.compareAndSet(n, null, new CallSiteLinkage(o, linkageError));
            return CallSiteLinkage.cells.get(n);
        }

        Object get() {
            // A stored failure is thrown on every call, so a failed link never retries.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object invoke(final MethodHandle methodHandle, Object... array) {
            try {
                // Calls the bootstrap with lookup, name and type. array[2] is the requested
                // MethodType.
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                // A null result also fails this instanceof check.
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The site's target must have exactly the requested type, or the callers'
                // invokeExact would fail.
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                // Errors such as LinkageError pass through unchanged. Every other throwable,
                // including the ClassCastException and WrongMethodTypeException above, becomes
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // Requires at least two parameters with a Lookup first, the shape of a bootstrap
                // method.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke adapts the bootstrap result to the class in array[2]. An incompatible
                // result throws ClassCastException, which the catch below wraps.
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as it is rather than wrapped.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            // The default for other reflective failures such as ClassNotFoundException. The checks
            // below narrow it for three specific kinds.
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // Keeps the underlying cause when there is one, otherwise the reflective exception
            // itself.
            linkageError.initCause(ex.getCause() == null ? ex : ex.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // Same unchecked rethrow as rethrow. The callers' throw pass(t) never completes
            // normally.
            throw (T) t;
        }
    }
}
