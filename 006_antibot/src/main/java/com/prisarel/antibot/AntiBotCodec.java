/*
 * Prepares outgoing request data: gzipCompress compresses a body and sets a header on the
 * HttpRequestData, and buildQuery turns alternating keys and values into URL-encoded bytes. Each
 * text constant they use, including header text, separators and charset names, comes from a string
 * table rather than a literal. Each linkedString method takes an int index and a long key, creates
 * a call site on first use through bootstrap and Linkage, and calls a(n, l) through it. That
 * method decrypts the Base64 entry stored by loadEncodedStrings during class initialization and
 * caches the plaintext, so the table is filled before either public method can run.
 */
package com.prisarel.antibot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * State is static: the int and long arguments that select and unlock table strings, the encrypted
 * and decrypted tables, and the call-site cache in Linkage, which is filled lazily on first use of
 * each cell.
 */
public class AntiBotCodec {

    static {
        // Sets the int and long arguments that are later passed to the linkedString methods;
        // several longs are combined by XOR at the call rather than used alone.
        expiryDuration = Long.reverse(4688936571830090412L);
        entryFlag = Long.reverse(2449958197289549824L);
        startIndex = 0 >>> 93 | 0 << -93;
        rejectFlag = Integer.reverse(Integer.MIN_VALUE);
        blockedFlag = Long.reverse(4688936571830090412L);
        rejectedFlag = Long.reverse(2449958197289549824L);
        allowedFlag = Integer.reverse(1073741824);
        loopbackFlag = Integer.reverse(-1);
        seedL = Long.reverse(7138894769119640236L);
        logCode = Integer.reverse(-1073741824);
        logSeed = Long.reverse(7138894769119640236L);
        formSeparatorIndex = Integer.reverse(536870912);
        entries2 = Long.reverse(4688936571830090412L);
        fileFlag = Long.reverse(2449958197289549824L);
        deferredFlag = 20971520 >>> 246 | 20971520 << -246;
        indexOffset = Long.reverse(4688936571830090412L);
        probeIndex = Long.reverse(2449958197289549824L);
        emptySize = Integer.reverse(1610612736);
        delayFlag = Integer.reverse(-1);
        baseCount = Long.reverse(7138894769119640236L);
        loopStart = Integer.reverse(-536870912);
        copyStart = Long.reverse(4688936571830090412L);
        capacity = Long.reverse(2449958197289549824L);
        checkFlag = 32 >>> 226 | 32 << -226;
        windowSeed = Long.reverse(4688936571830090412L);
        windowLength = Long.reverse(2449958197289549824L);
        windowMask = (2359296 >>> 18 | 2359296 << -18) & ~0;
        expiryMaskLow = Long.reverse(7138894769119640236L);
        decodedCount = 10485760 >>> 180 | 10485760 << ~180 + 1;
        encodedCount = Integer.reverse(1342177280);
        // Both tables are sized from the two counts set just above, so those assignments must come
        // first; decodedStrings starts with every entry null, which marks an entry as not yet
        // decrypted.
        decodedStrings = new String[AntiBotCodec.decodedCount];
        encodedStrings = new String[AntiBotCodec.encodedCount];
        // Must run after encodedStrings exists, since it stores Base64 text into it; any failure
        // escapes as the original throwable and so fails class initialization.
        AntiBotCodec.loadEncodedStrings();
    }

