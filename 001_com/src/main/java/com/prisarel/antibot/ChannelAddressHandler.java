/*
 * Writes a supplied remote address into the handler of a channel pipeline that records the
 * connection's SocketAddress. The static initializer fills the encrypted string table, resolves a
 * handler class through PacketSender2.resolveFirstClass, finds its SocketAddress field and turns
 * it into a setter handle; a failure there is logged rather than thrown, leaving setterHandle
 * null. isTrustedProxy then finds the first pipeline handler of that class and sets the address on
 * it, or logs the pipeline's handler names when none matches. Message text comes from
 * decryptStringN helpers, which link and cache a call site per Linkage slot and invoke it with an
 * (int, long) pair.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Handler that hooks into the ConnectionGuardHandler check so the address is installed on the
 * matching pipeline handler before the result is returned.
 */
public class ChannelAddressHandler extends ConnectionGuardHandler {

    /**
     * Integer constants set once in the static initializer and used only as array sizes, indices,
     * masks and the enabled flag; their values come from bit operations rather than literals.
     */
    private static int maskThree, stringIndexOne, handlerCount, enabled, stringCountOne, keySeedFour, arraySize, zeroIndex, maskFour, zeroMask, maskEight, stringLengthSeven, maskSix, fieldSeedF, stringCountTwo, maskFive, messageIndex, maskSeven, tableSizeI, loopIndexBase;
    /**
     * Long constants used as decryption key arguments, often XORed in pairs at the call site, so
     * changing one value changes the key of every call that uses it.
     */
    private static long tableSeedB, keyPartTwelve, keyB = Long.reverse(8204862267011655515L), cipherSeed, keyPartEleven, keyN, keyPartNine, keySeedEight, keyN2, keyPartFourteen, keyPartThirteen, keyPartTen, keyPartThree, keyPartTwo;
    /**
     * encryptedStrings3 holds Base64 ciphertext by index; decryptedCache2 holds the plaintext for
     * the same index, filled lazily by a(int, long).
     */
    private static String[] encryptedStrings3, decryptedCache2;
    private static int tableSeedA = 0 >>> 27 | 0 << -27;
    private static int tableSeedC;
    /**
     * Setter for the resolved SocketAddress field; non-null only when handlerClass was resolved
     * too, because the handle is created after the class check.
     */
    private static final MethodHandle setterHandle;
    private static final Class<?> handlerClass;

