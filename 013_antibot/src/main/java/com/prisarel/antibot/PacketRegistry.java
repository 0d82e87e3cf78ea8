/*
 * Maps numeric packet ids to factories that build packets and packet classes back to their ids,
 * for one side of a connection chosen at construction. register fills both maps, and createPacket
 * and getPacketId read them, throwing with a three-part message (prefix, the looked-up value,
 * suffix) when a key is absent. Each message piece and the toString name are fetched by an (int,
 * long) pair through a call site that is linked on first use and kept in CallSiteCache. The static
 * method a turns such a pair into text by decrypting one slot of a string table, which the static
 * initializer fills before any instance can exist.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketRegistry {

    /**
     * The int and long statics below are all set in the static block and passed in pairs to the
     * message helpers: the int picks a table slot, sometimes ANDed with a mask field first, and
     * the long goes with it, sometimes XORed with a matching mask field.
     */
    private static int duplicateIdSuffixIndex;
    private static int decryptedStringCount;
    private static int clientSideNameIndex;
    private static long missingClassPrefixKey;
    /**
     * Factory per packet id, filled only through register and read by createPacket.
     */
    private final Map<Integer, Supplier<? extends Packet>> packetSuppliers = new HashMap<Integer, Supplier<? extends Packet>>();
    private static int serverSideNameIndex;
    private static long clientSideNameKey;
    /**
     * Chooses which of the two names toString returns; it is fixed for the life of the registry.
     */
    private final boolean clientSide;
    private static long missingClassSuffixKeyMask;
    /**
     * Reverse index from packet class to its id, read by getPacketId; lookups match the exact
     * class, so a subclass of a registered class is not found.
     */
    private final Map<Class<?>, Integer> packetIds = new HashMap<Class<?>, Integer>();
    private static int missingIdPrefixMask;
    private static long missingIdPrefixKey;
    private static int duplicateIdSuffixMask;
    private static int missingClassPrefixMask;
    /**
     * Lazily filled cache parallel to encryptedStrings; a null slot means that entry has not been
     * decrypted yet, which is the test a uses before decrypting.
     */
    private static String[] decryptedStrings;
    private static long duplicateClassSuffixKey;
    private static long missingClassSuffixKey;
    private static long serverSideNameKey;
    private static long duplicateClassPrefixKeyMask;
    private static long duplicateClassSuffixKeyMask;
    private static long duplicateIdSuffixKey;
    /**
     * This initializer runs before the static block because it comes first in the text; ~94 + 1
     * equals -94, and rotating zero either way gives zero, so the slot index starts at zero.
     */
    private static int missingIdPrefixIndex = (0 >>> 94 | 0 << ~94 + 1) & ~0;
    private static int duplicateIdPrefixIndex;
    private static long duplicateIdPrefixKey;
    private static int encryptedStringCount;
    private static long duplicateClassPrefixKey;
    private static long serverSideNameKeyMask;
    private static long missingIdSuffixKey;
    private static int missingClassPrefixIndex;
    /**
     * Set by initStrings and XORed with a fixed constant there to form the 64-bit value that is
     * split into key bytes.
     */
    private static long decryptKey;
    private static int duplicateClassPrefixIndex;
    /**
     * Base64 text for each table slot, decoded and decrypted on demand by a.
     */
    private static String[] encryptedStrings;
    private static long clientSideNameKeyMask;
    private static int missingClassSuffixIndex;
    private static int missingIdSuffixIndex;
    private static long missingIdSuffixKeyMask;
    private static int duplicateClassSuffixIndex;

    static {
        // Rotating -1 by any distance gives -1 and & ~0 keeps every bit, so this mask leaves
        // missingIdPrefixIndex unchanged when the two are ANDed in createPacket.
        missingIdPrefixMask = (-1 >>> 107 | -1 << -107) & ~0;
        missingIdPrefixKey = Long.reverse(-652635524713065671L);
        missingIdSuffixIndex = Integer.reverse(Integer.MIN_VALUE);
        missingIdSuffixKey = Long.reverse(-220289960485498055L);
        missingIdSuffixKeyMask = Long.reverse(720575940379279360L);
        missingClassPrefixIndex = (Integer.MIN_VALUE >>> 158 | Integer.MIN_VALUE << ~158 + 1) & ~0;
        // Integer.reverse(-1) is still -1, so ANDing with this mask keeps the index as it is.
        missingClassPrefixMask = Integer.reverse(-1);
        missingClassPrefixKey = Long.reverse(-652635524713065671L);
        missingClassSuffixIndex = Integer.reverse(-1073741824);
        missingClassSuffixKey = Long.reverse(-220289960485498055L);
        missingClassSuffixKeyMask = Long.reverse(720575940379279360L);
        duplicateIdPrefixIndex = Integer.reverse(536870912);
        duplicateIdPrefixKey = Long.reverse(-652635524713065671L);
        // Java keeps only the low five bits of an int shift distance, so 70 acts as 6 and -70 as
        // 26; since 6 + 26 = 32 the pair of shifts is a 32-bit rotation.
        duplicateIdSuffixIndex = 320 >>> 70 | 320 << -70;
        duplicateIdSuffixMask = Integer.reverse(-1);
        duplicateIdSuffixKey = Long.reverse(-652635524713065671L);
        duplicateClassPrefixIndex = Integer.reverse(1610612736);
        duplicateClassPrefixKey = Long.reverse(-220289960485498055L);
        duplicateClassPrefixKeyMask = Long.reverse(720575940379279360L);
        duplicateClassSuffixIndex = Integer.reverse(-536870912);
        duplicateClassSuffixKey = Long.reverse(-220289960485498055L);
        duplicateClassSuffixKeyMask = Long.reverse(720575940379279360L);
        clientSideNameIndex = Integer.reverse(268435456);
        clientSideNameKey = Long.reverse(-220289960485498055L);
        clientSideNameKeyMask = Long.reverse(720575940379279360L);
        serverSideNameIndex = Integer.reverse(-1879048192);
        serverSideNameKey = Long.reverse(-220289960485498055L);
        serverSideNameKeyMask = Long.reverse(720575940379279360L);
        // Same rotation idiom: 80 & 31 and -80 & 31 are both 16, so the value is rotated by half a
        // word to give the cache size.
        decryptedStringCount = 655360 >>> 80 | 655360 << -80;
        encryptedStringCount = Integer.reverse(1342177280);
        // Both arrays must be sized here before initStrings runs on the next line, or its stores
        // would hit a null array.
        decryptedStrings = new String[PacketRegistry.decryptedStringCount];
        encryptedStrings = new String[PacketRegistry.encryptedStringCount];
        // Running inside the static initializer means the table is filled before any constructor
        // or message helper can be reached.
        PacketRegistry.initStrings();
    }

    /**
     * Package-private, so registries are created and filled from inside this package only.
     */
    PacketRegistry(boolean clientSide) {
        this.clientSide = clientSide;
    }

    /**
     * The class token ties the reverse map to the same packet type the supplier produces, so
     * createPacket(id) and getPacketId(class) stay in step.
     */
    final <T extends Packet> void register(int packetId, Supplier<T> supplier, Class<T> clazz) {
        // HashMap.put replaces before the check, so on a duplicate id the new supplier is already
        // stored when the exception is thrown and packetIds is left untouched.
        if (this.packetSuppliers.put(packetId, supplier) != null) {
            throw new IllegalArgumentException(PacketRegistry.linkedString1(PacketRegistry.duplicateIdPrefixIndex, PacketRegistry.duplicateIdPrefixKey) + packetId + PacketRegistry.linkedString2(PacketRegistry.duplicateIdSuffixIndex & PacketRegistry.duplicateIdSuffixMask, PacketRegistry.duplicateIdSuffixKey));
        }
        // Reached only after the id is stored; on a duplicate class the id map already holds the
        // new supplier and the class map points at the new id when this throws.
        if (this.packetIds.put(clazz, packetId) != null) {
            throw new IllegalArgumentException(PacketRegistry.linkedString3(PacketRegistry.duplicateClassPrefixIndex, PacketRegistry.duplicateClassPrefixKey ^ PacketRegistry.duplicateClassPrefixKeyMask) + clazz + PacketRegistry.linkedString4(PacketRegistry.duplicateClassSuffixIndex, PacketRegistry.duplicateClassSuffixKey ^ PacketRegistry.duplicateClassSuffixKeyMask));
        }
    }

    /**
     * Returns whatever the registered supplier yields for this id; an id never registered is
     * reported as a BadPacketException rather than a null result.
     */
    public Packet createPacket(int packetId) {
        Supplier<? extends Packet> supplier = this.packetSuppliers.get(packetId);
        if (supplier == null) {
            throw new BadPacketException(PacketRegistry.linkedString5(PacketRegistry.missingIdPrefixIndex & PacketRegistry.missingIdPrefixMask, PacketRegistry.missingIdPrefixKey) + packetId + PacketRegistry.linkedString6(PacketRegistry.missingIdSuffixIndex, PacketRegistry.missingIdSuffixKey ^ PacketRegistry.missingIdSuffixKeyMask));
        }
        return supplier.get();
    }

    /**
     * Inverse of the registration made by register; the Integer found is unboxed on return.
     */
    public int getPacketId(Class<? extends Packet> clazz) {
        Integer id = this.packetIds.get(clazz);
        // A class never passed to register lands here, including a subclass of a registered class,
        // because the lookup uses the exact Class object.
        if (id == null) {
            throw new BadPacketException(PacketRegistry.linkedString7(PacketRegistry.missingClassPrefixIndex & PacketRegistry.missingClassPrefixMask, PacketRegistry.missingClassPrefixKey) + clazz + PacketRegistry.linkedString8(PacketRegistry.missingClassSuffixIndex, PacketRegistry.missingClassSuffixKey ^ PacketRegistry.missingClassSuffixKeyMask));
        }
        return id;
    }

    @Override
    public String toString() {
        // Each branch fetches its name through its own cached call site, so the first toString for
        // each side links a separate site.
        return this.clientSide ? PacketRegistry.siteFlushIcacheC(PacketRegistry.clientSideNameIndex, PacketRegistry.clientSideNameKey ^ PacketRegistry.clientSideNameKeyMask) : PacketRegistry.linkedString0(PacketRegistry.serverSideNameIndex, PacketRegistry.serverSideNameKey ^ PacketRegistry.serverSideNameKeyMask);
    }

    // Fills the encrypted string table; only the first block is loaded.
    private static void initStrings() {
        // Any Throwable, checked or not, is passed to rethrow and leaves the class initializer
        // unchanged in type.
        try {
            PacketRegistry.decryptKey = -7148701702538227905L;
            long keyL = PacketRegistry.decryptKey ^ 0xA9E5D1D11AB148FL;
            Cipher c = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            // The key long is split big-endian into eight bytes: for 0x0102030405060708 the loop
            // yields 01, 02 up to 08, byte i being bits 63-8i down to 56-8i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyL >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(keyL << 8 * i >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the same key derivation is repeated in a for each
            // string it decrypts.
            c.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    case 0:
                        PacketRegistry.encryptedStrings[0] = StringDecoder09.loadString("", (byte) 80, 70);
                        PacketRegistry.encryptedStrings[1] = ErrorMessageDecoder.decodeString("", (byte) 80, 66);
                        PacketRegistry.encryptedStrings[2] = StringDecoderG.resolveString("", (byte) 80, 68);
                        PacketRegistry.encryptedStrings[3] = MessageCatalogM.decodeString("", (byte) 80, 66);
                        PacketRegistry.encryptedStrings[4] = MessageCatalogF.readString("", (byte) 80, 65);
                        PacketRegistry.encryptedStrings[5] = MessageCatalogE.decodeString("", (byte) 80, 66);
                        PacketRegistry.encryptedStrings[6] = MessageCatalogG.resolveString("", (byte) 80, 68);
                        PacketRegistry.encryptedStrings[7] = MessageCatalogM.lookupString("", (byte) 80, 69);
                        PacketRegistry.encryptedStrings[8] = ErrorMessageDecoder.decodeString("", (byte) 80, 66);
                        PacketRegistry.encryptedStrings[9] = ErrorMessageDecoder.resolveString("", (byte) 80, 68);
                        break;
                    case 1:
                        PacketRegistry.encryptedStrings[0] = DescriptorCatalog.decodeString("", (byte) 80, 66);
                        PacketRegistry.encryptedStrings[1] = MessageCatalogC.decodeString("", (byte) 80, 66);
                        PacketRegistry.encryptedStrings[2] = StringDecoderE.lookupString("", (byte) 80, 69);
                        PacketRegistry.encryptedStrings[3] = MessageCatalogT.decodeString("", (byte) 80, 66);
                        PacketRegistry.encryptedStrings[4] = StringDecoder08.loadString("", (byte) 80, 70);
                        PacketRegistry.encryptedStrings[5] = MessageCatalogQ.decodeString("", (byte) 80, 66);
                        PacketRegistry.encryptedStrings[6] = MessageCatalogS.loadString("", (byte) 80, 70);
                        PacketRegistry.encryptedStrings[7] = MessageCatalogV.lookupString("", (byte) 80, 69);
                        PacketRegistry.encryptedStrings[8] = MessageCatalogG.resolveString("", (byte) 80, 68);
                        PacketRegistry.encryptedStrings[9] = MessageCatalogE.readString("", (byte) 80, 65);
                        break;
                    case 2:
                        PacketRegistry.encryptedStrings[0] = MessageCatalogS.decodeString("", (byte) 80, 66);
                        break;
                    case 4:
                        PacketRegistry.encryptedStrings[0] = StringDecoder09.loadString("", (byte) 80, 70);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable throwable) {
            throw PacketRegistry.rethrow(throwable);
        }
    }

    // Decrypts and caches the string at the given index; the bootstrap finds this method by the name "a".
    private static String a(int idx, long keyPrefix) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with two constants before use, so the same keyPrefix always
        // produces the same key, and decrypted text is cached per slot, not per key.
        long keyL = keyPrefix ^ 0x50L ^ 0xA9E5D1D11AB148FL;
        // Decryption runs at most once per slot while calls do not overlap; later calls return the
        // cached String from the last line.
        if (PacketRegistry.decryptedStrings[idx] == null) {
            Cipher c;
            SecretKeyFactory skf;
            try {
                c = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // Lookup failures are turned into an unchecked exception so callers only see the
                // declared crypto exceptions from the decrypt steps.
                throw new RuntimeException(StringDecoderEleven.lookupString("", (byte) 70, 69));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian split as in initStrings: the top byte first, then each next byte
            // taken by shifting it to the top and back down.
            keyBytes[0] = (byte)(keyL >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(keyL << 8 * i >>> 56);
            }
            c.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded to bytes, decrypted, and read as UTF-8; the resulting String
            // is stored so the next call for this slot skips all crypto work.
            PacketRegistry.decryptedStrings[idx] = new String(c.doFinal(Base64.getDecoder().decode(PacketRegistry.encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return PacketRegistry.decryptedStrings[idx];
    }

    /**
     * Finds a static method of this class by name and by a descriptor from the class loader,
     * adapts its handle to the requested call type with asType, and wraps it in a MutableCallSite;
     * any failure becomes a RuntimeException naming the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketRegistry.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageCatalogJ.descriptor("", (byte) 1, 67), PacketRegistry.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(MessageCatalogS.resolveString("", (byte) 1, 68) + name + MessageCatalogQ.lookupString("", (byte) 1, 69) + type.toString(), e);
        }
    }

    /**
     * Generic erasure turns the cast into a no-op, so a checked Throwable escapes without being
     * declared; the RuntimeException return type only lets callers write throw rethrow(t) so the
     * compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds, per numbered cell, either a linked value or the LinkageError met while linking it, so
     * each site is resolved once and a failure is replayed instead of retried.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells;
        final Object value;
        final LinkageError error;

        static {
            // Eleven cells: cell 0 for siteFlushIcacheC, cell 1 for the bootstrap handle, and
            // cells 2 to 10 for linkedString0 to linkedString8.
            cells = new AtomicReferenceArray<CallSiteCache>(11);
        }

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first thread to finish wins; a thread that loses the
         * race discards its own result and gets the stored one, so all callers of a cell share one
         * outcome.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored linkage failure on every call, so a cell that failed once fails the
         * same way each time after.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap handle with (lookup, name, type) and checks both that it returned a
         * CallSite and that the site's target type equals the requested type in args[2].
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            // A cause that is already a LinkageError is returned as is rather than wrapped again.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            // The new error is chained to the original cause when there is one, otherwise to the
            // reflective exception itself, so the stack trace keeps the source.
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used to pass on whatever the invoked target
         * throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Links cell 0 on first use and then calls its target with the (int, long) pair; a link
     * failure is cached so later calls throw the same error.
     */
    private static String siteFlushIcacheC(int key, long tag) {
        CallSiteCache hit = CallSiteCache.cells.get(0);
        if (hit == null) {
            try {
                hit = CallSiteCache.keep(0, CallSiteCache.site(siteBootstrapC(), MethodHandles.lookup(), "", siteTypeC()), null);
            }
            catch (LinkageError error) {
                hit = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            CallSite site = (CallSite)hit.get();
            // invokeExact demands the exact static call type (int, long)String, which is why key
            // and tag keep their declared types and the result is cast to String; any other type
            // throws WrongMethodTypeException.
            return (String)site.getTarget().invokeExact(key, tag);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the bootstrap handle once and caches it in cell 1; every message helper shares this
     * handle, so a failure here is replayed to all of them.
     */
    private static MethodHandle siteBootstrapC() {
        CallSiteCache hit = CallSiteCache.cells.get(1);
        if (hit == null) {
            try {
                hit = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PacketRegistry.class, "", siteBootstrapTypeC()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective lookup errors are converted into LinkageErrors before caching,
                // matching what CallSiteCache.get rethrows.
                hit = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            }
            catch (LinkageError error) {
                hit = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)hit.get();
    }

    private static MethodType siteBootstrapTypeC() {
        // Lookup, String, MethodType returning Object is the same signature as the bootstrap
        // method declared above.
        Class<?>[] p = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, p);
    }

    private static MethodType siteTypeC() {
        // The type every message helper calls with; CallSiteCache.site compares it against the
        // linked target's type.
        Class<?>[] p = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, p);
    }

    /**
     * Same lazy pattern as siteFlushIcacheC on its own cell 2; each helper from here on differs
     * only in its cell number, so helpers never share a linked site.
     */
    private static String linkedString0(int key, long tag) {
        CallSiteCache hit = CallSiteCache.cells.get(2);
        if (hit == null) {
            try {
                hit = CallSiteCache.keep(2, CallSiteCache.site(PacketRegistry.siteBootstrapC(), MethodHandles.lookup(), "", PacketRegistry.siteTypeC()), null);
            }
            catch (LinkageError error) {
                hit = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            CallSite site = (CallSite)hit.get();
            return (String)site.getTarget().invokeExact(key, tag);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 3; builds the start of the duplicate-id message in register.
     */
    private static String linkedString1(int key, long tag) {
        CallSiteCache hit = CallSiteCache.cells.get(3);
        if (hit == null) {
            try {
                hit = CallSiteCache.keep(3, CallSiteCache.site(PacketRegistry.siteBootstrapC(), MethodHandles.lookup(), "", PacketRegistry.siteTypeC()), null);
            }
            catch (LinkageError error) {
                hit = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            CallSite site = (CallSite)hit.get();
            return (String)site.getTarget().invokeExact(key, tag);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 4; supplies the text that follows the id in the duplicate-id message.
     */
    private static String linkedString2(int key, long tag) {
        CallSiteCache hit = CallSiteCache.cells.get(4);
        if (hit == null) {
            try {
                hit = CallSiteCache.keep(4, CallSiteCache.site(PacketRegistry.siteBootstrapC(), MethodHandles.lookup(), "", PacketRegistry.siteTypeC()), null);
            }
            catch (LinkageError error) {
                hit = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            CallSite site = (CallSite)hit.get();
            return (String)site.getTarget().invokeExact(key, tag);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 5; supplies the text before the class in the duplicate-class message.
     */
    private static String linkedString3(int key, long tag) {
        CallSiteCache hit = CallSiteCache.cells.get(5);
        if (hit == null) {
            try {
                hit = CallSiteCache.keep(5, CallSiteCache.site(PacketRegistry.siteBootstrapC(), MethodHandles.lookup(), "", PacketRegistry.siteTypeC()), null);
            }
            catch (LinkageError error) {
                hit = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            CallSite site = (CallSite)hit.get();
            return (String)site.getTarget().invokeExact(key, tag);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 6; supplies the text after the class in the duplicate-class message.
     */
    private static String linkedString4(int key, long tag) {
        CallSiteCache hit = CallSiteCache.cells.get(6);
        if (hit == null) {
            try {
                hit = CallSiteCache.keep(6, CallSiteCache.site(PacketRegistry.siteBootstrapC(), MethodHandles.lookup(), "", PacketRegistry.siteTypeC()), null);
            }
            catch (LinkageError error) {
                hit = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            CallSite site = (CallSite)hit.get();
            return (String)site.getTarget().invokeExact(key, tag);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 7; supplies the text before the id in createPacket's message.
     */
    private static String linkedString5(int key, long tag) {
        CallSiteCache hit = CallSiteCache.cells.get(7);
        if (hit == null) {
            try {
                hit = CallSiteCache.keep(7, CallSiteCache.site(PacketRegistry.siteBootstrapC(), MethodHandles.lookup(), "", PacketRegistry.siteTypeC()), null);
            }
            catch (LinkageError error) {
                hit = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            CallSite site = (CallSite)hit.get();
            return (String)site.getTarget().invokeExact(key, tag);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 8; supplies the text after the id in createPacket's message.
     */
    private static String linkedString6(int key, long tag) {
        CallSiteCache hit = CallSiteCache.cells.get(8);
        if (hit == null) {
            try {
                hit = CallSiteCache.keep(8, CallSiteCache.site(PacketRegistry.siteBootstrapC(), MethodHandles.lookup(), "", PacketRegistry.siteTypeC()), null);
            }
            catch (LinkageError error) {
                hit = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            CallSite site = (CallSite)hit.get();
            return (String)site.getTarget().invokeExact(key, tag);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 9; supplies the text before the class in getPacketId's message.
     */
    private static String linkedString7(int key, long tag) {
        CallSiteCache hit = CallSiteCache.cells.get(9);
        if (hit == null) {
            try {
                hit = CallSiteCache.keep(9, CallSiteCache.site(PacketRegistry.siteBootstrapC(), MethodHandles.lookup(), "", PacketRegistry.siteTypeC()), null);
            }
            catch (LinkageError error) {
                hit = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            CallSite site = (CallSite)hit.get();
            return (String)site.getTarget().invokeExact(key, tag);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 10, the last of the eleven cells; supplies the text after the class in getPacketId's
     * message.
     */
    private static String linkedString8(int key, long tag) {
        CallSiteCache hit = CallSiteCache.cells.get(10);
        if (hit == null) {
            try {
                hit = CallSiteCache.keep(10, CallSiteCache.site(PacketRegistry.siteBootstrapC(), MethodHandles.lookup(), "", PacketRegistry.siteTypeC()), null);
            }
            catch (LinkageError error) {
                hit = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            CallSite site = (CallSite)hit.get();
            return (String)site.getTarget().invokeExact(key, tag);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }
}
