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

/**
 * Sends one or more packets to the player held by a BukkitPlayer session through PacketReflection,
 * and skips the call when that player is offline. When sending fails, the error message comes from
 * a string table that is DES-decrypted on first use and then cached in decryptedStrings. linkSite
 * gets that string by building a call site once through bootstrapHandle and then invoking its
 * (int, long) to String target. CallSiteLinker keeps the built handle and call site in two shared
 * slots, so later calls reuse them. The static initializer must fill encryptedStrings before any
 * lookup runs.
 */
class PacketSender
implements PacketOutput {
    private static long xorKey;
    private static long keySeed;

    /**
     * Shifting zero by any distance gives zero, so this is 0 and the send loop starts at the first
     * extra packet.
     */
    private static int firstIndex 
            = 0 >>> 129 | 0 << ~129 + 1;
    /**
     * Also evaluates to 0, the only valid index into the one-entry string tables.
     */
    private static int siteIndex = 0 >>> 180 | 0 << -180;
    private static int stringCount;
    private static int messageCount;
    /**
     * Combined with xorKey by XOR to form the key argument passed to linkSite when a send fails.
     */
    private static long xorMask;

    /**
     * The session whose player is the target of every send; the player is checked for being online
     * before each batch.
     */
    final BukkitPlayer session;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    static {
        xorKey = Long.reverse(7470010952389806090L);
        xorMask = Long.reverse(-864691128455135232L);
        // Int shift distances use only the low five bits, so this is 4096 >>> 12 | 4096 << 20,
        // which is 1 | 0 = 1.
        stringCount = 4096 >>> 44 | 4096 << -44;
        // Reversing the bits of 0x80000000 moves the single set bit to position 0, which gives 1,
        // so both tables hold one entry.
        messageCount = Integer.reverse(Integer.MIN_VALUE);
        decryptedStrings = new String[stringCount];
        encryptedStrings = new String[messageCount];
        initStrings();
    }

    private static Object createCallSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // Wraps a static method of this class in a MutableCallSite and adapts it to the
            // requested type; any lookup failure is rethrown with the requested name and type in
            // the message.
            return new MutableCallSite(lookup.findStatic(PacketSender.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChatStringDecoder.D("", (byte)0, 68), PacketSender.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(LookupStrings.D("", (byte)0, 68) + string + Base64Decoder.F("", (byte)0, 70) + methodType.toString(), exception);
        }
    }

    @Override
    public void sendPacket(Object object, Object ... objectArray) {
        // An offline player gets nothing and no error is raised.
        if (!this.session.player.isOnline()) {
            return;
        }
        try {
            PacketReflection.sendPacket(this.session.player, object);
            Object[] objectArray2 = objectArray;
            int n = objectArray2.length;
            // The first packet is sent before this loop, and the extra packets follow in argument
            // order.
            for (int i = firstIndex; i < n; ++i) {
                Object obj = objectArray2[i];
                PacketReflection.sendPacket(this.session.player, obj);
            }
        } catch (ReflectiveOperationException reflectiveOperationException) {
            // Reflection failures become unchecked errors whose message is a decrypted string
            // followed by the session label.
            throw new RuntimeException(PacketSender.linkSite(siteIndex, xorKey ^ xorMask) + this.session.getLabel(), reflectiveOperationException);
        }
    }

    // Looked up by name from createCallSite
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Masks the key argument with two constants to get 64 bits of DES key material; each index
        // is decrypted at most once and then served from decryptedStrings.
        long masked = l ^ 0x2fL ^ 0x7F549334F2E255A1L;
        Cipher cipher = null;
        SecretKeyFactory secretKeyFactory = null;
        if (decryptedStrings[n] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(ActionTextDecoder.B("", (byte)16, 66));
            }
            // Splits the long big-endian: byte i takes bits 63-8i down to 56-8i, so
            // 0x0102030405060708 would give bytes 01 through 08.
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(masked >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(masked << i * 8 >>> 56);
            }
            DESKeySpec dESKeySpec = new DESKeySpec(byArray);
            // Mode 2 is Cipher.DECRYPT_MODE, used with an eight-byte IV array.
            cipher.init(2, secretKeyFactory.generateSecret(dESKeySpec), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the result as UTF-8 before
            // caching it.
            decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[n];
    }

    /**
     * Runs from the static initializer and stores the encoded form of entry 0; any failure escapes
     * untouched through rethrow.
     */
    private static void initStrings() {
        try {
            keySeed = 5769989238505559526L;
            long l = keySeed ^ 
                    0x7f549334f2e255a1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l << i * 8 >>> 56);
            }
            DESKeySpec dESKeySpec = new DESKeySpec(byArray);
            cipher.init(2, secretKeyFactory.generateSecret(dESKeySpec), new IvParameterSpec(new byte[8]));
            // With a bound of 1, only case 0 runs.
            int n = 1;
            for (int j = 0; j < n; ++j) {
                switch (j) {
                    case 0: {
                        PacketSender.encryptedStrings[0] = CipherStringDecoder.F("", (byte)36, 70);
                        break;
                    }
                    case 1: {
                        PacketSender.encryptedStrings[0] = ChatStringDecoder.F("", (byte)36, 70);
                        break;
                    }
                    case 2: {
                        PacketSender.encryptedStrings[0] = StringDecryptorD.D("", (byte)36, 68);
                        break;
                    }
                    case 4: {
                        PacketSender.encryptedStrings[0] = MessageStrings.F("", (byte)36, 70);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    PacketSender(BukkitPlayer bukkitPlayer) {
        this.session = bukkitPlayer;
    }

    /**
     * The unchecked cast to T is erased, so the original throwable, even a checked one, is thrown
     * unwrapped; the return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses slot 0 to build the call site once with a lookup, an empty name and decryptType, then
     * invokes its target; a LinkageError from building is stored, so every later call throws that
     * same error.
     */
    private static String linkSite(int n, long l) {
        CallSiteLinker callSiteLinker;
        callSiteLinker = CallSiteLinker.cells.get(0);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(0, CallSiteLinker.site(PacketSender.bootstrapHandle(), MethodHandles.lookup(), "", PacketSender.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, so the int and long
            // arguments and the String cast must stay as written.
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Uses slot 1 to resolve the bootstrap method once; reflection failures are turned into
     * linkage errors by failure and stored, so they repeat on every call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(1);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(PacketSender.class, "", PacketSender.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinker.get();
    }

    /**
     * Builds (Lookup, String, MethodType) to Object, the same parameter and return types as
     * createCallSite.
     */
    private static MethodType bootstrapType() {
        Class<MethodHandles.Lookup> clazz = MethodHandles.Lookup.class;
        Class<String> clazz2 = String.class;
        Class<MethodType> clazz3 = MethodType.class;
        Class<Object> clazz4 = Object.class;
        Class<?>[] classArray = new Class[]{clazz, clazz2, clazz3};
        return MethodType.methodType(clazz4, classArray);
    }

    /**
     * Builds (int, long) to String, the shape of a and of the call made in linkSite.
     */
    private static MethodType decryptType() {
        Class<Integer> clazz = Integer.TYPE;
        Class<Long> clazz2 = Long.TYPE;
        Class<String> clazz3 = String.class;
        Class<?>[] classArray = new Class[]{clazz, clazz2};
        return MethodType.methodType(clazz3, classArray);
    }

    /**
     * A write-once cache cell that holds either a value or the LinkageError raised while making
     * it; get returns the first or throws the second.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinker keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet installs only into an empty slot, so when threads race, every caller
            // gets back whichever cell was stored first.
            cells.compareAndSet(n, null, new CallSiteLinker(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap handle with the given arguments and accepts only a CallSite whose
         * target type equals the MethodType in argument 2; an Error passes through and any other
         * failure becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object obj = methodHandle.invokeWithArguments(objectArray);
                if (!(obj instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite)obj;
                if (!callSite.getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return obj;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle that takes at least two parameters, the first a Lookup; its result
         * goes through an identity handle of the class in argument 2.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (!(methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Reuses a LinkageError cause when one is present; otherwise it maps access, method and
         * field failures to the matching Error subclasses and keeps the cause chain.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            IncompatibleClassChangeError incompatible = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatible = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatible = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatible = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            incompatible.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatible;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
