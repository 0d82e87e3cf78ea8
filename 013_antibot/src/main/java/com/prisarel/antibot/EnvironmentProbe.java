/*
 * Reads a system property and parses the number at its start, exposes the platform OS MXBean, and
 * reflectively calls a static single-int method on System whose name is assembled at runtime. The
 * strings these steps compare, look up or report (property key, prefix, separator, error text,
 * method-name pieces) are kept Base64-encoded in `encrypted` and decrypted on demand by a(), with
 * a DES key derived from a long. Each of those strings is reached through its own accessor, which
 * links a MutableCallSite once through bootstrap and keeps it in a CallSiteLinker slot, then calls
 * a() through it. The static initializer must fill `encrypted` before any accessor runs;
 * `decrypted` then caches each plaintext by index.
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

/**
 * All state is static: two seven-slot string arrays shared by index with a(), and the eight linker
 * slots; no instance state exists.
 */
public class EnvironmentProbe {

    // Key passed to every linked string lookup.
    private static final long SITE_KEY = Long.reverse(-3784486557571185172L) ^ Long.reverse(-6629298651489370112L);
    /**
     * Plaintext cache indexed like `encrypted`; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decrypted;
    /**
     * Base64 ciphertexts; from the accessor calls below, 0 is the prefix, 1 the separator, 2 the
     * error text, 3 the property key and 4–6 the method-name pieces in head, middle, tail order.
     */
    private static String[] encrypted;
    private static long keySeed;

    static {
        try {
            EnvironmentProbe.decrypted = new String[7];
            EnvironmentProbe.encrypted = new String[7];
            EnvironmentProbe.keySeed = 4008587841938611923l;
            // The key long is keySeed XOR a constant; a() XORs its argument with the same
            // constant.
            long l = EnvironmentProbe.keySeed ^ 0x71ee0ddbfbb52766l;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            // Splits the long into eight big-endian bytes: for 0x0102030405060708, key becomes
            // {1,2,3,4,5,6,7,8}, since shifting left n*8 then right 56 isolates the nth byte from
            // the top.
            key[0] = (byte) (l >>> 56);
            for (int n = 1; n < 8; ++n) {
                key[n] = (byte) (l << n * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight bytes, one DES block.
            cipher.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0: {
                        EnvironmentProbe.encrypted[0] = PrefixCipherText.decodeAlpha("", (byte) 116, 65);
                        EnvironmentProbe.encrypted[1] = SeparatorCipherText.decodeBeta("", (byte) 116, 66);
                        EnvironmentProbe.encrypted[2] = MessageCipherText.decodeDelta("", (byte) 116, 68);
                        EnvironmentProbe.encrypted[3] = PropertyCipherText.decodeBeta("", (byte) 116, 66);
                        EnvironmentProbe.encrypted[4] = MethodNameCipherText.decodeZeta("", (byte) 116, 70);
                        EnvironmentProbe.encrypted[5] = MethodNameCipherParts.decodeDelta("", (byte) 116, 68);
                        EnvironmentProbe.encrypted[6] = MethodNameCipherParts.decodeGamma("", (byte) 116, 67);
                        break;
                    }
                    case 1: {
                        EnvironmentProbe.encrypted[0] = SeparatorCipherText.decodeZeta("", (byte) 116, 70);
                        EnvironmentProbe.encrypted[1] = SpareCipherText.decodeGamma("", (byte) 116, 67);
                        EnvironmentProbe.encrypted[2] = ReserveCipherText.decodeGamma("", (byte) 116, 67);
                        EnvironmentProbe.encrypted[3] = SpareCipherText.decodeBeta("", (byte) 116, 66);
                        EnvironmentProbe.encrypted[4] = FallbackCipherText.decodeEpsilon("", (byte) 116, 69);
                        EnvironmentProbe.encrypted[5] = AlternateCipherText.decodeEpsilon("", (byte) 116, 69);
                        EnvironmentProbe.encrypted[6] = CipherErrors.decodeZeta("", (byte) 116, 70);
                        break;
                    }
                    case 2: {
                        EnvironmentProbe.encrypted[0] = SecondaryCipherText.decodeEpsilon("", (byte) 116, 69);
                        break;
                    }
                    case 4: {
                        EnvironmentProbe.encrypted[0] = BackupCipherText.decodeZeta("", (byte) 116, 70);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable without wrapping; the JVM still reports any
            // non-Error escaping class initialization as ExceptionInInitializerError, so a failure
            // here makes the class unusable.
            throw EnvironmentProbe.rethrowUnchecked(throwable);
        }
    }

    // Decrypts and caches the string at the given index; the bootstrap method looks this method up by name.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key long is the argument XOR 0x25 XOR the shared constant, so every accessor passing
        // SITE_KEY decrypts with the same key.
        long l2 = l ^ 0x25L ^ 0x71ee0ddbfbb52766L;
        // Decryption runs only while the slot is empty; later calls for the same index return the
        // cached string.
        if (EnvironmentProbe.decrypted[n] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to obtain the cipher or key factory becomes an unchecked exception with
                // a message from CipherErrors.
                throw new RuntimeException(CipherErrors.decodeDelta("", (byte) 90, 68));
            }
            byte[] key = new byte[8];
            // Same big-endian byte split as the static initializer.
            key[0] = (byte) (l2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte) (l2 << i * 8 >>> 56);
            }
            cipher.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8; a wrong
            // key or damaged text surfaces as the declared BadPaddingException or
            // IllegalBlockSizeException.
            EnvironmentProbe.decrypted[n] = new String(cipher.doFinal(Base64.getDecoder().decode(EnvironmentProbe.encrypted[n])), StandardCharsets.UTF_8);
        }
        return EnvironmentProbe.decrypted[n];
    }