    /**
     * Derives an eight-byte key from keySeedC, initialises a cipher for decryption, then stores
     * the table entries produced by the string helper classes into encodedStrings.
     */
    private static void loadEncodedStrings() {
        try {
            int n = 1;
            int n2 = 0;
            // The key is this seed XORed with the same mask that a(...) also applies to its own
            // long argument.
            AntiBotCodec.keySeedC = 3845126612514130050L;
            long l = AntiBotCodec.keySeedC ^ 0x38D78B3F3D5ED4E6L;
            String string = new String(new byte[0], StandardCharsets.UTF_8);
            String string2 = new String(new byte[0], StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance(string);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(string2);
            byte[] byArray = new byte[8];
            // Splits l into eight bytes, most significant first: byte i is (l << 8i) >>> 56, so
            // for l = 0x0102030405060708 the array is 01 02 03 04 05 06 07 08.
            byArray[0] = (byte) (l >>> 56);
            int n3 = 1;
            while (n3 < 8) {
                byArray[n3] = (byte) (l << n3 * 8 >>> 56);
                ++n3;
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(byArray));
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, one DES block.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // n2 counts from 0 up to n, and each value selects one case of the switch, whose calls
            // write into the start of encodedStrings; a value with no case leaves the table
            // unchanged.
            while (n2 < n) {
                switch (n2) {
                    case 0: {
                        String string3 = "";
                        AntiBotCodec.encodedStrings[0] = CipherStringsSix.D(string3, (byte) 15, 68);
                        AntiBotCodec.encodedStrings[1] = MessageStringsJ.B(string3, (byte) 15, 66);
                        AntiBotCodec.encodedStrings[2] = EncodedStrings04.E(string3, (byte) 15, 69);
                        AntiBotCodec.encodedStrings[3] = EncodedStrings14.E(string3, (byte) 15, 69);
                        AntiBotCodec.encodedStrings[4] = CipherStringsSix.C(string3, (byte) 15, 67);
                        AntiBotCodec.encodedStrings[5] = CipherStringsTwo.C(string3, (byte) 15, 67);
                        AntiBotCodec.encodedStrings[6] = DecoderTen.D(string3, (byte) 15, 68);
                        AntiBotCodec.encodedStrings[7] = DecoderNine.D(string3, (byte) 15, 68);
                        AntiBotCodec.encodedStrings[8] = Decoder.A(string3, (byte) 15, 65);
                        AntiBotCodec.encodedStrings[9] = EncodedStrings05.B(string3, (byte) 15, 66);
                        break;
                    }
                    case 1: {
                        String string4 = "";
                        AntiBotCodec.encodedStrings[0] = DecoderTen.A(string4, (byte) 15, 65);
                        AntiBotCodec.encodedStrings[1] = CipherStringsOne.C(string4, (byte) 15, 67);
                        AntiBotCodec.encodedStrings[2] = DecoderTwo.D(string4, (byte) 15, 68);
                        AntiBotCodec.encodedStrings[3] = BootstrapMessageText.C(string4, (byte) 15, 67);
                        AntiBotCodec.encodedStrings[4] = Decoder.F(string4, (byte) 15, 70);
                        AntiBotCodec.encodedStrings[5] = MessageStringsJ.B(string4, (byte) 15, 66);
                        AntiBotCodec.encodedStrings[6] = DecoderEight.D(string4, (byte) 15, 68);
                        AntiBotCodec.encodedStrings[7] = DescriptorDecoder.B(string4, (byte) 15, 66);
                        AntiBotCodec.encodedStrings[8] = BootstrapMessageText.F(string4, (byte) 15, 70);
                        AntiBotCodec.encodedStrings[9] = DecoderTen.D(string4, (byte) 15, 68);
                        break;
                    }
                    case 2: {
                        String string5 = "";
                        AntiBotCodec.encodedStrings[0] = CipherStringsTen.F(string5, (byte) 15, 70);
                        break;
                    }
                    case 4: {
                        String string6 = "";
                        AntiBotCodec.encodedStrings[0] = CipherStringsSix.F(string6, (byte) 15, 70);
                    }
                }
                ++n2;
            }
        }
        catch (Throwable throwable) {
            // Rethrows the original throwable unwrapped, checked or not, because rethrowUnchecked
            // is declared to throw a generic type.
            throw AntiBotCodec.rethrowUnchecked(throwable);
        }
    }

    // Looked up by name from the bootstrap method
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's long with 0x44 and the keySeedC mask XORed in, so each call site
        // supplies its own key material next to the index n.
        long l2 = l ^ 0x44L ^ 0x38D78B3F3D5ED4E6L;
        // Decrypts entry n only on first request; later calls with the same n return the cached
        // text and ignore l.
        if (AntiBotCodec.decodedStrings[n] == null) {
            SecretKeyFactory secretKeyFactory;
            Cipher cipher;
            String string = new String(new byte[0], StandardCharsets.UTF_8);
            String string2 = new String(new byte[0], StandardCharsets.UTF_8);
            try {
                cipher = Cipher.getInstance(string);
                secretKeyFactory = SecretKeyFactory.getInstance(string2);
            }
            catch (Exception exception) {
                // Failure to obtain the cipher or key factory is reported as an unchecked
                // RuntimeException whose message comes from the string helpers.
                throw new RuntimeException(EncodedStrings09.C("", (byte) 48, 67));
            }
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (l2 >>> 56);
            int n2 = 1;
            while (n2 < 8) {
                byArray[n2] = (byte) (l2 << n2 * 8 >>> 56);
                ++n2;
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(byArray));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // Base64-decodes encodedStrings[n], decrypts it with the key above and caches the
            // plaintext as UTF-8; a wrong key or damaged entry can surface as BadPaddingException
            // or IllegalBlockSizeException from doFinal.
            AntiBotCodec.decodedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(AntiBotCodec.encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return AntiBotCodec.decodedStrings[n];
    }

    /**
     * The header is set before compressing, so it is already on the request even if compression
     * then fails.
     */
    public static byte[] gzipCompress(HttpRequestData httpRequestData, byte[] byArray) {
        httpRequestData.setHeader(AntiBotCodec.linkedString0(AntiBotCodec.loopStart, AntiBotCodec.copyStart ^ AntiBotCodec.capacity), AntiBotCodec.linkedString1(AntiBotCodec.checkFlag, AntiBotCodec.windowSeed ^ AntiBotCodec.windowLength));
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Try-with-resources closes the gzip stream, which writes the gzip trailer; reading
            // byteArrayOutputStream before that close would give truncated output.
            try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
                gzipOutputStream.write(byArray);
            }
            // Reassigning the parameter changes only the local reference; the caller's array is
            // left as it was and a new array is returned.
            byArray = byteArrayOutputStream.toByteArray();
            return byArray;
        }
        catch (IOException iOException) {
            // The IOException is wrapped unchecked with a table message, so callers need no
            // checked handling.
            throw new RuntimeException(AntiBotCodec.linkedString2(AntiBotCodec.windowMask, AntiBotCodec.expiryMaskLow), iOException);
        }
    }

