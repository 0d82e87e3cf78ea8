package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class SignedPayloadVerifier {

    private final String prefix;
    private final String suffix;

@lombok.Generated public SignedPayloadVerifier(final String prefix, final String suffix) {
    this.prefix = prefix;
    this.suffix = suffix;
}

// decrypts the string at the given index once and caches it; looked up by name from the call site bootstrap
private static String a(int index, long encryptionKeyId) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long encryptionKey = encryptionKeyId ^ 0x4eL ^ 0x4d229c1298462ee3L;
    if (decryptedStrings[index] == null) {
        Cipher cipher;
        SecretKeyFactory keyFactory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderJ.decodeMessage("", (byte) 115, 'F'));
        }
        byte[] longBytes = new byte[8];
        longBytes[0] = (byte) (encryptionKey >>> 56);
        for (int i = 1; i < 8; i++) {
            longBytes[i] = (byte) (encryptionKey << (i * 8) >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(longBytes)), new IvParameterSpec(new byte[8]));
        decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
}

@lombok.Generated public String getSuffix() {
    return suffix;
}

@lombok.Generated public String getPrefix() {
    return prefix;
}

public boolean verify(JSONObject output, String date, byte[] content) {
    String signature = output.getString(decryptStringSite(callSiteIndex, maskValue ^ maskKey));
    byte[] dateBytes = ((char) prefixChar + date.substring(prefixOffset)).getBytes(StandardCharsets.UTF_8);
    byte[] prefixBytes = prefix.getBytes(StandardCharsets.UTF_8);
    byte[] suffixBytes = suffix.getBytes(StandardCharsets.UTF_8);
    byte[] finalContent = new byte[prefixBytes.length + content.length + dateBytes.length + suffixBytes.length];
    System.arraycopy(prefixBytes, prefixCopyOffset, finalContent, prefixDestOffset, prefixBytes.length);
    System.arraycopy(content, bodyCopyOffset, finalContent, prefixBytes.length, content.length);
    System.arraycopy(dateBytes, prefixSuffixOffset, finalContent, prefixBytes.length + content.length, dateBytes.length);
    System.arraycopy(suffixBytes, suffixCopyOffset, finalContent, prefixBytes.length + content.length + dateBytes.length, suffixBytes.length);
    String expected = DigestUtil.DEFAULT.hash(finalContent);
    return signature != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8));
}

    // define the encryption key
    private static long encryptionKey;

    // static initializer for the class
    static {

        // define the string offsets
        prefixChar = (2015232 >>> 174 | 2015232 << -174) & ~0;
        prefixOffset = (83886080 >>> 52 | 83886080 << -52) & ~0;
        prefixCopyOffset = 0 >>> 161 | 0 << -161;
        prefixDestOffset = 0 >>> 94 | 0 << -94;
        bodyCopyOffset = 0 >>> 131 | 0 << -131;
        prefixSuffixOffset = 0 >>> 50 | 0 << -50;
        suffixCopyOffset = 0 >>> 108 | 0 << -108;

        // define the cache size
        decryptedCacheSize = Integer.reverse(Integer.MIN_VALUE);
        encryptedStringCount = 1073741824 >>> 94 | 1073741824 << -94;

        // create the arrays
        decryptedStrings = new String[SignedPayloadVerifier.decryptedCacheSize];
        encryptedStrings = new String[SignedPayloadVerifier.encryptedStringCount];

        // initialize the strings
        initStrings();
    }

    // initialize the strings
private static void initStrings() {
    try {
        encryptionKey = 7797896055150568874L;
        final long cipherKey = encryptionKey ^ 0x4d229c1298462ee3L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        byte[] longBytes = new byte[8];
        longBytes[0] = (byte) (cipherKey >>> 56);
        for (int i = 1; i < 8; i++) {
            longBytes[i] = (byte) (cipherKey << (i * 8) >>> 56);
        }
        cipher.init(2, keyFactory.generateSecret(new DESKeySpec(longBytes)), new IvParameterSpec(new byte[8]));

        int stringCount = 1;
        for (int i = 0; i < stringCount; i++)
            switch (i) {
                case 0:
                    encryptedStrings[0] = StringDecoder08.decodeData("", (byte) 98, 'C');
                    break;
                case 1:
                    encryptedStrings[0] = StringDecoder10.decodeData("", (byte) 98, 'B');
                    break;
                case 2:
                    encryptedStrings[0] = StringDecoderJ.decodeData("", (byte) 98, 'B');
                    break;
                case 4:
                    encryptedStrings[0] = LogCodec.decodeData("", (byte) 98, 'A');
                    break;
            }
    } catch (Throwable t) {
        throw rethrow(t);
    }
}

    // define the offsets
    private static int prefixChar;
    private static int prefixOffset;
    private static int prefixCopyOffset;
    private static int prefixDestOffset;
    private static int bodyCopyOffset;
    private static int prefixSuffixOffset;
    private static int suffixCopyOffset;

    // define the cache size
    private static int decryptedCacheSize;
    private static int encryptedStringCount;

    // create the arrays
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    // index of the encrypted string passed to the decryption call site
    private static int callSiteIndex = Integer.reverse(0);
