/*
 * Registers and unregisters plugin messaging channels on the Velocity proxy's shared
 * ChannelRegistrar. It takes either a String or a ChannelIdentifier, and a string is split on a
 * separator: the right number of parts gives a MinecraftChannelIdentifier, anything else a
 * LegacyChannelIdentifier. accept can also pass a VelocityListener callback to PluginProvider, and
 * onConnect is accept with no callback. Separator and error texts come from stringSite methods,
 * which link a MutableCallSite once, through bootstrap, to the static decrypting method a. The
 * static initializer must size the tables and run initStrings before any site is called.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.LegacyChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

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
 * Declares no instance fields of its own, so both registration paths rely only on the static proxy
 * registrar and the static tables and constants below.
 */
public class ChannelManager extends AbstractDispatcher<AbstractVelocityBootstrap> {

    public ChannelManager(AbstractVelocityBootstrap context) {
        super(context);
    }

    @Override
    public void onConnect(Object reference) {
        // With a null callback, accept skips both the listener type check and the dispatcher
        // registration at its end.
        this.accept(reference, null);
    }

    @Override
    public void onDisconnect(Object reference) {
        // Parses the reference the same way accept does, but with the unregister constants, so a
        // change to parsing has to be made in both methods.
        ChannelIdentifier identifier;
        if (reference instanceof String) {
            String string = (String) reference;
            // The key argument is recomputed on every call as key XOR mask. String.split treats
            // the separator as a regular expression and drops trailing empty strings, so a string
            // that ends with the separator yields fewer parts.
            String[] split = string.split(stringSite0(unregisterSeparatorIndex, unregisterSeparatorKey ^ unregisterSeparatorMask));
            // Only an exact part count builds a namespaced identifier from the parts at the
            // namespace and name indexes; any other count keeps the whole original string as a
            // legacy identifier.
            identifier = split.length == unregisterPartCount ? MinecraftChannelIdentifier.create(split[unregisterNamespaceIndex], split[unregisterNameIndex]) : new LegacyChannelIdentifier(string);
        } else if (reference instanceof ChannelIdentifier) {
            identifier = (ChannelIdentifier) reference;
        } else {
            // A null reference fails both instanceof tests and lands here, where
            // reference.getClass() throws NullPointerException while the message is being built.
            throw new IllegalArgumentException(stringSite1(unregisterErrorPrefixIndex, unregisterErrorPrefixKey ^ unregisterErrorPrefixMask) + reference + stringSite2(unregisterErrorInfixIndex & unregisterErrorInfixMask, unregisterErrorInfixKey) + reference.getClass().getCanonicalName());
        }

        ChannelRegistrar channelRegistrar = PluginProvider.getProxy().getChannelRegistrar();
        // The registrar takes an array, and only the slot at unregisterArrayIndex is filled; every
        // other slot stays null.
        ChannelIdentifier[] identifiers = new ChannelIdentifier[unregisterArrayLength];
        identifiers[unregisterArrayIndex] = identifier;
        channelRegistrar.unregister(identifiers);
    }

