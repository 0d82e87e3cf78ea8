/*
 * Sends a title and subtitle to a Bukkit player by building a title packet object through
 * reflection and passing it to a Player method found when the instance is constructed. The packet
 * class name, the send method name, the default texts and the error texts all come from small
 * static lookup helpers. Each helper links a call site once through a bootstrap handle, stores the
 * outcome in its own cell of a shared atomic array, and then calls the linked target with an index
 * and a key. The bootstrap binds that target to the decrypting method a, which decodes a Base64
 * entry of encryptedStrings and caches the result. The static initializer must finish first,
 * because it sets the indices, counts and keys and fills encryptedStrings before any instance is
 * built.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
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
 * {@link PlayerNotifier} that shows titles through reflection.
 */
public class TitleSender2 implements PlayerNotifier {
    /**
     * Player method that accepts the title packet; it is looked up once in the constructor and
     * invoked on every showTitle call.
     */
    private final Method playerMethod;
    /**
     * Public five-argument constructor of the packet class, with two String slots and three int
     * slots at the positions given by the *TypeIndex fields.
     */
    private final Constructor<?> constructor;

    /**
     * Index passed, together with the XOR of keyHigh and keyLow, to titlePacketClassName. It is
     * set by its own initializer, which runs before the static block because it comes earlier in
     * the source.
     */
    private static int classNameIndex = 0 >>> 38 | 0 << ~38 + 1;
    /**
     * Seed written by loadEncryptedStrings when it derives its key bytes.
     */
    private static long keySeed;
    private static long keyHigh;
    private static long keyLow;
    /**
     * Array sizes and slot positions for the reflective parameter-type arrays built in the
     * constructor.
     */
    private static int emptyArrayLength;
    private static int constructorParamCount;
    private static int titleTypeIndex;
    private static int subtitleTypeIndex;
    private static int fadeInTypeIndex;
    private static int stayTypeIndex;
    private static int fadeOutTypeIndex;
    private static int sendMethodNameIndex;
    private static long sendMethodNameKey;
    private static int sendParamCount;
    private static int packetParamIndex;
    /**
     * Index, mask and key for the string lookups. Where a mask exists, callers AND it with the
     * index before passing it on, as showTitle does.
     */
    private static int defaultTitleIndex;
    private static int defaultTitleMask;
    private static long defaultTitleKey;
    private static int defaultSubtitleIndex;
    private static long defaultSubtitleKey;
    /**
     * Array size and slot positions for the argument arrays built in showTitle; they must agree
     * with the parameter positions chosen above.
     */
    private static int constructorArgCount;
    private static int titleArgIndex;
    private static int subtitleArgIndex;
    private static int fadeInArgIndex;
    private static int stayArgIndex;
    private static int fadeOutArgIndex;
    private static int invokeArgCount;
    private static int packetArgIndex;
    private static int errorPrefixIndex;
    private static int errorPrefixMask;
    private static long errorPrefixKey;
    private static int errorSuffixIndex;
    private static int errorSuffixMask;
    private static long errorSuffixKey;
    /**
     * Lengths of the two string tables. decryptedStrings caches the results of a() by string id,
     * and encryptedStrings holds the Base64 inputs that a() reads.
     */
    private static int decryptedCount;
    private static int encryptedCount;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    /**
     * Resolves the packet class and its constructor, then the Player method that takes that class.
     * A missing constructor or method surfaces as the declared NoSuchMethodException, so an
     * instance is never built half-linked.
     */
    public TitleSender2() throws NoSuchMethodException {
        Class<?> clazz = ReflectionHelper2.findClass(titlePacketClassName(classNameIndex, keyHigh ^ keyLow), new String[emptyArrayLength]);
        Class<?>[] parameterTypes = new Class<?>[constructorParamCount];
        parameterTypes[titleTypeIndex] = String.class;
        parameterTypes[subtitleTypeIndex] = String.class;
        parameterTypes[fadeInTypeIndex] = int.class;
        parameterTypes[stayTypeIndex] = int.class;
        parameterTypes[fadeOutTypeIndex] = int.class;
        // getConstructor only finds public constructors whose parameter types match exactly and in
        // order.
        constructor = clazz.getConstructor(parameterTypes);
        Class<?> playerClass = Player.class;
        String methodName = sendMethodName(sendMethodNameIndex, sendMethodNameKey);
        Class<?>[] methodParameterTypes = new Class<?>[sendParamCount];
        methodParameterTypes[packetParamIndex] = clazz;
        // getMethod searches public members, including inherited ones, so the send method may be
        // declared on a superinterface of Player.
        playerMethod = playerClass.getMethod(methodName, methodParameterTypes);
    }

