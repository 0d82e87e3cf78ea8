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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class AntiBotCipherText {

    private static int stringCount = (1572864 >>> 82 | 1572864 << ~82 + 1) & ~0, tableCount = (1572864 >>> 82 | 1572864 << ~82 + 1) & ~0;

    private static String[] decodedStrings = new String[stringCount];
    private static String[] encodedStrings = new String[tableCount];

    private final String title;
    private final String author;
    private final String summary;
    private final BotCheckSettings source;
    private final boolean enabled;

    private static int offsetA = Integer.reverse(0);
    private static long keyMaskB = Long.reverse(-2541918528008546734L), keyMaskD = Long.reverse(-2882303761517117440L);

    private static int offsetE = 65536 >>> 80 | 65536 << -80;
    private static long keyMaskF = Long.reverse(-2541918528008546734L), keyMaskG = Long.reverse(-2882303761517117440L);

    private static int offsetH = 4 >>> 161 | 4 << -161;
    private static long keyI = Long.reverse(340385233508570706L);

    private static int offsetJ = Integer.reverse(-1073741824);
    private static long keyMaskK = Long.reverse(-2541918528008546734L), keyMaskL = Long.reverse(-2882303761517117440L);

    private static int offsetM = Integer.reverse(536870912);
    private static long keyN = Long.reverse(340385233508570706L);

    private static int offsetO = Integer.reverse(-1610612736);
    private static long keyP = Long.reverse(340385233508570706L);
    private static long cipherKey;

    static {
        AntiBotCipherText.initStringTable();
    }

    private static void initStringTable() {
        try {
            cipherKey = 5361685167147752763L;
            long obfuscatedCipherKey = cipherKey ^ 0xd7beda3966e3287cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] obfuscatedDecryptionKey = new byte[8];
            obfuscatedDecryptionKey[0] = (byte) (obfuscatedCipherKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                obfuscatedDecryptionKey[i] = (byte) (obfuscatedCipherKey << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(obfuscatedDecryptionKey)), new IvParameterSpec(new byte[8]));
            int i = 1;
            tableLoop:
            for (int j = 0; j < i; ++j) {
                switch (j) {
                    case 0: {
                        encodedStrings[0] = PipelineHelper.decodeD("", (byte) 4, 68);
                        encodedStrings[1] = ErrorMessages.decodeF("", (byte) 4, 70);
                        encodedStrings[2] = StringDecoder14.decodeB("", (byte) 4, 66);
                        encodedStrings[3] = MessageCodec.decodeE("", (byte) 4, 69);
                        encodedStrings[4] = StringDecoder05.decodeE("", (byte) 4, 69);
                        encodedStrings[5] = StringDecoderL.decodeF("", (byte) 4, 70);
                        continue tableLoop;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoder06.decodeC("", (byte) 4, 67);
                        encodedStrings[1] = StringDecoder01.decodeF("", (byte) 4, 70);
                        encodedStrings[2] = StringDecoder08.decodeC("", (byte) 4, 67);
                        encodedStrings[3] = StringDecoder102.decodeA("", (byte) 4, 65);
                        encodedStrings[4] = StringDecoder1.decodeE("", (byte) 4, 69);
                        encodedStrings[5] = StringDecoder10.decodeD("", (byte) 4, 68);
                        continue tableLoop;
                    }
                    case 2: {
                        encodedStrings[0] = MessageCodec.decodeE("", (byte) 4, 69);
                        continue tableLoop;
                    }
                    case 4: {
                        encodedStrings[0] = Descriptor.decodeB("", (byte) 4, 66);
                    }
                }
            }
        } catch (Throwable throwable) {
            throw AntiBotCipherText.rethrowUnchecked(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Bootstrap that links a call site to the static decrypt method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String callSiteName, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotCipherText.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder14.decodeA("", (byte) 53, 65), AntiBotCipherText.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder05.decodeF("", (byte) 53, 70) + callSiteName + LogCodec.decodeB("", (byte) 53, 66) + type.toString(), e);
        }
    }

    // Decrypts the table entry at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long obfuscatedDecryptionKey = key ^ 0x1bL ^ 0xd7beda3966e3287cL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder7.decodeA("", (byte) 11, 65));
            }
            byte[] obfuscatedDecryptionKey2 = new byte[8];
            obfuscatedDecryptionKey2[0] = (byte) (obfuscatedDecryptionKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                obfuscatedDecryptionKey2[i] = (byte) (obfuscatedDecryptionKey << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(obfuscatedDecryptionKey2)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    @Generated
    public String toString() {
        return AntiBotCipherText.stringSite0(offsetA, keyMaskB ^ keyMaskD) + this.getTitle() + AntiBotCipherText.stringSite1(offsetE, keyMaskF ^ keyMaskG) + this.getAuthor() + AntiBotCipherText.stringSite2(offsetH, keyI) + this.getSummary() + AntiBotCipherText.stringSite3(offsetJ, keyMaskK ^ keyMaskL) + this.getSource() + AntiBotCipherText.stringSite4(offsetM, keyN) + this.isEnabled() + AntiBotCipherText.stringSite5(offsetO, keyP);
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(AntiBotCipherText.class, "", AntiBotCipherText.bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(failure));
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(1, null, failure);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType stringSiteType() {
        Class[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    private static String stringSite0(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(AntiBotCipherText.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotCipherText.stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String stringSite2(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(AntiBotCipherText.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotCipherText.stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String stringSite5(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.site(AntiBotCipherText.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotCipherText.stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String stringSite1(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(AntiBotCipherText.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotCipherText.stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String stringSite4(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(AntiBotCipherText.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotCipherText.stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String stringSite3(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(AntiBotCipherText.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotCipherText.stringSiteType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    @Generated
    public AntiBotCipherText(String title, String author, String summary, BotCheckSettings source, boolean enabled) {
        this.title = title;
        this.author = author;
        this.summary = summary;
        this.source = source;
        this.enabled = enabled;
    }

    @Generated
    public BotCheckSettings getSource() {
        return this.source;
    }

    @Generated
    public String getTitle() {
        return this.title;
    }

    @Generated
    public String getAuthor() {
        return this.author;
    }

    @Generated
    public boolean isEnabled() {
        return this.enabled;
    }

    @Generated
    public String getSummary() {
        return this.summary;
    }

    private static final class CallSiteCell {
        private static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray(7);
        private final Object value;
        private final LinkageError error;

        private CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error rethrow) {
                throw rethrow;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error rethrow) {
                throw rethrow;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError)failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
