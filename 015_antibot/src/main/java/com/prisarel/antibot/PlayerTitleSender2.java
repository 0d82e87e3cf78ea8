/*
 * Sends a title and subtitle to a Bukkit player through reflection, or resets the player's title
 * when both texts are empty. The constructor resolves a title class, its five-argument public
 * constructor and a Player method that takes one instance of that class; the six-argument verify
 * builds an instance and invokes that method on the player. The class and method names, the
 * default texts and the error-message parts are produced at run time by the decode methods below.
 * Each decode method goes through a call site linked by the bootstrap c and kept in a
 * CallSiteLinkage cell, and a() decrypts an entry of a static string table that the static
 * initializer fills with Base64 ciphertext.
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
 * Implements both VerificationHandler overloads. The reflective handles are resolved once per
 * instance in the constructor, so each later call to verify only allocates and invokes.
 */
public class PlayerTitleSender2 implements VerificationHandler {

    private static final int emptyStringArrayLength = Integer.reverse(0); // 0
    private static final int classNameIndex = (0 >>> 201 | 0 << ~201 + 1) & ~0; // 0
    private static final long classNameKeyA = Long.reverse(-1483431274647812334L);
    private static final long classNameKeyB = Long.reverse(1152921504606846976L); // 8
    private static final int titleParamIndex = Integer.reverse(0); // 0
    private static final int subtitleParamIndex = 8 >>> 99 | 8 << -99; // 1
    private static final int intParamIndex = 16384 >>> 141 | 16384 << ~141 + 1; // 2
    private static final int stayParamIndex = -1073741824 >>> 158 | -1073741824 << -158; // 3
    private static final int fadeOutParamIndex = 32768 >>> 77 | 32768 << ~77 + 1; // 4
    private static final int methodNameSlot = Integer.reverse(Integer.MIN_VALUE); // 1
    private static final long methodNameKey = Long.reverse(-1483431274647812334L);
    private static final long methodNameKeyB = Long.reverse(1152921504606846976L); // 8
    private static final int paramTypeCount = Integer.reverse(Integer.MIN_VALUE); // 1
    private static final int messageParamIndex = Integer.reverse(0); // 0
    private static final int ctorParamCount = (320 >>> 6 | 320 << ~6 + 1) & ~0; // 5
    private static final int defaultTitleSlot = Integer.reverse(1073741824); // 2
    private static final long defaultTitleKey = Long.reverse(-1483431274647812334L);
    private static final long defaultTitleMask = Long.reverse(1152921504606846976L); // 8
    private static final int subtitleSlot = 48 >>> 196 | 48 << ~196 + 1; // 3
    private static final int subtitleMaskAll = Integer.reverse(-1); // -1
    private static final long defaultSubtitleKey = Long.reverse(-330509770040965358L);
    private static final int titleArgCount = Integer.reverse(-1610612736); // 5
    private static final int titleArgIndex = Integer.reverse(0); // 0
    private static final int subtitleArgIndex = Integer.reverse(Integer.MIN_VALUE); // 1
    private static final int fadeInArgIndex = Integer.reverse(1073741824); // 2
    private static final int stayArgIndex = 12 >>> 226 | 12 << ~226 + 1; // 3
    private static final int fadeOutArgIndex = Integer.reverse(536870912); // 4
    private static final int invokeArgCount = (32768 >>> 15 | 32768 << -15) & ~0; // 1
    private static final int invokeTargetIndex = Integer.reverse(0); // 0
    private static final int errorPrefixIndex = (65536 >>> 14 | 65536 << ~14 + 1) & ~0; // 4
    private static final long errorPrefixKeyA = Long.reverse(-1483431274647812334L);
    private static final long errorPrefixKeyB = Long.reverse(1152921504606846976L); // 8
    private static final int errorSuffixIndex = (1073741825 >>> 222 | 1073741825 << -222) & ~0; // 5
    private static final long errorSuffixKeyA = Long.reverse(-1483431274647812334L);
    private static final long errorSuffixKeyB = Long.reverse(1152921504606846976L); // 8
    private static final long decoderKey = 5251645223898158807L;
    /**
     * Sizes the decrypted-string cache; it must match encryptedStringCount, because a() uses the
     * same index in both arrays, so valid indices are 0 to 5.
     */
    private static final int decodedCacheSize = 24576 >>> 76 | 24576 << -76; // 6
    private static final int encryptedStringCount = Integer.reverse(1610612736); // 6
    /**
     * Cache of decrypted entries, parallel to encryptedStrings; a null slot means that entry has
     * not been decrypted yet.
     */
    private static final String[] decodedStrings;
    /**
     * Base64 ciphertext for each table entry, written by initEncryptedStrings and read only by
     * a().
     */
    private static final String[] encryptedStrings;