    static {
        // Every value below is fixed at class load. The JVM finishes this block before any
        // constructor or showTitle call can read these fields.
        keyHigh = Long.reverse(7524606533573005605L);
        keyLow = Long.reverse(-7349874591868649472L);
        emptyArrayLength = 0 >>> 167 | 0 << ~167 + 1;
        constructorParamCount = 327680 >>> 144 | 327680 << -144;
        titleTypeIndex = (0 >>> 198 | 0 << -198) & ~0;
        subtitleTypeIndex = Integer.reverse(-2147483648);
        fadeInTypeIndex = Integer.reverse(1073741824);
        stayTypeIndex = Integer.reverse(-1073741824);
        fadeOutTypeIndex = (131072 >>> 15 | 131072 << ~15 + 1) & ~0;
        sendMethodNameIndex = Integer.reverse(-2147483648);
        sendMethodNameKey = Long.reverse(-978189562902490843L);
        sendParamCount = 65536 >>> 208 | 65536 << -208;
        packetParamIndex = 0 >>> 210 | 0 << -210;
        defaultTitleIndex = (131072 >>> 208 | 131072 << -208) & ~0;
        defaultTitleMask = Integer.reverse(-1);
        defaultTitleKey = Long.reverse(-978189562902490843L);
        defaultSubtitleIndex = Integer.reverse(-1073741824);
        defaultSubtitleKey = Long.reverse(-978189562902490843L);
        constructorArgCount = (640 >>> 167 | 640 << -167) & ~0;
        titleArgIndex = Integer.reverse(0);
        subtitleArgIndex = Integer.reverse(-2147483648);
        fadeInArgIndex = 1048576 >>> 179 | 1048576 << -179;
        stayArgIndex = 3145728 >>> 148 | 3145728 << -148;
        fadeOutArgIndex = Integer.reverse(536870912);
        invokeArgCount = Integer.reverse(-2147483648);
        packetArgIndex = (0 >>> 118 | 0 << -118) & ~0;
        errorPrefixIndex = (16 >>> 34 | 16 << ~34 + 1) & ~0;
        errorPrefixMask = (-1 >>> 3 | -1 << ~3 + 1) & ~0;
        errorPrefixKey = Long.reverse(-978189562902490843L);
        errorSuffixIndex = (1342177280 >>> 92 | 1342177280 << ~92 + 1) & ~0;
        errorSuffixMask = Integer.reverse(-1);
        errorSuffixKey = Long.reverse(-978189562902490843L);
        decryptedCount = (12582912 >>> 21 | 12582912 << ~21 + 1) & ~0;
        encryptedCount = 12 >>> 33 | 12 << ~33 + 1;
        // Both tables are allocated here, ahead of loadEncryptedStrings, which writes into
        // encryptedStrings and would otherwise hit a null array.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        loadEncryptedStrings();
    }

