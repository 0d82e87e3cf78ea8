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

public class StringDecryptor extends BufferSelector {

    private static int encodedSlots = Integer.reverse(1073741824);
    private static int maskA = Integer.reverse(0);
    private static int decodedSize = Integer.reverse(1073741824);
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long keyLow;
    private static long maskB = Long.reverse(-8900318792678268603L);
    private static long keyMid = Long.reverse(-5729784655009439419L);
    private static int keyShift = Integer.MIN_VALUE >>> 191 | Integer.MIN_VALUE << ~191 + 1;
    private static long keyHigh = Long.reverse(3746994889972252672L);
    private final CaptchaPart owner;

    static {
        decodedStrings = new String[decodedSize];
        encodedStrings = new String[encodedSlots];
        initTables();
    }

    public StringDecryptor(VarIntPacket parent, CaptchaPart part) {
        super(parent, null, null);
        this.owner = part;
    }

    @Override
    @Nullable
    public VarIntPacket resolveParent(CaptchaPart part) {
        if (part == this.owner) {
            return super.defaultBuffer;
        }
        throw new IllegalStateException(invokeDecryptA(maskA, maskB ^ keyHigh) + part + invokeDecryptB(keyShift, keyMid) + this.owner);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle factory = lookup.findStatic(StringDecryptor.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Decoder.decode("", (byte)46, 68), StringDecryptor.class.getClassLoader()));
            return new MutableCallSite(factory.asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(DescriptorDecoder.decode("", (byte)46, 70) + name + EncodedStrings10.decode("", (byte)46, 66) + type.toString(), ex);
        }
    }

    // Looked up by its name "a" in bootstrap, so the name must stay.
    private static String a(int slot, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixed = salt ^ 0x2cL ^ 0x76b0f1e775c0501L;
        if (decodedStrings[slot] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedStrings12.decode("", (byte)84, 67));
            }
            byte[] key = new byte[8];
            key[0] = (byte)(mixed >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte)(mixed << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            decodedStrings[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[slot])), StandardCharsets.UTF_8);
        }
        return decodedStrings[slot];
    }

    private static void initTables() {
        keyLow = -6735778229028790751L;
        long key = keyLow ^ 0x76b0f1e775c0501L;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, skFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = CipherStringsTwo.decode("", (byte)93, 70);
                        encodedStrings[1] = DecoderFour.decode("", (byte)93, 66);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = CipherStringsOne.decode("", (byte)93, 69);
                        encodedStrings[1] = CipherStringsThree.decode("", (byte)93, 70);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = DecoderTwo.decode("", (byte)93, 70);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = EncodedStrings09.decode("", (byte)93, 67);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String invokeDecryptA(int slot, long key) {
        Object linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkError) {
                linked = CallSiteLinker.keep(0, null , linkError);
            }
        }
        try {
            return (String)((CallSite)((CallSiteLinker)linked).get()).getTarget().invokeExact(slot, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Object linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(StringDecryptor.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException rethrow) {
                linked = CallSiteLinker.keep(1, null , CallSiteLinker.failure(rethrow));
            }
            catch (LinkageError linkError) {
                linked = CallSiteLinker.keep(1, null , linkError);
            }
        }
        return (MethodHandle)((CallSiteLinker)linked).get();
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            CallSiteLinker.cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return CallSiteLinker.cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if ((made instanceof CallSite) == false) {
                    throw new ClassCastException();
                }
                if (((CallSite)made).getTarget().type().equals(arguments[2]) == false) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException rethrow) {
            if (rethrow.getCause() instanceof LinkageError) {
                return (LinkageError)rethrow.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(rethrow.getMessage());
            if (rethrow instanceof IllegalAccessException) {
                error = new IllegalAccessError(rethrow.getMessage());
            }
            if (rethrow instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(rethrow.getMessage());
            }
            if (rethrow instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(rethrow.getMessage());
            }
            error.initCause(rethrow.getCause() == null ? rethrow : rethrow.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] arrClass = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, arrClass);
    }

    private static MethodType decryptType() {
        Class<?>[] arrClass = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, arrClass);
    }

    private static String invokeDecryptB(int slot, long key) {
        Object linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkError) {
                linked = CallSiteLinker.keep(2, null , linkError);
            }
        }
        try {
            return (String)((CallSite)((CallSiteLinker)linked).get()).getTarget().invokeExact(slot, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
}
