/*
 * Watches inbound Netty messages and, for one reflectively found packet type, reads a String field
 * and an int field and reports them to the verification service before forwarding the message
 * unchanged. The static initializer runs in a fixed order: it sets index and key fields, allocates
 * the string tables, fills the encrypted table, and only then resolves labels and looks up the
 * packet class. Each label is read through a stringSiteN method that links a cached call site
 * whose target is the DES-based decrypt-and-cache method a. Linked sites, the bootstrap handle and
 * any linking error are kept in the shared Linkage.cells array, and decrypted strings in
 * decodedStrings. Packet lookup happens only when the current config reports a version older than
 * ConfigManager.encryptedStrings; otherwise the handler just passes every message through.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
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

public class AntiBotHandler2 extends ChannelDuplexHandler {

    /**
     * Plaintext cache that shares its indexes with encodedStrings; an entry stays null until a()
     * first decrypts it, so any index passed to a() must fit both arrays.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    /**
     * Set inside initEncodedStrings and XORed there with a fixed constant to form that method's
     * 64-bit key.
     */
    private static long desKeyBits;
    public static final String ROOT_LABEL;

    /**
     * These three stay null unless the version check passes and both field lookups succeed;
     * channelRead tests all three before touching a message.
     */
    private static Class<?> packetClass;
    private static Field nameField;
    private static Field valueField;

    /**
     * Indexes and key halves read only by the static initializer; each key passed to a string site
     * is the XOR of two of these masks.
     */
    private static int pairCount;
    private static int classIndex;
    private static int nameIndex;
    private static int indexB;
    private static int hostIndex;
    private static long tableSize;
    private static int limitIndex;
    private static int minusOneMask;
    private static int loggerIndex;
    private static long seedMaskA;
    private static int stringCount;
    private static long packetKeyMask;
    private static int nameIndexB;
    private static int decodedCount;
    private static int fieldIndex;
    private static int prefixIndex;
    private static long nameKeyMask;
    private static long keyMaskG;
    private static long keyMaskC;
    private static long keyMaskD;
    private static long keyMaskE;
    private static long nameKeyMask2;
    private static long keyMaskF;

    static {
        packetKeyMask = Long.reverse(-6629298651489370112L);
        decodedCount = 50331648 >>> 215 | 50331648 << ~215 + 1;
        stringCount = (12582912 >>> 85 | 12582912 << -85) & ~0;
        prefixIndex = 64 >>> 198 | 64 << ~198 + 1;
        nameKeyMask = Long.reverse(-2177696285369422783L);
        keyMaskG = Long.reverse(-6629298651489370112L);
        pairCount = 4 >>> 161 | 4 << -161;
        classIndex = Integer.reverse(0);
        hostIndex = Integer.reverse(1073741824);
        keyMaskC = Long.reverse(-2177696285369422783L);
        keyMaskD = Long.reverse(-6629298651489370112L);
        nameIndex = (Integer.MIN_VALUE >>> 191 | Integer.MIN_VALUE << -191) & ~0;
        indexB = Integer.reverse(-1073741824);
        nameKeyMask2 = Long.reverse(-2177696285369422783L);
        keyMaskF = Long.reverse(-6629298651489370112L);
        limitIndex = Integer.reverse(536870912);
        minusOneMask = Integer.reverse(-1);
        tableSize = Long.reverse(5028063118423370817L);
        nameIndexB = Integer.reverse(0);
        fieldIndex = Integer.reverse(0);
        loggerIndex = 5120 >>> 106 | 5120 << -106;
        seedMaskA = Long.reverse(-2177696285369422783L);
        keyMaskE = Long.reverse(-6629298651489370112L);
        // Both tables must exist before initEncodedStrings writes into encodedStrings and before
        // any string site reads through a().
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[stringCount];
        // Has to run before the next line, because a() decrypts from encodedStrings and would find
        // an empty slot otherwise.
        initEncodedStrings();
        ROOT_LABEL = stringSite0(prefixIndex, nameKeyMask ^ keyMaskG);
        // Any failure here is logged rather than rethrown, so class initialization still completes
        // and the handler forwards messages without inspecting them.
        try {
            // Resolve the packet class and its String/int fields reflectively
            if (ConfigManager.getCurrent().isOlderThan(ConfigManager.encryptedStrings)) {
                // Two candidate names are handed to findFirstClass; a null result raises the
                // exception below, which the surrounding catch logs.
                String[] names = new String[pairCount];
                names[classIndex] = stringSite1(hostIndex, keyMaskC ^ keyMaskD);
                names[nameIndex] = stringSite2(indexB, nameKeyMask2 ^ keyMaskF);
                packetClass = PlayerReflectionBridge.findFirstClass(names);
                if (packetClass == null) {
                    throw new RuntimeException(stringSite3(limitIndex & minusOneMask, tableSize));
                }
                // Fields are picked by declared type and position, so changing the packet's field
                // layout changes what is read.
                nameField = ReflectionUtil.findFieldOfType(packetClass, String.class, nameIndexB);
                valueField = ReflectionUtil.findFieldOfType(packetClass, int.class, fieldIndex);
            }
        } catch (Exception e) {
            Logger2.logError(stringSite4(loggerIndex, seedMaskA ^ keyMaskE), e);
        }
    }

    // Bootstrap for the string call sites: links them to the static method "a"
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The static target is adapted with asType to the requested type; Linkage.site later
            // rejects the site if that adapted type differs from the one asked for.
            var site = new MutableCallSite(lookup.findStatic(AntiBotHandler2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderTwo.reveal("", (byte) 6, 69), AntiBotHandler2.class.getClassLoader())).asType(type));
            return site;
        } catch (Exception e) {
            // Any lookup or type failure is rethrown unchecked, with the requested name and type
            // appended to the message.
            throw new RuntimeException(MessageCatalogE.decode("", (byte) 6, 65) + name + ExceptionMessages.reveal("", (byte) 6, 69) + type.toString(), e);
        }
    }

    /**
     * Index and key half for the message logged when channelRead fails.
     */
    private static int errorIndex = Integer.reverse(0);

    private static long errorKeyMask = Long.reverse(-2177696285369422783L);

    /**
     * Receives every matching packet seen by this connection's handler together with the
     * connection object.
     */
    private final ConnectionListener2 verificationService;
    private final PlayerConnection config;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            if (packetClass != null && nameField != null && valueField != null) {
                // Exact class comparison, so subclasses of the packet class are not inspected;
                // offline connections are skipped too.
                if (msg.getClass() == packetClass && this.config.isOnline()) {
                    String name = (String) nameField.get(msg);
                    // Field.get returns a boxed Integer, which this cast unboxes.
                    int value = (int) valueField.get(msg);
                    this.verificationService.onAction(this.config, name, value);
                }
            }
        } catch (Exception e) {
            // Errors from reading the fields or from onAction are logged and never stop the
            // message.
            Logger2.logError(stringSite5(errorIndex, errorKeyMask ^ packetKeyMask), e);
        } finally {
            // In finally so the message always continues down the pipeline, even when inspection
            // or logging throws.
            super.channelRead(ctx, msg);
        }
    }

    public AntiBotHandler2(ConnectionListener2 verificationService, PlayerConnection config) {
        this.verificationService = verificationService;
        this.config = config;
    }

    private static void initEncodedStrings() {
        desKeyBits = -9064484308174838905L;
        // XOR of two fixed longs yields the 64-bit value that becomes the eight DES key bytes.
        long k = desKeyBits ^ 0xccb3c95743c6be5cL;
        Cipher c = null;
        SecretKeyFactory f = null;
        try {
            c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Spread the 64-bit key over 8 bytes, most significant first
            byte[] bb = new byte[8];
            bb[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; ++i) bb[i] = (byte) ((k << (i * 8)) >>> 56);
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(bb)), new IvParameterSpec(new byte[8]));
            // With n set to 1 the loop runs once with step 0, filling slots 0 through 5.
            int n = 1;
            for (int step = 0; step < n; ++step) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = StringDecoderTwo.decode("", (byte) 97, 65);
                        encodedStrings[1] = MessageCatalogQ.restore("", (byte) 97, 70);
                        encodedStrings[2] = MessageCatalogJ.decode("", (byte) 97, 65);
                        encodedStrings[3] = StringDecoder08.decipher("", (byte) 97, 67);
                        encodedStrings[4] = MessageCatalogL.unmask("", (byte) 97, 68);
                        encodedStrings[5] = MessageCatalogS.decipher("", (byte) 97, 67);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderD.decipher("", (byte) 97, 67);
                        encodedStrings[1] = ErrorMessageDecoder.restore("", (byte) 97, 70);
                        encodedStrings[2] = StringDecoderEleven.unmask("", (byte) 97, 68);
                        encodedStrings[3] = MessageCatalogR.restore("", (byte) 97, 70);
                        encodedStrings[4] = MessageCatalogE.unscramble("", (byte) 97, 66);
                        encodedStrings[5] = MessageCatalogF.decipher("", (byte) 97, 67);
                        break;
                    case 2:
                        encodedStrings[0] = ErrorMessageDecoder.unmask("", (byte) 97, 68);
                        break;
                    case 4:
                        encodedStrings[0] = MessageCatalogR.decode("", (byte) 97, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable x) {
            throw sneakyThrow(x);
        }
    }

    // Decrypts and caches the string at the given index; reached through the string call sites
    private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is combined with two fixed constants before being split into key bytes
        // the same way as in initEncodedStrings.
        long k = key ^ 0x25L ^ 0xccb3c95743c6be5cL;
        // Decryption runs only on the first request for an index; later calls return the cached
        // string. Two threads arriving together may both decrypt, and the later write is the one
        // kept.
        if (decodedStrings[i] == null) {
            Cipher c = null;
            SecretKeyFactory f = null;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageCatalogO.restore("", (byte) 4, 70));
            }
            byte[] bb = new byte[8];
            bb[0] = (byte) (k >>> 56);
            for (int i1 = 1; i1 < 8; ++i1) bb[i1] = (byte) ((k << (i1 * 8)) >>> 56);
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(bb)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it with a zero IV, and reads the bytes as
            // UTF-8.
            decodedStrings[i] = new String(c.doFinal(java.util.Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
        }
        return decodedStrings[i];
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates undeclared;
        // the RuntimeException return type lets callers write throw sneakyThrow(x).
        throw (T) thrown;
    }

    /**
     * Cell 0 caches this site. The first call links it through bootstrapHandle; a LinkageError is
     * cached as well, so every later call rethrows it from get() instead of linking again.
     * invokeExact needs the exact (int, long) to String type that stringSiteType gives.
     */
    private static String stringSite0(int i, long key) {
        Linkage outcome = Linkage.cells.get(0);
        if (outcome == null) {
            try {
                outcome = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                outcome = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) outcome.get()).getTarget().invokeExact(i, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by all six string sites; a failed lookup becomes a
     * cached LinkageError through Linkage.failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage outcome = Linkage.cells.get(1);
        if (outcome == null) {
            try {
                outcome = Linkage.keep(1, MethodHandles.lookup().findStatic(AntiBotHandler2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                outcome = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                outcome = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) outcome.get();
    }

    private static MethodType bootstrapType() {
        // Must match bootstrap's parameter list exactly, or findStatic fails and the error is
        // cached in cell 1.
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSiteType() {
        // Passed as the requested site type; Linkage.site compares the linked target's type
        // against it.
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Same linking and caching as stringSite0, using cell 2.
     */
    private static String stringSite1(int i, long key) {
        Linkage outcome = Linkage.cells.get(2);
        if (outcome == null) {
            try {
                outcome = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                outcome = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) outcome.get()).getTarget().invokeExact(i, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same linking and caching as stringSite0, using cell 3.
     */
    private static String stringSite2(int i, long key) {
        Linkage outcome = Linkage.cells.get(3);
        if (outcome == null) {
            try {
                outcome = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                outcome = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) outcome.get()).getTarget().invokeExact(i, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same linking and caching as stringSite0, using cell 4.
     */
    private static String stringSite3(int i, long key) {
        Linkage outcome = Linkage.cells.get(4);
        if (outcome == null) {
            try {
                outcome = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                outcome = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) outcome.get()).getTarget().invokeExact(i, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same linking and caching as stringSite0, using cell 5.
     */
    private static String stringSite4(int i, long key) {
        Linkage outcome = Linkage.cells.get(5);
        if (outcome == null) {
            try {
                outcome = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                outcome = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) outcome.get()).getTarget().invokeExact(i, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same linking and caching as stringSite0, using cell 6.
     */
    private static String stringSite5(int i, long key) {
        Linkage outcome = Linkage.cells.get(6);
        if (outcome == null) {
            try {
                outcome = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                outcome = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) outcome.get()).getTarget().invokeExact(i, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    // Caches the linked call sites and handles, or the error raised while linking them
    private static final class Linkage {
        /**
         * Seven slots: cells 0 and 2 to 6 hold call sites for stringSite0 to stringSite5, and cell
         * 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first outcome stored in a cell stay; reading the cell back
         * means racing callers all use that same outcome, even if theirs lost.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the linked object, or rethrows the stored error on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested MethodType; a non-CallSite result or a target of a
         * different type is turned into an error, and non-Error throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects bootstraps with fewer than two parameters or without a Lookup first, then passes
         * the bootstrap result through identity of the class in arguments[2], which casts it to
         * that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         * A cause that is already a LinkageError is returned as is. Otherwise the exception type
         * picks the error: NoSuchMethodException gives NoSuchMethodError, IllegalAccessException
         * gives IllegalAccessError, and anything else gives IncompatibleClassChangeError, with the
         * cause kept.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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

        /**
         * Same unchecked rethrow as sneakyThrow, so stringSiteN can pass on whatever invokeExact
         * raised.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
