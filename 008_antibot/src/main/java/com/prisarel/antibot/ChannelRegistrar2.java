/*
 * Registers and unregisters proxy plugin channels named by String arguments, and rejects other
 * argument types with an IllegalArgumentException whose message is stored encrypted. Each
 * rejecting branch calls one of three siteDecryptString methods. On first use, each one links a
 * MutableCallSite through bootstrapHandle and bootstrapCallSite, and keeps the result or the
 * LinkageError in a CallSiteLinkage slot. Later calls go straight to the linked target, a(int,
 * long), which decrypts one entry of encodedStrings and caches it in decodedStrings. The static
 * initializer must size and fill both tables first, which class initialization ensures.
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

public class ChannelRegistrar2 extends AbstractPacketFilter<BungeeBootstrap> {

    /**
     * Set only in the static block, where Java's shift-count masking yields codeA 1, maskA -1,
     * errorCode 0, defaultIndex 0 and limitCode 2; these serve as string-table indices and an
     * array length.
     */
    static int codeA, maskA, errorCode, defaultIndex, limitCode;
    /**
     * Seeds passed to a(); keyPartA and keyPartB get the same values as keyLow and keyMid, so both
     * XOR pairs give one seed.
     */
    static long keyHigh, keyLow, keyMid, keyPartA, keyPartB;
    static long desSeed;
    /**
     * decodedStrings caches plaintext by index and encodedStrings holds Base64 ciphertext; both
     * get length 3.
     */
    static String[] decodedStrings, encodedStrings;
    static int cacheSize, encodedStringCount;



    @Override
    public void handleResponse(Object arg) {
        // With a null second argument, handle only registers the channel and skips listener
        // registration.
        handle(arg, null);
    }

    @Override
    public void dispatch(Object arg) {
        if (arg instanceof String) {
            BukkitListener.getLoader().getProxy().unregisterChannel((String) arg);
        } else {
            // limitCode is 2, so the message comes from table slot 2.
            throw new IllegalArgumentException(siteDecryptString0(limitCode, keyPartA ^ keyPartB));
        }
    }

    @Override
    public void handle(Object arg, Object obj) {
        // Null or a PluginListener2 is accepted; any other object is rejected before arg is even
        // checked.
        if (obj == null || obj instanceof PluginListener2) {
            if (arg instanceof String) {
                BukkitListener.getLoader().getProxy().registerChannel((String) arg);
                // defaultIndex is 0, so the extra listener array passed here is always empty.
                if (obj != null)
                    BukkitListener.registerListeners((ListenerHandle) obj, new ListenerHandle[defaultIndex]);
            } else {
                // codeA & maskA is 1 & -1 = 1, selecting slot 1, decrypted with the keyHigh seed.
                throw new IllegalArgumentException(siteDecryptString2(codeA & maskA, keyHigh));
            }
        } else {
            // errorCode 0 selects slot 0; obj is non-null here because null takes the first
            // branch, so getClass cannot fail on null.
            throw new IllegalArgumentException(siteDecryptString1(errorCode, keyLow ^ keyMid) + obj.getClass().getCanonicalName());
        }
    }


    public ChannelRegistrar2(BungeeBootstrap plugin) {
        super(plugin);
    }


    static {
        // Java uses only the low five bits of an int shift count, so 1 >>> 32 is 1 >>> 0 and 1 <<
        // -32 is 1 << 0, giving 1.
        codeA = 1 >>> 32 | 1 << -32;
        errorCode = Integer.reverse(0);
        defaultIndex = Integer.reverse(0) >>> 56;
        // 80 & 31 = 16 and -80 & 31 = 16; 131072 >>> 16 = 2 while 131072 << 16 overflows to 0, so
        // limitCode = 2.
        limitCode = 131072 >>> 80 | 131072 << ~80 + 1;
        // 158 & 31 = 30 gives -1 >>> 30 = 3, and -158 & 31 = 2 gives -1 << 2 = -4; 3 | -4 = -1.
        maskA = (-1 >>> 158 | -1 << -158) & ~0;
        keyLow = Long.reverse(-7992457661221915674L);
        keyMid = Long.reverse(-6485183463413514240L);
        keyHigh = Long.reverse(3969102949074121702L);
        keyPartA = Long.reverse(-7992457661221915674L);
        keyPartB = Long.reverse(-6485183463413514240L);
        // 196608 >>> 16 = 3 and 196608 << 16 overflows to 0, so cacheSize = 3.
        cacheSize = 196608 >>> 16 | 196608 << -16;
        // 205 & 31 = 13 gives 24576 >>> 13 = 3, and -205 & 31 = 19 makes 24576 << 19 overflow to
        // 0, so 3 slots, matching indices 0 to 2 used above.
        encodedStringCount = (24576 >>> 205 | 24576 << -205) & ~0;
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[encodedStringCount];
        // Must follow both allocations, since initStrings writes into encodedStrings.
        initStrings();
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    static void initStrings() {
        try {
            desSeed = 7479671090607335561L;
            long desKey = 0xf0c0a16f07459ffbL ^ desSeed;
            Cipher des = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] desKeyBytes = new byte[8];
            // Key bytes are taken big-endian: byte i holds bits 63-8i down to 56-8i of the long.
            desKeyBytes[0] = (byte) (desKey >>> 56);
            for(int i = 1; i < 8; i++)
                desKeyBytes[i] = (byte) (desKey << (8 * i) >>> 56);
            des.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(desKeyBytes)), new IvParameterSpec(new byte[8]));
            // With n fixed at 1 the body runs once, for i = 0, and that case fills all three
            // slots.
            for(int i = 0, n = 1; i < n; ++i) {
                switch (i) {
                    case 0: encodedStrings[0] = CipherMessageDecoder.decode("", (byte) 20, 70);
                        encodedStrings[1] = BitDecoder.decode("", (byte) 20, 65);
                        encodedStrings[2] = MessageDecoderF.decode("", (byte) 20, 68);
                        break;
                    case 1: encodedStrings[0] = ExceptionStrings.decode("", (byte) 20, 68);
                        encodedStrings[1] = Decoder10.decode("", (byte) 20, 66);
                        encodedStrings[2] = CountDecoder.decode("", (byte) 20, 69);
                        break;
                    case 2: encodedStrings[0] = ChatStrings.decode("", (byte) 20, 65);
                        break;
                    case 4: encodedStrings[0] = StringDecoder10.decode("", (byte) 20, 66);
                        break;
                }
            }

        } catch (Throwable e) {
            // Rethrows the original throwable without declaring it; from a static initializer a
            // non-Error surfaces as ExceptionInInitializerError.
            throw sneakyThrow(e);
        }
    }

    // Looked up by the name "a" in bootstrapCallSite; decrypts and caches one string.
    private static String a(int key, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with 0x65 and the same long constant initStrings uses, giving the
        // 64-bit key material.
        long desTemp = seed ^ 0x65 ^ 0xf0c0a16f07459ffbL;
        // Decrypts only on the first request per index; with no locking, concurrent first calls
        // may each decrypt and store.
        if(decodedStrings[key] == null) {
            Cipher des;
            SecretKeyFactory skf;
            try {
                des = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            } catch(Exception e) {
                // Failure to obtain the cipher or key factory becomes an unchecked exception with
                // a decoded message.
                throw new RuntimeException(StringDecoder7.decode("", (byte) 94, 68));
            }
            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) (desTemp >>> 56);
            for(int i = 1; i < 8; i++)
                desKeyBytes[i] = (byte) (desTemp << (8 * i) >>> 56);
            // The IV is eight zero bytes.
            des.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(desKeyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded, decrypted, then read as UTF-8; padding and block-size
            // failures propagate as the declared checked exceptions.
            decodedStrings[key] = new String(des.doFinal(Base64.getDecoder().decode(encodedStrings[key])), StandardCharsets.UTF_8);
        }
        return decodedStrings[key];
    }
    static Object
    bootstrapCallSite(
            MethodHandles.Lookup lookup,
            String name,
            MethodType type
    ) {
        try {
            // Finds the static method a with a decoded descriptor and adapts it with asType to the
            // type the caller requests; an incompatible type throws, and the catch below handles
            // it.
            return new MutableCallSite(lookup.findStatic(ChannelRegistrar2.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder10.decodeDescriptor("", (byte) 124, 68), ChannelRegistrar2.class.getClassLoader())).asType(type));
        }
        catch (Exception exception) {
            // The message carries the requested name and type, and the cause is kept.
            throw new RuntimeException(Decoder15.decode("", (byte) 124, 67) + name + Decoder14.decode("", (byte) 124, 68) + type.toString(), exception);
        }
    }

    /**
     * The cast to T is erased, so t is thrown unchanged; the RuntimeException return type lets
     * callers write throw sneakyThrow(e) so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Holds one link outcome, either a value or the LinkageError that linking raised, so each slot
     * links at most once.
     */
    private static final class CallSiteLinkage {

        /**
         * Slots 0, 2 and 3 hold the three call sites; slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }


        static CallSiteLinkage keep(int i, Object value, LinkageError error) {
            // Only the first stored outcome for a slot survives; racing callers all get that
            // winner back.
            cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
            return cells.get(i);
        }

        Object get() {
            // A failed link replays the same error on every later call instead of relinking.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object
        site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    // This and the exception below are not Errors, so the catch at the end wraps
                    // them in BootstrapMethodError.
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                // Errors, including BootstrapMethodError, pass through unwrapped.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object
        constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first; otherwise the thrown Error
                // passes straight out.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    // The identity handle for the class in args[2] converts the bootstrap result
                    // to that type, throwing if it does not fit.
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }



        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is reused as is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                // IncompatibleClassChangeError is the default; the checks below replace it for the
                // three specific reflective exceptions.
                LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(e.getMessage());
                }

                // Keeps the deepest known cause: the original cause if present, else the exception
                // itself.
                linkageError.initCause(e.getCause() == null ? e : e.getCause());
                return linkageError;
            }
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used after invoking a target.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static String siteDecryptString0(int arg, long arg2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked =
                        CallSiteLinkage.keep(
                                0,
                                CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                                null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so this slot never retries.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact type (int, long)String; the String cast and primitive
            // argument types supply it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, arg2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked =
                        CallSiteLinkage.keep(
                                1,
                                MethodHandles.lookup()
                                        .findStatic(
                                                ChannelRegistrar2.class,
                                                "",
                                                bootstrapType()),
                                null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into matching LinkageErrors before
                // caching.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        // Throws the cached error if the lookup failed.
        return (MethodHandle) linked.get();
    }

    /**
     * Builds (Lookup, String, MethodType)Object, the same shape as bootstrapCallSite's signature.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Builds (int, long)String, the same shape as a().
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    private static String siteDecryptString1(int arg, long arg2) {
        // Same pattern as siteDecryptString0, cached in slot 2.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked =
                        CallSiteLinkage.keep(
                                2,
                                CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                                null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, arg2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.<RuntimeException>pass(thrown);
        }
    }

    private static String siteDecryptString2(int arg, long arg2) {
        // Same pattern again, cached in slot 3.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked =
                        CallSiteLinkage.keep(
                                3,
                                CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                                null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, arg2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.<RuntimeException>pass(thrown);
        }
    }
}
