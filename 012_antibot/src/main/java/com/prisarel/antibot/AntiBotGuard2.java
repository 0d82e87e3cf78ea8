package com.prisarel.antibot;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class AntiBotGuard2 {

    private final List<IpAddressMatcher> matchers = new CopyOnWriteArrayList<>();
    private final Set<String> checkedHosts = new HashSet<>();
    private final String label;

    public void setHosts(Set<String> networkHosts) {
        matchers.clear();
        for (String networkHost : networkHosts) {
            try {
                matchers.add(new IpAddressMatcher(networkHost));
            } catch (UnknownHostException e) {
                Logger2.error(decryptPrefix(0, prefixKey)
                        + label + decryptSuffix(1, suffixKey) + networkHost, e, new Object[0]);
            }
        }
    }

    public boolean checkAddress(InetAddress address) {
        String formatted = AddressFormatter.formatAddress(address);
        if (checkedHosts.contains(formatted)) {
            return true;
        }

        if (!matchesAnyHost(address)) {
            return false;
        }
        checkedHosts.add(formatted);
        return true;
    }

    public void setHostArray(String[] networkHosts) {
        matchers.clear();
        for (String networkHost : networkHosts) {
            try {
                matchers.add(new IpAddressMatcher(networkHost));
            } catch (UnknownHostException e) {
                Logger2.error(decryptPrefixAlt(2, altPrefixKey ^ altPrefixMask)
                        + label + decryptSuffixAlt(3, altSuffixKey ^ altSuffixMask) + networkHost, e, new Object[0]);
            }
        }
    }

    private boolean matchesAnyHost(InetAddress address) {
        for (IpAddressMatcher matcher : matchers) {
            if (matcher.matches(address)) {
                return true;
            }
        }
        return false;
    }

    // Looked up by the name "a" from the call site bootstrap, so the name must stay.
    private static String a(int key, long salt)
            throws
            InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException
    {
        long effectiveKey = 0x7be4aa81799cee48L ^ salt ^ 0x30L;

        if (decodedCache[key] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(MethodDescriptorDecoder.decrypt("", (byte) 74, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (effectiveKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (effectiveKey << (8 * i) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decodedCache[key] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encodedStrings[key])),
                    StandardCharsets.UTF_8
            );
        }

        return decodedCache[key];
    }

    @Generated
    public String getLabel() {
        return this.label;
    }

    // Bootstrap linking the string decryption call sites to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MutableCallSite callSite = new MutableCallSite(lookup.findStatic(AntiBotGuard2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChatTextDecoder.unmask("", (byte) 95, 66), AntiBotGuard2.class.getClassLoader())).asType(type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(StringCipherG.decrypt("", (byte) 95, 69) + name + StringCipherC2.unscramble("", (byte) 95, 70) + type.toString(), e);
        }
    }


    private static long keyBits;
    private static long prefixKey;
    private static long suffixKey;
    private static long altPrefixKey;
    private static long altPrefixMask;
    private static long altSuffixKey;
    private static long altSuffixMask;

    private static String[] encodedStrings;
    private static String[] decodedCache;

    private static void initStrings() {
        try {
            keyBits = -5532742255010889530L;
            long effectiveKey =
                     keyBits ^ 0x7be4aa81799cee48L
            ;
            Cipher cipher =
                    Cipher.getInstance(
                    new String(
                    new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory =
                    SecretKeyFactory.getInstance(new String(
                    new byte[] {}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (effectiveKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((effectiveKey << (i * 8)) >>> 56);
            }

            IvParameterSpec iv = new IvParameterSpec(new byte[8]);

            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    iv);
            for (int i = 0; i < 1; i++) {
                switch (i) {
                case 0: {
                    encodedStrings[0] =
                    MessageDecoder.
                    decode("", (byte) 7, 68);
                    encodedStrings[1] =
                    com.prisarel.antibot.StringCipherA2.
                    decode("", (byte) 7, 68);
                    encodedStrings[2] =
                    com.prisarel.antibot.StringCipherA2.
                    decrypt("", (byte) 7, 69);
                    encodedStrings[3] =
                    MessageDecoder.
                    decode("", (byte) 7, 68);
                    break;
                }
                case 1: {
                    encodedStrings[0] =
                    StringDecryptorD.
                    unscramble("", (byte) 7, 70);
                    encodedStrings[1] =
                    com.prisarel.antibot.StringDecoderI.
                    decrypt("", (byte) 7, 69);
                    encodedStrings[2] =
                    com.prisarel.antibot.StringCipherF.
                    decipher("", (byte) 7, 67);
                    encodedStrings[3] =
                    com.prisarel.antibot.DecryptErrorHelper.
                    unmask("", (byte) 7, 66);
                    break;
                }
                case 2: {
                    encodedStrings[0] =
                    MessageCipher.
                    decipher("", (byte) 7, 67);
                    break;
                }
                case 4: {
                    encodedStrings[0] =
                    MethodDescriptorDecoder.
                    decipher("", (byte) 7, 67);
                    break;
                }
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        prefixKey = Long.reverse(7998975790438149325L);
        suffixKey = Long.reverse(7998975790438149325L);
        altPrefixKey = Long.reverse(7134284661983014093L);
        altPrefixMask = Long.reverse(864691128455135232L);
        altSuffixKey = Long.reverse(7134284661983014093L);
        altSuffixMask = Long.reverse(864691128455135232L);

        decodedCache = new String[4];
        encodedStrings = new String[4];
        initStrings();
    }

    private static final class CallSiteLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bs, Object... args) {
            try {
                Object site = bs.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bs, Object... args) {
            try {
                if (bs.type().parameterCount() < 2 || bs.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bs.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static String decryptPrefix(int obfA, long obfB) {
        CallSiteLinkage slot = CallSiteLinkage.cells.get(0);
        if (slot == null) {
            try {
                slot = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageFault) {
                slot = CallSiteLinkage.keep(0, null, linkageFault);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) slot.get()).getTarget().invokeExact(obfA, obfB);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage slot = CallSiteLinkage.cells.get(1);
        if (slot == null) {
            try {
                slot = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AntiBotGuard2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException linkageFault) {
                slot = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(linkageFault));
            } catch (LinkageError linkageFault) {
                slot = CallSiteLinkage.keep(1, null, linkageFault);
            }
        }
        return (MethodHandle) slot.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String decryptSuffix(int obfA, long obfB) {
        CallSiteLinkage slot = CallSiteLinkage.cells.get(2);
        if (slot == null) {
            try {
                slot = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageFault) {
                slot = CallSiteLinkage.keep(2, null, linkageFault);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) slot.get()).getTarget().invokeExact(obfA, obfB);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptPrefixAlt(int obfA, long obfB) {
        CallSiteLinkage slot = CallSiteLinkage.cells.get(3);
        if (slot == null) {
            try {
                slot = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageFault) {
                slot = CallSiteLinkage.keep(3, null, linkageFault);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) slot.get()).getTarget().invokeExact(obfA, obfB);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSuffixAlt(int obfA, long obfB) {
        CallSiteLinkage slot = CallSiteLinkage.cells.get(4);
        if (slot == null) {
            try {
                slot = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageFault) {
                slot = CallSiteLinkage.keep(4, null, linkageFault);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) slot.get()).getTarget().invokeExact(obfA, obfB);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
}
