/*
 * Reads a JVM system property, takes the leading run of accepted characters from it as an int, and
 * can call a method of System, found through reflection, with an int argument. The strings it
 * compares, looks up and concatenates come from the stringSite methods. Each one links a call
 * site, once per slot, whose target is the DES decrypting method a. That method turns a Base64
 * entry of encodedStrings, filled by the static initializer, into plaintext and caches it.
 * CallSiteLinkage keeps the linked sites, the bootstrap handle and any linking error in an atomic
 * array, so the first result for a slot, good or failed, is reused by every later call.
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

public class EnvironmentProbe {
    private static int maskM;
    private static long keyLow;
    private static int offsetJ;
    private static long keyMask;
    private static int shiftS;
    private static int sizeY;
    private static int arrayLength;
    private static int zeroIndex;
    private static int endIndex;
    private static int flagP;
    private static long cipherKey;
    private static int startIndex;
    private static long seedX;
    private static int stringCount;
    private static int indexZ;
    /**
     * Plaintext cache, indexed the same way as encodedStrings; a null slot means that entry has
     * not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int maskT;
    private static int encodedCount;
    private static long propertyName;
    private static int maskK;
    /**
     * Base64 ciphertexts filled by initEncodedStrings; method a decodes and decrypts the entry at
     * the index it is given.
     */
    private static String[] encodedStrings;
    private static int offsetV;
    private static int zeroStart;
    private static int indexE;
    private static long sideQ;
    private static int propertyMask;
    private static long sideR;
    private static long sideW;
    private static int sentinelG;
    private static long sideU;
    private static long sideF;
    private static int zeroH;
    /**
     * Field initializers and static blocks run in source order, so this value is set before the
     * static block below runs.
     */
    private static int zeroA = Integer.reverse(0);

    static {
        keyLow = Long.reverse(-5761436285415739135L);
        // The pattern x >>> n | x << ~n + 1 rotates x right by n, because ~n + 1 equals -n and int
        // shift counts use only their low five bits; the same holds for the -n forms below.
        startIndex = 536870912 >>> 156 | 536870912 << ~156 + 1;
        endIndex = Integer.reverse(-1073741824);
        indexE = Integer.reverse(Integer.MIN_VALUE);
        sideF = Long.reverse(-5761436285415739135L);
        sentinelG = Integer.reverse(-1);
        zeroH = Integer.reverse(0);
        zeroStart = 0 >>> 131 | 0 << -131;
        offsetJ = Integer.reverse(1073741824);
        maskK = (-1 >>> 46 | -1 << -46) & ~0;
        keyMask = Long.reverse(-5761436285415739135L);
        propertyMask = 25165824 >>> 87 | 25165824 << ~87 + 1;
        maskM = Integer.reverse(-1);
        propertyName = Long.reverse(-5761436285415739135L);
        flagP = Integer.reverse(536870912);
        sideQ = Long.reverse(-6770242601946730239L);
        sideR = Long.reverse(1297036692682702848L);
        shiftS = 1280 >>> 72 | 1280 << ~72 + 1;
        maskT = (-1 >>> 54 | -1 << ~54 + 1) & ~0;
        sideU = Long.reverse(-5761436285415739135L);
        offsetV = Integer.reverse(1610612736);
        sideW = Long.reverse(-6770242601946730239L);
        seedX = Long.reverse(1297036692682702848L);
        sizeY = 64 >>> 38 | 64 << ~38 + 1;
        indexZ = (0 >>> 22 | 0 << -22) & ~0;
        arrayLength = Integer.reverse(Integer.MIN_VALUE);
        zeroIndex = (0 >>> 231 | 0 << -231) & ~0;
        stringCount = (469762048 >>> 154 | 469762048 << -154) & ~0;
        encodedCount = 1792 >>> 8 | 1792 << ~8 + 1;
        // Both arrays must be allocated before initEncodedStrings runs, since it writes into
        // encodedStrings and method a reads both; reversing these steps would throw
        // NullPointerException during class initialization.
        decryptedStrings = new String[stringCount];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
    }

    // Decrypts and caches an encoded string; the name is looked up by the call-site bootstrap.
    private static String a(int i, long l) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key depends on the long each call site passes, so two sites that share an index
        // but pass different longs derive different keys.
        long l1 = l ^ 0x48L ^ 0xdb957cc2f595e3c9L;
        // Only the first request for an index decrypts; later requests return the cached plaintext
        // without building a cipher again.
        if (decryptedStrings[i] == null) {
            Cipher instance;
            SecretKeyFactory instance1;
            try {
                instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                instance1 = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory is turned into an unchecked
                // exception, so callers never see the provider exceptions.
                throw new RuntimeException(StringDecoderE.decode("",
                        (byte) 11, 65));
            }
            byte[] bs = new byte[8];
            // The eight key bytes are the long in big-endian order: byte 0 is bits 63..56, and for
            // i1 = 1 the shift left by 8 followed by >>> 56 keeps bits 55..48, and so on down to
            // bits 7..0.
            bs[0] = (byte) (int) (l1 >>> 56);
            for (int i1 = 1; i1 < 8; i1++) {
                bs[i1] = (byte) (int) (l1 << i1 * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, so the same key and
            // ciphertext always yield the same plaintext.
            instance.init(2, instance1.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            decryptedStrings[i] = new String(instance.doFinal(Base64.getDecoder().decode(encodedStrings[i])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    public static int readLeadingInt() {
        // A null property value makes startsWith below throw NullPointerException.
        String s = getSystemProperty();
        // Two shapes are handled: a string with a known prefix is cut to a fixed substring range,
        // otherwise everything from the first separator onward is dropped.
        if (s.startsWith(stringSite0(zeroA, keyLow))) {
            s = s.substring(startIndex, endIndex);
        } else {
            int indexOf = s.indexOf(stringSite1(indexE, sideF));
            // indexOf returns -1 when the separator is absent, and in that case the whole string
            // is kept.
            if (indexOf != sentinelG) {
                s = s.substring(zeroH, indexOf);
            }
        }
        StringBuilder builder = new StringBuilder();
        // Characters are collected only while matchesChar accepts them; the first rejected
        // character ends the scan, so trailing text after the number is ignored.
        for (int i = zeroStart; i < s.length(); i++) {
            char charAt = s.charAt(i);
            if (!ObfuscatedStrings.matchesChar(charAt)) {
                break;
            }
            builder.append(charAt);
        }
        if (builder.length() == 0) {
            // An empty run means there is no number to parse; the message appends the raw property
            // value for diagnosis.
            throw new RuntimeException(stringSite2(offsetJ & maskK, keyMask) + getSystemProperty());
        }
        // parseInt can still throw NumberFormatException if the collected run is too long for an
        // int or is not plain digits.
        return Integer.parseInt(builder.toString());
    }

    public static OperatingSystemMXBean getOperatingSystemBean() {
        return ManagementFactory.getOperatingSystemMXBean();
    }

    private static void initEncodedStrings() {
        try {
            cipherKey = -9183404984134086587L;
            // The stored key is XORed with the same constant that method a uses, and the result is
            // split into bytes the same way.
            long l = cipherKey ^ 0xdb957cc2f595e3c9L;
            Cipher instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory instance1 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bs = new byte[8];
            bs[0] = (byte) (int) (l >>> 56);
            for (int i = 1; i < 8; i++) {
                bs[i] = (byte) (int) (l << i * 8 >>> 56);
            }
            instance.init(2, instance1.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            int i = 1;
            // The loop index selects which group of entries to store; each group writes into the
            // same low slots of encodedStrings.
            for (int i1 = 0; i1 < i; i1++) {
                switch (i1) {
                    case 0:
                        encodedStrings[0] = StringDecoderA3.decodeField("",
                                (byte) 30, 70);
                        encodedStrings[1] = Base64StringDecoder.decodeEntry("",
                                (byte) 30, 69);
                        encodedStrings[2] = ListTextDecoder.decodeEntry("",
                                (byte) 30, 69);
                        encodedStrings[3] = StringDecoderB2.decodeField("",
                                (byte) 30, 70);
                        encodedStrings[4] = StringDecoderN.decodeEntry("",
                                (byte) 30, 69);
                        encodedStrings[5] = HostTextDecoder.decode("",
                                (byte) 30, 65);
                        encodedStrings[6] = StringDecoderD.decodeString("",
                                (byte) 30, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderB2.decode("",
                                (byte) 30, 65);
                        encodedStrings[1] = DescriptorDecoder.decodeText("",
                                (byte) 30, 67);
                        encodedStrings[2] = StringDecoderB2.decodeField("",
                                (byte) 30, 70);
                        encodedStrings[3] = StringDecoderB.decode("",
                                (byte) 30, 65);
                        encodedStrings[4] = ByteStringDecoder.decodeEntry("",
                                (byte) 30, 69);
                        encodedStrings[5] = ConfigTextDecoder.decodeValue("",
                                (byte) 30, 68);
                        encodedStrings[6] = CipherStringDecoder.decodeField("",
                                (byte) 30, 70);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderC.decodeEntry("",
                                (byte) 30, 69);
                        break;
                    case 4:
                        encodedStrings[0] = CommandTextDecoder.decodeString("",
                                (byte) 30, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // rethrowUnchecked lets any throwable leave the initializer unchanged; the throw
            // keyword only tells the compiler this branch ends.
            throw rethrowUnchecked(undeclared);
        }
    }

    public static void invokeWithInt(int i) {
        try {
            Class c = System.class;
            // The method name is built from three decrypted pieces joined in this order; swapping
            // the concat order would look up a different name.
            String s = stringSite5(flagP, sideQ ^ sideR)
                    .concat(stringSite4(shiftS & maskT, sideU))
                    .concat(stringSite3(offsetV, sideW ^ seedX));
            // Both arrays must have at least one slot, since the parameter type and the argument
            // are written at indexZ and zeroIndex.
            Class[] cs = new Class[sizeY];
            cs[indexZ] = int.class;
            Method method = ReflectionInvoker.findMethodNamed(c, s, cs);
            Object[] os = new Object[arrayLength];
            os[zeroIndex] = i;
            // The target is static, so the receiver is null; whatever the target throws arrives
            // wrapped in InvocationTargetException and is wrapped again below.
            method.invoke(null, os);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    // Bootstrap for the string call sites: binds them to the decrypting method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            // asType adapts the found handle to the type the call site asks for; MutableCallSite
            // lets the target be replaced later without relinking the site.
            return new MutableCallSite(lookup.findStatic(EnvironmentProbe.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SignatureDecoder.decodeValue("",
                    (byte) 28, 68), EnvironmentProbe.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The message includes the requested name and type so a failed link can be traced to
            // its site.
            throw new RuntimeException(MessageDecoder.decodeString("",
                    (byte) 28, 66) + s + ConfigTextDecoder.decodeValue("", (byte) 28, 68)
                    + type.toString(), e);
        }
    }

    public static String getSystemProperty() {
        return System.getProperty(stringSite6(propertyMask & maskM, propertyName));
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is rethrown as is, with
        // no wrapper, even when it is checked.
        throw (T) thrown;
    }

    private static String stringSite0(int p0, long p1) {
        // Slot 0 holds this site; slot 1 is reserved for the bootstrap handle, so the string sites
        // use slots 0 and 2 through 7 of the eight-cell array.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // A linking error is stored rather than thrown, so every later call rethrows the
                // same error through get() instead of trying to link again.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String;
            // CallSiteLinkage.site checks this when linking, so a mismatch fails once at link
            // time.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // pass rethrows the target's exception unchanged, whether checked or not.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                // The handle is looked up with bootstrapType, which returns Object, so bootstrap
                // must keep Object as its declared return type for findStatic to match.
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(EnvironmentProbe.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError, so callers only
                // have to deal with one kind of stored error.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the three arguments site passes to the bootstrap: a lookup, a name and the site
     * type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Shared by every string site; site compares it against the linked target's type.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String stringSite1(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite2(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite3(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite4(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite5(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite6(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Caches one linked call site or handle per slot, or the error raised while linking it.
    private static final class CallSiteLinkage {
        /**
         * Eight cells: seven string sites and the bootstrap handle. Each cell is written at most
         * once, because keep only stores into an empty cell.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // When two threads link the same slot at once, only the first store wins, and both
            // return whatever the cell holds, so every caller sees one value.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored LinkageError is rethrown on every read, which makes a failed link fail
                // the same way each time.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are the lookup, the name and the site type, in that order;
                // arguments[2] below is therefore the expected type.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // ClassCastException and WrongMethodTypeException are not Errors, so the catch
                // below wraps them in BootstrapMethodError, a LinkageError that the string sites
                // cache.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, the first being a Lookup;
                // otherwise it fails before being invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap's result through identity of the class in arguments[2]
                // converts it to that class, and the conversion fails if the types do not fit.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is, so the caller sees the error that first
            // arose during the lookup.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default; each later check picks a narrower error
            // when the exception type matches, and the last matching check wins.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The error is freshly created with no cause yet, so initCause does not throw; it
            // links the original cause, or the exception itself when there is none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as rethrowUnchecked, so exceptions from a call site target
         * reach the caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