    @Override
    public void accept(Object reference, Object callback) {
        // The callback is checked before anything touches the registrar, so a callback of the
        // wrong type leaves the channel unregistered.
        if (callback != null && !(callback instanceof VelocityListener)) {
            throw new IllegalArgumentException(stringSite3(listenerErrorIndex & listenerErrorMask, listenerErrorKey) + callback.getClass().getCanonicalName());
        }

        ChannelIdentifier identifier;
        if (reference instanceof String) {
            String string = (String) reference;
            // Same split rule as in onDisconnect, but driven by the register constants, which are
            // set separately in the static initializer.
            String[] split = string.split(stringSite4(registerSeparatorIndex, registerSeparatorKey ^ registerSeparatorMask));
            identifier = split.length == registerPartCount ? MinecraftChannelIdentifier.create(split[registerNamespaceIndex], split[registerNameIndex]) : new LegacyChannelIdentifier(string);
        } else if (reference instanceof ChannelIdentifier) {
            identifier = (ChannelIdentifier) reference;
        } else {
            // As in onDisconnect, a null reference ends in NullPointerException from getClass
            // rather than in this IllegalArgumentException.
            throw new IllegalArgumentException(stringSite5(registerErrorPrefixIndex & registerErrorPrefixMask, registerErrorPrefixKey) + reference + stringSite6(registerErrorInfixIndex & registerErrorInfixMask, registerErrorInfixKey) + reference.getClass().getCanonicalName());
        }

        ChannelRegistrar channelRegistrar = PluginProvider.getProxy().getChannelRegistrar();
        ChannelIdentifier[] identifiers = new ChannelIdentifier[registerArrayLength];
        identifiers[registerArrayIndex] = identifier;
        // The channel is registered before the callback is handed on, so if registerDispatchers
        // throws, the channel stays registered.
        channelRegistrar.register(identifiers);
        if (callback != null) {
            // The second argument is a new array of extraDispatcherCount slots, all of them null.
            PluginProvider.registerDispatchers((Dispatcher) callback, new Dispatcher[extraDispatcherCount]);
        }
    }

    /**
     * Indexes, keys, masks, part counts and array sizes used by accept and onDisconnect. Four are
     * set where they are declared, stringKeySeed is set in initStrings, and the rest are set in
     * the static initializer.
     */
    private static long registerErrorInfixKey;
    private static long registerErrorPrefixKey;
    private static int unregisterErrorPrefixIndex;
    private static int registerErrorPrefixIndex;
    private static long unregisterSeparatorMask;
    private static int registerArrayIndex;
    private static int listenerErrorIndex = Integer.reverse(0);
    private static int listenerErrorMask = -1 >>> 246 | -1 << -246;
    private static int unregisterArrayIndex;
    private static int unregisterPartCount;
    private static int unregisterSeparatorIndex;
    private static int unregisterErrorInfixIndex;
    private static int unregisterNamespaceIndex;
    private static long registerSeparatorKey;
    private static int registerNamespaceIndex;
    private static int unregisterArrayLength;
    private static int encryptedCount;
    private static long listenerErrorKey = Long.reverse(791713167207235529L);
    private static long unregisterErrorInfixKey;
    private static long unregisterSeparatorKey;
    private static long registerSeparatorMask;
    private static int registerSeparatorIndex = (64 >>> 70 | 64 << ~70 + 1) & ~0;
    private static long unregisterErrorPrefixKey;
    private static int unregisterNameIndex;
    private static int extraDispatcherCount;
    private static int registerArrayLength;
    private static int registerErrorPrefixMask;
    private static int registerErrorInfixMask;
    private static int registerPartCount;
    /**
     * Cache filled by a. A null entry means that index has not been decrypted yet, and
     * decryptedCount bounds the indexes that can be passed to a.
     */
    private static String[] decryptedStrings;
    /**
     * Holds the Base64 ciphertexts written by initStrings. Because slots zero to six are written,
     * encryptedCount must be at least seven or class loading fails.
     */
    private static String[] encryptedStrings;
    private static long stringKeySeed;
    private static int registerNameIndex;
    private static long unregisterErrorPrefixMask;
    private static int unregisterErrorInfixMask;
    private static int decryptedCount;
    private static int registerErrorInfixIndex;

