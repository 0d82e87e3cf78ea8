/*
 * Sends a title and subtitle to a player by building an object through a constructor found by
 * reflection and passing it to a Player method found the same way, or resets the player's title
 * when both texts are empty. The class name, method name, default texts and error texts it needs
 * come from six helper methods. Each helper invokes a lazily linked call site with an int index
 * and a long key. Links, or the LinkageError that stopped one, are stored in a shared atomic cell
 * array so later calls reuse the first stored result. The static initializer must size and fill
 * the string arrays before any of this runs.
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

/**
 * The reflected constructor and method are resolved once per instance in the constructor and
 * reused by every handleJoin call; all other state is static and shared across instances.
 */
public class ReflectiveTitleSender implements ConnectionVerifier {
    private final Constructor<?> titleConstructor;
    private final Method titleMethod;
    /**
     * Base64 ciphertexts indexed in step with decryptionCache: decrypting entry i fills cache slot
     * i, so both arrays must cover every index passed in.
     */
    private static String[] encryptedStrings;
    /**
     * A null slot means not yet decrypted; a filled slot is returned as is on every later request.
     */
    private static String[] decryptionCache;
    /**
     * Set inside loadEncryptedStrings and XORed there with a fixed mask to form a 64-bit DES key.
     */
    private static long keySeed;
    private static int reversedZeroPlaceholder;
    private static int emptyArrayLength;
    private static long keyPartA;
    private static long keyPartB;
    private static int constructorParamCount;
    private static int stringParamIndexA;
    private static int stringParamIndexB;
    private static int intParamIndexA;
    private static int intParamIndexB;
    private static int intParamIndexC;
    private static int nameSuffixMaskPlaceholderA;
    private static long methodReverseMask;
    private static long nameSuffixKeyPlaceholderA;
    private static int methodParamCount;
    private static int methodParamIndex;
    private static int nameSuffixKeyPlaceholder;
    private static long defaultKeyValueA;
    private static int nameSuffixIndexA;
    private static long defaultKeyValueB;
    private static int titleParamCount;
    private static int titleStringIndex;
    private static int subtitleStringIndex;
    private static int fadeInIndex;
    private static int stayIndex;
    private static int fadeOutIndex;
    private static int invokeArgCount;
    private static int invokePlayerIndex;
    private static int errorPrefixIndex;
    private static int errorPrefixMask;
    private static long errorPrefixKey;
    private static int nameSuffixIndex;
    private static int nameSuffixMask;
    private static long nameSuffixKey;
    private static int decryptionKeyA;
    private static int decryptionKeyB;

