/*
 * Resolves, once at class load, a reflective path from a proxy Player to its Netty Channel, and
 * getChannel then follows that path. The static initializer fills an encrypted string table and
 * pulls lookup names and error messages from it through the decryptSite methods. It then resolves
 * channelGetter and channelField, throwing IllegalArgumentException if any lookup returns null.
 * Each decryptSite method links and caches a call site in a CallSiteCell slot; the call site comes
 * from a handle whose signature matches createCallSite, and its target is adapted to the
 * decryptType signature shared by a. So initEncryptedStrings must run before any decryptSite call,
 * and getChannel needs the initializer to have completed.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringCipherD;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoder13;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.CipherDecoder;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.ReflectionUtils;
import com.prisarel.antibot.StringDecoderF3;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderF4;
import com.prisarel.antibot.ReflectionHelper;
import com.prisarel.antibot.ConfigStringDecoder;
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
 * All members are static and the class has no instance state; if the static initializer throws,
 * the JVM marks the class as failed, and every later use of it, including getChannel, fails as
 * well.
 */
public class ChannelAccessor {

    /**
     * Method resolved on the first looked-up class and called with no arguments on the Player; its
     * result is the object that channelField is read from.
     */
    private static final Method channelGetter;
    /**
     * Channel-typed field in the second looked-up class; it is read from the object that
     * channelGetter returns, so that object must be an instance of the class holding this field.
     */
    private static final Field channelField;

    /**
     * Each site field holds an int id or long key that the static initializer passes to exactly
     * one decryptSite call; it is assigned once there and read nowhere else.
     */
    private static int siteMaskIndex;
    private static int siteMaskA;
    private static int siteShift1;
    private static int siteShift3;
    private static long siteKeyLong6;
    private static long siteKeyLong1;
    private static int siteKeyInt2;
    private static long siteKeyLong10;
    private static long siteKeyLong9;
    private static long siteKeyLong4;
    private static long siteKeyLong0;
    private static int siteStringIndex;
    private static long siteKeyLong11;
    /**
     * Integer.reverse(0) is 0, so getChannel passes an empty argument array to
     * channelGetter.invoke.
     */
    private static final int noArgCount = Integer.reverse(0);
    private static int siteMaskE;
    private static long siteKeyLong5;
    /**
     * Assigned at the start of initEncryptedStrings, and only used there to derive that method's
     * key bytes.
     */
    private static long cipherKey;
    private static int encryptedTableSize;
    private static long siteKeyLong2;
    private static int siteKeyInt0;
    private static int siteKeyInt1;
    private static int siteArrayLength;
    private static int siteShift0;
    /**
     * Every term is 0 shifted or or-ed with 0, so this is the constant 0, used as the string id
     * for getChannel's failure message.
     */
    private static final int zeroShift = 0 >>> 45 | 0 << ~45 + 1;
    private static int zeroIndex;
    private static int siteMaskC;
    private static int siteMaskB;
    private static int siteShift2;
    private static int siteOffset2;
    private static long siteKeyLong3;
    /**
     * Cache parallel to encryptedStrings and indexed by the same id; a slot stays null until a
     * decrypts that entry.
     */
    private static String[] decryptedStrings;
    private static long siteKeyLong12;
    private static long siteKeyLong7;
    private static long siteKeyLong8;
    private static int siteMaskD;
    private static long siteKeyLong13;
    private static int stringTableSize;
    /**
     * Base64 ciphertexts filled by initEncryptedStrings; a reads entry s when decryptedStrings[s]
     * is still null.
     */
    private static String[] encryptedStrings;

