/*
 * Selects the primary packet of a CompositeSelector only for the ProtocolDirection it was built
 * with, and otherwise throws with a message assembled from strings decrypted at run time. Those
 * strings come from two call sites, decryptSite0 and decryptSite1. Each is linked on first use by
 * invoking the handle from bootstrapHandle, then called with an index and a long key. The static
 * state holds Base64 cipher texts, filled once by the static initializer, and a parallel cache of
 * plain strings that a fills lazily with DES in decrypt mode. CallSiteLinkage keeps each linked
 * handle or linkage error in a shared atomic slot.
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

public class EncryptedStrings4 extends CompositeSelector {

    /**
     * Index and key arguments for the decrypted message pieces in select: defaultIndex pairs with
     * siteKey for decryptSite0, and siteIndex pairs with siteSeed for decryptSite1.
     */
    private static int defaultIndex = Integer.reverse(0);
    private static long masterKey;
    private static long siteSeed;
    /**
     * Base64 text per index; a decrypts the entry with the same index into plainCache.
     */
    private static String[] cipherTexts;
    private static int cipherSize;
    private static int cacheSize;
    /**
     * A null slot means a has not yet decrypted that index; after success the slot holds the
     * string that later calls return.
     */
    private static String[] plainCache;
    /**
     * The only direction select accepts.
     */
    private final ProtocolDirection owner;
    private static int siteIndex;
    private static long siteKey = Long.reverse(7731760717619212996L);

    @Override
    @Nullable
    public VarIntPacket select(ProtocolDirection direction) {
        // Any direction other than owner throws, so a selector built for one side is never served
        // to the other; the message places the given direction and the owner after two decrypted
        // fragments.
        if (direction != this.owner) {
            throw new IllegalStateException(decryptSite0(defaultIndex, siteKey) + direction + decryptSite1(siteIndex, siteSeed) + this.owner);
        } else {
            return super.primary;
        }
    }

    /**
     * Stores owner for the check in select; packet goes to CompositeSelector with its two other
     * arguments null.
     */
    public EncryptedStrings4(VarIntPacket packet, ProtocolDirection owner) {
        super(packet, null, null);
        this.owner = owner;
    }

    // Derives a DES key from the caller key and decrypts the cached cipher text on first use.
    private static String a(int index, long callerKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is callerKey XORed with two constants, so it changes with every caller key.
        long key = callerKey ^ 0x61L ^ 0x4985156df04d3de8L;
        if (plainCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorText.decode("", (byte) 124, 67));
            }
            byte[] keyBytes = new byte[8];
            // Splits the key into bytes from the most significant down: key 0x0102030405060708
            // gives keyBytes 01, 02, 03, 04, 05, 06, 07, 08, because shifting left by i*8 and then
            // right by 56 isolates byte i.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // A Base64, padding or block-size failure is thrown before the assignment, so the slot
            // stays null and the next call tries again.
            plainCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(cipherTexts[index])), StandardCharsets.UTF_8);
        }
        return plainCache[index];
    }

    /**
     * Runs once from the static initializer, after both arrays exist; with rounds set to one, only
     * case 0 runs and fills slots 0 and 1. Any throwable leaves through sneakyThrow unwrapped, so
     * class initialization fails.
     */
    private static void populateCipherTexts() {
        try {
            masterKey = 2543619468620018359L;
            // Here masterKey is XORed with one constant; the bytes are laid out as in a.
            long key = masterKey ^ 0x4985156df04d3de8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        cipherTexts[0] = StringTable.unscramble("", (byte) 119, 66);
                        cipherTexts[1] = StringVault.unmask("", (byte) 119, 65);
                        break;
                    case 1:
                        cipherTexts[0] = StringStore.decrypt("", (byte) 119, 70);
                        cipherTexts[1] = StringArchive.decipher("", (byte) 119, 69);
                        break;
                    case 2:
                        cipherTexts[0] = StringPool.decode("", (byte) 119, 67);
                        break;
                    case 4:
                        cipherTexts[0] = StringBank.decode("", (byte) 119, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Looks up a static method of this class, adapts it with asType to the requested call-site
     * type and wraps it in a MutableCallSite. Any lookup failure becomes a RuntimeException naming
     * the call-site name and type, with the original as cause.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(EncryptedStrings4.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecryptErrorHelper.decode("", (byte) 94, 67), EncryptedStrings4.class.getClassLoader()));
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.decode("", (byte) 94, 67) + name + ConstantDecoder.decrypt("", (byte) 94, 70) + type.toString(), e);
        }
    }

    /**
     * Erasure makes the cast unchecked, so any Throwable, checked ones included, propagates
     * unchanged; the RuntimeException return type only lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The first call invokes the bootstrap handle with this class's lookup, an empty name and the
     * type from decryptType, then records the call site or the LinkageError in slot 0. Later calls
     * reuse the site, or rethrow the recorded error, and call its target with exactly an int and a
     * long. Whatever the target throws is rethrown as is.
     */
    private static String decryptSite0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle; failure converts reflective exceptions into the matching
     * LinkageError, so a failed lookup is recorded once and rethrown on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedStrings4.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, String and MethodType returning Object, matching the three arguments that the
     * decryptSite methods pass to site.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * site checks that the linked target has exactly this type, which invokeExact in the
     * decryptSite methods depends on.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same steps as decryptSite0 but in slot 2, so the two sites link and fail independently.
     */
    private static String decryptSite1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    static {
        // A right rotation: int shift distances use only their low five bits, so 141 acts as 13
        // and -141 as 19.
        siteIndex = 8192 >>> 141 | 8192 << -141;
        siteSeed = Long.reverse(7731760717619212996L);
        // Both lengths come from the same expression, and both arrays are created before
        // populateCipherTexts writes into them; the field initializers of defaultIndex and siteKey
        // have already run, in text order.
        cacheSize = Integer.reverse(1073741824);
        cipherSize = Integer.reverse(1073741824);
        plainCache = new String[cacheSize];
        cipherTexts = new String[cipherSize];
        populateCipherTexts();
    }

    /**
     * Holds either a linked value or the LinkageError that linking raised; cells has one slot per
     * lazily linked item: 0 for decryptSite0, 1 for the bootstrap handle and 2 for decryptSite1.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets the first stored result win when threads race, and
         * returning cells.get hands every caller that same winner.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * A recorded error is rethrown on every call, so a failed link fails the same way each
         * time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * args are the lookup, name and type, in that order; the result must be a CallSite whose
         * target type equals args[2]. Errors pass through unchanged, and anything else is wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object result = bootstrap.invokeWithArguments(args);
                    return MethodHandles.identity((Class<?>)args[2]).invoke(result);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Reuses the cause when it is already a LinkageError. Otherwise it picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, falling
         * back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError) {
                return (LinkageError)x.getCause();
            } else {
                LinkageError le = new IncompatibleClassChangeError(x.getMessage());
                if (x instanceof IllegalAccessException) {
                    le = new IllegalAccessError(x.getMessage());
                }

                if (x instanceof NoSuchMethodException) {
                    le = new NoSuchMethodError(x.getMessage());
                }

                if (x instanceof NoSuchFieldException) {
                    le = new NoSuchFieldError(x.getMessage());
                }

                // Chains the underlying cause when there is one, else the reflective exception
                // itself.
                le.initCause(x.getCause() == null ? x : x.getCause());
                return le;
            }
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used after invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T)x;
        }
    }
}
