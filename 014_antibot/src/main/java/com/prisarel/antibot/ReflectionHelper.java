/*
 * Finds fields, methods and constructors declared by a class, by index, type or name, makes them
 * accessible, and invokes methods. The find and safely variants return null where the others
 * throw. Messages for bad arguments come from decryptViaSiteA and decryptViaSiteB. Each of these
 * lazily links a MutableCallSite, through the bootstrap method c, to a static method of this class
 * typed (int, long) String. Every link, or its LinkageError, is cached once per slot in
 * CallSiteLinkage.cells. The static initializer fills a two-entry string table through
 * initStringTable, and a decrypts and caches one entry by index, so static fields must be set
 * before that call.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ReflectionHelper {

    // Access Helpers

    @Nullable
    public static Field findFieldByIndex(Class<?> clazz, int index) {
        // Uses the same counting as findFieldByTypeAndIndex with no type filter, so index selects
        // the index-th entry of getDeclaredFields.
        return findFieldByTypeAndIndex(clazz, null, index);
    }

    @Nullable
    public static Field findFieldByTypeAndIndex(Class<?> clazz, @Nullable Class<?> requiredType, int index) {
        // A negative index throws IllegalArgumentException; the message is the string from
        // decryptViaSiteB(0, siteKeyA ^ siteKeyB) followed by the index.
        if (index < 0) {
            throw new IllegalArgumentException(decryptViaSiteB(siteIntKey, siteKeyA ^ siteKeyB) + index);
        }

        // Only fields declared by clazz itself are searched, not inherited ones. getDeclaredFields
        // returns them in no specified order, so an index depends on the order the runtime
        // reports.
        Field[] fields = clazz.getDeclaredFields();
        if (0 < fields.length) {
            // Counting starts at fieldIndexStart, which is 0, and only fields that pass the type
            // filter advance it.
            int fieldIndex = fieldIndexStart;
            for (Field field : fields) {
                if (requiredType != null) {
                    Class<?> ftype = field.getType();
                    // Object as requiredType matches only fields declared exactly as Object; any
                    // other type matches fields assignable to it but never Object fields. With
                    // Number and fields Object a, Integer b, String c, Long d: index 0 gives b,
                    // index 1 gives d, index 2 gives null.
                    if (requiredType == Object.class ? ftype != Object.class
                            : ftype == Object.class || !requiredType.isAssignableFrom(ftype)) {
                        continue;
                    }
                }

                if (fieldIndex == index) {
                    // fieldAccessible is 1, so the returned field is made accessible.
                    field.setAccessible(fieldAccessible != 0);
                    return field;
                }

                fieldIndex++;
            }
        }

        // Reached when the class declares no fields, or fewer than index + 1 fields pass the
        // filter.
        return null;
    }

    @Nullable
    public static Field findFieldByNames(Class<?> clazz, String... possibleNames) {
        // varargStart is 0, so a call with no names throws. The message comes from
        // decryptViaSiteA(1, derivedKey), since indexSeedA & indexSeedB is 1 & -1 = 1.
        if (possibleNames.length == varargStart) {
            throw new IllegalArgumentException(decryptViaSiteA(indexSeedA & indexSeedB, derivedKey));
        }

        // Names are tried in the given order and the first declared field that exists wins. A
        // missing name is skipped; other exceptions from findField propagate.
        for (String name : possibleNames) {
            try {
                return findField(clazz, name);
            } catch (NoSuchFieldException ignore) {
            }
        }

        return null;
    }

    public static Field findField(Class<?> clazz, String possibleName) throws NoSuchFieldException {
        // Throws NoSuchFieldException unless clazz itself declares the field; superclass fields
        // are not searched.
        Field field = clazz.getDeclaredField(possibleName);
        field.setAccessible(namedFieldAccessible != 0);
        return field;
    }

    public static <T> Constructor<T> getConstructorAccessible(Class<?> clazz, Class<?>... parameterTypes) throws NoSuchMethodException {
        // The cast to Constructor<T> is unchecked, so a wrong T surfaces only where the caller
        // uses the result.
        Constructor<?> constructor = clazz.getDeclaredConstructor(parameterTypes);
        constructor.setAccessible(constructorAccessible != 0);
        return (Constructor<T>) constructor;
    }

    public static <T> T invokeStatic(Method method, Object... args) throws IllegalAccessException, InvocationTargetException {
        // Method.invoke ignores the receiver for static methods, so null is passed.
        return invoke(method, null, args);
    }

    public static <T> T invoke(Method method, Object obj, Object... args) throws IllegalAccessException, InvocationTargetException {
        // Exceptions thrown by the target arrive wrapped in InvocationTargetException; the cast to
        // T is unchecked.
        return (T) method.invoke(obj, args);
    }

    public static <T> T invokeStaticSafely(Method method, Object... args) {
        try {
            // A null method yields null rather than an exception. IllegalArgumentException from
            // mismatched arguments is not caught and reaches the caller.
            return method != null ? (T) invokeStatic(method, args) : null;
        } catch (InvocationTargetException | IllegalAccessException | ClassCastException e) {
            return null;
        }
    }

    @Nullable
    public static <T> T invokeSafely(Method method, Object obj, Object... args) {
        try {
            // Same contract as invokeStaticSafely with an explicit receiver. A null obj for an
            // instance method makes Method.invoke throw NullPointerException, which is not caught.
            return method != null ? invoke(method, obj, args) : null;
        } catch (InvocationTargetException | IllegalAccessException | ClassCastException e) {
            return null;
        }
    }

    @Nullable
    public static <T> Constructor<T> findConstructor(Class<?> clazz, Class<?>... parameterTypes) {
        try {
            // Returns null when clazz declares no constructor with exactly these parameter types.
            return getConstructorAccessible(clazz, parameterTypes);
        } catch (NoSuchMethodException | ClassCastException e) {
            return null;
        }
    }

    public static Method getDeclaredMethodAccessible(Class<?> clazz, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // Only methods declared by clazz are considered; the name and the exact parameter types
        // must match.
        Method method = clazz.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(methodAccessible != 0);
        return method;
    }

    @Nullable
    public static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            return getDeclaredMethodAccessible(clazz, name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    @Nullable
    public static Method findMethodByNameAndType(Class<?> clazz, @Nullable String requiredName, @Nullable Class<?> requiredReturnType, Class<?>... requiredParameterTypes) {
        // Scans in getDeclaredMethods order and returns the first match. A null requiredName or
        // requiredReturnType matches any name or return type.
        for (Method method : clazz.getDeclaredMethods()) {
            if (requiredName != null && !method.getName().equals(requiredName)) {
                continue;
            }

            // The return type must be equal, not merely assignable, so a method returning Integer
            // does not match Number.
            if (requiredReturnType != null && !method.getReturnType().equals(requiredReturnType)) {
                continue;
            }

            // Parameter types must match exactly and in order; passing none matches only
            // no-argument methods.
            if (Arrays.equals(method.getParameterTypes(), requiredParameterTypes)) {
                method.setAccessible(matchedMethodAccessible != 0);
                return method;
            }
        }

        return null;
    }

    // Bootstrap method for the call sites below; looked up by its name "c".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up a static method of this class from a name and descriptor built here, then
        // adapts it with asType to the requested type, so the exact type check in Cell.site
        // passes. Any lookup or parsing failure becomes a RuntimeException naming the requested
        // site name and type.
        try {
            return new MutableCallSite(lookup.findStatic(ReflectionHelper.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u04af\u04d1\u04d3\u04b3\u04d7\u04f6\u04ee\u0504\u04f0\u04bf\u04fd\u04f3\u0501\u04fb\u04c4\u04e9\u050b\u050a\u0502\u0508\u0502\u04d7",
                    (byte) 70, 67), ReflectionHelper.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorDecoder.decode("\u016e\u017b\u017a\u013d\u017d\u0179\u0174\u017d\u0188\u0177\u0144\u0177\u0185\u018c\u0182\u017c\u018a\u0190\u014c\u04b2\u04c2\u04e9\u04da\u04ea\u04cc\u04e6\u04b8\u04c1\u04e4\u04de\u0163",
                    (byte) 70, 65) + name
                    + SeparatorDecoder.decode("\u0145", (byte) 70, 66)
                    + type.toString(), e);
        }
    }

    // Decrypts and caches the string table entry at the given index; looked up by its name "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 113 and keyMask before use. An entry is decrypted only on
        // its first request, and later calls return the cached string. An index outside 0..1
        // throws ArrayIndexOutOfBoundsException, since both tables hold two entries.
        key = key ^ 113 ^ keyMask;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorDecoder.decode("\u017a\u0187\u0186\u0149\u0189\u0185\u0180\u0189\u0194\u0183\u0150\u0183\u0191\u0198\u018e\u0188\u0196\u019c\u0158\u04be\u04ce\u04f5\u04e6\u04f6\u04d8\u04f2\u04c4\u04cd\u04f0\u04ea",
                        (byte) 76, 66));
            }

            // The key bytes are the long in big-endian order: byte i holds bits 63-8i down to
            // 56-8i. For example, 0x0102030405060708 gives 01 02 03 04 05 06 07 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the IV is a newly allocated eight-byte array.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Each stored entry is Base64 text, which is decoded, decrypted, read as UTF-8 and
            // then cached in decryptedStrings.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static void initStringTable() {
        try {
            // This key comes from keySeed and keyMask rather than from a caller's argument.
            long key = keySeed ^ keyMask;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only the first case runs; the other cases are never reached.
            for (int i = 0, max = 1; i < max; ++i) {
                switch (i) {
                    case 0:
                        // Case 0 fills both table slots, which are the ones a reads later.
                        encryptedStrings[0] = FirstEntryDecoder.decode("\u04cd\u04a6\u04ba\u04bc\u048a\u04b1\u04a1\u04c3\u048c\u04b1\u04b0\u04a4\u04c6\u04cb\u04c5\u04c5\u04a8\u04c6\u04b3\u0497\u049a\u04b7\u04d2\u04b0\u049f\u04af\u04b0\u04a6\u04e1\u04bb\u04e3\u04ba",
                                (byte) 53, 67);
                        encryptedStrings[1] = EntryDecoder.decode("\u04ca\u04c1\u0488\u0487\u04ad\u04cd\u0490\u04a5\u048e\u04c9\u04a7\u04ac\u04ab\u04c6\u04d4\u04b0\u04d7\u04b3\u04d2\u04b0\u04e1\u04ae\u04b6\u04d4\u04b4\u04be\u04b9\u04a6\u04c5\u04a4\u04db\u04bf",
                                (byte) 53, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = AlternateFirstEntryDecoder.decode("\u04cd\u04a6\u04ba\u04bc\u048a\u04b1\u04a1\u04c3\u048c\u04b1\u04b0\u04a4\u04c6\u04cb\u04c5\u04c5\u04a8\u04c6\u04b3\u0497\u049a\u04ae\u04da\u049b\u04e4\u04d6\u04c8\u04d2\u04b7\u04bd\u04c1\u04be",
                                (byte) 53, 68);
                        encryptedStrings[1] = AlternateSecondEntryDecoder.decode("\u04ca\u04c1\u0488\u0487\u04ad\u04cd\u0490\u04a5\u048e\u04c9\u04a7\u04ac\u04ab\u04c6\u04d4\u04b0\u04d7\u04b3\u04d2\u04b0\u04e1\u04ae\u04bf\u04dd\u04bb\u04ba\u04dc\u04b6\u04b7\u04cb\u04c4\u04bd\u04ec\u04db\u04af\u04ba\u04c3\u04ca\u04de\u04e1\u04e2\u04de\u04c7\u04bc",
                                (byte) 53, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = EntryDecoder.decodeAlternate("\u013b\u0140\u015d\u0151\u015b\u015e\u0147\u015a\u0164\u0121\u0155\u0168\u0120\u0148\u0171\u0131\u0124\u0164\u0148\u0161\u012e\u0175\u013c\u013d",
                                (byte) 53, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = FallbackEntryDecoder.decode("\u0485\u049a\u04ae\u04b1\u04c0\u04a7\u04c8\u048f\u049f\u04b6\u04c7\u04b8\u04c4\u04ca\u04cf\u049a\u04a6\u04cc\u04ae\u04bf\u049e\u04aa\u04a7\u04a8",
                                (byte) 53, 68);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged; because this runs from the
            // static initializer, it makes class initialization fail.
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so checked exceptions escape without
        // being declared. The return type lets callers write throw rethrow(...) so the compiler
        // sees that path end.
        throw (T) thrown;
    }

    private static String decryptViaSiteA(int methodIndex, long indexKey) {
        // Slot 0 caches the linked call site. The first caller links it through the bootstrap
        // handle with a fixed site name and the (int, long) String type. A LinkageError is cached
        // instead, so every later call rethrows that same error rather than retrying.
        CallSiteLinkage.Cell linkage = (CallSiteLinkage.Cell) CallSiteLinkage.cells.get(callSiteIndexA);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.Cell.keep(callSiteIndexA,
                        CallSiteLinkage.Cell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptSiteType()),
                        null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.Cell.keep(callSiteIndexA, null, linkageError);
            }
        }

        try {
            // invokeExact needs the static types int, long and a String result to match
            // decryptSiteType exactly. Anything the target throws is rethrown unchanged through
            // pass.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(methodIndex, indexKey);
        } catch (Throwable error) {
            throw CallSiteLinkage.Cell.pass(error);
        }
    }

    private static MethodType bootstrapType() {
        // This type must match the parameters and return type of c exactly, because findStatic
        // looks c up by it.
        return MethodType.methodType(Object.class, new Class[]{
                MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static String decryptViaSiteB(int methodIndex, long indexKey) {
        // Same steps as decryptViaSiteA, but with its own slot 2, so the two sites link and fail
        // independently.
        CallSiteLinkage.Cell linkage = (CallSiteLinkage.Cell) CallSiteLinkage.cells.get(callSiteIndexB);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.Cell.keep(callSiteIndexB,
                        CallSiteLinkage.Cell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptSiteType()),
                        null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.Cell.keep(callSiteIndexB, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(methodIndex, indexKey);
        } catch (Throwable error) {
            throw CallSiteLinkage.Cell.pass(error);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * Three slots: 0 for site A, 1 for the bootstrap handle, 2 for site B.
         */
        static final AtomicReferenceArray<CallSiteLinkage.Cell> cells = new AtomicReferenceArray(
                2 + 1);

        static final class Cell {
            /**
             * A cell holds either a linked value or the LinkageError from linking; get throws the
             * error when one is set.
             */
            final Object value;
            final LinkageError error;

            static CallSiteLinkage.Cell keep(int cellIndex, Object value, LinkageError error) {
                // compareAndSet from null means the first stored cell wins a race. The losing
                // thread gets the winner's cell back, so all callers share one result.
                cells.compareAndSet(cellIndex, null, new CallSiteLinkage.Cell(value, error));
                return (CallSiteLinkage.Cell) cells.get(cellIndex);
            }

            Cell(Object value, LinkageError error) {
                this.value = value;
                this.error = error;
            }

            Object get() {
                if (error != null) {
                    throw error;
                }
                return value;
            }

            static Object site(MethodHandle bootstrap, Object... bootstrapArguments) {
                try {
                    // The arguments are lookup, name and type, in that order, so index 2 is the
                    // requested MethodType. The result must be a CallSite whose target has exactly
                    // that type.
                    Object result = bootstrap.invokeWithArguments(bootstrapArguments);
                    if (!(result instanceof CallSite))
                        throw new ClassCastException();
                    if (!((CallSite) result).getTarget().type().equals((MethodType) bootstrapArguments[2]))
                        throw new WrongMethodTypeException();
                    return result;
                } catch (Error error) {
                    // Errors pass through unchanged; any other throwable is wrapped in
                    // BootstrapMethodError.
                    throw error;
                } catch (Throwable error) {
                    throw new BootstrapMethodError(error);
                }
            }

            static Object constant(MethodHandle bootstrap, Object... bootstrapArguments) {
                try {
                    if (bootstrap.type().parameterCount() < 2
                            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                        throw new BootstrapMethodError();
                    return MethodHandles.identity((Class) bootstrapArguments[2])
                            .invoke(bootstrap.invokeWithArguments(bootstrapArguments));
                } catch (Error error) {
                    throw error;
                } catch (Throwable error) {
                    throw new BootstrapMethodError(error);
                }
            }

            static LinkageError failure(ReflectiveOperationException cause) {
                // A LinkageError cause is returned as is. Otherwise the exception type picks the
                // error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the
                // matching exceptions, and IncompatibleClassChangeError for anything else, each
                // carrying the exception's message.
                if (cause.getCause() instanceof LinkageError)
                    return (LinkageError) cause.getCause();
                LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException)
                    error = new IllegalAccessError(cause.getMessage());
                if (cause instanceof NoSuchMethodException)
                    error = new NoSuchMethodError(cause.getMessage());
                if (cause instanceof NoSuchFieldException)
                    error = new NoSuchFieldError(cause.getMessage());
                // The error's cause is the exception's own cause when it has one, otherwise the
                // exception itself.
                error.initCause(cause.getCause() == null ? (Throwable) cause : cause.getCause());
                return error;
            }

            @SuppressWarnings({ "unchecked", "TypeParameterhiddenByOuterClass" })
            static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
                // Unchecked rethrow like rethrow, so a Throwable from invokeExact can leave
                // methods that declare none.
                throw (T) t;
            }
        }

        CallSiteLinkage() {
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to c. A lookup failure is converted to a LinkageError by
        // failure and cached, so get rethrows it on each call.
        CallSiteLinkage.Cell linkage = (CallSiteLinkage.Cell) CallSiteLinkage.cells
                .get(callSiteIndexBootstrap);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.Cell.keep(callSiteIndexBootstrap,
                        MethodHandles.lookup().findStatic(ReflectionHelper.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveError) {
                linkage = CallSiteLinkage.Cell.keep(callSiteIndexBootstrap, null,
                        CallSiteLinkage.Cell.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.Cell.keep(callSiteIndexBootstrap, null,
                        linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType decryptSiteType() {
        // This is the type of both decrypt call sites: (int, long) returning String.
        return MethodType.methodType(String.class, new Class[]{
                int.class, long.class});
    }

    // Constants

    private static String[] decryptedStrings;
    /**
     * Both tables get two entries in the static initializer, and slot i of decryptedStrings caches
     * the plaintext of slot i of encryptedStrings.
     */
    private static String[] encryptedStrings;
    /**
     * These are slot indices into CallSiteLinkage.cells, assigned 0, 1 and 2 in the static block.
     */
    private static final int callSiteIndexA;
    private static final int callSiteIndexBootstrap;
    private static final int callSiteIndexB;
    private static final long keySeed;
    /**
     * XORed into the caller's key in a and into keySeed in initStringTable.
     */
    private static final long keyMask = 0x6c61f66870698d8eL;
    /**
     * Each accessibility flag is 1, so every lookup calls setAccessible(true).
     */
    private static final int methodAccessible = 1;
    private static final int constructorAccessible = false ? 0 : 1;
    private static final int namedFieldAccessible = 1;
    private static final int fieldAccessible = 1;
    /**
     * 0 & ~0 is 0, the int argument passed to decryptViaSiteB.
     */
    private static final int siteIntKey = 0 & ~0;
    private static final long siteKeyA;
    private static final long siteKeyB;
    private static final long derivedKey = Long.reverse(-4442147001822021528L);
    private static final int indexSeedA;
    private static final int indexSeedB;
    private static final int fieldIndexStart = 0 & ~0;
    private static final int matchedMethodAccessible = 1;
    /**
     * (2 >= 1) ? 0 : 1 gives 0, the empty name count rejected by findFieldByNames.
     */
    private static final int varargStart = (2 >= 1) ? 2 - 2 : 1;
    private static final int decryptedCount = 2;
    private static final int encryptedCount = 2;

    // Static Initializer

    static {
        callSiteIndexA = false ? 65 : 0;
        callSiteIndexBootstrap = true ? 1 : 0;
        callSiteIndexB = true ? 2 : 0;
        keySeed = 1594039223508949554L;
        siteKeyA = Long.reverse(5501800975412033640L);
        siteKeyB = Long.reverse(-8214565720323784704L);
        // Both tables must exist before initStringTable runs, so it is called last.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        indexSeedA = 1;
        indexSeedB = -1;
        initStringTable();
    }
}
