package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DeflateCodec {

    private final byte[] buffer = new byte[bufferSize]; // 8192
    private Deflater deflater;
    private Inflater inflater;

    public DeflateCodec() {}

    public void inflate(ByteBuf from, ByteBuf output) {
        try {
            if (inflater != null) {
                byte[] input;
                input = new byte[from.readableBytes()];
                from.readBytes(input);

                inflater.setInput(input);
                while (!inflater.finished()) {
                    if (inflater.getTotalIn() >= input.length)
                        break;
                    int available = inflater.inflate(buffer);
                    output.writeBytes(buffer, bufferOffset, available);
                }
                inflater.reset();
            } else {
                throw new IllegalStateException(linkedInflateMessage(illegalStateKey, keyHigh ^ keyLow));
            }
        } catch (Throwable ex) {
            // Inflater.inflate throws a checked DataFormatException.
            throw sneakyThrow(ex);
        }
    }

    public void deflate(ByteBuf from, ByteBuf output) {
        if (deflater != null) {
            byte[] input;
            input = new byte[from.readableBytes()];
            from.readBytes(input);

            deflater.setInput(input);
            deflater.finish();
            while (!deflater.finished()) {
                int available = deflater.deflate(buffer);
                output.writeBytes(buffer, deflateOffset, available);
            }
            deflater.reset();
        } else {
            throw new IllegalStateException(linkedDeflateMessage(stringKeyA & stringKeyB, stringKeyLong));
        }
    }

    private static final String[] decryptedStrings;
    private static final String[] encryptedStrings;
    private static final int bufferSize = Integer.reverse(0x00040000); // 8192
    private static long initKey;
    private static final long keyHigh = Long.reverse(4798917658995948774L);
    private static final long keyLow = Long.reverse(8646911284551352320L);
    private static final int bufferOffset = 0x0 >>> -84 | 0x0 << 84; // 0
    private static final int stringKeyA = (0x00000004 >>> 226) | (0x00000004 << -226); // 1
    private static final int stringKeyB = (0xffffffff >>> -176) | (0xffffffff << 176); // -1
    private static final int illegalStateKey = Integer.reverse(0x00000000); // 0
    private static final int deflateOffset = Integer.reverse(0x00000000); // 0
    private static final long stringKeyLong = Long.reverse(4222456906692525286L);
    private static final int decryptedStringCount = (0x00040000 >>> 113) | (0x00040000 << -113); // 2
    private static final int encryptedStringCount = Integer.reverse(0x40000000); // 2

    static {
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        initStrings();
    }

    // Looked up by name from the bootstrap method c.
    private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key = key ^ (0x001E ^ 0x35436C4044759756L);
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory desKey;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (56 + 12), (byte) (9 + 60), (byte) (14 + 69),
                        (byte) (5 + 42), (byte) (41 + 26), (byte) (35 + 31), (byte) (59 + 8), (byte) (11 + 36),
                        (byte) (56 + 24), 75, (byte) (32 + 35), (byte) (68 + 15), 53, (byte) (19 + 61),
                        (byte) (43 + 54), (byte) (9 + 91), (byte) (70 + 30), (byte) (94 + 11), (byte) (88 + 22),
                        (byte) (10 + 93)}, StandardCharsets.UTF_8));
                desKey = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (55 + 13), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(MaskedStrings.unscramble("\u0192\u019f\u019e\u0161\u01a1\u019d\u0198\u01a1\u01ac\u019b\u0168\u019b\u01a9\u01b0\u01a6\u01a0\u01ae\u01b4\u0170\u0509\u050a\u0501\u0506\u050e\u04db\u050a\u04dc\u04f0\u0511\u04e7\u04e1",
                        (byte) 88, 65));
            }

            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyData[j] = (byte) (key << (8 * j) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, desKey.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public void end() {
        if (deflater != null)
            deflater.end();

        if (inflater != null)
            inflater.end();
    }

    public void setMode(boolean inflate, int configuration) {
        end();
        if (inflate)
            deflater = new Deflater(configuration);
        else
            inflater = new Inflater();
    }

    private static void initStrings() {
        try {
            initKey = 7439580751793002818L;
            long key = initKey ^ 0x35436C4044759756L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (57 + 11), (byte) (12 + 57),
                    (byte) (42 + 41), (byte) (13 + 34), (byte) (63 + 4), (byte) (17 + 49), (byte) (37 + 30),
                    (byte) (6 + 41), (byte) (19 + 61), (byte) (63 + 12), 67, 83, (byte) (9 + 44), (byte) (61 + 19),
                    (byte) (43 + 54), (byte) (84 + 16), (byte) (99 + 1), (byte) (67 + 38), (byte) (4 + 106),
                    (byte) (97 + 6)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (55 + 13), 69, 83}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyData[j] = (byte) (key << (8 * j) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));

            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = EncodedStrings.decode("\u0580\u059f\u0589\u05af\u0574\u059f\u05a1\u058e\u058d\u0573\u05a9\u05a6\u05b7\u0598\u05bf\u059b\u059b\u05a9\u058e\u0595\u05c3\u0585\u057c\u0586\u05a6\u05bf\u05c8\u05a8\u05cd\u058b\u0597\u05c4",
                                (byte) 123, 70);
                        encryptedStrings[1] = ScrambledStrings.decrypt("\u0575\u0577\u055d\u058b\u056d\u0593\u055c\u0577\u057e\u0571\u0566\u0584\u0581\u0597\u058c\u059e\u05ab\u0584\u057f\u0585\u056e\u05a6\u058a\u05b2\u05a4\u0581\u05b8\u058d\u05ad\u0572\u05b1\u0595",
                                (byte) 123, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = HiddenStrings.decode("\u0580\u059f\u0589\u05af\u0574\u059f\u05a1\u058e\u058d\u0573\u05a9\u05a6\u05b7\u0598\u05bf\u059b\u059b\u05a9\u058e\u0595\u05c3\u0583\u05c0\u0579\u059a\u059b\u0581\u05ac\u05c8\u05c4\u05ae\u058f",
                                (byte) 123, 70);
                        encryptedStrings[1] = SealedStrings.decode("\u0586\u0588\u056e\u059c\u057e\u05a4\u056d\u0588\u058f\u0582\u0577\u0595\u0592\u05a8\u059d\u05af\u05bc\u0595\u0590\u0596\u057f\u05b3\u059f\u0596\u05c7\u059b\u05c7\u05a6\u059c\u05a4\u05cb\u05a4",
                                (byte) 123, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = CodedStrings.unscramble("\u01b7\u01dc\u01d0\u01ca\u01af\u01f4\u01df\u01f4\u01ac\u01ca\u01d9\u01e4\u01f6\u01b3\u01fc\u01d2\u01ef\u01ba\u01eb\u01df\u01ed\u01fa\u01fd\u01c1\u01be\u01d9\u0209\u01dc\u01c1\u01bd\u01df\u01f8",
                                (byte) 123, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = PackedStrings.decipher("\u0582\u05a9\u057d\u0589\u056b\u0596\u0595\u0572\u05b3\u0585\u0582\u057f",
                                (byte) 123, 69);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    // Bootstrap method, looked up by the name "c"; binds call sites to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(DeflateCodec.class,
                    new String(new byte[]{ 0x61 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ShiftedStrings.unscramble("\u012d\u014f\u0151\u0131\u0155\u0174\u016c\u0182\u016e\u013d\u017b\u0171\u017f\u0179\u0142\u0167\u0189\u0188\u0180\u0186\u0180\u0155",
                    (byte) 67, 65), DeflateCodec.class.getClassLoader()))
                    .asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(SealedStrings.decrypt("\u04e1\u04ee\u04ed\u04b0\u04f0\u04ec\u04e7\u04f0\u04fb\u04ea\u04b7\u04ea\u04f8\u04ff\u04f5\u04ef\u04fd\u0503\u04bf\u0858\u0859\u0850\u0855\u085d\u082a\u0859\u082b\u083f\u0860\u0836\u0830\u04d7",
                    (byte) 67, 68) + name
                    + DescriptorTexts.decrypt("\u04b8", (byte) 67, 68)
                    + type.toString(), ex);
        }
    }

    private static String linkedInflateMessage(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteCache.keep(0, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteCache.pass(ex);
        }
    }

    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);

        final Object call;
        final LinkageError errorVal;

        CallSiteCache(Object value, LinkageError error) {
            call = value;
            errorVal = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if(errorVal != null)
                throw errorVal;
            return call;
        }

        static Object site(MethodHandle bsm, Object... arguments) {
            try {
                Object result;
                result = bsm.invokeWithArguments(arguments);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bsm, Object... arguments) {
            try {
                if(bsm.type().parameterCount()>= 2 && bsm.type().parameterType(0) == MethodHandles.Lookup.class)
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bsm.invokeWithArguments(arguments));
                throw new BootstrapMethodError();
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException  ex) {
            if(ex.getCause() instanceof LinkageError)
                return (LinkageError)ex.getCause();
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if(ex instanceof IllegalAccessException)
                error = new IllegalAccessError(ex.getMessage());
            if(ex instanceof NoSuchMethodException)
                error = new NoSuchMethodError(ex.getMessage());
            if(ex instanceof NoSuchFieldException)
                error = new NoSuchFieldError(ex.getMessage());
            error.initCause(ex.getCause() == null?ex:ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static String linkedDeflateMessage(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteCache.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteCache.pass(ex);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(DeflateCodec.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
            } catch (LinkageError ex) {
                linked = CallSiteCache.keep(1, null, ex);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

}
