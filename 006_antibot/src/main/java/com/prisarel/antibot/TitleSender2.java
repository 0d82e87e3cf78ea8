/*
 * Sends a title and subtitle to a Bukkit Player through reflection, and keeps the strings it needs
 * as Base64 DES ciphertext that is decrypted on first use. The static block sets numeric fields
 * and sizes the string arrays, then fills the ciphertexts. The constructor then resolves a title
 * class, its five-argument constructor and a Player method taking that class, all by names
 * produced at runtime. Each runtime string comes from a resolveX helper that links a cached call
 * site onto a(int, long) through the shared CallSiteCell.cells slots. sendTitle builds a title
 * object with that constructor and passes it to the Player method.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Constructor;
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

import org.bukkit.entity.Player;

/**
 * The reflective handles are resolved once per instance; the string machinery is static and shared
 * by all instances.
 */
public class TitleSender2 implements TitleSender {

    /**
     * The int and long fields below are set once in the static block and then serve as array
     * sizes, array indices and key arguments to the string helpers.
     */
    private static int cipherKey;
    private static long loopbackFlag;
    private static int defaultBlocked;
    private static long windowMask;
    private static int checkFlag;
    private static int entryFlag;
    private static int rejectedFlag;
    private static int sessionMask;
    private static long desKeySeed;
    private static long windowLength;
    /**
     * A shift count is masked to its low five bits for int and six for long, so each x >>> n | x
     * << -n or x << ~n + 1 is a bit rotation of x.
     */
    private static int offsetBase = (0 >>> 19 | 0 << ~19 + 1) & ~0;
    /**
     * Base64 ciphertexts indexed by the first argument of a; sized by maxAge.
     */
    private static String[] encryptedStrings;
    private static long entries2;
    private static int maxAge;
    private static int logCode;
    /**
     * Passed with offsetBase to resolveClassName in the constructor.
     */
    private static long stringKeySeed = Long.reverse(2399125239284377165L);
    private static int rejectFlag;
    private static int windowSeed;
    private static int copyStart;
    private static int probeIndex;
    private static long indexOffset;
    private static int blockedFlag;
    private static int loggedFlag;
    private static int baseCount;
    private static int expiryMaskLow;
    private static int expiryDuration;
    private static int allowedFlag;
    private static int logFlag;
    private static int logSeed;
    private static long deferredFlag;
    private static int emptySize;
    private static int delayFlag;
    private static int loopStart;
    private static int fileFlag;
    private static int capacity;
    private static long ignoredFlag;
    private static int rawFlag;
    /**
     * Plaintext cache for a; a null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;

    static {
        cipherKey = Integer.reverse(0);
        expiryDuration = (20 >>> 34 | 20 << -34) & ~0;
        entryFlag = Integer.reverse(0);
        defaultBlocked = (2097152 >>> 245 | 2097152 << -245) & ~0;
        rejectFlag = 131072 >>> 112 | 131072 << -112;
        blockedFlag = (24 >>> 3 | 24 << -3) & ~0;
        rejectedFlag = (8388608 >>> 117 | 8388608 << ~117 + 1) & ~0;
        allowedFlag = 4 >>> 34 | 4 << -34;
        loopbackFlag = Long.reverse(2399125239284377165L);
        logFlag = 8 >>> 131 | 8 << -131;
        logCode = 0 >>> 82 | 0 << -82;
        logSeed = Integer.reverse(1073741824);
        sessionMask = -1 >>> 242 | -1 << -242;
        entries2 = Long.reverse(2399125239284377165L);
        fileFlag = Integer.reverse(-1073741824);
        deferredFlag = Long.reverse(1390318922753386061L);
        indexOffset = Long.reverse(3602879701896396800L);
        probeIndex = (40960 >>> 13 | 40960 << -13) & ~0;
        emptySize = Integer.reverse(0);
        delayFlag = 1048576 >>> 244 | 1048576 << ~244 + 1;
        baseCount = 32 >>> 228 | 32 << -228;
        loopStart = Integer.reverse(-1073741824);
        copyStart = Integer.reverse(536870912);
        capacity = 8192 >>> 13 | 8192 << -13;
        checkFlag = Integer.reverse(0);
        windowSeed = 262144 >>> 16 | 262144 << -16;
        windowLength = Long.reverse(1390318922753386061L);
        windowMask = Long.reverse(3602879701896396800L);
        expiryMaskLow = (83886080 >>> 24 | 83886080 << -24) & ~0;
        loggedFlag = Integer.reverse(-1);
        ignoredFlag = Long.reverse(2399125239284377165L);
        rawFlag = -2147483647 >>> 30 | -2147483647 << ~30 + 1;
        maxAge = (98304 >>> 142 | 98304 << ~142 + 1) & ~0;
        // Both arrays are sized from fields assigned just above, so those assignments must come
        // first, and initStrings must run after the allocation because it writes into
        // encryptedStrings.
        decryptedStrings = new String[rawFlag];
        encryptedStrings = new String[maxAge];
        initStrings();
    }

    // Links a call site to the string decoder a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The static method found here is adapted with asType to the type requested at the call
        // site and wrapped in a MutableCallSite, whose target is what the resolve helpers invoke.
        try {
            return new MutableCallSite(lookup.findStatic(TitleSender2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.resolve("", (byte) 50, 69), TitleSender2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or type failure becomes an unchecked exception whose message includes the
            // requested name and type, and which keeps the original as its cause.
            throw new RuntimeException(MessageText.resolve("", (byte) 50, 69) + name + DescriptorText.restore("", (byte) 50, 65) + type.toString(), e);
        }
    }

    private final Constructor<?> titleConstructor;
    private final Method sendTitleMethod;

    /**
     * Throws NoSuchMethodException when the constructor or the Player method cannot be found, so a
     * failed instance is never half-built.
     */
    public TitleSender2() throws NoSuchMethodException {
        Class<?> titleClass = ClassLookupHelper.findClass(resolveClassName(offsetBase, stringKeySeed), new String[TitleSender2.cipherKey]);
        // The five indices must be distinct and less than expiryDuration, so that each slot gets
        // exactly one of the String, String, int, int, int types set below.
        Class[] paramTypes = new Class[expiryDuration];
        paramTypes[entryFlag] = String.class;
        paramTypes[defaultBlocked] = String.class;
        paramTypes[rejectFlag] = int.class;
        paramTypes[blockedFlag] = int.class;
        paramTypes[rejectedFlag] = int.class;
        titleConstructor = titleClass.getConstructor(paramTypes);
        Class playerClass = Player.class;
        // The method name is decrypted through call site slot 2.
        String methodName = resolveMethodName(allowedFlag, loopbackFlag);
        Class[] methodParams = new Class[logFlag];
        methodParams[logCode] = titleClass;
        // getMethod finds only public methods, inherited ones included, whose parameter list is
        // exactly the title class.
        sendTitleMethod = playerClass.getMethod(methodName, methodParams);
    }

