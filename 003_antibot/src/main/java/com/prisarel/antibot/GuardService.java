/*
 * Turns channel names or identifiers into Velocity ChannelIdentifier objects and registers or
 * unregisters them with the proxy's channel registrar, optionally registering a listener as well.
 * Each text it needs, such as the split separator and the pieces of its error messages, is held as
 * Base64 DES ciphertext in encodedStrings, which the static initializer fills. The text is fetched
 * through one of the decrypt* wrappers. Each wrapper links a MutableCallSite through bootstrap on
 * first use, caches it in a CallSiteLinkage slot, and then invokes the target with an index and a
 * key. The static initializer must fill encodedStrings before any wrapper reads from it.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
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
 * Registers and unregisters plugin message channels on the proxy.
 */
@SuppressWarnings("all")
public class GuardService extends AbstractCheckHandler<AbstractAntiBotPlugin> {

    /**
     * Integer.reverse of 0 is 0, so this is index 0: the message dispatch uses when it rejects a
     * listener type.
     */
    private static final int zeroIndex = Integer.reverse(0);

    /**
     * This key is only ever XORed with typeMessageMask in dispatch, and the combined long is what
     * reaches the decrypt target.
     */
    private static final long typeMessageKey = Long.reverse(-1296794733179247256L);

    private static final long typeMessageMask = Long.reverse(-7638104968020361216L);

    /**
     * Integer.reverse moves the sign bit to bit 0, so this is 1. ANDed in dispatch with
     * splitIndexMask (the reverse of -1, still all ones), it stays 1, the slot of the split
     * pattern.
     */
    private static final int splitIndexBits = Integer.reverse(Integer.MIN_VALUE);

    private static final int splitIndexMask = Integer.reverse(-1);

    /**
     * Passed unchanged as the key for the split pattern, whereas the message keys are XORed with a
     * mask first.
     */
    private static final long splitKey = Long.reverse(8647153244054807912L);

    /**
     * Shift distances are taken mod 32, so 128 and -128 both shift by 0 and the value is 2|2 = 2.
     * A string channel must split into exactly two parts to become a namespaced identifier.
     */
    private static final int partCountRequired = 2 >>> 128 | 2 << -128;

    private static final int firstIndex = Integer.reverse(0);

    /**
     * ~160 + 1 is -160, and both 160 and -160 are 0 mod 32, so this evaluates to 1|1 = 1, the
     * index of the second split part.
     */
    private static final int channelPartIndex = (1 >>> 160 | 1 << ~160 + 1) & ~0;

    /**
     * Reversing bit 30 gives bit 1, so this is 2. suffixIndex below reverses bits 31 and 30 into
     * bits 0 and 1, giving 3.
     */
    private static final int prefixIndex = Integer.reverse(1073741824);

    private static final long prefixKey = Long.reverse(-1296794733179247256L);

    private static final long prefixMask = Long.reverse(-7638104968020361216L);

    private static final int suffixIndex = Integer.reverse(-1073741824);

    private static final long suffixKey = Long.reverse(8647153244054807912L);

    /**
     * Zero, so the array passed to PluginHolder.registerListener alongside a listener is always
     * empty.
     */
    private static final int listenerArrayLength = Integer.reverse(0);

    /**
     * 262144 is 2^18. Both 112 and -112 are 16 mod 32, so the right shift gives 4 and the left
     * shift overflows to 0. That leaves 4, the slot receive uses for its separator.
     */
    private static final int separatorIndex = (262144 >>> 112 | 262144 << ~112 + 1) & ~0;

    private static final long splitKey2 = Long.reverse(8647153244054807912L);

    /**
     * The reverse of bit 30 is 2, the part count receive requires, matching partCountRequired in
     * dispatch.
     */
    private static final int partCount = Integer.reverse(1073741824);

    private static final int nameIndex = Integer.reverse(0);

    /**
     * 101 is 5 mod 32 and -101 is 27 mod 32. 32>>>5 is 1 and 32<<27 overflows to 0, so this is 1.
     */
    private static final int secondIndex = 32 >>> 101 | 32 << -101;

    /**
     * Bits 31 and 29 reverse to bits 0 and 2, giving 5.
     */
    private static final int unregisterPrefixIndex = Integer.reverse(-1610612736);

    private static final long unregisterPrefixKey = Long.reverse(-1296794733179247256L);

    private static final long unregisterPrefixMask = Long.reverse(-7638104968020361216L);

