/*
 * Acts as a handler selector that accepts a single LoadMode: select hands back the inherited
 * default handler when given the mode fixed at construction, and otherwise throws an
 * IllegalStateException whose message joins decrypted text pieces with both modes. The pieces come
 * from a static table of Base64 text that is filled during class initialisation, then
 * DES-decrypted on first use by method a and cached. The message helpers reach a through a
 * MutableCallSite linked lazily. The bootstrap handle and both call sites each sit in one atomic
 * cell, so concurrent first calls settle on one result and a linkage failure is rethrown on every
 * later call.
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

public class ChannelPayload2 extends HandlerSelector {
    public ChannelPayload2(PacketFrame HandlerSelectorDefaultCase, LoadMode defaultLoadMode) {
        super(HandlerSelectorDefaultCase, null, null);
        // Kept for select, which compares the incoming key against it.
        this.lookupKey = defaultLoadMode;
    }
    private final LoadMode lookupKey;
    @Nullable
    @Override
    public PacketFrame select(LoadMode key) {
        // Reference comparison: only the very object given to the constructor matches, and a null
        // key matches only if the constructor also received null.
        if (key == lookupKey) {
            return defaultHandler;
        }
        // The message is decoded text, the rejected key, a second decoded text, then the expected
        // mode; each decode call passes a table index and a key formed by XORing two static longs.
        throw new IllegalStateException(decodeSiteA(tableIndex, keyHigh ^ keyLow) + key + decodeSiteB(sizeBits, maskHigh ^ maskLow) + lookupKey);
    }
    private static int tableIndex = Integer.reverse(0);
    private static long keyHigh = Long.reverse(-8439095502942877283L);
    private static long keyLow = Long.reverse(8214565720323784704L);
    /**
     * The unsigned and signed shifts rotate the constant, and the trailing & ~0 leaves the rotated
     * value unchanged.
     */
    private static int sizeBits = (8388608 >>> 23 | 8388608 << -23) & ~0;
    private static long maskHigh = Long.reverse(-8439095502942877283L);
    private static long maskLow = Long.reverse(8214565720323784704L);
    private static int lastTable = Integer.reverse(1073741824);
    private static int tableSize = (524288 >>> 18 | 524288 << ~18 + 1) & ~0;
    /**
     * Decrypted strings by table index; a slot stays null until a decodes it.
     */
    private static final String[] cache = new String[lastTable];
    /**
     * Base64 ciphertext by table index, written by initTables and read by a.
     */
    private static final String[] encodedTable = new String[tableSize];
    static {
        // Must run before any call to a; the size fields above are initialised first because
        // static initialisers run in declaration order.
        initTables();
    }
    /**
     * Rethrows any Throwable without wrapping; the cast to E is erased, so checked exceptions pass
     * through unchanged, and the declared return type lets callers write throw.
     */
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable t) throws E {
        throw (E) t;
    }
    private static void initTables() {
        try {
            long seed = -5074854688806779055L;
            // The DES key is not stored directly but obtained by XORing two constants.
            long key = seed ^ 0x8202c695d2b59582L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            // Splits the long into eight bytes, most significant first: shifting left n*8 and then
            // right 56 without sign leaves byte n, so for 0x0102030405060708 and n = 1 the result
            // is 0x02.
            for (int n = 1; n < 8; n++) {
                keyBytes[n] = (byte) (key << n*8 >>> 56);
            }
            // A zero IV is used, so decryption depends only on the key and the ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            int i = 0;
            while (i < count) {
                switch (i) {
                    case 0: { 
                        // Fills both table slots, which a later decrypts by index.
                        encodedTable[0] = BootstrapTextsE.unmask("", (byte) 69, 67);
                        encodedTable[1] = BootstrapTextsE.decode("", (byte) 69, 65);
                        break;
                    }
                    case 1: { 
                        encodedTable[0] = MessageStringDC.reveal("", (byte) 69, 68);
                        encodedTable[1] = PathStringC.decode("", (byte) 69, 65);
                        break;
                    }
                    case 2: { 
                        encodedTable[0] = BootstrapTextsC.unscramble("", (byte) 69, 69);
                        break;
                    }
                    case 4: { 
                        encodedTable[0] = ByteStringReader.restore("", (byte) 69, 70);
                        break;
                    }
                }
                i++;
            }
        } catch (Throwable t) {
            // In a static initialiser this escapes as ExceptionInInitializerError, and the class
            // then fails to load.
            throw sneakyThrow(t);
        }
    }
    // The name must stay "a": the bootstrap method resolves it by name.
    private static String a(int index, long xorValue) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Callers pass a masked key; this XOR removes the mask before the key bytes are taken.
        xorValue ^= 0x4eL ^ 0x8202c695d2b59582L;
        // The check is unsynchronised, so two threads may both decrypt one slot; both store equal
        // strings because decryption is deterministic.
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to obtain the cipher or key factory becomes an unchecked exception with
                // a decoded message.
                throw new RuntimeException(AccountTexts.decode("", (byte) 86, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (xorValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (xorValue << i*8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 decode, then DES decrypt, then read as UTF-8, and the result is cached for
            // later calls with the same index.
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }
    private static String decodeSiteA(int seed, long key) {
        // Cell 0 holds this helper's call site; cell 2 belongs to decodeSiteB and cell 1 to the
        // shared bootstrap handle.
        CallSiteCache cell = CallSiteCache.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.
                lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                // The error is kept in the cell, so later calls rethrow it instead of linking
                // again.
                cell = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call to match (int,long)String exactly, which is why the
            // result is cast to String right here.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static String decodeSiteB(int offset, long mask) {
        CallSiteCache cell = CallSiteCache.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.
                lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                cell = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(offset, mask);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cell = CallSiteCache.cells.get(1);
        if (cell == null) {
            try {
                // Looks up a static method of this class with the (Lookup, String,
                // MethodType)Object shape that bootstrapType builds.
                cell = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(
                ChannelPayload2.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // A reflective failure is converted to the matching LinkageError so it can be
                // cached like other linkage errors.
                cell = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            }
            catch (LinkageError error) {
                cell = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Resolves a static method of this class by the name in the byte array and a
            // descriptor parsed from decoded text, adapts it with asType to the requested type,
            // and wraps it in a call site.
            return new MutableCallSite(lookup.findStatic(
            ChannelPayload2.class, new String(new byte[]{0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(
            BootstrapTextsA.restore("", (byte) 82, 70), ChannelPayload2.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            // Any lookup or adaptation failure is reported with the requested name and type,
            // keeping the original as cause.
            throw new RuntimeException(BootstrapTextsD.reveal("", (byte) 82, 68) + name +
            ErrorTextsA.decipher("", (byte) 82, 66) + type.toString(), e);
        }
    }
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }
    private static MethodType decodeType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // Only the first writer installs a cell; every caller returns whatever is stored, so a
            // thread that lost the race uses the winner's value or error.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }
        Object get() {
            // A stored error takes precedence, so a failed link fails the same way each time.
            if (error != null) throw error;
            return value;
        }
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target must have exactly the requested type, which is args[2]; a mismatch
                // throws WrongMethodTypeException, and the Throwable branch below wraps it in
                // BootstrapMethodError.
                if (!(((CallSite) result).getTarget().type().equals(args[2]))) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e) {
                // Errors pass unchanged; BootstrapMethodError is itself a LinkageError, so the
                // callers' LinkageError branches can cache it.
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle handle, Object... args) {
            try {
                // Accepts only a handle whose first of at least two parameters is a Lookup; its
                // result goes through identity for the class in args[2], which casts it to that
                // class.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // error, and the generic IncompatibleClassChangeError is used when none of the three
            // checks applies.
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                err = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the exception's own cause when present, else the exception
            // itself.
            err.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return err;
        }
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
