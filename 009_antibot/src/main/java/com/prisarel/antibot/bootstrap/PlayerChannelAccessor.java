/*
 * Resolves, while the class loads, a no-argument method on one class and a Channel-typed field on
 * another through ClassChecker and ReflectionHelper. It then serves getChannel, which calls that
 * method on a Velocity Player and reads the Netty Channel from the returned object. Lookup names
 * and error messages come from the siteN methods. Each one links a MutableCallSite once, caches it
 * in a CallSiteLinkage cell, and calls its target with an int and a long. The static initializer
 * depends on its written order: the string arrays are sized and filled before any siteN call, and
 * a missing class, method or field stops loading with IllegalArgumentException.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderH2;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.ClassChecker;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoderA4;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderB5;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderA5;
import com.prisarel.antibot.ReflectionHelper;
import com.prisarel.antibot.StringDecoderN;
import com.prisarel.antibot.DescriptorDecoder2;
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
 * All state is static, so the class is usable only after its static initializer finishes; if that
 * initializer throws, the class never initializes and later uses fail too.
 */
public class PlayerChannelAccessor {
    /**
     * Cache of decoded texts, indexed like encryptedStrings; a slot stays null until a() decodes
     * it for the first time.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 inputs read by a(); written only by fillEncryptedStrings, which fills slots 0 to 9.
     */
    private static String[] encryptedStrings;
    /**
     * Set inside fillEncryptedStrings just before the key bytes are derived from it.
     */
    private static long cipherSeed;
    /**
     * Invoked on each Player by getChannel; the static initializer guarantees it is non-null once
     * loading succeeds.
     */
    private static final Method handleMethod;
    /**
     * Read from the object that handleMethod returns; checked for null during loading.
     */
    private static final Field channelField;

    /**
     * Integer.reverse(0) is 0, so getChannel passes an empty argument array, matching the empty
     * parameter list used to find handleMethod.
     */
    private static int noArgCount = Integer.reverse(0);
    private static int decryptedCount;
    /**
     * Passed with Channel.class to findFieldByIndex; it becomes Integer.reverse(0), which is 0.
     */
    private static int channelFieldIndex;
    /**
     * Length of the String array handed to the first findClass call; computed as 0 in the static
     * initializer.
     */
    private static int classArgCount;
    /**
     * Length of the Class array used as the parameter list for findMethod; it becomes 0.
     */
    private static int classArrayLength;

    /**
     * The first field sizes encryptedStrings; the second is the array length for the second
     * findClass call, also 0.
     */
    private static int encryptedCount; private static int classArgCountB;

    /**
     * Each siteN call of this form passes its Id field and the XOR of its two key fields as the
     * (int, long) arguments.
     */
    private static int site0Id; private static long site0KeyA; private static long site0KeyB;
    private static int site1Id; private static long site1KeyA; private static long site1KeyB;
    private static int site2Id; private static long site2KeyA; private static long site2KeyB;
    private static int site3Id; private static long site3KeyA; private static long site3KeyB;
    /**
     * For sites 4, 5, 7 and 9 the int argument is MaskA & MaskB; every MaskB works out to -1, with
     * all bits set, so the int passed is MaskA unchanged.
     */
    private static int site4MaskA; private static int site4MaskB; private static long site4Key;
    private static int site5MaskA; private static int site5MaskB; private static long site5Key;
    private static int site6Id; private static long site6KeyA; private static long site6KeyB;
    private static int site7MaskA; private static int site7MaskB; private static long site7Key;
    private static int site8Id; private static long site8KeyA; private static long site8KeyB;
    /**
     * Rotating 0 by any distance gives 0, and & ~0 changes nothing, so this field is 0 and 0 &
     * site9MaskB is 0.
     */
    private static int site9MaskA = (0 >>> 34 | 0 << ~34 + 1) & ~0;
    private static int site9MaskB = Integer.reverse(-1);
    private static long site9Key;