    static {
        handlerCount = Integer.reverse(0);
        stringLengthSeven = 1048576 << ~148+1|1048576 >>>148;
        fieldSeedF = -1 << ~248+1|-1 >>>248;
        keyPartTwelve = Long.reverse(8204862267011655515L);
        tableSizeI = 268435456 << -220|268435456 >>>220;
        loopIndexBase = Integer.reverse(0);
        messageIndex = Integer.reverse(1073741824);
        keyN = Long.reverse(-6494886916725643429L);
        keyPartThirteen = Long.reverse(-3170534137668829184L);
        enabled = 512 << ~169+1|512 >>>169;
        arraySize = Integer.reverse(-1879048192);
        stringCountTwo = 18432 << ~75+1|18432 >>>75;
        stringCountOne = 16384 << -109|16384 >>>109;
        zeroIndex = Integer.reverse(0);
        maskThree = 24 >>> 99 | 24 << -99;
        maskFive = -1 << ~146+1|-1 >>>146;
        tableSeedB = Long.reverse(8204862267011655515L);
        stringIndexOne = Integer.reverse(-2147483648);
        keySeedFour = Integer.reverse(536870912);
        keyPartThree = Long.reverse(-6494886916725643429L);
        keyPartTwo = Long.reverse(-3170534137668829184L);
        maskEight = Integer.reverse(-1610612736);
        keyPartTen = Long.reverse(8204862267011655515L);
        zeroMask = 0 >>> 7 | 0 << -7;
        maskSeven = 6144 << ~106+1|6144 >>>106;
        keyN2 = Long.reverse(-6494886916725643429L);
        keyPartEleven = Long.reverse(-3170534137668829184L);
        maskSix = Integer.reverse(-536870912);
        maskFour = Integer.reverse(-1);
        keyPartNine = Long.reverse(8204862267011655515L);
        tableSeedC = Integer.reverse(268435456);
        keyPartFourteen = Long.reverse(-6494886916725643429L);
        keySeedEight = Long.reverse(-3170534137668829184L);
        // Both arrays must exist before initEncryptedStrings writes into encryptedStrings3 and
        // before any decryption reads or caches by index.
        decryptedCache2 = new String[arraySize];
        encryptedStrings3 = new String[stringCountTwo];

        // Runs outside the try below, so a failure here fails class initialization instead of
        // being logged.
        initEncryptedStrings();

        // Locate the pipeline handler class and build a setter for its SocketAddress field
        Class<?> clazz = null;
        MethodHandle handle = null;
        try {
            // Two decrypted strings are handed to PacketSender2.resolveFirstClass; a null result
            // is turned into an exception and ends up in the log.
            String[] fields = new String[stringCountOne];
            fields[zeroIndex] = decryptString0(maskThree & maskFive, tableSeedB);
            fields[stringIndexOne] = decryptString1(keySeedFour, keyPartThree ^ keyPartTwo);
            clazz = PacketSender2.resolveFirstClass(fields);
            if (clazz == null) {
                throw new RuntimeException(decryptString2(maskEight, keyPartTen));
            }
            // ReflectionHelper is asked for a field of type SocketAddress on the resolved class,
            // with zeroMask passed as the selecting index.
            Field field = ReflectionHelper.findFieldByIndexAndType(clazz, SocketAddress.class, zeroMask);
            if (field == null) {
                throw new RuntimeException(decryptString3(maskSeven, keyN2^keyPartEleven)+clazz.getCanonicalName());
            }
            try {
                // For an instance field the setter has type (Owner, SocketAddress)void;
                // isTrustedProxy binds the owner later with bindTo.
                handle = MethodHandles.lookup().unreflectSetter(field);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(decryptString4(maskSix & maskFour, keyPartNine), e);
            }
        } catch (Exception ex) {
            Logger3.error(decryptString5(tableSeedC, keyPartFourteen^keySeedEight), ex);
        }

        // The finals are assigned once, after the try, from locals so that a failed step leaves
        // them null instead of unassigned.
        handlerClass = clazz;
        setterHandle = handle;
    }