    public static OperatingSystemMXBean getOperatingSystemBean() {
        return ManagementFactory.getOperatingSystemMXBean();
    }

    public static void invokeWithInt(int argument) {
        try {
            Class target = System.class;
            // The three decrypted pieces are concatenated head, middle, tail; reordering these
            // calls changes the method name that is looked up.
            String name = EnvironmentProbe.methodNameHead(4, SITE_KEY).concat(EnvironmentProbe.methodNameMiddle(5, SITE_KEY))
                    .concat(EnvironmentProbe.methodNameTail(6, SITE_KEY));
            Class[] parameterTypes = new Class[1];
            parameterTypes[0] = int.class;
            // Looks on System for a method with exactly one int parameter.
            Method method = ReflectionUtil.findMethod(target, name, parameterTypes);
            Object[] arguments = new Object[1];
            arguments[0] = argument;
            // The receiver is null because the method is static; the int is boxed into the
            // argument array.
            method.invoke(null, arguments);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Reflection failures, including an exception thrown by the invoked method, leave as
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public static String readProperty() {
        // System.getProperty returns null when the key is unset, and readLeadingNumber does not
        // guard against that.
        return System.getProperty(EnvironmentProbe.propertyKey(3, SITE_KEY));
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Returns a call site whose target is the static method found by name and descriptor,
            // adapted with asType to the type the caller requests; the accessors require that type
            // to be (int, long)String.
            return new MutableCallSite(lookup.findStatic(EnvironmentProbe.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.decodeAlpha("", (byte) 3, 65), EnvironmentProbe.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message combines two fixed texts with the requested name and type, and keeps the
            // lookup failure as cause.
            throw new RuntimeException(BootstrapErrorText.decodeZeta("", (byte) 3, 70) + name + BootstrapErrorDetail.decodeEpsilon("", (byte) 3, 69) + type.toString(), e);
        }
    }

    public static int readLeadingNumber() {
        // A null property value throws NullPointerException at the startsWith check.
        String s = EnvironmentProbe.readProperty();
        if (s.startsWith(EnvironmentProbe.prefixText(0, SITE_KEY))) {
            // With the prefix present only the single character at index 2 is kept; a value
            // shorter than three characters throws StringIndexOutOfBoundsException.
            s = s.substring(2, 3);
        } else {
            // Otherwise the value is cut at the first separator: if it first occurs at index 2,
            // only characters 0 and 1 stay; with no separator the whole value is kept.
            int n = s.indexOf(EnvironmentProbe.separatorText(1, SITE_KEY));
            if (n != -1) {
                s = s.substring(0, n);
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        // Collects leading characters until the first one CharacterRules.isMarkedChar rejects, so
        // trailing text is dropped.
        for (int n2 = 0; n2 < s.length(); ++n2) {
            char c = s.charAt(n2);
            if (!CharacterRules.isMarkedChar(c)) {
                break;
            }
            stringBuilder.append(c);
        }
        if (stringBuilder.length() == 0) {
            // An empty run means no leading number; the message re-reads the property to show the
            // raw value.
            throw new RuntimeException(EnvironmentProbe.errorText(2, SITE_KEY) + EnvironmentProbe.readProperty());
        }
        // parseInt can still throw NumberFormatException if the collected run does not form a
        // valid int.
        return Integer.parseInt(stringBuilder.toString());
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        // The cast is unchecked, so T is inferred as RuntimeException at call sites and checked
        // throwables pass through undeclared; the return type lets callers write `throw`.
        throw (T) throwable;
    }

    private static String methodNameTail(int index, long key) {
        // Slot 0 holds this accessor's call site; slots are never shared between accessors.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // Runs the bootstrap handle with a lookup, empty name and (int, long)String, and
                // checks that it returns a CallSite of exactly that type.
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored too, so every later call rethrows the same error
                // instead of relinking.
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, so the int and long arguments
            // and the String cast must stay as written or WrongMethodTypeException follows.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever a() or the call site threw, unwrapped.
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap method handle itself, which the other accessors share while
        // linking.
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup()
                        .findStatic(EnvironmentProbe.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup exceptions are converted to the matching LinkageError before
                // being stored.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        // get() rethrows the stored error if linking failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String methodNameMiddle(int index, long key) {
        // Slot 2; same link-once pattern as methodNameTail.
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String methodNameHead(int index, long key) {
        // Slot 3; same link-once pattern.
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String propertyKey(int index, long key) {
        // Slot 4; same link-once pattern.
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String prefixText(int index, long key) {
        // Slot 5; same link-once pattern.
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String separatorText(int index, long key) {
        // Slot 6; same link-once pattern.
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String errorText(int index, long key) {
        // Slot 7; same link-once pattern.
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Lazily links each call site once and remembers either the result or the linkage error.
    private static final class CallSiteLinker {
        /**
         * Eight slots: index 1 holds the bootstrap handle, the rest call sites; an entry stays
         * once stored.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object object, LinkageError error) {
            this.value = object;
            this.error = error;
        }

        static CallSiteLinker keep(int n, Object object, LinkageError error) {
            // Only the first writer wins; returning the slot's actual content makes racing threads
            // agree on one call site or one error.
            CallSiteLinker.cells.compareAndSet(n, null, new CallSiteLinker(object, error));
            return CallSiteLinker.cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // objectArray[2] is the expected MethodType; a non-CallSite result or a mismatched
                // target type is rejected before caching.
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                // Errors pass unchanged; any other throwable becomes BootstrapMethodError.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Requires at least two parameters with Lookup first, then treats objectArray[2]
                // as a Class and returns the handle's result through an identity handle of that
                // type.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned directly; otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError, NoSuchFieldError or a plain
            // IncompatibleClassChangeError.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the original cause if present, else the exception itself.
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Same unchecked rethrow as rethrowUnchecked, used for failures from invokeExact.
            throw (T) throwable;
        }
    }
}