    static {
        site9Key = Long.reverse(3037159053729696079L);
        // 1342177280 is 0x50000000 with bits 30 and 28 set; reversing moves them to bits 1 and 3,
        // giving 10, the size of both string arrays.
        decryptedCount = Integer.reverse(1342177280);
        encryptedCount = Integer.reverse(1342177280);
        site0Id = Integer.reverse(Integer.MIN_VALUE);
        site0KeyA = Long.reverse(-1862757340849403569L);
        site0KeyB = Long.reverse(-3746994889972252672L);
        // x >>> n | x << -n rotates x right by n modulo 32; several Ids and masks below use the
        // same pattern, some writing -n as ~n + 1.
        site1Id = 536870912 >>> 220 | 536870912 << -220;
        site1KeyA = Long.reverse(-1862757340849403569L);
        site1KeyB = Long.reverse(-3746994889972252672L);
        classArgCount = (0 >>> 71 | 0 << -71) & ~0;
        site2Id = 12582912 >>> 182 | 12582912 << -182;
        site2KeyA = Long.reverse(-1862757340849403569L);
        site2KeyB = Long.reverse(-3746994889972252672L);
        classArgCountB = (0 >>> 142 | 0 << -142) & ~0;
        site3Id = 1048576 >>> 242 | 1048576 << ~242 + 1;
        site3KeyA = Long.reverse(-1862757340849403569L);
        site3KeyB = Long.reverse(-3746994889972252672L);
        site4MaskA = Integer.reverse(-1610612736);
        site4MaskB = (-1 >>> 67 | -1 << ~67 + 1) & ~0;
        site4Key = Long.reverse(3037159053729696079L);
        site5MaskA = 24576 >>> 76 | 24576 << -76;
        site5MaskB = Integer.reverse(-1);
        site5Key = Long.reverse(3037159053729696079L);
        site6Id = (234881024 >>> 185 | 234881024 << -185) & ~0;
        site6KeyA = Long.reverse(-1862757340849403569L);
        site6KeyB = Long.reverse(-3746994889972252672L);
        classArrayLength = Integer.reverse(0);
        site7MaskA = (8192 >>> 74 | 8192 << ~74 + 1) & ~0;
        site7MaskB = -1 >>> 70 | -1 << ~70 + 1;
        site7Key = Long.reverse(3037159053729696079L);
        channelFieldIndex = Integer.reverse(0);
        site8Id = 18432 >>> 11 | 18432 << ~11 + 1;
        site8KeyA = Long.reverse(-1862757340849403569L);
        site8KeyB = Long.reverse(-3746994889972252672L);
        // Both arrays must exist before fillEncryptedStrings writes slots 0 to 9; a() later reads
        // and writes these same slots.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        fillEncryptedStrings();

        // site0 and site3 run here only to link their call-site cells, 0 and 4, along with the
        // shared bootstrap handle; their returned strings are dropped.
        site0(site0Id, site0KeyA ^ site0KeyB);
        // site1 and site2 supply the names passed to ClassChecker.findClass with empty String
        // arrays; neither result is checked for null until site3 has run.
        Class foundClass = ClassChecker.findClass(site1(site1Id, site1KeyA ^ site1KeyB), new String[classArgCount]);
        Class foundChannelField = ClassChecker.findClass(site2(site2Id, site2KeyA ^ site2KeyB), new String[classArgCountB]);
        site3(site3Id, site3KeyA ^ site3KeyB);
        // Each lookup result is checked before it is used, so a missing piece stops loading with
        // an IllegalArgumentException whose message comes from the matching siteN.
        if (foundClass == null) {
            throw new IllegalArgumentException(site4(site4MaskA & site4MaskB, site4Key));
        }
        if (foundChannelField == null) {
            throw new IllegalArgumentException(site5(site5MaskA & site5MaskB, site5Key));
        }
        // The method name comes from site6, and the search uses an empty parameter array, matching
        // the empty argument array that getChannel passes.
        handleMethod = ReflectionHelper.findMethod(foundClass, site6(site6Id, site6KeyA ^ site6KeyB), new Class[classArrayLength]);
        if (handleMethod == null) {
            throw new IllegalArgumentException(site7(site7MaskA & site7MaskB, site7Key));
        }
        // The field is chosen by its type, Channel, and position 0, not by a name string.
        channelField = ReflectionHelper.findFieldByIndex(foundChannelField, Channel.class, channelFieldIndex);
        if (channelField == null) {
            throw new IllegalArgumentException(site8(site8Id, site8KeyA ^ site8KeyB));
        }
    }

    /**
     * Works in two reflective steps: invoke handleMethod on the player, then read channelField
     * from the returned object. Access and invocation failures, which are
     * ReflectiveOperationExceptions, become a RuntimeException that keeps the original as its
     * cause.
     */
    public static Channel getChannel(Player player) {
        try {
            Object connection = handleMethod.invoke(player, new Object[noArgCount]);
            return (Channel) channelField.get(connection);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(site9(site9MaskA & site9MaskB, site9Key), e);
        }
    }

