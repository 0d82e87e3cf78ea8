/*
 * Builds a chat packet by reflection and sends it to a Bukkit player. The constructor picks a
 * message-type class or plain byte, and the matching packet constructor, based on ServerVersion,
 * then keeps them in final fields. send wraps the text through StringDecoder2, fills the
 * constructor arguments in the same layout, and passes the packet to ClassResolver.sendPacket.
 * Every internal string comes from a linkedStringN helper, which links a call site once and then
 * calls it with an int slot and a long key. The static initializer must size and fill the string
 * tables before any constructor or send call, because the decrypting method reads them by index.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;

public class ReflectiveChatSender implements PlayerMessenger2 {
    private static long keyLongN;
    /**
     * Chosen once in the constructor; its parameter list decides which argument layout send must
     * build.
     */
    private final Constructor<?> packetConstructor;
    /**
     * Both UUID halves are zero; this value is passed only when uuidEnabled is true.
     */
    private final UUID senderId = new UUID(0L, 0L);
    private static int messageSlot;
    private static String[] encryptedTexts;
    private static int slotF;
    private static int paramCountUuid;
    private static int argCountWithUuid;
    private static int keyIntW;
    private static int classErrorMask;
    private static int byteValue;
    private static long keyLongL;
    private static int enumMinLength;
    /**
     * Length of the name array built for the message-type lookup; it must exceed both zeroIndex
     * and slotF.
     */
    private static int stringCount = Integer.reverse(1073741824);
    private static int uuidClassSlot;
    private static int textSlot;
    private static int paramCountV;
    private static int hashKeyA;
    private static int lookupSlot;
    private static int nameSlot;
    private static long keyLongO;
    private static int hashKeyB;
    private static long secretKeyLong;
    private static int maskValue;
    private static int textArraySize;
    private static int ownerSlot;
    private static int sendErrorSlot;
    /**
     * Set from ServerVersion in the constructor; send branches on it so that the argument count
     * matches packetConstructor.
     */
    private final boolean uuidEnabled;
    private static int zeroIndex = (0 >>> 185 | 0 << ~185 + 1) & ~0;
    private static int classSlotZ;
    /**
     * Holds either an enum constant or a boxed byte, matching the second parameter type passed to
     * getConstructor.
     */
    private final Object enumValue;
    private static long keyLongC;
    private static long keyLongP;
    private static int sendArgSlot;
    private static long sendErrorKey;
    private static long keyLongD;
    private static int keyIntS;
    private static int byteValue0;
    private static long keyLongM0;
    private static int uuidSlot;
    /**
     * Same length as encryptedTexts; a slot stays null until a(...) first decrypts that index.
     */
    private static String[] decryptedTexts;
    private static int decryptedCount;
    private static int encryptedCount;
    private static int stringKeyB;
    private static int uuidSlotSend;
    private static int enumMinLength0;
    private static int byteValue1;
    private static int classSlot0;
    private static int textSlot0;
    private static long keyLongE0;
    private static long keyLongF0;
    private static int enumIndex0;
    private static int classRef0;
    private static long keyLongG0;
    private static int classRef1;
    private static int playerSlot;
    private static long keyLongH0;
    private static int classRef2;
    private static int classRef3;
    private static long keyLongI0;
    private static long keyLongK0;
    private static int paramCountPlain;
    private static long keyLongJ0;
    private static int keyIntK0;

    static {
        // Every slot, count and key field is assigned before the tables are allocated at the end,
        // and the tables must exist before loadEncryptedTexts runs, so this order cannot be
        // shuffled.
        classRef0 = 0 >>> 124 | 0 << -124;
        keyLongE0 = Long.reverse(-1917464832960650821L);
        keyLongH0 = Long.reverse(7493989779944505344L);
        slotF = Integer.reverse(Integer.MIN_VALUE);
        classRef1 = 134217728 >>> 251 | 134217728 << ~251 + 1;
        maskValue = (-1 >>> 177 | -1 << ~177 + 1) & ~0;
        keyLongM0 = Long.reverse(-8258533108298309189L);
        classRef2 = Integer.reverse(1073741824);
        hashKeyA = (-1 >>> 115 | -1 << ~115 + 1) & ~0;
        keyLongG0 = Long.reverse(-8258533108298309189L);
        byteValue0 = (64 >>> 197 | 64 << ~197 + 1) & ~0;
        textArraySize = (33554432 >>> 152 | 33554432 << ~152 + 1) & ~0;
        nameSlot = (0 >>> 220 | 0 << -220) & ~0;
        enumMinLength = Integer.reverse(-1073741824);
        keyLongL = Long.reverse(-8258533108298309189L);
        lookupSlot = Integer.reverse(Integer.MIN_VALUE);
        keyIntS = (2048 >>> 73 | 2048 << ~73 + 1) & ~0;
        keyLongK0 = Long.reverse(-1917464832960650821L);
        keyLongF0 = Long.reverse(7493989779944505344L);
        keyIntW = Integer.reverse(-1610612736);
        classErrorMask = Integer.reverse(-1);
        keyLongN = Long.reverse(-8258533108298309189L);
        paramCountV = Integer.reverse(-1073741824);
        classSlotZ = 0 >>> 177 | 0 << ~177 + 1;
        textSlot = Integer.reverse(Integer.MIN_VALUE);
        uuidClassSlot = 32 >>> 132 | 32 << ~132 + 1;
        argCountWithUuid = (1024 >>> 137 | 1024 << ~137 + 1) & ~0;
        classSlot0 = 0 >>> 140 | 0 << ~140 + 1;
        textSlot0 = 134217728 >>> 251 | 134217728 << ~251 + 1;
        hashKeyB = 1610612736 >>> 156 | 1610612736 << -156;
        keyLongO = Long.reverse(-1917464832960650821L);
        keyLongI0 = Long.reverse(7493989779944505344L);
        keyIntK0 = Integer.reverse(-536870912);
        keyLongD = Long.reverse(-8258533108298309189L);
        paramCountUuid = Integer.reverse(-1073741824);
        uuidSlotSend = (0 >>> 176 | 0 << -176) & ~0;
        playerSlot = (65536 >>> 144 | 65536 << ~144 + 1) & ~0;
        uuidSlot = (524288 >>> 178 | 524288 << -178) & ~0;
        paramCountPlain = 268435456 >>> 187 | 268435456 << -187;
        messageSlot = Integer.reverse(0);
        ownerSlot = Integer.reverse(Integer.MIN_VALUE);
        sendErrorSlot = (512 >>> 198 | 512 << ~198 + 1) & ~0;
        keyLongP = Long.reverse(-1917464832960650821L);
        keyLongC = Long.reverse(7493989779944505344L);
        sendArgSlot = (2304 >>> 168 | 2304 << -168) & ~0;
        sendErrorKey = Long.reverse(-8258533108298309189L);
        classRef3 = 40 >>> 66 | 40 << ~66 + 1;
        stringKeyB = Integer.reverse(-1);
        keyLongJ0 = Long.reverse(-8258533108298309189L);
        enumIndex0 = (65536 >>> 143 | 65536 << -143) & ~0;
        enumMinLength0 = Integer.reverse(-1073741824);
        byteValue1 = 32 >>> 5 | 32 << ~5 + 1;
        byteValue = (0 >>> 229 | 0 << ~229 + 1) & ~0;
        decryptedCount = Integer.reverse(-805306368);
        encryptedCount = Integer.reverse(-805306368);
        // decryptedCount and encryptedCount come from the same expression, so any index that is
        // valid in one table is also valid in the other.
        decryptedTexts = new String[decryptedCount];
        encryptedTexts = new String[encryptedCount];
        // Must stay last: it writes into encryptedTexts, which is allocated on the line above.
        loadEncryptedTexts();
    }

    public ReflectiveChatSender() {
        try {
            // The version decides two separate things: enum constant versus byte for the message
            // type, and whether a sender UUID parameter exists.
            ServerVersion serverVersion = ServerVersion.current();
            Class enumClass;
            if (serverVersion.isNotOlderThan(ServerVersion.ENUM_MESSAGE_TYPE)) {
                String[] ss = new String[stringCount];
                ss[zeroIndex] = linkedString0(classRef0, keyLongE0 ^ keyLongH0);
                ss[slotF] = linkedString1(classRef1 & maskValue, keyLongM0);
                // findClass receives the whole array with two slots filled; a null result means no
                // class was found.
                enumClass = ClassResolver.findClass(ss);
                if (enumClass == null) {
                    throw new IllegalArgumentException(linkedString2(classRef2 & hashKeyA, keyLongG0));
                }
                // getEnumConstants returns null for a non-enum class, and Optional.of then throws
                // NullPointerException, which the catch below rethrows.
                Object[] results = enumClass.getEnumConstants();
                // The filter keeps the array when the low bit of byteValue1 is set (length at
                // least enumMinLength0) or of byteValue (shorter array); otherwise orElseThrow
                // raises IllegalStateException. Then values[enumIndex0] is chosen.
                this.enumValue = Optional.of(results)
                        .filter(values -> values.length >= enumMinLength0 ? (byteValue1 & 1) != 0 : (byteValue & 1) != 0)
                        .map(values -> values[enumIndex0])
                        .orElseThrow(() -> new IllegalStateException(linkedString3(classRef3 & stringKeyB, keyLongJ0)));
            } else {
                // Older servers take a primitive byte; getConstructor must then be asked for
                // byte.class, and the boxed Byte in enumValue is unboxed by newInstance.
                enumClass = byte.class;
                this.enumValue = (byte)byteValue0;
            }

            String[] ss = new String[textArraySize];
            ss[nameSlot] = linkedString4(enumMinLength, keyLongL);
            ss[lookupSlot] = linkedString5(keyIntS, keyLongK0 ^ keyLongF0);
            Class packetClass = ClassResolver.findClass(ss);
            if (packetClass == null) {
                throw new IllegalArgumentException(linkedString6(keyIntW & classErrorMask, keyLongN));
            }
            // Must be set before the branch below; the final field is read in both the constructor
            // and send.
            this.uuidEnabled = serverVersion.isNotOlderThan(ServerVersion.SENDER_UUID);

            if (this.uuidEnabled) {
                // getConstructor needs an exact match of public parameter types in slot order:
                // component class, message type, UUID; otherwise NoSuchMethodException reaches the
                // catch.
                Class[] cs = new Class[paramCountV];
                cs[classSlotZ] = StringDecoder2.componentClass;
                cs[textSlot] = enumClass;
                cs[uuidClassSlot] = UUID.class;
                this.packetConstructor = packetClass.getConstructor(cs);
            } else {
                Class[] cs = new Class[argCountWithUuid];
                cs[classSlot0] = StringDecoder2.componentClass;
                cs[textSlot0] = enumClass;
                this.packetConstructor = packetClass.getConstructor(cs);
            }

        } catch (Throwable thrown) {
            // rethrow always throws, so this throw only satisfies the compiler's
            // definite-assignment rules for the final fields; checked exceptions escape unwrapped.
            throw rethrow(thrown);
        }
    }

    @Override
    public void send(Player player, String text) {
        try {
            // The text is placed between two decrypted strings, and the joined string is turned by
            // StringDecoder2.invokeDecryptor into the component argument.
            Object tc = StringDecoder2.invokeDecryptor(linkedString7(hashKeyB, keyLongO ^ keyLongI0)
                    + text + linkedString8(keyIntK0, keyLongD));
            Object packet;
            // The slot fields here differ from those in the constructor, but the order must mirror
            // the parameter list chosen there: a mismatch makes newInstance throw
            // IllegalArgumentException.
            if (this.uuidEnabled) {
                Constructor constructor = this.packetConstructor;
                Object[] args = new Object[paramCountUuid];
                args[uuidSlotSend] = tc;
                args[playerSlot] = this.enumValue;
                args[uuidSlot] = this.senderId;
                packet = constructor.newInstance(args);
            } else {
                Constructor constructor = this.packetConstructor;
                Object[] args = new Object[paramCountPlain];
                args[messageSlot] = tc;
                args[ownerSlot] = this.enumValue;
                packet = constructor.newInstance(args);
            }

            Object packetCopy = packet;
            // Runtime failures inside sendPacket pass straight through; only the reflective
            // failures below get the player's name added.
            ClassResolver.sendPacket(player, packetCopy);
        } catch (ReflectiveOperationException e) {
            // Catches InstantiationException, IllegalAccessException and InvocationTargetException
            // from newInstance and wraps them, keeping the original as cause.
            throw new RuntimeException(linkedString9(sendErrorSlot, keyLongP ^ keyLongC) + player.getName() + linkedString10(sendArgSlot, sendErrorKey), e);
        }
    }

    // Fills the table of encrypted constants; only the first pass runs.
    private static void loadEncryptedTexts() {
        try {
            // The working key is this value XORed with the same mask that a(...) applies after
            // XORing its own key with 22.
            secretKeyLong = -2484359428668406105L;
            long key = secretKeyLong ^ 0x38dcd47c0479f441L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // The long is split big-endian into the eight DES key bytes: byte 0 is the top eight
            // bits.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int k = 1; k < 8; ++k) {
                // For k = 3, shifting left 24 then unsigned right 56 leaves bits 39..32, the
                // fourth byte from the top.
                keyBytes[k] = (byte)((int)(key << k * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;

            for(int pass = 0; pass < passes; ++pass) {
                switch(pass) {
                    case 0:
                        // Case 0 writes indices 0 through 10, so encryptedCount must be at least
                        // 11 or this throws ArrayIndexOutOfBoundsException.
                        encryptedTexts[0] = StringDecoderGamma.restore("", (byte) 32, 70);
                        encryptedTexts[1] = StringDecoderDelta.decrypt("", (byte) 32, 66);
                        encryptedTexts[2] = StringDecoderA.unmask("", (byte) 32, 69);
                        encryptedTexts[3] = StringDecoderEpsilon.unmask("", (byte) 32, 69);
                        encryptedTexts[4] = StringDecoderZeta.restore("", (byte) 32, 70);
                        encryptedTexts[5] = StringDecoderEta.decode("", (byte) 32, 65);
                        encryptedTexts[6] = StringDecoderTheta.unmask("", (byte) 32, 69);
                        encryptedTexts[7] = StringDecoderGamma.decode("", (byte) 32, 65);
                        encryptedTexts[8] = StringDecoderF.restore("", (byte) 32, 70);
                        encryptedTexts[9] = StringDecoderIota.reveal("", (byte) 32, 68);
                        encryptedTexts[10] = StringDecoderKappa.decrypt("", (byte) 32, 66);
                        break;
                    case 1:
                        encryptedTexts[0] = StringDecoderLambda.unmask("", (byte) 32, 69);
                        encryptedTexts[1] = StringDecoderDelta.restore("", (byte) 32, 70);
                        encryptedTexts[2] = ErrorMessageDecoder.decrypt("", (byte) 32, 66);
                        encryptedTexts[3] = StringDecoderEpsilon.reveal("", (byte) 32, 68);
                        encryptedTexts[4] = StringDecoderMu.restore("", (byte) 32, 70);
                        encryptedTexts[5] = StringDecoderNu.decode("", (byte) 32, 65);
                        encryptedTexts[6] = StringDecoderXi.reveal("", (byte) 32, 68);
                        encryptedTexts[7] = StringDecoderLambda.unmask("", (byte) 32, 69);
                        encryptedTexts[8] = StringDecoderLambda.decrypt("", (byte) 32, 66);
                        encryptedTexts[9] = StringDecoderOmicron.restore("", (byte) 32, 70);
                        encryptedTexts[10] = StringDecoderPi.unscramble("", (byte) 32, 67);
                        break;
                    case 2:
                        encryptedTexts[0] = StringDecoderRho.decrypt("", (byte) 32, 66);
                        break;
                    case 4:
                        encryptedTexts[0] = StringDecoderF.decode("", (byte) 32, 65);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            // From the static initializer, an Error propagates as is and any other throwable
            // becomes ExceptionInInitializerError, leaving the class unusable.
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the constant at the given index; the bootstrap finds this method by its name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each call site passes its own key, so different indices can use different DES keys.
        long mixedKey = key ^ 22L ^ 0x38dcd47c0479f441L;
        // The check and the store are not synchronized; concurrent first calls may both decrypt,
        // but they store the same deterministic result.
        if (decryptedTexts[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory discards the original exception and
                // throws with a decrypted message.
                throw new RuntimeException(StringDecoderA.unmask("",(byte) 32, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(mixedKey >>> 56));

            for(int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                keyBytes[byteIndex] = (byte)((int)(mixedKey << byteIndex * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // A wrong key usually ends in BadPaddingException. A null table entry makes the Base64
            // decoder throw NullPointerException.
            byte[] decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(encryptedTexts[index]));
            decryptedTexts[index] = new String(decryptedBytes, StandardCharsets.UTF_8);
        }

        return decryptedTexts[index];
    }

    /**
     * T is inferred as RuntimeException at the call site, and the erased cast throws the original
     * throwable unchanged, so checked exceptions need no declaration. The return type allows
     * callers to write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    // Binds each linked string call site to the decrypting method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The handle is adapted with asType to the type requested by the caller. The
            // descriptor string that locates the method comes from ErrorMessageDecoder.decrypt.
            return new MutableCallSite(lookup.findStatic(ReflectiveChatSender.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessageDecoder.decrypt("",(byte) 101, 66), ReflectiveChatSender.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message includes the requested name and type, and the original exception
            // is kept as cause.
            throw new RuntimeException(StringDecoderF.decode("",(byte) 101, 65) + name + StringDecoderB.restore("",(byte) 101, 70) + type.toString(), e);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so a failed link is
     * rethrown on every later use instead of being retried.
     */
    private static final class Linkage {
        /**
         * Twelve cells: cell 1 caches the bootstrap handle, and cells 0 and 2 through 11 cache the
         * call sites of linkedString0 through linkedString10.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(12);
        final Object value;
        final LinkageError error;

        Linkage(Object linkedValue, LinkageError linkedError) {
            this.value = linkedValue;
            this.error = linkedError;
        }

        static Linkage keep(int cell, Object linkedValue, LinkageError linkedError) {
            // compareAndSet installs only into an empty cell. When threads race, losers discard
            // their Linkage and all return the first stored one, so every caller of a cell sees
            // the same outcome.
            cells.compareAndSet(cell, null, new Linkage(linkedValue, linkedError));
            return (Linkage)cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A stored failure is thrown again on each access.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are (lookup, name, type); index 2 is the MethodType the linked target must
                // have exactly.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    // Thrown inside the try block; not being Errors, these are wrapped in
                    // BootstrapMethodError by the second catch.
                    throw new ClassCastException();
                } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                // Errors, including a LinkageError the bootstrap throws, pass through unwrapped.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Rejects a bootstrap with fewer than two parameters or whose first parameter is
                // not Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    // The bootstrap result goes through identity on the class in args[2], and
                    // invoke casts it to that class; a mismatch throws and is wrapped below.
                    return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException reason) {
            // A LinkageError already present as cause is reused as is.
            if (reason.getCause() instanceof LinkageError) {
                return (LinkageError)reason.getCause();
            } else {
                // Later checks overwrite earlier ones. For example, NoSuchMethodException becomes
                // NoSuchMethodError with the same message, and any other reflective exception
                // stays IncompatibleClassChangeError.
                LinkageError issue = new IncompatibleClassChangeError(reason.getMessage());
                if (reason instanceof IllegalAccessException) {
                    issue = new IllegalAccessError(reason.getMessage());
                }

                if (reason instanceof NoSuchMethodException) {
                    issue = new NoSuchMethodError(reason.getMessage());
                }

                if (reason instanceof NoSuchFieldException) {
                    issue = new NoSuchFieldError(reason.getMessage());
                }

                ((LinkageError)issue).initCause(reason.getCause() == null ? reason : reason.getCause());
                return (LinkageError)issue;
            }
        }

        /**
         * Same erased-cast throw as rethrow, used by the linkedString helpers to pass target
         * failures unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable reason) throws T {
            throw (T)reason;
        }
    }

    /**
     * Looks up, once, the static method of bootstrapType and caches either the handle or the
     * converted failure in cell 1.
     */
    private static MethodHandle linkHandle() {
        Linkage linkage = (Linkage)Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveChatSender.class, "", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError through
                // failure before being stored.
                linkage = Linkage.keep(1, (Object)null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, (Object)null, error);
            }
        }

        // Throws the cached error on every call if the lookup failed.
        return (MethodHandle)linkage.get();
    }

    /**
     * Matches the signature of bootstrap: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) returning String, the signature of a(...). invokeExact in the helpers depends on
     * it, and site checks the linked target against it.
     */
    private static MethodType stringCallType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * First call links cell 0 through site and linkHandle; later calls reuse the stored call site
     * or rethrow the stored error.
     */
    private static String linkedString0(int value, long value1) {
        Linkage linkage = (Linkage)Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), (LinkageError)null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, (Object)null, error);
            }
        }

        try {
            // For invokeExact, the String cast and the (int, long) arguments form the exact call
            // type; a different static type would throw WrongMethodTypeException.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(value, value1);
        } catch (Throwable thrown) {
            // Any throwable from the target, checked or not, is rethrown unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme as linkedString0, cached in cell 2; it fills the second name for the
     * message-type lookup.
     */
    private static String linkedString1(int value, long value1) {
        Linkage linkage = (Linkage)Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), (LinkageError)null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(value, value1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3; used for the message when the message-type class is not found.
     */
    private static String linkedString2(int value, long value1) {
        Linkage linkage = (Linkage)Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), (LinkageError)null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(value, value1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4; used for the message when no enum constant passes the filter.
     */
    private static String linkedString3(int value, long value1) {
        Linkage linkage = (Linkage)Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), (LinkageError)null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(value, value1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5; fills the first name for the packet class lookup.
     */
    private static String linkedString4(int value, long value1) {
        Linkage linkage = (Linkage)Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), (LinkageError)null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(value, value1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6; fills the second name for the packet class lookup.
     */
    private static String linkedString5(int value, long value1) {
        Linkage linkage = (Linkage)Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), (LinkageError)null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(value, value1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7; used for the message when the packet class is not found.
     */
    private static String linkedString6(int value, long value1) {
        Linkage linkage = (Linkage)Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), (LinkageError)null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(value, value1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8; produces the text placed before the player's message in send.
     */
    private static String linkedString7(int value, long value1) {
        Linkage linkage = (Linkage)Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), (LinkageError)null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(value, value1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9; produces the text placed after the player's message in send.
     */
    private static String linkedString8(int value, long value1) {
        Linkage linkage = (Linkage)Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), (LinkageError)null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(9, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(value, value1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10; first part of the error message when sending fails.
     */
    private static String linkedString9(int value, long value1) {
        Linkage linkage = (Linkage)Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), (LinkageError)null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(10, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(value, value1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11, the last cell in the array; final part of the error message when sending fails.
     */
    private static String linkedString10(int value, long value1) {
        Linkage linkage = (Linkage)Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), (LinkageError)null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(11, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(value, value1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
}