    /**
     * Fills encryptedStrings through the decoder helpers. Any failure, checked or not, leaves
     * unchanged through rethrow; thrown from the static initializer, the JVM reports it as
     * ExceptionInInitializerError unless it is already an Error.
     */
    private static void loadEncryptedStrings() {
        try {
            keySeed = -6589949130114386410L;
            long key = keySeed ^ 0xcc4dec485d815ff3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key big-endian. Byte 0 is the top eight bits; for i from 1 to 7,
            // the left shift by 8*i drops the higher bytes so that >>> 56 leaves byte i. For
            // example, key 0x0102030405060708 gives bytes 01, 02 and so on through 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int batches = 1;
            // Each pass of the loop picks one switch group by its batch number and writes slots of
            // encryptedStrings, which a() later decodes by index.
            for (int batch = 0; batch < batches; batch++) {
                switch (batch) {
                    case 0:
                        encryptedStrings[0] = CaptchaStringDecoder.decode("", (byte) 121, 66);
                        encryptedStrings[1] = StringDecoderB2.decode("", (byte) 121, 66);
                        encryptedStrings[2] = StringDecoderK.unmask("", (byte) 121, 65);
                        encryptedStrings[3] = CaptchaStringDecoder.decrypt("", (byte) 121, 68);
                        encryptedStrings[4] = ByteStringDecoder.resolve("", (byte) 121, 67);
                        encryptedStrings[5] = StringDecryptorE2.reveal("", (byte) 121, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecryptorG.decrypt("", (byte) 121, 68);
                        encryptedStrings[1] = DescriptorDecoder3.reveal("", (byte) 121, 70);
                        encryptedStrings[2] = StringDecoderC3.unscramble("", (byte) 121, 69);
                        encryptedStrings[3] = StringDecoderC3.resolve("", (byte) 121, 67);
                        encryptedStrings[4] = StringDecoderE.unscramble("", (byte) 121, 69);
                        encryptedStrings[5] = StringDecryptorE2.decrypt("", (byte) 121, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderK.decrypt("", (byte) 121, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = DescriptorDecoder2.unmask("", (byte) 121, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow never returns normally; writing it after throw only lets the path be treated
            // as ending here.
            throw rethrow(thrown);
        }
    }

    // Links each string call site to the static decryption method "a"
    @SuppressWarnings("unused")
    private static Object bootstrap(Lookup lookup, String name, MethodType methodType) {
        Class<TitleSender2> clazz = TitleSender2.class;
        try {
            String descriptor = StringDecryptorE2.resolve("", (byte) 86, 67);
            // Parses the decoded descriptor into a MethodType using this class's loader, so the
            // types named in it resolve as this class sees them.
            MethodType fromMethodDescriptorString = MethodType.fromMethodDescriptorString(descriptor, clazz.getClassLoader());
            // asType adapts the found handle to the type the caller requested. Its
            // WrongMethodTypeException is caught below, like a lookup failure.
            return new MutableCallSite(
                    lookup.findStatic(clazz, new String(new byte[] {(byte) 97}, StandardCharsets.UTF_8), fromMethodDescriptorString).asType(methodType));
        } catch (Exception ex) {
            // Wraps any parse, lookup or conversion failure with the requested name and type in
            // the message, and keeps the cause.
            throw new RuntimeException(StringDecoder7.unmask("", (byte) 86, 65) + name + DescriptorDecoder3.reveal("", (byte) 86, 70) + methodType.toString(), ex);
        }
    }

    /**
     * Clears whatever title the player currently sees, through the Bukkit API without reflection.
     */
    @Override
    public void hide(Player player) {
        player.resetTitle();
    }

    /**
     * Builds and sends one title packet. If both texts are empty the title is cleared instead; if
     * only one is empty it is replaced by a decoded default. A null title or subtitle throws
     * NullPointerException at the isEmpty checks.
     */
    @Override
    public void showTitle(Player player, String title, String subtitle, int fadeIn, int timeout, int fadeOut) {
        if (title.isEmpty() && subtitle.isEmpty()) {
            hide(player);
            return;
        }
        if (title.isEmpty()) {
            title = defaultTitle(defaultTitleIndex & defaultTitleMask, defaultTitleKey);
        }
        if (subtitle.isEmpty()) {
            subtitle = defaultSubtitle(defaultSubtitleIndex, defaultSubtitleKey);
        }
        try {
            // Arguments go into the positions the constructor's parameter types were given in. The
            // int values are autoboxed here and unboxed again by newInstance.
            Object[] constructorArgs = new Object[constructorArgCount];
            constructorArgs[titleArgIndex] = title;
            constructorArgs[subtitleArgIndex] = subtitle;
            constructorArgs[fadeInArgIndex] = fadeIn;
            constructorArgs[stayArgIndex] = timeout;
            constructorArgs[fadeOutArgIndex] = fadeOut;
            Object titlePacket = constructor.newInstance(constructorArgs);
            Object[] invokeArgs = new Object[invokeArgCount];
            invokeArgs[packetArgIndex] = titlePacket;
            // An exception thrown inside the Player method arrives as InvocationTargetException,
            // which the catch below also covers, as it does InstantiationException from
            // newInstance.
            playerMethod.invoke(player, invokeArgs);
        } catch (ReflectiveOperationException ex) {
            // The message joins a decoded prefix, the player's name and a decoded suffix, and the
            // reflective exception stays as the cause.
            throw new RuntimeException(errorPrefix(errorPrefixIndex & errorPrefixMask, errorPrefixKey) + player.getName() + errorSuffix(errorSuffixIndex & errorSuffixMask, errorSuffixKey),
                    ex);
        }
    }

    /**
     * Throws any Throwable without declaring it. T is erased, so the cast is unchecked and checked
     * exceptions pass through unwrapped. The RuntimeException return type only lets callers write
     * throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int stringId, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the seed passed in, but only the first call for an id decrypts. Later
        // calls with the same id return the cached string whatever seed they pass.
        long key = seed ^ 0x59L ^ 0xcc4dec485d815ff3L;
        // stringId must lie within both tables, or an ArrayIndexOutOfBoundsException is thrown.
        if (decryptedStrings[stringId] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or the key factory becomes a RuntimeException with
                // a decoded message, without the original exception as its cause.
                throw new RuntimeException(CaptchaStringDecoder.decrypt("", (byte) 102, 68));
            }

            byte[] keyBytes = new byte[8];
            // Same big-endian split of the key into eight bytes as in loadEncryptedStrings.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(
                    2,
                    skf.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded, then decrypted, then read as UTF-8. Bad padding or block
            // size surfaces as the checked exceptions this method declares.
            decryptedStrings[stringId] =
                    new String(
                            cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringId])),
                            StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringId];
    }

    /**
     * Holds one linkage outcome: either a value or the LinkageError that linking raised. A failed
     * link is therefore reported the same way on every later use instead of being retried.
     */
    private static final class CallSiteLink {
        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned
         * as is; otherwise the default is IncompatibleClassChangeError, replaced by
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError when the exception is of that
         * kind.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                failure = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the underlying cause if there is one, and otherwise the
            // reflective exception itself.
            failure.initCause(error.getCause() == null ? error : error.getCause());
            return failure;
        }

        /**
         * compareAndSet stores only into an empty cell. When threads race, the first stored
         * outcome wins and every caller gets that same one back.
         */
        static CallSiteLink keep(int cell, Object linked, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLink(linked, error));
            return cells.get(cell);
        }

        /**
         * Runs the bootstrap with a lookup, a name and a type, and checks the result: it must be a
         * CallSite whose target type equals the requested type in args[2]. Errors pass through
         * unchanged; any other throwable becomes BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrapHandle, Object... args) {
            try {
                Object site = bootstrapHandle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first of type Lookup. Its result
         * goes through an identity handle for the class in args[2], which checks the result
         * against that class.
         */
        static Object constant(MethodHandle bootstrapHandle, Object... args) {
            try {
                if (bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapHandle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the lookup helpers to pass target
         * failures on.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        /**
         * Seven cells: 0 class name, 1 bootstrap handle, 2 send method name, 3 default title, 4
         * default subtitle, 5 error prefix, 6 error suffix.
         */
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(7);
    }

    /**
     * The (int, long) to String type matches a(int, long); invokeExact in the helpers needs
     * exactly this type.
     */
    private static MethodType stringSiteType() {
        Class<?>[] args = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    /**
     * Shape of bootstrap: a Lookup, a name and a MethodType in, an Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[] {Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Finds the bootstrap method as a handle once and caches either the handle or the lookup
     * failure in cell 1. A cached failure is thrown again on each call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLink linked = CallSiteLink.cells.get(1);
        if (linked == null) {
            try {
                Lookup caller = MethodHandles.lookup();
                MethodHandle handle = caller.findStatic(TitleSender2.class, "", bootstrapType());
                linked = CallSiteLink.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLink.keep(1, null, CallSiteLink.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLink.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Every string helper follows these steps with its own cell. On first use it links a call site
     * through bootstrapHandle and caches the site or the LinkageError, then calls the target with
     * the index and key. The String cast and the int and long arguments make the invokeExact type
     * equal stringSiteType, which site already checked against the target.
     */
    private static String titlePacketClassName(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(0);
        if (linked == null) {
            try {
                MethodType type = stringSiteType();
                Object site = CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", type);
                linked = CallSiteLink.keep(0, site, null);
            } catch (LinkageError e) {
                linked = CallSiteLink.keep(0, null, e);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            String result = (String) site.getTarget().invokeExact(index, key);
            return result;
        } catch (Throwable t) {
            // Any throwable from the target, checked or not, propagates unchanged.
            throw CallSiteLink.pass(t);
        }
    }

    /**
     * Same steps as titlePacketClassName, using cell 2; the result names the Player method looked
     * up in the constructor.
     */
    private static String sendMethodName(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(2);
        if (linked == null) {
            try {
                MethodType type = stringSiteType();
                Object site = CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", type);
                linked = CallSiteLink.keep(2, site, null);
            } catch (LinkageError e) {
                linked = CallSiteLink.keep(2, null, e);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            String result = (String) site.getTarget().invokeExact(index, key);
            return result;
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    /**
     * Cell 3; supplies the title used when showTitle receives an empty one.
     */
    private static String defaultTitle(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(3);
        if (linked == null) {
            try {
                MethodType type = stringSiteType();
                Object site = CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", type);
                linked = CallSiteLink.keep(3, site, null);
            } catch (LinkageError e) {
                linked = CallSiteLink.keep(3, null, e);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            String result = (String) site.getTarget().invokeExact(index, key);
            return result;
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    /**
     * Cell 4; supplies the subtitle used when showTitle receives an empty one.
     */
    private static String defaultSubtitle(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(4);
        if (linked == null) {
            try {
                MethodType type = stringSiteType();
                Object site = CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", type);
                linked = CallSiteLink.keep(4, site, null);
            } catch (LinkageError e) {
                linked = CallSiteLink.keep(4, null, e);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            String result = (String) site.getTarget().invokeExact(index, key);
            return result;
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    /**
     * Cell 5; supplies the text placed before the player's name in showTitle's error message.
     */
    private static String errorPrefix(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(5);
        if (linked == null) {
            try {
                MethodType type = stringSiteType();
                Object site = CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", type);
                linked = CallSiteLink.keep(5, site, null);
            } catch (LinkageError e) {
                linked = CallSiteLink.keep(5, null, e);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            String result = (String) site.getTarget().invokeExact(index, key);
            return result;
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    /**
     * Cell 6; supplies the text placed after the player's name in that message.
     */
    private static String errorSuffix(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(6);
        if (linked == null) {
            try {
                MethodType type = stringSiteType();
                Object site = CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", type);
                linked = CallSiteLink.keep(6, site, null);
            } catch (LinkageError e) {
                linked = CallSiteLink.keep(6, null, e);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            String result = (String) site.getTarget().invokeExact(index, key);
            return result;
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }
}