    static {
        // Integer.reverse(-1) is -1 (all bits set), so masking another site value with it leaves
        // that value unchanged.
        siteMaskA = Integer.reverse(-1);
        siteKeyLong5 = Long.reverse(-5265871115415914696L);
        stringTableSize = Integer.reverse(1342177280);
        encryptedTableSize = Integer.reverse(1342177280);
        siteMaskIndex = Integer.reverse(-2147483648);
        siteMaskB = Integer.reverse(-1);
        siteKeyLong6 = Long.reverse(-5265871115415914696L);
        siteKeyInt0 = Integer.reverse(1073741824);
        siteKeyLong7 = Long.reverse(7128035059107690296L);
        siteKeyLong8 = Long.reverse(-3170534137668829184L);
        siteShift1 = 0 >>> 118 | 0 << ~118 + 1;
        siteKeyInt1 = Integer.reverse(-1073741824);
        siteKeyLong0 = Long.reverse(-5265871115415914696L);
        siteShift2 = 0 >>> 168 | 0 << -168;
        siteShift3 = 1024 >>> 72 | 1024 << -72;
        siteKeyLong4 = Long.reverse(-5265871115415914696L);
        siteStringIndex = (83886080 >>> 24 | 83886080 << -24) & ~0;
        siteKeyLong1 = Long.reverse(7128035059107690296L);
        siteKeyLong2 = Long.reverse(-3170534137668829184L);
        siteKeyInt2 = Integer.reverse(1610612736);
        siteKeyLong10 = Long.reverse(7128035059107690296L);
        siteKeyLong11 = Long.reverse(-3170534137668829184L);
        siteOffset2 = (29360128 >>> 214 | 29360128 << -214) & ~0;
        siteKeyLong12 = Long.reverse(7128035059107690296L);
        siteKeyLong3 = Long.reverse(-3170534137668829184L);
        siteArrayLength = (0 >>> 119 | 0 << -119) & ~0;
        siteMaskC = Integer.reverse(268435456);
        siteMaskD = Integer.reverse(-1);
        siteKeyLong13 = Long.reverse(-5265871115415914696L);
        zeroIndex = Integer.reverse(0);
        siteShift0 = 576 >>> 38 | 576 << ~38 + 1;
        siteMaskE = (-1 >>> 50 | -1 << ~50 + 1) & ~0;
        siteKeyLong9 = Long.reverse(-5265871115415914696L);
        // Both tables must exist before initEncryptedStrings writes into encryptedStrings and
        // before any decryptSite call reaches a, which indexes both arrays.
        decryptedStrings = new String[stringTableSize];
        encryptedStrings = new String[encryptedTableSize];
        initEncryptedStrings();

        // The returned string is discarded; the call still links slot 0 of CallSiteCell.cells and
        // invokes its target once.
        decryptSite0(siteMaskIndex & siteMaskB, siteKeyLong6);

        // siteShift1 is 0 (0 shifted is still 0), so findClass gets an empty array as its second
        // argument; the same holds for siteShift2 on the next line.
        Class<?> craftPlayerClass = ReflectionUtils.findClass(decryptSite1(siteKeyInt0, siteKeyLong7 ^ siteKeyLong8), new String[siteShift1]);
        Class<?> playerConnectionClass = ReflectionUtils.findClass(decryptSite2(siteKeyInt1, siteKeyLong0), new String[siteShift2]);
        decryptSite3(siteShift3, siteKeyLong4);

        // A null class aborts class initialization here, before any reflective lookup that would
        // need that class.
        if (craftPlayerClass == null) throw new IllegalArgumentException(decryptSite4(siteStringIndex, siteKeyLong1 ^ siteKeyLong2));
        if (playerConnectionClass == null) {
            throw new IllegalArgumentException(decryptSite5(siteKeyInt2, siteKeyLong10 ^ siteKeyLong11));
        }

        // siteArrayLength works out to 0, so the method is looked up by name with an empty
        // parameter-type array.
        channelGetter = ReflectionHelper.findMethodByName(craftPlayerClass, decryptSite6(siteOffset2, siteKeyLong12 ^ siteKeyLong3), new Class[siteArrayLength]);
        if (channelGetter == null) throw new IllegalArgumentException(decryptSite7(siteMaskC & siteMaskD, siteKeyLong13));
        // zeroIndex is Integer.reverse(0), that is 0, passed with Channel.class to choose which
        // Channel-typed field of the class to use.
        channelField = ReflectionHelper.findFieldByTypeAndIndex(playerConnectionClass, Channel.class, zeroIndex);
        if (channelField == null) {
            throw new IllegalArgumentException(decryptSite8(siteShift0 & siteMaskE, siteKeyLong9));
        }
    }

    /**
     * Throws NullPointerException from Method.invoke if player is null, because channelGetter is
     * an instance method and that exception is not caught here.
     */
    public static Channel getChannel(Player player) {
        try {
            // The result is not checked for null; a null here makes channelField.get throw
            // NullPointerException, which the catch below does not handle.
            Object craftPlayer = channelGetter.invoke(player, new Object[noArgCount]);
            return (Channel) channelField.get(craftPlayer);
        } catch (ReflectiveOperationException e) {
            // Method.invoke reports a failure inside the getter as InvocationTargetException and a
            // blocked access as IllegalAccessException; both are ReflectiveOperationExceptions and
            // are rethrown unchecked, keeping the original as the cause.
            throw new RuntimeException(decryptSite9(zeroShift & siteMaskA, siteKeyLong5), e);
        }
    }

