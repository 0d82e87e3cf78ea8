/*
 * Reads the running Java version from a system property and parses its leading major number,
 * exposes the platform OperatingSystemMXBean, and calls a static method of System that takes one
 * int, found through reflection. The strings these steps compare against or look up are stored
 * Base64-encoded and encrypted, and are fetched through the siteCallN methods. Each siteCallN
 * lazily links a CallSite in its own cell of CallSiteLinker.cells whose target is the static
 * method a. That method decrypts one slot of encryptedStrings on first use and caches it in
 * decryptedStrings. The static initializer must size both arrays and fill encryptedStrings before
 * any siteCallN runs.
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

public class JavaRuntimeInfo {
    /**
     * Holds ciphertexts indexed by the int argument that a receives; written once, by
     * initEncryptedStrings.
     */
    private static String[] encryptedStrings;
    private static int argumentSlot = Integer.reverse(0);
    private static int prefixIndex = 0 >>> 84 | 0 << -84;
    private static long separatorKey = Long.reverse(-1317602392342421650L);
    private static long errorKey = Long.reverse(-1317602392342421650L);
    /**
     * Cache parallel to encryptedStrings; a null entry means that slot has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Together with prefixedBegin, bounds the substring readMajorVersion keeps when the property
     * starts with the decrypted prefix.
     */
    private static int prefixedEnd = Integer.reverse(-1073741824);
    private static int parameterCount = Integer.reverse(Integer.MIN_VALUE);
    private static int separatorIndex = 32 >>> 5 | 32 << -5;
    private static int propertyIndex = (49152 >>> 78 | 49152 << -78) & ~0;
    private static long methodNameTailKey = Long.reverse(-1317602392342421650L);
    /**
     * Assigned only inside initEncryptedStrings, where it seeds the key built there.
     */
    private static long keySeed;
    private static long methodNameMiddleKey = Long.reverse(-1317602392342421650L);
    private static long errorMask = Long.reverse(8358680908399640576L);
    private static long methodNameTailMask = Long.reverse(8358680908399640576L);
    private static long propertyKey = Long.reverse(-1317602392342421650L);
    private static int argumentCount = (268435456 >>> 188 | 268435456 << -188) & ~0;
    private static int versionBegin = 0 >>> 150 | 0 << ~150 + 1;
    private static long methodNameMiddleMask = Long.reverse(8358680908399640576L);
    private static long propertyMask = Long.reverse(8358680908399640576L);
    private static int encryptedCount = Integer.reverse(-536870912);
    private static int parameterSlot = 0 >>> 70 | 0 << -70;
    private static int prefixedBegin = Integer.reverse(1073741824);
    private static int methodNameTailIndex = 6291456 >>> 180 | 6291456 << -180;
    private static long methodNameHeadKey = Long.reverse(-7370440291528368274L);
    /**
     * Compared with the result of indexOf, so it marks a separator that was not found.
     */
    private static int notFound = Integer.reverse(-1);
    private static int decryptedCount = (234881024 >>> 57 | 234881024 << -57) & ~0;
    private static int methodNameHeadIndex = 16 >>> 98 | 16 << -98;
    private static int digitStart = Integer.reverse(0);
    private static int errorIndex = Integer.MIN_VALUE >>> 30 | Integer.MIN_VALUE << -30;
    private static long separatorMask = Long.reverse(8358680908399640576L);
    private static int methodNameMiddleIndex = Integer.reverse(-1610612736);
    private static long prefixKey = Long.reverse(-7370440291528368274L);

    static {
        // Both arrays must exist before initEncryptedStrings writes slots and before a reads the
        // cache; the class initializer runs before any static method is first called, so no public
        // method sees them null.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
    }

    public static int readMajorVersion() {
        String s = getJavaVersionProperty();
        // Two ways to cut the text: if it starts with the decrypted prefix, a fixed index range is
        // kept; otherwise the text before the first decrypted separator is kept, and when indexOf
        // reports notFound the whole string goes on unchanged.
        if (s.startsWith(siteCall0(prefixIndex, prefixKey))) {
            s = s.substring(prefixedBegin, prefixedEnd);
        } else {
            int i = s.indexOf(siteCall1(separatorIndex, separatorKey ^ separatorMask));
            if (i != notFound) {
                s = s.substring(versionBegin, i);
            }
        }

        // keep only the leading run of accepted characters
        StringBuilder sb = new StringBuilder();
        for (int i = digitStart; i < s.length(); i ++){
            char c = s.charAt(i);
            // For a string whose first two characters are accepted and whose third is not, only
            // those two characters reach the builder, whatever follows.
            if (!ConstantStore.containsChar(c)) {
                break;
            } else {
                sb.append(c);
            }
        }

        // An empty run leaves nothing to parse, so the error joins decrypted text with a fresh
        // read of the raw property to show what failed.
        if (sb.length() == 0) {
            throw new RuntimeException(siteCall2(errorIndex, errorKey ^ errorMask) + getJavaVersionProperty());
        }
        // parseInt can still throw NumberFormatException if the kept characters are not all digits
        // or the value exceeds the int range.
        return Integer.parseInt(sb.toString());
    }

    public static void invokeSystemMethod(int code) {
        try {
            Class<?> target = System.class;
            // The method name is joined from three decrypted pieces in the fixed order head,
            // middle, tail; a different order would name a different method.
            String name = siteCall5(methodNameHeadIndex, methodNameHeadKey)
                    .concat(siteCall4(methodNameMiddleIndex, methodNameMiddleKey ^ methodNameMiddleMask))
                    .concat(siteCall3(methodNameTailIndex, methodNameTailKey ^ methodNameTailMask));
            // The parameter list has parameterCount entries with int.class at parameterSlot, and
            // the argument array mirrors it with code at argumentSlot, so the types and the values
            // line up.
            Class[] parameterTypes = new Class[parameterCount];
            parameterTypes[parameterSlot] = int.class;
            Method method = ReflectionHelper.findMethod(target, name, parameterTypes);
            Object[] arguments = new Object[argumentCount];
            arguments[argumentSlot] = code;
            // Passing null as the receiver only works when the method found is static, as
            // Method.invoke requires.
            method.invoke(null, arguments);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    // links each string call site to the static decrypt method "a"
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        // The static method is found under a type parsed from a descriptor, and asType adapts it
        // to the call site's type, so the invokeExact(int, long) in each siteCallN matches it
        // exactly.
        try {
            return new MutableCallSite(caller.findStatic(JavaRuntimeInfo.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeGamma("",
                    (byte) 105, 67), JavaRuntimeInfo.class.getClassLoader())).asType(type));
        } catch (Exception f) {
            // Any lookup or parse failure becomes a RuntimeException whose message includes the
            // requested site name and type.
            throw new RuntimeException(DecoderOne.decodeDelta("", (byte) 105,
                    68) + name + CipherStringsFive.decodeDelta("",
                    (byte) 105, 68) + type.toString(), f);
        }

    }

    public static OperatingSystemMXBean getOperatingSystemBean() {
        return ManagementFactory.getOperatingSystemMXBean();
    }

    private static void initEncryptedStrings() {
        try {
            keySeed = 8573055539539832247L;
            // Bytes are packed big-endian: array[0] is the top byte, and array[i] is the byte i
            // places below it, so the key 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}.
            long key = keySeed ^ 0xBA39200C24384618L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] array = new byte[8];
            array[0] = (byte) (key >>> 56);
            for (int length = 1; length < 8; length ++) {
                array[length] = (byte) (key << length * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));

            // With ml equal to 1 the loop runs only for g = 0, so case 0 fills slots 0 through 6
            // and the other cases are never reached.
            int ml = 1;
            for (int g = 0; g < ml; g ++) {
                switch (g) {
                        case 0: encryptedStrings[0] = EncodedStrings10.decodeAlpha("", (byte) 116, 65);
                                encryptedStrings[1] = EncodedStrings12.decodeAlpha("", (byte) 116, 65);
                                encryptedStrings[2] = CipherStringsOne.decodeZeta("", (byte) 116, 70);
                                encryptedStrings[3] = Decoder.decodeAlpha("", (byte) 116, 65);
                                encryptedStrings[4] = DecoderSix.decodeGamma("", (byte) 116, 67);
                                encryptedStrings[5] = DecoderNine.decodeZeta("", (byte) 116, 70);
                                encryptedStrings[6] = CipherStringsTwo.decodeAlpha("", (byte) 116, 65);break;
                        case 1: encryptedStrings[0] = CipherStringsEight.decodeGamma("", (byte) 116, 67);
                                encryptedStrings[1] = CipherStringsTwo.decodeEpsilon("", (byte) 116, 69);
                                encryptedStrings[2] = CipherStringsTwo.decodeBeta("", (byte) 116, 66);
                                encryptedStrings[3] = DescriptorDecoder.decodeEpsilon("", (byte) 116, 69);
                                encryptedStrings[4] = Decoder.decodeGamma("", (byte) 116, 67);
                                encryptedStrings[5] = EncodedStrings05.decodeDelta("", (byte) 116, 68);
                                encryptedStrings[6] = DecoderSeven.decodeEpsilon("", (byte) 116, 69);break;
                        case 2: encryptedStrings[0] = CipherStringsEight.decodeAlpha("", (byte) 116, 65);break;
                        case 4: encryptedStrings[0] = MessageStringsJ.decodeDelta("", (byte) 116, 68);break;
                        default: break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions leave without being declared or wrapped, so callers
            // see the original Throwable.
            throw rethrow(thrown);
        }
    }

    // name is fixed: the call-site bootstrap looks this method up as "a"
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call key is the caller's key XORed with two constants. The same big-endian byte
        // packing as in initEncryptedStrings then turns it into the eight key bytes.
        long desKey = key ^ 0x2eL ^ 0xBA39200C24384618L;
        // Decryption happens only on the first request for a slot; later calls return the cached
        // string and never touch the cipher again.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception f) {
                // Failing to obtain the cipher or key factory is reported as a RuntimeException
                // without the original cause.
                throw new RuntimeException(CipherStringsFive.decodeDelta("", (byte) 1, 68));
            }

            byte[] bs = new byte[8];
            bs[0] = (byte) (desKey >>> 56);
            for (int by = 1; by < 8; by ++) {
                bs[by] = (byte) (desKey << by * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            // The steps are Base64 decoding, then doFinal, then UTF-8 decoding. The index must be
            // within encryptedStrings, and its slot must be filled, or decoding fails.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public static String getJavaVersionProperty() {
        return System.getProperty(siteCall6(propertyIndex, propertyKey ^ propertyMask));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Caches the bootstrap handle in cell 1. A failed lookup is stored as a LinkageError, so every
     * later call rethrows the same error instead of retrying.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker out = CallSiteLinker.cells.get(1);
        if (out == null) {
            try {
                out = CallSiteLinker.eval(1, MethodHandles.lookup().findStatic(JavaRuntimeInfo.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // mapError converts the reflective exception into the LinkageError subclass that
                // matches its kind before it is stored.
                out = CallSiteLinker.eval(1, null, CallSiteLinker.mapError(e));
            } catch (LinkageError e) {
                out = CallSiteLinker.eval(1, null, e);
            }
        }
        return (MethodHandle) out.ensureResolved();
    }

    /**
     * Gives the shape (Lookup, String, MethodType) returning Object, the same shape as bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Gives (int, long) returning String, matching a and the invokeExact calls in every siteCallN.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Each cell holds either a resolved value or the LinkageError that stopped resolution. Cell 1
     * holds the bootstrap handle, and cells 0 and 2 to 7 hold one call site each.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // only the first stored result for a cell is kept
        static CallSiteLinker eval(int cell, Object out, LinkageError err) {
            // compareAndSet from null keeps the first result. When threads race, all of them go on
            // to use the winner's entry, and a failure recorded first stays for good.
            cells.compareAndSet(cell, null, new CallSiteLinker(out, err));
            return cells.get(cell);
        }

        Object ensureResolved() {
            // A stored error is rethrown on every access, so a cell that failed once never yields
            // a value.
            if (error != null) throw error;
            return value;
        }

        static Object evalCallSite(MethodHandle bootstrap, Object... args) {
            try {
                // args[2] must be the MethodType the site expects. The result must be a CallSite
                // whose target has exactly that type, or a ClassCastException or
                // WrongMethodTypeException is raised and then wrapped.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object evalConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                      || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the later checks override the
         * default IncompatibleClassChangeError, so a NoSuchMethodException, for example, becomes a
         * NoSuchMethodError carrying the same message.
         */
        static LinkageError mapError(ReflectiveOperationException scanErr) {
            if (scanErr.getCause() instanceof LinkageError) return (LinkageError) scanErr.getCause();
            LinkageError error = new IncompatibleClassChangeError(scanErr.getMessage());
            if (scanErr instanceof IllegalAccessException) error = new IllegalAccessError(scanErr.getMessage());
            if (scanErr instanceof NoSuchMethodException) error = new NoSuchMethodError(scanErr.getMessage());
            if (scanErr instanceof NoSuchFieldException) error = new NoSuchFieldError(scanErr.getMessage());
            // The cause becomes the original cause when there is one, otherwise the exception
            // itself, so the stack trace is not lost.
            error.initCause(scanErr.getCause()==null?scanErr:scanErr.getCause());
            return error;
        }

        @SuppressWarnings("all")
        static <Z extends Throwable> RuntimeException make(Throwable thrown)throws Z{
            throw (Z)thrown;
        }
    }

    /**
     * Uses cell 0. The first call links a site through the bootstrap handle and stores it, and
     * later calls reuse it; a LinkageError during linking is stored, so later calls rethrow it.
     */
    private static String siteCall0(int index, long key) {
        CallSiteLinker res = CallSiteLinker.cells.get(0);
        if (res == null) {
            try {
                res = CallSiteLinker.eval(0, CallSiteLinker.evalCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                res = CallSiteLinker.eval(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) res.ensureResolved()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            // Anything the target throws, including the checked exceptions of a, is rethrown
            // unchanged through make.
            throw CallSiteLinker.make(e);
        }
    }
    /**
     * Same pattern as siteCall0, using cell 2.
     */
    private static String siteCall1(int index, long key) {
        CallSiteLinker res = CallSiteLinker.cells.get(2);
        if (res == null) {
            try {
                res = CallSiteLinker.eval(2, CallSiteLinker.evalCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                res = CallSiteLinker.eval(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) res.ensureResolved()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinker.make(e);
        }
    }
    /**
     * Same pattern as siteCall0, using cell 3.
     */
    private static String siteCall2(int index, long key) {
        CallSiteLinker res = CallSiteLinker.cells.get(3);
        if (res == null) {
            try {
                res = CallSiteLinker.eval(3, CallSiteLinker.evalCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                res = CallSiteLinker.eval(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) res.ensureResolved()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinker.make(e);
        }
    }
    /**
     * Same pattern as siteCall0, using cell 4.
     */
    private static String siteCall3(int index, long key) {
        CallSiteLinker res = CallSiteLinker.cells.get(4);
        if (res == null) {
            try {
                res = CallSiteLinker.eval(4, CallSiteLinker.evalCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                res = CallSiteLinker.eval(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) res.ensureResolved()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinker.make(e);
        }
    }
    /**
     * Same pattern as siteCall0, using cell 5.
     */
    private static String siteCall4(int index, long key) {
        CallSiteLinker res = CallSiteLinker.cells.get(5);
        if (res == null) {
            try {
                res = CallSiteLinker.eval(5, CallSiteLinker.evalCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                res = CallSiteLinker.eval(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) res.ensureResolved()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinker.make(e);
        }
    }
    /**
     * Same pattern as siteCall0, using cell 6.
     */
    private static String siteCall5(int index, long key) {
        CallSiteLinker res = CallSiteLinker.cells.get(6);
        if (res == null) {
            try {
                res = CallSiteLinker.eval(6, CallSiteLinker.evalCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                res = CallSiteLinker.eval(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) res.ensureResolved()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinker.make(e);
        }
    }
    /**
     * Same pattern as siteCall0, using cell 7, the last of the eight cells.
     */
    private static String siteCall6(int index, long key) {
        CallSiteLinker res = CallSiteLinker.cells.get(7);
        if (res == null) {
            try {
                res = CallSiteLinker.eval(7, CallSiteLinker.evalCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                res = CallSiteLinker.eval(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) res.ensureResolved()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinker.make(e);
        }
    }
}
