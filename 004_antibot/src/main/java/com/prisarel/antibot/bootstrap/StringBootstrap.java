/*
 * Gives callers the Netty Channel behind a Velocity Player. It calls a no-argument reflective
 * Method on the player and reads a Channel-typed field from the object that call returns. The
 * class names, method name and error messages it needs come from a table of Base64 text. Each
 * entry is DES-decrypted on first request and cached by index. Every request goes through a small
 * accessor that builds, once, a MutableCallSite targeting the decrypting method and stores it in a
 * shared atomic cell array. The static initializer must finish before getChannel can be used, and
 * a null lookup there throws, which fails class initialization.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.StringDecryptorF;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderQ;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecryptorP;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoder9;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecryptorB;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.CipherStringDecoderC;
import com.prisarel.antibot.StringDecoderI2;
import com.prisarel.antibot.DescriptorDecryptor;
import com.prisarel.antibot.ReflectionUtils;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.ReflectHelper;
import com.prisarel.antibot.CipherStringDecoderE;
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
 * Holds only static state, all set in the static block; a lookup failure there surfaces as
 * ExceptionInInitializerError on first use and NoClassDefFoundError on every later use.
 */
public class StringBootstrap {
    private static long packedInt83;
    private static int decodedNames;
    private static long packedInt54;
    private static int packedInt25;
    private static int packedInt102;
    private static long packedInt99;
    private static int packedInt88;
    private static int packedLong33;
    private static long packedLong40;
    private static int packedLong29;
    private static int packedLong43;
    /**
     * A reflective Method, not a MethodHandle, invoked on the player in getChannel to reach the
     * connection object; assigned exactly once by the static block.
     */
    private static final Method methodHandle;
    /**
     * Reversing the bits of 0 gives 0, so getChannel passes an empty argument array.
     */
    private static int zero = Integer.reverse(0);
    /**
     * Both shifts of 0 give 0, and ANDing with ~0 keeps it 0; in getChannel, mask & allOnes is
     * therefore 0 & -1 = 0, the index of the failure message.
     */
    private static int mask = (0 >>> 16 | 0 << ~16 + 1) & ~0;
    private static int packedInt08;
    private static long packedLong64;
    private static long packedLong97;
    private static int packedInt110;
    private static int packedLong58;
    /**
     * Per-index cache filled by a(); a null slot means that entry has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static long packedLong70;
    private static int packedInt31;
    private static long packedLong67;
    /**
     * Base64 ciphertext filled by initStrings; a() decodes and decrypts a slot the first time that
     * index is requested.
     */
    private static String[] encryptedStrings;
    /**
     * The Channel-typed field read from the connection object; assigned exactly once by the static
     * block.
     */
    private static final Field connectionField;
    private static int packedInt67;
    private static long packedInt65;
    /**
     * Reversing all 32 set bits of -1 leaves -1.
     */
    private static int allOnes = Integer.reverse(-1);
    private static long packedInt22;
    private static int packedInt35;
    private static int packedInt26;
    private static long packedLong50;
    private static long packedLong44;
    private static int packedInt94;
    private static long packedInt139;
    /**
     * Written by initStrings and XORed there with a fixed constant to build that method's DES key.
     */
    private static long cipherKey;
    private static int packedLong73;
    private static long packedLong90;
    private static long packedInt135;
    static {
        // The int fields below come out as the small table indices passed to the accessors, traced
        // where each is used; the long fields combine into keys for a().
        packedLong64 = Long.reverse(8768739886825467615L);
        packedInt31 = Integer.reverse(1342177280);
        packedLong73 = 655360 >>> 208 | 655360 << ~208 + 1;
        packedInt25 = 64 >>> 134 | 64 << -134;
        packedLong43 = Integer.reverse(-1);
        packedLong97 = Long.reverse(8768739886825467615L);
        packedInt35 = (1073741824 >>> 189 | 1073741824 << -189) & ~0;
        packedLong90 = Long.reverse(-2616359971167146273L);
        packedInt139 = Long.reverse(-6773413839565225984L);
        decodedNames = 0 >>> 154 | 0 << -154;
        packedLong29 = (393216 >>> 81 | 393216 << -81) & ~0;
        packedInt65 = Long.reverse(-2616359971167146273L);
        packedInt83 = Long.reverse(-6773413839565225984L);
        packedInt102 = 0 >>> 28 | 0 << ~28 + 1;
        packedLong58 = Integer.reverse(536870912);
        packedLong70 = Long.reverse(-2616359971167146273L);
        packedInt54 = Long.reverse(-6773413839565225984L);
        packedLong33 = 20480 >>> 12 | 20480 << -12;
        packedLong67 = Long.reverse(8768739886825467615L);
        packedInt67 = 201326592 >>> 57 | 201326592 << ~57 + 1;
        packedLong44 = Long.reverse(8768739886825467615L);
        packedInt94 = (917504 >>> 113 | 917504 << -113) & ~0;
        packedInt22 = Long.reverse(-2616359971167146273L);
        packedInt135 = Long.reverse(-6773413839565225984L);
        packedInt88 = 0 >>> 19 | 0 << -19;
        packedInt26 = Integer.reverse(268435456);
        packedLong40 = Long.reverse(-2616359971167146273L);
        packedLong50 = Long.reverse(-6773413839565225984L);
        packedInt08 = Integer.reverse(0);
        packedInt110 = Integer.reverse(-1879048192);
        packedInt99 = Long.reverse(8768739886825467615L);
        // 1342177280 is 0x50000000, with bits 30 and 28 set; reversing moves them to bits 1 and 3,
        // giving 2 + 8 = 10 cache slots.
        decryptedStrings = new String[packedInt31];
        // 655360 is 10·2^16, and both shifts work mod 32, so this is a right rotation by 208 mod
        // 32 = 16, giving 10. Both tables therefore cover indices 0 to 9.
        encryptedStrings = new String[packedLong73];
        // Must follow the two allocations, since it writes into encryptedStrings, and must precede
        // every accessor call, since a() reads that table.
        StringBootstrap.initStrings();
        // 64 rotated right by 134 mod 32 = 6 is 1, and 1 & -1 stays 1. The returned text is
        // discarded; the call leaves entry 1 decrypted and cached.
        callSite0(packedInt25 & packedLong43, packedLong97);
        // packedInt35 is 2^30 rotated right by 189 mod 32 = 29, giving 2, so entry 2 supplies the
        // first class name; decodedNames is 0, so the second argument is an empty String array.
        Class firstClass = ReflectionUtils.findClass(callSite1(packedInt35, packedLong90 ^ packedInt139), new String[decodedNames]);
        // 393216 is 6·2^16; rotating right by 81 mod 32 = 17 gives 3, so entry 3 supplies the
        // second class name.
        Class secondClass = ReflectionUtils.findClass(callSite2(packedLong29, packedInt65 ^ packedInt83), new String[packedInt102]);
        // Reversing 2^29 moves its single bit to bit 2, giving index 4; the result is discarded
        // and entry 4 stays cached.
        callSite3(packedLong58, packedLong70 ^ packedInt54);
        if (firstClass == null) {
            // 20480 is 5·2^12, rotated right by 12, so entry 5 becomes the message.
            throw new IllegalArgumentException(callSite4(packedLong33, packedLong67));
        }
        if (secondClass == null) {
            // 201326592 is 3·2^26, rotated right by 57 mod 32 = 25, so entry 6 becomes the
            // message.
            throw new IllegalArgumentException(callSite5(packedInt67, packedLong44));
        }
        // 917504 is 7·2^17, rotated right by 113 mod 32 = 17, so entry 7 names the method;
        // packedInt88 is 0, giving an empty Class array.
        methodHandle = ReflectHelper.findMethod(firstClass, callSite6(packedInt94, packedInt22 ^ packedInt135), new Class[packedInt88]);
        if (methodHandle == null) {
            // Reversing 2^28 gives 2^3 = 8, so entry 8 becomes the message.
            throw new IllegalArgumentException(callSite7(packedInt26, packedLong40 ^ packedLong50));
        }
        // Searches the second class for a field of type Channel, passing index argument 0.
        connectionField = ReflectHelper.findFieldByTypeAndIndex(secondClass, Channel.class, packedInt08);
        if (connectionField == null) {
            // -1879048192 is 0x90000000, with bits 31 and 28 set; reversing gives bits 0 and 3, so
            // index 9.
            throw new IllegalArgumentException(callSite8(packedInt110, packedInt99));
        }
    }

