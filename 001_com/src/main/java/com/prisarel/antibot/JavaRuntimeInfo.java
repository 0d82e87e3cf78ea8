package com.prisarel.antibot;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Reads a system property, parses the leading number from it, and invokes
 * a {@code System} method reflectively. Its string literals are encrypted
 * and resolved through linked call sites.
 */
public class JavaRuntimeInfo {

    public static String getSystemProperty() {
        return System.getProperty(linkedText0(
            propertyIndex,
            propertySeed ^ propertyMask));
    }

    public static int javaMajorVersion() {
        String version = JavaRuntimeInfo.getSystemProperty();

        if (version.startsWith(linkedText1(
            baseOffset & allBits,
            prefixSeed))) {

            version = version.substring(prefixLength, prefixEnd);
        } else {
            int sep = version.indexOf(linkedText2(
                separatorCode,
                separatorSeed ^ separatorMask));

            if (sep != notFoundIndex) {
                version = version.substring(zeroIndex, sep);
            }
        }

        StringBuilder num = new StringBuilder();

        for (int i = startIndex; i < version.length(); i++) {
            char c = version.charAt(i);

            if (!NumberParser.isInKeySet(c)) {
                break;
            }

            num.append(c);
        }

        if (num.length() == 0) {
            throw new RuntimeException(linkedText3(
                digitPrefix & mask,
                errorSeed) + JavaRuntimeInfo.getSystemProperty());
        }

        return Integer.parseInt(num.toString());
    }

