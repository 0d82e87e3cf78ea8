/*
 * Wraps a plain text label and, in toString, surrounds it with two strings decrypted at run time
 * from a two-entry Base64 table. The static initializer sizes the tables and fills the encrypted
 * entries. Each lookup goes through a lazily linked MutableCallSite whose bootstrap, c, binds it
 * to a(int, long); that method decrypts an entry with a key derived from the long argument and
 * caches the plaintext. CallSiteCell keeps the bootstrap handle and both call sites in a
 * three-slot atomic array, so each link happens once and a linking failure is remembered and
 * rethrown on every later call.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedLabel implements TextHolder {
    private static int cacheSize;
    private static long cipherKey;
    private static int valueSize;
    /**
     * Evaluates to 0, because every shifted term is 0 and & ~0 keeps it, so toString asks for
     * table entry 0 first.
     */
    private static int siteIndex = (0 >>> 7 << 7 | 0 << ~7 + 1) & ~0;
    private final String label;
    private static long hitResult;

    /**
     * Returns the bare label, unlike toString, which adds the decrypted prefix and suffix.
     */
    @Override
    public String getText() {
        return this.label;
    }

    private static int shiftMask;

    // Bootstrap for the linked call sites: binds them to the string decryptor a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The found handle is adapted with asType to the type the call site was requested with,
        // which is siteType's (int, long)String. Any lookup failure is wrapped with the requested
        // name and type added to the message.
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedLabel.class, new String(new byte[]{0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderTwo.decode("\u04ff\u0521\u0523\u0503\u0527\u0546\u053e\u0554\u0540\u050f\u054d\u0543\u0551\u054b\u0514\u0539\u055b\u055a\u0552\u0558\u0552\u0527", (byte) 27, 70), EncryptedLabel.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CipherStringsFour.decode("\u0118\u0125\u0124\u00e7\u0127\u0123\u011e\u0127\u0132\u0121\u00ee\u0121\u012f\u0136\u012c\u0126\u0134\u013a\u00f6\u046e\u0492\u0489\u0491\u0491\u0481\u0487\u0495\u0473\u0477\u010c", (byte) 27, 66) + name + DecoderTwo.decodeSecondary("\u0440", (byte) 27, 68) + type.toString(), e);
        }
    }

    private static String[] encodedStrings;

    EncryptedLabel(String text) {
        this.label = text;
    }

    @Override
    public String toString() {
        // stepSize & shiftMask is 1 & -1 = 1, so the label sits between decrypted entries 0 and 1.
        // hitResult and lookupSeed hold the same reversed constant, which is the key passed to a.
        return invokeLinkedA(siteIndex, hitResult) + this.label + invokeLinkedB(stepSize & shiftMask, lookupSeed);
    }

    private static long lookupSeed;

    // Decrypts the table entry at the given index once and caches the result
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        byte[] keyBytes = new byte[8];
        // The caller's key is mixed with two constants to give the 64-bit value whose eight bytes
        // become the DESKeySpec key.
        long keyMaterial = key ^ '5' ^ 0x440b9a3b3ccef983L;
        // Decryption runs only on the first request for an index, and later calls return the
        // cached string. An index other than 0 or 1 throws ArrayIndexOutOfBoundsException.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherStringsTen.decode("\u0126\u0133\u0132\u00f5\u0135\u0131\u012c\u0135\u0140\u012f\u00fc\u012f\u013d\u0144\u013a\u0134\u0142\u0148\u0104\u047c\u04a0\u0497\u049f\u049f\u048f\u0495\u04a3\u0481\u0485", (byte) 34, 66));
            }

            // Big-endian split: keyBytes[0] is the top byte and keyBytes[i] is byte i counted from
            // the top, because shifting left by i*8 and then right by 56 isolates that byte.
            keyBytes[0] = (byte) (keyMaterial >>> 56);
            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((keyMaterial << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the table entry is Base64-decoded, decrypted and read
            // as UTF-8.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    private static int stepSize;
    static {
        // Bit reversal turns 1 << 30 into 2 and Integer.MIN_VALUE into 1, and leaves -1 as -1. So
        // both tables get two slots, stepSize is 1 and shiftMask is all ones.
        hitResult = Long.reverse(4294804967528449158L);
        stepSize = Integer.reverse(Integer.MIN_VALUE);
        shiftMask = Integer.reverse(-1);
        lookupSeed = Long.reverse(4294804967528449158L);
        cacheSize = Integer.reverse(1 << 30);
        valueSize = Integer.reverse(1 << 30);
        // The tables are allocated before initTables runs, because it writes into encodedStrings
        // and a later reads decodedCache.
        decodedCache = new String[cacheSize];
        encodedStrings = new String[valueSize];
        initTables();
    }
    private static String[] decodedCache;

    private static void initTables() {
        byte stage = 0;
        try {
            cipherKey = 6999641308602849769L;
            long keyMaterial = cipherKey ^ 0x440B9A3B3CCEF983L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{
                    68, 69, 83, 47, 67, 66, 67, 47, 80,
                    75, 67, 83, 53, 80, 97, 100, 100,
                    105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
                    0x44, 0x2d + 0x18, 0x15 + 0x3e
            }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyMaterial >>> 56);
            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((keyMaterial << i * 8 >>> 56));
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With stage at 0, the first case fills both slots, which are entries 0 and 1 that
            // toString reads.
            switch (stage) {
                case 0:  encodedStrings[0] = DecoderFour.decode("\u0535\u0549\u0509\u0524\u0510\u0510\u0548\u052c\u0556\u0552\u053e\u054c\u051f\u052d\u0544\u052d\u0550\u0551\u055c\u0535\u0529\u0549\u0546\u0522\u054e\u053b\u052d\u054a\u0563\u054a\u0553\u054c\u055f\u052e\u0561\u0530\u0571\u056a\u0551\u0553\u0577\u0573\u0536\u0544", (byte) 32, 70);
                    encodedStrings[1] = DecoderThree.decode("\u046c\u0466\u044e\u0460\u044f\u0483\u0466\u0487\u048d\u0492\u048a\u045d", (byte) 32, 68);
                    break;
                case 1:  encodedStrings[0] = EncodedStrings05.decode("\u0118\u012c\u00ec\u0107\u00f3\u00f3\u012b\u010f\u0139\u0135\u0121\u012f\u0102\u0110\u0127\u0110\u0133\u0134\u013f\u0118\u010c\u012c\u0129\u0105\u0131\u011e\u0110\u012d\u0146\u012d\u0136\u012f\u0126\u014a\u0157\u0117\u0158\u014f\u014d\u0153\u015b\u0118\u0132\u0127", (byte) 32, 65);
                    encodedStrings[1] = MessageStringsH.decode("\u0112\u0133\u010c\u0139\u010d\u0113\u013f\u00f1\u00fb\u0135\u0101\u0107", (byte) 32, 66);
                    break;
                case 2:  encodedStrings[0] = EncodedStrings10.decode("\u0530\u054e\u0524\u0523\u052c\u0545\u0516\u053c\u0552\u0534\u053a\u054d\u0562\u052d\u0538\u0540\u0552\u0550\u0560\u0520\u0523\u0568\u052f\u0530", (byte) 32, 69);
                    break;
                case 4:  encodedStrings[0] = DecoderOne.decode("\u0449\u0485\u047b\u0489\u0483\u0489\u0472\u0496\u0468\u0456\u046c\u045d", (byte) 32, 68);
                    break;
                default:
                    break;
            }
        } catch (Throwable thrown) {
            // The failure is rethrown as it is, without being declared, so class initialization
            // fails.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Erasure makes the cast a no-op, so any Throwable, checked ones included, is thrown
     * unchanged. The declared RuntimeException return type lets callers write throw before the
     * call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds either a linked result or the LinkageError from linking it. Slots 0 and 2 hold the two
     * call sites, and slot 1 holds the bootstrap handle.
     */
    private static final class CallSiteCell {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);

        CallSiteCell(Object o, LinkageError linkageError) {
            value = o;
            error = linkageError;
        }

        static CallSiteCell keep(int linkedSite, Object callSite, LinkageError linkageError) {
            // compareAndSet keeps only the first cell stored in a slot, so when two threads link
            // at once, both go on with the same winner.
            cells.compareAndSet(linkedSite, null, new CallSiteCell(callSite, linkageError));
            return cells.get(linkedSite);
        }

        Object get() {
            // A stored failure is rethrown on every use instead of retrying the link.
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Runs the bootstrap with lookup, name and type, then requires that it returned a CallSite
         * whose target type equals the requested type. Errors pass through, and anything else
         * becomes a BootstrapMethodError.
         */
        static Object link(MethodHandle methodHandle, Object... args) {
            try {
                Object obj = methodHandle.invokeWithArguments(args);
                if (!(obj instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) obj).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return obj;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used when an invoked target throws.
         */
        static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
            throw (T)(t);
        }

        static Object linkConstant(MethodHandle methodHandle, Object... args) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>)args[2]).invoke(methodHandle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Maps a reflective failure to the matching linkage error, for example
         * NoSuchMethodException to NoSuchMethodError. A cause that is already a LinkageError is
         * returned directly; otherwise the new error's cause is the original cause or, if there is
         * none, the exception itself.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError e2 = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                e2 = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                e2 = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                e2 = new NoSuchFieldError(e.getMessage());
            }
            e2.initCause(e.getCause() == null ? e : e.getCause());
            return e2;
        }
    }

    /**
     * linkedSite and linkedKey are handed unchanged to the target, so they become a's index and
     * key. The cell slot used here is always 0.
     */
    private static String invokeLinkedA(int linkedSite, long linkedKey) {
        int localSite = 0;
        CallSiteCell cell = CallSiteCell.cells.get(localSite);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(localSite, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) { cell = CallSiteCell.keep(localSite, null, e); }
        }

        try {
            CallSite callSite = (CallSite) cell.get();
            // invokeExact needs the exact (int, long)String type, which link has already checked
            // against siteType.
            return (String) callSite.getTarget().invokeExact(linkedSite, linkedKey);
        } catch (Throwable t) {
            throw CallSiteCell.passThrough(t);
        }
    }

    /**
     * Looks up c as a static method handle once and caches it in slot 1. A reflective failure is
     * stored as the matching LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        int methodIndex = 1;
        CallSiteCell cell = CallSiteCell.cells.get(methodIndex);

        if (cell == null) {
            try { cell = CallSiteCell.keep(methodIndex, MethodHandles.lookup().findStatic(EncryptedLabel.class, "" + "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) { cell = CallSiteCell.keep(methodIndex, null, CallSiteCell.toLinkageError(e)); }
            catch (LinkageError e) { cell = CallSiteCell.keep(methodIndex, null, e); }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches c's parameters, Lookup, String and MethodType, with an Object return.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class[3];
        int index = 0;

        params[index++] = MethodHandles.Lookup.class;
        params[index++] = String.class;
        params[index++] = MethodType.class;

        return MethodType.methodType(Object.class, params);
    }

    private static MethodType siteType() {
        Class<?>[] signature = new Class[2];

        signature[0] = int.class;

        signature[1] = long.class;

        return MethodType.methodType(String.class, signature);
    }

    /**
     * Works like invokeLinkedA but keeps its own call site in slot 2, which supplies the suffix in
     * toString.
     */
    private static String invokeLinkedB(int linkedSite, long linkedKey) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
            	cell = CallSiteCell.keep(2, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
        	} catch (LinkageError e) {
                cell = CallSiteCell.keep(2, null, e); }
        }
        try {
            CallSite callSite = (CallSite) cell.get();
            return (String) callSite.getTarget().invokeExact(linkedSite, linkedKey);
        } catch (Throwable t) { throw CallSiteCell.passThrough(t); }
    }

}
