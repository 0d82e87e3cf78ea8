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

import lombok.Generated;

public class EncryptedMessages {

    private static int seedH = Integer.reverse(0);
    private static long seedE = Long.reverse(7578871339698687426L);
    private static int seedD = 1073741824 >>> 61 | 1073741824 << -61;
    private static int seedG = -1 >>> 96 | -1 << -96;
    private static int seedF = Integer.reverse(-1073741824);
    private static long seedC = Long.reverse(-6341068275337658368L);
    private static long seedB = Long.reverse(-6341068275337658368L);
    private static long seedI = Long.reverse(-4526804458673205822L);
    private static int seedJ = Integer.reverse(Integer.MIN_VALUE);
    private static long seedA = Long.reverse(7578871339698687426L);
    private static int seedK = 2 >>> 191 | 2 << -191;
    private static int seedL = Integer.reverse(536870912);
    private static long keySeed;
    private static String[] decoded;

    static {
        decoded = new String[seedL];
    }

    private static String[] encoded;

    static {
        encoded = new String[seedK];
    }

    private static long seedM = Long.reverse(-4526804458673205822L);

    static {
        loadStrings();
    }

    @Nullable
    final String message;
    final NetworkAddress session;
    final ProtocolConfig settings;

    @Generated
    public EncryptedMessages(NetworkAddress session, @Nullable String message, ProtocolConfig settings) {
        this.session = session;
        this.message = message;
        this.settings = settings;
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedMessages.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 103, 69), EncryptedMessages.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(LinkFailureText.decode("", (byte) 103, 67) + name + LinkDetailText.decode("", (byte) 103, 65) + methodType.toString(), e);
        }
    }

    private static void loadStrings() {
        try {
            keySeed = 4877544133993018518L;
            long key = keySeed ^ 0x8ef1056c6770933aL;
            Cipher cipher = Cipher.getInstance("");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            byte count = 1;
            for (int step = 0; step < count; step = (-96 >>> 118 | -96 << -118) & (step + 1)) {
                switch (step) {
                    case 0:
                        encoded[0] = HeaderText.decode("", (byte) 21, 66);
                        encoded[1] = MessageLabelText.decode("", (byte) 21, 69);
                        encoded[2] = DescriptorText.decodeEntry("", (byte) 21, 68);
                        encoded[3] = FooterText.decode("", (byte) 21, 67);
                        break;
                    case 1:
                        encoded[0] = SpareHeaderText.decode("", (byte) 21, 65);
                        encoded[1] = SpareMessageLabelText.decode("", (byte) 21, 66);
                        encoded[2] = SpareSettingsLabelText.decode("", (byte) 21, 69);
                        encoded[3] = SpareFooterText.decode("", (byte) 21, 67);
                        break;
                    case 2:
                        encoded[0] = FallbackHeaderText.decode("", (byte) 21, 69);
                        break;
                    case 4:
                        encoded[0] = ReserveHeaderText.decode("", (byte) 21, 66);
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Generated
    public NetworkAddress getSession() {
        return this.session;
    }

    @Nullable
    @Generated
    public String getMessage() {
        return this.message;
    }

    @Generated
    public ProtocolConfig getSettings() {
        return this.settings;
    }

    // Decrypts and caches one entry of the encoded table; the bootstrap method looks it up by its name
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixedKey = key ^ 21L ^ 0x8ef1056c6770933aL;
        if (decoded[index] == null) {
            SecretKeyFactory secretKeyFactory;
            Cipher cipher;
            try {
                cipher = Cipher.getInstance("");
                secretKeyFactory = SecretKeyFactory.getInstance("");
            } catch (Exception e) {
                throw new RuntimeException(CipherFailureText.decode("", (byte) 40, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (mixedKey << (i * 8) >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return decoded[index];
    }

    @Override
    @Generated
    public String toString() {
        return headerSite(seedH, seedE ^ seedC) + getSession() + messageLabelSite(seedJ, seedA ^ seedB) + getMessage() + settingsLabelSite(seedD, seedI) + getSettings() + footerSite(seedF & seedG, seedM);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Caches linked call sites and method handles, or the error raised while linking them
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> callSites = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage store(int index, Object value, LinkageError error) {
            callSites.compareAndSet(index, null, new Linkage(value, error));
            return callSites.get(index);
        }

        Object resolve() {
            if (this.error != null) throw this.error;
            return value;
        }

        static Object bootstrap(MethodHandle bootstrapMethod, Object... arguments) {
            try {
                Object bootstrapped = bootstrapMethod.invokeWithArguments(arguments);
                if (bootstrapped instanceof CallSite) {
                    if (!((CallSite) bootstrapped).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                    else return bootstrapped;
                } else throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... arguments) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else return MethodHandles.identity((Class) arguments[2]).invoke(bootstrapMethod.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError load(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(e.getMessage());
                }
                linkageError.initCause(e.getCause() == null ? e : e.getCause());
                return linkageError;
            }
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static MethodType bootstrapMethodType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodHandle bootstrapHandle() {
        Linkage callSite = Linkage.callSites.get(1);
        if (callSite == null) {
            try {
                callSite = Linkage.store(1, MethodHandles.lookup().findStatic(EncryptedMessages.class, "", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException e) {
                callSite = Linkage.store(1, null, Linkage.load(e));
            } catch (LinkageError le) {
                callSite = Linkage.store(1, null, le);
            }
        }
        return (MethodHandle) callSite.resolve();
    }

    private static MethodType callSiteMethodType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    private static String headerSite(int index, long key) {
        Linkage callSite = Linkage.callSites.get(0);
        if (callSite == null) {
            try {
                callSite = Linkage.store(0, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", callSiteMethodType()), null);
            } catch (LinkageError le) {
                callSite = Linkage.store(0, null, le);
            }
        }
        try {
            return (String) ((CallSite) callSite.resolve()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    private static String messageLabelSite(int index, long key) {
        Linkage callSite = Linkage.callSites.get(2);
        if (callSite == null) {
            try {
                callSite = Linkage.store(2, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", callSiteMethodType()), null);
            } catch (LinkageError le) {
                callSite = Linkage.store(2, null, le);
            }
        }
        try {
            return (String) ((CallSite) callSite.resolve()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    private static String settingsLabelSite(int index, long key) {
        Linkage callSite = Linkage.callSites.get(3);
        if (callSite == null) {
            try {
                callSite = Linkage.store(3, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", callSiteMethodType()), null);
            } catch (LinkageError le) {
                callSite = Linkage.store(3, null, le);
            }
        }
        try {
            return (String) ((CallSite) callSite.resolve()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    private static String footerSite(int index, long key) {
        Linkage callSite = Linkage.callSites.get(4);
        if (callSite == null) {
            try {
                callSite = Linkage.store(4, Linkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", callSiteMethodType()), null);
            } catch (LinkageError le) {
                callSite = Linkage.store(4, null, le);
            }
        }
        try {
            return (String) ((CallSite) callSite.resolve()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

}