    public static void invokeSystemMethod(int argument) {
        try {
            String name = linkedText6(
                partNumber & allMask,
                nameHeadSeed).concat(linkedText5(
                lengthLimit,
                nameMiddleSeed ^ nameMiddleMask))
                .concat(linkedText4(
                    partCount,
                    nameTailSeed ^ nameTailMask));
            Class[] paramTypes = new Class[paramCount];
            paramTypes[zeroSlot] = int.class;
            Method m = ReflectionHelper.findMethodOrNull(
                System.class,
                name,
                paramTypes);

            Object[] args = new Object[argCount];
            args[firstIndex] = argument;
            m.invoke(null, args);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static OperatingSystemMXBean getOperatingSystemBean() {
        return ManagementFactory.getOperatingSystemMXBean();
    }

    private static int paramCount;
    private static int zeroIndex;
    private static long nameHeadSeed;
    private static long prefixSeed;
    private static long errorSeed;
    private static long nameMiddleMask;
    private static int cipherCount;
    private static int argCount;
    private static long nameTailSeed;
    private static long nameTailMask;
    private static int prefixEnd;
    private static int zeroSlot;
    private static int notFoundIndex;
    private static long separatorMask;
    private static long keySeed;
    private static int propertyIndex;
    private static int firstIndex;
    private static int plainCount;
    private static long propertyMask;
    private static long separatorSeed;
    private static int allBits;
    private static int baseOffset;
    private static int prefixLength;
    private static int lengthLimit;
    private static String[] cipherTexts;
    private static int mask;
    private static int partNumber;
    private static int digitPrefix;
    private static long nameMiddleSeed;
    private static long propertySeed;
    private static int startIndex;
    private static String[] plainTexts;
    private static int partCount;
    private static int separatorCode;
    private static int allMask;

    static {
        lengthLimit = 640 >>>231 | 640 << ~231 + 1;
        mask = -1 >>>244 | -1 << -244;
        cipherCount = Integer.reverse(-536870912);
        nameHeadSeed = Long.reverse(-164429279235785124L);
        digitPrefix = ( 33554432 >>>216 | 33554432 << ~216 + 1 ) & ~0;
        allMask = Integer.reverse(-1);
        zeroSlot = Integer.reverse(0);
        errorSeed = Long.reverse(-164429279235785124L);
        notFoundIndex = ( -1 >>>7 | -1 << ~7 + 1 ) & ~0;
        nameMiddleMask = Long.reverse(6629298651489370112L);
        argCount = Integer.reverse(Integer.MIN_VALUE);
        plainCount = Integer.reverse(-536870912);
        nameMiddleSeed = Long.reverse(-6793727930725155236L);
        separatorCode = Integer.reverse(Integer.MIN_VALUE);
        startIndex = Integer.reverse(0);
        partCount = Integer.reverse(1610612736);
        prefixLength = ( 33554432 >>>88 | 33554432 << -88 ) & ~0;
        prefixSeed = Long.reverse(-164429279235785124L);
        separatorSeed = Long.reverse(-6793727930725155236L);
        zeroIndex = 0 >>>228 | 0 << ~228 + 1;
        propertyIndex = Integer.reverse(-1073741824);
        plainTexts = new String[plainCount];
        keySeed = 4214346879588887941L;
        nameTailSeed = Long.reverse(-6793727930725155236L);
        separatorMask = Long.reverse(6629298651489370112L);
        baseOffset = ( 0 >>>221 | 0 << ~221 + 1 ) & ~0;
        propertyMask = Long.reverse(6629298651489370112L);
        paramCount = 2 >>>97 | 2 << ~97 + 1;
        partNumber = Integer.reverse(536870912);
        allBits = Integer.reverse(-1);
        firstIndex = ( 0 >>>104 | 0 << -104 ) & ~0;
        cipherTexts = new String[cipherCount];
        propertySeed = Long.reverse(-6793727930725155236L);
        prefixEnd = ( 1536 >>>9 | 1536 << -9 ) & ~0;
        nameTailMask = Long.reverse(6629298651489370112L);
        initCipherTexts();
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static void initCipherTexts() {
        long keyVal;
        Cipher cipher;
        SecretKeyFactory skf;
        try {
            keyVal = keySeed ^ 0x7921a95a7dd3f9e6L;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] kb = new byte[8]; kb[0] = (byte) (keyVal >>> 56);
            for (int i = 1; i < 8; i++) kb[i] = (byte) (keyVal << (8 * i) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(kb)),
                new IvParameterSpec(new byte[8]));
            for (int step = 0; step < 1; step++) {
                switch (step) {
                    case 0: {
                        cipherTexts[0] = StringDecoder01.decode("", (byte)109, 70);
                        cipherTexts[1] = StringDecoderD.decode("", (byte)109, 67);
                        cipherTexts[2] = ArrayTextDecoder.decodeText("", (byte)109, 66);
                        cipherTexts[3] = StringDecoderD.decodeText("", (byte)109, 68);
                        cipherTexts[4] = StringDecoderC.decode("", (byte)109, 68);
                        cipherTexts[5] = MessageDecoder.decodeText("", (byte)109, 69);
                        cipherTexts[6] = ArrayTextDecoder.decode("", (byte)109, 65);
                        break;
                    }
                    case 1: {
                        cipherTexts[0] = ErrorStrings.decode("", (byte)109, 65);
                        cipherTexts[1] = LookupStrings.decode("", (byte)109, 70);
                        cipherTexts[2] = StringDecryptorD.decodeText("", (byte)109, 68);
                        cipherTexts[3] = StringDecoder2.decode("", (byte)109, 68);
                        cipherTexts[4] = ErrorMessageDecoder.decodeText("", (byte)109, 69);
                        cipherTexts[5] = StringDecoderC.decode("", (byte)109, 68);
                        cipherTexts[6] = StringDecoder12.decode("", (byte)109, 69);
                        break;
                    }
                    case 2: {
                        cipherTexts[0] = StringDecoderC.decodeText("", (byte)109, 69);
                        break;
                    }
                    case 4: {
                        cipherTexts[0] = StringDecryptorD.decode("", (byte)109, 67);
                        break;
                    }
                }
            }
            return;
        } catch (Throwable t) {
            throw JavaRuntimeInfo.sneakyThrow(t);
        }
    }

    // Resolved by name through bootstrapCallSite; decrypts and caches the text at the given index.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x3aL ^ 0x7921a95a7dd3f9e6L;
        if (plainTexts[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder15.decode("", (byte)86, 66));
            }
            byte[] kb = new byte[8]; kb[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) kb[i] = (byte) (key << (8 * i) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(kb)),
                new IvParameterSpec(new byte[8]));
            plainTexts[index] = new String(cipher.doFinal(Base64.getDecoder()
                .decode(cipherTexts[index])), StandardCharsets.UTF_8);
        }
        return plainTexts[index];
    }

    private static final class CallSiteLinker {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker>
            cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;
        CallSiteLinker(Object v, LinkageError e) { value = v; error = e; }
        static CallSiteLinker keep(int i, Object v, LinkageError e) {
            cells.compareAndSet(i, null, new CallSiteLinker(v, e));
            return cells.get(i);
        }
        Object get() { if (error != null) throw error; return value; }
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError r = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) r = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) r = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) r = new NoSuchFieldError(e.getMessage());
            r.initCause(e.getCause() == null ? e : e.getCause());
            return r;
        }
        static Object site(java.lang.invoke.MethodHandle bsm, Object... a) {
            try {
                Object site = bsm.invokeWithArguments(a);
                if (!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(a[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return site;
            } catch (Error y) { throw y; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static Object constant(java.lang.invoke.MethodHandle bsm, Object... a) {
            try {
                if (bsm.type().parameterCount() < 2
                    || bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) a[2]).invoke(bsm.invokeWithArguments(a));
            } catch (Error y) { throw y; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static String linkedText0(int index, long seed) { // linked literal
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) { try { linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", textSiteType()), null); } catch (LinkageError e) { linked = CallSiteLinker.keep(0, null, e); } }
        try { return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked != null) {
            return (java.lang.invoke.MethodHandle) linked.get();
        }
        try {
            linked = CallSiteLinker.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(JavaRuntimeInfo.class,
            ""
        , bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
        } catch (LinkageError e) {
            linked = CallSiteLinker.keep(1, null, e);
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(Object.class
        , MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static Object bootstrapCallSite(java.lang.invoke.MethodHandles.Lookup l, String name, java.lang.invoke.MethodType t) {
        try {
            return new java.lang.invoke.MutableCallSite(l.findStatic(JavaRuntimeInfo.class,
                new String(new byte[]{97}, StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(
                    MessageDecoder.decode("", (byte)125, 65), JavaRuntimeInfo.class.getClassLoader()
                )
            ).asType(t));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessageDecoder.decode("", (byte)125, 67) + name + LinkErrorText.decode("", (byte)125, 66) + t.toString(), e);
        }
    }

    private static java.lang.invoke.MethodType textSiteType() {
        return java.lang.invoke.MethodType.methodType(String.class, int.class, long.class);
    }

    private static String linkedText1(int index, long seed) { // linked literal
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) { try { linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", textSiteType()), null); } catch (LinkageError e) { linked = CallSiteLinker.keep(2, null, e); } }
        try { return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }

    private static String linkedText2(int index, long seed) { // linked literal
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) { try { linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", textSiteType()), null); } catch (LinkageError e) { linked = CallSiteLinker.keep(3, null, e); } }
        try { return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }

    private static String linkedText3(int index, long seed) { // linked literal
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) { try { linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", textSiteType()), null); } catch (LinkageError e) { linked = CallSiteLinker.keep(4, null, e); } }
        try { return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }

    private static String linkedText4(int index, long seed) { // linked literal
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) { try { linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", textSiteType()), null); } catch (LinkageError e) { linked = CallSiteLinker.keep(5, null, e); } }
        try { return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }

    private static String linkedText5(int index, long seed) { // linked literal
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) { try { linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", textSiteType()), null); } catch (LinkageError e) { linked = CallSiteLinker.keep(6, null, e); } }
        try { return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }

    private static String linkedText6(int index, long seed) { // linked literal
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) { try { linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", textSiteType()), null); } catch (LinkageError e) { linked = CallSiteLinker.keep(7, null, e); } }
        try { return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }

}
