/*
 * Resolves the Netty Channel behind a Velocity Player by reflection: one method is called on the
 * player and one Channel-typed field is read from what it returns. Both members are found once
 * during class initialization, using class and member names produced at run time by the
 * decryptSite methods. Those methods reach their target through call sites that are linked lazily,
 * looked up by bootstrapCallSite and kept in CallSiteLinkage. The first static block must run
 * before the second, since it fills the encrypted string table those names come from. If any
 * class, method or field cannot be found, class initialization fails with an
 * IllegalArgumentException, so getChannel can only run once both members are set.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringTableG;
import com.prisarel.antibot.StringDecoder08;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder02;
import com.prisarel.antibot.DescriptorStrings;
import com.prisarel.antibot.MessageStrings;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.ReflectionChecks;
import com.prisarel.antibot.MethodDescriptorDecoder;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoder07;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.Reflections;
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

public class PlayerChannelResolver {

    /**
     * Found once by the second static block. getChannel calls it on each Player and uses its
     * result as the object whose channelField is read.
     */
    private static final Method playerChannelMethod;
    /**
     * A field of type Channel on the second class found by name. It is read reflectively from the
     * object that playerChannelMethod returns.
     */
    private static final Field channelField;

    /**
     * Long key inputs, set by Long.reverse in the first static block rather than at declaration.
     * Callers pass them, alone or XORed in pairs, as the key argument of the decryptSite methods.
     */
    private static long keySeedF;
    private static long keySeedB;
    private static long messageKeyA;
    private static long keySeedD;
    private static long messageKeyC;
    private static long keySeedC;
    private static long fieldKeyA;
    private static long messageKeyB;
    private static long keySeedE;
    private static long keySeedG;
    private static long keyPartE;
    private static long keyPartD;
    private static long keyPartG;
    private static long keyPartB;
    private static long keyPartC;
    private static long keyPartF;
    /**
     * Int indexes and lengths computed with Integer.reverse or with paired shifts. Java masks an
     * int shift count to its low five bits, so an expression like 0 >>> 138 | 0 << -138 is a
     * rotation and, for 0, gives 0. Several are ANDed together at the call sites to form an index.
     * Declaration order matters: the counts that size the arrays below are assigned before those
     * arrays are created.
     */
    private static int lookupIndexB = Integer.reverse(0x80000000);
    private static int lookupIndexA = Integer.reverse(-1);
    private static int keyArrayLengthB = 0 >>> 138 | 0 << -138;
    private static int siteIndexE = (-1 >>> 237 | -1 << -237) & ~0;
    private static int emptyArgumentCount = Integer.reverse(0);
    private static int errorIndexB = (294912 >>> 239 | 294912 << -239) & ~0;
    private static int stringCount = 335544320 >>> 185 | 335544320 << -185;
    private static int keyArrayLength = Integer.reverse(0);
    private static int encryptedCount = Integer.reverse(1342177280);
    private static int siteIndexD = Integer.reverse(0x40000000);
    private static int siteIndexB = Integer.reverse(-536870912);
    private static int siteIndexA = Integer.reverse(-1073741824);
    private static int siteIndexC = Integer.reverse(0x60000000);
    private static int stringSiteIndex = 131072 >>> 175 | 131072 << -175;
    private static int emptyObjectArrayLength = Integer.reverse(0);
    private static int nameIndexMaskA = (83886080 >>> 24 | 83886080 << -24) & ~0;
    private static int nameIndexMaskB = Integer.reverse(-1);
    private static int fieldIndex = 0 >>> 57 | 0 << -57;
    private static int classArrayLength = Integer.reverse(0);
    private static int errorIndexA = (8 >>> 32 | 8 << -32) & ~0;

    /**
     * Cache of decoded strings, one slot per index. A null slot means not yet decoded, and a()
     * fills it on first use.
     */
    private static String[] decryptedStrings = new String[stringCount];
    /**
     * Base64 ciphertexts filled by initEncryptedStrings. a() reads the slot with the same index it
     * caches into.
     */
    private static String[] encryptedStrings = new String[encryptedCount];

    static {
        // These assignments run after all static field initializers above, so the arrays already
        // exist. They must finish before initEncryptedStrings and decryptSite0, which rely on the
        // key fields.
        keySeedF = Long.reverse(1002135904631124284L);
        keySeedB = Long.reverse(1002135904631124284L);
        messageKeyA = Long.reverse(8358680908399640576L);
        keySeedD = Long.reverse(8784356060727341372L);
        messageKeyC = Long.reverse(8784356060727341372L);
        keySeedC = Long.reverse(1002135904631124284L);
        fieldKeyA = Long.reverse(1002135904631124284L);
        messageKeyB = Long.reverse(8358680908399640576L);
        keySeedE = Long.reverse(1002135904631124284L);
        keyPartE = Long.reverse(8784356060727341372L);
        keyPartD = Long.reverse(8358680908399640576L);
        keyPartG = Long.reverse(8784356060727341372L);
        keyPartB = Long.reverse(8358680908399640576L);
        keyPartC = Long.reverse(8358680908399640576L);
        keyPartF = Long.reverse(8784356060727341372L);
        // Fills the ciphertext table. Every later decryptSite call depends on it, so it must come
        // before the call below and before the second static block.
        initEncryptedStrings();
        // Links call site 0 and triggers one call through it. The returned string is not kept
        // here.
        decryptSite0(lookupIndexB & lookupIndexA, keySeedF);
    }

    static {
        // A null from findClass is tolerated at this point and only checked after decryptSite3 has
        // run. Integer.reverse(0) and the rotated zero both give 0, so both lookups get an empty
        // String array.
        Class<?> playerClass = ReflectionChecks.findClass(decryptSite1(siteIndexD, keySeedD ^ messageKeyA), new String[keyArrayLengthB]);
        Class<?> channelClass = ReflectionChecks.findClass(decryptSite2(siteIndexA, keySeedB), new String[keyArrayLength]);
        // The result is discarded. This call only runs between the class lookups and their null
        // checks.
        decryptSite3(stringSiteIndex, fieldKeyA);
        // Each failure message comes from its own call site, so a missing class still links and
        // calls a site before the exception is thrown.
        if (playerClass == null) {
            throw new IllegalArgumentException(decryptSite4(nameIndexMaskA & nameIndexMaskB, keySeedE));
        }
        if (channelClass == null) {
            throw new IllegalArgumentException(decryptSite5(siteIndexC & siteIndexE, keySeedC));
        }

        // classArrayLength is 0, so findMethod gets an empty parameter-type array. This matches
        // the zero-length argument array that getChannel later passes to invoke.
        playerChannelMethod = Reflections.findMethod(playerClass, decryptSite6(siteIndexB, keyPartG ^ keyPartB), new Class[classArrayLength]);
        if (playerChannelMethod == null) {
            throw new IllegalArgumentException(decryptSite7(errorIndexA, keyPartF ^ keyPartC));
        }

        // fieldIndex is a rotation of 0 and so is 0. It is passed with Channel.class to
        // findFieldByIndex.
        channelField = Reflections.findFieldByIndex(channelClass, Channel.class, fieldIndex);
        if (channelField == null) {
            throw new IllegalArgumentException(decryptSite8(errorIndexB, keyPartE ^ keyPartD));
        }
    }

    /**
     * Returns the Channel stored in the connection object obtained from the player. Nothing is
     * cached, so each call performs one reflective invoke and one field read.
     */
    public static Channel getChannel(Player player) {
        try {
            // A checked failure from invoke or get, such as IllegalAccessException or
            // InvocationTargetException, is wrapped below. A ClassCastException from the cast is
            // not caught here and reaches the caller unchanged.
            Object connection = playerChannelMethod.invoke(player, new Object[emptyObjectArrayLength]);
            return (Channel) channelField.get(connection); // get the Channel from the player connection
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(decryptSite9(emptyArgumentCount, messageKeyC ^ messageKeyB), e);
        }
    }

    // decrypts and caches the string at the given index; linked by name from bootstrapCallSite
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants before use, so the same key argument always
        // gives the same DES key.
        long keyLong = key ^ 0x2eL ^ 0x3884215e6841dd51L;
        // Only a null slot is decoded. Once a slot is filled, later calls with that index return
        // the cached string and ignore the key entirely.
        if (decryptedStrings[index] == null) {
            Cipher decrypt;
            SecretKeyFactory keyFactory;
            try {
                // Any failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException, so callers never see a checked algorithm exception from this
                // step.
                decrypt = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder10.F("", (byte) 0x48, 70));
            }
            // Splits keyLong big-endian into 8 bytes. Byte 0 is the top 8 bits. For each later i,
            // shifting left by i*8 drops the higher bytes, and >>> 56 keeps the next one. For
            // keyLong 0x1122334455667788 the bytes are 11, 22, 33 and so on up to 88.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(keyLong << i * 8 >>> 56);
            }
            // DESKeySpec reads the first 8 bytes as the key. The IV is eight zero bytes, so the
            // output depends only on the key and the ciphertext.
            decrypt.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded first, then decrypted, then read as UTF-8. If
            // doFinal throws, the slot stays null, so a later call with the same index tries
            // again.
            decryptedStrings[index] = new String(decrypt.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // lazily links the string call site and invokes it
    private static String decryptSite0(int index, long key) {
        // Cell 0 belongs to this site alone. Once it holds either a linked CallSite or a stored
        // LinkageError, later calls skip linking.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored rather than thrown here, so linkage.get() below
                // rethrows the same error now and on every later call.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly (int, long) returning String.
            // That is why the result is cast to String and why stringSiteType describes the same
            // shape. Any mismatch throws WrongMethodTypeException.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            // pass rethrows the original throwable, checked or not, without wrapping, so the
            // caller sees the real cause.
            throw CallSiteLinkage.pass(throwable);
        }
    }


    /**
     * Builds a DES key from keySeedG and writes the Base64 ciphertexts into encryptedStrings. Any
     * failure leaves through rethrow unwrapped. During class initialization, a non-Error failure
     * then surfaces as ExceptionInInitializerError.
     */
    private static void initEncryptedStrings() {
        try {
            keySeedG = 4363931061125781406L;
            // Derived the same way as the key in a(), but without the extra 0x2e mask.
            long keyLong = keySeedG ^ 0x3884215e6841dd51L;
            Cipher decrypt = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte)(keyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte)(keyLong << i * 8 >>> 56);
            }
            decrypt.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

            // The loop index picks a switch case. The first case fills slots 0 through 9, and
            // these must line up with the indexes the decryptSite callers pass.
            int count = 1;
            for (int idx = 0; idx < count; idx++) {
                switch (idx) {
                    case 0:
                        encryptedStrings[0] = StringDecoder08.C("", (byte) 0x36, 67);
                        encryptedStrings[1] = StringDecoderD.B("", (byte) 0x36, 66);
                        encryptedStrings[2] = StringDecoderB.E("", (byte) 0x36, 69);
                        encryptedStrings[3] = StringDecoderF.D("", (byte) 0x36, 68);
                        encryptedStrings[4] = StringDecoderF.A("", (byte) 0x36, 65);
                        encryptedStrings[5] = StringDecoder02.E("", (byte) 0x36, 69);
                        encryptedStrings[6] = StringDecoder07.C("", (byte) 0x36, 67);
                        encryptedStrings[7] = MethodDescriptorDecoder.E("", (byte) 0x36, 69);
                        encryptedStrings[8] = StringDecoder06.A("", (byte) 0x36, 65);
                        encryptedStrings[9] = StringDecoderF.C("", (byte) 0x36, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = DescriptorStrings.F("", (byte) 0x36, 70);
                        encryptedStrings[1] = StringDecoder06.D("", (byte) 0x36, 68);
                        encryptedStrings[2] = StringDecoderA2.A("", (byte) 0x36, 65);
                        encryptedStrings[3] = MethodDescriptorDecoder.C("", (byte) 0x36, 67);
                        encryptedStrings[4] = StringDecoderA.A("", (byte) 0x36, 65);
                        encryptedStrings[5] = StringDecoderA2.B("", (byte) 0x36, 66);
                        encryptedStrings[6] = DescriptorStrings.E("", (byte) 0x36, 69);
                        encryptedStrings[7] = StringDecoder10.E("", (byte) 0x36, 69);
                        encryptedStrings[8] = StringDecoder07.B("", (byte) 0x36, 66);
                        encryptedStrings[9] = StringDecoderH.B("", (byte) 0x36, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringTableG.E("", (byte) 0x36, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = DescriptorDecoder.B("", (byte) 0x36, 66);
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow throws t as it is. Its return type only lets this line be written as a throw
            // statement, so the compiler sees that the method ends here.
            throw rethrow(t);
        }
    }

    /**
     * Throws any throwable without declaring it. The cast to T is erased at run time, and T is
     * inferred as an unchecked type at the call site, so checked exceptions pass through with no
     * throws clause.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Same linking pattern as decryptSite0, but on cell 2. Cell 1 is reserved for the bootstrap
     * handle, so the sites use cells 0 and 2 through 10.
     */
    private static String decryptSite1(int idx, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 3. Every site shares one bootstrap handle and one site type, so the sites differ
     * only in their cell and in the index and key passed.
     */
    private static String decryptSite2(int idx, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 4, reached once by the second static block.
     */
    private static String decryptSite3(int idx, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 5. It is only reached when the first class lookup returned null, to build that
     * exception's message.
     */
    private static String decryptSite4(int idx, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 6. It is only reached to build the message for the second class lookup's failure.
     */
    private static String decryptSite5(int idx, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 7. It supplies the method name given to findMethod.
     */
    private static String decryptSite6(int idx, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 8. It builds the message when no method was found.
     */
    private static String decryptSite7(int idx, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 9. It builds the message when no Channel field was found.
     */
    private static String decryptSite8(int idx, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 10, the last of the eleven. getChannel reaches it only when invoke or the field
     * read fails, so the first reflective failure also pays the cost of linking.
     */
    private static String decryptSite9(int idx, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Holds one link result per cell: either a value (a CallSite or the bootstrap MethodHandle) or
     * the LinkageError that stopped linking. Each caller here passes exactly one of the two.
     */
    private static final class CallSiteLinkage {

        /**
         * Eleven cells: 0 and 2 through 10 for the decryptSite methods, and 1 for bootstrapHandle.
         * An index of 11 or more throws IndexOutOfBoundsException.
         */
        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);

        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only stores when the cell is still null, and the cell is read back
         * afterwards. Threads racing to link the same cell therefore all use whichever result
         * landed first, even if their own attempt differed.
         */
        private static CallSiteLinkage keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new CallSiteLinkage(value, error));
            return cells.get(idx);
        }

        /**
         * A stored error is thrown again on every call, so a failed link is never retried.
         */
        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args is passed to the bootstrap as (lookup, name, type). The result must be a CallSite
         * whose target type equals args[2], the type requested. Errors pass through unchanged.
         * Other throwables, including the ClassCastException and WrongMethodTypeException thrown
         * here, are wrapped in BootstrapMethodError.
         */
        private static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object linked = bootstrap.invokeWithArguments(args);
                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) linked).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return linked;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Runs a bootstrap that yields a plain value rather than a call site. It requires at least
         * two parameters with Lookup first. It then passes the result through
         * MethodHandles.identity for the class in args[2], which converts it to that type or
         * throws. Non-Error failures become BootstrapMethodError.
         */
        private static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError. It returns the cause
         * itself if that already is a LinkageError. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, and
         * IncompatibleClassChangeError for anything else.
         */
        private static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the original's cause when there is one, otherwise the
            // original exception, so the real failure stays reachable.
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        /**
         * The same unchecked rethrow as rethrow. The call sites use it so that a Throwable from
         * invokeExact leaves without wrapping.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Looks up the bootstrap method once and caches it in cell 1. A reflective failure is
     * converted by failure, so that, as in the other cells, only a LinkageError is ever stored and
     * rethrown.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PlayerChannelResolver.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Lookup, String and MethodType returning Object: the same shape as bootstrapCallSite and the
     * argument order that site() passes.
     */
    private static MethodType bootstrapType() {
        Class<?>[] classes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classes);
    }

    /**
     * The (int, long) returning String shape that every decryptSite call site is linked and
     * invoked with. site() checks the linked target against it.
     */
    private static MethodType stringSiteType() {
        Class<?>[] classes = {int.class, long.class};
        return MethodType.methodType(String.class, classes);
    }

    /**
     * Finds a static method of this class by a fixed name and a descriptor read at run time. It
     * adapts the method with asType to the requested type and wraps it in a MutableCallSite. Any
     * exception, such as a descriptor that cannot be parsed or a type that asType cannot convert,
     * becomes a RuntimeException carrying the requested name and type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try
        {
            return new MutableCallSite(lookup.findStatic(PlayerChannelResolver.class,
                    new String(new byte[]{ 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageStrings.F("", (byte) 0x18, 70), PlayerChannelResolver.class.getClassLoader())
            ).asType(type));
        } catch(final Exception e){
            // This RuntimeException reaches site(), which wraps it in BootstrapMethodError. As a
            // LinkageError, it is then stored in the site's cell by the decryptSite caller and
            // rethrown on every later call.
            throw new RuntimeException(StringTableG.A("", (byte) 0x18, 65) + name + StringDecoder10.D("", (byte) 0x18, 68) + type.toString(), e);
        }
    }
}
