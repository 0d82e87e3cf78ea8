package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.ChannelStringsA;
import com.prisarel.antibot.ChannelStringsD;
import com.prisarel.antibot.ChannelStringsE;
import com.prisarel.antibot.ChannelStringsH;
import com.prisarel.antibot.ChallengeStore;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.KeyedTextDecoder;
import com.prisarel.antibot.AddressFilter;
import com.prisarel.antibot.ReflectionUtil;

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

/**
 * With a path argument, prints a gzip-compressed NBT file as text; with none, prints two decrypted
 * table entries to stderr.
 */
public class DumpNBT {

    /**
     * Plaintext cache per index, filled lazily by a; both arrays have length 2 (see the static
     * block).
     */
    private static final String[] decodedStrings;
    private static final String[] encodedStrings;
    private static long cipherKey;
    private static final long maskA;
    private static final long maskB;
    private static final int codeA;
    private static final int codeB;
    private static final long seedA;
    private static final long seedB;
    private static final int cacheSize;
    private static final int tableSize;
    private static final int argIndex;

    // Looked up by name from the call-site bootstrap below.
    private static String a(int n, long j) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is j mixed with two fixed constants, so callers pass j, not the raw key.
        long k = j ^ 0x1cL ^ 0xa863e3fbb7c0f9d4L;
        // Decrypts once per index, then serves from the cache. Concurrent first calls may both
        // decrypt; each stores the same text.
        if (decodedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83,
                        53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ChannelStringsH.decode("\u01de\u01eb\u01ea\u01ad\u01ed\u01e9\u01e4\u01ed\u01f8\u01e7\u01b4\u01e7\u01f5\u01fc\u01f2\u01ec\u01fa\u0200\u01bc\u01f1\u01f0\u0200\u0205\u01f5\u01fb\u01f5\u01c4\u0204\u01f9\u020c\u01c8\u01de\u0210\u0209\u020d\u01ec\u01e1\u01f4",
                        (byte) 126, 65));
            }
            byte[] keyBytes = new byte[8];
            // Key bytes are k in big-endian order: for k = 0x0102030405060708 the loop yields 01
            // 02 03 04 05 06 07 08.
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) ((k << (i * 8)) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. With a fixed IV, the same ciphertext always yields
            // the same text.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decodedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[n])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[n];
    }

    // Bootstrap for the string call sites, looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            // asType adapts the handle to the requested type; a mismatch throws
            // WrongMethodTypeException, which the catch rethrows with name and type in the
            // message.
            return new MutableCallSite(
                    lookup.findStatic(DumpNBT.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(ChannelStringsE.decode("\u044c\u046e\u0470\u0450\u0474\u0493\u048b\u04a1\u048d\u045c\u049a\u0490\u049e\u0498\u0461\u0486\u04a8\u04a7\u049f\u04a5\u049f\u0474",
                                    (byte) 37, 68), DumpNBT.class.getClassLoader()))
                            .asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(
                    ChannelStringsD.decode("\u0544\u0551\u0550\u0513\u0553\u054f\u054a\u0553\u055e\u054d\u051a\u054d\u055b\u0562\u0558\u0552\u0560\u0566\u0522\u0557\u0556\u0566\u056b\u055b\u0561\u055b\u052a\u056a\u055f\u0572\u052e\u0544\u0576\u056f\u0573\u0552\u0547\u055a\u0541",
                            (byte) 37, 69) + name + ChallengeStore.decode("\u045e", (byte) 37, 68)
                            + methodType.toString(), e);
        }
    }

    public static void main(String[] args) throws IOException {
        // argIndex is 0, so the path is args[0].
        if (args.length > 0) {
            try (FileInputStream fis = new FileInputStream(args[argIndex]);
                 GZIPInputStream gzis = new GZIPInputStream(fis);
                 DataInputStream dis = new DataInputStream(gzis)) {
                // Input must be gzip-compressed; a plain file fails in the GZIPInputStream
                // constructor with a ZipException, an IOException.
                NbtTag tag = NamedTag.readNamedTag(dis);
                System.out.println(tag.buildText());
            }
        } else {
            // codeA is 0 and codeB is 1, one per table entry; both keys are equal because seedA
            // equals seedB and maskA equals maskB.
            System.err.println(decryptLinkedA(codeA, seedA ^ maskA));
            System.err.println(decryptLinkedB(codeB, seedB ^ maskB));
        }
    }

    static {
        // A rotation by 26 (122 mod 32; -122 mod 32 is 6): 2^27 >>> 26 = 2 and 2^27 << 6 overflows
        // to 0, so cacheSize is 2.
        cacheSize = 134217728 >>> 122 | 134217728 << ~122 + 1;
        argIndex = Integer.reverse(0);
        maskB = Long.reverse(4035225266123964416L);
        maskA = Long.reverse(4035225266123964416L);
        codeA = (0 >>> 44 | 0 << -44) & ~0;
        seedA = Long.reverse(9045478477829828575L);
        // Integer.reverse(MIN_VALUE) is 1; below, reverse(2^30) gives tableSize 2.
        codeB = Integer.reverse(Integer.MIN_VALUE);
        seedB = Long.reverse(9045478477829828575L);
        tableSize = Integer.reverse(1073741824);
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[tableSize];
        // Must run after both arrays exist, since initStrings writes into encodedStrings.
        initStrings();
    }

    private static void initStrings() {
        try {
            int count;
            count = 1;
            cipherKey = -290695051665743426L;
            long j = cipherKey ^ 0xa863e3fbb7c0f9d4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67,
                    83, 53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory
                    .getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (j >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) ((j << (i * 8)) >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            for (int i2 = 0; i2 < count; i2++) {
                switch (i2) {
                    case 0:
                        encodedStrings[0] = ChannelStringsA.decode("\u0553\u0570\u0535\u0530\u0553\u0566\u0553\u0548\u0575\u057a\u056d\u0572\u054f\u0548\u0569\u0576\u054b\u0542\u0540\u055f\u0584\u0575\u057d\u053c\u0586\u058a\u0546\u0548\u056f\u0586\u0551\u057c\u0582\u0581\u056b\u0574\u0588\u0583\u0582\u0558\u058f\u0576\u0579\u0562",
                                (byte) 62, 69);
                        encodedStrings[1] = ReflectionUtil.decode("\u0172\u012e\u0128\u014c\u0151\u0139\u014a\u0158\u0174\u017e\u0139\u013f\u013c\u013d\u0175\u0159\u0153\u0178\u0161\u0144\u0173\u015b\u0153\u015f\u015d\u018a\u0184\u0166\u0142\u015d\u0187\u018b\u0151\u0170\u0189\u0176\u0184\u0164\u016f\u016d\u019d\u0174\u0174\u0158\u0196\u017a\u0170\u0195\u0192\u01a6\u015f\u017f\u0175\u0197\u016e\u016f",
                                (byte) 62, 65);
                        break;
                    case 1:
                        encodedStrings[0] = AddressFilter.decode("\u04c8\u04e5\u04aa\u04a5\u04c8\u04db\u04c8\u04bd\u04ea\u04ef\u04e2\u04e7\u04c4\u04bd\u04de\u04eb\u04c0\u04b7\u04b5\u04d4\u04f9\u04ea\u04f2\u04b1\u04fb\u04ff\u04bb\u04bd\u04e4\u04fb\u04c6\u04f1\u0502\u04c3\u050a\u0502\u04f4\u04fc\u04de\u04e2\u04de\u050e\u04e6\u04d7",
                                (byte) 62, 67);
                        encodedStrings[1] = KeyedTextDecoder.decode("\u04e6\u04a2\u049c\u04c0\u04c5\u04ad\u04be\u04cc\u04e8\u04f2\u04ad\u04b3\u04b0\u04b1\u04e9\u04cd\u04c7\u04ec\u04d5\u04b8\u04e7\u04cf\u04c7\u04d3\u04d1\u04fe\u04f8\u04da\u04b6\u04d1\u04fb\u04ff\u04c5\u04e4\u04fd\u04ea\u04f8\u04d8\u04e3\u04e1\u0511\u04e8\u04e7\u04c9\u04d4\u0500\u0503\u050f\u04f8\u04e6\u04e3\u0512\u050d\u04e5\u04e2\u04e3",
                                (byte) 62, 68);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderC3.decode("\u0554\u0540\u052e\u0546\u054b\u0551\u054c\u054c\u0568\u054f\u057d\u053e\u0576\u0571\u0573\u056d\u054b\u057d\u0552\u0585\u0581\u0550\u054d\u054e",
                                (byte) 62, 70);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderC3.decode("\u055e\u052a\u055f\u0542\u0577\u0541\u056c\u0570\u0546\u055c\u0552\u0577\u0550\u0568\u0560\u0558\u0557\u057c\u056e\u0582\u0580\u0585\u0574\u057f\u0542\u054b\u0565\u0587\u0579\u054c\u0579\u058d",
                                (byte) 62, 70);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions leave unwrapped; from the static initializer they reach callers
            // as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptLinkedA(int i, long j) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The site is resolved once and kept in cell 0; a LinkageError is kept too, so
                // later calls rethrow it without retrying. The name is used only in c's failure
                // message.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types to match decryptType exactly, (int, long)
            // returning String; changing either argument type throws WrongMethodTypeException.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle shared by both sites.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                1,
                                MethodHandles.lookup()
                                        .findStatic(
                                                DumpNBT.class,
                                                "c",
                                                bootstrapType()),
                                null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures become the matching LinkageError, so they are cached and
                // rethrown like JVM linkage errors.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, String.class,
            MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[] {Integer.TYPE, Long.TYPE});
    }

    private static String decryptLinkedB(int i, long j) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Thread-shared, set-once results: cell 0 is the first site, 1 the bootstrap handle, 2 the
     * second site.
     */
    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object obj, LinkageError linkageError) {
            // The first writer wins; later or racing callers get the stored result, so every
            // thread sees one outcome.
            cells.compareAndSet(i, null, new Linkage(obj, linkageError));
            return cells.get(i);
        }

        Object get() {
            // A stored failure replaces the value and is thrown on every access.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object... arr) {
            try {
                Object o = methodHandle.invokeWithArguments(arr);
                // The result must be a CallSite whose target type equals the requested type arr[2]
                // exactly. Errors pass through unchanged; anything else is wrapped in
                // BootstrapMethodError.
                if (!(o instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) o).getTarget().type().equals(arr[2])) {
                    return o;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... arr) {
            try {
                if (methodHandle.type().parameterCount() >= 2
                        && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arr[2])
                            .invoke(methodHandle.invokeWithArguments(arr));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // An existing LinkageError cause is returned as is. Otherwise the exception type picks
            // the subclass, falling back to IncompatibleClassChangeError.
            if ((reflectiveOperationException.getCause() instanceof LinkageError)) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if ((reflectiveOperationException instanceof IllegalAccessException)) {
                e = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if ((reflectiveOperationException instanceof NoSuchMethodException)) {
                e = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if ((reflectiveOperationException instanceof NoSuchFieldException)) {
                e = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the underlying cause if there is one, else the reflective exception
            // itself.
            e.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException
                    : reflectiveOperationException.getCause());
            return e;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