    static {
        // The static fields above are not compile-time constants, so they are set in textual order
        // before this block runs; if the block were moved above decodedCacheSize or
        // encryptedStringCount, both arrays would be created with length zero.
        decodedStrings = new String[decodedCacheSize];
        encryptedStrings = new String[encryptedStringCount];
        // Runs after both arrays exist, because it writes into encryptedStrings and a() later
        // indexes decodedStrings at the same position.
        initEncryptedStrings();
    }

    /**
     * Public constructor of the resolved title class, taking two Strings and three ints in that
     * order; verify passes its arguments in the same order.
     */
    private final Constructor<?> titleConstructor;
    /**
     * Player method taking one parameter of the title class; it is invoked with the object built
     * from titleConstructor.
     */
    private final Method sendTitleMethod;

    public PlayerTitleSender2() throws NoSuchMethodException {
        // The title class has to be resolved first, because both the constructor lookup and the
        // Player method's parameter type depend on it. The name comes from a decode call, and
        // ClassFinder receives an empty String array.
        Class<?> titleClass = ClassFinder.forName(decodeClassName(classNameIndex, classNameKeyA ^ classNameKeyB), new String[emptyStringArrayLength]);
        // Parameter types go in by index: two Strings at positions 0 and 1, then three ints at
        // positions 2 to 4. getConstructor matches only a public constructor with exactly this
        // list and throws NoSuchMethodException otherwise, which makes construction fail.
        Class<?>[] ctorParamTypes = new Class[ctorParamCount];
        ctorParamTypes[titleParamIndex] = String.class;
        ctorParamTypes[subtitleParamIndex] = String.class;
        ctorParamTypes[intParamIndex] = int.class;
        ctorParamTypes[stayParamIndex] = int.class;
        ctorParamTypes[fadeOutParamIndex] = int.class;
        this.titleConstructor = titleClass.getConstructor(ctorParamTypes);
        Class<?>[] methodParamTypes = new Class[paramTypeCount];
        methodParamTypes[messageParamIndex] = titleClass;
        // Looks up a public Player method, possibly inherited, whose decoded name matches and
        // whose single parameter is the title class; a mismatch throws NoSuchMethodException out
        // of the constructor.
        this.sendTitleMethod = Player.class.getMethod(decodeMethodName(methodNameSlot, methodNameKey ^ methodNameKeyB), methodParamTypes);
    }

