/*
 * Keeps a two-way packet table for one direction: ids map to factories that build packets, and
 * packet classes map back to their ids. Duplicate ids or classes are rejected at registration, and
 * unknown ones are reported by exception. The texts of those exceptions and of toString come from
 * a static table of Base64 DES ciphertexts, filled once during class initialisation. Each text is
 * fetched through a decryptSite method. That method links a call site on first use, caches the
 * site or the linkage failure in CallSiteLinker.cells, and then calls the linked target with an
 * int index and a long key; decrypted text is memoised per index.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.BadPacketException;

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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketRegistry {

    /**
     * Static initialisers run in textual order, so seedA, keyLongK and keyLongR are set before the
     * static block runs; Integer.reverse(0) leaves seedA at 0, the first cache index.
     */
    private static int seedA = Integer.reverse(0);
    /**
     * Selects which of the two decrypted descriptions toString returns.
     */
    private final boolean serverbound;
    private static long keyLongA;
    private static long keyLongB;
    private static int maskIntA;
    private static int maskIntB;
    private static int offsetIntA;
    /**
     * Id to factory; read by createPacket and filled only through register.
     */
    private final Map<Integer, Supplier<? extends Packet2>> suppliersById = new HashMap<>();
    private static long keyLongC;
    private static int stringCount;
    private static long keyLongD;
    private static long keyLongE;
    private static long keyLongF;
    private static long keyLongG;
    private static long keyLongH;
    private static long keyLongI;
    /**
     * Base64 ciphertexts indexed by the same int later passed to a, so every index used must be
     * below stringCount.
     */
    private static String[] encryptedStrings;
    private static int keyIntA;
    /**
     * Reverse of suppliersById, keyed by exact Class, so getId does not find a subclass unless it
     * was registered itself.
     */
    private final Map<Class<?>, Integer> idsByClass = new HashMap<>();
    private static long keyLongJ;
    private static long keyLongK = Long.reverse(-3550156231915487536L);
    private static int offsetIntB;
    private static int maskIntC;
    private static int offsetIntC;
    private static int cacheSize;
    private static long keyLongL;
    private static int offsetIntD;
    private static long keyLongM;
    private static long keyLongN;
    private static long keyLongO;
    private static int seedIntB;
    private static long keyLongP;
    /**
     * Lazily filled plaintexts; a null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedCache;
    private static int offsetIntE;
    private static long keyLongQ;
    private static long keyLongR = Long.reverse(2882303761517117440L);

    static {
        seedIntB = Integer.reverse(Integer.MIN_VALUE);
        keyLongN = Long.reverse(-3550156231915487536L);
        keyLongF = Long.reverse(2882303761517117440L);
        // The x >>> n | x << ~n + 1 form rotates right by n mod 32, since ~n + 1 is -n and int
        // shifts use only the low five bits of the count.
        offsetIntD = (128 >>> 102 | 128 << ~102 + 1) & ~0;
        keyLongL = Long.reverse(-3550156231915487536L);
        keyLongM = Long.reverse(2882303761517117440L);
        maskIntC = Integer.reverse(-1073741824);
        keyLongE = Long.reverse(-3550156231915487536L);
        keyLongI = Long.reverse(2882303761517117440L);
        offsetIntB = 268435456 >>> 90 | 268435456 << ~90 + 1;
        keyLongP = Long.reverse(-1820773975005217072L);
        offsetIntC = Integer.reverse(-1610612736);
        keyLongB = Long.reverse(-1820773975005217072L);
        offsetIntA = Integer.reverse(1610612736);
        keyLongQ = Long.reverse(-3550156231915487536L);
        keyLongC = Long.reverse(2882303761517117440L);
        maskIntB = Integer.reverse(-536870912);
        maskIntA = -1 >>> 210 | -1 << -210;
        keyLongO = Long.reverse(-1820773975005217072L);
        offsetIntE = Integer.reverse(268435456);
        keyLongG = Long.reverse(-3550156231915487536L);
        keyLongD = Long.reverse(2882303761517117440L);
        keyIntA = 72 >>> 3 | 72 << -3;
        keyLongH = Long.reverse(-3550156231915487536L);
        keyLongJ = Long.reverse(2882303761517117440L);
        // Example: 160 mod 32 is 0, so both shifts are by zero and cacheSize is 10 | 10 = 10.
        cacheSize = (10 >>> 160 | 10 << ~160 + 1) & ~0;
        // Example: 228 mod 32 is 4 and -228 mod 32 is 28, so 160 >>> 4 = 10 and 160 << 28
        // overflows to 0, giving stringCount 10, which matches the ten entries loaded in
        // initStrings.
        stringCount = (160 >>> 228 | 160 << -228) & ~0;
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        // Must stay after the two array allocations, because initStrings writes into
        // encryptedStrings and would hit a null array otherwise.
        initStrings();
    }

    PacketRegistry(boolean serverbound) {
        this.serverbound = serverbound;
    }

    @Override
    public String toString() {
        // Each branch passes a cache index and a key made by XORing two static longs; a receives
        // the XOR result, not either field alone.
        return serverbound ? decryptSite0(offsetIntE, keyLongG ^ keyLongD) : decryptSite1(keyIntA, keyLongH ^ keyLongJ);
    }

    /**
     * Package-private, so only code in the same package fills the table; both maps are plain
     * HashMaps with no synchronisation.
     */
    final <T extends Packet2> void register(int id, Supplier<T> factory, Class<T> packetClass) {
        // Duplicate detection relies on put returning the previous value, so the new factory has
        // already replaced the old one when the exception is raised; likewise, a duplicate class
        // is detected only after suppliersById was updated.
        if (this.suppliersById.put(id, factory) != null) {
            throw new IllegalArgumentException(decryptSite2(offsetIntB, keyLongP) + id + decryptSite3(offsetIntC, keyLongB));
        } else if (this.idsByClass.put(packetClass, id) != null) {
            throw new IllegalArgumentException(decryptSite4(offsetIntA, keyLongQ ^ keyLongC) + packetClass + decryptSite5(maskIntB & maskIntA, keyLongO));
        }
    }

    public int getId(Class<? extends Packet2> cls) {
        Integer v = this.idsByClass.get(cls);
        if (v == null) {
            // The message is a decrypted prefix, the class, and a decrypted suffix.
            throw new BadPacketException(decryptSite6(offsetIntD, keyLongL ^ keyLongM) + cls + decryptSite7(maskIntC, keyLongE ^ keyLongI));
        } else {
            return v;
        }
    }

    /**
     * Each call delegates to the registered supplier, so whether a fresh packet comes back depends
     * on that factory.
     */
    public Packet2 createPacket(int id) {
        Supplier<? extends Packet2> supplier = this.suppliersById.get(id);
        if (supplier == null) {
            throw new BadPacketException(decryptSite8(seedA, keyLongK ^ keyLongR) + id + decryptSite9(seedIntB, keyLongN ^ keyLongF));
        } else {
            return supplier.get();
        }
    }

    private static void initStrings() {
        keyLongA = 827978224447446387L;
        // Derives the 64-bit key material by XORing a stored value with a fixed mask; a uses the
        // same mask.
        long k = keyLongA ^ 0xC6A4A0F8B4AC33E5L;
        try {
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] kb = new byte[8];
            // Key bytes are taken big-endian: byte 0 is bits 63..56, and for i = 1 shifting left
            // by 8 then unsigned right by 56 leaves bits 55..48, continuing down to byte 7.
            kb[0] = (byte)(k >>> 56);
            for (int i = 1; i < kb.length; i++) {
                kb[i] = (byte)(k << i * 8 >>> 56);
            }
            // DESKeySpec reads the first eight bytes of kb, which is exactly its length here.
            SecretKey key = f.generateSecret(new DESKeySpec(kb));
            c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            // Only the first table is ever loaded.
            for (int i = 0, limit = 1; i < limit; i++) {
                // Case 0 assigns indices 0 through 9, one for each slot of encryptedStrings.
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringDecryptor4.restore("", (byte)81, 70);
                        encryptedStrings[1] = StringDecoder12.unmask("", (byte)81, 67);
                        encryptedStrings[2] = ErrorMessageDecoder.decode("", (byte)81, 65);
                        encryptedStrings[3] = StringDecryptor4.restore("", (byte)81, 70);
                        encryptedStrings[4] = CipherErrorTextDecoder.decode("", (byte)81, 65);
                        encryptedStrings[5] = MessageDecoder.restore("", (byte)81, 70);
                        encryptedStrings[6] = ActionTextDecoder.unpack("", (byte)81, 66);
                        encryptedStrings[7] = StringDecoderA.unscramble("", (byte)81, 68);
                        encryptedStrings[8] = StringDecoderB.decode("", (byte)81, 65);
                        encryptedStrings[9] = ChunkStringDecoder.unpack("", (byte)81, 66);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = CipherStringsD.unmask("", (byte)81, 67);
                        encryptedStrings[1] = TextDecoder.unmask("", (byte)81, 67);
                        encryptedStrings[2] = StringDecryptor4.restore("", (byte)81, 70);
                        encryptedStrings[3] = LiteralDecoder.decode("", (byte)81, 65);
                        encryptedStrings[4] = StringDecoderB.restore("", (byte)81, 70);
                        encryptedStrings[5] = ConstantDecoder.unscramble("", (byte)81, 68);
                        encryptedStrings[6] = SymbolDecoder.reveal("", (byte)81, 69);
                        encryptedStrings[7] = ResourceStringDecoder.decode("", (byte)81, 65);
                        encryptedStrings[8] = ResourceStringDecoder.unscramble("", (byte)81, 68);
                        encryptedStrings[9] = StringDecoderA.unscramble("", (byte)81, 68);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = ErrorStrings.restore("", (byte)81, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderA.unscramble("", (byte)81, 68);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure, checked or not, leaves through rethrow; from a static initialiser this
            // fails class initialisation instead of continuing with a partly filled table.
            throw rethrow(t);
        }
    }

    // Resolved by name through the bootstrap method.
    private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Callers already pass an XOR of two fields, and this line XORs in 20 and the mask shared
        // with initStrings, so all of these together form the key material.
        long k = key ^ 20L ^ 0xC6A4A0F8B4AC33E5L;
        // Key setup and decryption run only on the first request for an index; later calls return
        // the cached string.
        if (decryptedCache[id] == null) {
            Cipher c;
            SecretKeyFactory f;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failures to obtain the cipher become an unchecked exception, while key and
                // decryption failures propagate as the declared checked exceptions.
                throw new RuntimeException(StringDecoder12.decode("", (byte)39, 65));
            }
            byte[] kb = new byte[8];
            kb[0] = (byte)(k >>> 56);
            for (int i = 1; i < kb.length; i++) {
                kb[i] = (byte)(k << i * 8 >>> 56);
            }
            SecretKey key0 = f.generateSecret(new DESKeySpec(kb));
            c.init(Cipher.DECRYPT_MODE, key0, new IvParameterSpec(new byte[8]));
            // The index must be below both cacheSize and stringCount, or the array access throws
            // ArrayIndexOutOfBoundsException.
            byte[] cipherText = Base64.getDecoder().decode(encryptedStrings[id]);
            decryptedCache[id] = new String(c.doFinal(cipherText), StandardCharsets.UTF_8);
        }
        return decryptedCache[id];
    }

    /**
     * Receives the lookup, name and requested type of a site and returns a MutableCallSite whose
     * target is a, adapted by asType to t. A site asking for (int,long)String therefore gets a
     * matching handle, and asType throws if the types cannot be converted.
     */
    private static Object bootstrap(MethodHandles.Lookup l, String n, MethodType t) {
        try {
            String methodDesc = ArrayTextDecoder.decode("", (byte)20, 65);
            return new MutableCallSite(l.findStatic(PacketRegistry.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(methodDesc, PacketRegistry.class.getClassLoader())).asType(t));
        } catch (Exception e) {
            // The message carries the site's name and type to identify the failing link, and the
            // original exception is kept as the cause.
            throw new RuntimeException(CipherErrorTextDecoder.reveal("", (byte)20, 69) + n + StringDecoderA.reveal("", (byte)20, 69) + t.toString(), e);
        }
    }

    /**
     * The cast to T is erased, so any Throwable, checked ones included, leaves without being
     * declared; the RuntimeException return type lets callers write throw rethrow(t) so the
     * compiler treats the path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Holds the outcome of linking one slot: either the produced object or the LinkageError to
     * replay. Of the eleven cells, index 1 holds the shared bootstrap handle, and 0 and 2 to 10
     * serve the ten decryptSite methods.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(11);
        final Object callSite;
        final LinkageError failure;

        CallSiteLinker(Object callSite, LinkageError failure) {
            this.callSite = callSite;
            this.failure = failure;
        }

        /**
         * compareAndSet stores only the first outcome for an index; a thread that loses the race
         * gets the stored winner, so every caller sees the same site or the same error.
         */
        static CallSiteLinker keep(int index, Object callSite, LinkageError failure) {
            cells.compareAndSet(index, null, new CallSiteLinker(callSite, failure));
            return cells.get(index);
        }

        /**
         * A stored failure is rethrown on each call, so linking is never retried for that cell.
         */
        Object get() {
            if (failure != null) {
                throw failure;
            }
            return callSite;
        }

        /**
         * arguments[2] is the requested MethodType; the result is accepted only if it is a
         * CallSite whose target has exactly that type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof java.lang.invoke.CallSite linkedSite && linkedSite.getTarget().type().equals(arguments[2])) {
                    return linkedSite;
                }
                // Both are RuntimeExceptions thrown inside the try, so the catch below wraps them
                // in BootstrapMethodError; only Errors escape unwrapped.
                throw made instanceof java.lang.invoke.CallSite ? new WrongMethodTypeException() : new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // BootstrapMethodError is a LinkageError, so the decryptSite callers catch it and
                // store it in their cell.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Translates reflective lookup failures into linkage errors. A LinkageError cause is
         * returned as is, and IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to the matching Error. Anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reason) {
            if (reason.getCause() instanceof LinkageError cause) {
                return cause;
            }
            LinkageError out = new IncompatibleClassChangeError(reason.getMessage());
            if (reason instanceof IllegalAccessException) {
                out = new IllegalAccessError(reason.getMessage());
            }
            if (reason instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(reason.getMessage());
            }
            if (reason instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(reason.getMessage());
            }
            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            out.initCause(reason.getCause() == null ? reason : reason.getCause());
            return out;
        }

        /**
         * Same erased-cast throw as rethrow, used to pass exceptions from the linked target
         * through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Cell 0, reached from toString when serverbound is true. Every decryptSite follows this
     * pattern: read the cell, and if it is empty, link a site by calling the bootstrap handle with
     * a fresh lookup, an empty name and stringType. The site or the LinkageError is then stored.
     */
    private static String decryptSite0(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(((MethodHandle)bootstrapHandle() ), MethodHandles.lookup(), ((String)""), ((MethodType)stringType()) ), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to equal the target type exactly; the
            // (long) and (String) casts make it (int,long)String, and any mismatch would throw
            // WrongMethodTypeException.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, (long)key);
        }
        catch (Throwable thrown) {
            // Exceptions from the target, including the checked crypto ones declared by a, pass
            // through without wrapping.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle for all ten sites, so the reflective lookup runs at most
     * once while the class is loaded.
     */
    private static MethodHandle bootstrapHandle () {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(PacketRegistry.class, "", (MethodType)bootstrapType() ), null);
            }
            catch (ReflectiveOperationException error) {
                // The ReflectiveOperationException is converted so the cell can store it as a
                // LinkageError like any other failure.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error ));
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error );
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, name and type returning Object: the shape of bootstrap, which findStatic must match
     * exactly.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, (Class<?>[])new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * (int,long)String, the shape of a and of every decryptSite call.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class, (Class<?>[])new Class[]{int.class, long.class});
    }

    /**
     * Cell 2, reached from toString when serverbound is false; linking and invocation as in
     * decryptSite0.
     */
    private static String decryptSite1(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(((MethodHandle)bootstrapHandle() ), MethodHandles.lookup(), ((String)""), ((MethodType)stringType()) ), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, (long)key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 3; text before the id in register's duplicate-id message.
     */
    private static String decryptSite2(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(((MethodHandle)bootstrapHandle() ), MethodHandles.lookup(), ((String)""), ((MethodType)stringType()) ), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, (long)key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 4; text after the id in that message.
     */
    private static String decryptSite3(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(((MethodHandle)bootstrapHandle() ), MethodHandles.lookup(), ((String)""), ((MethodType)stringType()) ), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, (long)key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 5; text before the class in register's duplicate-class message.
     */
    private static String decryptSite4(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(((MethodHandle)bootstrapHandle() ), MethodHandles.lookup(), ((String)""), ((MethodType)stringType()) ), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, (long)key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 6; text after the class in that message, called with maskIntB & maskIntA as its index.
     */
    private static String decryptSite5(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(((MethodHandle)bootstrapHandle() ), MethodHandles.lookup(), ((String)""), ((MethodType)stringType()) ), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, (long)key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 7; text before the class in getId's unknown-class message.
     */
    private static String decryptSite6(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(((MethodHandle)bootstrapHandle() ), MethodHandles.lookup(), ((String)""), ((MethodType)stringType()) ), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, (long)key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 8; text after the class in that message.
     */
    private static String decryptSite7(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(((MethodHandle)bootstrapHandle() ), MethodHandles.lookup(), ((String)""), ((MethodType)stringType()) ), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, (long)key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 9; text before the id in createPacket's unknown-id message.
     */
    private static String decryptSite8(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(((MethodHandle)bootstrapHandle() ), MethodHandles.lookup(), ((String)""), ((MethodType)stringType()) ), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, (long)key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 10, the last of the eleven; text after the id in that message.
     */
    private static String decryptSite9(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(((MethodHandle)bootstrapHandle() ), MethodHandles.lookup(), ((String)""), ((MethodType)stringType()) ), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, (long)key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

}