    private static void initStrings() {

        try {
            // Combined with the constant on the next line to form the 64-bit value whose eight
            // bytes become the DES key.
            desKeySeed = -5592313133752986936L;
            long key = desKeySeed ^ 0x11b82d90c0c8be01L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key is split big-endian. Shifting left by 8k and then unsigned right by 56
            // isolates the k-th byte from the top, so 0x0102030405060708 yields bytes 01 through
            // 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (int) (key << k * 8 >>> 56);
            }
            // The IV is eight bytes, matching the DES block size.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int limit = 1;
            // With limit set to 1 only case 0 executes, filling slots 0 through 5, which a later
            // reads as Base64.
            for (int index = 0; index < limit; index++) {
                switch (index) {

                    case 0:
                        encryptedStrings[0] = MessageText.read("", (byte) 27, 66);
                        encryptedStrings[1] = DescriptorText.expand("", (byte) 27, 70);
                        encryptedStrings[2] = DescriptorText.decode("", (byte) 27, 68);
                        encryptedStrings[3] = PayloadText.resolve("", (byte) 27, 69);
                        encryptedStrings[4] = FragmentText.expand("", (byte) 27, 70);
                        encryptedStrings[5] = SegmentText.unpack("", (byte) 27, 67);
                        break;

                    case 1:
                        encryptedStrings[0] = RecordText.resolve("", (byte) 27, 69);
                        encryptedStrings[1] = EntryText.read("", (byte) 27, 66);
                        encryptedStrings[2] = EntryText.decode("", (byte) 27, 68);
                        encryptedStrings[3] = BlockText.resolve("", (byte) 27, 69);
                        encryptedStrings[4] = ChunkText.expand("", (byte) 27, 70);
                        encryptedStrings[5] = PieceText.unpack("", (byte) 27, 67);
                        break;

                    case 2:
                        encryptedStrings[0] = PartText.read("", (byte) 27, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = SliceText.decode("", (byte) 27, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable error) {
            // Rethrows the throwable unchanged, so checked crypto exceptions leave the static
            // initializer; there the JVM wraps non-Error throwables in ExceptionInInitializerError
            // and the class becomes unusable.
            throw sneakyThrow(error);
        }
    }

    // Looked up by its name from the call site bootstrap
    private static String a(int index, long stringKeyParam) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each call derives its key from the caller's second argument XOR 76 XOR the same constant
        // used in initStrings, so a wrong argument yields a different key and a decryption
        // failure.
        long derivedKey = stringKeyParam ^ 76L ^ 0x11b82d90c0c8be01L;
        // Only the first request for an index decrypts; later requests return the cached plaintext
        // without touching the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Setup failures lose their cause and surface only as an unchecked exception with
                // a decrypted message.
                throw new RuntimeException(MessageText.decode("", (byte) 86, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (int) (derivedKey << j * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8; padding or key
            // errors propagate as the declared checked exceptions.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Override
    public void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Calling isEmpty on a null title or subtitle throws NullPointerException. When both are
        // empty, the title is reset and no reflection happens.
        if (title.isEmpty() && subtitle.isEmpty()) {
            clearTitle(player);
            return;
        }

        if (title.isEmpty()) {
            // Only an empty part is replaced, with a default decrypted through call site slot 3; a
            // non-empty title is passed through as given.
            title = resolveDefaultTitle(logSeed & sessionMask, entries2);
        }

        if (subtitle.isEmpty()) {
            // The default subtitle comes through slot 4, and its key argument is formed by XOR of
            // two fields.
            subtitle = resolveDefaultSubtitle(fileFlag, deferredFlag ^ indexOffset);
        }

        try {
            Constructor ctor = titleConstructor;
            // The argument positions must match the parameter order fixed in the constructor, or
            // newInstance fails with an argument-type error.
            Object[] ctorArgs = new Object[probeIndex];
            ctorArgs[emptySize] = title;
            ctorArgs[delayFlag] = subtitle;
            // The int values are boxed to Integer here and unboxed by newInstance for the int
            // parameters.
            ctorArgs[baseCount] = fadeIn;
            ctorArgs[loopStart] = stay;
            ctorArgs[copyStart] = fadeOut;
            Object titleObj = ctor.newInstance(ctorArgs);

            Method method = sendTitleMethod;
            Object[] invokeArgs = new Object[capacity];
            invokeArgs[checkFlag] = titleObj;
            // An exception thrown inside the target arrives as InvocationTargetException, which is
            // also a ReflectiveOperationException and so is caught below.
            method.invoke(player, invokeArgs);
        } catch (ReflectiveOperationException error) {
            // The failure message wraps the player's name between two strings decrypted through
            // slots 5 and 6, and keeps the reflective error as its cause.
            throw new RuntimeException(resolveErrorPrefix(windowSeed,windowLength ^ windowMask) + player.getName() + resolveErrorSuffix(expiryMaskLow & loggedFlag, ignoredFlag), error);
        }
    }

    @Override
    public void clearTitle(Player player) {
        // Clearing uses the Player API directly and needs none of the reflected handles.
        player.resetTitle();
    }


    /**
     * The cast to T is erased, so any throwable, checked or not, is thrown without being declared;
     * the return type lets callers write throw sneakyThrow(e) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    // Holds a lazily linked call site or the error raised while linking it
    private final static class CallSiteCell {

        /**
         * Slot 0 is the class name, 1 the bootstrap handle, 2 the method name, 3 and 4 the default
         * title and subtitle, and 5 and 6 the error prefix and suffix.
         */
        private final static java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

        private final Object value;
        private final LinkageError error;

        private CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a cell only in an empty slot, and the slot is then re-read, so
         * threads racing to link the same slot all receive the first stored cell, even if it holds
         * an error.
         */
        private static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * A stored linkage error is rethrown on every later call, so a slot that failed to link
         * fails the same way for the rest of the class's life.
         */
        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap is called with the lookup, name and type, and its result must be a
         * CallSite whose target type equals args[2]. Errors pass through unchanged and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object create(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * Rejects a bootstrap whose first parameter is not Lookup or that takes fewer than two
         * parameters, then passes the bootstrap's result through identity for the class in
         * args[2], which casts it to that class.
         */
        static Object constantOf(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * An existing LinkageError cause is returned as is. Otherwise the last matching check
         * wins, so NoSuchMethodException becomes NoSuchMethodError, with its own cause or itself
         * attached as the cause.
         */
        static LinkageError toError(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError)
                return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException)
                error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException)
                error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException)
                error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, so invokeExact's Throwable reaches callers
         * unwrapped.
         */
        private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }

    }

    /**
     * The first call links slot 0 through bootstrapHandle, and later calls reuse the stored call
     * site. The target is invoked with invokeExact, so the (int, long) String shape from
     * decryptType and the String cast must match exactly.
     */
    private static String resolveClassName(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.create(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteCell.rethrow(t);
        }
    }

    /**
     * The bootstrap method handle is cached in slot 1 and shared by every string slot. A
     * reflective lookup failure is converted by toError, so the stored error is always a
     * LinkageError.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(TitleSender2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.toError(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    /**
     * This type must match the signature of bootstrap, or the lookup in bootstrapHandle fails.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }

    /**
     * This type is also the type that create checks the linked target against.
     */
    private static java.lang.invoke.MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return java.lang.invoke.MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy link-then-invoke pattern as resolveClassName, using slot 2.
     */
    private static String resolveMethodName(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.create(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteCell.rethrow(t);
        }
    }

    /**
     * Same pattern using slot 3; only runs when sendTitle receives an empty title.
     */
    private static String resolveDefaultTitle(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.create(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteCell.rethrow(t);
        }
    }

    /**
     * Same pattern using slot 4; only runs when sendTitle receives an empty subtitle.
     */
    private static String resolveDefaultSubtitle(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.create(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteCell.rethrow(t);
        }
    }

    /**
     * Same pattern using slot 5; reached only after a reflective failure in sendTitle.
     */
    private static String resolveErrorPrefix(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5, CallSiteCell.create(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteCell.rethrow(t);
        }
    }

    /**
     * Same pattern using slot 6, the last of the seven slots; reached only after a reflective
     * failure in sendTitle.
     */
    private static String resolveErrorSuffix(int p0, long p1) {
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(6, CallSiteCell.create(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteCell.rethrow(t);
        }
    }

}
