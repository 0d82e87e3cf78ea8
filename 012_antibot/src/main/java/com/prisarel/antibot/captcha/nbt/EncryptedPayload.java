/*
 * Holds a length-prefixed byte array as a tag value: read takes a four-byte length and then that
 * many bytes into a new instance, write emits the same length and bytes, and equality and hashing
 * go by array contents. Text for getName, getSuffix, getLabel and read's error path comes through
 * four lazily bound call sites. Each site targets the decryptor a, which decrypts one slot of a
 * four-slot Base64 table and caches the result. The static initializer must size both string
 * tables before initStrings2 fills the encrypted one, and a can only run after that.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder;
import com.prisarel.antibot.ErrorTextDecoder;
import com.prisarel.antibot.StringCipherL;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringCipherA2;
import com.prisarel.antibot.StringCipherH;
import com.prisarel.antibot.StringCipherD;
import com.prisarel.antibot.MethodDescriptorDecoder;
import com.prisarel.antibot.ChatTextDecoder;
import com.prisarel.antibot.MessageDecoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedPayload extends NbtTag {
    /**
     * The static ints and longs below are set once in the static initializer; an int picks a table
     * slot or a flag bit, and one long, or the XOR of two, is the key argument passed on to a.
     */
    private static int seedA;
    private static long seedE;
    private static int seedI;
    private static long seedF;
    private static long seedB;
    private static int readOffset;
    private static int equalsFlag;
    private static long cipherSeed;
    private static int prefixIndex;
    private static int falseFlag;
    private static int trueFlag;
    private static int encryptedCount;
    private static long seedH;
    private static long seedC;
    private static int seedJ;
    private static int seedG;
    private static int decryptedCount;
    private static int seedD;
    private static long keyMask;
    /**
     * Base64 ciphertext, one entry per slot; decryptedStrings holds the plain text, and a slot
     * stays null until a decrypts it.
     */
    private static String[] encryptedStrings;
    private static long keySalt;
    private static String[] decryptedStrings;
    /**
     * The payload itself; the constructor stores the caller's array reference as given.
     */
    public final byte[] data;

    @Override
    public int getId() {
        // seedI is Integer.reverse of bits 29 to 31, which is 7, so every instance reports id 7.
        return seedI;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String getName() {
        // seedG is Integer.reverse(0xC0000000), which is 3, so this returns the decrypted text of
        // slot 3.
        return callSite0(seedG, seedH);
    }

    public static NbtTag read(DataInputStream input) {
        try {
            int fromMemory = input.readInt();
            // A negative length is raised as an IOException inside the try, so it takes the same
            // path as a short or failed read.
            if (fromMemory < 0) {
                throw new IOException("Negative array length: " + fromMemory);
            }
            byte[] bytes = readBytes(input, fromMemory);
            return new EncryptedPayload(bytes);
        } catch (IOException e) {
            // No IOException escapes: the text of slot 0, followed by the exception message, comes
            // back as an EncodedStrings tag in place of a payload.
            return new EncodedStrings(callSite1(prefixIndex, keyMask ^ keySalt) + e.getMessage());
        }
    }

    private static byte[] readBytes(DataInputStream input, int length) throws IOException {
        // The first buffer is capped at 8192 bytes, so a large claimed length allocates only as
        // real bytes arrive; for length 20000 the buffer grows 8192, then 16384, then min(20000,
        // 32768) = 20000.
        byte[] bytes = new byte[Math.min(length, 8192)];
        int total = 0;
        while (total < length) {
            if (total == bytes.length) {
                // Doubling is done in long, so a buffer past half of Integer.MAX_VALUE cannot
                // overflow before Math.min clamps it to length.
                bytes = Arrays.copyOf(bytes, (int) Math.min(length, bytes.length * 2L));
            }
            // read may return fewer bytes than asked for, so the loop continues until total
            // reaches length; -1 means the stream ended early.
            int count = input.read(bytes, total, bytes.length - total);
            if (count < 0) {
                throw new EOFException();
            }
            total += count;
        }
        return bytes;
    }

    public EncryptedPayload(byte[] bytes) {
        data = bytes;
    }

    @Override
    public void write(DataOutputStream output) throws IOException {
        // Writes the same layout read expects: the array length as an int, then the raw bytes.
        output.writeInt(initStrings().length);
        output.write(initStrings());
    }

    @Override
    public boolean isFlagged(int version) {
        // seedJ is 1 (the reverse of Integer.MIN_VALUE) and falseFlag is 0, so this is true
        // exactly when the payload is at least version bytes long; 5 bytes against version 5 gives
        // true, against 6 gives false.
        return initStrings().length >= version ? (seedJ & 1) != 0 : (falseFlag & 1) != 0;
    }

    @Override
    public byte[] identityByteArray(byte[] secretKey) {
        // The key is ignored; the stored array is returned, not a copy.
        return initStrings();
    }

    @Override
    public String getSuffix() {
        // seedA is 1, so the slot 1 text is followed by the payload length in decimal.
        return callSite2(seedA, seedB ^ seedC) + data.length;
    }

    // Bootstrap method that binds a call site to the string decryptor "a"
    private static Object bootstrap(MethodHandles.Lookup caller, String targetName, MethodType targetType) {
        try {
            // asType adapts a to the requested type, so a site of type (int, long) to String calls
            // a directly; any failure is rethrown with the name and type in its message.
            return new MutableCallSite(caller.findStatic(EncryptedPayload.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder.decode("", (byte)104, 67), EncryptedPayload.class.getClassLoader())).asType(targetType));
        } catch (Exception e) {
            throw new RuntimeException(ErrorTextDecoder.decodeLinkError("", (byte)104, 69) + targetName + MethodDescriptorDecoder.decode("", (byte)104, 65) + targetType.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it; looked up by name from bootstrap
    private static String a(int fromMemory, long encryptionKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key long is split most significant byte first into the eight key bytes;
        // 0x0102030405060708 would give bytes 01 through 08.
        long memoryKey = encryptionKey ^ 0x1aL ^ 0x2a1967c992e3b74aL;
        Cipher cipher;
        SecretKeyFactory secretKeyFactory;
        // Decryption happens only on the first request for a slot; later calls return the cached
        // string.
        if (decryptedStrings[fromMemory] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorTextDecoder.decodeCipherError("", (byte)34, 66));
            }

            byte[] bytes = new byte[8];
            bytes[0] = (byte)((int)(memoryKey >>> 56));

            for (int i = 1; i < bytes.length; ++i) {
                bytes[i] = (byte)((int)(memoryKey << i * 8 >>> 56));
            }

            // The IV is eight zero bytes, the same as in initStrings2.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[fromMemory] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[fromMemory])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[fromMemory];
    }

    @Override
    public boolean equals(Object object) {
        // trueFlag works out to 1 and equalsFlag to 0, so this is true for the same instance or an
        // EncryptedPayload with equal array contents, which keeps it consistent with hashCode.
        return this == object || object instanceof EncryptedPayload && Arrays.equals(((EncryptedPayload)object).data, data) ? (trueFlag & 1) != 0 : (equalsFlag & 1) != 0;
    }

    public String getLabel() {
        // seedD is Integer.reverse(0x40000000), which is 2, so this returns the slot 2 text.
        return callSite3(seedD, seedE ^ seedF);
    }

    public byte[] initStrings() {
        return data;
    }

    @Override
    public byte[] getByteArray() {
        return initStrings();
    }

    static void skip(DataInputStream input) {
        // Reads the length and advances past that many bytes without keeping them; an IOException
        // here is swallowed.
        try {
            input.skipBytes(input.readInt());
        } catch (IOException e) {
        }

    }

    // Fills the encrypted string table; any failure is rethrown unchecked
    private static void initStrings2() {
        // The key is built from cipherSeed exactly as a builds its own. The loop runs once with
        // item 0, so case 0 fills all four slots. Because this runs in the static initializer, a
        // checked exception rethrown here surfaces as ExceptionInInitializerError.
        try {
            cipherSeed = 4674511350064603543L;
            long cipherKey = cipherSeed ^ 0x2a1967c992e3b74aL;

            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            byte[] bytes = new byte[8];
            bytes[0] = (byte)((int)(cipherKey >>> 56));

            for (int i = 1; i < bytes.length; ++i) {
                bytes[i] = (byte)((int)(cipherKey << i * 8 >>> 56));
            }

            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));

            for(int item : new int[] {0}) {
                switch(item) {
                    case 0:
                        encryptedStrings[0] = StringCipherH.decode("", (byte)22, 67);
                        encryptedStrings[1] = StringCipherA2.decode("", (byte)22, 70);
                        encryptedStrings[2] = StringCipherD.decode("", (byte)22, 65);
                        encryptedStrings[3] = StringDecoderI.decode("", (byte)22, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringCipherL.decode("", (byte)22, 65);
                        encryptedStrings[1] = MessageDecoder.decode("", (byte)22, 69);
                        encryptedStrings[2] = MessageDecoder.decodeNext("", (byte)22, 68);
                        encryptedStrings[3] = StringCipherH.decode("", (byte)22, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = ChatTextDecoder.decode("", (byte)22, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringCipherA2.decode("", (byte)22, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged and unwrapped;
        // the RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    private static String callSite0(final int n, final long l) {
        // Cell 0 caches this site. A link failure is stored too, so every later call rethrows the
        // same error instead of retrying.
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if(callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.bindSite(handle0(), MethodHandles.lookup(), "", methodType1()), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(0, null, linkageError);
            }

        }

        try {
            // invokeExact needs the exact (int, long) to String type, which methodType1 gives the
            // site.
            return (java.lang.String)((CallSite) callSiteCache.get()).getTarget().invokeExact(n, l);
        } catch (Throwable e) {
            throw CallSiteCache.passThrough(e);
        }
    }

    private static MethodHandle handle0() {
        MethodHandle mh = null;
        // Cell 1 holds the bootstrap handle shared by all four call sites; reflective exceptions
        // become LinkageErrors so they are cached like link failures.
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if(callSiteCache == null) {
            try {
                mh = MethodHandles.lookup().findStatic(EncryptedPayload.class, "", methodType0());
                callSiteCache = CallSiteCache.keep(1, mh, null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.toLinkageError(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(1, null, linkageError);
            }
        }

        return (MethodHandle) callSiteCache.get();
    }

    private static MethodType methodType0() {
        // Matches the parameters and return type of bootstrap.
        Class<?>[] paramTypes = new Class[]{MethodHandles.Lookup.class, java.lang.String.class, MethodType.class};
        return MethodType.methodType(Object.class, paramTypes);
    }

    private static MethodType methodType1() {
        Class<?>[] paramTypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(java.lang.String.class, paramTypes);
    }

    private static String callSite1(final int n, final long l) {
        // Works like callSite0, but with cell 2; read's error path uses it.
        CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
        if(callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.bindSite(handle0(), MethodHandles.lookup(), "", methodType1()), null);
            } catch (LinkageError  linkageError) {
                callSiteCache = CallSiteCache.keep(2, null, linkageError);
            }

        }

        try {
            return (java.lang.String)((CallSite) callSiteCache.get()).getTarget().invokeExact(n, l);
        } catch (Throwable e) {
            throw CallSiteCache.passThrough(e);
        }
    }

    private static String callSite2(final int n, final long l) {
        // Works like callSite0, but with cell 3; getSuffix uses it.
        CallSiteCache callSiteCache = CallSiteCache.cells.get(3);
        if(callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(3, CallSiteCache.bindSite(handle0(), MethodHandles.lookup(), "", methodType1()), null);
            } catch (LinkageError  linkageError) {
                callSiteCache = CallSiteCache.keep(3, null, linkageError);
            }

        }

        try {
            return (java.lang.String)((CallSite) callSiteCache.get()).getTarget().invokeExact(n, l);
        } catch (Throwable e) {
            throw CallSiteCache.passThrough(e);
        }
    }

    private static String callSite3(final int n, final long l) {
        // Works like callSite0, but with cell 4; getLabel uses it.
        CallSiteCache callSiteCache = CallSiteCache.cells.get(4);
        if(callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(4, CallSiteCache.bindSite(handle0(), MethodHandles.lookup(), "", methodType1()), null);
            } catch (LinkageError  linkageError) {
                callSiteCache = CallSiteCache.keep(4, null, linkageError);
            }

        }

        try {
            return (java.lang.String)((CallSite) callSiteCache.get()).getTarget().invokeExact(n, l);
        } catch (Throwable e) {
            throw CallSiteCache.passThrough(e);
        }
    }

    // Lazily linked call sites and method handles, or the linkage error they failed with
    private static final class CallSiteCache {
        /**
         * Either a linked object or the error it failed with. Cells 0 and 2 to 4 hold call sites,
         * and cell 1 holds the bootstrap handle.
         */
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteCache> cells;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int n, Object value, LinkageError error) {
            // compareAndSet lets the first thread to finish win a race; every caller gets back
            // whichever entry was stored, so all threads share one result.
            CallSiteCache.cells.compareAndSet(n, null, new CallSiteCache(value, error));
            return CallSiteCache.cells.get(n);
        }

        Object get() {
            // A stored error is thrown on every access, so a failed link fails the same way each
            // time.
            if (this.error != null) {
                throw this.error;
            }
            return value;
        }

        static Object bindSite(MethodHandle bootstrapMethod, Object... argv) {
            try {
                // argv is lookup, name and type, so argv[2] is the type the site must have.
                Object site = bootstrapMethod.invokeWithArguments(argv);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) site;
                if (!callSite.getTarget().type().equals(argv[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object bindConstant(MethodHandle bootstrapMethod, Object... argv) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters; identity
                // over argv[2] then casts the result to the expected class.
                if (bootstrapMethod.type().parameterCount() < 2
                        || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class expectedType = (Class) argv[2];
                MethodHandle identity = MethodHandles.identity(expectedType);
                Object value = bootstrapMethod.invokeWithArguments(argv);
                return identity.invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is. Otherwise the default is
            // IncompatibleClassChangeError, replaced by the specific error for access, method or
            // field lookup failures.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError toThrow = (LinkageError) new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                toThrow = (LinkageError) new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                toThrow = (LinkageError) new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                toThrow = (LinkageError) new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original cause when there is one, else the reflective exception
            // itself.
            toThrow.initCause((e.getCause() != null) ? e.getCause() : e);
            return toThrow;
        }

        static <T extends Throwable> RuntimeException passThrough(Throwable e) throws T {
            // Same erased-cast trick as rethrow, so the throwable caught at invokeExact reaches
            // the caller as it was.
            throw (T) e;
        }

        static {
            cells = new AtomicReferenceArray(5);
        }
    }

    static {
        // Integer.reverse moves bit 29 (536870912) to bit 2, so both table sizes are 4.
        readOffset = Integer.reverse(0);
        prefixIndex = Integer.reverse(0);
        keyMask = Long.reverse(-1619179415713023230L);
        keySalt = Long.reverse(6341068275337658368L);
        seedA = Integer.reverse(-2147483648);
        seedB = Long.reverse(-1619179415713023230L);
        seedC = Long.reverse(6341068275337658368L );
        seedD = Integer.reverse(1073741824);
        seedE = Long.reverse(-1619179415713023230L);
        seedF = Long.reverse(6341068275337658368L);
        seedG = Integer.reverse(-1073741824);
        seedH = Long.reverse(-5654404681836987646L);
        seedI = Integer.reverse(-536870912);
        seedJ = Integer.reverse(Integer.MIN_VALUE);
        // Int shift counts are masked to five bits. Every term of falseFlag is 0. For trueFlag,
        // 115 & 31 = 19 gives 524288 >>> 19 = 1, and -115 & 31 = 13 gives 524288 << 13 = 2^32,
        // which overflows to 0, so trueFlag is 1.
        falseFlag = (0 >>> 227 | 0 << ~227 + 1) & ~0;
        trueFlag = (524288 >>> 115 | 524288 << ~115 + 1) & ~0;
        equalsFlag = Integer.reverse(0);
        encryptedCount = Integer.reverse(536870912);
        decryptedCount = Integer.reverse(536870912);

        // The tables must exist before initStrings2 writes into encryptedStrings.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];

        initStrings2();
    }
}
