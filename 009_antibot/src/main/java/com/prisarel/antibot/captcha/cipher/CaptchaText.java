package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderH2;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderB5;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.StringDecoderN;

import java.io.DataOutputStream;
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

public class CaptchaText extends CaptchaPacket {

    private static final String[] decoded;
    private static final String[] encoded;
    private static final int cacheSize = 8;
    private static final int encodedSize = 8;
    private static long desKey;
    public final String text;

    static {
        decoded = new String[cacheSize];
        encoded = new String[encodedSize];
        decryptStrings();
    }

    public CaptchaText(String text) {
        this.text = text;
    }

    public String getHint() {
        return decryptSite7(4, Long.reverse(83730175324957210L) ^ Long.reverse(6917529027641081856L));
    }

    @Override
    public String getLabel() {
        return decryptSite2(7, Long.reverse(7001259202966039066L));
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public boolean isDebug() {
        return true;
    }

    @Override
    public void writeTo5(DataOutputStream var1) {
        throw new RuntimeException(decryptSite3(0, Long.reverse(83730175324957210L) ^ Long.reverse(6917529027641081856L)) + this.getText() + decryptSite4(1, Long.reverse(83730175324957210L) ^ Long.reverse(6917529027641081856L)));
    }

    @Override
    public int getPacketId() {
        throw new Error(decryptSite5(5, Long.reverse(83730175324957210L) ^ Long.reverse(6917529027641081856L)) + this.getText() + decryptSite6(6, Long.reverse(7001259202966039066L)));
    }

    @Override
    public String describe() {
        return decryptSite1(3, Long.reverse(7001259202966039066L)) + this.getText() + '"';
    }

    public String getText() {
        return this.text != null ? this.text : decryptSite0(2, Long.reverse(7001259202966039066L));
    }

    @Override
    public String resolveText() {
        return this.getText();
    }

    @Override
    public boolean equals(Object object) {
        return false;
    }

    // Looked up by name ("a") from createCallSite; decrypts string n once and caches it.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = l ^ 6L ^ 0xa62ec54784ce8675L;
        if (CaptchaText.decoded[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(StringDecoderA.E("", (byte) 108, 69));
            }
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                byArray[position] = (byte) (key << position * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            CaptchaText.decoded[n] = new String(cipher.doFinal(Base64.getDecoder().decode(CaptchaText.encoded[n])), StandardCharsets.UTF_8);
        }
        return CaptchaText.decoded[n];
    }

    private static void decryptStrings() {
        try {
            CaptchaText.desKey = 6365165968420672640L;
            long key = CaptchaText.desKey ^ 0xa62ec54784ce8675L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                byArray[position] = (byte) (key << position * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0:
                        CaptchaText.encoded[0] = StringDecoderE.C("", (byte) 51, 67);
                        CaptchaText.encoded[1] = StringDecoderC2.D("", (byte) 51, 68);
                        CaptchaText.encoded[2] = StringDecoder2.C("", (byte) 51, 67);
                        CaptchaText.encoded[3] = StringDecoderA3.B("", (byte) 51, 66);
                        CaptchaText.encoded[4] = StringDecoderC3.F("", (byte) 51, 70);
                        CaptchaText.encoded[5] = StringDecoderF.F("", (byte) 51, 70);
                        CaptchaText.encoded[6] = StringDecoderH2.E("", (byte) 51, 69);
                        CaptchaText.encoded[7] = StringDecoder2.F("", (byte) 51, 70);
                        break;
                    case 1:
                        CaptchaText.encoded[0] = StringDecoderA2.E("", (byte) 51, 69);
                        CaptchaText.encoded[1] = DescriptorDecoder.E("", (byte) 51, 69);
                        CaptchaText.encoded[2] = StringDecoderA2.A("", (byte) 51, 65);
                        CaptchaText.encoded[3] = StringDecoderC4.A("", (byte) 51, 65);
                        CaptchaText.encoded[4] = StringDecoderB5.D("", (byte) 51, 68);
                        CaptchaText.encoded[5] = StringDecoderA2.D("", (byte) 51, 68);
                        CaptchaText.encoded[6] = StringDecoderC.F("", (byte) 51, 70);
                        CaptchaText.encoded[7] = StringDecoderH.F("", (byte) 51, 70);
                        break;
                    case 2:
                        CaptchaText.encoded[0] = StringDecoderA2.C("", (byte) 51, 67);
                        break;
                    case 4:
                        CaptchaText.encoded[0] = StringDecoderN.C("", (byte) 51, 67);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaText.class, (new String(new byte[]{ 97 }, StandardCharsets.UTF_8)), MethodType.fromMethodDescriptorString(StringDecoderD.D("", (byte) 8, 68), CaptchaText.class.getClassLoader())).asType(type));
        }
        catch (Exception exception) {
            throw new RuntimeException(StringDecoderC3.E("", (byte) 8, 69) + name + StringDecoderI.E("", (byte) 8, 69) + type.toString(), exception);
        }
    }

