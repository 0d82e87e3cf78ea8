/*
 * Holds an IpAddress2, an optional label and a ConfigSettings, and builds its toString from four
 * text fragments kept only as encrypted Base64. At class load the static block sets the seeds and
 * sizes the two string caches, then initStrings fills the encoded slots. Each fragment comes from
 * a stringSiteN method that links a call site through bootstrap c once and invokes its target with
 * an (int, long) pair. Linked handles and link failures are kept in LinkageCell's shared atomic
 * array, so each site is resolved at most once per class load.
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

public class ProtectedConfig {

    private static long keySeed;
    /**
     * Rotated right by 25 bits, 100663296 (bits 25 and 26 set) becomes 3; ANDed with maskValue it
     * is the int passed to the last site.
     */
    private static int siteIndexMask;
    private static String[] encodedValues;
    private static int siteSeedOne;
    /**
     * Integer.reverse moves bit 29 of 536870912 to bit 2, so both caches get length 4, matching
     * slots 0 to 3.
     */
    private static int decryptedSize;
    private static long tailSeedA;
    private static int infixSeed;
    private static long keyPartA;
    private static int maskValue;
    /**
     * A slot stays null until a() first decrypts it; a non-null slot is returned without touching
     * the cipher again.
     */
    private static String[] decryptedValues;
    private static long finalSeed;
    private static long seedPartA;
    private static long tailSeedB;
    private static int encodedSize;
    private static long seedPartB;
    private static long keyPartB;
    /**
     * Both shift expressions on 0 give 0, so the first site receives 0.
     */
    private static int leadingSeed = (0 >>> 176 | 0 << -176) & ~0;

    final IpAddress2 config;
    /**
     * String concatenation in toString prints a null label as "null" rather than failing.
     */
    @Nullable
    final String label;
    final ConfigSettings settings;

    static {
        // The A and B parts here equal seedPart and tailSeed, so sites 0, 1 and 2 all get the same
        // long from the XOR.
        keyPartA = Long.reverse(-3342475741930476559L);
        keyPartB = Long.reverse(-1585267068834414592L);
        // Reversing Integer.MIN_VALUE (only the top bit set) yields 1.
        siteSeedOne = Integer.reverse(Integer.MIN_VALUE);
        seedPartA = Long.reverse(-3342475741930476559L);
        seedPartB = Long.reverse(-1585267068834414592L);
        // Shift distances are taken mod 32, so this is 1 >>> 31 (0) OR 1 << 1 (2), giving 2.
        infixSeed = (1 >>> 223 | 1 << -223) & ~0;
        tailSeedA = Long.reverse(-3342475741930476559L);
        tailSeedB = Long.reverse(-1585267068834414592L);
        siteIndexMask = (100663296 >>> 89 | 100663296 << -89) & ~0;
        // Reversing -1 gives -1, so the mask leaves siteIndexMask unchanged.
        maskValue = Integer.reverse(-1);
        finalSeed = Long.reverse(4295629226089884657L);
        decryptedSize = Integer.reverse(536870912);
        encodedSize = Integer.reverse(536870912);
        // The arrays must exist before initStrings, which writes into encodedValues directly.
        decryptedValues = new String[decryptedSize];
        encodedValues = new String[encodedSize];
        initStrings();
    }

    @Nullable
    public String getLabel() {
        return this.label;
    }

    @Override
    public String toString() {
        // The four site calls pass ints 0, 1, 2 and 3 in order, each selecting one cached
        // fragment; the first call per site pays for linking and decryption, later calls reuse
        // both.
        return stringSite0(leadingSeed, keyPartA ^ keyPartB) + this.getConfig() + stringSite1(siteSeedOne, seedPartA ^ seedPartB) + this.getLabel() + stringSite2(infixSeed, tailSeedA ^ tailSeedB) + this.getSettings()
                + stringSite3(siteIndexMask & maskValue, finalSeed);
    }

    public ConfigSettings getSettings() {
        return this.settings;
    }

    public ProtectedConfig(IpAddress2 config, @Nullable String label, ConfigSettings settings) {
        this.config = config;
        this.label = label;
        this.settings = settings;
    }

    // Decrypts the encoded value at the given index once and caches it; resolved by name from the call-site bootstrap.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming long is XORed with two constants to get the 64-bit key material;
        // initStrings uses the same second constant.
        long keyBits = l ^ 0x57L ^ 0x9903cd04a59f3144L;
        // There is no locking, so two threads reaching an empty slot together may both decrypt and
        // store it.
        if (decryptedValues[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (7 + 62), (byte) (18 + 65),
                        (byte) (21 + 26), (byte) (43 + 24), (byte) (23 + 43), (byte) (11 + 56), (byte) (10 + 37),
                        (byte) (9 + 71), (byte) (31 + 44), (byte) (63 + 4), (byte) (47 + 36), (byte) (49 + 4),
                        (byte) (24 + 56), 97, (byte) (74 + 26), (byte) (74 + 26), (byte) (69 + 36), (byte) (42 + 68),
                        (byte) (27 + 76)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (4 + 65), 83}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Checked lookup failures become an unchecked exception, so the caller sees a
                // RuntimeException if the cipher or key factory is unavailable.
                throw new RuntimeException(StringDecryptorE.decode("\u011a\u0127\u0126\u00e9\u0129\u0125\u0120\u0129\u0134\u0123\u00f0\u0123\u0131\u0138\u012e\u0128\u0136\u013c\u00f8\u0484\u045f\u047d\u0486\u048a\u0483\u048d\u047a\u049b\u048e\u0494\u048a", (byte) 28, 65));
            }
            // The key is laid out big-endian: for i = 1, shifting left 8 then right 56 keeps bits
            // 55 to 48 as byte 1.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, and DESKeySpec reads the
            // first 8 key bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot is Base64-decoded, decrypted and read as UTF-8; a bad slot raises one of
            // the declared cipher exceptions and leaves the slot null.
            decryptedValues[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedValues[n])), StandardCharsets.UTF_8);
        }
        return decryptedValues[n];
    }

    public IpAddress2 getConfig() {
        return this.config;
    }

    private static void initStrings() {
        try {
            keySeed = -8082277044133250677L;
            // This key material is built with the same XOR and byte layout as in a(), but from the
            // fixed keySeed.
            long l = keySeed ^ 0x9903cd04a59f3144L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (41 + 27), (byte) (52 + 17),
                    (byte) (62 + 21), (byte) (35 + 12), (byte) (22 + 45), (byte) (8 + 58), (byte) (60 + 7),
                    (byte) (17 + 30), (byte) (27 + 53), (byte) (24 + 51), (byte) (5 + 62), 83, (byte) (6 + 47),
                    (byte) (14 + 66), (byte) (85 + 12), (byte) (38 + 62), (byte) (66 + 34), 105, (byte) (29 + 81),
                    (byte) (19 + 84)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (66 + 3), 83},
                    StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; i++) {
                byArray[i] = (byte) (l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // Only the first set of encoded values is loaded.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        // Case 0 alone writes all four slots 0 to 3, exactly the length of
                        // encodedValues.
                        encodedValues[0] = StringDecoderA.decode("\u01c3\u01d0\u01b9\u01db\u01ca\u01ac\u01b3\u01b0\u019d\u01db\u01d3\u019f\u01bb\u01da\u01e0\u01ba\u01a1\u01e2\u01a2\u01a3\u01bb\u01ec\u01da\u01cd\u01a9\u01bf\u01cf\u01ad\u01d7\u01c7\u01c0\u01e3\u01ea\u01da\u01b9\u01d9\u01c7\u01d7\u01ed\u01f9\u01ed\u01d8\u01e0\u01e1\u01fa\u01fd\u0209\u01d5\u0208\u01dd\u020b\u01fc\u01ee\u01e7\u01d4\u01d5", (byte) 113, 65);
                        encodedValues[1] = StringDecoderC2.decode("\u057c\u056c\u0553\u0552\u0573\u0561\u0551\u0566\u0584\u057c\u0549\u056a\u0576\u0559\u0546\u0588\u0592\u054c\u057f\u0581\u058c\u0584\u055b\u055c", (byte) 113, 68);
                        encodedValues[2] = StringDecoder2.decode("\u01c5\u01d1\u01af\u0198\u01ac\u01c7\u01be\u019a\u01ad\u01bf\u01b8\u01a5\u01da\u01d8\u01a0\u01ca\u01dd\u01b5\u01a7\u01ab\u01e8\u01ed\u01b4\u01b5", (byte) 113, 66);
                        encodedValues[3] = StringDecryptorE2.decode("\u0556\u054c\u053f\u057c\u0578\u0546\u0554\u055a\u0576\u0543\u056b\u0550", (byte) 113, 68);
                        break;
                    case 1:
                        encodedValues[0] = SecondaryStringDecoder.decode("\u01c3\u01d0\u01b9\u01db\u01ca\u01ac\u01b3\u01b0\u019d\u01db\u01d3\u019f\u01bb\u01da\u01e0\u01ba\u01a1\u01e2\u01a2\u01a3\u01bb\u01ec\u01da\u01cd\u01a9\u01bf\u01cf\u01ad\u01d7\u01c7\u01c0\u01e3\u01ea\u01da\u01b9\u01d9\u01c7\u01d7\u01ed\u01f9\u01ed\u01d8\u01e0\u01ed\u01ff\u01c2\u01d2\u01f1\u0204\u0203\u01f8\u01c5\u01c5\u01fd\u01d4\u01d5", (byte) 113, 66);
                        encodedValues[1] = SpareStringDecoder.decode("\u01d5\u01c5\u01ac\u01ab\u01cc\u01ba\u01aa\u01bf\u01dd\u01d5\u01a1\u01d1\u01df\u0199\u01e5\u01e6\u01c2\u01b6\u01de\u01e0\u01d9\u01c7\u01b4\u01b5", (byte) 113, 66);
                        encodedValues[2] = BackupStringDecoder.decode("\u056c\u0578\u0556\u053f\u0553\u056e\u0565\u0541\u0554\u0566\u0561\u0581\u0587\u0547\u057c\u055b\u057b\u055f\u058c\u058a\u0588\u056e\u055b\u055c", (byte) 113, 68);
                        encodedValues[3] = ReserveStringDecoder.decode("\u0195\u01b3\u01ab\u0199\u01df\u01a9\u01dc\u01cc\u01d1\u01d8\u01d2\u01a9", (byte) 113, 65);
                        break;
                    case 2:
                        encodedValues[0] = AlternateStringDecoder.decode("\u0582\u053b\u0583\u055c\u0562\u055d\u0571\u0579\u0554\u0574\u0573\u054b\u055f\u0579\u0541\u0580\u054f\u055e\u056b\u0565\u0586\u0594\u055b\u055c", (byte) 113, 67);
                        break;
                    case 4:
                        encodedValues[0] = FallbackStringDecoder.decode("\u0575\u0588\u0580\u05a7\u0599\u0566\u0576\u05a3\u0579\u0569\u05a0\u0590\u05a2\u059c\u057d\u05aa\u057e\u0583\u0583\u0587\u05a3\u05a9\u0580\u0581", (byte) 113, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // rethrow lets checked exceptions leave the static initializer undeclared; the JVM
            // wraps any non-Error in ExceptionInInitializerError, and the class then fails to
            // load.
            throw rethrow(undeclared);
        }
    }

    // Bootstrap for the string call sites; looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // Looks up a static method of this class by a name and descriptor built at runtime,
            // then asType adapts it to the site's type; the MutableCallSite wraps the result.
            return new MutableCallSite(lookup.findStatic(ProtectedConfig.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder103.decode("\u0437\u0459\u045b\u043b\u045f\u047e\u0476\u048c\u0478\u0447\u0485\u047b\u0489\u0483\u044c\u0471\u0493\u0492\u048a\u0490\u048a\u045f", (byte) 30, 67), ProtectedConfig.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            // Any lookup failure is rethrown with the requested site name and type appended,
            // keeping the original as cause.
            throw new RuntimeException(CaptchaStringDecoder.decode("\u011e\u012b\u012a\u00ed\u012d\u0129\u0124\u012d\u0138\u0127\u00f4\u0127\u0135\u013c\u0132\u012c\u013a\u0140\u00fc\u0488\u0463\u0481\u048a\u048e\u0487\u0491\u047e\u049f\u0492\u0498\u048e\u0114", (byte) 30, 65) + string + StringDecoderA.decodeAlternate("\u0449", (byte) 30, 67) + methodType.toString(), exception);
        }
    }

    /**
     * Throws its argument as the inferred unchecked type T; the RuntimeException return type lets
     * callers write throw rethrow(x), though it never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    private static String stringSite0(int n, long l) {
        // Slot 0 holds this site; the bootstrap handle sits in slot 1, so sites use slots 0, 2, 3
        // and 4.
        LinkageCell linkageCell = LinkageCell.cells.get(0);
        if (linkageCell == null) {
            try {
                // The bootstrap receives the lookup, a per-site name and the (int, long) String
                // type; site() checks the returned target type against that type.
                linkageCell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                // A failed link is stored as well, so every later call rethrows the same error
                // instead of retrying.
                linkageCell = LinkageCell.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String shape, so the String cast and
            // argument types must stay in step with stringSiteType or a WrongMethodTypeException
            // results.
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            // pass rethrows the throwable unchanged, so the target's checked exceptions escape
            // without being declared.
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Every site shares this one handle to c, resolved once and kept in slot 1.
        LinkageCell linkageCell = LinkageCell.cells.get(1);
        if (linkageCell == null) {
            try {
                // bootstrapType must match c's parameters and Object return exactly, or findStatic
                // fails and the mapped NoSuchMethodError is cached.
                linkageCell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ProtectedConfig.class, "c", bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures are turned into LinkageError subtypes so the cell holds only
                // errors it can rethrow unchecked.
                linkageCell = LinkageCell.keep(1, null, LinkageCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkageCell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classArray = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType stringSiteType() {
        Class<?>[] classArray = {int.class, long.class};
        return MethodType.methodType(String.class, classArray);
    }

    private static String stringSite1(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(2);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String stringSite2(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(3);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String stringSite3(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(4);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static final class LinkageCell {
        /**
         * Five slots: index 1 holds the bootstrap handle, indices 0, 2, 3 and 4 the call sites.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);
        final LinkageError error;
        final Object value;

        LinkageCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static LinkageCell keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet only fills an empty slot, so under a race the first stored cell wins
            // and every caller gets that one back from the re-read.
            cells.compareAndSet(n, null, new LinkageCell(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            // A cell holds either a value or an error; get rethrows the error on every call.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object t = methodHandle.invokeWithArguments(objectArray);
                if (!(t instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // objectArray[2] is the requested MethodType, so a bootstrap returning a site of
                // another shape is rejected.
                if (!((CallSite)t).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return t;
            }
            catch (Error error) {
                // Errors pass through as they are, and anything else is wrapped in
                // BootstrapMethodError, so callers only see LinkageError subtypes.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // The handle must take at least two parameters, the first a Lookup, or the call is
                // rejected before invoking.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap result is passed through identity on the class in objectArray[2],
                // which casts it to that class and throws if it does not fit.
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // If the reflective exception already wraps a LinkageError, that error is returned
            // unchanged.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            // Access, missing-method and missing-field failures map to the matching Error
            // subclass; others stay IncompatibleClassChangeError.
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the original exception's own cause when present, else the exception
            // itself, so the trace is kept.
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        /**
         * Same unchecked rethrow as in the outer class, for use by the site methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}