    /**
     * Reads the arguments as key, value, key, value and joins the URL-encoded pairs with table
     * separators, returning the text as UTF-8 bytes; for ("a", 1, "b", null) it emits key a with
     * value 1, then key b with the null value replaced by a table string.
     */
    public static byte[] buildQuery(Object ... objectArray) {
        // The argument count must divide evenly by pairSize, checked before any output; an empty
        // call passes, skips the loop and returns an empty array, while a null array throws
        // NullPointerException on length.
        if (objectArray.length % AntiBotCodec.pairSize != 0) {
            throw new IllegalArgumentException(AntiBotCodec.linkedString3(AntiBotCodec.zeroOffset, AntiBotCodec.expiryDuration ^ AntiBotCodec.entryFlag));
        }
        StringBuilder stringBuilder = new StringBuilder();
        int n = AntiBotCodec.startIndex;
        while (n < objectArray.length) {
            // A pair separator goes before every pair but the first, detected by the builder still
            // being empty.
            if (stringBuilder.length() > 0) {
                stringBuilder.append(AntiBotCodec.linkedString4(AntiBotCodec.rejectFlag, AntiBotCodec.blockedFlag ^ AntiBotCodec.rejectedFlag));
            }
            // n++ reads the key and leaves n on its value; the ++n after appending moves to the
            // next key, so n steps by two per pair.
            Object object = objectArray[n++];
            // Null keys are rejected, while null values are allowed and replaced by a table string
            // below.
            if (object == null) {
                throw new IllegalArgumentException(AntiBotCodec.linkedString5(AntiBotCodec.allowedFlag & AntiBotCodec.loopbackFlag, AntiBotCodec.seedL));
            }
            Object object2 = objectArray[n];
            try {
                // Appends encoded key, key/value separator and encoded value; both encodings name
                // their charset by a table string, so an unknown name raises
                // UnsupportedEncodingException.
                stringBuilder.append(URLEncoder.encode(object.toString(), AntiBotCodec.linkedString9(AntiBotCodec.logCode, AntiBotCodec.logSeed))).append(AntiBotCodec.linkedString8(AntiBotCodec.formSeparatorIndex, AntiBotCodec.entries2 ^ AntiBotCodec.fileFlag)).append(URLEncoder.encode(object2 == null ? AntiBotCodec.linkedString6(AntiBotCodec.deferredFlag, AntiBotCodec.indexOffset ^ AntiBotCodec.probeIndex) : object2.toString(), AntiBotCodec.linkedString7(AntiBotCodec.emptySize & AntiBotCodec.delayFlag, AntiBotCodec.baseCount)));
                ++n;
                continue;
            }
            catch (UnsupportedEncodingException unsupportedEncodingException) {
                // Wrapped unchecked so buildQuery declares no checked exceptions.
                throw new RuntimeException(unsupportedEncodingException);
            }
        }
        return stringBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Creates the call sites used by the linkedString methods: finds a static method of this class
     * by name, with its type read from a descriptor in the string table, adapts it with asType to
     * the requested type and wraps it in a MutableCallSite. The asType step is what lets
     * Linkage.site find the site's type equal to the requested one.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            MethodHandle methodHandle = lookup.findStatic(AntiBotCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderSeven.D("", (byte) 111, 68), AntiBotCodec.class.getClassLoader()));
            return new MutableCallSite(methodHandle.asType(methodType));
        }
        catch (Exception exception) {
            // Any lookup or adaptation failure becomes a RuntimeException naming the requested
            // site name and type; Linkage.site then wraps it in a BootstrapMethodError.
            throw new RuntimeException(EncodedStrings10.E("", (byte) 111, 69) + string + DecoderNine.D("", (byte) 111, 68) + methodType.toString(), exception);
        }
    }

    /**
     * Throws any throwable as if unchecked: T is inferred as RuntimeException at the call, so the
     * cast is unchecked and checked exceptions pass without a throws clause. The return type lets
     * callers write throw rethrowUnchecked(...) so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Returns a table string for (n, l) through a call site kept in cell 0; the first call creates
     * it, later calls reuse it.
     */
    private static String linkedString0(int n, long l) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Linkage.site calls the bootstrap method with this class's lookup, a name and the
                // (int, long)String type; keep stores the result only if no other thread stored
                // one first.
                linkage = Linkage.keep(0, Linkage.site(AntiBotCodec.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotCodec.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                // A LinkageError is cached as well, so every later call rethrows that same error
                // instead of retrying the bootstrap.
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String, which the String cast and the
            // primitive arguments supply; changing either would throw WrongMethodTypeException.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            // Throwables from the target, such as the checked crypto exceptions declared by
            // a(...), are rethrown as they are.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Finds the bootstrap method handle once and keeps it in cell 1, shared by every linkedString
     * method.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(AntiBotCodec.class, "", AntiBotCodec.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached and rethrown like other linkage errors.
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * (Lookup, String, MethodType)Object, the signature of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * The (int, long)String type each call site must have, matching the parameters of a(...).
     */
    private static MethodType stringSiteType() {
        Class<?>[] classArray = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Same pattern as linkedString0, with its call site in cell 2.
     */
    private static String linkedString1(int n, long l) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(AntiBotCodec.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotCodec.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same pattern as linkedString0, with its call site in cell 3.
     */
    private static String linkedString2(int n, long l) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(AntiBotCodec.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotCodec.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same pattern as linkedString0, with its call site in cell 4; buildQuery uses it for its
     * odd-count message.
     */
    private static String linkedString3(int n, long l) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(AntiBotCodec.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotCodec.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same pattern as linkedString0, with its call site in cell 5; buildQuery uses it for the pair
     * separator.
     */
    private static String linkedString4(int n, long l) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(AntiBotCodec.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotCodec.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same pattern as linkedString0, with its call site in cell 6.
     */
    private static String linkedString5(int n, long l) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.site(AntiBotCodec.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotCodec.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same pattern as linkedString0, with its call site in cell 7; buildQuery uses it in place of
     * a null value.
     */
    private static String linkedString6(int n, long l) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(AntiBotCodec.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotCodec.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same pattern as linkedString0, with its call site in cell 8.
     */
    private static String linkedString7(int n, long l) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.site(AntiBotCodec.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotCodec.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same pattern as linkedString0, with its call site in cell 9; buildQuery uses it between key
     * and value.
     */
    private static String linkedString8(int n, long l) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(AntiBotCodec.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotCodec.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same pattern as linkedString0, with its call site in cell 10, the last of the eleven cells.
     */
    private static String linkedString9(int n, long l) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.site(AntiBotCodec.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotCodec.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static int decodedCount;
    private static long seedL;
    private static int loopStart;
    private static long entryFlag;
    private static long fileFlag;
    private static long keySeedC;
    private static int loopbackFlag;
    private static long windowSeed;
    private static long blockedFlag;
    private static long capacity;
    private static int logCode;
    private static long expiryDuration;
    /**
     * Divisor applied to buildQuery's argument count; this initializer runs after the static block
     * above, in textual order, but before any outside call.
     */
    private static int pairSize = Integer.reverse(1073741824);
    /**
     * Base64 ciphertexts filled by loadEncodedStrings; entry n pairs with decodedStrings[n].
     */
    private static String[] encodedStrings;
    private static long rejectedFlag;
    private static int formSeparatorIndex;
    private static int windowMask;
    private static long logSeed;
    private static long entries2;
    private static int delayFlag;
    private static int checkFlag;
    private static int allowedFlag;
    /**
     * Plaintext cache for a(...); a null entry means not yet decrypted.
     */
    private static String[] decodedStrings;
    private static int encodedCount;
    private static long copyStart;
    private static int rejectFlag;
    private static int deferredFlag;
    private static long baseCount;
    private static int startIndex;
    private static long indexOffset;
    private static long probeIndex;
    /**
     * Int argument that buildQuery passes with its odd-count error message; like pairSize, it is
     * set after the static block.
     */
    private static int zeroOffset = (0 >>> 8 | 0 << -8) & ~0;
    private static long windowLength;
    private static int emptySize;
    private static long expiryMaskLow;

    /**
     * Holds one linkage result per cell: either the value made or the LinkageError met while
     * making it.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        /**
         * Eleven cells: cell 1 for the bootstrap handle, cells 0 and 2 to 10 for the ten
         * linkedString call sites.
         */
        static final AtomicReferenceArray<Linkage> cells;

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet from null makes the first stored result win; returning cells.get(n) rather
         * than the new object gives every racing caller that same result.
         */
        static Linkage keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new Linkage(object, linkageError));
            return cells.get(n);
        }

        /**
         * Rethrows a stored error on every access, so a failed link stays failed.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap handle with (lookup, name, type) and checks the result: it must be a
         * CallSite whose target type equals objectArray[2], the requested type.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Like site but yields a plain value: the handle must take at least two parameters with
         * Lookup first, and its result goes through identity for the class in objectArray[2],
         * which casts it to that class.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to a linkage error: a LinkageError cause is returned as is;
         * otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The new error's cause is the original's cause when present, else the original
            // exception itself.
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        /**
         * Same generic-cast rethrow as rethrowUnchecked, used for throwables from invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static {
            cells = new AtomicReferenceArray<>(11);
        }
    }
}
