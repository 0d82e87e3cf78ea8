/*
 * Holds a product, edition, build and PluginType, and renders them in toString between five texts
 * produced at run time. Each text comes from a linkSite method. On first use that method builds a
 * call site through bootstrap and caches the outcome in a CallSiteLinker slot, then invokes the
 * site's target with an int index and a long key. Method a turns such a pair into text by
 * DES-decrypting a Base64 entry of encodedStrings and caching the result in decodedStrings. The
 * static initializer fills encodedStrings, and it depends on the arrays declared above it already
 * existing.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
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

public class ProjectInfo {

    /**
     * These int and long fields are read only by toString, which combines them into the index and
     * key arguments of the five linkSite calls. A changed value selects a different entry or key.
     */
    static long keyOneHi = Long.reverse(3951992416814770640L);
    static long keyOneLo = Long.reverse(-1585267068834414592L);
    static int seedA = Integer.reverse(0);
    final String product;
    static int seedE = Integer.reverse(-2147483648);
    static int maskF = Integer.reverse(-1);
    final String edition;
    static long keyTwoHi = Long.reverse(-2533191046598743600L);
    static int seedH = (1 >>> 255 | 1 << -255) & ~0;
    final String build;
    static long keyTwoLo = Long.reverse(-2533191046598743600L);
    static int seedJ = Integer.reverse(-1073741824);

    /**
     * Stores the four values as given, with no null checks. Because toString concatenates them, a
     * null prints as "null".
     */
    public ProjectInfo(String product, String edition, String build, PluginType options) {
        this.product = product;
        this.edition = edition;
        this.build = build;
        this.options = options;
    }

    /**
     * Assigned inside initStrings rather than here, so it stays 0 until the static block runs.
     */
    static long cipherKey;
    static int lengthA = 16384 >>> 12 | 16384 << ~12 + 1;
    static long keyThreeHi = Long.reverse(3951992416814770640L);
    static long keyThreeLo = Long.reverse(-1585267068834414592L);
    static int tableSizeA = 20480 >>> 12 | 20480 << -12;
    final PluginType options;
    static long keyFourLo = Long.reverse(-2533191046598743600L);
    static int tableSizeB = 655360 >>> 17 | 655360 << ~17 + 1;
    /**
     * decodedStrings is a's per-index cache and encodedStrings holds the Base64 ciphertext. Java
     * runs static initializers in textual order, so both declarations must stay above the static
     * block, or initStrings would write into a null array.
     */
    static String[] decodedStrings = new String[tableSizeA];
    static String[] encodedStrings = new String[tableSizeB];

    public String getProduct() {
        return product;
    }

    public String getBuild() {
        return build;
    }

    // resolved by name from bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two fixed constants. initStrings applies the same second
        // constant to cipherKey, so both paths derive their DES key bytes the same way.
        key ^= 0x57L;
        key ^= 0x1efa337ad1aa1a4aL;
        // Decryption runs at most once per index, and later calls return the cached string. The
        // check and the store are not synchronized, so racing threads may each decrypt, but they
        // store equal text.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // A failure to obtain the cipher or the key factory becomes an unchecked
                // RuntimeException whose message is built by CipherErrorText.
                throw new RuntimeException(CipherErrorText.reveal("", (byte) 114, 69));
            }
            byte[] keyBytes = new byte[8];
            // The eight key bytes are the long in big-endian order. Byte 0 is bits 63..56. For b =
            // 1, shifting left by 8 and then unsigned right by 56 leaves bits 55..48, and so on
            // until b = 7 takes the lowest byte.
            keyBytes[0] = (byte) (key >>> 56);

            for (int b = 1; b < 8; b++) {
                keyBytes[b] = (byte) (key << b * 8 >>> 56);
            }
            // DESKeySpec uses the first eight bytes as the key, and the IV is a fresh array of
            // eight zero bytes. The same index and key therefore always decrypt to the same text.
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // An index outside the arrays throws ArrayIndexOutOfBoundsException, and a null
            // encodedStrings entry makes the Base64 decoder throw NullPointerException.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    public PluginType getOptions() {
        return options;
    }

    static {
        initStrings();
    }

    @Override
    public String toString() {
        // Interleaves five run-time texts with product, edition, build and options. Each linkSite
        // call gets its own index and key built from the static fields; the first, for example,
        // gets seedA and keyOneHi ^ keyOneLo. Options are rendered through PluginType's toString.
        return linkSite0(seedA, keyOneHi ^ keyOneLo) + getProduct() + linkSite1(seedE & maskF, keyTwoHi) + getEdition() + linkSite2(seedH, keyTwoLo) + getBuild() + linkSite3(seedJ, keyThreeHi ^ keyThreeLo) + getOptions() + linkSite4(lengthA, keyFourLo);
    }

    static void initStrings() {
        try {
            // The fixed value is kept in cipherKey and XORed with the constant that a also uses,
            // which yields this table's key bytes.
            cipherKey = 834312688744143724L;
            long tableKey = cipherKey ^ 0x1efa337ad1aa1a4aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (tableKey >>> 56);
            for (int b = 1; b < 8; b++) {
                keyBytes[b] = (byte) (tableKey << b * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With stageCount set to 1 the loop body runs once, for i = 0, and fills
            // encodedStrings entries 0 to 4.
            int stageCount = 1;
            for (int i = 0; i < stageCount; i++) {
                switch (i) {
                case 0:
                    encodedStrings[0] = TableHeadText.decode("", (byte) 82, 65);
                    encodedStrings[1] = TableSecondText.restore("", (byte) 82, 70);
                    encodedStrings[2] = TableMiddleText.reveal("", (byte) 82, 69);
                    encodedStrings[3] = TableFourthText.decode("", (byte) 82, 65);
                    encodedStrings[4] = TableTailText.decode("", (byte) 82, 65);
                    break;
                case 1:
                    encodedStrings[0] = AltHeadText.unscramble("", (byte) 82, 66);
                    encodedStrings[1] = AltSecondText.unmask("", (byte) 82, 67);
                    encodedStrings[2] = AltMiddleText.unscramble("", (byte) 82, 66);
                    encodedStrings[3] = AltFourthText.unscramble("", (byte) 82, 66);
                    encodedStrings[4] = AltTailText.unpack("", (byte) 82, 68);
                    break;
                case 2:
                    encodedStrings[0] = TableTailText.unmask("", (byte) 82, 67);
                    break;
                case 4:
                    encodedStrings[0] = LateHeadText.reveal("", (byte) 82, 69);
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable t) {
            // Any failure leaves the static initializer as the original throwable. The JVM wraps
            // non-Error throwables in ExceptionInInitializerError, and after that the class can't
            // be used.
            throw rethrow(t);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable is thrown unchanged while T is inferred as
        // RuntimeException and callers need no throws clause. The return type lets callers write
        // throw rethrow(t), so the compiler sees the path end.
        throw (T) thrown;
    }

    public String getEdition() {
        return edition;
    }

    /**
     * Bootstrap for every linkSite. It resolves a static method of this class, taking the name
     * from a one-byte array and the descriptor from AltFourthText under ProjectInfo's class
     * loader. It then adapts the method to methodType with asType and wraps it in a
     * MutableCallSite. Lookup or adaptation failures are rethrown with name and methodType in the
     * message, which is the only place name is used.
     */
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(ProjectInfo.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(AltFourthText.reveal("", (byte) 91, 69), ProjectInfo.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorText.unpack("", (byte) 91, 68) + name + LinkErrorJoint.decode("", (byte) 91, 65) + methodType.toString(), e);
        }
    }

    private static final class CallSiteLinker {

        /**
         * Slot 1 holds the bootstrap handle from linkHandle, and slots 0 and 2 to 5 hold the call
         * sites of linkSite0 to linkSite4. A filled slot never changes.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(6);
        final Object value;
        /**
         * A non-null error means the link failed, and get then throws it instead of returning
         * value.
         */
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet succeeds only on an empty slot. When threads race, the first stored
            // result wins and every caller gets that same instance back from the following get.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failed link stays cached, so each later call throws the same LinkageError instead
            // of retrying.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and MethodType. The result must be a CallSite
                // whose target type equals arguments[2] exactly, which here is callSiteType.
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (!(bootstrap.type().parameterCount() >= 2) || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity(Class.class.cast(arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is. Otherwise
            // IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
            // NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and any other exception
            // to IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            // The new error's cause is the exception's own cause when there is one, else the
            // exception itself. For example, a NoSuchMethodException with no cause yields a
            // NoSuchMethodError caused by that exception.
            error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
            return error;
        }

        /**
         * The same erased-cast rethrow as rethrow, letting the linkSite methods pass checked
         * exceptions out unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static MethodHandle linkHandle() {
        // Resolves the bootstrap handle once and caches it in slot 1. A reflective failure is
        // mapped through failure and cached, so each later call, and each linkSite that links
        // afterwards, gets that LinkageError.
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ProjectInfo.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(thrown));
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Mirrors bootstrap's signature: a Lookup, a String and a MethodType in, and Object out.
        // These are the three arguments that CallSiteLinker.site passes.
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType callSiteType() {
        Class<?>[] parameterTypes = {int.class, long.class};
        // The exact (int, long) String type that every linkSite invokes with invokeExact. It
        // matches a's signature, and site rejects any call site whose target type differs from it.
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String linkSite0(int index, long key) {
        // Links on the first call. The handle from linkHandle is run through site with this
        // class's lookup, an empty name and callSiteType, and the resulting call site or
        // LinkageError is cached in slot 0. A linkHandle failure is also a LinkageError, so it is
        // caught and cached here too.
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static argument types int and long and the String cast to
            // match callSiteType exactly. Whatever is thrown, including a cached LinkageError from
            // get or a checked crypto exception from the target, leaves unwrapped through pass.
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkSite1(int index, long key) {
        // Same linking scheme as linkSite0, cached in slot 2. Slot 1 is skipped because linkHandle
        // owns it.
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkSite2(int index, long key) {
        // Same as linkSite0, cached in slot 3.
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkSite3(int index, long key) {
        // Same as linkSite0, cached in slot 4.
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkSite4(int index, long key) {
        // Same as linkSite0, cached in slot 5, the last of the six.
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(5, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
}