    /**
     * Builds a decrypting cipher from cipherSeed, then stores the Base64 inputs for a() into
     * encryptedStrings. Any Throwable, checked or not, is rethrown unchanged through sneakyThrow,
     * so a failure here stops the class from loading.
     */
    private static void fillEncryptedStrings() {
        try {
            cipherSeed = -967755111322065817L;
            // The 64-bit key is cipherSeed XORed with a fixed constant; a() XORs its own argument
            // with the same constant.
            long deriveKey = cipherSeed ^ 0xa4cd69bdf9aa88e1L;
            // creating cipher
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory
                    .getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // The key is split into 8 bytes, most significant first: byte i is (deriveKey << 8i)
            // >>> 56. For example, 0x0102030405060708L yields 01, 02 and so on up to 08.
            byte[] cipherKeyBytes = new byte[8];
            cipherKeyBytes[0] = (byte) (deriveKey >>> 56);
            for (int i = 1; i < 8; i++) {
                cipherKeyBytes[i] = (byte) (deriveKey << i * 8 >>> 56);
            }
            // creating secret key
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(cipherKeyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With keysCount at 1, the loop runs once with key 0, so only case 0 writes, filling
            // slots 0 to 9. The other cases would run only if keysCount were raised.
            int keysCount = 1;

            for (int key = 0; key < keysCount; key++) {
                switch (key) {
                    case 0:
                        encryptedStrings[0] = StringDecoderA.decrypt("", (byte) 104, 66);
                        encryptedStrings[1] = StringDecoderB.unmask("", (byte) 104, 70);
                        encryptedStrings[2] = StringDecoderA5.unmask("", (byte) 104, 70);
                        encryptedStrings[3] = DescriptorDecoder2.deobfuscate("", (byte) 104, 69);
                        encryptedStrings[4] = StringDecoderA2.unmask("", (byte) 104, 70);
                        encryptedStrings[5] = StringDecoderI.unmask("", (byte) 104, 70);
                        encryptedStrings[6] = StringDecoder2.deobfuscate("", (byte) 104, 69);
                        encryptedStrings[7] = StringDecoderB3.unscramble("", (byte) 104, 68);
                        encryptedStrings[8] = StringDecoderB2.decrypt("", (byte) 104, 66);
                        encryptedStrings[9] = StringDecoderN.decrypt("", (byte) 104, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderH2.decrypt("", (byte) 104, 66);
                        encryptedStrings[1] = StringDecoderG.decode("", (byte) 104, 65);
                        encryptedStrings[2] = StringDecoderB5.unscramble("", (byte) 104, 68);
                        encryptedStrings[3] = StringDecoderA5.decipher("", (byte) 104, 67);
                        encryptedStrings[4] = StringDecoderF2.unmask("", (byte) 104, 70);
                        encryptedStrings[5] = StringDecoderC3.decipher("", (byte) 104, 67);
                        encryptedStrings[6] = DescriptorDecoder2.unscramble("", (byte) 104, 68);
                        encryptedStrings[7] = StringDecoderB.deobfuscate("", (byte) 104, 69);
                        encryptedStrings[8] = StringDecoderE2.decrypt("", (byte) 104, 66);
                        encryptedStrings[9] = StringDecoderB5.unscramble("", (byte) 104, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderA4.deobfuscate("", (byte) 104, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderB5.unmask("", (byte) 104, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword here only tells the compiler that this
            // path ends.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Decodes slot keyIndex on first use and caches the result. With no locking, two threads that
     * both find the slot null may each decode and write it. The key is encryptKey2 XOR 0x33 XOR a
     * fixed constant, split into bytes as in fillEncryptedStrings and used with an all-zero 8-byte
     * IV. keyIndex must lie between 0 and 9, the array size being 10, or the array access throws.
     */
    private static String a(int keyIndex, long encryptKey2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long cipherKeyDecrypted = encryptKey2 ^ 0x33L ^ 0xa4cd69bdf9aa88e1L;
        if (decryptedStrings[keyIndex] == null) {
            // creating cipher
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory
                        .getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException, and the original exception is not attached as its cause.
                throw new RuntimeException(StringDecoderH.decipher("", (byte) 45, 67));
            }
            byte[] cipherKeyBytes = new byte[8];
            cipherKeyBytes[0] = (byte) (cipherKeyDecrypted >>> 56);
            for (int i = 1; i < 8; i++) {
                cipherKeyBytes[i] = (byte) (cipherKeyDecrypted << i * 8 >>> 56);
            }
            // creating secret key
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(cipherKeyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Base64-decodes the slot, decrypts it with doFinal, and reads the bytes as UTF-8.
            // Malformed Base64 raises IllegalArgumentException from the decoder; bad ciphertext
            // raises one of the declared crypto exceptions from doFinal.
            decryptedStrings[keyIndex] =
                    new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[keyIndex])),
                            StandardCharsets.UTF_8);
        }
        return decryptedStrings[keyIndex];
    }

    /**
     * Has the bootstrap shape (Lookup, String, MethodType) to Object. It finds a static method of
     * this class from a fixed one-byte name and a descriptor string resolved with this class's
     * loader. It then adapts that method to the requested type with asType and wraps it in a
     * MutableCallSite. A failure becomes a RuntimeException whose message includes the requested
     * name and type, with the cause kept.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // targets the static string decoder of this class, looked up by name
            return new MutableCallSite(caller.findStatic(PlayerChannelAccessor.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderA5.deobfuscate("", (byte) 27, 69),
                            PlayerChannelAccessor.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderE.decrypt("", (byte) 27, 66) + name
                    + ErrorMessageDecoder.unscramble("", (byte) 27, 68) + type.toString(), e);
        }
    }

    /**
     * The cast to the type variable T is erased at run time, so any Throwable, checked ones
     * included, leaves without being wrapped or declared. The RuntimeException return type only
     * lets callers write throw sneakyThrow(x).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }

    /**
     * Links cell 0 once by invoking the shared bootstrap handle with this class's lookup, an empty
     * name and the type from siteType(). A LinkageError is stored in place of the site, so later
     * calls rethrow it. invokeExact needs the target type to match (int, long) to String exactly,
     * which CallSiteLinkage.site has already checked.
     */
    private static String site0(int s, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s, k);
        } catch (Throwable thrown) {
            // Any failure from the target, checked or not, is rethrown unchanged through pass.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Caches in cell 1 the handle shared by every siteN: a static method of this class with the
     * shape from bootstrapType(). A ReflectiveOperationException is converted by failure() into a
     * LinkageError and stored, so every later call throws that same error from get().
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(PlayerChannelAccessor.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException ex) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The (Lookup, String, MethodType) to Object shape that bootstrap declares.
     */
    private static MethodType bootstrapType() { return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class }); }
    /**
     * (int, long) to String, the exact type every siteN target must have for invokeExact to
     * succeed.
     */
    private static MethodType siteType() { return MethodType.methodType(String.class, new Class[] { int.class, long.class }); }

    /**
     * Same linking pattern as site0, using cell 2; its result names the first class that the
     * static initializer looks up.
     */
    private static String site1(int s, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 3; its result names the second class, the one searched for the Channel
     * field.
     */
    private static String site2(int s, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 4; the static initializer calls it only for linking.
     */
    private static String site3(int s, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 5; it supplies the message thrown when the first class is not found.
     */
    private static String site4(int s, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 6; it supplies the message thrown when the second class is not found.
     */
    private static String site5(int s, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 7; its result is the method name passed to ReflectionHelper.findMethod.
     */
    private static String site6(int s, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 8; it supplies the message thrown when the method is not found.
     */
    private static String site7(int s, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 9; it supplies the message thrown when no Channel field is found.
     */
    private static String site8(int s, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 10; it is linked only the first time getChannel hits a reflective
     * failure.
     */
    private static String site9(int s, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it. The 11 cells map as
     * follows: slot 0 for site0, slot 1 for the bootstrap handle, and slots 2 to 10 for site1 to
     * site9.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty slot, and the slot is then read back. When
         * threads race, each caller therefore gets the first stored outcome, and a filled slot is
         * never replaced.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error instead of returning, so a failed link fails the same way on
         * each later call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with args (lookup, name, type). The result must be a CallSite whose
         * target type equals args[2]; otherwise a ClassCastException or WrongMethodTypeException
         * is raised and, like every other non-Error throwable, wrapped in BootstrapMethodError.
         * Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first being Lookup. It invokes
         * that bootstrap and passes the result through MethodHandles.identity of args[2], a Class,
         * which casts the result to that class. Throwables are handled as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. A cause that is already a
         * LinkageError is returned as it is. Otherwise, a NoSuchMethodException with no cause, for
         * example, becomes a NoSuchMethodError with the same message and the exception itself as
         * its cause. Unmatched kinds become IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                e = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(ex.getMessage());
            }
            e.initCause(ex.getCause() == null ? ex : ex.getCause());
            return e;
        }

        /**
         * Uses the same erased-cast trick as sneakyThrow, so siteN methods can write throw pass(t)
         * for any Throwable without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
