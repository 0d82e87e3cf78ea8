/*
 * Provides runtime helpers that read a system property and parse the leading run of accepted
 * characters as an int, call a one-int static method on System by reflection, and return the OS
 * MXBean. Every string these helpers need comes from a stringSiteN method, which links once
 * through bootstrapHandle and bootstrap to a MutableCallSite. The target of that call site
 * decrypts a Base64 entry of encryptedStrings by index and caches the result in decodedCache. The
 * static initializer has to run first, because it sizes both tables and fills encryptedStrings.
 * Each link result, or link failure, is stored once per slot in CallSiteLink.cells, and later
 * calls reuse it.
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

public class RuntimeSupport {
    /**
     * Each int and long field except cipherSeed is set once from a constant expression and never
     * reassigned. Integer.reverse and Long.reverse flip bit order. For an int, x >>> n | x << -n
     * rotates x right by n, counting only the low five bits of n. The form ~n + 1 equals -n, and &
     * ~0 leaves a value unchanged.
     */
    private static int prefixStart = (4 >>> 225 | 4 << ~225 + 1) & ~0;
    /**
     * Cache of decrypted strings, indexed like encryptedStrings; a null slot means not decrypted
     * yet. Any index passed to the decrypting method must be below cacheSize.
     */
    private static String[] decodedCache;
    private static int digitStart = Integer.reverse(0);
    private static int cacheSize = Integer.reverse(-536870912);
    private static int noMatch = -1 >>> 71 | -1 << -71;
    private static int markerPart = 4194304 >>> 150 | 4194304 << ~150 + 1;
    private static long markerKey = Long.reverse(-6478290467492536639L);
    private static long markerMask = Long.reverse(2594073385365405696L);
    private static int truncateStart = Integer.reverse(0);
    private static int paramCount = (16 >>> 36 | 16 << -36) & ~0;
    private static long sigLow = Long.reverse(-6478290467492536639L);
    private static long sigMask = Long.reverse(2594073385365405696L);
    private static int prefixEnd = Integer.reverse(-1073741824);
    private static int argCount = Integer.reverse(Integer.MIN_VALUE);
    private static long prefixKey = Long.reverse(-9072363852857942335L);
    private static int paramSlot = 0 >>> 127 | 0 << -127;
    private static int prefixMask = Integer.reverse(0);
    private static int classNameInt = Integer.reverse(-1610612736);
    private static int arg1Part = Integer.reverse(1610612736);
    private static long classNameKeyB = Long.reverse(2594073385365405696L);
    /**
     * Assigned only in initEncryptedStrings, where it is the only input to that method's key
     * bytes.
     */
    private static long cipherSeed;
    private static int arg1Mask = -1 >>> 188 | -1 << -188;
    private static long sigHigh = Long.reverse(-9072363852857942335L);
    private static long messageLong = Long.reverse(-9072363852857942335L);
    private static int messageMask = -1 >>> 195 | -1 << -195;
    private static int messageInt = Integer.reverse(1073741824);
    private static long propertyKeyA = Long.reverse(-6478290467492536639L);
    private static long propertyKeyB = Long.reverse(2594073385365405696L);
    private static int propertyIndex = (50331648 >>> 56 | 50331648 << ~56 + 1) & ~0;
    /**
     * Base64 ciphertexts, one per index, which the decrypting method reads when its cache slot is
     * empty.
     */
    private static String[] encryptedStrings;
    private static int methodNameIndex = 32 >>> 131 | 32 << -131;
    private static int argSlot = Integer.reverse(0);
    private static int prefixBits = Integer.reverse(-1);
    private static int encryptedSize = (28 >>> 66 | 28 << -66) & ~0;
    private static long classNameKeyA = Long.reverse(-6478290467492536639L);

    // Allocates the string tables and fills the encrypted entries.
    static {
        decodedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedSize];
        // Runs after both arrays exist, because it writes straight into encryptedStrings.
        initEncryptedStrings();
    }

    /**
     * Finds a static method of this class by a fixed name and descriptor, using this class's
     * loader to resolve descriptor types. It adapts that method to the requested type with asType
     * and wraps it in a MutableCallSite. Any lookup or adaptation failure becomes a
     * RuntimeException that names the requested site and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(RuntimeSupport.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder13.decode("", (byte)116, 67), RuntimeSupport.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapMessages.decrypt("", (byte)116, 68) + name + DescriptorDecoder.decode("", (byte)116, 67) + type.toString(), e);
        }
    }

    /**
     * Throws NullPointerException at startsWith if the property is unset, since readProperty
     * returns System.getProperty's null.
     */
    public static int parseLeadingNumber() {
        String s = readProperty();
        if(s.startsWith(stringSite3(prefixMask & prefixBits, prefixKey))) {
            // With the prefix present, only the fixed range [prefixStart, prefixEnd) is kept; a
            // value shorter than prefixEnd throws StringIndexOutOfBoundsException.
            s = s.substring(prefixStart, prefixEnd);
        } else {
            // Without the prefix, everything from the first marker on is dropped; if there is no
            // marker, the whole value is kept.
            int markerIndex = s.indexOf(stringSite4(markerPart, markerKey ^ markerMask));
            if(markerIndex != noMatch) {
                s = s.substring(truncateStart, markerIndex);
            }
        }
        StringBuilder digitsBuilder = new StringBuilder();

        // Collects characters from digitStart and stops at the first one the check rejects, so
        // only a leading run is read; for example, a value "17abc" whose digits pass gives "17".
        for(int i = RuntimeSupport.digitStart; i < s.length(); ++i) {
            char ch = s.charAt(i);
            if(!ObfuscatedStrings.isSpecialChar(ch)) {
                break;
            }
            digitsBuilder.append(ch);
        }

        if(digitsBuilder.length() == 0) {
            // The message re-reads the property, so it shows the raw value, not the trimmed one.
            throw new RuntimeException(stringSite5(messageInt & messageMask, messageLong) + readProperty());
        } else {
            // parseInt still throws NumberFormatException if the run is not a valid int, for
            // example a run of digits too long for int.
            return Integer.parseInt(digitsBuilder.toString());
        }
    }

    /**
     * Looks up a static method on System taking one int, by a name joined from three decrypted
     * pieces, and calls it with value.
     */
    public static void invokeWithInt(int value) {
        try {
            Class c = System.class;
            String s = stringSite2(methodNameIndex, classNameKeyA ^ classNameKeyB).concat(stringSite1(classNameInt, sigLow ^ sigMask)).concat(stringSite0(arg1Part & arg1Mask, sigHigh));
            // paramCount and argCount size the two arrays, and paramSlot and argSlot pick their
            // slots; together they have to describe exactly one int parameter, or the lookup or
            // invoke won't match.
            Class[] params = new Class[paramCount];
            params[paramSlot] = Integer.TYPE;
            Method method = ReflectionUtils.findMethodOrNull(c, s, params);
            Object[] args = new Object[argCount];
            // Autoboxed to Integer, which Method.invoke unboxes for the int parameter.
            args[argSlot] = value;
            method.invoke(null, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Returns the platform's OperatingSystemMXBean from ManagementFactory.
     */
    public static OperatingSystemMXBean osBean() {
        return ManagementFactory.getOperatingSystemMXBean();
    }

    // Looked up by name from the bootstrap method; decrypts and caches one string.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key argument is mixed with two fixed values before use, so callers pass a masked
        // key, never raw key bits.
        long keyBits = key ^ 36L ^ 0x31895c8003156842L;
        // Without locking, two threads can both find the slot empty and each decrypt and store a
        // result.
        if(decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to create the cipher or key factory loses the original exception and
                // leaves only this message.
                throw new RuntimeException(DecryptionErrors.reveal("", (byte) 44, 70));
            }

            // Packs keyBits big-endian into 8 bytes; 0x0102030405060708 gives {1, 2, 3, 4, 5, 6,
            // 7, 8}. Shifting left by i * 8 then right by 56 isolates byte i counted from the top.
            byte[] bytes = new byte[8];
            bytes[0] = (byte)((int)(keyBits >>> 56));

            for(int i = 1; i < 8; ++i) {
                bytes[i] = (byte)((int)(keyBits << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the plaintext as UTF-8, then
            // caches it so each index is decrypted once.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedCache[index];
    }

    private static void initEncryptedStrings() {
        try {
            cipherSeed = -8972451710274496411L;
            // Builds key bytes the same way as the per-string decrypt but without its extra mix
            // value.
            long keyBits = cipherSeed ^ 0x31895c8003156842L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            bytes[0] = (byte)((int)(keyBits >>> 56));

            for(int i = 1; i < 8; ++i) {
                bytes[i] = (byte)((int)(keyBits << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            int count = 1;

            for(int step = 0; step < count; ++step) {
                switch(step) {
                    case 0: {
                        // These writes need encryptedStrings to have at least seven slots, or they
                        // throw ArrayIndexOutOfBoundsException.
                        encryptedStrings[0] = StringDecoder2.unscramble("", (byte)58, 69);
                        encryptedStrings[1] = MethodDescriptorParser.decrypt("", (byte)58, 68);
                        encryptedStrings[2] = StringDecoder19.unmask("", (byte)58, 66);
                        encryptedStrings[3] = ExceptionMessages.unwrap("", (byte)58, 65);
                        encryptedStrings[4] = StringDecoder22.decrypt("", (byte)58, 68);
                        encryptedStrings[5] = CipherStringHelper.decode("", (byte)58, 67);
                        encryptedStrings[6] = MethodDescriptorParser.decode("", (byte)58, 67);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoder23.unmask("", (byte)58, 66);
                        encryptedStrings[1] = ArrayStringHelper.unwrap("", (byte)58, 65);
                        encryptedStrings[2] = StringDecoder1.decode("", (byte)58, 67);
                        encryptedStrings[3] = StringDecoder13.unmask("", (byte)58, 66);
                        encryptedStrings[4] = StringDecoder14.decrypt("", (byte)58, 68);
                        encryptedStrings[5] = StringDecoder2.reveal("", (byte)58, 70);
                        encryptedStrings[6] = StringDecoder19.decode("", (byte)58, 67);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = CipherErrorStrings.unmask("", (byte)58, 66);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = CipherErrorFactory.decode("", (byte)58, 67);
                    }
                }
            }
        } catch (Throwable thrown) {
            // Passes any throwable on unchanged, checked crypto exceptions included. Since this
            // runs in the static initializer, a non-Error throwable reaches the first user of the
            // class as ExceptionInInitializerError.
            throw rethrow(thrown);
        }

    }

    public static String readProperty() {
        // Returns null when the named property is not set.
        return System.getProperty(stringSite6(propertyIndex, propertyKeyA ^ propertyKeyB));
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is. Declaring a
        // RuntimeException return lets callers write throw rethrow(x) to end control flow.
        throw (T) thrown;
    }

    /**
     * Uses cell 0. The first call links the site; later calls reuse the stored link, or rethrow
     * its stored LinkageError.
     */
    private static String stringSite0(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(0);
        if(linked == null) {
            try {
                // CallSiteLink.site checks that the target type equals stringSiteType, which
                // invokeExact below needs: an int and a long in, a String out.
                linked = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(0, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target throws, unchanged and unwrapped.
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Uses cell 1, shared by every string site, so the bootstrap method is looked up at most once.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLink linked = CallSiteLink.cells.get(1);
        if(linked == null) {
            try {
                linked = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(RuntimeSupport.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into LinkageErrors and cached, so every later
                // call fails the same way.
                linked = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap signature: Lookup, name and type in, Object out.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        // The exact type every string site invokes with: an int and a long in, a String out.
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as stringSite0, using cell 2.
     */
    private static String stringSite1(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(2);
        if(linked == null) {
            try {
                linked = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Same scheme as stringSite0, using cell 3.
     */
    private static String stringSite2(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(3);
        if(linked == null) {
            try {
                linked = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Same scheme as stringSite0, using cell 4.
     */
    private static String stringSite3(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(4);
        if(linked == null) {
            try {
                linked = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Same scheme as stringSite0, using cell 5.
     */
    private static String stringSite4(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(5);
        if(linked == null) {
            try {
                linked = CallSiteLink.keep(5, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Same scheme as stringSite0, using cell 6.
     */
    private static String stringSite5(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(6);
        if(linked == null) {
            try {
                linked = CallSiteLink.keep(6, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(6, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Same scheme as stringSite0, using cell 7.
     */
    private static String stringSite6(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(7);
        if(linked == null) {
            try {
                linked = CallSiteLink.keep(7, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(7, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError that linking raised, never replaced once
     * stored.
     */
    private static final class CallSiteLink {
        /**
         * Eight slots: 0 and 2 to 7 for the string sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot, so when threads race the first store
         * wins and every caller gets that stored link back.
         */
        static CallSiteLink keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLink(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so a failed link stays failed.
         */
        Object get() {
            if(this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals the requested type in arguments[2]. Errors pass through as they are;
         * anything else is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if(((CallSite)made).getTarget().type().equals(arguments[2])) {
                    return made;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Needs a bootstrap with at least two parameters, the first a Lookup. Its result is passed
         * through identity on the class in arguments[2], so a result of the wrong type fails with
         * ClassCastException, which is then wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise
         * IncompatibleClassChangeError is the default, replaced by IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError to match the exception type. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if(thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if(thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if(thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if(thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
                return error;
            }
        }

        /**
         * Same unchecked rethrow as the outer rethrow helper, available inside this nested class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
