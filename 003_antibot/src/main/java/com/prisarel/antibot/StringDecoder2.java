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

public class StringDecoder2 {

    private static long keyPartK;

    private static int bitMaskLow;

    private static int zeroOffset;

    private static String[] encryptedStrings;

    private static long keyPartE;

    private static int arrayLenTwo;

    private static long cipherKeyBits;

    private static long keyPartJ;

    private static long keyPartA;

    private static int shiftWidth;

    private static int minusOneInt;

    private static long keyPartL;

    private static int indexZero;

    private static long keyPartC;

    private static long keyPartD;

    private static long keyPartI;

    private static String[] decryptedStrings;

    private static int propertyIndex;

    private static int decryptedCount;

    private static int shiftAmount;

    private static int loopStart;

    private static long keyPartH;

    private static int indexZeroB;

    private static int arrayLenOne;

    private static int bitMaskHigh;

    private static long keyPartF;

    private static int maskA;

    private static int flagBits;

    private static long keyPartB;

    private static int maskB;

    private static int zeroInt;

    private static int shiftCount;

    private static int encryptedCount;

    private static long keyPartG;


    static {
        // The static block derives every index and bound below with shifts and bit reversals that
        // fold to small ints. This first one is 0, because both shifts of 0 give 0; it is the
        // index that decryptSite0 passes to a().
        zeroOffset = 0 >>> 244 | 0 << ~244 + 1;
        // Each long below is later XORed with a partner, as in keyPartA ^ keyPartB, to form the
        // hash argument that a() folds into its DES key. Changing any one of them changes the key
        // that decrypts the matching slot.
        keyPartA = Long.reverse(5981120195149552103L);
        keyPartB = Long.reverse(4467570830351532032L);
        // Integer.reverse moves bit 30 to bit 1, so this is 2, and the next line gives 3 (bits 31
        // and 30 move to bits 1 and 0). parseLeadingInt uses the pair as substring bounds, taking
        // exactly one character at offset 2.
        bitMaskHigh = Integer.reverse(1073741824);
        bitMaskLow = Integer.reverse(-1073741824);
        // Shift distances are taken mod 32, so 262144 (2^18) >>> 18 is 1 and 262144 << 14
        // overflows to 0, leaving 1: the slot decryptSite1 reads.
        shiftWidth = 262144 >>> 114 | 262144 << -114;
        keyPartC = Long.reverse(5981120195149552103L);
        keyPartD = Long.reverse(4467570830351532032L);
        minusOneInt = Integer.reverse(-1);
        zeroInt = Integer.reverse(0);
        loopStart = Integer.reverse(0);
        // This evaluates to 2, and maskB to -1, so maskA & maskB passed in parseLeadingInt is 2:
        // the slot for the error-message prefix.
        maskA = Integer.reverse(1073741824);
        maskB = Integer.reverse(-1);
        keyPartE = Long.reverse(7854617640135678439L);
        propertyIndex = Integer.reverse(-1073741824);
        keyPartF = Long.reverse(5981120195149552103L);
        keyPartG = Long.reverse(4467570830351532032L);
        // These evaluate to 4 here, 5 for flagBits and 6 for shiftAmount (3 << 1, since -31 mod 32
        // is 1). invokeStaticWithInt reads them in the order 4, 5, 6 to build a method name.
        shiftCount = Integer.reverse(536870912);
        keyPartH = Long.reverse(7854617640135678439L);
        flagBits = Integer.reverse(-1610612736);
        keyPartI = Long.reverse(5981120195149552103L);
        keyPartJ = Long.reverse(4467570830351532032L);
        shiftAmount = 3 >>> 31 | 3 << -31;
        keyPartK = Long.reverse(5981120195149552103L);
        keyPartL = Long.reverse(4467570830351532032L);
        // Integer.reverse(MIN_VALUE) is 1, so both reflective arrays have one element, and the
        // index fields are 0.
        arrayLenOne = Integer.reverse(-2147483648);
        indexZero = Integer.reverse(0);
        arrayLenTwo = Integer.reverse(-2147483648);
        indexZeroB = Integer.reverse(0);

        // Reversing 0xE0000000 gives 7, so both tables hold seven entries, matching the seven
        // slots written in initEncryptedStrings. The tables must be allocated before
        // initEncryptedStrings runs, because that method writes into encryptedStrings.
        encryptedCount = Integer.reverse(-536870912);
        decryptedCount = Integer.reverse(-536870912);
        decryptedStrings = new String[encryptedCount];
        encryptedStrings = new String[decryptedCount];
        initEncryptedStrings();
    }

