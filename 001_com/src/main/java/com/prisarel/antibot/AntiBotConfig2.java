/*
 * Registers and unregisters Bukkit plugin messaging channels for the plugin returned by
 * ProxyAccess.getPlugin, as an AbstractBotFilter bound to a BukkitAntiBotBootstrap. handleEvent
 * takes a channel name and a PluginMessageListener and registers both directions, handleClose
 * removes both, and handleOpen is unsupported. The four error messages for bad arguments are
 * fetched by index through lazily linked MutableCallSites whose target is the static method a.
 * That method decrypts a Base64 entry of encodedStrings10 with a key built from a long and caches
 * the text in decryptedStrings. The static initializer must run first, sizing both arrays and
 * filling encodedStrings10 through initStrings, while the call sites and their bootstrap handle
 * live in CallSiteCache's atomic cells.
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

/**
 * Channel names arrive as the untyped key argument and listeners as the value argument, so each
 * handler checks the runtime types before casting.
 */
public class 
AntiBotConfig2
extends 
AbstractBotFilter<BukkitAntiBotBootstrap> {
    /**
     * Key paired with index 2 for the message thrown when the channel key is not a String.
     */
    private static long 
keyOne;

    /**
     * Assigned in initStrings and XORed with a fixed constant there to get the long from which the
     * eight key bytes are cut.
     */
    private static long 
keySeed;

    /**
     * Combined by bitwise AND with msgIndexC, which is -1, so the index used is msgIndexB
     * unchanged.
     */
    private static int 
msgIndexB;

    private static long 
keyHigh;

    private static long 
keyTwo;

    private static long 
keyLow;

    private static int 
msgIndexA;

    private static int 
msgIndexC;

    private static long 
keyThree;

    private static int 
cacheSize6;

    private static int 
msgIndexF;

    private static int 
msgIndexD;

    private static int 
msgIndexE;

    /**
     * Lazily filled cache of plaintext messages, one slot per entry of encodedStrings10; a null
     * slot means that index has not been decrypted yet.
     */
    private static String[] 
decryptedStrings;

    private static int 
encodedSize3;

    /**
     * Base64 ciphertexts read by a; slot n holds the message that a returns for index n.
     */
    private static String[] 
encodedStrings10;

    public 
        AntiBotConfig2(
            
                final BukkitAntiBotBootstrap instance
            
        ) {
        super(instance);
    }

    /**
     * No open step is supported for this filter, so any call fails at once.
     */
    @Override
    public void handleOpen(Object k) {
        throw new UnsupportedOperationException();
    }

    /**
     * Undoes handleEvent for one channel name by unregistering both the incoming and the outgoing
     * direction for the plugin.
     */
    @Override
    public void handleClose(Object k) {
        if (!(k instanceof String)) {
            // msgIndexF evaluates to 3, so this message is the fourth cached string.
            throw new IllegalArgumentException(decryptCallSite3(msgIndexF, keyThree));
        }
        String channel = (String) k;
        // The plugin is fetched on each call rather than held in a field, so the current
        // ProxyAccess plugin is always the one registered against.
        Plugin p = ProxyAccess.getPlugin();
        Messenger messenger = p.getServer().getMessenger();
        messenger.unregisterIncomingPluginChannel(p, channel);
        messenger.unregisterOutgoingPluginChannel(p, channel);
    }

    /**
     * Expects k to be the channel name and v the listener, and registers each direction only when
     * it is not registered yet, so repeated calls for the same channel do nothing.
     */
    @Override
    public void handleEvent(Object k, Object v) {
        // The null test comes before the instanceof test so a null listener gets its own message
        // instead of failing in getClass below.
        if (v == null) {
            throw new IllegalArgumentException(decryptCallSite0(msgIndexA, keyHigh ^ keyLow));
        }
        if (!(v instanceof PluginMessageListener)) {
            // The wrong listener type is reported by appending its canonical class name to message
            // index 1.
            throw new IllegalArgumentException(decryptCallSite1(msgIndexB & msgIndexC, keyTwo) + v.getClass().getCanonicalName());
        }
        if (!(k instanceof String)) {
            throw new IllegalArgumentException(decryptCallSite2(msgIndexD & msgIndexE, keyOne));
        }
        String channel = (String) k;
        Plugin p = ProxyAccess.getPlugin();
        Messenger messenger = p.getServer().getMessenger();
        if (!messenger.isOutgoingChannelRegistered(p, channel)) {
            messenger.registerOutgoingPluginChannel(p, channel);
        }
        PluginMessageListener listener = (PluginMessageListener) v;
        // If the incoming side is already registered, the listener passed here is not attached, so
        // only the first listener registered for a channel receives its messages.
        if (!messenger.isIncomingChannelRegistered(p, channel)) {
            messenger.registerIncomingPluginChannel(p, channel, listener);
        }
    }

    static {
        // Each index is a rotate right built from shifts whose counts Java masks to five bits;
        // here 8 >>> 163 shifts by 3 giving 1, and 8 << -163 shifts by 29, which moves the bit out
        // past bit 31 and gives 0, so msgIndexB is 1.
        msgIndexB = 8 >>> 163 | 8 << ~163 + 1;
        msgIndexC = Integer.reverse(-1);
        keyTwo = Long.reverse(2550918386213929620L);
        // Same pattern: 128 >>> 6 is 2 and 128 << 26 overflows to 0, so msgIndexD is 2.
        msgIndexD = 128 >>> 6 | 128 << -6;
        msgIndexE = Integer.reverse(-1);
        keyOne = Long.reverse(2550918386213929620L);
        // 192 >>> 6 is 3 and 192 << 26 overflows to 0, so msgIndexF is 3.
        msgIndexF = 192 >>> 198 | 192 << -198;
        keyThree = Long.reverse(2550918386213929620L);
        keyHigh = Long.reverse(-2637228384516881772L);
        keyLow = Long.reverse(-576460752303423488L);
        // Reversing the bits of 0 leaves 0, so handleEvent's null-listener message is index 0.
        msgIndexA = Integer.reverse(0);
        // 536870912 is 2 to the power 29, and reversing the bits moves that single bit to position
        // 2, so both array sizes are 4, matching the four message indices 0 to 3.
        cacheSize6 = Integer.reverse(536870912);
        encodedSize3 = Integer.reverse(536870912);
        decryptedStrings = new String[cacheSize6];
        encodedStrings10 = new String[encodedSize3];
        // Must run after both arrays are allocated, because it writes into encodedStrings10.
        initStrings();
    }
/**
 * Fills the four slots of encodedStrings10 by running helper decoders on packed strings; any
 * failure, checked or not, escapes from the static initializer through rethrow.
 */
private static void initStrings() {
    try {
        keySeed = 2973170303744960219L;
        long key = keySeed ^ 0x5c2d72aa24d1379L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (21 + 47), (byte) (23 + 46),
                (byte) (72 + 11), (byte) (19 + 28), (byte) (17 + 50), (byte) (10 + 56), (byte) (57 + 10),
                (byte) (8 + 39), (byte) (39 + 41), (byte) (42 + 33), (byte) (43 + 24), (byte) (16 + 67),
                (byte) (28 + 25), (byte) (25 + 55), (byte) (8 + 89), 100, (byte) (83 + 17), (byte) (103 + 2), 110,
                (byte) (13 + 90)}, StandardCharsets.UTF_8));
        SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{
68, (byte) (64 + 5), 83
        }, StandardCharsets.UTF_8));
        // Splits the long key into eight bytes, most significant first; for a key of
        // 0x0102030405060708, step 1 shifts left by 8 and then right by 56, giving 0x02.
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte)(key >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((key << (i * 8)) >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        // Only case 0 is reached; the other cases are never selected.
        for (int i = 0; i < 1; i++) {
            switch (i) {
                case 0:
                    // The slot order must match the indices computed in the static initializer,
                    // because a looks up ciphertext by position.
                    encodedStrings10[0] = EncodedTextO.decode("\u0573\u058d\u059e\u05aa\u05b0\u0585\u05b9\u05ab\u0591\u057c\u05ae\u05bc\u05c0\u0588\u0591\u0591\u057b\u05c0\u05a2\u05c4\u05c6\u05a6\u0582\u05a7\u059c\u05b5\u0586\u05ab\u05af\u05c8\u05bf\u05c4\u05d3\u058d\u05ac\u0592\u05d2\u0598\u05aa\u05b3\u05c3\u0595\u05bd\u05a2", (byte) 126, 69);
                    encodedStrings10[1] = ReasonMessages.decode("\u01f1\u01cc\u01f4\u01c8\u01ea\u01b1\u01c8\u01ca\u01fd\u01ee\u01e6\u01d7\u01f4\u01ed\u01d7\u01e1\u01df\u01d8\u01d3\u01d6\u01c3\u01de\u01c0\u01de\u01ca\u01e6\u01c0\u01c8\u01cc\u01e3\u0211\u0205", (byte) 126, 66);
                    encodedStrings10[2] = CaptionText.decode("\u0571\u0586\u05ac\u0586\u0587\u0577\u056f\u058b\u0588\u058b\u0587\u05bc\u058e\u05ac\u05bd\u0574\u05ab\u0596\u059f\u05c6\u05c8\u057a\u05b4\u059e\u0593\u058c\u05a1\u0588\u05af\u05a3\u05a6\u05be\u05c1\u05a9\u058d\u05b5\u05aa\u05a8\u05cf\u058c\u05a3\u058e\u05b1\u05a2", (byte) 126, 70);
                    encodedStrings10[3] = EncodedTextH.decode("\u0566\u057b\u05a1\u057b\u057c\u056c\u0564\u0580\u057d\u0580\u057c\u05b1\u0583\u05a1\u05b2\u0569\u05a0\u058b\u0594\u05bb\u05bd\u056f\u05a9\u0593\u0588\u0581\u0596\u057d\u05a4\u0598\u059b\u05b3\u05b6\u059e\u0582\u05aa\u059f\u059d\u05c4\u0581\u0598\u0583\u05a6\u0597", (byte) 126, 68);
                    break;
                case 1:
                    encodedStrings10[0] = MaskedText.decode("\u01b4\u01ce\u01df\u01eb\u01f1\u01c6\u01fa\u01ec\u01d2\u01bd\u01ef\u01fd\u0201\u01c9\u01d2\u01d2\u01bc\u0201\u01e3\u0205\u0207\u01e7\u01c3\u01e8\u01dd\u01f6\u01c7\u01ec\u01f0\u0209\u0200\u0205\u01ee\u0211\u01cd\u0208\u0209\u0218\u01d1\u0213\u020e\u01e5\u01f6\u01e3", (byte) 126, 65);
                    encodedStrings10[1] = ScrambledText.decode("\u05a5\u0580\u05a8\u057c\u059e\u0565\u057c\u057e\u05b1\u05a2\u059a\u058b\u05a8\u05a1\u058b\u0595\u0593\u058c\u0587\u058a\u0577\u0585\u057a\u05a7\u05c1\u05bf\u05b8\u0580\u05b1\u058d\u05a2\u05b6", (byte) 126, 67);
                    encodedStrings10[2] = ShiftedText.decode("\u01b2\u01c7\u01ed\u01c7\u01c8\u01b8\u01b0\u01cc\u01c9\u01cc\u01c8\u01fd\u01cf\u01ed\u01fe\u01b5\u01ec\u01d7\u01e0\u0207\u0209\u01bb\u01f5\u01df\u01d4\u01cd\u01e2\u01c9\u01f0\u01e4\u01e7\u01ff\u0204\u01ee\u0211\u01ce\u0208\u01d6\u0215\u0219\u01e9\u01d9\u020c\u01e3", (byte) 126, 65);
                    encodedStrings10[3] = ObscuredText.decode("\u0566\u057b\u05a1\u057b\u057c\u056c\u0564\u0580\u057d\u0580\u057c\u05b1\u0583\u05a1\u05b2\u0569\u05a0\u058b\u0594\u05bb\u05bd\u056f\u05a9\u0593\u0588\u0581\u0596\u057d\u05a4\u0598\u059b\u05b3\u059e\u05c6\u0593\u05a3\u05b9\u05a8\u05af\u05a4\u058e\u05bd\u0589\u0597", (byte) 126, 67);
                    break;
                case 2:
                    encodedStrings10[0] = ObscuredText.unmask("\u05a2\u0586\u05b6\u058d\u0570\u05b2\u05b5\u05a5\u05a4\u05a7\u05b7\u0582", (byte) 126, 69);
                    break;
                case 4:
                    encodedStrings10[0] = EncodedTextH.decode("\u0583\u0572\u0597\u056b\u0584\u0567\u056a\u05b0\u05a0\u05b0\u056d\u056e\u0584\u05ab\u0590\u0583\u0584\u0570\u058b\u0589\u059c\u0595\u0582\u0583", (byte) 126, 68);
                    break;
                default:
                    break;
            }
        }
    } catch (Throwable t) {
        // The return type lets this be written as a throw statement, so the compiler sees the
        // method always ends abruptly.
        throw rethrow(t);
    }
}

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so the original throwable, checked or not,
        // propagates unchanged without being wrapped.
        throw (T) thrown;
    }

    /**
     * Returns the plaintext for one message index; the first call per index builds a cipher,
     * decrypts and caches the result, and later calls return the cached string, which means a
     * different seed on a later call has no effect.
     */
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed given by the caller is XORed with two constants, so every call site passes a
        // seed prepared for this exact derivation.
        long key = seed ^ 0x1fL ^ 0x5c2d72aa24d1379L;
        // An index outside 0 to 3 throws ArrayIndexOutOfBoundsException here because the cache has
        // four slots.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (36 + 32), (byte) (43 + 26),
                        (byte) (19 + 64), (byte) (46 + 1), (byte) (44 + 23), (byte) (41 + 25), (byte) (38 + 29),
                        (byte) (6 + 41), 80, (byte) (56 + 19), (byte) (50 + 17), (byte) (74 + 9), (byte) (38 + 15),
                        (byte) (47 + 33), (byte) (40 + 57), (byte) (11 + 89), (byte) (28 + 72), (byte) (91 + 14),
                        (byte) (53 + 57), (byte) (20 + 83)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{
68, (byte) (22 + 47), (byte) (77 + 6)
                }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Lookup failures of the algorithm names are turned into an unchecked exception
                // with a decoded message, while key and decryption failures below propagate as the
                // declared checked exceptions.
                throw new RuntimeException(DetailText.decode("\u0565\u0572\u0571\u0534\u0574\u0570\u056b\u0574\u057f\u056e\u053b\u056e\u057c\u0583\u0579\u0573\u0581\u0587\u0543\u08d6\u08c7\u08c8\u08c0\u08d7\u08e0\u08d1\u08d6\u08db\u08de\u08e7\u08df\u08ca", (byte) 111, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)((key << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded first, then decrypted, then read as UTF-8 to form
            // the cached string.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings10[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap that links a call site to the static string lookup method a.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found handle is adapted with asType to the type the caller requested, so
            // makeCallSite's later type check against that request succeeds.
            return new MutableCallSite(lookup.findStatic(AntiBotConfig2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ReasonMessages.unmask("\u0458\u047a\u047c\u045c\u0480\u049f\u0497\u04ad\u0499\u0468\u04a6\u049c\u04aa\u04a4\u046d\u0492\u04b4\u04b3\u04ab\u04b1\u04ab\u0480",
                    (byte) 41, 67), AntiBotConfig2.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The requested name and type appear only in this failure message; they do not affect
            // which method is linked.
            throw new RuntimeException(ErrorText.decode("\u0134\u0141\u0140\u0103\u0143\u013f\u013a\u0143\u014e\u013d\u010a\u013d\u014b\u0152\u0148\u0142\u0150\u0156\u0112\u04a5\u0496\u0497\u048f\u04a6\u04af\u04a0\u04a5\u04aa\u04ad\u04b6\u04ae\u0499\u012b",
                    (byte) 41, 66) + name + SeparatorText.decode("\u051f", (byte) 41, 69) + type.toString(),
                    e);
        }
    }

    /**
     * Resolves call-site cell 0 once, caching either the linked site or the LinkageError, then
     * calls its target with the given index and key.
     */
    private static String decryptCallSite0(int index, long key) {
        CallSiteCache cs = CallSiteCache.cells.get(0);
        if (cs == null) {
            try {
                // The call goes through bootstrapHandle, which links cell 1 first, so cell 0 can
                // only be filled once the bootstrap handle exists.
                cs = CallSiteCache.store(0, CallSiteCache.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3E80", decryptType()), null);
            } catch (LinkageError le) {
                // Storing the error makes every later call rethrow the same LinkageError from get
                // instead of trying to link again.
                cs = CallSiteCache.store(0, null, le);
            }
        }
        try {
            // invokeExact needs the static types to match (int, long) returning String exactly,
            // which the String cast and the primitive arguments provide.
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            // Lets checked exceptions from a, such as BadPaddingException, escape a method that
            // declares none.
            throw CallSiteCache.sneakyThrow(t);
        }
    }

    /**
     * Looks up the static method c once and keeps it in cell 1; a lookup failure is converted to a
     * LinkageError and cached the same way as a failed call site.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cs = CallSiteCache.cells.get(1);
        if (cs == null) {
            try {
                MethodHandle h = MethodHandles.lookup().findStatic(AntiBotConfig2.class, "c", bootstrapType());
                cs = CallSiteCache.store(1, h, null);
            } catch (ReflectiveOperationException e) {
                cs = CallSiteCache.store(1, null, CallSiteCache.toLinkageError(e));
            } catch (LinkageError le) {
                cs = CallSiteCache.store(1, null, le);
            }
        }
        return (MethodHandle) cs.get();
    }

    /**
     * Matches c's signature exactly, since findStatic needs the precise type of the bootstrap
     * method.
     */
    private static MethodType bootstrapType() {
        Class<?>[] p = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, p);
    }

    /**
     * The type handed to the bootstrap, which c adapts a's handle to and makeCallSite checks the
     * result against.
     */
    private static MethodType decryptType() {
        Class<?>[] p = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, p);
    }

    /**
     * Holds either a value or a LinkageError for one lazily initialised slot; exactly one of the
     * two is set by every store call in this class.
     */
    private static final class CallSiteCache {
        final Object value;
        final LinkageError error;
        /**
         * Five slots: 0, 2, 3 and 4 hold the call sites for the four decrypt helpers and 1 holds
         * the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);

        CallSiteCache(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static CallSiteCache store(int i, Object v, LinkageError e) {
            // compareAndSet lets only the first writer install an entry, and reading the cell back
            // means threads that raced still share that one entry.
            cells.compareAndSet(i, null, new CallSiteCache(v, e));
            return cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals the requested type in args[2]; Errors pass through unchanged and anything
         * else is wrapped in BootstrapMethodError.
         */
        static Object makeCallSite(MethodHandle h, Object... args) {
            Object cs;
            try {
                cs = h.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) cs).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return cs;
        }

        static Object makeConstant(MethodHandle h, Object... args) {
            try {
                if (h.type().parameterCount() < 2 || h.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(h.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError subtype, falling back to
         * IncompatibleClassChangeError for kinds not tested here.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is, without wrapping.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                le = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(e.getMessage());
            }
            // The cause is set to the underlying cause when one exists, otherwise to the
            // reflective exception itself.
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T{
            throw (T) t;
        }
    }

    /**
     * Same pattern as decryptCallSite0 but using cell 2; it serves message index 1.
     */
    private static String decryptCallSite1(int index, long key) {
        CallSiteCache cs = CallSiteCache.cells.get(2);
        if (cs == null) {
            try {
                cs = CallSiteCache.store(2, CallSiteCache.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3E83", decryptType()), null);
            } catch (LinkageError le) {
                cs = CallSiteCache.store(2, null, le);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.sneakyThrow(t);
        }
    }

    /**
     * Same pattern using cell 3; it serves message index 2.
     */
    private static String decryptCallSite2(int index, long key) {
        CallSiteCache cs = CallSiteCache.cells.get(3);
        if (cs == null) {
            try {
                cs = CallSiteCache.store(3, CallSiteCache.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3E86", decryptType()), null);
            } catch (LinkageError le) {
                cs = CallSiteCache.store(3, null, le);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.sneakyThrow(t);
        }
    }

    /**
     * Same pattern using cell 4; it serves message index 3 and passes the same name as cell 0,
     * which only changes the text of a linking error.
     */
    private static String decryptCallSite3(int index, long key) {
        CallSiteCache cs = CallSiteCache.cells.get(4);
        if (cs == null) {
            try {
                cs = CallSiteCache.store(4, CallSiteCache.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3E80", decryptType()), null);
            } catch (LinkageError le) {
                cs = CallSiteCache.store(4, null, le);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.sneakyThrow(t);
        }
    }
}
