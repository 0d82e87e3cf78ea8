/*
 * Holds a lazily decrypted string table. The static initializer sizes the arrays and fills the
 * encoded table. It then resolves decodedLabel by invoking a call site, linked through the
 * interpolate bootstrap, to a(int, long). That method DES-decrypts a Base64 entry with a key
 * derived from its long argument and caches the text. The bootstrap handle and the call site are
 * each stored once in CallSiteLinkage cells, so later calls reuse them or rethrow the same stored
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesStringTable {

    private static String[] decodedCache;
    private static int labelIndex;
    private static long labelKeyMask;
    private static String[] encodedTable;
    private static int tableSize;
    public static final long startMillis;
    public static final int maskValue;
    public static final String decodedLabel;
    private static int maskValueInit;
    /**
     * Shift counts are taken modulo 32, so this is a rotate: 217 becomes 25 and -217 becomes 7,
     * giving (2^25 >>> 25) | (2^25 << 7) = 1 | 0 = 1 cache slot.
     */
    private static int cacheSize = 33554432 >>> 217 | 33554432 << -217;
    private static int cellSlotCountInit;
    public static final int cellSlotCount;
    private static long tableSeed;
    private static long labelKeyPart;

    static {
        // Integer.MIN_VALUE has only bit 31 set; reversed, only bit 0 remains, so the table holds
        // 1 entry, matching the one-slot cache.
        tableSize = Integer.reverse(Integer.MIN_VALUE);
        // Evaluates to 0, the only index valid in both one-element arrays.
        labelIndex = 0 >>> 0 | 0 << -0;
        labelKeyPart = Long.reverse(-8352008535085779015L);
        labelKeyMask = Long.reverse(5620492334958379008L);
        // Same rotate form: 215 and -215 reduce to 23 and 9, so (2^24 >>> 23) | (2^24 << 9) = 2 |
        // 0 = 2.
        cellSlotCountInit = 16777216 >>> 215 | 16777216 << ~215 + 1;
        // 1610612736 has only bits 29 and 30 set; reversed they become bits 2 and 1, giving 6.
        maskValueInit = Integer.reverse(1610612736);
        // Both arrays must exist before initTables writes encodedTable[0] and before the label
        // lookup reads them.
        decodedCache = new String[cacheSize];
        encodedTable = new String[tableSize];

        initTables();
        // Must follow initTables, because the decryption in a reads encodedTable at this index.
        decodedLabel = invokeSite(labelIndex, labelKeyPart ^ labelKeyMask);
        cellSlotCount = cellSlotCountInit;
        maskValue = maskValueInit;
        startMillis = System.currentTimeMillis();
    }

    private static void initTables() {
        try {
            tableSeed = -7066582538005911503L;

            long secondPhase = tableSeed ^ 0xfc4d91bc18465902L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            // Splits the long into 8 key bytes, most significant first. Shifting left by 8*i and
            // then unsigned right by 56 isolates byte i, so 0x0102030405060708L yields 01, 02, …,
            // 08.
            keyBytes[0] = (byte) (secondPhase >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (secondPhase << (i * 8) >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);

            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

            int execute = 1;

            // Fills the encoded table; only the first entry is reached
            for (int idx = 0; idx < execute; idx++) {
                switch (idx) {
                    case 0:
                        encodedTable[0] = StringDecoder3.decode("", (byte) 80, 67);
                        break;

                    case 1:
                        encodedTable[0] = StringDecoder3.decodeAlternate("", (byte) 80, 68);
                        break;

                    case 2:
                        encodedTable[0] = StringDecoder03.decode("", (byte) 80, 68);
                        break;

                    case 4:
                        encodedTable[0] = StringDecoder4.decode("", (byte) 80, 69);
                        break;

                    default:
                        break;
                }
            }

        } catch (Throwable t) {
            // Any failure, checked or not, escapes unwrapped. Thrown from the static initializer,
            // it reaches the class's first user as an ExceptionInInitializerError, or as itself if
            // it is already an Error.
            throw rethrowUnchecked(t);
        }
    }

    // Looked up by the name "a" from interpolate
    private static String a(int index, long input) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = input;
        long dynKey = key ^ 0x72L;
        // The effective key is input ^ 0x72 ^ the same constant initTables mixes into tableSeed,
        // so callers pass a value already combined from their own key parts.
        long finalKey = 0xfc4d91bc18465902L ^ dynKey;

        // index must be below both array sizes (1), or this throws ArrayIndexOutOfBoundsException.
        // Decryption runs only on a cache miss, so repeated lookups return the stored String.
        String result = decodedCache[index];

        if (result == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            } catch (Exception e) {
                // A cipher or key factory that cannot be created becomes a RuntimeException with a
                // decoded message; the original exception is not attached.
                throw new RuntimeException(StringDecoder8.decode("", (byte) 54, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (finalKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (finalKey << (i * 8) >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);

            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

            // The entry is Base64-decoded, decrypted with doFinal and read as UTF-8. Errors such
            // as BadPaddingException propagate, because a declares them instead of catching them.
            decodedCache[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encodedTable[index])), StandardCharsets.UTF_8
            );
        }

        return decodedCache[index];
    }

    // Bootstrap for the string call site: binds it to a(int, long)
    private static Object interpolate(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // The target is found by name and by a descriptor decoded at run time, with this
            // class's loader resolving the types it names.
            MethodHandle management = caller.findStatic(
                    DesStringTable.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder10.decode("", (byte) 36, 70), DesStringTable.class.getClassLoader())
            );

            // asType adapts the handle to the type the call site requested, and a MutableCallSite
            // allows its target to be swapped later.
            CallSite site = new MutableCallSite(management.asType(type));
            return site;
        } catch (Exception e) {
            // The requested name and type go into the message, with the original exception kept as
            // the cause.
            throw new RuntimeException(ErrorMessages.decode("", (byte) 36, 69) + name + StringDecoder09.decode("", (byte) 36, 67) + type.toString(), e);
        }
    }

    private static String invokeSite(int tableIdx, long key) {
        // Cell 0 caches the linked call site. A LinkageError is cached too, so later calls rethrow
        // it instead of retrying the link.
        CallSiteLinkage site = CallSiteLinkage.cells.get(0);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(0, CallSiteLinkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        invokeSiteType()
                ), null);
            } catch (LinkageError fail) {
                site = CallSiteLinkage.keep(0, null, fail);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String. site already
            // checked this against invokeSiteType, and the String cast plus the int and long
            // arguments keep the call's type identical.
            return (String) ((CallSite) site.get()).getTarget().invokeExact(tableIdx, key);
        } catch (Throwable t) {
            // pass rethrows the throwable as is, checked or not; its RuntimeException return type
            // lets this line be written as a throw.
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle the same way; failure first turns reflective lookup
        // errors into the matching LinkageError.
        CallSiteLinkage m = CallSiteLinkage.cells.get(1);
        if (m == null) {
            try {
                m = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(
                        DesStringTable.class,
                        new String(),
                        bootstrapType()
                ), null);
            } catch (ReflectiveOperationException fail) {
                m = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(fail));
            } catch (LinkageError fail) {
                m = CallSiteLinkage.keep(1, null, fail);
            }
        }
        return (MethodHandle) m.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType invokeSiteType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    /**
     * A one-shot holder for a linkage result: either a value or the error that prevented it,
     * stored by cell index in cells 0 and 1.
     */
    private static final class CallSiteLinkage {
        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty cell, and reading the cell back returns
            // whichever holder won, so racing threads all see one result.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        private Object get() {
            // A stored error is rethrown on every access, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        private static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are (lookup, name, type), so arguments[2] is the call site type
                // the target must match exactly. A non-CallSite result or a mismatched type is
                // wrapped in BootstrapMethodError, while Errors pass through unchanged.
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error fail) {
                throw fail;
            } catch (Throwable fail) {
                throw new BootstrapMethodError(fail);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error fail) {
                throw fail;
            } catch (Throwable fail) {
                throw new BootstrapMethodError(fail);
            }
        }

        private static LinkageError failure(ReflectiveOperationException fail) {
            // A LinkageError cause is returned directly. Otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
            // IncompatibleClassChangeError for anything else. The cause, or the exception itself
            // when it has none, is attached.
            if (fail.getCause() instanceof LinkageError) {
                return (LinkageError) fail.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(fail.getMessage());
            if (fail instanceof IllegalAccessException) {
                result = new IllegalAccessError(fail.getMessage());
            }
            if (fail instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(fail.getMessage());
            }
            if (fail instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(fail.getMessage());
            }
            result.initCause(fail.getCause() == null ? fail : fail.getCause());
            return result;
        }

        private static <T extends Throwable> RuntimeException pass(Throwable fail) throws T {
            throw (T) fail;
        }
    }

    /**
     * The same unchecked rethrow as pass, used by initTables.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
