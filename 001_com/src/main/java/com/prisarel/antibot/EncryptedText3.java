/*
 * Holds a handler, an optional text and a mode, and builds its string form from four pieces of
 * text that are stored as Base64 DES ciphertext and decrypted on first use. The static initializer
 * sets numeric selectors and keys, sizes both string arrays, then calls initStrings to fill
 * encodedStrings. Each linkedString method lazily links a MutableCallSite through CallSiteCache
 * and bootstrap, whose target is a static method of this class, and the method a decrypts one
 * entry and keeps the plain text in decodedCache. Linkage results and failures are stored once per
 * cell in a shared AtomicReferenceArray, so later calls reuse the same site or rethrow the same
 * error.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedText3 {
    private static long keyPartA;
    private static long keyPartB;
    private static int offsetA;
    private static long cipherKey;
    private static int maskA;
    private static int maskB;
    private static long seedValue;
    private static int encodedStringsSize;
    private static long keyPartC;
    private static long keyPartD;
    private static long keyPartE;
    private static long keyPartF;
    private static String[] encodedStrings;
    private static int decodedCacheSize;
    private static int startIndex = Integer.reverse(0);
    /**
     * Plain-text cache indexed like encodedStrings; a slot stays null until a decrypts it.
     */
    private static String[] decodedCache;
    private static int offsetB;

    static {
        keyPartA = Long.reverse(-191007290905835838L);
        keyPartB = Long.reverse(-1297036692682702848L);
        offsetA = 131072 >>> 113 | 131072 << ~113 + 1;
        keyPartC = Long.reverse(-191007290905835838L);
        keyPartD = Long.reverse(-1297036692682702848L);
        offsetB = Integer.reverse(1073741824);
        // Rotating -1 leaves every bit set and & ~0 keeps all bits, so maskA is -1 and offsetB &
        // maskA in toString passes offsetB through unchanged.
        maskA = (-1 >>> 217 | -1 << ~217 + 1) & ~0;
        seedValue = Long.reverse(1394259777928578754L);
        maskB = -2147483647 >>> 255 | -2147483647 << ~255 + 1;
        keyPartE = Long.reverse(-191007290905835838L);
        keyPartF = Long.reverse(-1297036692682702848L);
        // Both shifts are by zero, so this evaluates to 4 and decodedCache has four slots; any
        // index passed to a must stay below that.
        decodedCacheSize = 4 >>> 0 | 4 << -0;
        encodedStringsSize = Integer.reverse(536870912);
        // The arrays must exist before initStrings runs, because it writes straight into
        // encodedStrings; moving the call above these allocations would hit a null array.
        decodedCache = new String[decodedCacheSize];
        encodedStrings = new String[encodedStringsSize];
        initStrings();
    }

    final Mode context;
    final IpAddress handler;

    /**
     * May be null; toString then appends the text "null" through string concatenation.
     */
    @Nullable
    final String text;


    public IpAddress getHandler() {
        return handler;
    }

    /**
     * Fills encodedStrings; any throwable, checked or not, leaves through rethrow, so a failure
     * here surfaces while the class is being initialized.
     */
    private static void initStrings() {
        try {
            cipherKey = 4855496268830907071L;
            // The DES key is cipherKey XORed with a fixed mask; a derives its per-call key with
            // the same mask.
            long des_key_raw = cipherKey ^ 0x3065b05ce20bae51L;
            Cipher cipherLoad = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactoryLoad = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the 64-bit value into eight bytes, most significant first: shifting left by
            // 8k then unsigned-right by 56 isolates byte k, so 0x0102030405060708L would give 01,
            // 02 and so on up to 08.
            DESKeySpec desKeySpec = new DESKeySpec(new byte[]{(byte) (des_key_raw >>> 56), (byte) (des_key_raw << ((byte) (1 * 8)) >>> 56), (byte) (des_key_raw << ((byte) (2 * 8)) >>> 56), (byte) (des_key_raw << ((byte) (3 * 8)) >>> 56), (byte) (des_key_raw << ((byte) (4 * 8)) >>> 56), (byte) (des_key_raw << ((byte) (5 * 8)) >>> 56), (byte) (des_key_raw << ((byte) (6 * 8)) >>> 56), (byte) (des_key_raw << ((byte) (7 * 8)) >>> 56)});
            // DES works on 8-byte blocks, so the IV must be eight bytes long.
            IvParameterSpec ivParamSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipherLoad.init(2, secretKeyFactoryLoad.generateSecret(desKeySpec), ivParamSpec);
            for (int s : new int[]{0}) {
                switch (s) {
                    case 0:
                        encodedStrings[0] = ObscuredTextSource.restore("", (byte) 50, 69);
                        encodedStrings[1] = HiddenStrings.decode("", (byte) 50, 65);
                        encodedStrings[2] = MaskedStrings.reveal("", (byte) 50, 67);
                        encodedStrings[3] = MaskedStrings.unmask("", (byte) 50, 66);
                        break;
                    case 1:
                        encodedStrings[0] = ScrambledStrings.unmask("", (byte) 50, 66);
                        encodedStrings[1] = ScrambledStrings.decipher("", (byte) 50, 70);
                        encodedStrings[2] = CloakedStrings.decipher("", (byte) 50, 70);
                        encodedStrings[3] = VeiledStrings.unmask("", (byte) 50, 66);
                        break;
                    case 4:
                        encodedStrings[0] = SealedStrings.unscramble("", (byte) 50, 68);
                        break;
                    case 2:
                        encodedStrings[0] = PackedStrings.decode("", (byte) 50, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // The RuntimeException return type lets this throw statement satisfy the compiler
            // while the original throwable propagates unwrapped.
            throw rethrow(undeclared);
        }
    }



    /**
     * Stores the three references as given, with no null checks.
     */
    public EncryptedText3(IpAddress handler, @Nullable String text, Mode context) {
        this.handler = handler;
        this.text = text;
        this.context = context;
    }

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int index, long originKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 0x77 and the same mask as in initStrings to give the DES
        // key, so each call site supplies its own key value.
        long encryptedBytes = originKey ^ 0x77L ^ 0x3065b05ce20bae51L;
        // Decryption happens only on the first request for an index; later calls return the cached
        // plain text, and a failed decryption leaves the slot null so the next call tries again.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(HiddenStrings.restore("", (byte) 1, 69));
            }
            DESKeySpec desKeySpec = new DESKeySpec(new byte[]{(byte) (encryptedBytes >>> 56), (byte) (encryptedBytes << ((byte) (1 * 8)) >>> 56), (byte) (encryptedBytes << ((byte) (2 * 8)) >>> 56), (byte) (encryptedBytes << ((byte) (3 * 8)) >>> 56), (byte) (encryptedBytes << ((byte) (4 * 8)) >>> 56), (byte) (encryptedBytes << ((byte) (5 * 8)) >>> 56), (byte) (encryptedBytes << ((byte) (6 * 8)) >>> 56), (byte) (encryptedBytes << ((byte) (7 * 8)) >>> 56)});
            IvParameterSpec ivParamSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(desKeySpec), ivParamSpec);
            // The stored entry is Base64 text: it is decoded to bytes, decrypted, then read as
            // UTF-8.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    @Nullable
    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        // Interleaves the four linked strings with the handler, text and context; each selector
        // and key is taken from the static fields set in the initializer, and null fields appear
        // as "null".
        return ((linkedString0(startIndex, keyPartA ^ keyPartB)
                + getHandler())
                + linkedString1(offsetA, keyPartC ^ keyPartD)
                + getText())
                + linkedString2(offsetB & maskA, seedValue)
                + getContext()
                + linkedString3(maskB, keyPartE ^ keyPartF);
    }


    public Mode getContext() {
        return context;
    }




    /**
     * Receives lookup, name and expected type in the order CallSiteCache.site passes them. It
     * finds a static method of this class named by the one-byte string, with a descriptor rebuilt
     * using this class's loader, adapts it to mt with asType and wraps it in a MutableCallSite, so
     * the caller's invokeExact sees the exact type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedText3.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.reveal("", (byte) 103, 67), EncryptedText3.class.getClassLoader())).asType(mt));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException carrying the name and
            // type in its message and the original exception as cause.
            throw new RuntimeException(ErrorStrings.unmask("", (byte) 103, 66) + name + ObscuredTextSource.reveal("", (byte) 103, 67) + mt.toString(), e);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at run time and the throwable leaves as
        // itself; the RuntimeException return type lets callers write throw rethrow(x).
        throw (T) thrown;
    }

    /**
     * Links call-site cell 0 on first use and stores either the site or the LinkageError, so a
     * failed link is rethrown on every later call rather than retried.
     */
    private static String linkedString0(int selector, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteCache.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String, which
            // linkedStringType supplies and site checks against the bootstrap result.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(selector, key);
        } catch (Throwable failure) {
            // Failures from the target leave unwrapped, including checked ones from a.
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Cell 1 holds the handle to bootstrap itself, shared by all four linkedString methods; a
     * reflective failure is converted to the matching LinkageError and cached like a linkage
     * failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(EncryptedText3.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError l) {
                linked = CallSiteCache.keep(1, null, l);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's parameters (Lookup, String, MethodType) and its Object return type.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType linkedStringType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    /**
     * Same pattern as linkedString0, using cell 2.
     */
    private static String linkedString1(int selector, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteCache.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(selector, key);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Same pattern as linkedString0, using cell 3.
     */
    private static String linkedString2(int selector, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteCache.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(selector, key);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Same pattern as linkedString0, using cell 4.
     */
    private static String linkedString3(int selector, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteCache.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(selector, key);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    /**
     * Holds one linkage outcome, either a value or an error, plus the five shared cells: 0, 2, 3
     * and 4 for the call sites and 1 for the bootstrap handle.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            CallSiteCache wrapped = new CallSiteCache(value, error);
            // compareAndSet lets only the first writer fill a cell; a thread that loses the race
            // discards its own result and returns the stored one, so all callers see the same site
            // or the same error.
            cells.compareAndSet(cell, null, wrapped);
            return cells.get(cell);
        }

        /**
         * The arguments are lookup, name and type in that order, which is why the type check reads
         * arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A site whose target type differs from the requested type is rejected here rather
                // than failing later inside invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Calls the bootstrap with the same arguments and passes its result through an identity
         * handle typed by the Class in arguments[2], which casts or converts it to that type; the
         * bootstrap must take at least two parameters with a Lookup first.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // error, so a NoSuchMethodException without a cause becomes a NoSuchMethodError whose
            // cause is that exception, and unmatched types fall back to
            // IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same erased-cast rethrow as the outer class uses.
            throw (T) thrown;
        }

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Throws the stored error on every call when linkage failed; otherwise returns the value,
         * which callers cast to CallSite or MethodHandle according to the cell.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
    }
}
