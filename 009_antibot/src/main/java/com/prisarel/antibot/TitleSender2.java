/*
 * Sends and clears titles on a Bukkit Player, putting in stored default texts when only one of the
 * two lines is empty. The method names and default texts come from four Base64 entries, which the
 * static block fills and a(int, long) decrypts on first use and caches in decoded. Each accessor,
 * such as firstMethodName, lazily links a MutableCallSite through the bootstrap c and keeps the
 * call site, or its LinkageError, in one CallSiteLinkage slot. It then invokes that call site with
 * an index and a seed. The constructor looks up both Player methods by reflection, so construction
 * fails with NoSuchMethodException when the server lacks them.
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

import org.bukkit.entity.Player;

public class TitleSender2
implements TitleSender {
    private static long defaultSubtitleSeedB;
    private static long defaultSubtitleSeedA;
    /**
     * This rotate form evaluates to 0, so the second lookup in the constructor passes an empty
     * parameter array.
     */
    private static int resetTitleArgCount = 0 >>> 219 | 0 << -219;
    private static int defaultTitleIndex;
    private static int encodedSize;
    private static int argIndex4;
    private static int argIndex1;
    private static long seedHigh;
    private static String[] encoded;
    private static int resetTitleSeedIndex;
    private static int defaultSubtitleIndex;
    private static int flagMask;
    private static long seedLow;
    private static int argIndex3;
    private static int argIndex0;
    private static int argIndex2;
    private static int noneFlag;
    private static int sendTitleArgCount;
    private static int decodedSize;
    private static long cipherKey;
    private static long cipherIv;
    private static String[] decoded;

    public TitleSender2() throws NoSuchMethodException {
        Class<Player> cls = Player.class;
        // noneFlag & flagMask is 0 & -1, so entry 0 supplies the name of the five-argument method.
        String string = TitleSender2.firstMethodName(noneFlag & flagMask, seedHigh);
        // sendTitleArgCount is 5 and argIndex0 to argIndex4 evaluate to 0 through 4. That gives
        // the parameter list String, String, int, int, int, the same shape showTitle calls.
        Class[] clsArray = new Class[sendTitleArgCount];
        clsArray[argIndex0] = String.class;
        clsArray[argIndex1] = String.class;
        clsArray[argIndex2] = Integer.TYPE;
        clsArray[argIndex3] = Integer.TYPE;
        clsArray[argIndex4] = Integer.TYPE;
        // The returned Method is not kept; the lookup only serves as a check that throws
        // NoSuchMethodException when the method is absent.
        cls.getMethod(string, clsArray);
        // resetTitleSeedIndex is 1, so entry 1 supplies the name of a method that takes no
        // parameters.
        Player.class.getMethod(TitleSender2.secondMethodName(resetTitleSeedIndex, seedLow), new Class[resetTitleArgCount]);
    }

    @Override
    public void showTitle(Player player, String string, String string2, int n, int n2, int n3) {
        // When both lines are empty, the title is cleared instead of sent with two empty lines.
        if (string.isEmpty() && string2.isEmpty()) {
            this.clearTitle(player);
        } else {
            // defaultTitleIndex evaluates to 2 and defaultSubtitleIndex to 3, so each empty line
            // is replaced by its own cached entry. The three timing ints pass through unchanged.
            if (string.isEmpty()) {
                string = TitleSender2.defaultTitle(defaultTitleIndex, cipherIv);
            }
            if (string2.isEmpty()) {
                string2 = TitleSender2.defaultSubtitle(defaultSubtitleIndex, defaultSubtitleSeedA ^ defaultSubtitleSeedB);
            }
            player.sendTitle(string, string2, n, n2, n3);
        }
    }

    @Override
    public void clearTitle(Player player) {
        player.resetTitle();
    }

    static {
        // Each form a >>> s | a << -s uses only the low five bits of s. For example, 16 >>> 67 |
        // 16 << -67 becomes 16 >>> 3 | 16 << 29, which is 2 | 0 = 2.
        flagMask = -1 >>> 111 | -1 << -111;
        noneFlag = Integer.reverse(0);
        seedHigh = Long.reverse(-8478375128010983864L);
        sendTitleArgCount = 5 >>> 64 | 5 << -64;
        argIndex0 = 0 >>> 51 | 0 << -51;
        argIndex1 = Integer.reverse(Integer.MIN_VALUE);
        argIndex2 = 16 >>> 67 | 16 << -67;
        argIndex3 = Integer.reverse(-1073741824);
        argIndex4 = 512 >>> 71 | 512 << -71;
        resetTitleSeedIndex = Integer.reverse(Integer.MIN_VALUE);
        seedLow = Long.reverse(-8478375128010983864L);
        defaultTitleIndex = Integer.reverse(1073741824);
        cipherIv = Long.reverse(-8478375128010983864L);
        defaultSubtitleIndex = 6144 >>> 139 | 6144 << -139;
        defaultSubtitleSeedA = Long.reverse(6653719619953882696L);
        defaultSubtitleSeedB = Long.reverse(-3026418949592973312L);
        // Both arrays get four slots, 4194304 >>> 20 and 16 >>> 2, one for each entry index 0 to
        // 3. They must exist before initCipher writes into encoded.
        decodedSize = 4194304 >>> 180 | 4194304 << -180;
        encodedSize = 16 >>> 2 | 16 << -2;
        decoded = new String[decodedSize];
        encoded = new String[encodedSize];
        // A failure in this call escapes class initialization, so the class cannot be used
        // afterwards.
        TitleSender2.initCipher();
    }

    /**
     * Initializes a decrypting cipher from a derived key, then fills the encoded entries. Checked
     * exceptions are rethrown unchanged through sneakyThrow.
     */
    private static void initCipher() {
        try {
            cipherKey = 1328463431124347450L;
            long l = cipherKey ^ 0x276ff5968a9269e4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)(12 + 56), (byte)(36 + 33), (byte)(72 + 11), (byte)(28 + 19), 67, (byte)(61 + 5), (byte)(16 + 51), (byte)(16 + 31), (byte)(14 + 66), (byte)(30 + 45), (byte)(44 + 23), (byte)(80 + 3), (byte)(42 + 11), (byte)(40 + 40), (byte)(74 + 23), (byte)(99 + 1), (byte)(41 + 59), (byte)(78 + 27), (byte)110, (byte)(97 + 6)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte)(32 + 37), 83}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            // Splits the 64-bit value into eight bytes, most significant first: shifting left by
            // i*8 and then unsigned right by 56 isolates byte i.
            byArray[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // With a bound of one, the switch runs only the case for zero. That case fills all
            // four entries that a(int, long) later decrypts.
            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 4: {
                        encoded[0] = KeyedText.decode("\u00db\u0123\u011e\u011e\u011a\u00e7\u00f9\u0103\u012d\u011b\u0108\u0107\u0125\u0106\u011d\u00fd\u0101\u0109\u0120\u00f1\u0117\u0127\u00fe\u00ff", (byte)22, 66);
                        break;
                    }
                    case 0: {
                        encoded[0] = StringCodec.decode("\u00ff\u0123\u0115\u00fd\u00fb\u010a\u0113\u00f5\u011b\u00f6\u00e5\u012d\u00e9\u0124\u010b\u0104\u00fd\u0127\u00ec\u0118\u0112\u0137\u00fe\u00ff", (byte)22, 66);
                        encoded[1] = StringCodec.unmask("\u0105\u00fd\u0113\u0106\u0104\u0118\u011d\u0113\u00e7\u011c\u0127\u010a\u0101\u0132\u0110\u00f1\u0111\u0136\u0121\u0129\u00f6\u0127\u00fe\u00ff", (byte)22, 65);
                        encoded[2] = TextMask.unmask("\u010f\u00db\u00f3\u0111\u0129\u011f\u0118\u00f8\u0123\u00ec\u0106\u00f3", (byte)22, 65);
                        encoded[3] = CharShifter.reveal("\u0536\u0502\u051a\u0538\u0550\u0546\u053f\u051f\u054a\u0513\u052d\u051a", (byte)22, 70);
                        break;
                    }
                    case 2: {
                        encoded[0] = ShiftDecoder.reveal("\u0515\u052c\u054c\u0500\u0538\u0547\u0519\u050c\u050e\u0523\u0521\u051a", (byte)22, 70);
                        break;
                    }
                    case 1: {
                        encoded[0] = StringCodec.reveal("\u0526\u054a\u053c\u0524\u0522\u0531\u053a\u051c\u0542\u051d\u050f\u054d\u0513\u0521\u0535\u055a\u0535\u055d\u0552\u051e\u0552\u0538\u0525\u0526", (byte)22, 70);
                        encoded[1] = GlyphDecoder.unshift("\u052c\u0524\u053a\u052d\u052b\u053f\u0544\u053a\u050e\u0543\u054d\u0526\u0549\u052e\u0542\u055b\u0552\u054c\u0547\u052b\u055a\u054e\u0525\u0526", (byte)22, 69);
                        encoded[2] = LiteralDecoder.unshift("\u054a\u052b\u0548\u052d\u052e\u051a\u054b\u052a\u0533\u050d\u0521\u051a", (byte)22, 69);
                        encoded[3] = ScrambledText.unscramble("\u0427\u0451\u0461\u0451\u046e\u043e\u0445\u0434\u0433\u0444\u0452\u043f", (byte)22, 67);
                    }
                }
            }
        }
        catch (Throwable throwable) {
            throw TitleSender2.sneakyThrow(throwable);
        }
    }

    // Decrypts the encoded entry at the given index once and caches the result.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes the caller's seed with fixed constants, so a different seed for the same
        // index produces a different key.
        long key = seed ^ 0x6bL ^ 0x276ff5968a9269e4L;
        // Decryption happens only while the slot is null; later calls return the cached string
        // without touching the cipher.
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte)(24 + 44), (byte)(35 + 34), (byte)(62 + 21), (byte)(32 + 15), (byte)(38 + 29), (byte)(54 + 12), (byte)(54 + 13), (byte)(34 + 13), (byte)(56 + 24), (byte)(31 + 44), (byte)(13 + 54), (byte)(80 + 3), 53, (byte)(45 + 35), (byte)(9 + 88), (byte)(71 + 29), (byte)(48 + 52), (byte)(38 + 67), (byte)(60 + 50), 103}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte)(64 + 5), 83}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // A missing cipher or key factory surfaces as an unchecked RuntimeException, not
                // as one of the declared checked types.
                throw new RuntimeException(EncodedLiteral.decode("\u00ee\u00fb\u00fa\u00bd\u00fd\u00f9\u00f4\u00fd\u0108\u00f7\u00c4\u00f7\u0105\u010c\u0102\u00fc\u010a\u0110\u00cc\u045c\u045f\u045e\u045f\u0464\u045d\u0457\u046c", (byte)6, 66));
            }
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // encoded[index] is Base64-decoded before decryption, and the plaintext is read as
            // UTF-8.
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return decoded[index];
    }

    // Bootstrap for the string call sites; links them to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // Finds the static target, parses its type from a descriptor string, and adapts it to
            // the call site type with asType. The name argument is used only in the error message.
            return new MutableCallSite(lookup.findStatic(TitleSender2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(TextUnscrambler.unshift("\u055f\u0581\u0583\u0563\u0587\u05a6\u059e\u05b4\u05a0\u056f\u05ad\u05a3\u05b1\u05ab\u0574\u0599\u05bb\u05ba\u05b2\u05b8\u05b2\u0587", (byte)123, 69), TitleSender2.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(ShiftDecoder.unmask("\u01d8\u01e5\u01e4\u01a7\u01e7\u01e3\u01de\u01e7\u01f2\u01e1\u01ae\u01e1\u01ef\u01f6\u01ec\u01e6\u01f4\u01fa\u01b6\u0546\u0549\u0548\u0549\u054e\u0547\u0541\u0556\u01ca", (byte)123, 65) + string + CharCodec.unscramble("\u0560", (byte)123, 67) + methodType.toString(), exception);
        }
    }

    /**
     * Throws any Throwable without declaring it, using an unchecked cast to the inferred type
     * parameter. The return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Slot 0 caches this call site. The first call links it through the bootstrap handle from slot
     * 1, and a LinkageError is stored so that every later call rethrows it instead of retrying.
     */
    private static String firstMethodName(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.store(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which the cast and the type
            // check in link guarantee.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Caches the handle for c in slot 1, shared by all four string accessors. Reflective failures
     * are converted to a LinkageError and cached as well.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(1, MethodHandles.lookup().findStatic(TitleSender2.class, "c", bootstrapType()), null);
            }
            catch (ReflectiveOperationException exception) {
                linked = CallSiteLinkage.store(1, null, CallSiteLinkage.toLinkageError(exception));
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.store(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap shape of Lookup, name and MethodType returning Object, which is the
     * signature of c.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Uses the same scheme as firstMethodName, but on slot 2.
     */
    private static String secondMethodName(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.store(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Uses slot 3. It passes the same name string as slot 0 but is linked separately, so each
     * accessor has its own call site.
     */
    private static String defaultTitle(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(3, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.store(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Uses slot 4, the last of the five cells.
     */
    private static String defaultSubtitle(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(4, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.store(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrowUnchecked(throwable);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it. There is one
     * instance per slot in cells, indices 0 to 4.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage store(int n, Object object, LinkageError linkageError) {
            // compareAndSet from null lets only the first store win. A racing thread reads the
            // winner's entry from the following get, so all callers see one result per slot.
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return cells.get(n);
        }

        /**
         * A stored error is rethrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments is (lookup, name, type). The bootstrap result must be a CallSite whose target
         * type equals arguments[2]; otherwise the ClassCastException or WrongMethodTypeException
         * thrown is wrapped in BootstrapMethodError, while any Error passes through unchanged.
         */
        static Object link(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle that takes at least two parameters with Lookup first. It invokes the
         * handle and passes the result through an identity handle for the class in objectArray[2],
         * which casts the value to that type.
         */
        static Object linkConstant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Uses an existing LinkageError cause if there is one. Otherwise it picks the matching
         * error type, defaulting to IncompatibleClassChangeError, and sets its cause to the
         * original cause or, if there is none, to the exception itself.
         */
        static LinkageError toLinkageError(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Works the same way as sneakyThrow; it is used after invokeExact, which declares
         * Throwable.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static {
            cells = new AtomicReferenceArray(5);
        }
    }
}