    /**
     * 231 is 7 mod 32 and -231 is 25 mod 32. 768>>>7 is 6 while 768<<25 overflows to 0, so this is
     * 6.
     */
    private static final int unregisterSuffixIndex = 768 >>> 231 | 768 << -231;

    private static final long unregisterSuffixKey = Long.reverse(-1296794733179247256L);

    private static final long unregisterSuffixMask = Long.reverse(-7638104968020361216L);

    /**
     * Bits 31 to 29 reverse to bits 0 to 2, giving 7 slots for indices 0 to 6.
     */
    private static final int decodedCount = Integer.reverse(-536870912);

    /**
     * 7340032 is 7·2^20. The right shift by 20 gives 7 and the left shift by 12 overflows to 0, so
     * both tables have the same 7 slots.
     */
    private static final int encodedCount = (7340032 >>> 180 | 7340032 << -180) & ~0;

    /**
     * Plaintext cache, filled lazily by a with one entry per index. Null means that index has not
     * been decrypted yet.
     */
    private static String[] decryptedStrings = new String[decodedCount];

    /**
     * Base64 ciphertext for each index, written by getConfigFile during class initialization and
     * read by a.
     */
    private static String[] encodedStrings = new String[encodedCount];

    /**
     * Set in getConfigFile just before the DES key is derived from it.
     */
    private static long desKeyBits;

    static {
        // Runs once at class load, so encodedStrings is populated before any instance method can
        // reach a decrypt wrapper.
        GuardService.getConfigFile();
    }

    /**
     * Bootstrap for the wrappers. It finds a static method of this class whose type is parsed from
     * a decoded descriptor, adapts it with asType to the requested type, and wraps it in a
     * MutableCallSite. The name argument is only used in the failure message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(GuardService.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder7.A("", (byte) 58, 65), GuardService.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The original exception is kept as the cause, and the requested name and type are
            // appended to the message.
            throw new RuntimeException(StringDecoderA2.E("", (byte) 58, 69) + name + StringDecoderB2.E("", (byte) 58, 69) + type.toString(), e);
        }
    }

    /**
     * Fills encodedStrings. Any throwable, checked or not, escapes unwrapped through rethrow, so
     * it surfaces as a failure of the static initializer.
     */
    private static void getConfigFile() {
        try {
            GuardService.desKeyBits = 1632276043970314359L;
            // The key source is the stored long XORed with a fixed mask; a applies the same mask
            // to its own key.
            long keyBits = GuardService.desKeyBits ^ 0x7e6075936a6503deL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // The key bytes are laid out big-endian. Byte 0 holds bits 63 to 56. For byteIndex 1,
            // shifting left by 8 and then right by 56 keeps bits 55 to 48, and so on down to byte
            // 7, which holds the low byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                keyBytes[byteIndex] = (byte) (keyBits << 8 * byteIndex >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. DESKeySpec reads the first eight bytes of keyBytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int pass;
            // With passCount at 1 the loop runs only for pass 0. Case 0 therefore fills slots 0
            // through 6, the full encodedCount range.
            int passCount = 1;
            for (pass = 0; pass < passCount; ++pass) {
                switch (pass) {
                    default: {
                        break;
                    }
                    case 4: {
                        GuardService.encodedStrings[0] = StringDecoder6.A("", (byte) 31, 65);
                        break;
                    }
                    case 2: {
                        GuardService.encodedStrings[0] = EncodedStringTable.F("", (byte) 31, 70);
                        break;
                    }
                    case 1: {
                        GuardService.encodedStrings[0] = StringDecoder8.C("", (byte) 31, 67);
                        GuardService.encodedStrings[1] = StringDecoder72.B("", (byte) 31, 66);
                        GuardService.encodedStrings[2] = ConfigTextLookup.F("", (byte) 31, 70);
                        GuardService.encodedStrings[3] = StringDecoder1.A("", (byte) 31, 65);
                        GuardService.encodedStrings[4] = StringDecoderG.A("", (byte) 31, 65);
                        GuardService.encodedStrings[5] = StringDecoder11.A("", (byte) 31, 65);
                        GuardService.encodedStrings[6] = StringDecoderC2.D("", (byte) 31, 68);
                        break;
                    }
                    case 0: {
                        GuardService.encodedStrings[0] = StringDecoder8.E("", (byte) 31, 69);
                        GuardService.encodedStrings[1] = MethodDescriptorDecoder.E("", (byte) 31, 69);
                        GuardService.encodedStrings[2] = StringDecoderC.D("", (byte) 31, 68);
                        GuardService.encodedStrings[3] = ConfigTextLookup.E("", (byte) 31, 69);
                        GuardService.encodedStrings[4] = StringDecoderB4.B("", (byte) 31, 66);
                        GuardService.encodedStrings[5] = StringDecoder7.D("", (byte) 31, 68);
                        GuardService.encodedStrings[6] = MethodDescriptorDecoder.D("", (byte) 31, 68);
                    }
                }
            }
        } catch (Throwable throwable) {
            // rethrow hides the checked type from the compiler, so the throwable propagates as is;
            // the throw keyword only satisfies flow analysis.
            throw GuardService.rethrow(throwable);
        }
    }

