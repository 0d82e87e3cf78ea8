/*
 * Netty inbound handler that, when its channel becomes active, inserts a named handler right after
 * the handler registered under its owner's name and then removes itself, so it acts once per
 * channel. The inserted name is not a literal: decryptLinked lazily links a MutableCallSite
 * through the bootstrap method c and invokes its target, which decrypts a Base64 entry of
 * encryptedStrings with a key derived from its long argument and caches the plaintext in
 * decryptedStrings. The static initializer runs init first, so the ciphertext entry exists before
 * any lookup. The linked call site and the bootstrap handle are each cached in one slot of
 * CallSiteLinkage.cells.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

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

class LoginPipelineHandler extends ChannelInboundHandlerAdapter {

    /**
     * Supplies handlerName, the pipeline position after which the new handler is inserted.
     */
    final ChannelKind owner;

    /**
     * Set only by init, where it is combined with a constant to form that method's key.
     */
    private static long keySeed;
    private static long stringKey = Long.reverse(3953249771122134893L);
    /**
     * Integer.reverse moves the sign bit to bit 0, so this is 1 and the cache has a single slot.
     */
    private static int decryptedCount = Integer.reverse(-2147483648);
    /**
     * Int shift distances are taken modulo 32: 4096 >>> 12 is 1 and 4096 << 20 overflows to 0, so
     * this is 1, matching decryptedCount.
     */
    private static int encryptedCount = 4096 >>> 140 | 4096 << ~140 + 1;
    private static String[] decryptedStrings = new String[decryptedCount];
    private static String[] encryptedStrings = new String[encryptedCount];
    /**
     * Both shifts of 0 give 0, so the handler name comes from entry 0.
     */
    private static int stringIndex = 0 >>> 216 | 0 << -216;

    // Bootstrap for the dynamic call site; links to the string decryption method "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class from a name and descriptor built at runtime,
            // adapts it to the requested type with asType and wraps it in a mutable call site;
            // CallSiteLinkage.site then checks the target type equals the requested one.
            return new MutableCallSite(lookup.findStatic(LoginPipelineHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.decode("\u00d7\u00f9\u00fb\u00db\u00ff\u011e\u0116\u012c\u0118\u00e7\u0125\u011b\u0129\u0123\u00ec\u0111\u0133\u0132\u012a\u0130\u012a\u00ff", (byte) 24, 65), LoginPipelineHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException carrying the requested
            // name and type.
            throw new RuntimeException(StringDecoderE2.decode("\u0112\u011f\u011e\u00e1\u0121\u011d\u0118\u0121\u012c\u011b\u00e8\u011b\u0129\u0130\u0126\u0120\u012e\u0134\u00f0\u0474\u0477\u0478\u0468\u0486\u047d\u047b\u0482\u047e\u048c\u0106", (byte) 24, 66) + name + StringDecoder11.decode("\u00e9", (byte) 24, 65) + type.toString(), e);
        }
    }

    static {
        // Must run before channelActive can call decryptLinked, because decryption reads
        // encryptedStrings.
        init();
    }

    LoginPipelineHandler(ChannelKind owner) {
        this.owner = owner;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // The new handler goes immediately after the owner's handler; its name is entry
        // stringIndex decrypted with stringKey.
        ctx.pipeline().addAfter(owner.handlerName, decryptLinked(stringIndex, stringKey), HandlerNames.INSTANCE);
        // Removing this handler afterwards keeps the insertion to once per channel.
        ctx.pipeline().remove(this);
    }

    private static String a(int index, long id) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The working key is the id mixed with two constants; the same 64-bit constant is used in
        // init.
        long key = id ^ 0x73L ^ 0x5b02ec51c617a154L;
        // Decryption happens only on first use of an index; later calls return the cached
        // plaintext.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (32 + 36), (byte) (54 + 15), (byte) (71 + 12), (byte) (34 + 13), (byte) (47 + 20), (byte) (47 + 19), (byte) (7 + 60), 47, (byte) (42 + 38), (byte) (66 + 9), (byte) (66 + 1), (byte) (15 + 68), 53, (byte) (42 + 38), (byte) (95 + 2), (byte) (48 + 52), (byte) (55 + 45), (byte) (96 + 9), (byte) (88 + 22), (byte) (68 + 35)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (40 + 28), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key-factory algorithm is wrapped in a RuntimeException.
                throw new RuntimeException(MessageDecoder6.decode("\u04db\u04e8\u04e7\u04aa\u04ea\u04e6\u04e1\u04ea\u04f5\u04e4\u04b1\u04e4\u04f2\u04f9\u04ef\u04e9\u04f7\u04fd\u04b9\u083d\u0840\u0841\u0831\u084f\u0846\u0844\u084b\u0847\u0855", (byte) 65, 68));
            }

            byte[] keyBytes = new byte[8];
            // Key bytes are the long in big-endian order: byte 0 is its top 8 bits.
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                // Shifting left by i*8 and then unsigned right by 56 isolates byte i; for i = 7
                // that is the lowest 8 bits.
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, with an IV of eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64 and the decrypted bytes are read as UTF-8; a wrong key or
            // corrupted entry makes doFinal throw one of the declared padding or block-size
            // exceptions.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static void init() {
        try {
            // Builds the key and a decrypting cipher the same way the per-string method does.
            keySeed = -5264562566368904417L;
            long key = keySeed ^ 0x5b02ec51c617a154L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (15 + 53), (byte) (61 + 8), (byte) (40 + 43), 47, (byte) (7 + 60), (byte) (4 + 62), (byte) (11 + 56), (byte) (26 + 21), (byte) (15 + 65), (byte) (42 + 33), (byte) (56 + 11), (byte) (68 + 15), (byte) (23 + 30), 80, (byte) (75 + 22), (byte) (23 + 77), (byte) (33 + 67), (byte) (55 + 50), (byte) (20 + 90), (byte) (41 + 62)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (31 + 37), 69, (byte) (58 + 25)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // With count 1 the loop runs once, for i = 0.
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        // Entry 0 is the Base64 ciphertext that the per-string decryption later
                        // reads.
                        encryptedStrings[0] = TextCipher.decode("\u0561\u0565\u0578\u0567\u0569\u0562\u0561\u0577\u0567\u0567\u0559\u0566\u0559\u0591\u056d\u0588\u0572\u0583\u0586\u0569\u0577\u0561\u055e\u055f", (byte) 79, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageDecoder6.decrypt("\u0173\u0177\u018a\u0179\u017b\u0174\u0173\u0189\u0179\u0179\u016a\u016e\u018b\u016f\u0199\u017f\u0176\u0187\u0182\u015f\u0172\u01aa\u019e\u0164\u018e\u017d\u016b\u0181\u0193\u0181\u01ac\u018c", (byte) 79, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringCipherF.decode("\u053d\u0558\u057e\u055d\u055d\u057e\u0568\u0549\u0583\u057e\u0548\u058d\u056e\u0588\u0586\u056c\u058a\u0551\u0589\u0565\u0557\u0587\u055e\u055f", (byte) 79, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = DecoderFive.decode("\u0564\u0560\u0583\u054f\u055b\u0575\u058b\u0561\u057e\u0548\u0578\u055f\u055a\u055d\u0566\u055c\u0551\u058d\u0589\u0585\u0587\u0571\u055e\u055f", (byte) 79, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged; a non-Error failure surfaces as
            // ExceptionInInitializerError when the class loads.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is erased, so a checked Throwable escapes undeclared; the RuntimeException
     * return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptLinked(int i, long id) {
        // Slot 0 caches the linked call site, or the error raised while linking it.
        CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
            	// Calls the bootstrap with a lookup, a name and the (int, long) to String type;
            	// keep stores only into an empty slot, so concurrent callers end up with one call
            	// site.
            	linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
            	// The linkage error is cached too, so every later call rethrows it instead of
            	// relinking.
            	linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs exactly the (int, long) to String signature that siteType produced
            // at link time.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, id);
        } catch (Throwable thrown) {
            // Whatever the target throws, including checked decryption exceptions, is rethrown
            // unchanged.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
    	// Slot 1 caches the method handle for the bootstrap method c.
    	CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
            	linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LoginPipelineHandler.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are converted to the matching LinkageError before being
                // cached.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
            	linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name and type returning Object, the parameter list c declares.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds either a linked value or the error from linking it; the two static caches live in
     * cells.
     */
    private static final class CallSiteLinkage {
    	static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LoginPipelineHandler.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets the first stored entry win; the slot is reread, so a
            // losing thread gets the winner's entry.
            cells.compareAndSet(cell, (LoginPipelineHandler.CallSiteLinkage) null, new LoginPipelineHandler.CallSiteLinkage(value, error));
            return (LoginPipelineHandler.CallSiteLinkage) cells.get(cell);
        }

        Object get() {
            // An error stored at link time is thrown on every access.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // arguments[2] is the requested MethodType: the result must be a CallSite whose
                // target has exactly that type.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                // Errors pass through as they are; any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts only bootstraps taking at least two parameters with a Lookup first; the
                // result is passed through an identity handle of the type in arguments[2], which
                // converts it to that type.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                // IncompatibleClassChangeError is the default, replaced below by the error
                // matching the exception type; its cause becomes the original cause, or the
                // exception itself when there is none.
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError) error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same erasure trick as rethrow, letting checked throwables from the call site escape
            // undeclared.
            throw (T) thrown;
        }
    }
}
