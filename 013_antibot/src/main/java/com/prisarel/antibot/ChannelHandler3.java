/*
 * Routes channel registration for the plugin to the proxy. register, subscribe and unsubscribe
 * take a channel name as Object, reject anything that is not a String, and forward it to
 * registerChannel or unregisterChannel; register can also attach a PluginListener. Their exception
 * messages are stored as Base64 DES ciphertext, which the static initializer loads into
 * encryptedStrings10. Each decryptSite method links a MutableCallSite to the decryptor a through
 * bootstrap on first use, and a caches each plaintext in decryptCache.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ChannelHandler3 extends BaseChannelHandler<BungeeAntiBotPlugin> {

    /**
     * Plaintext per string index, filled lazily by a. It has three slots (cacheSize), so indexes 0
     * to 2 are valid.
     */
    private static String[] decryptCache;
    private static String[] encryptedStrings10;
    // String decryptor; the bootstrap method looks it up by the name "a".
    private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException{
        // The caller passes the XOR of one pair of mask fields as its key, and that key is folded
        // with two more constants before it becomes the DES key.
        key = key ^ 0x7aL ^ 0xd16f51d8173eb1fL;
        if (decryptCache[i] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }catch (Exception ex){
                // A missing cipher or key factory becomes an unchecked RuntimeException, not one
                // of the declared checked exceptions.
                throw new RuntimeException(CipherStrings.D("", (byte) 94, 68));
            }
            // Splits the 64-bit key into eight bytes, most significant first: shifting left by k*8
            // and then unsigned right by 56 isolates byte k, so k=1 takes bits 55..48.
            byte[] key2 = new byte[8];
            key2[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; ++k) {
                key2[k] = (byte) (key << k * 8 >>> 56);
            }
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(key2));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it and reads the result as UTF-8.
            // Decryption failures reach the caller as the declared checked exceptions.
            decryptCache[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings10[i])), StandardCharsets.UTF_8); }
        return decryptCache[i]; }

    /**
     * Evaluates to 0, because both shifts act on 0. It is the index of register's message for an
     * unsupported channel object.
     */
    private static int stringIndexA = (0 >>> 206 | 0 << ~206 + 1) & ~0;;
    /**
     * Integer.reverse of 0xC0000000 is 3, the number of stored strings. cacheSize below gets the
     * same value.
     */
    private static int stringCount = Integer.reverse(-1073741824);
    private static int cacheSize = Integer.reverse(-1073741824);
    /**
     * Evaluates to 2, the index of unsubscribe's message. Int shift counts are masked to five
     * bits, so 8192 >>> 140 is 8192 >>> 12 = 2, and 8192 << -140 is 8192 << 20, which overflows to
     * 0.
     */
    private static int stringIndexB = 8192 >>> 140 | 8192 << -140;
    /**
     * Evaluates to 0, so register passes an empty EventType array.
     */
    private static int noArgCount = (0 >>> 145 | 0 << ~145 + 1) & ~0;;
    /**
     * Evaluates to 1, the index of register's non-String message: 2^23 >>> 183 acts as >>> 23 = 1,
     * while << -183 acts as << 9 and pushes the bit out to 0.
     */
    private static int stringIndexC = (8388608 >>> 183 | 8388608 << ~183 + 1) & ~0;;
    /**
     * The masks are used in pairs A/B, C/D and E/F. A, C and E hold one value and B, D and F
     * another, so all three sites pass the same key.
     */
    private static long channelMaskA = Long.reverse(-1356254774572530853L);
    private static long channelMaskB = Long.reverse(6773413839565225984L);
    private static long channelMaskC = Long.reverse(-1356254774572530853L);
    private static long channelMaskD = Long.reverse(6773413839565225984L);
    private static long channelMaskE = Long.reverse(-1356254774572530853L);
    private static long channelMaskF = Long.reverse(6773413839565225984L);
    private static long cipherSeed;

    // Links the string call sites to the decryptor.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds the static decryptor with a type parsed from a descriptor string and adapts it
            // with asType to the requested type. Any failure becomes a RuntimeException naming the
            // requested name and type.
            return new MutableCallSite(lookup.findStatic(ChannelHandler3.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageCatalogP.A("", (byte) 13, 65),
                            ChannelHandler3.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(ErrorMessageDecoder.B("", (byte) 13, 66) + name + MessageCatalogP.C("", (byte) 13, 67) + type.toString(), ex);
        }}

    public ChannelHandler3(BungeeAntiBotPlugin plugin) {
        super(plugin);
    }

    /**
     * Accepts a null channel, which registers only the name, or a PluginListener, which also
     * registers its listeners. Any other channel is rejected, with its class name appended to the
     * message. The event must be a String.
     */
    @Override
    public void register(Object event, Object channel) {
        if (channel == null || channel instanceof PluginListener) {
            if (!(event instanceof String)) {
                throw new IllegalArgumentException(decryptSite1(stringIndexC, channelMaskC ^ channelMaskD));
            }

            // The name is registered before listeners are attached, so it stays registered if
            // listener registration throws.
            target.getLoader().getProxy().registerChannel((String) event);
            if (channel != null) {
                target.registerListeners((EventType) channel, new EventType[noArgCount]);
            }
        }else{
            throw new IllegalArgumentException(decryptSite0(stringIndexA, channelMaskA ^ channelMaskB) + channel.getClass().getCanonicalName());
        }}

    /**
     * Behaves as register with no listener: only the String check and the proxy registration
     * happen.
     */
    @Override
    public void subscribe(Object event) {
        register(event, null);
    }

    @Override
    public void unsubscribe(Object event) {
        if (!(event instanceof String)) {
            throw new IllegalArgumentException(decryptSite2(stringIndexB, channelMaskE ^ channelMaskF));
        }
        target.getLoader().getProxy().unregisterChannel((String) event);
    }

    static {
        // Sizes both arrays to 3 and loads the ciphertext. Class initialization finishes before
        // any decryption can run.
        cipherSeed = -2683383382284847945L;
        encryptedStrings10 = new String[stringCount];

        decryptCache = new String[cacheSize];
        try {
            long key = cipherSeed ^ 0xd16f51d8173eb1fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key2 = new byte[8];
            key2[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; ++k) {
                key2[k] = (byte) (key << k * 8 >>> 56);
            }
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(key2));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // steps is 1, so the loop runs only step 0, which sets all three entries.
            int steps = 1;
            for (int step = 0; step < steps; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings10[0] = HandlerStrings.A("", (byte) 19, 65);
                        encryptedStrings10[1] = RegistrationStrings.A("", (byte) 19, 65);
                        encryptedStrings10[2] = ErrorMessageDecoder.D("", (byte) 19, 68);
                        break;
                    case 1:
                        encryptedStrings10[0] = MessageCatalogR.B("", (byte) 19, 66);
                        encryptedStrings10[1] = MessageCatalogM.D("", (byte) 19, 68);
                        encryptedStrings10[2] = MessageCatalogR.B("", (byte) 19, 66);
                        break;
                    case 2:
                        encryptedStrings10[0] = StringDecoderG.E("", (byte) 19, 69);
                        break;
                    case 4:
                        encryptedStrings10[0] = MessageCatalogR.B("", (byte) 19, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable ex) {
            // Any failure, checked or not, is rethrown as is and aborts class initialization.
            throw rethrow(ex);
        }}

    /**
     * The cast to T is erased, which lets a checked Throwable be thrown undeclared. The return
     * type only lets callers write throw rethrow(ex).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw  (T) t;
    }

    /**
     * Cell 0 caches the linked call site, or the LinkageError from linking it, so linking happens
     * once and later calls rethrow a stored error from get(). invokeExact needs exactly (int,
     * long)String, which site() verified before the site was kept.
     */
    private static String decryptSite0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 1 holds the handle to the static method with the (Lookup, String, MethodType)Object
     * type. Lookup failures are converted to LinkageErrors and cached, so every later call fails
     * the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ChannelHandler3.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType decryptType() {
        Class<?>[] classArray = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Same as decryptSite0, but uses cell 2; decryptSite2 uses cell 3.
     */
    private static String decryptSite1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Write-once cells for lazily resolved values: cells 0, 2 and 3 hold the three call sites and
     * cell 1 holds the bootstrap handle. Each cell holds either the value or the LinkageError
     * raised while resolving it.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            // Only the first thread to store succeeds. Racing threads read back the winner, so all
            // callers share one result even if resolution ran twice.
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals argument 2. Errors propagate unchanged; any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object requestedType;
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(requestedType = ((CallSite)object).getTarget().type()).equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is Lookup. It then casts the
         * handle's result to the Class at argument 2 through an identity handle.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns the cause if it is already a LinkageError. Otherwise it picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, defaulting
         * to IncompatibleClassChangeError, and attaches the original cause, or the exception
         * itself if there is none.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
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
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        /**
         * Uses the same erased-cast rethrow so that the decryptor's checked exceptions escape the
         * non-throwing decryptSite methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