    /**
     * Unregisters a channel given as a String or a ChannelIdentifier. A string that splits (as a
     * regex) into exactly two parts becomes a namespaced identifier from part 0 and part 1. A
     * split into three parts, or a string without the separator, becomes one legacy identifier of
     * the whole string.
     */
    @Override
    public void receive(final Object channel) {
        String[] sArr;
        ChannelIdentifier channelIdentifier;
        if (channel instanceof String) {
            String str = (String) channel;
            if ((sArr = str.split(GuardService.decryptSeparator(separatorIndex, splitKey2))).length == partCount) {
                channelIdentifier = MinecraftChannelIdentifier.create(sArr[nameIndex], sArr[secondIndex]);
            } else {
                channelIdentifier = new LegacyChannelIdentifier(str);
            }
        } else if (channel instanceof ChannelIdentifier) {
            channelIdentifier = (ChannelIdentifier) channel;
        } else {
            // Any other type is rejected with a message built from two decrypted pieces around the
            // value and its class name. A null channel fails both instanceof checks and reaches
            // this line, where getClass throws NullPointerException.
            throw new IllegalArgumentException(GuardService.decryptMessagePrefix(unregisterPrefixIndex, GuardService.unregisterPrefixKey ^ GuardService.unregisterPrefixMask) + channel + GuardService.decryptMessageSuffix(unregisterSuffixIndex, GuardService.unregisterSuffixKey ^ GuardService.unregisterSuffixMask) + channel.getClass().getCanonicalName());
        }
        PluginHolder.getProxyServer().getChannelRegistrar().unregister(channelIdentifier);
    }

    /**
     * Decrypts and caches the string at the given index; the bootstrap method looks this method up by name.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 0x69 and with the same mask getConfigFile uses, giving
        // the 64-bit source of the DES key bytes.
        long keyBits = key ^ 0x69L ^ 0x7e6075936a6503deL;

        // Only the first call per index decrypts; later calls return the cached text, so the key
        // of an index matters only on that first call.
        if (GuardService.decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failed algorithm lookup becomes a RuntimeException with a decrypted message,
                // and the original exception is not attached.
                throw new RuntimeException(CipherErrorText.C("", (byte) 40, 67));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                keyBytes[byteIndex] = (byte) (keyBits << 8 * byteIndex >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The order is Base64 decode, then decrypt, then UTF-8 decode. If doFinal throws, the
            // exception leaves a and the slot stays null, so the next call tries again.
            GuardService.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(GuardService.encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return GuardService.decryptedStrings[index];
    }


    /**
     * Registers a channel and, optionally, a listener. The listener check comes first, so a
     * non-null listener that is not a VelocityListenerRegistrar is rejected before the channel is
     * examined. The channel is parsed as in receive, but with the split pattern from slot 1 and
     * its own key.
     */
    @Override
    public void dispatch(final Object channel, final Object listener) {
        String[] sArr;
        ChannelIdentifier channelidentifier;
        if (listener == null || listener instanceof VelocityListenerRegistrar) {
            if (channel instanceof String) {
                String str = (String) channel;
                if ((sArr = str.split(GuardService.decryptSplitPattern(GuardService.splitIndexBits & GuardService.splitIndexMask, GuardService.splitKey))).length == GuardService.partCountRequired) {
                    channelidentifier = MinecraftChannelIdentifier.create(sArr[GuardService.firstIndex], sArr[GuardService.channelPartIndex]);
                } else {
                    channelidentifier = new LegacyChannelIdentifier(str);
                }
            } else if (channel instanceof ChannelIdentifier) {
                channelidentifier = (ChannelIdentifier) channel;
            } else {
                throw new IllegalArgumentException(GuardService.decryptLookupMessage(GuardService.prefixIndex, GuardService.prefixKey ^ GuardService.prefixMask) + channel + GuardService.decryptSplitPatternAlt(GuardService.suffixIndex, GuardService.suffixKey) + channel.getClass().getCanonicalName());
            }
            // The channel is registered before the listener, so if listener registration throws,
            // the channel stays registered.
            PluginHolder.getProxyServer().getChannelRegistrar().register(channelidentifier);
            if (listener != null) {
                // The listener is cast to ConnectionSettings and passed with a zero-length
                // ConnectionSettings array.
                PluginHolder.registerListener((ConnectionSettings) listener, new ConnectionSettings[GuardService.listenerArrayLength]);
            }
        } else {
            // The message names only the listener's class, not its value.
            throw new IllegalArgumentException(GuardService.decryptTypeMessage(GuardService.zeroIndex, GuardService.typeMessageKey ^ GuardService.typeMessageMask) + listener.getClass().getCanonicalName());
        }
    }