    static {
        // The expression form x >>> n | x << -n rotates an int right by n, and ~n + 1 equals -n.
        // Java uses only the low five bits of an int shift distance, and & ~0 leaves the value
        // unchanged.
        registerSeparatorKey = Long.reverse(3385786552572641225L);
        registerSeparatorMask = Long.reverse(2594073385365405696L);
        registerPartCount = 1048576 >>> 51 | 1048576 << ~51 + 1;
        registerNamespaceIndex = Integer.reverse(0);
        registerNameIndex = 262144 >>> 146 | 262144 << -146;
        registerErrorPrefixIndex = Integer.reverse(1073741824);
        registerErrorPrefixMask = -1 >>> 255 | -1 << ~255 + 1;
        registerErrorPrefixKey = Long.reverse(791713167207235529L);
        registerErrorInfixIndex = -1073741824 >>> 190 | -1073741824 << ~190 + 1;
        registerErrorInfixMask = -1 >>> 172 | -1 << -172;
        registerErrorInfixKey = Long.reverse(791713167207235529L);
        registerArrayLength = (2097152 >>> 181 | 2097152 << -181) & ~0;
        registerArrayIndex = Integer.reverse(0);
        extraDispatcherCount = 0 >>> 110 | 0 << -110;
        unregisterSeparatorIndex = (64 >>> 68 | 64 << ~68 + 1) & ~0;
        unregisterSeparatorKey = Long.reverse(3385786552572641225L);
        unregisterSeparatorMask = Long.reverse(2594073385365405696L);
        unregisterPartCount = Integer.MIN_VALUE >>> 126 | Integer.MIN_VALUE << ~126 + 1;
        unregisterNamespaceIndex = (0 >>> 166 | 0 << ~166 + 1) & ~0;
        unregisterNameIndex = (2097152 >>> 149 | 2097152 << ~149 + 1) & ~0;
        unregisterErrorPrefixIndex = Integer.reverse(-1610612736);
        unregisterErrorPrefixKey = Long.reverse(3385786552572641225L);
        unregisterErrorPrefixMask = Long.reverse(2594073385365405696L);
        unregisterErrorInfixIndex = (-2147483647 >>> 94 | -2147483647 << -94) & ~0;
        unregisterErrorInfixMask = Integer.reverse(-1);
        unregisterErrorInfixKey = Long.reverse(791713167207235529L);
        unregisterArrayLength = Integer.reverse(Integer.MIN_VALUE);
        unregisterArrayIndex = Integer.reverse(0);
        decryptedCount = (-1073741823 >>> 222 | -1073741823 << ~222 + 1) & ~0;
        encryptedCount = (458752 >>> 80 | 458752 << -80) & ~0;
        // Both sizes must be assigned before these allocations, and initStrings, which runs next,
        // writes into encryptedStrings.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];

        // Initialize encrypted string table
        initStrings();
    }

