/*
 * Reads a gzip-compressed file named by the first argument, parses it with CaptchaLayer.readTag
 * and prints the resulting CaptchaTemplate's buildString text. With no arguments it prints two
 * stored messages to standard error instead. Those messages are kept as encrypted Base64 text in
 * encryptedStrings, which the static initializer fills. They are decrypted on first use by a,
 * which caches the plain text in decryptedStrings. 解碼A and 解碼B never call a directly: they link a
 * CallSite through the bootstrap method c, keep it in a CallSiteCell slot and invoke its target
 * with an index and a key.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.BlacklistTexts;
import com.prisarel.antibot.StringCipherE;
import com.prisarel.antibot.XorStringDecoder;
import com.prisarel.antibot.StringDecoderC4;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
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
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DumpNBT {
    private static long secondKeyMask;
    private static int indexMask;
    private static int firstMessageIndex;
    private static long firstMessageKey;
    private static int encryptedCount;
    /**
     * Integer.reverse(0) is 0, so main opens args[0].
     */
    private static int pathArgIndex = Integer.reverse(0);
    /**
     * One slot per message index; a null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int secondMessageIndex;
    private static long keySeed;
    /**
     * Base64 ciphertext per index, read by a for the same index it caches.
     */
    private static String[] encryptedStrings;
    private static int decryptedCount;
    private static long secondMessageKey;

    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            // The nested try/catch/finally blocks do what try-with-resources does. Streams close
            // in reverse order of opening, and if the body failed, a close failure is added as
            // suppressed to the first error instead of replacing it.
            FileInputStream fileInputStream = new FileInputStream(args[pathArgIndex]);
            Throwable fileError = null;
            try {
                GZIPInputStream gzipInputStream = new GZIPInputStream(fileInputStream);
                Throwable gzipError = null;
                try {
                    DataInputStream dataInputStream = new DataInputStream(gzipInputStream);
                    Throwable dataError = null;
                    try {
                        // readTag reads from the decompressed data, since the DataInputStream
                        // wraps the gzip stream, which wraps the file stream.
                        CaptchaTemplate captchaTemplate = CaptchaLayer.readTag(dataInputStream);
                        System.out.println(captchaTemplate.buildString());
                    }
                    catch (Throwable thrown) {
                        // The error is recorded before rethrowing so the finally block knows
                        // whether to suppress close failures or let them propagate.
                        dataError = thrown;
                        throw thrown;
                    }
                    finally {
                        if (dataInputStream != null) {
                            if (dataError != null) {
                                try {
                                    dataInputStream.close();
                                }
                                catch (Throwable closeError) {
                                    dataError.addSuppressed(closeError);
                                }
                            } else {
                                dataInputStream.close();
                            }
                        }
                    }
                }
                catch (Throwable thrown) {
                    gzipError = thrown;
                    throw thrown;
                }
                finally {
                    if (gzipInputStream != null) {
                        if (gzipError != null) {
                            try {
                                gzipInputStream.close();
                            }
                            catch (Throwable closeError) {
                                gzipError.addSuppressed(closeError);
                            }
                        } else {
                            gzipInputStream.close();
                        }
                    }
                }
            }
            catch (Throwable thrown) {
                fileError = thrown;
                throw thrown;
            }
            finally {
                if (fileInputStream != null) {
                    if (fileError != null) {
                        try {
                            fileInputStream.close();
                        }
                        catch (Throwable closeError) {
                            fileError.addSuppressed(closeError);
                        }
                    } else {
                        fileInputStream.close();
                    }
                }
            }
        } else {
            // indexMask is -1, so firstMessageIndex & indexMask leaves index 0 unchanged. The key
            // passes through as is, and a combines it further.
            System.err.println(DumpNBT.解碼A(firstMessageIndex & indexMask, firstMessageKey));
            // Uses index 1. The key is the XOR of two stored longs, computed here before a applies
            // its own transform.
            System.err.println(DumpNBT.解碼B(secondMessageIndex, secondMessageKey ^ secondKeyMask));
        }
    }

    static {
        // These fields must be set before loadEncryptedStrings runs. The arrays it writes into are
        // allocated just above that call.
        firstMessageIndex = Integer.reverse(0);
        // Int shift counts are masked to five bits, so 53 becomes 21 and -53 becomes 11. That
        // gives -1>>>21 = 0x7FF and -1<<11 = 0xFFFFF800, whose OR is -1, and & ~0 keeps -1, so
        // every index passes the mask unchanged.
        indexMask = (-1 >>> 53 | -1 << -53) & ~0;
        firstMessageKey = Long.reverse(3390987397033633569L);
        // Integer.reverse moves the sign bit to bit 0, giving 1, the second message slot.
        secondMessageIndex = Integer.reverse(Integer.MIN_VALUE);
        secondMessageKey = Long.reverse(-3670656818683304159L);
        secondKeyMask = Long.reverse(-2161727821137838080L);
        // Reversing 2^30, which is bit 30, gives bit 1. Both counts are therefore 2, sizing each
        // array for indexes 0 and 1.
        decryptedCount = Integer.reverse(1073741824);
        encryptedCount = Integer.reverse(1073741824);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must follow the array allocations, because it stores into encryptedStrings.
        DumpNBT.loadEncryptedStrings();
    }

    /**
     * Fills encryptedStrings with the ciphertext for each index. Any failure, checked or not, is
     * rethrown unchanged, so it surfaces from class initialization.
     */
    private static void loadEncryptedStrings() {
        try {
            keySeed = -8870929759514857293L;
            // Same key derivation as in a, but applied to keySeed instead of a caller-supplied
            // key.
            long keyBits = keySeed ^ 0xD22D025C7C085C4DL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (31 + 38), (byte) (50 + 33),
                    (byte) (43 + 4), (byte) (13 + 54), (byte) (37 + 29), (byte) (63 + 4), (byte) (13 + 34),
                    (byte) (31 + 49), (byte) (16 + 59), (byte) (56 + 11), (byte) (75 + 8), (byte) (23 + 30),
                    (byte) (2 + 78), (byte) (19 + 78), (byte) (95 + 5), (byte) (96 + 4), (byte) (84 + 21),
                    (byte) (3 + 107), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (8 + 75)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyBits >>> 56);
            // Splits the long big-endian, so byte i is bits 63-8i down to 56-8i. For example,
            // 0x0102030405060708L gives bytes 01 through 08.
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(keyBits << i * 8 >>> 56);
            }
            // The IV is eight zero bytes, and DESKeySpec takes the first eight bytes of keyBytes
            // as the key.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // count is 1, so the loop body runs only for i = 0. That case writes both slot 0 and
            // slot 1.
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0: {
                        DumpNBT.encryptedStrings[0] = StringDecoderE.decode("\u0523\u0524\u0520\u054c\u0529\u054b\u0509\u0525\u053f\u0510\u053f\u0553\u0554\u0510\u050f\u0518\u0539\u0559\u0532\u0537\u053e\u0550\u052b\u053f\u051e\u0533\u051e\u055f\u0517\u0518\u0526\u0540\u0567\u055f\u055d\u051e\u0537\u0561\u054c\u0544\u0567\u053d\u0561\u0538", (byte)20, 69);
                        DumpNBT.encryptedStrings[1] = StringDecoderI.decode("\u045c\u0455\u043a\u0442\u0445\u0442\u043e\u0446\u044c\u0433\u045e\u044a\u043f\u0470\u0449\u0458\u044a\u0431\u0446\u043b\u0458\u046b\u046d\u0481\u0454\u0460\u0463\u0471\u0479\u0446\u0465\u0489\u0455\u0467\u048d\u0482\u046e\u0482\u0466\u0468\u0461\u0461\u0483\u0461\u0476\u048a\u0486\u0476\u046e\u046a\u0494\u0457\u048c\u0477\u0464\u0465", (byte)20, 68);
                        break;
                    }
                    case 1: {
                        DumpNBT.encryptedStrings[0] = StringDecoderJ.decode("\u0444\u0445\u0441\u046d\u044a\u046c\u042a\u0446\u0460\u0431\u0460\u0474\u0475\u0431\u0430\u0439\u045a\u047a\u0453\u0458\u045f\u0471\u044c\u0460\u043f\u0454\u043f\u0480\u0438\u0439\u0447\u0461\u0466\u0461\u045c\u0488\u047d\u0481\u047e\u045d\u0473\u0460\u047e\u0459", (byte)20, 67);
                        DumpNBT.encryptedStrings[1] = StringDecoderA.decode("\u0112\u010b\u00f0\u00f8\u00fb\u00f8\u00f4\u00fc\u0102\u00e9\u0114\u0100\u00f5\u0126\u00ff\u010e\u0100\u00e7\u00fc\u00f1\u010e\u0121\u0123\u0137\u010a\u0116\u0119\u0127\u012f\u00fc\u011b\u013f\u010b\u011d\u0143\u0138\u0124\u0138\u011c\u011e\u0117\u0117\u013a\u0138\u0117\u0103\u0106\u013c\u0149\u010d\u011b\u014a\u0114\u0153\u011a\u011b", (byte)20, 66);
                        break;
                    }
                    case 2: {
                        DumpNBT.encryptedStrings[0] = StringCipherE.decode("\u00e0\u011c\u0122\u00f4\u0118\u010d\u00dc\u0107\u011f\u0108\u010a\u00ef", (byte)20, 65);
                        break;
                    }
                    case 4: {
                        DumpNBT.encryptedStrings[0] = StringDecoder3.decode("\u0433\u0448\u0447\u043a\u044e\u0439\u042d\u0449\u0466\u043d\u0434\u0452\u044f\u0453\u044a\u0437\u0445\u0437\u043b\u0469\u0451\u046d\u0444\u0445", (byte)20, 67);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable thrown) {
            // rethrow throws the original throwable itself; the throw keyword here only tells the
            // compiler this path ends.
            throw DumpNBT.rethrow(thrown);
        }
    }

    // Bootstrap method: links a call site to the string decryptor a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // asType adapts the found handle to the caller's methodType, and a shape mismatch
            // throws here and lands in the catch. The MutableCallSite's target is that adapted
            // handle.
            return new MutableCallSite(lookup.findStatic(DumpNBT.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC4.decode("\u052b\u054d\u054f\u052f\u0553\u0572\u056a\u0580\u056c\u053b\u0579\u056f\u057d\u0577\u0540\u0565\u0587\u0586\u057e\u0584\u057e\u0553", (byte)71, 70), DumpNBT.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            // Wraps any lookup or descriptor failure with a decoded message, the requested name
            // and type, and the original exception as cause.
            throw new RuntimeException(BlacklistTexts.decode("\u0566\u0573\u0572\u0535\u0575\u0571\u056c\u0575\u0580\u056f\u053c\u056f\u057d\u0584\u057a\u0574\u0582\u0588\u0544\u0579\u0578\u0588\u058d\u057d\u0583\u057d\u054c\u058c\u0581\u0594\u0550\u0566\u0598\u0591\u0595\u0574\u0569\u057c\u0563", (byte)71, 70) + string + StringDecoderE2.decode("\u053d", (byte)71, 70) + methodType.toString(), exception);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 0x47 and the same constant used in loadEncryptedStrings.
        // A caller key k therefore yields the same key bits as a seed equal to k ^ 0x47.
        long keyBits = key ^ 0x47L ^ 0xD22D025C7C085C4DL;
        // Decryption happens only on the first request for an index; later calls return the cached
        // slot. An index outside 0..1 throws ArrayIndexOutOfBoundsException here.
        if (DumpNBT.decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (28 + 40), (byte) (17 + 52), (byte) (3 + 80),
                        (byte) (32 + 15), (byte) (47 + 20), (byte) (37 + 29), (byte) (40 + 27), (byte) (4 + 43),
                        (byte) (18 + 62), (byte) (73 + 2), (byte) (24 + 43), (byte) (74 + 9), (byte) (47 + 6),
                        (byte) (39 + 41), (byte) (21 + 76), (byte) (62 + 38), 100, (byte) (60 + 45), (byte) (99 + 11),
                        103}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (73 + 10)}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // Only getInstance failures are wrapped here. Failures from init and doFinal
                // propagate as the declared checked exceptions.
                throw new RuntimeException(XorStringDecoder.decode("\u050b\u0518\u0517\u04da\u051a\u0516\u0511\u051a\u0525\u0514\u04e1\u0514\u0522\u0529\u051f\u0519\u0527\u052d\u04e9\u051e\u051d\u052d\u0532\u0522\u0528\u0522\u04f1\u0531\u0526\u0539\u04f5\u050b\u053d\u0536\u053a\u0519\u050e\u0521", (byte)81, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyBits >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(keyBits << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8. Malformed
            // Base64 throws IllegalArgumentException before the cipher runs.
            DumpNBT.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(DumpNBT.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return DumpNBT.decryptedStrings[index];
    }

    /**
     * The cast to T is erased, so the throwable leaves unchanged without a throws clause for
     * checked types. The RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String 解碼A(int index, long key) {
        // Slot 0 holds this method's linked call site. The first call links it, and later calls
        // reuse it or rethrow the stored linking error.
        CallSiteCell decryptCell = CallSiteCell.cells.get(0);
        if (decryptCell == null) {
            try {
                // The arguments match c's parameters: lookup, a name and the expected type. c uses
                // the name only in its failure message.
                decryptCell = CallSiteCell.keep(0, CallSiteCell.site(DumpNBT.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", DumpNBT.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                // A linking failure is stored as well, so every later call rethrows the same error
                // from get rather than retrying.
                decryptCell = CallSiteCell.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String. The int and long arguments and the
            // String cast give that shape, and site has already checked the target type.
            return (String) ((CallSite)decryptCell.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            // Passes a's checked exceptions, and any other throwable, up unwrapped.
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to c, which 解碼A and 解碼B share.
        CallSiteCell bootstrapCell = CallSiteCell.cells.get(1);
        if (bootstrapCell == null) {
            try {
                bootstrapCell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(DumpNBT.class, "c", DumpNBT.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective exceptions are turned into LinkageErrors, so a cell only ever stores
                // that error type.
                bootstrapCell = CallSiteCell.keep(1, null, CallSiteCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                bootstrapCell = CallSiteCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)bootstrapCell.get();
    }

    private static MethodType bootstrapType() {
        // Must match c's parameter list exactly, or findStatic throws NoSuchMethodException.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // The (int, long)String shape both call sites are linked to and invoked with.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String 解碼B(int index, long key) {
        // Slot 2 holds this method's own call site, separate from 解碼A's slot 0.
        CallSiteCell decryptCell = CallSiteCell.cells.get(2);
        if (decryptCell == null) {
            try {
                decryptCell = CallSiteCell.keep(2, CallSiteCell.site(DumpNBT.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", DumpNBT.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                decryptCell = CallSiteCell.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite)decryptCell.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    // Holds a lazily linked call site or method handle, or the error raised while linking it.
    private static final class CallSiteCell {
        /**
         * Slot 0 is 解碼A's call site, slot 1 the bootstrap handle, slot 2 解碼B's call site.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so when threads race the first stored
            // cell wins. Each caller gets that same cell back from cells.get.
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every access, so a failed link stays failed for the life
            // of the class.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap result must be a CallSite; anything else becomes a
                // ClassCastException, which the catch below wraps.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, and the target must match it exactly,
                // or later invokeExact calls would fail.
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                // Errors, including LinkageErrors, pass through unchanged; every other throwable
                // is wrapped in BootstrapMethodError.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first. The result
                // then goes through identity for the Class in arguments[2], so invoke's conversion
                // checks it against that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // An existing LinkageError cause is returned as is rather than wrapped again.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            // The default is IncompatibleClassChangeError. The checks below replace it for access,
            // missing-method and missing-field cases, so a subclass such as NoSuchMethodException
            // maps to its own error.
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
            // The cause is the reflective exception's own cause when it has one, otherwise the
            // reflective exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same erased-cast rethrow as rethrow in DumpNBT, shared by both call-site wrappers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
