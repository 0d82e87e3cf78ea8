/*
 * Reports facts about the running Java runtime: a system property, a major version number parsed
 * from it and the operating-system management bean. It can also end the process with a status
 * code, through an int-taking method on System that it finds by reflection. Each string these
 * methods use is fetched as an (index, key) pair through one of seven dynamicString helpers. Each
 * helper links a MutableCallSite once through bootstrap, caches it in CallSiteCache.cells, and
 * invokes its target. The static initializer must set the index, key and table fields before any
 * public method runs.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.InvocationTargetException;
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

public class JavaRuntimeProbe {
    /**
     * Holds, for each slot, either a linked value or the LinkageError that linking raised, so a
     * slot is resolved at most once and a failure is replayed on later calls instead of retried.
     */
    private static final class CallSiteCache {
        /**
         * Slot 1 holds the bootstrap MethodHandle. Slots 0 and 2 to 7 hold the call sites of
         * dynamicString0 and dynamicString1 to dynamicString6, in that order.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot, and the method returns whatever the slot
         * holds afterwards. If thread A stores a success first, thread B's later failure is
         * dropped and B also gets A's success, so all threads agree.
         */
        static CallSiteCache keep(int i, Object v, LinkageError e) {
            cells.compareAndSet(i, null, new CallSiteCache(v, e));
            return cells.get(i);
        }

        /**
         * Only one of the two fields is meant to be set; a stored error is rethrown as the same
         * instance on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /** Runs a bootstrap method and checks that it yields a call site of the requested type */
        static Object site(MethodHandle bsm, Object... a) {
            try {
                // a[2] must be the MethodType the caller will invoke with. Comparing the target's
                // type to it makes a mismatched site fail here at link time rather than later
                // inside invokeExact.
                Object raw = bsm.invokeWithArguments(a);
                if (!(raw instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                CallSite cs = (CallSite) raw;
                if (!cs.getTarget().type().equals(a[2])) {
                    throw new WrongMethodTypeException();
                }
                return raw;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /** Runs a bootstrap method and converts its result to the requested constant type */
        static Object constant(MethodHandle bsm, Object... a) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters. a[2] is the
                // target Class, and identity(Class).invoke applies the usual cast or unboxing
                // conversion to the raw result.
                if (bsm.type().parameterCount() < 2 ||
                        bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) a[2]).invoke(bsm.invokeWithArguments(a));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /** Build a LinkageError to stash when bootstrap reflection fails */
        static LinkageError failure(ReflectiveOperationException e) {
            // Maps a reflective exception to the matching LinkageError: IllegalAccessException to
            // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
            // to NoSuchFieldError, and any other to IncompatibleClassChangeError. A cause that is
            // already a LinkageError is returned as it is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)  le = new NoSuchFieldError(e.getMessage());
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * T is inferred as RuntimeException at each call, so a checked Throwable escapes
         * undeclared. The return type lets callers write throw pass(t), so the compiler sees the
         * path end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * The int and long fields below are set only in the static initializer. Their values are
     * passed as index and key arguments, some first combined with a partner field by & or ^.
     */
    private static int invokeArgCount;
    private static int notFound;
    private static int invokeArgIndex;
    private static long methodNamePartOneKey;
    private static int cacheSize;
    private static int versionEnd;
    private static int versionStart;
    private static int methodNamePartThreeIndex;
    private static long methodNamePartTwoKey;
    private static long legacyPrefixKey;
    private static long separatorKeyMask;
    private static long errorMessageKey;
    private static int firstCharIndex;
    private static int cipherTextCount;
    private static long errorMessageKeyMask;
    private static int substringStart;
    private static int methodNamePartTwoMask;
    private static String[] decrypted;
    private static int parameterCount;
    private static int methodNamePartOneIndex;
    private static int legacyPrefixIndex = Integer.reverse(0);
    private static int propertyNameIndex;
    private static long propertyNameKey;
    private static long separatorKey;
    private static long methodNamePartThreeKey;
    private static int separatorIndex;
    private static int legacyPrefixMask = Integer.reverse(-1);
    private static int errorMessageIndex;
    private static int methodNamePartTwoIndex;
    private static long keySeed;
    private static long propertyNameKeyMask;
    private static String[] cipherTexts;
    private static int parameterIndex;

    static {
        // Each of these must be assigned before loadCipherTexts runs and before any public method
        // is called.
        legacyPrefixKey = Long.reverse(700695423017707288L);
        versionStart = Integer.reverse(1073741824);
        versionEnd = (192 >>> 38 | 192 << -38) & ~0;
        separatorIndex = Integer.reverse(Integer.MIN_VALUE);
        separatorKey = Long.reverse(7041763698355365656L);
        separatorKeyMask = Long.reverse(7493989779944505344L);
        notFound = Integer.reverse(-1);
        substringStart = Integer.reverse(0);
        firstCharIndex = 0 >>> 78 | 0 << ~78 + 1;
        errorMessageIndex = 1 >>> 95 | 1 << ~95 + 1;
        errorMessageKey = Long.reverse(7041763698355365656L);
        errorMessageKeyMask = Long.reverse(7493989779944505344L);
        propertyNameIndex = Integer.reverse(-1073741824);
        propertyNameKey = Long.reverse(7041763698355365656L);
        propertyNameKeyMask = Long.reverse(7493989779944505344L);
        methodNamePartOneIndex = (256 >>> 38 | 256 << ~38 + 1) & ~0;
        methodNamePartOneKey = Long.reverse(700695423017707288L);
        methodNamePartTwoIndex = Integer.reverse(-1610612736);
        methodNamePartTwoMask = -1 >>> 7 | -1 << ~7 + 1;
        methodNamePartTwoKey = Long.reverse(700695423017707288L);
        methodNamePartThreeIndex = 6 >>> 96 | 6 << ~96 + 1;
        methodNamePartThreeKey = Long.reverse(700695423017707288L);
        parameterCount = Integer.reverse(Integer.MIN_VALUE);
        parameterIndex = Integer.reverse(0);
        invokeArgCount = 134217728 >>> 123 | 134217728 << -123;
        invokeArgIndex = 0 >>> 237 | 0 << ~237 + 1;
        cacheSize = (-536870912 >>> 253 | -536870912 << ~253 + 1) & ~0;
        cipherTextCount = 7 >>> 160 | 7 << ~160 + 1;
        // Both arrays must exist before loadCipherTexts writes to cipherTexts and before a reads
        // or fills decrypted. Every index used later must stay below cacheSize and
        // cipherTextCount.
        decrypted = new String[cacheSize];
        cipherTexts = new String[cipherTextCount];
        loadCipherTexts();
    }

    /** Fills the table of encrypted strings; only the first stage is ever run */
    private static void loadCipherTexts() {
        try {
            keySeed = 1794241461659278726L;
            long keyBits = keySeed ^ 0xa96958e1cb5490fbL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits keyBits big-endian into eight bytes: byte 0 is the top 8 bits and byte i
            // comes from shifting left by 8*i and keeping the top 8. For example,
            // 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}.
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyBits << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int stages = 1;
            for (int stage = 0; stage < stages; stage++) {
                switch (stage) {
                    case 0:
                        cipherTexts[0] = StringVault.decodeEcho("",
                                (byte) 107, 69);
                        cipherTexts[1] = StringStore.decodeAlpha("",
                                (byte) 107, 65);
                        cipherTexts[2] = StringVault.decodeEcho("",
                                (byte) 107, 69);
                        cipherTexts[3] = TextStore.decodeFoxtrot("",
                                (byte) 107, 70);
                        cipherTexts[4] = TextVault.decodeBravo("",
                                (byte) 107, 66);
                        cipherTexts[5] = StringStore.decodeCharlie("",
                                (byte) 107, 67);
                        cipherTexts[6] = StringStore.decodeFoxtrot("",
                                (byte) 107, 70);
                        break;
                    case 1:
                        cipherTexts[0] = StringPool.decodeBravo("",
                                (byte) 107, 66);
                        cipherTexts[1] = TextPool.decodeAlpha("",
                                (byte) 107, 65);
                        cipherTexts[2] = StringTable.decodeBravo("",
                                (byte) 107, 66);
                        cipherTexts[3] = StringPool.decodeAlpha("",
                                (byte) 107, 65);
                        cipherTexts[4] = TextTable.decodeCharlie("",
                                (byte) 107, 67);
                        cipherTexts[5] = StringBank.decodeBravo("",
                                (byte) 107, 66);
                        cipherTexts[6] = TextBank.decodeDelta("",
                                (byte) 107, 68);
                        break;
                    case 2:
                        cipherTexts[0] = TextTable.decodeAlpha("",
                                (byte) 107, 65);
                        break;
                    case 4:
                        cipherTexts[0] = StringArchive.decodeFoxtrot("",
                                (byte) 107, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Any failure, checked crypto exceptions included, leaves unwrapped. Because this runs
            // from the static initializer, the JVM reports a non-Error as
            // ExceptionInInitializerError and the class fails to initialize.
            throw rethrow(undeclared);
        }
    }

    /** Bootstrap for the dynamic string call sites; links them to the decryption method */
    private static Object bootstrap(MethodHandles.Lookup l, String n, MethodType t) {
        try {
            // asType(t) makes the site's type equal t exactly, which CallSiteCache.site checks. A
            // lookup failure becomes a RuntimeException whose message carries the requested name
            // and type.
            return new MutableCallSite(l.findStatic(JavaRuntimeProbe.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringBank.decodeBravo("",
                    (byte) 124, 66), JavaRuntimeProbe.class.getClassLoader())).asType(t));
        } catch (Exception e) {
            throw new RuntimeException(TextArchive.decodeFoxtrot("",
                    (byte) 124, 70) + n
                    + StringLedger.decodeCharlie("", (byte) 124, 67)
                    + t.toString(), e);
        }
    }

    /** Decrypts the string at the given index once and caches it */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the key bits the way loadCipherTexts does, plus an extra XOR with 0x16. Because
        // of the cache check below, the key matters only on the first call for a given index;
        // later calls return the stored string whatever key they pass.
        long keyBits = key ^ 0x16L ^ 0xa96958e1cb5490fbL;
        // There is no locking, so two first calls for the same index may both decrypt; the last
        // write to decrypted wins.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextLedger.decodeBravo("",
                        (byte) 12, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyBits << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts the bytes and reads the plaintext as UTF-8.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(cipherTexts[index])),
                    StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    public static String getSystemProperty() {
        // System.getProperty returns null when the named property is unset, and callers below do
        // not check for that.
        return System.getProperty(dynamicString0(propertyNameIndex, propertyNameKey ^ propertyNameKeyMask));
    }

    public static OperatingSystemMXBean getOperatingSystemBean() {
        return ManagementFactory.getOperatingSystemMXBean();
    }

    public static int parseJavaMajorVersion() {
        // A null property makes startsWith throw NullPointerException.
        String javaVersion = getSystemProperty();
        // Two layouts are handled. A string starting with the legacy prefix is cut to the fixed
        // range versionStart to versionEnd; otherwise it is cut before the first separator, or
        // left whole when indexOf reports a miss equal to notFound.
        if (javaVersion.startsWith(dynamicString1(legacyPrefixIndex & legacyPrefixMask, legacyPrefixKey))) {
            javaVersion = javaVersion.substring(versionStart, versionEnd);
        } else {
            int major = javaVersion.indexOf(dynamicString2(separatorIndex, separatorKey ^ separatorKeyMask));
            if (major != notFound) {
                javaVersion = javaVersion.substring(substringStart, major);
            }
        }

        StringBuilder digitsOnly = new StringBuilder();
        // Keeps only the leading run of characters that VersionChars.isAllowed accepts; the first
        // rejected character ends the scan and the rest is ignored.
        for (int i = firstCharIndex; i < javaVersion.length(); i++) {
            char c = javaVersion.charAt(i);
            if (!VersionChars.isAllowed(c)) {
                break;
            }
            digitsOnly.append(c);
        }

        // If no leading character was accepted, the error message includes the raw property so the
        // bad value can be seen.
        if (digitsOnly.length() == 0) {
            throw new RuntimeException(dynamicString3(errorMessageIndex, errorMessageKey ^ errorMessageKeyMask)
                    + getSystemProperty());
        }

        // parseInt still throws NumberFormatException if the collected text is not a valid int,
        // for example when it has too many digits to fit.
        return Integer.parseInt(digitsOnly.toString());
    }

    public static void exitProcess(int code) {
        try {
            Class c = System.class;
            // The method name is the concatenation of three decrypted parts; order matters.
            String methodName = dynamicString6(methodNamePartOneIndex, methodNamePartOneKey)
                    .concat(dynamicString5(methodNamePartTwoIndex & methodNamePartTwoMask, methodNamePartTwoKey))
                    .concat(dynamicString4(methodNamePartThreeIndex, methodNamePartThreeKey));
            // The parameter array is sized by parameterCount and has int.class at parameterIndex.
            // This describes the signature that ReflectionUtil.findMethod looks up on System.
            Class[] parameterTypes = new Class[parameterCount];
            parameterTypes[parameterIndex] = int.class;
            Method method = ReflectionUtil.findMethod(c, methodName, parameterTypes);
            Object[] arguments = new Object[invokeArgCount];
            arguments[invokeArgIndex] = code;
            // The null receiver marks a static call, and code is autoboxed into the argument array
            // at invokeArgIndex.
            method.invoke(null, arguments);
            return;
        } catch (IllegalAccessException | java.lang.reflect.InvocationTargetException exception) {
            // Only access and invocation failures are wrapped here; how a failed lookup surfaces
            // depends on ReflectionUtil.findMethod.
            throw new RuntimeException(exception);
        }
    }

    /**
     * Rethrows the same way as CallSiteCache.pass; it is used to let loadCipherTexts fail without
     * declaring checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String dynamicString0(int index, long key) {
        // On first use this links slot 0 through bootstrapHandle, a fresh Lookup, an empty name
        // and the (int, long) to String type. A LinkageError is cached so later calls rethrow it
        // instead of relinking.
        CallSiteCache slot = CallSiteCache.cells.get(0);
        if (slot == null) {
            try {
                slot = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", dynamicStringType()), null);
            } catch (LinkageError linkageFailure) {
                slot = CallSiteCache.keep(0, null, linkageFailure);
            }
        }
        try {
            // invokeExact needs the exact call type: the int and long arguments and the String
            // cast must match dynamicStringType. pass rethrows anything the target throws,
            // including checked crypto exceptions, without wrapping.
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // All seven helpers share slot 1. A reflective failure is turned into a LinkageError by
        // failure before being cached, so every helper sees a LinkageError.
        CallSiteCache slot = CallSiteCache.cells.get(1);
        if (slot == null) {
            try {
                slot = CallSiteCache.keep(1, MethodHandles.lookup().
                        findStatic(JavaRuntimeProbe.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectionFailure) {
                slot = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectionFailure));
            } catch (LinkageError linkageFailure) {
                slot = CallSiteCache.keep(1, null, linkageFailure);
            }
        }
        return (MethodHandle) slot.get();
    }

    private static MethodType bootstrapType() {
        // The bootstrap shape (Lookup, String, MethodType) returning Object, matching bootstrap's
        // own parameters.
        return MethodType.methodType(Object.class, new Class<?>[]{
                MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType dynamicStringType() {
        // The (int, long) to String shape that every dynamicString call site must have, and that
        // site compares against.
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String dynamicString1(int index, long key) {
        // The same linking and caching as dynamicString0, using slot 2.
        CallSiteCache slot = CallSiteCache.cells.get(2);
        if (slot == null) {
            try {
                slot = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", dynamicStringType()), null);
            } catch (LinkageError linkageFailure) {
                slot = CallSiteCache.keep(2, null, linkageFailure);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String dynamicString2(int index, long key) {
        // The same linking and caching as dynamicString0, using slot 3.
        CallSiteCache slot = CallSiteCache.cells.get(3);
        if (slot == null) {
            try {
                slot = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", dynamicStringType()), null);
            } catch (LinkageError linkageFailure) {
                slot = CallSiteCache.keep(3, null, linkageFailure);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String dynamicString3(int index, long key) {
        // The same linking and caching as dynamicString0, using slot 4.
        CallSiteCache slot = CallSiteCache.cells.get(4);
        if (slot == null) {
            try {
                slot = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", dynamicStringType()), null);
            } catch (LinkageError linkageFailure) {
                slot = CallSiteCache.keep(4, null, linkageFailure);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String dynamicString4(int index, long key) {
        // The same linking and caching as dynamicString0, using slot 5.
        CallSiteCache slot = CallSiteCache.cells.get(5);
        if (slot == null) {
            try {
                slot = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", dynamicStringType()), null);
            } catch (LinkageError linkageFailure) {
                slot = CallSiteCache.keep(5, null, linkageFailure);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String dynamicString5(int index, long key) {
        // The same linking and caching as dynamicString0, using slot 6.
        CallSiteCache slot = CallSiteCache.cells.get(6);
        if (slot == null) {
            try {
                slot = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", dynamicStringType()), null);
            } catch (LinkageError linkageFailure) {
                slot = CallSiteCache.keep(6, null, linkageFailure);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String dynamicString6(int index, long key) {
        // The same linking and caching as dynamicString0, using slot 7, the last of the eight
        // cells.
        CallSiteCache slot = CallSiteCache.cells.get(7);
        if (slot == null) {
            try {
                slot = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", dynamicStringType()), null);
            } catch (LinkageError linkageFailure) {
                slot = CallSiteCache.keep(7, null, linkageFailure);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
}