    static {
        // Each constant is recovered by bit reversal or by a rotation written as x >>> n | x <<
        // -n; int shift counts use only their low five bits, so for emptyArrayLength ~151 + 1 is
        // -151, the rotation is by 23 places, and rotating 0 gives 0.
        reversedZeroPlaceholder = Integer.reverse(0);
        emptyArrayLength = 0 >>> 151 | 0 << ~151 + 1;
        keyPartA = Long.reverse(-5546641496889997148L);
        keyPartB = Long.reverse(-432345564227567616L);
        constructorParamCount = Integer.reverse(-1610612736);
        stringParamIndexA = Integer.reverse(0);
        stringParamIndexB = 131072 >>> 81 | 131072 << ~81 + 1;
        intParamIndexA = Integer.reverse(1073741824);
        intParamIndexB = Integer.reverse(-1073741824);
        intParamIndexC = Integer.reverse(536870912);
        nameSuffixMaskPlaceholderA = Integer.reverse(Integer.MIN_VALUE);
        // methodReverseMask and nameSuffixKeyPlaceholderA reverse the same literals as keyPartA
        // and keyPartB, so the XORed keys the constructor passes to decryptSiteE and decryptSiteF
        // are equal.
        methodReverseMask = Long.reverse(-5546641496889997148L);
        nameSuffixKeyPlaceholderA = Long.reverse(-432345564227567616L);
        methodParamCount = 2 >>> 97 | 2 << -97;
        methodParamIndex = Integer.reverse(0);
        nameSuffixKeyPlaceholder = (Integer.MIN_VALUE >>> 222 | Integer.MIN_VALUE << -222) & ~0;
        // defaultKeyValueA, defaultKeyValueB, errorPrefixKey and nameSuffixKey all reverse one
        // literal, so the four decryptions in handleJoin share a key and differ only by index.
        defaultKeyValueA = Long.reverse(5261997608799193252L);
        nameSuffixIndexA = 3072 >>> 138 | 3072 << -138;
        defaultKeyValueB = Long.reverse(5261997608799193252L);
        titleParamCount = Integer.reverse(-1610612736);
        titleStringIndex = Integer.reverse(0);
        subtitleStringIndex = (16777216 >>> 152 | 16777216 << -152) & ~0;
        fadeInIndex = Integer.reverse(1073741824);
        stayIndex = Integer.reverse(-1073741824);
        fadeOutIndex = Integer.reverse(536870912);
        invokeArgCount = (65536 >>> 176 | 65536 << -176) & ~0;
        invokePlayerIndex = Integer.reverse(0);
        errorPrefixIndex = Integer.reverse(536870912);
        errorPrefixMask = -1 >>> 234 | -1 << -234;
        errorPrefixKey = Long.reverse(5261997608799193252L);
        nameSuffixIndex = 5 >>> 128 | 5 << ~128 + 1;
        nameSuffixMask = -1 >>> 12 | -1 << -12;
        nameSuffixKey = Long.reverse(5261997608799193252L);
        decryptionKeyA = Integer.reverse(1610612736);
        decryptionKeyB = Integer.reverse(1610612736);
        // Both arrays must exist before loadEncryptedStrings writes into encryptedStrings; any
        // failure there escapes the initializer and fails class initialization.
        decryptionCache = new String[decryptionKeyA];
        encryptedStrings = new String[decryptionKeyB];
        loadEncryptedStrings();
    }

    @Override
    public void handleJoin(final Player player, String title, String subtitle, final int fadeIn, final int stay, final int fadeOut) {
        // With nothing to show, no reflection is used and the current title is simply cleared.
        if (title.isEmpty() && subtitle.isEmpty()) {
            this.verifyPlayer(player);
            return;
        }
        // Only an empty text is replaced by a decrypted default; for title "" and subtitle "Hi"
        // the title becomes the default while "Hi" is kept.
        if (title.isEmpty()) {
            title = decryptSiteA(ReflectiveTitleSender.nameSuffixKeyPlaceholder, ReflectiveTitleSender.defaultKeyValueA);
        }
        if (subtitle.isEmpty()) {
            subtitle = decryptSiteB(ReflectiveTitleSender.nameSuffixIndexA, defaultKeyValueB);
        }
        try {
            // Argument order must match constructorTypes in the constructor: two Strings, then
            // three ints, which are boxed here and unboxed by newInstance.
            final Object instance = this.titleConstructor.newInstance(new Object[] { title, subtitle, fadeIn, stay, fadeOut });
            // The new object is the single argument of the reflected method, invoked with the
            // player as receiver.
            this.titleMethod.invoke(player, new Object[] { instance });
        }
        catch (final ReflectiveOperationException ex) {
            // This also covers InvocationTargetException from the constructor or method; the
            // message is a decrypted prefix, the player's name and a decrypted suffix, with the
            // original exception kept as cause.
            throw new RuntimeException(decryptSiteC(ReflectiveTitleSender.errorPrefixIndex & ReflectiveTitleSender.errorPrefixMask, ReflectiveTitleSender.errorPrefixKey) + player.getName() + decryptSiteD(ReflectiveTitleSender.nameSuffixIndex & ReflectiveTitleSender.nameSuffixMask, ReflectiveTitleSender.nameSuffixKey), ex);
        }
    }

