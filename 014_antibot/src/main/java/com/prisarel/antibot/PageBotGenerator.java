/*
 * Builds a map of page text entries from a data file type and passes it, with an input file and an
 * output file, to a generator class loaded at runtime through the host's class loader. The
 * constructor resolves that class once, along with its (File, File, Map) constructor and a
 * no-argument method. Each generate() call then creates a fresh instance and invokes that method.
 * The class name, method name, key suffix, format pattern and value suffix come from an eight-slot
 * table of Base64 texts, which a(int, long) decrypts on first use and caches. The link* methods
 * fetch those strings through call sites memoised in CallSiteLinkage.cells, so the static
 * initializer must fill the table before any of them run.
 */
package com.prisarel.antibot;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PageBotGenerator {

    private static int inputParamIndex;
    private static int localesArgIndex;
    private static long nameMask;
    /**
     * Declared (File, File, Map) constructor of the loaded generator class, resolved once in the
     * constructor and reused by every generate() call.
     */
    private final Constructor<?> generatorConstructor;
    private static int callbackCount;
    private static int invokeArgCount;
    private static int idArgIndex;
    private static long keySuffixKey;
    private static long labelMask;
    private static int formatArgCount;
    /**
     * Base64 texts filled by initEncryptedStrings; slot i is decrypted into decryptedStrings[i] by
     * a(int, long). Both arrays have eight slots because Integer.reverse(268435456) is 8, so
     * string indices run from 0 to 7.
     */
    private static String[] encryptedStrings;
    private static long formatStringMask;
    /**
     * Three DataFileNaming values from BootstrapTypes.first, second and third, in slots 0, 1 and
     * 2, handed to host.register and host.getLoader before the generator class is loaded.
     */
    public static final DataFileNaming[] callbackTypes;
    private static int labelIndex;
    private static int secondCallbackIndex;
    /**
     * Index of the class name string. Integer.reverse(0) is 0, and ANDing it with classNameMask,
     * which has all bits set, keeps it at 0.
     */
    private static int classNameIndex = Integer.reverse(0);
    private static int constructorParamCount;
    private static int constructorAccessible;
    private static int formatMask;
    private static int thirdCallbackIndex;
    private static int methodAccessible;
    private static int decryptedCapacity;
    private static long nameKey;
    private static int outputArgIndex;
    private static final String DECRYPTED_LABEL;
    private static int constructorArgCount;
    /**
     * Cache of plaintexts; a null slot means that string has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static final String DECRYPTED_FORMAT;
    private static int localesParamIndex;
    private static int methodNameIndex;
    private static int dataKeyArgIndex;
    /**
     * Supplies the class loader for the generator class and the id that generate() formats into
     * every value.
     */
    private final TextRegistry host;
    private static long labelKey;
    private static int suffixIndex;
    public static final String DECRYPTED_NAME;
    private static int outputParamIndex;
    /**
     * No-argument declared method of the loaded class, invoked on each fresh instance.
     */
    private final Method generateMethod;
    private static int encryptedCapacity;
    private static int inputArgIndex;
    private static int formatIndex;
    private static long keySuffixMask;
    private static long suffixKey;
    private static int firstCallbackIndex;
    /**
     * Rotating -1 by any distance gives -1, so this mask keeps every bit of the index it is ANDed
     * with.
     */
    private static int classNameMask = (-1 >>> 198 | -1 << -198) & ~0;
    private static int methodParamCount;
    private static long classNameKey = Long.reverse(-7650703022055270743L);
    private static int formatStringIndex;
    private static int nameIndex;
    private static long desKeyEncrypted;
    private static long formatKey;
    private static long formatStringKey;
    private static long methodNameKey;
    private static int keySuffixIndex;
    private static int suffixMask;

    // Index and key constants are stored in scrambled form and unpacked here.
    static {
        // 25165824 is 3 << 23, and the rotation moves it right by 23 (55 mod 32), giving 3
        // constructor parameters. The other int rotations work the same way: 1024 rotated right by
        // 10 gives 1 and 2048 gives 2, so the parameter slots are 0, 1 and 2.
        constructorParamCount = 25165824 >>> 55 | 25165824 << -55;
        inputParamIndex = Integer.reverse(0);
        outputParamIndex = (1024 >>> 138 | 1024 << -138) & ~0;
        localesParamIndex = 2048 >>> 10 | 2048 << -10;
        constructorAccessible = 128 >>> 167 | 128 << -167;
        methodNameIndex = Integer.reverse(Integer.MIN_VALUE);
        methodNameKey = Long.reverse(-7650703022055270743L);
        methodParamCount = (0 >>> 74 | 0 << -74) & ~0;
        methodAccessible = 1 >>> 160 | 1 << -160;
        // ~11 + 1 is -11, so this is the same rotate-right form. 4096 >>> 11 is 2, and the left
        // shift by 21 overflows to 0, giving index 2.
        keySuffixIndex = (4096 >>> 11 | 4096 << ~11 + 1) & ~0;
        keySuffixKey = Long.reverse(-5633090388993288535L);
        keySuffixMask = Long.reverse(2594073385365405696L);
        // Integer.reverse(-1073741824) is 3, so the format pattern is string 3. The reverse calls
        // that follow give 2 for formatArgCount, 8 for both capacities, and 5, 6 and 7 for the
        // label, name and format indices.
        formatStringIndex = Integer.reverse(-1073741824);
        formatStringKey = Long.reverse(-5633090388993288535L);
        formatStringMask = Long.reverse(2594073385365405696L);
        formatArgCount = Integer.reverse(1073741824);
        idArgIndex = Integer.reverse(0);
        // Rotating 2^25 right by 25 gives 1, so the data key is the second format argument, after
        // the host id at 0.
        dataKeyArgIndex = 33554432 >>> 185 | 33554432 << -185;
        // Rotating 512 right by 7 gives 4, so the value suffix is string 4.
        suffixIndex = 512 >>> 103 | 512 << -103;
        suffixMask = -1 >>> 237 | -1 << ~237 + 1;
        suffixKey = Long.reverse(-7650703022055270743L);
        constructorArgCount = (786432 >>> 242 | 786432 << -242) & ~0;
        inputArgIndex = 0 >>> 81 | 0 << ~81 + 1;
        outputArgIndex = (1 >>> 160 | 1 << -160) & ~0;
        localesArgIndex = Integer.reverse(1073741824);
        invokeArgCount = Integer.reverse(0);
        decryptedCapacity = Integer.reverse(268435456);
        encryptedCapacity = Integer.reverse(268435456);
        labelIndex = Integer.reverse(-1610612736);
        labelKey = Long.reverse(-5633090388993288535L);
        labelMask = Long.reverse(2594073385365405696L);
        nameIndex = Integer.reverse(1610612736);
        nameKey = Long.reverse(-5633090388993288535L);
        nameMask = Long.reverse(2594073385365405696L);
        formatIndex = Integer.reverse(-536870912);
        formatMask = (-1 >>> 244 | -1 << ~244 + 1) & ~0;
        formatKey = Long.reverse(-7650703022055270743L);
        callbackCount = 768 >>> 200 | 768 << ~200 + 1;
        firstCallbackIndex = Integer.reverse(0);
        secondCallbackIndex = (Integer.MIN_VALUE >>> 95 | Integer.MIN_VALUE << -95) & ~0;
        thirdCallbackIndex = Integer.reverse(1073741824);
        // Both arrays must exist and be filled before the three constants below are linked,
        // because a(int, long) reads encryptedStrings on first use.
        decryptedStrings = new String[decryptedCapacity];
        encryptedStrings = new String[encryptedCapacity];
        initEncryptedStrings();
        // The label and name sites pass key ^ mask as the long argument. The format site instead
        // ANDs its mask into the index (7 & -1 is still 7) and passes its key unchanged.
        DECRYPTED_LABEL = linkLabel(labelIndex, labelKey ^ labelMask);
        DECRYPTED_NAME = linkName(nameIndex, nameKey ^ nameMask);
        DECRYPTED_FORMAT = linkFormat(formatIndex & formatMask, formatKey);
        // callbackCount is 3, since 768 is 3 << 8 rotated right by 8.
        DataFileNaming[] types = new DataFileNaming[callbackCount];
        types[firstCallbackIndex] = BootstrapTypes.first;
        types[secondCallbackIndex] = BootstrapTypes.second;
        types[thirdCallbackIndex] = BootstrapTypes.third;
        callbackTypes = types;
    }

    public PageBotGenerator(TextRegistry host) {
        try {
            this.host = host;
            // Registration comes first, and getLoader is then given the same array when it loads
            // the generator class.
            host.register(callbackTypes);

            // String 0 names the class to load. It is resolved by name at runtime, so an absent
            // class surfaces here as a ClassNotFoundException.
            String className = linkClassName(classNameIndex & classNameMask, classNameKey);

            Class<?> classInstrumentation = host.getLoader(callbackTypes).loadClass(className);

            // The exact signature (File, File, Map) is looked up among the declared constructors,
            // and generate() fills its arguments in the same order.
            Class<?>[] parameterTypes = new Class[constructorParamCount];
            parameterTypes[inputParamIndex] = File.class;
            parameterTypes[outputParamIndex] = File.class;
            parameterTypes[localesParamIndex] = Map.class;
            this.generatorConstructor = classInstrumentation.getDeclaredConstructor(parameterTypes);
            // constructorAccessible is 1, so the flag is true and a non-public constructor can
            // still be called.
            this.generatorConstructor.setAccessible(constructorAccessible != 0);
            // String 1 is the method name. methodParamCount is 0, so a zero-length type array
            // selects the no-argument overload.
            generateMethod = classInstrumentation.getDeclaredMethod(linkMethodName(methodNameIndex, methodNameKey), new Class[methodParamCount]);
            generateMethod.setAccessible(methodAccessible != 0);
            return;
        } catch (Exception exception) {
            // Any reflective or loading failure, including one from register, is wrapped
            // unchecked. Construction therefore either yields a fully resolved generator or
            // throws.
            throw new RuntimeException(exception);
        }
    }

    /**
     * Each call rebuilds the locale map and creates a new generator instance. No state carries
     * over between calls apart from the resolved constructor and method.
     */
    public void generate(File input, File output, DataFileNaming dataFileType) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        Map<String, String> pageLocales = new HashMap<>();
        // For each entry, the key is the prefix plus string 2, and the value is string 3 formatted
        // with the host id and the entry suffix.
        for (TextPair entry : dataFileType.getEntries()) {
            String dataKey = entry.getSuffix();
            String key = entry.getPrefix() + linkKeySuffix(keySuffixIndex, keySuffixKey ^ keySuffixMask);
            // The same index and key are used on every pass. After the first decryption a()
            // returns the cached plaintext.
            String modelName = linkFormatString(formatStringIndex, formatStringKey ^ formatStringMask);
            // formatArgCount is 2: slot 0 holds the id and slot 1 the data key, matched by
            // position to the pattern's specifiers.
            Object[] formatArgs = new Object[formatArgCount];
            formatArgs[idArgIndex] = host.getId();
            formatArgs[dataKeyArgIndex] = dataKey;
            String value = String.format(modelName, formatArgs);
            // An empty suffix gets no trailing string 4, so its value is just the formatted
            // pattern.
            if (!dataKey.isEmpty()) {
                value += linkSuffix(suffixIndex & suffixMask, suffixKey);
            }
            // HashMap keeps one value per key, so entries whose prefixes produce the same key
            // leave only the last value.
            pageLocales.put(key, value);
        }
        // These argument slots mirror the parameter slots in the constructor: input at 0, output
        // at 1 and the map at 2.
        Object[] constructorArgs = new Object[constructorArgCount];
        constructorArgs[inputArgIndex] = input;
        constructorArgs[outputArgIndex] = output;
        constructorArgs[localesArgIndex] = pageLocales;
        Object instance = generatorConstructor.newInstance(constructorArgs);
        // invokeArgCount is 0, matching the no-argument method. Exceptions thrown inside that
        // method arrive wrapped in InvocationTargetException.
        generateMethod.invoke(instance, new Object[invokeArgCount]);
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void initEncryptedStrings() {
        try {
            // The stored long is XORed with a fixed constant to give the 64-bit key material.
            desKeyEncrypted = -7680108376931644531L;
            long desKey = desKeyEncrypted ^ 0xb3afe1e74387925eL;

            Cipher des = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // The long is split big-endian into eight bytes. Byte 0 is the top eight bits, and
            // shifting left by 8·i then right by 56 isolates byte i, so 0x0102030405060708 would
            // yield 1, 2, up to 8.
            byte[] key = new byte[8];
            key[0] = (byte) (desKey >>> 7 * 8);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (desKey << i * 8 >>> 7 * 8);
            }
            // If the key or parameters are rejected, initialisation fails here before any slot is
            // written, and the exception leaves through rethrow.
            des.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // With stepCount at 1 the loop runs step 0 alone, which fills slots 0 to 7.
            int stepCount = 1;
            for (int step = 0; step < stepCount; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = StringDecoder01.decodeFirst("", (byte) 51, 66);
                        encryptedStrings[1] = StringDecoder102.decode("", (byte) 51, 70);
                        encryptedStrings[2] = StringDecoder01.decodeThird("", (byte) 51, 68);
                        encryptedStrings[3] = CipherMessages.decode("", (byte) 51, 67);
                        encryptedStrings[4] = StringDecoder1.decodeSecond("", (byte) 51, 69);
                        encryptedStrings[5] = StringDecoder15.decode("", (byte) 51, 66);
                        encryptedStrings[6] = StringDecoder104.decodeSecond("", (byte) 51, 67);
                        encryptedStrings[7] = StringDecoder09.decodeSecond("", (byte) 51, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder09.decodeFirst("", (byte) 51, 65);
                        encryptedStrings[1] = StringDecoderL.decodeSecond("", (byte) 51, 68);
                        encryptedStrings[2] = StringDecoder1.decodeFirst("", (byte) 51, 66);
                        encryptedStrings[3] = Descriptor.decodeFirst("", (byte) 51, 67);
                        encryptedStrings[4] = Descriptor.decodeSecond("", (byte) 51, 68);
                        encryptedStrings[5] = StringDecoder01.decodeSecond("", (byte) 51, 67);
                        encryptedStrings[6] = StringDecoderL.decodeFirst("", (byte) 51, 65);
                        encryptedStrings[7] = LogCodec.decode("", (byte) 51, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder104.decodeFirst("", (byte) 51, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = ErrorMessages.decode("", (byte) 51, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclaredThrowable) {
            // rethrow lets any Throwable, checked or not, leave a method that declares none.
            // Writing it as a throw lets the compiler see that this path ends.
            throw rethrow(undeclaredThrowable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
        // RuntimeException return type only exists so callers can write throw rethrow(t).
        throw (T) t;
    }

    private static final class CallSiteLinkage {
        /**
         * Nine slots: slot 1 holds the handle from linkHandle, and slots 0 and 2 to 8 hold the
         * string call sites.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet only stores into an empty slot. When threads race, the first stored
            // result wins, and every caller returns what the slot holds, not necessarily its own
            // result.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached error is thrown again on every access, so each later caller gets the same
            // failure as the first without linking being retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are the lookup, name and type, as for an invokedynamic bootstrap. The
                // result must be a CallSite whose target type equals args[2]; otherwise a
                // ClassCastException or WrongMethodTypeException is raised and wrapped by the
                // catch below.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                // Errors pass through as they are, while other throwables become
                // BootstrapMethodError, matching how the JVM reports bootstrap failures.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // An error that itself caused the reflective failure is returned as is.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            // The error defaults to IncompatibleClassChangeError and is then narrowed by exception
            // type, so a NoSuchMethodException becomes NoSuchMethodError. The original cause, or
            // the exception itself, is kept as the cause.
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() != null ? exception.getCause() : exception);
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            // Same erased-cast rethrow as the outer rethrow. The link methods use it to let
            // throwables from invokeExact pass through undeclared.
            throw (T) cause;
        }
    }

    // Call site bootstrap that binds the string sites to the static method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up the static method with the described type, adapts it with asType to the
            // requested call site type, and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(PageBotGenerator.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder103.decodeFirst("", (byte) 82, 69), PageBotGenerator.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // The failure message carries the requested name and type, and the lookup exception is
            // kept as the cause.
            throw new RuntimeException(StringDecoder103.decodeSecond("", (byte) 82, 70) + name + StringDecoder12.decode("", (byte) 82, 68) + type.toString(), ex);
        }
    }

    private static MethodHandle linkHandle() {
        // Slot 1 caches the handle. A ReflectiveOperationException is turned into the matching
        // LinkageError and cached, so later calls rethrow it instead of retrying.
        int idx = 1;
        CallSiteLinkage cached = CallSiteLinkage.cells.get(idx);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(idx, MethodHandles.lookup().findStatic(PageBotGenerator.class, "", linkType()), null);
            } catch (ReflectiveOperationException ex) {
                cached = CallSiteLinkage.keep(idx, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(idx, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType linkType() {
        // The shape (Lookup, String, MethodType) returning Object, which is the signature of
        // bootstrap above.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType linkStringType() {
        // Type of every string site, (int, long) to String. site() requires the created target to
        // have exactly this type.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String linkLabel(int arg0, long arg1) {
        // Slot 0 holds this site. The first call builds it through linkHandle and site, and later
        // calls reuse it. invokeExact needs the static types int and long, plus the String cast,
        // to match the target type exactly.
        int idx = 0;
        CallSiteLinkage cached = CallSiteLinkage.cells.get(idx);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(idx, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", linkStringType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(idx, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            // Any throwable from the target, checked ones included, leaves unwrapped through pass.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkName(int arg0, long arg1) {
        // Slot 2, used for DECRYPTED_NAME.
        int idx = 2;
        CallSiteLinkage cached = CallSiteLinkage.cells.get(idx);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(idx, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", linkStringType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(idx, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkFormat(int arg0, long arg1) {
        // Slot 3, used for DECRYPTED_FORMAT.
        int idx = 3;
        CallSiteLinkage cached = CallSiteLinkage.cells.get(idx);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(idx, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", linkStringType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(idx, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkKeySuffix(int arg0, long arg1) {
        // Slot 4. It is called for every entry in generate(), and after the first call the cached
        // site is reused.
        int idx = 4;
        CallSiteLinkage cached = CallSiteLinkage.cells.get(idx);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(idx, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", linkStringType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(idx, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkFormatString(int arg0, long arg1) {
        // Slot 5, also called once per entry in generate().
        int idx = 5;
        CallSiteLinkage cached = CallSiteLinkage.cells.get(idx);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(idx, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", linkStringType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(idx, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkSuffix(int arg0, long arg1) {
        // Slot 6, reached only for entries with a non-empty suffix.
        int idx = 6;
        CallSiteLinkage cached = CallSiteLinkage.cells.get(idx);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(idx, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", linkStringType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(idx, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkClassName(int arg0, long arg1) {
        // Slot 7, used by the constructor to name the class to load.
        int idx = 7;
        CallSiteLinkage cached = CallSiteLinkage.cells.get(idx);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(idx, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", linkStringType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(idx, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkMethodName(int arg0, long arg1) {
        // Slot 8, used by the constructor for the generator method name.
        int idx = 8;
        CallSiteLinkage cached = CallSiteLinkage.cells.get(idx);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(idx, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", linkStringType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(idx, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Decrypts and caches the string at the given index; the bootstrap looks this method up by name.
    private static String a(int index, long callSiteId) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the caller's long, the constant 36 and a fixed mask, so each call
        // site's long selects the key used for its string.
        long seed = callSiteId ^ 36L ^ 0xb3afe1e74387925eL;
        // Only the first request for an index decrypts. Later requests get the cached text
        // whatever long they pass.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderJ.decode("", (byte) 41, 68));
            }
            byte[] desKey = new byte[8];
            // The same big-endian eight-byte split as in initEncryptedStrings.
            desKey[0] = (byte) (seed >>> 7 * 8);
            for (int j = 1; j < 8; j++) {
                desKey[j] = (byte) (seed << j * 8 >>> 7 * 8);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
            // The slot's Base64 text is decoded to bytes, decrypted and read as UTF-8. An index
            // outside 0 to 7 fails on the array access before any decryption.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }
}