    // Bootstrap that binds a call site to the static method named "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType t) {
        try {
            // The descriptor string is resolved at run time. The static method found is adapted
            // with asType to the requested type t and wrapped in a MutableCallSite, so a type
            // mismatch fails here rather than at invokeExact.
            return new MutableCallSite(lookup.findStatic(ChannelManager.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorStrings.resolve("", (byte) 115, 70), ChannelManager.class.getClassLoader())).asType(t));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown as RuntimeException, with the requested
            // name and type in the message and the original failure as its cause.
            throw new RuntimeException(DecoderSeven.decode("", (byte) 115, 65) + s + DecoderEight.decrypt("", (byte) 115, 68) + t.toString(), e);
        }
    }

    // Only the first case of the switch is reached
    private static void initStrings() {
        try {
            stringKeySeed = -7782423623874297996L;
            // Uses the same XOR constant as a, so a key seeded here and a key built in a come from
            // the same derivation.
            long realKey = stringKeySeed ^ 0xBD753D97F9096133L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key bytes come out in big-endian order. For example, a value of
            // 0x0102030405060708L gives bytes 1 through 8, because step i shifts left by i*8 and
            // keeps the top byte.
            keyBytes[0] = (byte)(realKey >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte)((realKey << (i * 8)) >>> 56);
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            java.security.Key key = keyFactory.generateSecret(desKeySpec);
            byte[] ivBytes = new byte[8];
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, key, ivSpec);
            int i = 0;
            while (i < 1) {
                switch (i) {
                    case 0:
                        // Each slot takes the text returned by a helper in another class. a later
                        // Base64-decodes and decrypts these, so each one must be valid ciphertext
                        // for the key its caller passes.
                        encryptedStrings[0] = DecoderTen.decode("", (byte) 33, 65);
                        encryptedStrings[1] = StringDecoderNine.unmask("", (byte) 33, 67);
                        encryptedStrings[2] = DecoderSix.resolve("", (byte) 33, 70);
                        encryptedStrings[3] = DecoderTen.deobfuscate("", (byte) 33, 69);
                        encryptedStrings[4] = StringDecoderNine.deobfuscate("", (byte) 33, 69);
                        encryptedStrings[5] = ErrorMessageDecoder.resolve("", (byte) 33, 70);
                        encryptedStrings[6] = StringDecryptor2.decrypt("", (byte) 33, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageDecoder8.unscramble("", (byte) 33, 66);
                        encryptedStrings[1] = DecoderTwelve.unmask("", (byte) 33, 67);
                        encryptedStrings[2] = StringDecoderSix.resolve("", (byte) 33, 70);
                        encryptedStrings[3] = DecoderTwo.unscramble("", (byte) 33, 66);
                        encryptedStrings[4] = StringDecoderSix.unmask("", (byte) 33, 67);
                        encryptedStrings[5] = DecoderFour.decode("", (byte) 33, 65);
                        encryptedStrings[6] = StringCipherBeta.decode("", (byte) 33, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringCipherF.decrypt("", (byte) 33, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = DecoderTwelve.decrypt("", (byte) 33, 68);
                        break;
                }
                i++;
            }
        } catch (Throwable _t) {
            // Checked exceptions are rethrown unchanged through the generic cast in rethrow.
            // Because this runs during class initialization, a non-Error failure reaches callers
            // as ExceptionInInitializerError.
            throw rethrow(_t);
        }
    }

    // Decrypts and caches the table entry at the given index
    private static String a(int index, long keyArg) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        int mask = 0x24;
        // Callers pass a key that is already combined with its mask, and this XOR with 0x24 and
        // the constant completes the derivation. The key is computed even on a cache hit but is
        // used only on a miss.
        long realKey = (keyArg ^ mask ^ 0xBD753D97F9096133L);
        // The check is not synchronized, so two threads can both decrypt the same index.
        // Decryption gives the same text for the same input, so whichever write lands last stores
        // an equal string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Only the failure to create the cipher or the key factory is wrapped here. Key,
                // padding and block-size failures below leave through the throws clause.
                throw new RuntimeException(ErrorStrings.decrypt("", (byte) 111, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(realKey >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte)((realKey << (i * 8)) >>> 56);
            DESKeySpec desKeySpec;
            desKeySpec = new DESKeySpec(keyBytes);
            java.security.Key key = keyFactory.generateSecret(desKeySpec);
            byte[] ivBytes = new byte[8];
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            cipher.init(2, key, ivSpec);
            // Steps run in order: Base64 decode, then decrypt, then UTF-8. A wrong key or
            // corrupted text usually surfaces as BadPaddingException from doFinal.
            byte[] decoded = Base64.getDecoder().decode(encryptedStrings[index]);
            byte[] decrypted = cipher.doFinal(decoded);
            decryptedStrings[index] = new String(decrypted, StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Its declared RuntimeException return type lets callers write throw rethrow(t) to satisfy
     * flow analysis. It never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Each site links once through the bootstrap and then reuses the cached call site
    private static String stringSite0(int index, long keyArg) {
        // Cell 0 belongs to this site. bootstrapHandle uses cell 1, and stringSite1 to stringSite6
        // use cells 2 to 7.
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                // site invokes the bootstrap handle with a lookup, a name and the (int, long)
                // String type, and it accepts the result only if it is a CallSite whose target has
                // exactly that type.
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError e) {
                // A linkage failure is cached like a success, so every later call to this site
                // rethrows the same error from get without trying to link again.
                link = CallSiteLinkage.keep(0, (Object) null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String shape, including the String cast.
            // Changing the argument types or the cast would throw WrongMethodTypeException.
            String result = (String) ((CallSite) link.get()).getTarget().invokeExact(index, keyArg);
            return result;
        } catch (Throwable t) {
            // Exceptions from a, including checked ones, pass through unchanged.
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The handle in cell 1 is shared by all seven string sites, so it is looked up at most
        // once per successful publication.
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ChannelManager.class, "", bootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException e) {
                // A reflective lookup failure is turned into the matching LinkageError, so callers
                // see only Error subclasses from here.
                link = CallSiteLinkage.keep(1, (Object) null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(1, (Object) null, e);
            }
        }
        // If the cell holds an error, get throws it, and every call to this method after a failed
        // lookup fails the same way.
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        // The (Lookup, String, MethodType) Object shape matches the signature of bootstrap.
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType stringSiteType() {
        // Must stay equal to the shape used by every invokeExact call in the string sites.
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    private static final class CallSiteLinkage {
        /**
         * Its eight slots match the seven string sites plus the bootstrap handle. A slot is
         * written once and never cleared.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError err) {
            this.value = value;
            this.error = err;
        }
        static CallSiteLinkage keep(int i, Object value, LinkageError err) {
            // compareAndSet makes the first writer win, and a thread that loses the race returns
            // the winner's entry, so all threads share one site or one error per slot.
            cells.compareAndSet(i, null, new CallSiteLinkage(value, err));
            return cells.get(i);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        static Object constant(MethodHandle handle, Object... args) {
            try {
                // Rejects handles with fewer than two parameters or whose first parameter is not
                // Lookup before invoking them.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = handle.invokeWithArguments(args);
                // args[2] must be a Class. Passing the result through the identity handle for that
                // class converts it to that type, or throws if it cannot be converted.
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // args[2] must be a MethodType. Requiring an exact target type here means a
                // successfully linked site cannot fail invokeExact because of its type.
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                // Errors pass through as they are, and any other Throwable is wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError out;
            // A LinkageError cause is returned as it is. Otherwise the more specific mappings
            // below replace the general IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) out = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) out = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) out = new NoSuchFieldError(e.getMessage());
            // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception.
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Same unchecked rethrow as rethrow in the outer class. It throws the original
            // throwable unchanged and never returns.
            throw (T) t;
        }
    }

    private static String stringSite1(int index, long keyArg) {
        // Cell 2 belongs to this site. Its linking and error caching follow stringSite0.
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(2, (Object) null, e);
            }
        }
        try {
            String result = (String) ((CallSite) link.get()).getTarget().invokeExact(index, keyArg);
            return result;
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite2(int index, long keyArg) {
        // Cell 3 belongs to this site. Its result is the middle text of both registration error
        // messages.
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(3, (Object) null, e);
            }
        }
        try {
            String result = (String) ((CallSite) link.get()).getTarget().invokeExact(index, keyArg);
            return result;
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite3(int index, long keyArg) {
        // Cell 4 belongs to this site. It supplies the prefix of the message for a callback that
        // is not a VelocityListener.
        CallSiteLinkage link = CallSiteLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(4, (Object) null, e);
            }
        }
        try {
            String result = (String) ((CallSite) link.get()).getTarget().invokeExact(index, keyArg);
            return result;
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite4(int index, long keyArg) {
        // Cell 5 belongs to this site. It supplies the separator that accept splits channel
        // strings on.
        CallSiteLinkage link = CallSiteLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(5, (Object) null, e);
            }
        }
        try {
            String result = (String) ((CallSite) link.get()).getTarget().invokeExact(index, keyArg);
            return result;
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite5(int index, long keyArg) {
        // Cell 6 belongs to this site. It supplies the prefix of accept's error for an unsupported
        // reference type.
        CallSiteLinkage link = CallSiteLinkage.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(6, (Object) null, e);
            }
        }
        try {
            String result = (String) ((CallSite) link.get()).getTarget().invokeExact(index, keyArg);
            return result;
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite6(int index, long keyArg) {
        // Cell 7 belongs to this site. It supplies the text between the reference and its class
        // name in accept's error.
        CallSiteLinkage link = CallSiteLinkage.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(7, (Object) null, e);
            }
        }
        try {
            String result = (String) ((CallSite) link.get()).getTarget().invokeExact(index, keyArg);
            return result;
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

}