private static String decryptStringSite(int cacheIndex, long encryptionKeyId) {
    CallSiteLinkage v = CallSiteLinkage.cells.get(0);
    if (v == null)
        try {
            v = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallSiteType()), null);
        } catch (final LinkageError error) {
            v = CallSiteLinkage.keep(0, null, error);
        }
    try {
        return (String) ((CallSite) v.get()).getTarget().invokeExact(cacheIndex, encryptionKeyId);
    } catch (final Throwable t) {
        throw CallSiteLinkage.pass(t);
    }
}

    // define the mask values
    private static long maskValue = Long.reverse(6171854903167544374L);
    private static long maskKey = Long.reverse(8214565720323784704L);

    // bootstrap method linking the string decryption call site
private static Object objectInvokeDynamic(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
        return new MutableCallSite(lookup.findStatic(
            SignedPayloadVerifier.class, new String(new byte[]{ 97}, StandardCharsets.UTF_8), 
            MethodType.fromMethodDescriptorString(StringDecoder7.decodeData("", (byte) '/', 'C'), SignedPayloadVerifier.class.getClassLoader())
        ).asType(type));
    } catch (Exception e) {
        // Throw a runtime exception if the call site cannot be linked
        throw new RuntimeException(StringDecoderJ.decodeMessage("", (byte) '/', 'F') + name
                + MessageDecoder.decodeMessage("", (byte) '/', 'F')
                + type.toString(), e);
    }
}

private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
}

// caches the linked call site and bootstrap handle, or the error raised while linking them
private static final class CallSiteLinkage {

    private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);

    final Object value;

    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    static CallSiteLinkage keep(int cacheIndex, Object value, LinkageError error) {
        cells.compareAndSet(cacheIndex, null, new CallSiteLinkage(value, error));
        return cells.get(cacheIndex);
    }

    Object get() {
        if (this.error != null)
            throw this.error;
        return this.value;
    }

    static Object site(MethodHandle handle, Object... args) {
        try {
            Object result = handle.invokeWithArguments(args);
            if (!(result instanceof CallSite))
                throw new ClassCastException();
            if (!((CallSite) result).getTarget().type().equals(args[2]))
                throw new WrongMethodTypeException();
            return result;
        } catch (Error error) {
            throw error;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    static Object constant(MethodHandle handle, Object... args) {
        try {
            if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class)
                throw new BootstrapMethodError();
            return MethodHandles.identity((Class<?>) args[2])
                    .invoke(handle.invokeWithArguments(args));
        } catch (Error error) {
            throw error;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    static LinkageError failure(ReflectiveOperationException linkageFailure) {
        if (linkageFailure.getCause() instanceof LinkageError)
            return (LinkageError) linkageFailure.getCause();
        LinkageError error = new IncompatibleClassChangeError(
                linkageFailure.getMessage());
        if (linkageFailure instanceof IllegalAccessException)
            error = new IllegalAccessError(linkageFailure.getMessage());
        if (linkageFailure instanceof NoSuchMethodException)
            error = new NoSuchMethodError(linkageFailure.getMessage());
        if (linkageFailure instanceof NoSuchFieldException)
            error = new NoSuchFieldError(linkageFailure.getMessage());
        error.initCause(linkageFailure.getCause() == null
                ? linkageFailure : linkageFailure.getCause());
        return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T) t;
    }
}

private static MethodHandle bootstrapHandle() {
    CallSiteLinkage v = CallSiteLinkage.cells.get(1);
    if (v == null) {
        try {
            v = CallSiteLinkage.keep(1,
                    MethodHandles.lookup().findStatic(SignedPayloadVerifier.class, "",
                            bootstrapType()),
                    null);
        } catch (final ReflectiveOperationException e) {
            v = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
        } catch (final LinkageError e) {
            v = CallSiteLinkage.keep(1, null, e);
        }
    }
    return (MethodHandle) v.get();
}

private static MethodType bootstrapType() {
    Class<?>[] bootstrapParameter = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, bootstrapParameter);
}

private static MethodType stringCallSiteType() {
    Class<?>[] bootstrapParameter = new Class<?>[] { int.class, long.class };
    return MethodType.methodType(String.class, bootstrapParameter);
}
}
