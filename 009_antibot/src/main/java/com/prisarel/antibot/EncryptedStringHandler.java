/*
 * A Netty inbound handler that unwraps ReferenceCountedBuffer messages to their inner buffer
 * before passing them on. Loading the class also decrypts one stored string into label, through a
 * call site the class links by hand. The static block fills encryptedStrings through loadStrings,
 * then calls decryptSite. decryptSite links its call site through bootstrapHandle and c, then
 * invokes a, which derives a DES key from its long argument, decrypts the Base64 text and caches
 * the result. CallSiteLinkage keeps each linked handle, call site or linkage failure, so linking
 * happens once and a failure is rethrown on every later call.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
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

/**
 * Marked sharable because the handler keeps no per-channel state, so the single INSTANCE can sit
 * in many pipelines at once.
 */
@ChannelHandler.Sharable
public class EncryptedStringHandler
extends ChannelInboundHandlerAdapter {
    public static final EncryptedStringHandler INSTANCE;
    /**
     * Integer.reverse(Integer.MIN_VALUE) is 1, so this cache has one slot, indexed like
     * encryptedStrings; a slot stays null until a decrypts it.
     */
    private static final String[] decryptedStrings = new String[Integer.reverse(Integer.MIN_VALUE)];
    private static final String[] encryptedStrings;
    /**
     * Passed to decryptSite as keyPart; a combines it with two more constants to form the DES key
     * seed.
     */
    private static final long cipherKey;
    /**
     * Set once during class initialization from the decrypted string at index 0.
     */
    public static final String label;
    /**
     * Written by loadStrings; a does not read it.
     */
    private static long keySeed;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Wrapped messages are passed on as their inner buffer
        if (msg instanceof ReferenceCountedBuffer) {
            ReferenceCountedBuffer holder = (ReferenceCountedBuffer)msg;
            msg = holder.buffer;
        }
        // Forwards either the original message or the unwrapped buffer to the next inbound
        // handler.
        super.channelRead(ctx, msg);
    }

    /**
     * Runs from the static block, after encryptedStrings is allocated and before decryptSite reads
     * slot 0. Any exception is rethrown unchanged and so fails class initialization.
     */
    private static void loadStrings() {
        try {
            keySeed = 7413795713322640610L;
            long seed = keySeed ^ 0x88d6f4203b2920a8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (17 + 52), (byte) (64 + 19),
                    (byte) (31 + 16), (byte) (7 + 60), (byte) (54 + 12), (byte) (39 + 28), (byte) (45 + 2), 80,
                    (byte) (23 + 52), (byte) (40 + 27), (byte) (57 + 26), (byte) (35 + 18), (byte) (30 + 50),
                    (byte) (11 + 86), (byte) (92 + 8), (byte) (5 + 95), (byte) (66 + 39), (byte) (3 + 107),
                    (byte) (65 + 38)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (63 + 20)},
                    StandardCharsets.UTF_8));
            // 8-byte key taken from the seed, most significant byte first
            byte[] key = new byte[8];
            // Byte i is isolated by shifting it to the top and back down: for seed
            // 0x0102030405060708, i = 1 gives (seed << 8) >>> 56 = 0x02, so the key becomes {1, 2,
            // 3, 4, 5, 6, 7, 8}.
            key[0] = (byte)(seed >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte)(seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        // Fills the only slot of encryptedStrings with the Base64 ciphertext that
                        // a later decrypts.
                        encryptedStrings[0] = PrimaryStrings.decode("\u012b\u0123\u0127\u0138\u0167\u0141\u016b\u0149\u0164\u0164\u0152\u0158\u0148\u0176\u0154\u0149\u017b\u017e\u017c\u0174\u0160\u016f\u0146\u0147",
                                (byte) 58, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = AlternateStrings.decode("\u012b\u0123\u0127\u0138\u0167\u0141\u016b\u0149\u0164\u0164\u0154\u016c\u0149\u014e\u015a\u017a\u016b\u0175\u017e\u0168\u014e\u0176\u0183\u015b\u015d\u0141\u015e\u0177\u0186\u0159\u0189\u0142",
                                (byte) 58, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = ExtendedStrings.decode("\u0494\u04d0\u04b8\u04b5\u04b6\u04ce\u04bb\u04d9\u049b\u04e5\u04af\u04bb\u04bc\u04df\u04df\u04de\u04c0\u04e2\u04a6\u04e6\u04c5\u04df\u04b6\u04b7",
                                (byte) 58, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = SpareStrings.decode("\u016d\u014e\u016c\u016d\u0147\u0123\u0130\u012a\u015e\u0135\u0146\u016a\u0140\u0173\u0171\u014b\u013c\u0178\u0159\u015c\u015e\u0149\u0146\u0147",
                                (byte) 58, 65);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable x) {
            // Lets a checked exception escape a method that declares none, without wrapping it.
            throw EncryptedStringHandler.rethrow(x);
        }
    }

    // Looked up by name from the bootstrap method; the name must stay "a"
    private static String a(int index, long keyPart) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key seed is the caller's keyPart XORed with 0x33 and with the constant also used in
        // loadStrings.
        long seed = keyPart ^ 0x33L ^ 0x88d6f4203b2920a8L;
        // Decryption runs only on the first request for an index; later calls return the cached
        // text.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (23 + 45), (byte) (28 + 41),
                        (byte) (35 + 48), (byte) (3 + 44), (byte) (24 + 43), (byte) (25 + 41), (byte) (36 + 31),
                        (byte) (15 + 32), (byte) (47 + 33), (byte) (18 + 57), (byte) (35 + 32), (byte) (79 + 4),
                        (byte) (21 + 32), (byte) (17 + 63), (byte) (38 + 59), (byte) (32 + 68), 100, (byte) (76 + 29),
                        110, (byte) (90 + 13)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (2 + 81)},
                        StandardCharsets.UTF_8));
            }
            catch (Exception x) {
                // A failure to obtain the cipher or key factory is reported as a RuntimeException,
                // and the original exception is dropped.
                throw new RuntimeException(CipherErrorStrings.decode("\u018c\u0199\u0198\u015b\u019b\u0197\u0192\u019b\u01a6\u0195\u0162\u0195\u01a3\u01aa\u01a0\u019a\u01a8\u01ae\u016a\u04dc\u04e0\u04e1\u04f2\u04fa\u04ea\u04fd\u04f8",
                        (byte) 85, 66));
            }
            byte[] key = new byte[8];
            key[0] = (byte)(seed >>> 56);
            int i = 1;
            while (i < key.length) {
                // Same byte extraction as in loadStrings: byte i of the seed, counted from the
                // most significant end.
                key[i] = (byte)(seed << 8 * i >>> 56);
                ++i;
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and the plaintext bytes are read as
            // UTF-8 before caching.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Looked up by name from bootstrapHandle; the name must stay "c"
    private static Object c(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            return new MutableCallSite(caller.findStatic(EncryptedStringHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("\u0542\u0564\u0566\u0546\u056a\u0589\u0581\u0597\u0583\u0552\u0590\u0586\u0594\u058e\u0557\u057c\u059e\u059d\u0595\u059b\u0595\u056a",
                    (byte) 94, 70), EncryptedStringHandler.class.getClassLoader())).asType(invokedType));
        }
        catch (Exception x) {
            // invokedName and invokedType are used only to build this error message.
            throw new RuntimeException(BootstrapErrorStrings.decode("\u019e\u01ab\u01aa\u016d\u01ad\u01a9\u01a4\u01ad\u01b8\u01a7\u0174\u01a7\u01b5\u01bc\u01b2\u01ac\u01ba\u01c0\u017c\u04ee\u04f2\u04f3\u0504\u050c\u04fc\u050f\u050a\u0190",
                    (byte) 94, 66) + invokedName + SeparatorStrings.decode("\u0175", (byte) 94, 66) + invokedType.toString(), x);
        }
    }

    /**
     * Because the return type is RuntimeException, callers can write throw rethrow(x) and satisfy
     * the compiler, though the method itself always throws x.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T)x;
    }

    /**
     * Stands in for an invokedynamic instruction. Slot 0 of CallSiteLinkage.cells holds the linked
     * call site, or the LinkageError from the first attempt. The call site's target is then
     * invoked with the caller's arguments.
     */
    private static String decryptSite(int index, long keyPart) {
        MethodHandle site$bootstrap;
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle handle = EncryptedStringHandler.bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // The name string passed to the bootstrap method only appears in c's error
                // message. decryptType gives the type that site() checks the target against.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(handle, lookup, "\u3e80", EncryptedStringHandler.decryptType()), null);
            }
            catch (LinkageError error) {
                // Caching the error means each later call rethrows the same LinkageError instead
                // of linking again.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            site$bootstrap = ((CallSite)linkage.get()).getTarget();
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
        try {
            // invokeExact needs the static types to match exactly, so an int and a long go in and
            // the result is cast to String, matching decryptType.
            return (String)site$bootstrap.invokeExact(index, keyPart);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to c. A reflective failure is converted by failure into the
     * matching LinkageError and cached like any other.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(EncryptedStringHandler.class, "c", EncryptedStringHandler.bootstrapType());
                linkage = CallSiteLinkage.keep(1, handle, null);
            }
            catch (ReflectiveOperationException exception) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Builds (Lookup, String, MethodType) returning Object, matching c's parameters so findStatic
     * succeeds.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class[3];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Builds (int, long) returning String, matching a's parameters.
     */
    private static MethodType decryptType() {
        Class<?>[] parameterTypes = new Class[2];
        parameterTypes[0] = Integer.TYPE;
        parameterTypes[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameterTypes);
    }

    static {
        // Allocated here, before loadStrings writes slot 0. Integer.reverse(Integer.MIN_VALUE) is
        // 1.
        encryptedStrings = new String[Integer.reverse(Integer.MIN_VALUE)];
        cipherKey = Long.reverse(-8419735020236126362L);
        EncryptedStringHandler.loadStrings();
        // Integer.reverse(0) is 0, so label is the decrypted text at index 0. cipherKey must
        // already be set, which the order of this block ensures.
        label = EncryptedStringHandler.decryptSite(Integer.reverse(0), cipherKey);
        INSTANCE = new EncryptedStringHandler();
    }

    /**
     * Holds either a linked value or the LinkageError from linking it. One instance lives per slot
     * of cells.
     */
    private static final class CallSiteLinkage {
        /**
         * Slot 0 holds the call site for decryptSite and slot 1 the handle to c.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot. When two threads race, both get back
         * whichever entry was stored first.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * A cached failure is rethrown on every call, so a slot never returns a value after a
         * failed link.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] is the expected MethodType. The bootstrap result must be a CallSite whose target
         * has exactly that type. An Error passes through unchanged, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle mh, Object ... args) {
            try {
                Object value = mh.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle mh, Object ... args) {
            try {
                if (mh.type().parameterCount() >= 2) {
                    if (mh.type().parameterType(0) == MethodHandles.Lookup.class) {
                        return MethodHandles.identity((Class)args[2]).invoke(mh.invokeWithArguments(args));
                    }
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError of the same kind; other kinds become
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as is.
         * Otherwise the new error's cause is the original cause, or the exception itself when it
         * has none.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used for failures from linking or invoking
         * the call site.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
