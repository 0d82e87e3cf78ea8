/*
 * Sends titles to a Bukkit player through reflection. The constructor resolves a packet class from
 * a decrypted name, then looks up two things: its constructor taking two Strings and three ints,
 * and a Player method taking one instance of that class. sendTitle fills an argument array for
 * each and invokes them. The class name, method name, default texts and error message parts come
 * from index and key pairs. Each pair goes to a decrypt helper, which calls through a call site
 * created once and kept with any linkage error in a CallSiteLinkage cell. The static block must
 * fill encryptedStrings before any of these lookups run.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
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

import org.bukkit.entity.Player;

public class TitleSender2 implements TitleSender {

    /**
     * Key and slot for the packet class name; alternativeNameCount is 0, so the constructor passes
     * an empty array of fallback names.
     */
    private static final long classNameKey = Long.reverse(-274302665852013491L);
    private static final int classNameIndex = Integer.reverse(0);
    private static final int alternativeNameCount = Integer.reverse(0);

    /**
     * Java masks int shift counts to their low five bits, so 252 acts as 28 and -252 as 4.
     * 0x50000000 >>> 28 is 5 and 0x50000000 << 4 overflows to 0, giving 5 constructor parameters.
     * The index constants below work out to 0 and 1 for the Strings and 2, 3 and 4 for the ints.
     */
    private static final int ctorParamCount = 1342177280 >>> 252 | 1342177280 << -252;
    private static final int ctorStringIndexC = Integer.reverse(0);
    private static final int ctorStringIndexA = Integer.reverse(-2147483648);
    private static final int ctorStringIndexB = Integer.reverse(1073741824);
    private static final int ctorIntIndexA = (25165824 >>> 55 | 25165824 << ~55 + 1) & ~0;
    private static final int ctorClassIndex = (32768 >>> 77 | 32768 << -77) & ~0;

    /**
     * methodParamCount evaluates to 1 and methodNameIndex to 1, so the Player method is looked up
     * with a single parameter, named by decoded string 1.
     */
    private static final long methodNameKey = Long.reverse(-274302665852013491L);
    private static final int methodParamCount = 512 >>> 9 | 512 << ~9 + 1;
    private static final int methodNameIndex = (32 >>> 229 | 32 << ~229 + 1) & ~0;
    private static final int playerParamIndex = Integer.reverse(0);

    /**
     * The keys for the default title, default subtitle and error suffix are each the XOR of the
     * same two reversed constants, so all three pass the same key.
     */
    private static final long seedA = Long.reverse(-4165412743900122035L);
    private static final long defaultTitleKey = Long.reverse(4179340454199820288L);
    private static final int defaultTitleIndex = Integer.reverse(1073741824);
    private static final long seedB = Long.reverse(4179340454199820288L);
    private static final long defaultSubtitleKey = Long.reverse(-4165412743900122035L);
    private static final int defaultSubtitleIndex = 3145728 >>> 84 | 3145728 << ~84 + 1;

    /**
     * Evaluates to 5. The values go in as Integer and String objects that newInstance matches to
     * the constructor's parameter types.
     */
    private static final int constructorArgCount = (655360 >>> 241 | 655360 << ~241 + 1) & ~0;

    /**
     * Slot order matches constructorParams: 0 title, 1 subtitle, 2 fadeIn, 3 stay, 4 fadeOut. For
     * example, stayIndex is 3 >>> 0 | 3 << 0, which is 3.
     */
    private static final int titleIndex = Integer.reverse(0);
    private static final int subtitleIndex = Integer.reverse(-2147483648);
    private static final int fadeInIndex = (268435456 >>> 187 | 268435456 << -187) & ~0;
    private static final int stayIndex = 3 >>> 32 | 3 << ~32 + 1;
    private static final int fadeOutIndex = Integer.reverse(536870912);

    /**
     * Both evaluate so that the method gets a one-element array holding the packet at slot 0.
     */
    private static final int methodArgCount = 8 >>> 227 | 8 << -227;
    private static final int packetArgIndex = 0 >>> 201 | 0 << -201;

    /**
     * Slots 4 and 5 hold the two pieces of the failure message that surround the player name.
     */
    private static final int errorPrefixIndex = Integer.reverse(536870912);
    private static final long errorPrefixKey = Long.reverse(-274302665852013491L);

    private static final int errorSuffixIndex = 40 >>> 163 | 40 << -163;
    private static final long errorSuffixKeyB = Long.reverse(4179340454199820288L);
    private static final long errorSuffixKeyA = Long.reverse(-4165412743900122035L);

    /**
     * Both counts are 6, matching the six slots the static block fills and the highest index in
     * use, 5.
     */
    private static final int encryptedStringCount = (6144 >>> 202 | 6144 << -202) & ~0;
    private static final int decodedStringCount = Integer.reverse(1610612736);
    /**
     * Set once in the constructor; sendTitle relies on it being non-null.
     */
    private final Constructor<?> packetConstructor;
    private final Method sendTitleMethod;
    /**
     * Cache of decrypted text, indexed like encryptedStrings; a null slot means not yet decrypted.
     */
    private static String[] decodedStrings = new String[decodedStringCount];
    /**
     * Base64 ciphertexts read by a; filled only by the static block.
     */
    private static String[] encryptedStrings = new String[encryptedStringCount];
    private static long decryptKey;

    static {
        try {
            decryptKey = -5607739083668419485L;
            // The eight key bytes are taken big-endian from cryptoKey, in the same way a builds
            // its key.
            long cryptoKey = decryptKey ^ 0x349b15ecc38832d4L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (cryptoKey >>> 56);
            for (int i = 1; i < keyBytes.length; i++)
                keyBytes[i] = (byte) (cryptoKey << (8 * i) >>> 56);
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(keySpec),
                    new IvParameterSpec(new byte[8]));
            // The loop makes a single pass with index 0, so case 0 fills all six slots.
            for (int index = 0; index < 1; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringDecoder09.unshift("", (byte) 17, 70);
                        encryptedStrings[1] = MessageCatalogS.unscramble("", (byte) 17, 69);
                        encryptedStrings[2] = MessageCatalogN.unscramble("", (byte) 17, 69);
                        encryptedStrings[3] = MessageCatalogR.expand("", (byte) 17, 66);
                        encryptedStrings[4] = MessageCatalogB.restore("", (byte) 17, 65);
                        encryptedStrings[5] = MessageCatalogU.restore("", (byte) 17, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderA.unmask("", (byte) 17, 68);
                        encryptedStrings[1] = StringDecoderTwo.unpack("", (byte) 17, 67);
                        encryptedStrings[2] = StringDecoderTwo.unpack("", (byte) 17, 67);
                        encryptedStrings[3] = MessageCatalogR.unscramble("", (byte) 17, 69);
                        encryptedStrings[4] = ErrorMessageDecoder.restore("", (byte) 17, 65);
                        encryptedStrings[5] = ExceptionMessages.unscramble("", (byte) 17, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageCatalogC.unpack("", (byte) 17, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageCatalogM.expand("", (byte) 17, 66);
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure here, checked or not, escapes class initialization unchanged.
            throw rethrowUnchecked(throwable);
        }
    }

    // Bootstrap for the string call sites; binds them to the static method named "a".
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // The found handle is adapted with asType to the type the caller asked for, so the
            // call site's target type equals that requested type. createCallSite checks exactly
            // that.
            return new MutableCallSite(
                    caller.findStatic(
                            TitleSender2.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(MessageCatalogJ.unmask("", (byte) 126, 68),
                                    TitleSender2.class.getClassLoader()))
                            .asType(type));
        } catch (Exception e) {
            // A failed lookup becomes an unchecked exception whose message includes the requested
            // name and type.
            throw new RuntimeException(MessageCatalogM.expand("", (byte) 126, 66) + name + StringDecoderA.unmask("", (byte) 126, 68) + type.toString(), e);
        }
    }

    @Override
    public void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Both empty means nothing to show, so the title is cleared instead of sending a packet. A
        // null title or subtitle throws NullPointerException here.
        if (title.isEmpty() && subtitle.isEmpty()) {
            clearTitle(player);
            return;
        }
        // Only the empty text is swapped for its decrypted default; a non-empty text is sent as
        // given.
        if (title.isEmpty()) {
            title = decryptDefaultTitle(defaultTitleIndex, TitleSender2.seedA ^ defaultTitleKey);
        }
        if (subtitle.isEmpty()) {
            subtitle = decryptDefaultSubtitle(defaultSubtitleIndex, defaultSubtitleKey ^ TitleSender2.seedB);
        }
        try {
            // Array slots must follow the parameter order fixed in the constructor, or newInstance
            // fails on a type mismatch.
            Object[] constructorArgs = new Object[constructorArgCount];
            constructorArgs[titleIndex] = title;
            constructorArgs[subtitleIndex] = subtitle;
            constructorArgs[fadeInIndex] = fadeIn;
            constructorArgs[stayIndex] = stay;
            constructorArgs[fadeOutIndex] = fadeOut;
            Object packetPlayOutTitle = packetConstructor.newInstance(constructorArgs);
            Object[] methodArgs = new Object[methodArgCount];
            methodArgs[packetArgIndex] = packetPlayOutTitle;
            // Invoked on the player itself, so the packet goes to that one player.
            sendTitleMethod.invoke(player, methodArgs);
        } catch (ReflectiveOperationException e) {
            // InvocationTargetException is a ReflectiveOperationException, so errors thrown inside
            // the constructor or the method also end up here. An IllegalArgumentException from bad
            // argument types is not one and propagates as it is.
            throw new RuntimeException(decryptErrorPrefix(errorPrefixIndex, errorPrefixKey) + player.getName() + decryptErrorSuffix(errorSuffixIndex, TitleSender2.errorSuffixKeyA ^ TitleSender2.errorSuffixKeyB), e);
        }
    }

    // Decrypts and caches the string at the given index; reached only through the bootstrap lookup.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is mixed with two more constants, so the value stored in the caller's fields is
        // never the DES key itself.
        long key1 = key ^ 92L ^ 0x349b15ecc38832d4L;

        // There is no lock. Concurrent first calls for one index can each decrypt and write the
        // slot, and later calls return the cached text.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageCatalogB.unpack("", (byte) 63, 67));
            }
            byte[] keyBytes = new byte[8];
            // Big-endian split: byte 0 is bits 63–56. Byte i shifts the wanted byte to the top and
            // then down, so i = 1 yields bits 55–48.
            keyBytes[0] = (byte) (key1 >>> 56);
            for (int i = 1; i < keyBytes.length; i++)
                keyBytes[i] = (byte) (key1 << (8 * i) >>> 56);
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(keySpec),
                    new IvParameterSpec(new byte[8]));
            // Crypto failures such as a bad padding or a bad key propagate to the caller as the
            // checked exceptions this method declares.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    public TitleSender2() throws NoSuchMethodException {
        // The class name and the method name are each decrypted on first use, through call sites
        // in cells 5 and 6.
        Class ctorClass = ReflectionProbe.findFirstClass(decryptClassName(classNameIndex, classNameKey), new String[alternativeNameCount]);
        Class<?>[] constructorParams = new Class[ctorParamCount];
        constructorParams[ctorStringIndexC] = String.class;
        constructorParams[ctorStringIndexA] = String.class;
        constructorParams[ctorStringIndexB] = int.class;
        constructorParams[ctorIntIndexA] = int.class;
        constructorParams[ctorClassIndex] = int.class;
        // Throws NoSuchMethodException if the class has no public constructor of exactly these
        // five types.
        packetConstructor = ctorClass.getConstructor(constructorParams);
        Class<?> methodClazz = Player.class;
        Class[] methodParams = new Class[methodParamCount];
        methodParams[playerParamIndex] = ctorClass;
        // The method is looked up on Player by name with the packet class as its only parameter; a
        // missing method also surfaces as NoSuchMethodException.
        sendTitleMethod = methodClazz.getMethod(decryptMethodName(methodNameIndex, methodNameKey), methodParams);
    }

    /**
     * The unchecked cast to E does nothing at run time, so the throwable is thrown as it is. The
     * declared return type lets a caller write throw rethrowUnchecked(t).
     */
    private static <E extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws E {
        throw (E) throwable;
    }

    private static String decryptDefaultTitle(int index, long key) {
        // Cell 0 is reserved for this helper. The first caller links the call site, and the
        // result, success or error, is kept for every later call.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) -> String type, so the arguments must stay
            // int and long and the result cast must stay String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Exceptions from decryption leave unwrapped, even checked ones.
            throw CallSiteLinkage.passThrough(thrown);
        }
    }

    /**
     * Cell 1 holds the handle shared by all the decrypt helpers. The handle is a static method of
     * this class with the (Lookup, String, MethodType) -> Object type from bootstrapType.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(TitleSender2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Lookup failures are turned into a LinkageError and cached, so later calls throw
                // the same error without retrying.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Every decrypt call site must have this type, because the helpers invoke it with invokeExact.
     */
    private static MethodType stringDecryptType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as decryptDefaultTitle, using cell 2.
     */
    private static String decryptDefaultSubtitle(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.passThrough(thrown);
        }
    }

    /**
     * Same pattern, using cell 3.
     */
    private static String decryptErrorPrefix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.passThrough(thrown);
        }
    }

    /**
     * Same pattern, using cell 4.
     */
    private static String decryptErrorSuffix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.passThrough(thrown);
        }
    }

    /**
     * Same pattern, using cell 5; the constructor calls it.
     */
    private static String decryptClassName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.passThrough(thrown);
        }
    }

    /**
     * Same pattern, using cell 6; the constructor calls it.
     */
    private static String decryptMethodName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringDecryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.passThrough(thrown);
        }
    }

    @Override
    public void clearTitle(Player player) {
        // Delegates to Bukkit's own title reset, so no reflection is involved.
        player.resetTitle();
    }

    /**
     * A write-once record: a cell holds either a linked value or the LinkageError raised while
     * linking it.
     */
    private static final class CallSiteLinkage {
        /**
         * Seven cells, indexed 0 to 6 and used by the decrypt helpers and bootstrapHandle; a null
         * entry means not linked yet.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only fills an empty cell, so when threads race, each one gets back the
            // first stored record.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage) cells.get(cell);
        }

        /**
         * A cached linkage failure is rethrown on every use instead of linking again.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object createCallSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    CallSite callSite = (CallSite) made;
                    // arguments[2] is the requested MethodType. A call site with any other target
                    // type is rejected with WrongMethodTypeException, which the catch below wraps.
                    if (callSite.getTarget().type().equals(arguments[2])) {
                        return callSite;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. The result is passed through an identity handle of the Class in
         * arguments[2], so a value of the wrong type fails there.
         */
        static Object createConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the exception type picks the error:
         * IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
         * IncompatibleClassChangeError.
         */
        static LinkageError toLinkageError(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError) error).initCause((Throwable) (thrown.getCause() == null ? thrown : thrown.getCause()));
                // The error's cause is the original exception's cause, or the exception itself
                // when it has none.
                return (LinkageError) error;
            }
        }

        /**
         * Works like rethrowUnchecked; it lets the helpers rethrow anything from invokeExact
         * without declaring it.
         */
        static <E extends Throwable> RuntimeException passThrough(Throwable thrown) throws E {
            throw (E) thrown;
        }
    }
}