    /**
     * Its (Lookup, String, MethodType) to Object signature matches bootstrapType, so this is the
     * method the bootstrap handle can resolve to; the name and type arguments describe the call
     * site being linked.
     */
    private static Object createCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // The found static method is adapted with asType to the requested type, so the call
            // site's target type equals type, which is exactly what CallSiteCell.link checks
            // afterwards.
            CallSite site = new MutableCallSite(
                    caller.findStatic(
                            ChannelAccessor.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    CipherDecoder.reveal("", (byte) (29 + 43), 29 + 39),
                                    ChannelAccessor.class.getClassLoader()
                            )
                    ).asType(type)
            );
            return site;
        } catch (Exception e) {
            // Any lookup or descriptor failure becomes an unchecked exception whose message adds
            // the requested name and type, keeping the original exception as the cause.
            throw new RuntimeException(
                    StringDecoderG.restore("", (byte) (29 + 43), 29 + 40) + name + StringDecoderC.reveal("", (byte) (29 + 43), 29 + 39) + type.toString(),
                    e
            );
        }
    }

    // Found by name through createCallSite; decrypts and caches one string table entry.
    private static String a(int s, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is derived from the caller's long, so each decryptSite call supplies its own key
        // value rather than sharing the one in cipherKey.
        long key = k ^ 0x2bL ^ 0xe5e81dbfd8a63c4bL;
        // Decryption runs only on the first request for an entry; later calls return the cached
        // string. There is no lock, so concurrent first calls may both decrypt and both write the
        // slot.
        if (decryptedStrings[s] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The message is rebuilt with StringDecoderF4 and the caught exception is not
                // attached as the cause.
                throw new RuntimeException(StringDecoderF4.restore("", (byte) 8, 69));
            }
            // Packs the long big-endian into eight key bytes: for key 0x0102030405060708, bytes[0]
            // takes key >>> 56 = 0x01, and bytes[3] takes (key << 24) >>> 56 = 0x04.
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            // Any bad key, ciphertext or padding surfaces as one of the checked exceptions
            // declared on this method, and through the call site it reaches the decryptSite caller
            // unwrapped.
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the table entry before decrypting it and reads the plaintext as
            // UTF-8; the result is stored so step 183 skips this work next time.
            decryptedStrings[s] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[s])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[s];
    }

    /**
     * Must run before the first decryptSite call, because a expects encryptedStrings to be filled;
     * the static initializer calls it right after allocating both tables.
     */
    private static void initEncryptedStrings() {
        try {
            cipherKey = 2084926055490770758L;

            // Same derivation and big-endian byte packing as in a, but here the key is built from
            // cipherKey instead of a caller-supplied long.
            long key = cipherKey ^ 0xe5e81dbfd8a63c4bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));

            // With count fixed at 1, the loop runs once with i equal to 0, so the case 0 branch is
            // the one that fills the table.
            for (int i = 0, count = 1; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderC.unscramble("", (byte) 45, 66);
                        encryptedStrings[1] = StringDecoderF.reveal("", (byte) 45, 68);
                        encryptedStrings[2] = StringCipherD.reveal("", (byte) 45, 68);
                        encryptedStrings[3] = StringDecoder13.decode("", (byte) 45, 65);
                        encryptedStrings[4] = StringDecoderE2.reveal("", (byte) 45, 68);
                        encryptedStrings[5] = StringDecoderG.unmask("", (byte) 45, 67);
                        encryptedStrings[6] = StringDecoderB2.unpack("", (byte) 45, 70);
                        encryptedStrings[7] = StringDecoderF.decode("", (byte) 45, 65);
                        encryptedStrings[8] = StringDecoderC2.decode("", (byte) 45, 65);
                        encryptedStrings[9] = StringDecoderD.unmask("", (byte) 45, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderC2.unmask("", (byte) 45, 67);
                        encryptedStrings[1] = ConfigStringDecoder.unscramble("", (byte) 45, 66);
                        encryptedStrings[2] = StringDecoderC.reveal("", (byte) 45, 68);
                        encryptedStrings[3] = StringDecoderB.unmask("", (byte) 45, 67);
                        encryptedStrings[4] = StringDecoderC4.unpack("", (byte) 45, 70);
                        encryptedStrings[5] = StringCipherD.unscramble("", (byte) 45, 66);
                        encryptedStrings[6] = StringDecoderD.restore("", (byte) 45, 69);
                        encryptedStrings[7] = StringDecoderB3.reveal("", (byte) 45, 68);
                        encryptedStrings[8] = StringDecoderF4.unscramble("", (byte) 45, 66);
                        encryptedStrings[9] = StringDecoderF3.unpack("", (byte) 45, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderD.unmask("", (byte) 45, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderA.decode("", (byte) 45, 65);
                        break;
                    default:
                        break;
                }
            }
        }catch(Throwable undeclared) {
            // Rethrows the caught Throwable unchanged through the static initializer, which the
            // JVM then reports as an initialization failure of this class.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * The cast to the type parameter E is erased, so t is thrown as-is, even when it is a checked
     * exception. The RuntimeException return type lets callers write throw sneakyThrow(x); the
     * method never actually returns.
     */
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable t) throws E {
        throw (E) t;
    }

    /**
     * Uses slot 1 of CallSiteCell.cells; the decryptSite methods use slots 0 and 2 to 10, so all
     * 11 slots of the array are in use.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                // Looks up a static method of this class with the (Lookup, String, MethodType) to
                // Object signature from bootstrapType.
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ChannelAccessor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Lookup failures are converted to a LinkageError and cached, so every later call
                // rethrows the same error instead of retrying the lookup.
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }
        }
        // cell.get rethrows the cached error if there is one; keep may return a cell that another
        // thread stored first, and that cell wins.
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) to String type every decryptSite call site is linked with, and the exact
     * type invokeExact is called with below.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Template shared by every decryptSite method: on the first call it links a call site through
     * bootstrapHandle, stores it or the LinkageError in a fixed slot, and from then on invokes the
     * cached site's target.
     */
    private static String decryptSite0(int id, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call's symbolic type to equal the target type exactly: (int,
            // long) arguments and the (String) cast give (int, long) to String, which link has
            // already checked against decryptType.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable e) {
            // pass rethrows any Throwable unchanged, including the checked exceptions from a, so
            // callers see the original exception type.
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Uses slot 2; slot 1 is skipped because bootstrapHandle holds it.
     */
    private static String decryptSite1(int id, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Same as decryptSite1 but uses slot 3; each later decryptSite method uses the next slot, so
     * decryptSite9 ends at slot 10.
     */
    private static String decryptSite2(int id, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Uses slot 4; the static initializer calls it only to link the slot and discards the result.
     */
    private static String decryptSite3(int id, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Uses slot 5; its string is the message for a missing first class.
     */
    private static String decryptSite4(int id, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Uses slot 6; its string is the message for a missing second class.
     */
    private static String decryptSite5(int id, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Uses slot 7; its string is the method name passed to findMethodByName.
     */
    private static String decryptSite6(int id, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Uses slot 8; its string is the message thrown when channelGetter is null.
     */
    private static String decryptSite7(int id, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(8, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Uses slot 9; its string is the message thrown when channelField is null.
     */
    private static String decryptSite8(int id, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(9, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Uses slot 10, the last index of the 11-slot array; it is the only decryptSite method called
     * after class initialization, from getChannel's error path.
     */
    private static String decryptSite9(int id, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(10, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    // Lazily links and caches one call site, handle or linkage error per slot.
    private final static class CallSiteCell {
        /**
         * Size 11 covers slots 0 to 10: slot 1 for the bootstrap handle and the rest for the ten
         * decryptSite methods.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<CallSiteCell>(11);
        /**
         * Holds a CallSite or a MethodHandle depending on the slot; it is null whenever error is
         * set.
         */
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only installs the new cell if the slot is still empty, so when threads
         * race, all of them get back the same first-stored cell.
         */
        static CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is rethrown on every access, so a slot that failed to link never
         * succeeds later.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are (lookup, name, type), so arguments[2] is the MethodType the site must
         * expose; a non-CallSite result or a different target type is rejected.
         */
        static Object link(MethodHandle bootstrapMethod, Object... arguments) {
            try {
                Object value = bootstrapMethod.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Rejects a bootstrap handle with fewer than two parameters or without a Lookup first,
         * then passes the bootstrap result through an identity handle for the class in
         * arguments[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrapMethod, Object... arguments) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrapMethod.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError already present as the cause is returned directly. Otherwise the checks
         * run in order and a later match replaces the earlier choice, falling back to
         * IncompatibleClassChangeError, and the cause is set to the exception's own cause, or to
         * the exception itself if it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same erasure trick as sneakyThrow: the Throwable is rethrown unchanged and the method
         * never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
