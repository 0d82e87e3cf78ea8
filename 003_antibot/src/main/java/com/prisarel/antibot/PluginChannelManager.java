/*
 * Registers and unregisters a Bukkit plugin-messaging channel for a listener, and builds the
 * exception text for bad arguments from encrypted strings that are decoded on first use. The
 * static initializer computes four string-table indexes and fills the Base64 ciphertext table.
 * Each message helper resolves a cached call site whose target decrypts one table entry and
 * memoizes it in the decrypted array. Call sites, the bootstrap handle and any linkage failure are
 * stored once per slot in the nested class's shared atomic array, so later calls reuse the first
 * result.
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

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class PluginChannelManager
extends AbstractCheckHandler<AntiBotPlugin2> {
    private static long nullListenerKey;
    private static long nullListenerMask;
    private static int listenerTypeIndex;
    private static long listenerTypeKey;
    private static long listenerTypeMask;
    private static int registerChannelIndex;
    private static long seed;
    /**
     * Plaintext cache indexed like the encrypted table; a null entry means that index has not been
     * decrypted yet.
     */
    private static String[] decrypted;
    /**
     * Base64 ciphertext table; slots 0 to 3 are filled by the static initializer and read by the
     * decrypt method.
     */
    private static String[] encrypted;
    /**
     * Reversing the bits of 0 gives 0, so the null-listener message is table entry 0.
     */
    private static int nullListenerIndex = Integer.reverse(0);
    private static long registerChannelKey;
    private static int unregisterChannelIndex;
    private static long unregisterChannelKey;
    private static int cacheSize;
    private static int registerChannelIndexMask;
    private static long unregisterChannelMask;
    private static int encryptedCount;

    static {
        nullListenerKey = Long.reverse(4139934422687428007L);
        nullListenerMask = Long.reverse(6917529027641081856L);
        // Shift distances use only their low five bits, so this is a right-rotate by one: 2>>>1 is
        // 1 and 2<<31 overflows to 0, giving index 1.
        listenerTypeIndex = 2 >>> 97 |
        2 << -97;
        listenerTypeKey = Long.reverse(4139934422687428007L);
        listenerTypeMask = Long.reverse(6917529027641081856L);
        // 95 masks to 31 and -95 to 1, so 1>>>31 is 0 and 1<<1 is 2; ANDing with -1 keeps 2.
        registerChannelIndex = (1 >>> 95 |
        1 << -95) & -1;
        // Reversing all-ones bits is still -1, so the AND in register leaves the index unchanged.
        registerChannelIndexMask = Integer.reverse(-1);
        registerChannelKey = Long.reverse(6445777431901121959L);
        // 3145728 has bits 20 and 21 set; 180 masks to 20 and -180 to 12, so the right shift gives
        // 3 and the left shift overflows to 0.
        unregisterChannelIndex = (3145728 >>> 180 |
        3145728 << -180) & -1;
        unregisterChannelKey = Long.reverse(4139934422687428007L);
        unregisterChannelMask = Long.reverse(6917529027641081856L);
        // 536870912 is 2^29; bit-reversal moves it to bit 2, so both tables hold 4 entries.
        cacheSize = Integer.reverse(536870912);
        // 196 masks to 4 and -196 to 28: 64>>>4 is 4 and 64<<28 overflows to 0, matching the cache
        // size.
        encryptedCount = 64 >>> 196 |
        64 << -196;
        decrypted = new String[cacheSize];
        encrypted = new String[encryptedCount];
        try {
            seed = -1894804287209328996L;
            // Same XOR constant as in the decrypt method, which also mixes in 6.
            long key = seed ^ 0xddc74d1cf5bdbf5bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into eight key bytes, most significant first: 0x0102030405060708
            // becomes bytes 1 through 8.
            keyBytes[0] = (byte)(key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte)(key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only the first case runs while count stays 1.
            int count = 1;
            int n = 0;
            while (n < count) {
                switch (n) {
                    case 0: {
                        // Fills indexes 0 to 3, which match the four message indexes computed
                        // above.
                        PluginChannelManager.encrypted[0] = ChannelStringsA.decrypt("", (byte)124, 66);
                        PluginChannelManager.encrypted[1] = ChannelStringsH.decipher("", (byte)124, 67);
                        PluginChannelManager.encrypted[2] = StringDecoderA.decrypt("", (byte)124, 66);
                        PluginChannelManager.encrypted[3] = ChannelStringsF.unscramble("", (byte)124, 70);
                        break;
                    }
                    case 1: {
                        PluginChannelManager.encrypted[0] = CipherUtil.unscramble("", (byte)124, 70);
                        PluginChannelManager.encrypted[1] = ChannelStringsE.decipher("", (byte)124, 67);
                        PluginChannelManager.encrypted[2] = StringDecoder.decrypt("", (byte)124, 66);
                        PluginChannelManager.encrypted[3] = StringDecoderG.unscramble("", (byte)124, 70);
                        break;
                    }
                    case 2: {
                        PluginChannelManager.encrypted[0] = StringDecoder22.unmask("", (byte)124, 68);
                        break;
                    }
                    case 4: {
                        PluginChannelManager.encrypted[0] = ChannelStringsD.decode("", (byte)124, 65);
                        break;
                    }
                }
                n++;
            }
        }
        catch (Throwable throwable) {
            // Rethrows through the generic helper, so a checked exception leaves the initializer
            // without being wrapped.
            throw PluginChannelManager.rethrow(throwable);
        }
    }

    // Bootstrap that binds a call site to the static method named "a".
    private static Object bootstrap(MethodHandles.Lookup callerCls, String methodName, MethodType methodType) {
        try {
            return new MutableCallSite(callerCls.findStatic(PluginChannelManager.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC3.decrypt("", (byte)64, 66), PluginChannelManager.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(ChallengeStore.deobfuscate("", (byte)64, 69) + methodName + StringDecoderA.deobfuscate("", (byte)64, 69) + methodType.toString(), exception);
        }
    }

    public PluginChannelManager(AntiBotPlugin2 antiBotPlugin2) {
        super(antiBotPlugin2);
    }

    @Override
    public void register(Object object, Object object2) {
        // The null check comes before the type check so a null listener gets its own message, not
        // a failed instanceof.
        if (object2 == null) {
            throw new IllegalArgumentException(PluginChannelManager.nullListenerMessage(nullListenerIndex, nullListenerKey ^ nullListenerMask));
        }
        if (!(object2 instanceof PluginMessageListener)) {
            // getCanonicalName is null for anonymous and local classes, in which case the message
            // ends with the text "null".
            throw new IllegalArgumentException(PluginChannelManager.listenerTypeMessage(listenerTypeIndex, listenerTypeKey ^ listenerTypeMask) + object2.getClass().getCanonicalName());
        }
        if (!(object instanceof String)) {
            // Only the channel's type is checked here; its format is left to the Messenger.
            throw new IllegalArgumentException(PluginChannelManager.registerChannelMessage(registerChannelIndex & registerChannelIndexMask, registerChannelKey));
        }
        String string = (String)object;
        Plugin plugin = PluginHolder.getPlugin();
        Messenger messenger = plugin.getServer().getMessenger();
        // Both registrations are guarded per plugin and channel, so repeat calls add nothing; if
        // the incoming side already exists, a different listener passed later is not registered.
        if (!messenger.isOutgoingChannelRegistered(plugin, string)) {
            messenger.registerOutgoingPluginChannel(plugin, string);
        }
        if (!messenger.isIncomingChannelRegistered(plugin, string)) {
            messenger.registerIncomingPluginChannel(plugin, string, (PluginMessageListener)object2);
        }
    }

    @Override
    public void handle(Object object) {
        // This handler takes no messages through handle; callers must use register and unregister.
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregister(Object object) {
        if (object instanceof String) {
            String string = (String)object;
            Plugin plugin = PluginHolder.getPlugin();
            Messenger messenger = plugin.getServer().getMessenger();
            // Incoming is removed before outgoing, and unregistration is not guarded by an
            // is-registered check the way registration is.
            messenger.unregisterIncomingPluginChannel(plugin, string);
            messenger.unregisterOutgoingPluginChannel(plugin, string);
            return;
        }
        throw new IllegalArgumentException(PluginChannelManager.unregisterChannelMessage(unregisterChannelIndex, unregisterChannelKey ^ unregisterChannelMask));
    }

    // Looked up by name from the bootstrap; decrypts the string at the index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Call sites pass the XOR of a key and mask; this undoes a further layer with 6 and the
        // same constant the static initializer uses.
        long derivedKey = key ^ 6L ^ 0xddc74d1cf5bdbf5bL;
        // Decrypts at most once per index in the common case; two threads racing here both decrypt
        // and store the same text.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // Failing to obtain the cipher or key factory becomes an unchecked error, while
                // later crypto failures propagate as declared checked exceptions.
                throw new RuntimeException(ReflectionUtil.deobfuscate("", (byte)92, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(derivedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            PluginChannelManager.decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return PluginChannelManager.decrypted[index];
    }

    /**
     * Because T is erased, the cast is unchecked and any throwable, checked or not, propagates
     * unchanged; the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw ((T)throwable);
    }

    private static String unregisterChannelMessage(int n, long key) {
        try {
            // Cell 0 belongs to this message; cells 2, 3 and 4 serve the other three, and cell 1
            // holds the bootstrap handle.
            CallSite callSite = PluginChannelManager.lookupCallSite(0);
            // invokeExact needs the target type to be exactly (int, long)String, which the type
            // check in site guarantees.
            return (String)callSite.getTarget().invokeExact(n, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Resolved once; a lookup failure is stored too, so every later call rethrows the same
        // error rather than retrying.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(PluginChannelManager.class, "", PluginChannelManager.bootstrapType());
                // The handle must match bootstrapType, the (Lookup, String, MethodType) to Object
                // shape used to create call sites.
                callSiteLinkage = CallSiteLinkage.keep(1, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType decryptType() {
        // The target shape for every message call site: a table index and a key, returning the
        // decrypted string.
        Class<?>[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    // Links the call site of the given cell once and keeps it or the linkage error.
    private static CallSite lookupCallSite(int n) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(n);
        if (callSiteLinkage == null) {
            try {
                // Runs the bootstrap with this class's lookup and the decrypt type; site checks
                // that the result is a CallSite with exactly that type.
                Object object = CallSiteLinkage.site(PluginChannelManager.bootstrapHandle(), MethodHandles.lookup(), "", PluginChannelManager.decryptType());
                callSiteLinkage = CallSiteLinkage.keep(n, object, null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(n, null, linkageError);
            }
        }
        return (CallSite)callSiteLinkage.get();
    }

    private static String nullListenerMessage(int n, long key) {
        try {
            CallSite callSite = PluginChannelManager.lookupCallSite(2);
            return (String)callSite.getTarget().invokeExact(n, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String listenerTypeMessage(int n, long key) {
        try {
            CallSite callSite = PluginChannelManager.lookupCallSite(3);
            return (String)callSite.getTarget().invokeExact(n, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String registerChannelMessage(int n, long key) {
        try {
            CallSite callSite = PluginChannelManager.lookupCallSite(4);
            return (String)callSite.getTarget().invokeExact(n, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * Five slots: 0 and 2 to 4 hold call sites, 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet lets only the first stored result win under concurrent linking, and
            // reading the slot back gives every thread that same winner.
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                // Each call rethrows the same stored error instance, so a failed link fails the
                // same way every time.
                throw this.error;
            }
            return this.value;
        }

        static /* varargs */ Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Element 2 of the arguments is the requested MethodType; a mismatch would
                // otherwise surface later as a failure of invokeExact.
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static /* varargs */ Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Accepts only handles whose first parameter is a Lookup and that take at least
                // two parameters; the result then goes through an identity handle of the class in
                // element 2, which converts it to that type.
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A cause that is already a LinkageError is returned as it is, with no new wrapper.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            // These checks run in order and each match replaces the previous choice, so an
            // exception type not listed here stays a plain IncompatibleClassChangeError.
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause chain points at the original cause when there is one, otherwise at the
            // reflective exception itself.
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        /**
         * Same erased-cast trick as rethrow, used by the message helpers to pass call failures
         * through untouched.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw ((T)throwable);
        }
    }
}
