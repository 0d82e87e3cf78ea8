package com.prisarel.antibot;

import com.prisarel.antibot.lib.zip4j.ZipFile;
import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ZipArchiveUtil {

    private static long deflateKeyB = Long.reverse(7926335344172072960L);
    private static long desKey;
    private static String[] encryptedStrings;
    private static long inflateKeyB = Long.reverse(7926335344172072960L);
    private static long deflateKeyA = Long.reverse(3982087662430635791L);
    private static String[] decryptedStrings;
    private static long listKey = Long.reverse(3982087662430635791L);
    private static long listKeyMask = Long.reverse(7926335344172072960L);
    private static long inflateKeyA = Long.reverse(3982087662430635791L);
    private static int listMessageIndex;
    private static int deflateMessageIndex;
    private static int inflateMessageIndex;

    @SneakyThrows
    public static void addFilesToZip(List<File> files, File dest) {
        if (files.isEmpty()) {
            throw new IllegalArgumentException(argumentSite(listMessageIndex, listKey ^ listKeyMask));
        }
        try (ZipFile zipFile = new ZipFile(dest)) {
            zipFile.addFiles(files);
        }
    }

    public static byte[] deflate(byte[] input) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(byteArrayOutputStream)) {
                deflaterOutputStream.write(input);
            }
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(deflateSite(deflateMessageIndex, deflateKeyA ^ deflateKeyB), e);
        }
    }

    // Derives the DES key and fills the table of encrypted constants
    private static void initEncryptedStrings() {
        try {
            desKey = -1088985034348772628L;
            long key = desKey ^ 0x1ca6de6f0e16446bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (key << index * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = MessageCatalogC.decodeEntry("", (byte) 108, 66);
                        encryptedStrings[1] = MessageCatalogG.decodeEntry("", (byte) 108, 70);
                        encryptedStrings[2] = MessageCatalogE.decodeEntry("", (byte) 108, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageCatalogA.decodeEntry("", (byte) 108, 70);
                        encryptedStrings[1] = MessageCatalogJ.decodeEntry("", (byte) 108, 69);
                        encryptedStrings[2] = StringDecoderE.decodeEntry("", (byte) 108, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageCatalogS.decodeEntry("", (byte) 108, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = DescriptorCatalog.decodeEntry("", (byte) 108, 70);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable throwable) {
            throw ZipArchiveUtil.rethrow(throwable);
        }
    }

    // Resolved by name from the bootstrap method; decrypts and caches one entry of the table
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 118L ^ 0x1ca6de6f0e16446bL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(DescriptorCatalog.decodeMessage("", (byte) 53, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (derivedKey << position * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public static byte[] inflate(byte[] input) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            InflaterOutputStream inflaterOutputStream = new InflaterOutputStream(byteArrayOutputStream);
            try (inflaterOutputStream) {
                inflaterOutputStream.write(input);
                inflaterOutputStream.flush();
            }
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(inflateSite(inflateMessageIndex, inflateKeyA ^ inflateKeyB), e);
        }
    }

    @SneakyThrows
    public static void extractZip(File input, File dest) {
        try (ZipFile zipFile = new ZipFile(input)) {
            zipFile.extractAll(dest.toString());
        }
    }

    @SneakyThrows
    public static void addToZip(File file, File dest) {
        try (ZipFile zipFile = new ZipFile(dest)) {
            if (file.isDirectory()) {
                zipFile.addFolder(file);
            } else {
                zipFile.addFile(file);
            }
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    static {
        deflateMessageIndex = Integer.reverse(Integer.MIN_VALUE);
        inflateMessageIndex = Integer.reverse(0x40000000);
        listMessageIndex = (0 >>> 202 | 0 << ~202 + 1) & ~0;
        decryptedStrings = new String[0x3000000 >>> 120 | 0x3000000 << -120];
        encryptedStrings = new String[Integer.reverse(-1073741824)];
        ZipArchiveUtil.initEncryptedStrings();
    }

    // Links each call site to the string decryption method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(ZipArchiveUtil.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderE.decodeDescriptor("", (byte) 43, 68), ZipArchiveUtil.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(MessageCatalogC.decodeMessage("", (byte) 43, 70) + name + ExceptionMessages.decodeMessage("", (byte) 43, 69) + methodType.toString(), exception);
        }
    }

    private static String argumentSite(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.link(ZipArchiveUtil.bootstrapHandle(), MethodHandles.lookup(), "", ZipArchiveUtil.stringType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ZipArchiveUtil.class, "", ZipArchiveUtil.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String deflateSite(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.link(ZipArchiveUtil.bootstrapHandle(), MethodHandles.lookup(), "", ZipArchiveUtil.stringType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String inflateSite(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.link(ZipArchiveUtil.bootstrapHandle(), MethodHandles.lookup(), "", ZipArchiveUtil.stringType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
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

        static Object link(MethodHandle methodHandle, Object ... arguments) {
            try {
                Object object = methodHandle.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(arguments[2])) {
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

        static Object constant(MethodHandle methodHandle, Object ... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2
                        || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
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
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