    /**
     * Returns the platform operating-system management bean; nothing else in this class calls it.
     */
    public static OperatingSystemMXBean getOperatingSystemBean() {
        return ManagementFactory.getOperatingSystemMXBean();
    }

    // Decrypts the string at the given index with DES and caches the result; linked by name from the call sites
    private static String a(int index, long hash) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's hash is folded with two constants into the 64-bit DES key material, so each
        // call site's key pair must match the key used to encrypt its slot.
        long keyBits = hash ^ 0x7cL ^ 0x9446c95004201e6L;

        // A null slot means the string has not yet been decrypted. Later calls with the same index
        // return the cached String without touching the cipher again.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException. The key-dependent failures from init and doFinal pass through
                // as the declared checked exceptions.
                throw new RuntimeException(DescriptorDecoder.decode("", (byte) 17, 70));
            }
            byte[] key = new byte[8];
            // The key bytes are taken big-endian: byte idx is (keyBits << 8*idx) >>> 56. For
            // example, keyBits 0x0102030405060708 gives the key {1,2,3,4,5,6,7,8}.
            key[0] = (byte) (keyBits >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                key[idx] = (byte) (keyBits << idx * 8 >>> 56);
            }
            // The IV is eight zero bytes, so the same key and ciphertext always decrypt to the
            // same plaintext. encryptedStrings[index] must already hold Base64 text, or decoding
            // fails.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Fills encryptedStrings with Base64 ciphertexts taken from helper decoders. It runs once,
     * from the static block, before any decryption site is used.
     */
    private static void initEncryptedStrings() {
        try {
            // initialize cipher variables
            cipherKeyBits = -1757613922977021750L;
            // The key derivation mirrors a(), whose hash argument ends up XORed with the same
            // constant. Any exception here, checked or not, leaves through rethrow unchanged and
            // aborts class initialisation.
            long keyBits = (cipherKeyBits ^ 0x9446c95004201e6L);
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (keyBits >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                key[idx] = (byte) (keyBits << idx * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

            for (int bootstrapId = 0; bootstrapId < 1; bootstrapId++) {
                switch (bootstrapId) {
                    case 0:
                        // Each slot is later decrypted by a() at the same index. The seven
                        // assignments fill indices 0 to 6, the full length of the table.
                        encryptedStrings[0] = StringDecoderB2.decode("", (byte) 76, 70);
                        encryptedStrings[1] = MethodDescriptorDecoder.decode("", (byte) 76, 66);
                        encryptedStrings[2] = StringDecoderB.decode("", (byte) 76, 66);
                        encryptedStrings[3] = StringDecoder8.decode("", (byte) 76, 69);
                        encryptedStrings[4] = ChannelStringsB.decode("", (byte) 76, 69);
                        encryptedStrings[5] = MethodDescriptorDecoder.decrypt("", (byte) 76, 68);
                        encryptedStrings[6] = KeyedTextDecoder.decrypt("", (byte) 76, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder72.decode("", (byte) 76, 68);
                        encryptedStrings[1] = StringDecoderC.decode("", (byte) 76, 68);
                        encryptedStrings[2] = StringDecoderA2.decode("", (byte) 76, 68);
                        encryptedStrings[3] = StringDecoder22.decode("", (byte) 76, 67);
                        encryptedStrings[4] = StringDecoder6.decode("", (byte) 76, 67);
                        encryptedStrings[5] = StringDecoderI2.decode("", (byte) 76, 66);
                        encryptedStrings[6] = KeyedTextDecoder.decode("", (byte) 76, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderI.decode("", (byte) 76, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderB4.decode("", (byte) 76, 70);
                        break;
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Reads the property from getVersionProperty and trims it to a version segment. It then
     * returns the leading run of characters accepted by StringDecryptor.isSeparator as an int.
     */
    public static int parseLeadingInt() {
        // System.getProperty returns null for an unset key, and then startsWith throws
        // NullPointerException. So the property must be present.
        String str = getVersionProperty();
        // With the decrypted prefix present, only the character at offset 2 is kept; the value
        // must be at least three characters long, or substring throws
        // StringIndexOutOfBoundsException.
        if (str.startsWith(decryptSite0(zeroOffset, keyPartA ^ keyPartB))) {
            str = str.substring(bitMaskHigh, bitMaskLow);
        } else {
            // Without the prefix, the value is cut just before the first occurrence of the
            // decrypted marker. If the marker is absent (indexOf returns -1), the full string is
            // scanned.
            int index = str.indexOf(decryptSite1(shiftWidth, keyPartC ^ keyPartD));
            if (index != minusOneInt) {
                str = str.substring(zeroInt, index);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = loopStart; i < str.length(); i++) {
            char c = str.charAt(i);
            // Collection stops at the first character that isSeparator rejects, so only a prefix
            // is parsed. For example, if only digits are accepted, "17.0.2" yields 17.
            if (!StringDecryptor.isSeparator(c)) {
                break;
            }
            sb.append(c);
        }
        // An empty run would make parseInt throw NumberFormatException. Instead, the raw property
        // value is reported after a decrypted message prefix.
        if (sb.length() == 0) {
            throw new RuntimeException(decryptSite2(maskA & maskB, keyPartE) + getVersionProperty());
        }
        return Integer.parseInt(sb.toString());
    }

    /**
     * Looks up a one-int-parameter method on System through ReflectionUtil and invokes it
     * statically (null receiver) with param. The method name is joined from the decrypted slots 4,
     * 5 and 6 in that order.
     */
    public static void invokeStaticWithInt(int param) {
        try {
            Class[] parameterTypes = new Class[arrayLenOne];
            parameterTypes[indexZero] = int.class;
            Method method = ReflectionUtil.findMethod(System.class, decryptSite5(shiftCount, keyPartH).concat(decryptSite4(flagBits, keyPartI ^ keyPartJ)).concat(decryptSite3(shiftAmount, keyPartK ^ keyPartL)), parameterTypes);
            Object[] arguments = new Object[arrayLenTwo];
            arguments[indexZeroB] = param;
            // Checked reflection failures are wrapped in RuntimeException, and an
            // InvocationTargetException keeps the target's exception as its cause.
            method.invoke(null, arguments);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the system property whose name is decrypted from slot 3.
     */
    public static String getVersionProperty() {
        return System.getProperty(decryptSite6(propertyIndex, keyPartF ^ keyPartG));
    }

    // Links a call site to the string decryption method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Resolves the static method named "a" by the decrypted descriptor and adapts it with
            // asType to the call-site type (int, long) -> String. The result is wrapped in a
            // MutableCallSite, whose target is then the decryptor itself.
            return new MutableCallSite(lookup.findStatic(StringDecoder2.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CommandStrings.decode("", (byte) 71, 68), StringDecoder2.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // The failure message names the requested name and type, and the original exception is
            // kept as the cause.
            throw new RuntimeException(ChannelStringsD.decode("", (byte) 71, 67) + name + StringDecoder3.decode("", (byte) 71, 66) + type.toString(), ex);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked Throwable can be thrown
     * without being declared; the unchecked cast is erased, so the original object propagates.
     * Returning RuntimeException lets callers write "throw rethrow(e)" so the compiler treats that
     * path as ending there.
     */
    private static <T extends java.lang.Throwable> RuntimeException rethrow(java.lang.Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decryptSite0(int index, long key) {
        final int siteId = 0;
        final long keyArg = key;
        final int indexArg = index;
        // Slot 0 of the shared cells array memoises this site's CallSite, or the LinkageError from
        // linking it. After the first call, no bootstrap runs again.
        CallSiteLinkage link = CallSiteLinkage.cells.get(siteId);
        if (link == null) {
            try {
                // keep uses compareAndSet, so if two threads link at once only the first result is
                // stored, and both use that stored entry.
                link = CallSiteLinkage.keep(siteId,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(siteId, null, e);
            }
        }
        try {
            // invokeExact needs the exact static type (int, long) -> String, which is why the
            // arguments are held in int and long locals and the result is cast to String. Any
            // other shape throws WrongMethodTypeException.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(indexArg, keyArg);
        } catch (Throwable t) {
            // Whatever the target throws, including a() 's checked crypto exceptions, propagates
            // unchanged.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Memoises the bootstrap MethodHandle in cell 1, which no decryption site uses. The site
     * methods use ids 0 and 2 to 7, filling all eight cells.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(StringDecoder2.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures are converted to the matching LinkageError and
                // stored. Every later call then throws the same error from get instead of
                // retrying.
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * The type (Lookup, String, MethodType) -> Object matches bootstrap's signature, which
     * findStatic requires exactly.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = {(Class<?>) java.lang.invoke.MethodHandles.Lookup.class, (Class<?>) java.lang.String.class, (Class<?>) java.lang.invoke.MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Every decryption site shares this type, matching a()'s (int, long) -> String shape.
     */
    private static MethodType decryptType() {
        final Class<?>[] parameters = {(Class<?>) int.class, (Class<?>) long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking scheme as decryptSite0, but in cell 2, for the marker that parseLeadingInt
     * searches for.
     */
    private static String decryptSite1(int index, long key) {
        final int siteId = 2;
        final long keyArg = key;
        final int indexArg = index;
        CallSiteLinkage link = CallSiteLinkage.cells.get(siteId);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(siteId,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(siteId, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(indexArg, keyArg);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 3; it supplies the prefix of the empty-version error message.
     */
    private static String decryptSite2(int index, long key) {
        final int siteId = 3;
        final long keyArg = key;
        final int indexArg = index;
        CallSiteLinkage link = CallSiteLinkage.cells.get(siteId);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(siteId,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(siteId, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(indexArg, keyArg);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 4; this and the next two sites supply the three pieces of the method name that
     * invokeStaticWithInt looks up.
     */
    private static String decryptSite3(int index, long key) {
        final int siteId = 4;
        final long keyArg = key;
        final int indexArg = index;
        CallSiteLinkage link = CallSiteLinkage.cells.get(siteId);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(siteId,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(siteId, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(indexArg, keyArg);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite4(int index, long key) {
        final int siteId = 5;
        final long keyArg = key;
        final int indexArg = index;
        CallSiteLinkage link = CallSiteLinkage.cells.get(siteId);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(siteId,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(siteId, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(indexArg, keyArg);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite5(int index, long key) {
        final int siteId = 6;
        final long keyArg = key;
        final int indexArg = index;
        CallSiteLinkage link = CallSiteLinkage.cells.get(siteId);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(siteId,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(siteId, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(indexArg, keyArg);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 7; it supplies the property name that getVersionProperty reads.
     */
    private static String decryptSite6(int index, long key) {
        final int siteId = 7;
        final long keyArg = key;
        final int indexArg = index;
        CallSiteLinkage link = CallSiteLinkage.cells.get(siteId);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(siteId,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(siteId, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(indexArg, keyArg);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Immutable holder of either a linked value or the LinkageError from linking it. One instance
     * per cell makes each outcome permanent.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * If the cell is already set, the new holder is discarded and the existing one is
         * returned. Callers must use the return value, not the object they passed in.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is rethrown on every access, so a failed link fails the same way on each
         * call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals the requested type in args[2]. Errors pass through as is; any
         * other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to its nearest linkage error, using the wrapped LinkageError
         * directly if there is one. For example, a NoSuchMethodException becomes a
         * NoSuchMethodError whose cause is the original exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used to pass the target's exceptions
         * through each site method.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