    /**
     * Fills encryptedStrings from decoder methods of other classes; any Throwable is rethrown
     * unchanged through rethrow.
     */
    private static void loadEncryptedStrings() {
        try {
            keySeed = 2671327908344783053L;
            final long key = keySeed ^ 0xca3ef70058cc41a9L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            // The key is split big-endian: index 0 takes the top byte, and for index 3 the left
            // shift by 24 drops the top three bytes, so >>> 56 leaves the fourth byte.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero 8-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = StringDecoderB.decodeString("", (byte) 105, 65);
                        encryptedStrings[1] = AddressFilter.decodeValue("", (byte) 105, 67);
                        encryptedStrings[2] = MethodTypeDecoder.decodeString("", (byte) 105, 65);
                        encryptedStrings[3] = CipherUtil.decodeLiteral("", (byte) 105, 69);
                        encryptedStrings[4] = ChannelStringsB.decodeLiteral("", (byte) 105, 69);
                        encryptedStrings[5] = CipherUtil.decodeLiteral("", (byte) 105, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = CipherUtil.decodeLiteral("", (byte) 105, 69);
                        encryptedStrings[1] = StringDecoder7.decodeMessage("", (byte) 105, 68);
                        encryptedStrings[2] = EncodedStringDecoder.decodeText("", (byte) 105, 66);
                        encryptedStrings[3] = MessageSender.decodeMessage("", (byte) 105, 68);
                        encryptedStrings[4] = StringDecoderB.decodeLiteral("", (byte) 105, 69);
                        encryptedStrings[5] = StringDecoder7.decodeText("", (byte) 105, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = ChannelStringsE.decodeString("", (byte) 105, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = AddressFilter.decodeString("", (byte) 105, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (final Throwable t) {
            // rethrow lets checked exceptions leave a method that declares none; writing throw
            // keeps the compiler's flow analysis satisfied.
            throw rethrow(t);
        }
    }

    /**
     * Matches bootstrapType: given a lookup, a name and a requested type, it finds a static method
     * of this class whose descriptor is decoded by MethodTypeDecoder. It adapts that method with
     * asType to the requested type and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(ReflectiveTitleSender.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MethodTypeDecoder.decodeLiteral("", (byte) 51, 69), ReflectiveTitleSender.class.getClassLoader())).asType(methodType));
        }
        catch (final Exception ex) {
            // Lookup or asType failures become a RuntimeException naming the requested name and
            // type; linkCallSite then wraps it in BootstrapMethodError.
            throw new RuntimeException(MethodTypeDecoder.decodeMessage("", (byte) 51, 68) + name + ErrorMessageDecoder.decodeMessage("", (byte) 51, 68) + methodType.toString(), ex);
        }
    }

    // Decrypts and caches the string at the given index; found by name from the bootstrap method.
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed masks, so the same index passed with a
        // different key yields a different DES key.
        final long derivedKey = key ^ 0x5fL ^ 0xca3ef70058cc41a9L;
        // Decryption and key setup run only on the first request for an index; later calls return
        // the cached string without touching the cipher.
        if (ReflectiveTitleSender.decryptionCache[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            }
            catch (final Exception ex) {
                // Failure to obtain the cipher or key factory drops the original exception and
                // throws only a decoded message.
                throw new RuntimeException(KeyedTextDecoder.decodeLiteral("", (byte) 12, 69));
            }
            final byte[] keyBytes = new byte[8];
            // Same big-endian byte split as in loadEncryptedStrings, so keyBytes[0] holds the most
            // significant byte of derivedKey.
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (derivedKey << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded to bytes, decrypted, then read as UTF-8 before caching.
            ReflectiveTitleSender.decryptionCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(ReflectiveTitleSender.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return ReflectiveTitleSender.decryptionCache[index];
    }

    @Override
    public void verifyPlayer(final Player player) {
        // Also reached from handleJoin when both texts are empty.
        player.resetTitle();
    }

    /**
     * Resolution happens eagerly, so a missing constructor or method fails here with
     * NoSuchMethodException rather than on first join.
     */
    public ReflectiveTitleSender() throws NoSuchMethodException {
        // loadFirstClass receives the decrypted class name and a fresh String array of length
        // emptyArrayLength.
        final Class<?> firstClass = ReflectionHelper.loadFirstClass(decryptSiteE(ReflectiveTitleSender.reversedZeroPlaceholder, ReflectiveTitleSender.keyPartA ^ ReflectiveTitleSender.keyPartB), new String[ReflectiveTitleSender.emptyArrayLength]);
        // The slots are filled by index fields, and this order is the one handleJoin's argument
        // array must follow.
        final Class<?>[] constructorTypes = new Class[ReflectiveTitleSender.constructorParamCount];
        constructorTypes[ReflectiveTitleSender.stringParamIndexA] = String.class;
        constructorTypes[ReflectiveTitleSender.stringParamIndexB] = String.class;
        constructorTypes[ReflectiveTitleSender.intParamIndexA] = int.class;
        constructorTypes[ReflectiveTitleSender.intParamIndexB] = int.class;
        constructorTypes[ReflectiveTitleSender.intParamIndexC] = int.class;
        this.titleConstructor = firstClass.getConstructor(constructorTypes);
        final String methodName = decryptSiteF(ReflectiveTitleSender.nameSuffixMaskPlaceholderA, ReflectiveTitleSender.methodReverseMask ^ ReflectiveTitleSender.nameSuffixKeyPlaceholderA);
        final Class<?>[] methodTypes = new Class[ReflectiveTitleSender.methodParamCount];
        methodTypes[ReflectiveTitleSender.methodParamIndex] = firstClass;
        // getMethod finds only public methods, here on the Player type, taking the loaded class as
        // parameter.
        this.titleMethod = Player.class.getMethod(methodName, methodTypes);
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Uses cell 0. The first call links the site through bootstrapHandle and linkCallSite and
     * stores the result. invokeExact needs the exact (int, long) to String shape of decryptType,
     * which the parameter types and the String cast supply. A stored LinkageError is rethrown on
     * every call.
     */
    private static String decryptSiteA(final int index, final long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (final LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (final Throwable t) {
            // Throwables from the target, checked ones included, leave unchanged.
            throw Linkage.rethrowUnchecked(t);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by all six sites, so lookup happens once even when
     * several sites link.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveTitleSender.class, "", bootstrapType()), null);
            }
            catch (final ReflectiveOperationException error) {
                // Reflective failures are converted by linkFailure so the cell always stores a
                // LinkageError that get can rethrow.
                linked = Linkage.keep(1, null, Linkage.linkFailure(error));
            }
            catch (final LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Every site's invokeExact depends on this exact shape; changing a parameter to Integer or
     * Long would raise WrongMethodTypeException at call time.
     */
    private static MethodType decryptType() {
        final Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking as decryptSiteA on cell 2; used for the default subtitle.
     */
    private static String decryptSiteB(final int index, final long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (final LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (final Throwable t) {
            throw Linkage.rethrowUnchecked(t);
        }
    }

    /**
     * Cell 3; supplies the prefix of handleJoin's error message.
     */
    private static String decryptSiteC(final int index, final long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (final LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (final Throwable t) {
            throw Linkage.rethrowUnchecked(t);
        }
    }

    /**
     * Cell 4; supplies the suffix after the player's name in that message.
     */
    private static String decryptSiteD(final int index, final long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (final LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (final Throwable t) {
            throw Linkage.rethrowUnchecked(t);
        }
    }

    /**
     * Cell 5; supplies the class name the constructor loads.
     */
    private static String decryptSiteE(final int index, final long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (final LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (final Throwable t) {
            throw Linkage.rethrowUnchecked(t);
        }
    }

    /**
     * Cell 6; supplies the Player method name the constructor looks up.
     */
    private static String decryptSiteF(final int index, final long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (final LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (final Throwable t) {
            throw Linkage.rethrowUnchecked(t);
        }
    }

    // Lazily linked call sites and handles, one cell each; a failed link is kept and rethrown on use.
    private static final class Linkage {
        /**
         * Seven cells: 0 and 2 to 6 for the sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored value; a thread that loses the race returns the
         * winner's entry, so all threads see one result per cell.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on each call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The array carries lookup, name and requested type; the bootstrap must return a CallSite
         * whose target type equals array[2], checked first by identity and then by equals.
         */
        static Object linkCallSite(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                final MethodType type = ((CallSite) invokeWithArguments).getTarget().type();
                final Object expected = array[2];
                if (expected == type) {
                    return invokeWithArguments;
                }
                if (type.equals(expected)) {
                    return invokeWithArguments;
                }
                throw new WrongMethodTypeException();
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object linkConstant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned directly; otherwise the exception type picks the error,
         * for example a NoSuchMethodException without a cause becomes a NoSuchMethodError whose
         * cause is that exception.
         */
        static LinkageError linkFailure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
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
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by every site so invokeExact's
         * Throwable needs no declaration.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
