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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedText implements NameProvider {

    static int baseIndex = Integer.reverse(0);
    static int mask;
    static long keyLongA;
    static long desKey;
    static long keyLongB;
    static int keyInt;

    static {
        // rotations of constants: mask ends up as -1, keyInt as 1
        EncryptedText.mask = -1 >>> 72 | -1 << ~72 + 1;
        EncryptedText.keyLongA = Long.reverse(-1407405109265636765L);
        EncryptedText.keyInt = (134217728 >>> 155 | 134217728 << ~155 + 1) & ~0;
        EncryptedText.keyLongB = Long.reverse(-1407405109265636765L);
    }

    static String[] decodedCache;
    static String[] encodedStrings;
    static int decodedCacheSize = Integer.reverse(1073741824);
    static int encodedStringsSize = Integer.reverse(1073741824);

    final String text;

    @Override
    public String getName() {
        return text;
    }

    // links the dynamic call sites to the string decryption method a(int, long)
    static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodHandle handle = caller.findStatic(EncryptedText.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderJ.decode("", (byte) 38, 67), EncryptedText.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderH.decode("", (byte) 38, 65) + name + StringDecoder2.decodeMessage("", (byte) 38, 70) + type.toString(), e);
        }
    }

    @Override
    public String toString() {
        return invokeDecrypt0(baseIndex & mask, keyLongA) + this.text + invokeDecrypt1(keyInt, keyLongB);
    }

    EncryptedText(String text) {
        this.text = text;
    }

    // looked up by name from bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x61 ^ 0x8d9fbb53b25b6214L;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderB3.decode("", (byte) 54, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(derivedKey << (8 * i) >>> 56);
            }

            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedCache[index];
    }

    static {
        decodedCache = new String[decodedCacheSize];
        encodedStrings = new String[encodedStringsSize];
        loadEncodedStrings();
    }

    static void loadEncodedStrings() {
        try {
            desKey = -4159244812229808554L;
            long derivedKey = desKey ^ 0x8d9fbb53b25b6214L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(derivedKey << (8 * i) >>> 56);
            }

            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            int length = 1;
            int i = 0;
            while (i < length) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecoderN2.decode("", (byte) 29, 65);
                        encodedStrings[1] = StringDecoderF2.decode("", (byte) 29, 65);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderA.decode("", (byte) 29, 65);
                        encodedStrings[1] = DecoderZeta.decode("", (byte) 29, 70);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder2.decodeEntry("", (byte) 29, 68);
                        break;
                    case 4:
                        encodedStrings[0] = DescriptorDecoder.decode("", (byte) 29, 67);
                        break;
                    default:
                        break;
                }

                i++;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static java.lang.String invokeDecrypt0(int index, long key) {
        java.lang.invoke.CallSite site;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            site = (java.lang.invoke.CallSite)linkage.get();
            return (java.lang.String)((MethodHandle)site.getTarget()).invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Object value;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                value = MethodHandles.lookup().findStatic(EncryptedText.class, "", EncryptedText.bootstrapType());
                linkage = CallSiteLinkage.keep(1, value, null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class[] clsArray = new Class[3];
        clsArray[0] = MethodHandles.Lookup.class;
        clsArray[1] = String.class;
        clsArray[2] = MethodType.class;
        return MethodType.methodType(Object.class, clsArray);
    }

    private static java.lang.invoke.MethodType decryptType() {
        Class[] clsArray = new Class[2];
        clsArray[0] = Integer.TYPE;
        clsArray[1] = Long.TYPE;
        return MethodType.methodType(String.class, clsArray);
    }

    private static java.lang.String invokeDecrypt1(int index, long key) {
        java.lang.invoke.CallSite site;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            site = (java.lang.invoke.CallSite)linkage.get();
            return (java.lang.String)((MethodHandle)site.getTarget()).invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // caches the linked call sites (or the linkage error) per cell
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int cell, Object object, LinkageError linkageError) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(object, linkageError));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object object = bootstrap.invokeWithArguments(args);
                if (object instanceof CallSite) {
                    if (!((CallSite)object).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                    return object;
                }
                throw new ClassCastException();
            }
            catch (Error throwable) {
                throw throwable;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error t) {
                throw t;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError error;
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