    // Decrypts the string table entry at the given index once and caches it; looked up by name from the bootstrap.
    private static String a(int i, long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is derived from j each time, but decryption runs only while the slot is still
        // null, so each index is decrypted once and later calls return the cached String. An index
        // outside 0 to 5 throws ArrayIndexOutOfBoundsException.
        Cipher cipher;
        SecretKeyFactory keyFactory;
        long keyMaterial = j ^ 8L ^ 0xe82a8c21d330bb3eL;
        if (decodedStrings[i] == null) {
            try {
                // The cipher transformation and the key-factory algorithm are built from byte
                // arrays at run time and are looked up only when an entry still needs decrypting.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (17 + 51), (byte) (11 + 58), (byte) (51 + 32), (byte) (10 + 37), (byte) (6 + 61), (byte) (15 + 51), (byte) (14 + 53), (byte) (33 + 14), (byte) (30 + 50), (byte) (48 + 27), (byte) (24 + 43), (byte) (17 + 66), (byte) (17 + 36), (byte) (17 + 63), 97, (byte) (34 + 66), (byte) (99 + 1), 105, (byte) (35 + 75), (byte) (3 + 100)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (41 + 27), (byte) (36 + 33), 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The original exception is not attached as a cause; only a decoded message is
                // carried.
                throw new RuntimeException(StringDecoder10.decode("\u0454\u0461\u0460\u0423\u0463\u045f\u045a\u0463\u046e\u045d\u042a\u045d\u046b\u0472\u0468\u0462\u0470\u0476\u0432\u07c2\u07c5\u07c4\u07c5\u07ca\u07c3\u07bd\u07d2", (byte) 20, 68));
            }

            // DESKeySpec reads the first eight bytes as the key, so the 64-bit key material is
            // spread over exactly eight bytes.
            byte[] keyBytes = new byte[8];

            // The bytes are taken big-endian: byte 0 is the top eight bits, and pass pos shifts
            // byte pos to the top and then down to the low eight bits. For material
            // 0x0102030405060708, the bytes are 01, 02, up to 08.
            keyBytes[0] = (byte) (int) (keyMaterial >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte) (int) (keyMaterial << pos * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the cipher also gets an eight-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, read as UTF-8 and cached, so a bad
            // entry throws here on every call and nothing is cached for it.
            decodedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decodedStrings[i];
    }

    /**
     * Holds the outcome of linking one call site or handle, either a value or the LinkageError
     * raised while producing it. Results live in a shared array of seven cells, one per linking
     * method: 0 for the default title, 1 for the bootstrap handle, 2 for the default subtitle, 3
     * and 4 for the error parts, 5 for the class name and 6 for the method name.
     */
    private static final class CallSiteLinkage {

        /**
         * Each slot starts null, which the callers read as not yet linked; after a successful keep
         * the slot never goes back to null.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(
                Object value,
                LinkageError error
        ) {

            this.value = value;

            this.error = error;
        }

        /**
         * Only the first result stored for an index is kept: compareAndSet succeeds only while the
         * slot is null. The method then returns whatever the slot holds, so a thread that loses a
         * race gets the winner's value or error and not its own.
         */
        static CallSiteLinkage keep(
                int index,
                Object value,
                LinkageError error
        ) {

            cells.compareAndSet(
                    index,
                    null,
                    new CallSiteLinkage(
                            value,
                            error
                    )
            );

            return cells.get(index);
        }

        /**
         * A cached failure is thrown again on every call, so a site that failed to link once stays
         * failed for the life of the class.
         */
        Object get() {

            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals the requested MethodType at argument index 2. Errors
         * pass through unchanged, and any other Throwable is wrapped in BootstrapMethodError, so
         * callers only need to catch LinkageError.
         */
        static Object site(
                MethodHandle bootstrap,
                Object... arguments
        ) {

            try {

                Object result =
                        bootstrap.invokeWithArguments(arguments);

                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // c builds its site from handle.asType(type), so its target type equals the
                // requested type and this check passes for sites made by c.
                if (!(((CallSite) result)
                        .getTarget()
                        .type()
                        .equals(arguments[2]))) {

                    throw new WrongMethodTypeException();
                }

                return result;

            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(
                MethodHandle bootstrap,
                Object... arguments
        ) {

            try {

                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0)
                        != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity(
                        (Class<?>) arguments[2]
                ).invoke(bootstrap.invokeWithArguments(arguments));

            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError. A LinkageError cause
         * is returned as it is; otherwise the default is IncompatibleClassChangeError, replaced by
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type. The cause
         * is set to the exception's own cause, or to the exception when it has none. Example: a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(
                ReflectiveOperationException exception
        ) {

            if (exception.getCause() instanceof LinkageError) {

                return (LinkageError)
                        exception.getCause();
            }

            LinkageError linkage =
                    new IncompatibleClassChangeError(
                            exception.getMessage()
                    );

            if (exception instanceof IllegalAccessException)
                linkage = new IllegalAccessError(
                        exception.getMessage()
                );

            if (exception instanceof NoSuchMethodException)
                linkage = new NoSuchMethodError(
                        exception.getMessage()
                );

            if (exception instanceof NoSuchFieldException)
                linkage = new NoSuchFieldError(
                        exception.getMessage()
                );

            linkage.initCause(
                    exception.getCause() == null
                            ? exception
                            : exception.getCause()
            );

            return linkage;
        }

        /**
         * Throws its argument with an unchecked cast to T, so a checked Throwable leaves without
         * being declared. The RuntimeException return type lets callers write throw pass(x), but
         * the method never returns.
         */
        static <T extends Throwable> RuntimeException pass(
                Throwable throwable
        ) throws T {

            throw (T) throwable;
        }
    }

    @Override
    public void verify(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Both texts empty means the player's title is cleared and nothing is built. A null title
        // or subtitle throws NullPointerException here.
        if (title.isEmpty() && subtitle.isEmpty()) {
            verify(player);
        } else {
            // When only one text is empty, it is replaced by a decoded default. For example, title
            // "" with subtitle "Hi" sends the default title over "Hi".
            if (title.isEmpty()) {
                title = decodeDefaultTitle(defaultTitleSlot, defaultTitleKey ^ defaultTitleMask);
            }
            if (subtitle.isEmpty()) {
                subtitle = decodeDefaultSubtitle(subtitleSlot & subtitleMaskAll, defaultSubtitleKey);
            }
            try {
                // The argument order must match the parameter list built in the constructor; the
                // int values are boxed here and unboxed by newInstance.
                Object[] titleArgs = new Object[titleArgCount];
                titleArgs[titleArgIndex] = title;
                titleArgs[subtitleArgIndex] = subtitle;
                titleArgs[fadeInArgIndex] = fadeIn;
                titleArgs[stayArgIndex] = stay;
                titleArgs[fadeOutArgIndex] = fadeOut;
                Object titleObject = this.titleConstructor.newInstance(titleArgs);

                Object[] invokeArgs = new Object[invokeArgCount];
                invokeArgs[invokeTargetIndex] = titleObject;
                this.sendTitleMethod.invoke(player, invokeArgs);
            } catch (ReflectiveOperationException ex) {
                throw new RuntimeException(decodeErrorPrefix(errorPrefixIndex, errorPrefixKeyA ^ errorPrefixKeyB) + player.getName() + decodeErrorSuffix(errorSuffixIndex, errorSuffixKeyA ^ errorSuffixKeyB), ex);
            }
        }
    }

    @Override
    public void verify(Player player) {
        // Clears the player's title through the Bukkit API; the six-argument overload also ends up
        // here when both texts are empty.
        player.resetTitle();
    }

    private static void initEncryptedStrings() {
        try {
            Cipher cipher = null;
            SecretKeyFactory keyFactory = null;
            long keyPart = decoderKey;
            long decoderKey = keyPart ^ 0xe82a8c21d330bb3eL;

            int strCount = 1;

            cipher = Cipher.getInstance(new String(new byte[]{(byte) (52 + 16), (byte) (57 + 12), (byte) (28 + 55), (byte) (12 + 35), (byte) (41 + 26), (byte) (48 + 18), (byte) (56 + 11), (byte) (25 + 22), (byte) (57 + 23), (byte) (56 + 19), (byte) (14 + 53), 83, 53, (byte) (29 + 51), (byte) (94 + 3), (byte) (66 + 34), (byte) (42 + 58), (byte) (73 + 32), (byte) (24 + 86), (byte) (10 + 93)}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (14 + 55), 83}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (decoderKey >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (int) (decoderKey << j * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Each pass writes the table entries assigned by the case for its index; the helper
            // results are kept as stored ciphertext and are decrypted only later by a().
            for (int i = 0; i < strCount; i++) {
                switch (i) {
                    case 0:
                        // Each helper takes text, a byte and an int and returns a string that a()
                        // later Base64-decodes and decrypts, so the result must be valid Base64.
                        encryptedStrings[0] = StringCrypt.decode("\u050c\u0540\u0515\u04fe\u053b\u0548\u0538\u051d\u052d\u052d\u0523\u0537\u052d\u0549\u0504\u0541\u0544\u052a\u0550\u0547\u054f\u0517\u0534\u052b\u055d\u055e\u0518\u054f\u052b\u0530\u055d\u0536\u0558\u0564\u055a\u0558\u0535\u0547\u0564\u0538\u0545\u0536\u053e\u0533", (byte) 15, 70);
                        encryptedStrings[1] = EncodedTextDecoder.decode("\u010e\u010a\u0112\u00f5\u0102\u00fc\u0114\u00f0\u00d5\u00d6\u010d\u011d\u0119\u011c\u0100\u00df\u011b\u0126\u0102\u0121\u00e6\u0129\u00f0\u00f1", (byte) 15, 66);
                        encryptedStrings[2] = ExceptionMessageDecoder1.decode("\u0538\u0521\u051b\u0520\u0535\u0516\u0524\u0523\u0547\u0507\u054c\u0513", (byte) 15, 69);
                        encryptedStrings[3] = StringDecoder16.decode("\u0538\u0521\u051b\u0520\u0535\u0516\u0524\u0523\u0547\u0507\u054c\u0513", (byte) 15, 70);
                        encryptedStrings[4] = StringDecoder13.decode("\u00f7\u010f\u00e1\u010f\u010e\u0112\u00ea\u010d\u00ee\u00d8\u00f3\u0119\u0117\u0100\u0113\u0114\u0115\u00e6\u00e2\u011f\u00fd\u0123\u00e8\u0126\u00e8\u00f9\u011f\u012c\u011b\u0129\u0125\u0110", (byte) 15, 66);
                        encryptedStrings[5] = MethodDescriptorParser.decode("\u0428\u0436\u044b\u0432\u0448\u0455\u0419\u044c\u041c\u041e\u044f\u042a", (byte) 15, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder3.decode("\u050c\u0540\u0515\u04fe\u053b\u0548\u0538\u051d\u052d\u052d\u0523\u0537\u052d\u0549\u0504\u0541\u0544\u052a\u0550\u0547\u054f\u0517\u0534\u052b\u055d\u055e\u0518\u054f\u052b\u0530\u055d\u0536\u0523\u0541\u051c\u053d\u055f\u055c\u0548\u0569\u0556\u053e\u0542\u0533", (byte) 15, 69);
                        encryptedStrings[1] = StringDecoder14.decode("\u0453\u044f\u0457\u043a\u0447\u0441\u0459\u0435\u041a\u041b\u0450\u0435\u0447\u0461\u0456\u0433\u045c\u045c\u0468\u0441\u045e\u045e\u0435\u0436", (byte) 15, 68);
                        encryptedStrings[2] = ExceptionMessageDecoder2.decode("\u0520\u0516\u0541\u0502\u0507\u0535\u0523\u054c\u0518\u0549\u051a\u0513", (byte) 15, 69);
                        encryptedStrings[3] = ArrayStringHelper.decode("\u0514\u0511\u051d\u051f\u0544\u053d\u04fc\u0549\u0536\u0548\u052e\u0513", (byte) 15, 70);
                        encryptedStrings[4] = ShiftedStringDecoder.decode("\u00f7\u010f\u00e1\u010f\u010e\u0112\u00ea\u010d\u00ee\u00d8\u00f3\u0119\u0117\u0100\u0113\u0114\u0115\u00e6\u00e2\u011f\u00fd\u0121\u00de\u00eb\u00e7\u00fd\u0128\u00f0\u0128\u0101\u00ee\u00ee\u0130\u0114\u010b\u013a\u00f3\u0108\u012a\u00f7\u00f6\u013d\u011c\u0105", (byte) 15, 65);
                        encryptedStrings[5] = StringCrypt.decode("\u050c\u0532\u0542\u0500\u0530\u0507\u0507\u0546\u0504\u0525\u0544\u0513", (byte) 15, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = ByteStringHelper.decode("\u053c\u0510\u0505\u0520\u051f\u0504\u0539\u0508\u051e\u0503\u0521\u0506\u0544\u051c\u051a\u052d\u0533\u053d\u0534\u054c\u0516\u0515\u0514\u0549\u0544\u0529\u0558\u0556\u0552\u0517\u0552\u053b", (byte) 15, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = CharOffsetDecoder.decode("\u0104\u00ec\u00f8\u00ec\u0108\u00da\u00f4\u00fc\u00da\u00fb\u0100\u00e5", (byte) 15, 65);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable ex) {
            // Any failure leaves the static initializer; the JVM wraps a non-Error throwable in
            // ExceptionInInitializerError, and later use of the class fails with
            // NoClassDefFoundError.
            throw rethrow(ex);
        }
    }

    /**
     * Same pattern as CallSiteLinkage.pass: an unchecked cast lets a checked Throwable escape
     * undeclared, and the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    private static String decodeDefaultTitle(int requestId, long variant) {
        // Cell 0 caches this method's call site. The first call links it and stores either the
        // site or the LinkageError; later calls reuse that result.
        CallSiteLinkage descriptor = CallSiteLinkage.cells.get(0);
        if (descriptor == null) {
            try {
                descriptor = CallSiteLinkage.keep(
                        0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()),
                        null
                );
            } catch (LinkageError linkageError) {
                descriptor = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the call to match the site type exactly, (int, long) returning
            // String, which is what decodeType builds and why the result is cast to String here.
            // Both arguments are passed on unchanged to the method the bootstrap resolved.
            return (String) ((CallSite) descriptor.get()).getTarget().invokeExact(requestId, variant);
        }
        catch (Throwable thrown) {
            // Failures from the target, checked ones included, are rethrown as they are, with no
            // wrapping.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method c once and caches the handle in cell 1, shared by all decode
     * methods. A reflective failure is cached as the LinkageError built by
     * CallSiteLinkage.failure, so later calls throw it again.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage descriptor = CallSiteLinkage.cells.get(1);
        if (descriptor == null) {
            try {
                descriptor = CallSiteLinkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(PlayerTitleSender2.class, "c", bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException reflectiveError) {
                descriptor = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                descriptor = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) descriptor.get();
    }

    /**
     * Matches the signature of c: Lookup, String and MethodType returning Object. If either side
     * changes, findStatic fails with NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Shared type of every decode call site; the asType call in c and the exact-type check in
     * CallSiteLinkage.site both compare against it.
     */
    private static MethodType decodeType() {
        Class<?>[] parameterTypes = { int.class, long.class };
        return MethodType.methodType(String.class, parameterTypes);
    }

    // Bootstrap for the call sites above; looked up by name and links them to the static decoder.
    @SuppressWarnings("unused") private static Object c(
            MethodHandles.Lookup lookup,
            String methodName,
            MethodType type
    ) {
        // Looks up a static method of this class whose name and descriptor are built at run time,
        // adapts it to the requested type with asType, and wraps it in a MutableCallSite. The
        // methodName argument is used only in the error message, so the cell index, not the name
        // string, is what tells the sites apart.
        try {
            MethodHandle handle = lookup.findStatic(
                    PlayerTitleSender2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ParameterStrings.decode("\u04fc\u051e\u0520\u0500\u0524\u0543\u053b\u0551\u053d\u050c\u054a\u0540\u054e\u0548\u0511\u0536\u0558\u0557\u054f\u0555\u054f\u0524", (byte) 24, 70), PlayerTitleSender2.class.getClassLoader())
            );
            return new MutableCallSite(handle.asType(type));
        } catch (Exception ex) {
            // Any lookup or adaptation failure becomes a RuntimeException naming the requested
            // site and type, with the cause kept; CallSiteLinkage.site then wraps it in
            // BootstrapMethodError.
            throw new RuntimeException(StringDecoder1.decode("\u0112\u011f\u011e\u00e1\u0121\u011d\u0118\u0121\u012c\u011b\u00e8\u011b\u0129\u0130\u0126\u0120\u012e\u0134\u00f0\u0480\u0483\u0482\u0483\u0488\u0481\u047b\u0490\u0104", (byte) 24, 65) + methodName + StringDecryptorB.decode("\u050e", (byte) 24, 69) + type.toString(), ex);
        }
    }

    private static String decodeDefaultSubtitle(int requestId, long variant) {
        // Same linking pattern as decodeDefaultTitle, cached in cell 2.
        CallSiteLinkage descriptor = CallSiteLinkage.cells.get(2);
        if (descriptor == null) {
            try {
                descriptor = CallSiteLinkage.keep(
                        2,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()),
                        null
                );
            } catch (LinkageError linkageError) {
                descriptor = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) descriptor.get()).getTarget().invokeExact(requestId, variant);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeErrorPrefix(int requestId, long variant) {
        // Same linking pattern, cached in cell 3; called only while building the exception message
        // in verify.
        CallSiteLinkage descriptor = CallSiteLinkage.cells.get(3);
        if (descriptor == null) {
            try {
                descriptor = CallSiteLinkage.keep(
                        3,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decodeType()),
                        null
                );
            } catch (LinkageError linkageError) {
                descriptor = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) descriptor.get()).getTarget().invokeExact(requestId, variant);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeErrorSuffix(int requestId, long variant) {
        // Same linking pattern, cached in cell 4; forms the text after the player's name in the
        // verify error message.
        CallSiteLinkage descriptor = CallSiteLinkage.cells.get(4);
        if (descriptor == null) {
            try {
                descriptor = CallSiteLinkage.keep(
                        4,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decodeType()),
                        null
                );
            } catch (LinkageError linkageError) {
                descriptor = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) descriptor.get()).getTarget().invokeExact(requestId, variant);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeClassName(int requestId, long variant) {
        // Same linking pattern, cached in cell 5; the constructor needs it first, so a failure
        // here makes every construction throw the cached error.
        CallSiteLinkage descriptor = CallSiteLinkage.cells.get(5);
        if (descriptor == null) {
            try {
                descriptor = CallSiteLinkage.keep(
                        5,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()),
                        null
                );
            } catch (LinkageError linkageError) {
                descriptor = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) descriptor.get()).getTarget().invokeExact(requestId, variant);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeMethodName(int requestId, long variant) {
        // Same linking pattern, cached in cell 6; its result must name a Player method for the
        // constructor's getMethod lookup to succeed.
        CallSiteLinkage descriptor = CallSiteLinkage.cells.get(6);
        if (descriptor == null) {
            try {
                descriptor = CallSiteLinkage.keep(
                        6,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()),
                        null
                );
            } catch (LinkageError linkageError) {
                descriptor = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) descriptor.get()).getTarget().invokeExact(requestId, variant);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
}