    // Lazily linked call sites and handles, one cell per site.
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells;
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new LinkCell(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... linkageArguments) {
            try {
                Object created;
                created = bootstrap.invokeWithArguments(linkageArguments);
                if (!(created instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) created).getTarget().type().equals(linkageArguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return created;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... linkageArguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType((int) '\u0000') != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) linkageArguments[2]).invoke(bootstrap.invokeWithArguments(linkageArguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static {
            cells = new AtomicReferenceArray(9);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(CaptchaText.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkCell.keep(1, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] callerSource;
        callerSource = new Class[3];
        callerSource['\u0000'] = MethodHandles.Lookup.class;
        callerSource['\u0001'] = String.class;
        callerSource['\u0002'] = MethodType.class;
        return MethodType.methodType(Object.class, callerSource);
    }

    private static MethodType decryptType() {
        Class<?>[] args;
        args = new Class[2];
        args['\u0000'] = int.class;
        args['\u0001'] = long.class;
        return MethodType.methodType(String.class, args);
    }

    private static String decryptSite0(int seedWord, long keyWord) {
        LinkCell entry;
        entry = LinkCell.cells.get(0);
        if (entry == null) {
            try {
                entry = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                entry = LinkCell.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(seedWord, keyWord);
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }
    }

    private static String decryptSite1(int seedWord, long keyWord) {
        LinkCell entry;
        entry = LinkCell.cells.get(2);
        if (entry == null) {
            try {
                entry = LinkCell.keep(2, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                entry = LinkCell.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(seedWord, keyWord);
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }
    }

    private static String decryptSite2(int seedWord, long keyWord) {
        LinkCell entry;
        entry = LinkCell.cells.get(3);
        if (entry == null) {
            try {
                entry = LinkCell.keep(3, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                entry = LinkCell.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(seedWord, keyWord);
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }
    }

    private static String decryptSite3(int seedWord, long keyWord) {
        LinkCell entry;
        entry = LinkCell.cells.get(4);
        if (entry == null) {
            try {
                entry = LinkCell.keep(4, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                entry = LinkCell.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(seedWord, keyWord);
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }
    }

    private static String decryptSite4(int seedWord, long keyWord) {
        LinkCell entry;
        entry = LinkCell.cells.get(5);
        if (entry == null) {
            try {
                entry = LinkCell.keep(5, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                entry = LinkCell.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(seedWord, keyWord);
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }
    }

    private static String decryptSite5(int seedWord, long keyWord) {
        LinkCell entry;
        entry = LinkCell.cells.get(6);
        if (entry == null) {
            try {
                entry = LinkCell.keep(6, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                entry = LinkCell.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(seedWord, keyWord);
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }
    }

    private static String decryptSite6(int seedWord, long keyWord) {
        LinkCell entry;
        entry = LinkCell.cells.get(7);
        if (entry == null) {
            try {
                entry = LinkCell.keep(7, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                entry = LinkCell.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(seedWord, keyWord);
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }
    }

    private static String decryptSite7(int seedWord, long keyWord) {
        LinkCell entry;
        entry = LinkCell.cells.get(8);
        if (entry == null) {
            try {
                entry = LinkCell.keep(8, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                entry = LinkCell.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(seedWord, keyWord);
        } catch (Throwable error) {
            throw LinkCell.pass(error);
        }
    }

}