    // Looked up by name from bootstrap(), so the name has to stay "a"
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two fixed constants; the result is the 64-bit key
        // material split into DES key bytes below.
        long actualKey = key ^ 0x2bL ^ 0xfe5fd56a3db9cee3L;
        // Decryption happens only on the first request for an index; later calls return the cached
        // string.
        if (decryptedCache2[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderA.decode("", (byte) 115, 66));
            }
            // Bytes are taken big-endian: key 0x0102030405060708 gives keyBytes 01, 02, 03, 04,
            // 05, 06, 07, 08, since each shift left by i*8 and then right by 56 isolates byte i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (actualKey >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (actualKey << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored ciphertext is Base64-decoded, decrypted, read as UTF-8 and cached under
            // the same index.
            decryptedCache2[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings3[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache2[index];
    }

    @Override
    public boolean isTrustedProxy(ChannelHandlerContext ctx, InetSocketAddress address) {
        try {
            // A null setter means setup failed, so the pipeline is left untouched.
            if (setterHandle != null) {
                ChannelPipeline pipeline = ctx.pipeline();
                ChannelHandler target = null;
                // ChannelPipeline iterates name/handler entries in pipeline order, so the first
                // matching handler wins and later ones are ignored.
                for (Map.Entry<String, ChannelHandler> entry : pipeline) {
                    // isAssignableFrom lets subclasses of the resolved class match as well.
                    if (handlerClass.isAssignableFrom(entry.getValue().getClass())) {
                        target = entry.getValue();
                        break;
                    }
                }
                // No matching handler: build a diagnostic listing every handler name in the
                // pipeline and log it as a warning instead of failing.
                if (target == null) {
                    StringBuilder builder = new StringBuilder();
                    String decryptedString6 = decryptString6(tableSeedA, keyB);
                    // The counter starts at handlerCount and increases by one per handler name,
                    // numbering the entries in pipeline order.
                    int n = handlerCount;
                    for (String s : pipeline.toMap().keySet()) {
                        builder.append(decryptString7(stringLengthSeven & fieldSeedF, keyPartTwelve));
                        // Only the loopIndexBase slot is set; it supplies the counter to the
                        // decrypted format pattern.
                        Object[] formatArgs = new Object[tableSizeI];
                        formatArgs[loopIndexBase] = n++;
                        builder.append(String.format(decryptedString6, formatArgs)).append(s);
                    }
                    Logger3.warn(decryptString8(messageIndex, keyN^keyPartThirteen) + builder);
                } else {
                    try {
                        // invokeExact needs exact static types: after bindTo the handle is
                        // (SocketAddress)void, so the cast from InetSocketAddress is required or
                        // the call throws WrongMethodTypeException.
                        setterHandle.bindTo(target).invokeExact((SocketAddress) address);
                    } catch (Throwable e) {
                        // The wrapper reaches the caller unchanged through the outer catch, so
                        // callers see this Exception with the original as its cause.
                        throw new Exception(e);
                    }
                }
            }
            // The result does not depend on whether an address was set; it is true exactly when
            // enabled is non-zero.
            return enabled != 0;
        } catch (Throwable t) {
            // Rethrows any throwable, checked ones included, without declaring it.
            throw sneakyThrow(t);
        }
    }


    /**
     * Sets cipherSeed, prepares a DES cipher from it and fills encryptedStrings3 with the
     * ciphertexts that a(int, long) later decrypts by index.
     */
    private static void initEncryptedStrings() {
        try {
            cipherSeed = -2673383232415614043L;
            long key = cipherSeed ^ 0xfe5fd56a3db9cee3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Same big-endian split of a 64-bit key into eight bytes as in a(int, long).
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With i equal to 0, case 0 fills indices 0 through 8 of the table.
            for (int i = 0, length = 1; i < length; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings3[0] = StringDecoderC.decodeFirst("", (byte) 17, 65);
                        encryptedStrings3[1] = MessageDecoder2.decode("", (byte) 17, 66);
                        encryptedStrings3[2] = StringDecoderB.decode("", (byte) 17, 69);
                        encryptedStrings3[3] = StringDecoderC2.decode("", (byte) 17, 68);
                        encryptedStrings3[4] = StringDecoder14.decode("", (byte) 17, 65);
                        encryptedStrings3[5] = StringDecCipher.decode("", (byte) 17, 67);
                        encryptedStrings3[6] = StringDecoderA.decodeFourth("", (byte) 17, 68);
                        encryptedStrings3[7] = PlainStringDecoder.decode("", (byte) 17, 67);
                        encryptedStrings3[8] = StringDecoderA.decodeFifth("", (byte) 17, 69);
                        continue;
                    case 1:
                        encryptedStrings3[0] = StringDecoderF.decode("", (byte) 17, 66);
                        encryptedStrings3[1] = StringDecoderC2.decodeSixth("", (byte) 17, 70);
                        encryptedStrings3[2] = StringDecoderE.decode("", (byte) 17, 69);
                        encryptedStrings3[3] = StringDecoderC.decode("", (byte) 17, 68);
                        encryptedStrings3[4] = StringDecoderG.decode("", (byte) 17, 66);
                        encryptedStrings3[5] = StringDecoder.decode("", (byte) 17, 65);
                        encryptedStrings3[6] = StringDecCipher.decodeFourth("", (byte) 17, 68);
                        encryptedStrings3[7] = StringDecoderH.decode("", (byte) 17, 70);
                        encryptedStrings3[8] = StringDecoderC2.decodeFifth("", (byte) 17, 69);
                        continue;
                    case 2:
                        encryptedStrings3[0] = StringDecoderC2.decode("", (byte) 17, 68);
                        break;
                    case 4:
                        encryptedStrings3[0] = StringDecoderI.decode("", (byte) 17, 70);
                }
            }
        } catch (Throwable t) {
            // Rethrown unchanged; since the static initializer does not catch around this call,
            // class initialization fails.
            throw sneakyThrow(t);
        }
    }

