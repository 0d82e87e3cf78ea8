/*
 * Holds a codec and an optional text, and builds its toString from three constant strings that are
 * stored encrypted and decrypted on first use. The static initializer fills a table of Base64
 * ciphertexts. Each linkString method lazily links a call site through a shared bootstrap handle,
 * caches it in an atomic slot table and invokes its target with a string index and a key. The
 * target decrypts the indexed entry with a DES key built from that long and keeps the plaintext in
 * decodedStrings, so later calls reuse it. Linkage failures are cached per slot and rethrown on
 * later calls.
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedTextHolder {

    /**
     * Evaluates to 0, since zero shifted either way stays zero; intMask evaluates to -1 (all bits
     * set), so intSeed1 & intMask in toString passes index 0.
     */
    static int intSeed1 = (0 >>> 74|0<<-74)&~0;
    static int intMask = (~0>>>196|~0<<-196)&~0;
    static long longSeed1 = Long.reverse(1359422614694324098L);
    /**
     * Evaluates to 1: 0x8000 >>> 15 is 1, while ~15+1 is -15, which Java masks to a left shift of
     * 17 that pushes the only set bit past bit 31 and leaves 0.
     */
    static int intSeed2 = (0x8000>>>15|0x8000<<~15+1);

    static long longSeed2 = Long.reverse(1359422614694324098L);
    /**
     * Reversing 0x40000000 moves bit 30 to bit 1, giving 2, the index of the last string in
     * toString.
     */
    static int intSeed3 = Integer.reverse(0x40000000);

    static long longSeed3 = Long.reverse(1359422614694324098L);

    /**
     * Reversing 0xC0000000 moves bits 31 and 30 to bits 0 and 1, giving 3, so both tables hold
     * indices 0 to 2, the three indices toString uses.
     */
    static int decodedCount = Integer.reverse(0xC0000000);
    static int encodedCount = Integer.reverse(0xC0000000);
    static String[] decodedStrings = new String[decodedCount];
    static String[] encodedStrings = new String[encodedCount];

    static long cipherKey;

    final PacketCodec2 codec;
    @Nullable
    final String text;

    static {
        initStrings();
    }

    @Nullable
    public String getText() {
        return text;
    }

    public EncryptedTextHolder(PacketCodec2 codec, @Nullable String text) {
        this.codec = codec;
        this.text = text;
    }

    public PacketCodec2 getCodec() {
        return codec;
    }

    @Override
    public String toString() {
        // Each linkString call resolves to the decryption method with its own index (0, 1, 2) and
        // a long key; a null text is rendered as the word null by string concatenation.
        return linkString0(intSeed1 & intMask, longSeed1) + getCodec() + linkString1(intSeed2, longSeed2) + getText() + linkString2(intSeed3, longSeed3);
    }

    // Fills the table of encrypted strings.
    static void initStrings() {
        try {
            cipherKey = 4748832529015225096L;
            // The key is the stored long XOR a fixed mask; a derives its key from the caller's
            // long with the same mask plus 0x40.
            long key = cipherKey ^ 0xd7c230bea12d8400L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyAsBytes = new byte[8];
            // Splits the key into eight big-endian bytes, byte i being (key << 8i) >>> 56, so
            // 0x0102030405060708L becomes {1, 2, 3, 4, 5, 6, 7, 8}.
            keyAsBytes[0] = (byte) (key >>> 56);
            int i = 1;
            while (i < 8) {
                keyAsBytes[i] = (byte) (key << i * 8 >>> 56);
                ++i;
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyAsBytes);
            SecretKey secretKey = factory.generateSecret(desKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, iv);
            int n = 1;
            for (int index = 0; index < n; index++) {
                switch (index) {
                    // Fills the three slots the table was sized for; a later treats each entry as
                    // Base64 ciphertext.
                    case 0: {
                        encodedStrings[0] = LinkFailureText.decodeSixth("", (byte) 104, 70);
                        encodedStrings[1] = FirstBatchMiddleText.decodeFourth("", (byte) 104, 68);
                        encodedStrings[2] = FirstBatchLastText.decodeFourth("", (byte) 104, 68);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = SecondBatchHeadText.decodeSecond("", (byte) 104, 66);
                        encodedStrings[1] = SecondBatchMiddleText.decodeFourth("", (byte) 104, 68);
                        encodedStrings[2] = CipherFailureText.decodeSixth("", (byte) 104, 70);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = ThirdBatchText.decodeFirst("", (byte) 104, 65);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = FifthBatchText.decodeFirst("", (byte) 104, 65);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow throws the original throwable unwrapped, checked ones included; leaving the
            // static initializer, a non-Error surfaces as ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    /**
     * Works like linkString0 but on slot 2; the int is the string index and the long the key, both
     * passed straight to the target.
     */
    private static String linkString1(int arg, long lock) {
        CallSiteLinker hook = CallSiteLinker.cells.get(2);
        if (hook == null) {
            try {
                hook = CallSiteLinker.keep(2, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                hook = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            // invokeExact needs the argument and return types to match the site type exactly,
            // which is why the String cast and the int, long parameters mirror stringType.
            return (String)((CallSite)hook.get()).getTarget().invokeExact(arg, lock);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Slot 3 counterpart of linkString1.
     */
    private static String linkString2(int mixed, long salt) {
        CallSiteLinker hook = CallSiteLinker.cells.get(3);
        if (hook == null) {
            try {
                hook = CallSiteLinker.keep(3, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError linkageError) {
                hook = CallSiteLinker.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)hook.get()).getTarget().invokeExact(mixed, salt);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    // Decrypts the string at the given index once and caches it; looked up by name from bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
    InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Both XORs are applied to the caller's long before the key bytes are built, so call sites
        // must pass a long that yields the encryption key after them.
        long mixedKey = key ^ 0x40L ^ 0xd7c230bea12d8400L;
        // Only the first call per index decrypts; concurrent first calls may both decrypt but
        // store equal strings. An index outside 0 to 2 throws ArrayIndexOutOfBoundsException here.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Cipher or key factory lookup failures become an unchecked exception with a
                // message from CipherFailureText.
                throw new RuntimeException(CipherFailureText.decodeThird("", (byte) 2, 67));
            }
            byte[] keyAsBytes = new byte[8];
            keyAsBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyAsBytes[i] = (byte) (mixedKey << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyAsBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Bootstrap for the string call sites: binds them to the static decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method whose name is built from a byte array and whose type comes
            // from a descriptor string, then adapts it with asType to the site's type, which every
            // linkString passes as (int, long)String.
            return new MutableCallSite(lookup.findStatic(EncryptedTextHolder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BootstrapDescriptors.decodeSecond("", (byte) 120, 66), EncryptedTextHolder.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            // Any lookup or adaptation failure is wrapped with the site name and type in the
            // message.
            throw new RuntimeException(LinkFailureText.decodeThird("", (byte) 120, 67) + name + LinkTypeText.decodeThird("", (byte) 120, 67) + type.toString(), e);
        }
    }

    /**
     * Slot 0 holds this site; the first caller links it through linkHandle and site, and keep
     * stores the site or the LinkageError so later calls skip linking.
     */
    private static String linkString0(int length, long seed) {
        CallSiteLinker dispatch = (CallSiteLinker)CallSiteLinker.cells.get(0);
        if (dispatch == null) {
            try {
                dispatch = CallSiteLinker.keep(0, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                dispatch = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)dispatch.get()).getTarget().invokeExact(length, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    // Lazily links call sites and method handles, caching the result or the linkage error per slot.
    private static final class CallSiteLinker {
        /**
         * Four slots: 0, 2 and 3 hold the string call sites, 1 the bootstrap method handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(4);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first; its result goes
         * through identity of args[2], which must be a Class, so a value of the wrong type fails
         * there.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * T is inferred as an unchecked type at the call site, so checked throwables leave
         * unwrapped; the return type only lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable fault) throws T {
            throw (T) fault;
        }

        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot, so when threads race the first stored entry
            // wins and each caller gets that entry back.
            CallSiteLinker.cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
            return CallSiteLinker.cells.get(slot);
        }

        /**
         * A LinkageError cause is returned as is; otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField exceptions map to their Error counterparts and anything else to
         * IncompatibleClassChangeError, keeping the original cause.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError)failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        Object get() {
            // A cached failure is rethrown as the same error instance on every call, so a slot
            // that failed to link never retries.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals args[2]; other results become a BootstrapMethodError, while Errors pass
         * through.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
    }

    private static MethodType stringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Signature findStatic needs to locate bootstrap: (Lookup, String, MethodType) returning
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static MethodHandle linkHandle() {
        CallSiteLinker link = (CallSiteLinker)CallSiteLinker.cells.get(1);
        if (link == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // Slot 1 caches the bootstrap handle shared by all three string sites; reflective
                // failures are converted by failure, so get throws a LinkageError either way.
                link = CallSiteLinker.keep(1, lookup.findStatic(EncryptedTextHolder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                link = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle)link.get();
    }
}