    /**
     * Fills encryptedStrings and sets cipherKey; any Throwable, checked or not, leaves unchanged
     * through rethrow and aborts class initialization.
     */
    private static void initStrings() {
        try {
            StringBootstrap.cipherKey = -326545848415875621L;
            // Produces the 64-bit value split into the 8 DES key bytes below.
            long key = StringBootstrap.cipherKey ^ 0x27524d7ba96e98deL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are taken big-endian: for 0x0102030405060708, byte i is (key << 8i) >>>
            // 56, giving 01, 02, ..., 08.
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an 8-byte IV matching the DES block size.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int bound = 1;
            for (int i = 0; i < bound; ++i) {
                switch (i) {
                    case 0: {
                        // Case 0 fills all ten slots, 0 through 9, that the accessors later read.
                        encryptedStrings[0] = StringDecryptorF.decrypt("", (byte)94, 69);
                        encryptedStrings[1] = ErrorMessageDecoder.decode("", (byte)94, 68);
                        encryptedStrings[2] = StringDecoderD2.decode("", (byte)94, 68);
                        encryptedStrings[3] = StringDecoderF.decipher("", (byte)94, 67);
                        encryptedStrings[4] = StringDecoderK.unscramble("", (byte)94, 70);
                        encryptedStrings[5] = StringDecoderQ.unscramble("", (byte)94, 70);
                        encryptedStrings[6] = StringDecoderQ.unmask("", (byte)94, 66);
                        encryptedStrings[7] = StringDecryptorB.unmask("", (byte)94, 66);
                        encryptedStrings[8] = StringDecoderA.decode("", (byte)94, 68);
                        encryptedStrings[9] = StringDecoderI2.decrypt("", (byte)94, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = CipherStringDecoderC.decrypt("", (byte)94, 69);
                        encryptedStrings[1] = StringDecryptorB.reveal("", (byte)94, 65);
                        encryptedStrings[2] = StringDecoderI.decipher("", (byte)94, 67);
                        encryptedStrings[3] = ErrorMessages.unmask("", (byte)94, 66);
                        encryptedStrings[4] = StringDecoderC3.decrypt("", (byte)94, 69);
                        encryptedStrings[5] = StringDecoderE.unmask("", (byte)94, 66);
                        encryptedStrings[6] = StringDecoderC2.decrypt("", (byte)94, 69);
                        encryptedStrings[7] = ErrorMessageDecoder.decode("", (byte)94, 68);
                        encryptedStrings[8] = StringDecoderD.reveal("", (byte)94, 65);
                        encryptedStrings[9] = DescriptorDecoder.unmask("", (byte)94, 66);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = DescriptorDecryptor.decipher("", (byte)94, 67);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecryptorP.reveal("", (byte)94, 65);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable undeclared) {
            // rethrow never returns; the throw here only tells the compiler that this path ends.
            throw StringBootstrap.rethrow(undeclared);
        }
    }

    /**
     * Fails with NullPointerException if the player is null; a reflective failure becomes a
     * RuntimeException carrying the cached message at index 0.
     */
    public static Channel getChannel(Player player) {
        try {
            // Method.invoke wraps an exception from the target in InvocationTargetException, which
            // the catch below handles as a ReflectiveOperationException.
            Object connection = methodHandle.invoke(player, new Object[zero]);
            // The cast cannot fail if connectionField really has type Channel, as the static
            // block's lookup requested.
            return (Channel)connectionField.get(connection);
        }
        catch (ReflectiveOperationException e) {
            throw new RuntimeException(callSite9(mask & allOnes, packedLong64), e);
        }
    }

    /**
     * Its signature (Lookup, String, MethodType) returning Object matches bootstrapType. It
     * returns a call site whose target is the decrypting method, adapted to the requested type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The decrypting method's type is read from a decrypted descriptor string. asType then
            // converts it to the caller's requested type, and a mismatch throws
            // WrongMethodTypeException, which the catch below wraps.
            return new MutableCallSite(lookup.findStatic(StringBootstrap.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder9.decipher("", (byte)48, 67), StringBootstrap.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            // The message is built from decoded text, the requested name and the requested type,
            // and keeps the original exception as its cause.
            throw new RuntimeException(CipherStringDecoderE.decode("", (byte)48, 68) + name + CipherStringDecoderC.decrypt("", (byte)48, 69) + type.toString(), e);
        }
    }

    // Resolved by name ("a") from bootstrapCallSite, so the name must stay.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key only matters on the first request for an index; once the slot is cached, later
        // calls return it whatever key they pass.
        long decodeKey = ((long)69 ^ key) ^ 0x27524d7ba96e98deL;
        // This check is not synchronized, so two threads may both decrypt the same index; each
        // writes a String to the slot.
        if (decryptedStrings[index] == null) {
            Cipher cipher = null;
            SecretKeyFactory keyFactory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // A failure to obtain the cipher or key factory is reported only through this
                // decoded message.
                throw new RuntimeException(StringDecoderB.decipher("", (byte)59, 67));
            }
            // Same big-endian byte split as in initStrings, applied to decodeKey.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(decodeKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(decodeKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it, and reads the plaintext as UTF-8.
            // A bad key or a bad ciphertext surfaces as BadPaddingException or
            // IllegalBlockSizeException.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Because of erasure, the cast to T does nothing at run time, so any Throwable leaves
     * undeclared. The return type lets callers write "throw rethrow(x)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable arg) throws T {
        throw (T) arg;
    }

    /**
     * Accessor for cell 0. Each callSiteN follows the same pattern with its own cell: cells 0 and
     * 2 to 10 hold call sites, and cell 1 holds the bootstrap handle.
     */
    private static String callSite0(int index, long key) {
        CallSiteCache holder = (CallSiteCache)CallSiteCache.cells.get(0);
        if (holder == null)
            try {
                // On the first call the site is linked with an empty name and the (int, long) to
                // String type; a LinkageError is cached in the cell and rethrown on every later
                // call.
                holder = CallSiteCache.keep(0, CallSiteCache.createCallSite(StringBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", StringBootstrap.decryptType()), null);
            } catch (LinkageError error) {
                holder = CallSiteCache.keep(0, null, error);
            }
        try {
            // invokeExact needs the exact type (int, long) to String, so the String cast is
            // required; createCallSite already checked that the target has this type.
            return (String)((CallSite)holder.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            // Rethrows whatever the target threw, unchanged and unwrapped.
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cached in cell 1 and shared by every accessor. A reflective failure is turned into the
     * matching LinkageError by failure() and cached like any other LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache holder = (CallSiteCache)CallSiteCache.cells.get(1);
        if (holder == null)
            try {
                holder = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(StringBootstrap.class, "", StringBootstrap.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                holder = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                holder = CallSiteCache.keep(1, null, error);
            }
        return (MethodHandle)holder.get();
    }

    /**
     * Builds (Lookup, String, MethodType) to Object, the standard invokedynamic bootstrap shape.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Builds (int, long) to String, the signature of a() and of every accessor.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as callSite0, on cell 2; the static block uses it for entry 2.
     */
    private static String callSite1(int index, long key) {
        CallSiteCache holder = (CallSiteCache)CallSiteCache.cells.get(2);
        if (holder == null)
            try {
                holder = CallSiteCache.keep(2, CallSiteCache.createCallSite(StringBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", StringBootstrap.decryptType()), null);
            } catch (LinkageError error) {
                holder = CallSiteCache.keep(2, null, error);
            }
        try {
            return (String)((CallSite)holder.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 3, serving entry 3.
     */
    private static String callSite2(int index, long key) {
        CallSiteCache holder = (CallSiteCache)CallSiteCache.cells.get(3);
        if (holder == null)
            try {
                holder = CallSiteCache.keep(3, CallSiteCache.createCallSite(StringBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", StringBootstrap.decryptType()), null);
            } catch (LinkageError error) {
                holder = CallSiteCache.keep(3, null, error);
            }
        try {
            return (String)((CallSite)holder.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 4, serving entry 4.
     */
    private static String callSite3(int index, long key) {
        CallSiteCache holder = (CallSiteCache)CallSiteCache.cells.get(4);
        if (holder == null)
            try {
                holder = CallSiteCache.keep(4, CallSiteCache.createCallSite(StringBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", StringBootstrap.decryptType()), null);
            } catch (LinkageError error) {
                holder = CallSiteCache.keep(4, null, error);
            }
        try {
            return (String)((CallSite)holder.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 5, serving entry 5.
     */
    private static String callSite4(int index, long key) {
        CallSiteCache holder = (CallSiteCache)CallSiteCache.cells.get(5);
        if (holder == null)
            try {
                holder = CallSiteCache.keep(5, CallSiteCache.createCallSite(StringBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", StringBootstrap.decryptType()), null);
            } catch (LinkageError error) {
                holder = CallSiteCache.keep(5, null, error);
            }
        try {
            return (String)((CallSite)holder.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 6, serving entry 6.
     */
    private static String callSite5(int index, long key) {
        CallSiteCache holder = (CallSiteCache)CallSiteCache.cells.get(6);
        if (holder == null)
            try {
                holder = CallSiteCache.keep(6, CallSiteCache.createCallSite(StringBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", StringBootstrap.decryptType()), null);
            } catch (LinkageError error) {
                holder = CallSiteCache.keep(6, null, error);
            }
        try {
            return (String)((CallSite)holder.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 7, serving entry 7.
     */
    private static String callSite6(int index, long key) {
        CallSiteCache holder = (CallSiteCache)CallSiteCache.cells.get(7);
        if (holder == null)
            try {
                holder = CallSiteCache.keep(7, CallSiteCache.createCallSite(StringBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", StringBootstrap.decryptType()), null);
            } catch (LinkageError error) {
                holder = CallSiteCache.keep(7, null, error);
            }
        try {
            return (String)((CallSite)holder.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 8, serving entry 8.
     */
    private static String callSite7(int index, long key) {
        CallSiteCache holder = (CallSiteCache)CallSiteCache.cells.get(8);
        if (holder == null)
            try {
                holder = CallSiteCache.keep(8, CallSiteCache.createCallSite(StringBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", StringBootstrap.decryptType()), null);
            } catch (LinkageError error) {
                holder = CallSiteCache.keep(8, null, error);
            }
        try {
            return (String)((CallSite)holder.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 9, serving entry 9.
     */
    private static String callSite8(int index, long key) {
        CallSiteCache holder = (CallSiteCache)CallSiteCache.cells.get(9);
        if (holder == null)
            try {
                holder = CallSiteCache.keep(9, CallSiteCache.createCallSite(StringBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", StringBootstrap.decryptType()), null);
            } catch (LinkageError error) {
                holder = CallSiteCache.keep(9, null, error);
            }
        try {
            return (String)((CallSite)holder.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 10; getChannel uses it for entry 0.
     */
    private static String callSite9(int index, long key) {
        CallSiteCache holder = (CallSiteCache)CallSiteCache.cells.get(10);
        if (holder == null)
            try {
                holder = CallSiteCache.keep(10, CallSiteCache.createCallSite(StringBootstrap.bootstrapHandle(), MethodHandles.lookup(), "", StringBootstrap.decryptType()), null);
            } catch (LinkageError error) {
                holder = CallSiteCache.keep(10, null, error);
            }
        try {
            return (String)((CallSite)holder.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * An immutable pair holding either a linked value or the LinkageError from a failed attempt.
     * Once a cell is set it is never replaced, so the outcome of the first linkage is permanent.
     */
    private static final class CallSiteCache {
        /**
         * Eleven cells: ten accessors plus the shared bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(11);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first writer win. Every caller then reads the cell
         * back, so if two threads race on cell 3, both use the winner's holder.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return (CallSiteCache)cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every call rather than retried.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Applies the checks the JVM makes when linking an invokedynamic instruction. The result
         * must be a CallSite whose target type equals arguments[2], the requested MethodType.
         */
        static Object createCallSite(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters. It then passes the result through the identity handle of arguments[2],
         * treated as a Class, so the value is converted to that type.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already wrapped as the cause is returned as is.
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError)cause.getCause();
            // Defaults to IncompatibleClassChangeError, then narrows by type. For example, a
            // NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
            // message whose cause is that exception.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException)
                error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException)
                error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException)
                error = new NoSuchFieldError(cause.getMessage());
            // Chains the underlying cause when there is one, and otherwise the reflective
            // exception itself.
            error.initCause(cause.getCause() != null ? cause.getCause() : cause);
            return error;
        }

        /**
         * Same erasure-based rethrow as StringBootstrap.rethrow, so checked throwables from
         * invokeExact leave the accessors undeclared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