    /**
     * Bootstrap for the call sites: returns a MutableCallSite whose target is a static method of
     * this class, adapted to invokerType with asType.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType invokerType) {
        try {
            return new MutableCallSite(lookup.findStatic(ChannelAddressHandler.class, new String(new byte[]{ 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder3.decode("", (byte) 84, 68), ChannelAddressHandler.class.getClassLoader())).asType(invokerType));
        } catch (Exception e) {
            // Lookup failures are wrapped with the requested name and type in the message, so a
            // broken link shows what was asked for.
            throw new RuntimeException(StringDecoder15.decode("", (byte) 84, 69) + name + StringDecoderD.decode("", (byte) 84, 68) + invokerType.toString(), e);
        }
    }

    public ChannelAddressHandler(Channel channel) {
        super(channel);
    }

    /**
     * The cast to T is erased, so the same throwable is thrown without wrapping; the
     * RuntimeException return type only lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * First call links slot 0 through the bootstrap handle; later calls reuse the stored call
     * site. A link failure is stored too, so every later call rethrows the same LinkageError.
     */
    private static String decryptString0(int text, long key) {
        Linkage callSite = Linkage.cells.get(0);
        MethodHandle target = null;
        if (callSite == null) {
            try {
                callSite = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(0, null, error);
            }
        }
        try {
            target = ((CallSite) callSite.get()).getTarget();
            // The target must have type (int, long)String exactly, which Linkage.site checks when
            // linking.
            return (String) target.invokeExact(text, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Slot 1 caches the bootstrap MethodHandle shared by all decryptStringN helpers; reflective
     * failures are converted to LinkageError and cached like link failures.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage callSite = Linkage.cells.get(1);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(1, MethodHandles.lookup().findStatic(ChannelAddressHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                callSite = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                callSite = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) callSite.get();
    }

    /**
     * (Lookup, String, MethodType)Object, the shape of bootstrap and of the arguments Linkage.site
     * passes.
     */
    private static MethodType bootstrapType() {
        Class<?>[] paramTypes = new Class[3];
        paramTypes[0] = MethodHandles.Lookup.class;
        paramTypes[1] = String.class;
        paramTypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, paramTypes);
    }

    /**
     * (int, long)String, the type each call site target must have; Linkage.site compares it with
     * the target's type.
     */
    private static MethodType decryptType() {
        Class<?>[] paramTypes = new Class[2];
        paramTypes[0] = int.class;
        paramTypes[1] = long.class;
        return MethodType.methodType(String.class, paramTypes);
    }

    /**
     * Same linking pattern as decryptString0, using slot 2; each helper needs its own slot below
     * the table size of 10.
     */
    private static String decryptString1(int text, long key) {
        Linkage callSite = Linkage.cells.get(2);
        MethodHandle target = null;
        if (callSite == null) {
            try {
                callSite = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(2, null, error);
            }
        }
        try {
            target = ((CallSite) callSite.get()).getTarget();
            return (String) target.invokeExact(text, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Same pattern, slot 3.
     */
    private static String decryptString2(int text, long key) {
        Linkage callSite = Linkage.cells.get(3);
        MethodHandle target = null;
        if (callSite == null) {
            try {
                callSite = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(3, null, error);
            }
        }
        try {
            target = ((CallSite) callSite.get()).getTarget();
            return (String) target.invokeExact(text, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Same pattern, slot 4.
     */
    private static String decryptString3(int text, long key) {
        Linkage callSite = Linkage.cells.get(4);
        MethodHandle target = null;
        if (callSite == null) {
            try {
                callSite = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(4, null, error);
            }
        }
        try {
            target = ((CallSite) callSite.get()).getTarget();
            return (String) target.invokeExact(text, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Same pattern, slot 5.
     */
    private static String decryptString4(int text, long key) {
        Linkage callSite = Linkage.cells.get(5);
        MethodHandle target = null;
        if (callSite == null) {
            try {
                callSite = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(5, null, error);
            }
        }
        try {
            target = ((CallSite) callSite.get()).getTarget();
            return (String) target.invokeExact(text, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Same pattern, slot 6.
     */
    private static String decryptString5(int text, long key) {
        Linkage callSite = Linkage.cells.get(6);
        MethodHandle target = null;
        if (callSite == null) {
            try {
                callSite = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(6, null, error);
            }
        }
        try {
            target = ((CallSite) callSite.get()).getTarget();
            return (String) target.invokeExact(text, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Same pattern, slot 7.
     */
    private static String decryptString6(int text, long key) {
        Linkage callSite = Linkage.cells.get(7);
        MethodHandle target = null;
        if (callSite == null) {
            try {
                callSite = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(7, null, error);
            }
        }
        try {
            target = ((CallSite) callSite.get()).getTarget();
            return (String) target.invokeExact(text, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Same pattern, slot 8.
     */
    private static String decryptString7(int text, long key) {
        Linkage callSite = Linkage.cells.get(8);
        MethodHandle target = null;
        if (callSite == null) {
            try {
                callSite = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(8, null, error);
            }
        }
        try {
            target = ((CallSite) callSite.get()).getTarget();
            return (String) target.invokeExact(text, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Same pattern, slot 9, the last slot of the table.
     */
    private static String decryptString8(int text, long key) {
        Linkage callSite = Linkage.cells.get(9);
        MethodHandle target = null;
        if (callSite == null) {
            try {
                callSite = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(9, null, error);
            }
        }
        try {
            target = ((CallSite) callSite.get()).getTarget();
            return (String) target.invokeExact(text, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Holds either a linked value or the LinkageError that linking produced, and shares these
     * records across threads through a fixed slot table.
     */
    private static final class Linkage {
        /**
         * Ten slots: slot 1 holds the bootstrap handle, slots 0 and 2 to 9 hold call sites for the
         * decryptStringN helpers.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, and the slot is then read back, so a
         * thread that loses the race uses the winner's record and drops its own.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * Rethrows the cached error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type), then checks that it returned a CallSite
         * whose target type equals args[2]; Errors pass through and anything else becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object object = bootstrap.invokeWithArguments(args);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that has at least two
         * parameters; identity(constantType).invoke converts the bootstrap result to the type
         * given in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            Class constantType;
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                constantType = (Class) args[2];
                return MethodHandles.identity(constantType).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: a NoSuchMethodException
         * without a cause becomes a NoSuchMethodError whose cause is that exception; an existing
         * LinkageError cause is returned unchanged.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            LinkageError error;
            if (exception.getCause() instanceof LinkageError) {
                error = (LinkageError) exception.getCause();
            } else {
                error = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception.getMessage());
                }
                if (exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception.getMessage());
                }
                if (exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception.getMessage());
                }
                error.initCause(exception.getCause() == null ? (Throwable) exception : exception.getCause());
            }
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, so callers can write throw Linkage.pass(e) with
         * the original throwable kept.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