    /**
     * Registers the channel without a listener by passing null to dispatch, which skips both the
     * listener type check and listener registration.
     */
    @Override
    public void reply(final Object channel) {
        dispatch(channel, null);
    }

    /**
     * Hands the plugin to AbstractCheckHandler; no state of its own is set here, since every field
     * is static.
     */
    public GuardService(final AbstractAntiBotPlugin plugin) {
        super(plugin);
    }

    /**
     * The cast to T is erased, so any Throwable, checked ones included, is thrown unchanged. The
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Uses cell 0. On the first call it links a call site through bootstrapHandle and site and
     * stores it with keep. A LinkageError during linking is stored instead and rethrown by get on
     * this call and every later one.
     */
    private static String decryptSeparator(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String, hence the String cast. Anything
            // the target throws, cipher exceptions included, leaves through pass unchanged.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap MethodHandle that all wrappers share, resolved by findStatic on
     * this class with bootstrapType.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(GuardService.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures become the matching LinkageError through failure, are
                // cached, and are thrown by get on every later call.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap signature (Lookup, String, MethodType)Object that findStatic must
     * find.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long)String type every call site must have; site rejects a target of any other
     * type.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, (Class[])new Class[] { Integer.TYPE, Long.TYPE });
    }

    /**
     * Same linking as decryptSeparator but in cell 2; receive uses it for the start of its
     * rejection message.
     */
    private static String decryptMessagePrefix(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3; receive uses it for the text between the channel value and its class name.
     */
    private static String decryptMessageSuffix(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4; dispatch uses it for the message naming a rejected listener class.
     */
    private static String decryptTypeMessage(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5; dispatch uses it to get the regex that splits a string channel.
     */
    private static String decryptSplitPattern(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6; dispatch uses it for the start of its channel rejection message.
     */
    private static String decryptLookupMessage(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7; dispatch uses it for the text between the channel value and its class name.
     */
    private static String decryptSplitPatternAlt(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * A write-once cache of linked values. Each slot of cells holds either a resolved value or the
     * LinkageError raised while resolving it, so a failed link is never retried.
     */
    private static final class CallSiteLinkage
    {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so the first writer wins. Returning the
         * slot's content gives racing threads the same entry, even if theirs was discarded.
         */
        static CallSiteLinkage keep(final int index, final Object o, final LinkageError linkageError) {
            CallSiteLinkage.cells.compareAndSet(index, null, new CallSiteLinkage(o, linkageError));
            return CallSiteLinkage.cells.get(index);
        }

        /**
         * A cached error is thrown again on every access, not only on the first.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and requires it to return a CallSite.
         * Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // array[2] is the MethodType the wrapper passed, so the target's type must equal
                // decryptType exactly.
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle whose first parameter is Lookup and that takes at least two
         * parameters. It invokes the handle and passes the result through an identity handle for
         * the class in array[2], which casts it to that class.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError, with IncompatibleClassChangeError otherwise. A
         * cause that is already a LinkageError is returned directly.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError initCause = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                initCause = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                initCause = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                initCause = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the wrapped exception's own cause when there is one,
            // otherwise the exception itself.
            initCause.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return initCause;
        }

        /**
         * Same erased-cast throw as rethrow, so any throwable a target raises reaches the
         * wrapper's caller unchanged.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }

        static {
            // Eight slots: 0 and 2 to 7 for the decrypt wrappers, and 1 for the bootstrap handle.
            cells = new AtomicReferenceArray(8);
        }
    }
}
