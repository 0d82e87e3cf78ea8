package com.prisarel.antibot;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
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

public class PacketInterceptor extends ChannelDuplexHandler {

    public static final String packetClassName;
    private static String[] encryptedStrings = new String[(Integer.valueOf(Integer.reverse(1610612736)).intValue())];
    private static String[] decryptedStrings = new String[(Integer.valueOf(Integer.reverse(1610612736)).intValue())];

    private static Class<?> packetClass;
    private static Field stringFieldRef;
    private static Field intFieldRef;
    private final PlayerConnection settings;
    private final AuthEventListener dispatcher;
    private static int logKey = (Integer.valueOf((Integer.valueOf(0 >>> 38 | 0 << ~38 + 1).intValue()) & ~0).intValue());
    private static long logSeed = (Long.valueOf(Long.reverse(-2723864478174315150L)).longValue());

    static {
        initEncryptedStrings();
        packetClassName = decryptSite0((Integer.valueOf(524288 >>> 83 | 524288 << ~83 + 1).intValue()), (Long.valueOf(Long.reverse(-2723864478174315150L)).longValue()));
        try {
            if (ConfigHolder.getInstance().isEnabled(ConfigHolder.INTERCEPT_OPTION)) {
                String[] packetClassNames = new String[(Integer.valueOf((Integer.valueOf(8388608 >>> 214 | 8388608 << ~214 + 1).intValue()) & ~0).intValue())];

                packetClassNames[(Integer.valueOf((Integer.valueOf(0 >>> 49 | 0 << ~49 + 1).intValue()) & ~0).intValue())] = decryptSite1(Integer.valueOf(Integer.reverse(1073741824)).intValue(), ((Long.valueOf(Long.reverse(879015223722081650L)).longValue()) ^ (Long.valueOf(Long.reverse(-3026418949592973312L)).longValue())));
                packetClassNames[(Integer.valueOf(2097152 >>> 213 | 2097152 << -213).intValue())] = decryptSite2(Integer.valueOf(Integer.reverse(-1073741824)).intValue(), ((Long.valueOf(Long.reverse(879015223722081650L)).longValue()) ^ (Long.valueOf(Long.reverse(-3026418949592973312L)).longValue())));
                packetClass = ClassResolver.findClass(packetClassNames);
                if (packetClass == null) {
                    throw new RuntimeException(decryptSite3(Integer.valueOf(Integer.reverse(536870912)).intValue(), ((Long.valueOf(Long.reverse(879015223722081650L)).longValue()) ^ (Long.valueOf(Long.reverse(-3026418949592973312L)).longValue()))));
                }
                stringFieldRef = MethodLookup.findField(packetClass, String.class, (Integer.valueOf(0 >>> 85 | 0 << ~85 + 1).intValue()));
                intFieldRef = MethodLookup.findField(packetClass, int.class, (Integer.valueOf(Integer.reverse(0)).intValue()));
            }
        } catch (Exception ex) {
            ConsoleLogger.error(decryptSite4((Integer.valueOf((Integer.valueOf(10485760 >>> 245 | 10485760 << ~245 + 1).intValue()) & (Integer.valueOf(Integer.reverse(-1)).intValue())).intValue()), (Long.valueOf(Long.reverse(-2723864478174315150L)).longValue())), ex);
        }
    }

    public PacketInterceptor(AuthEventListener dispatcher, PlayerConnection settings) {
        this.dispatcher = dispatcher;
        this.settings = settings;
    }

    @Override
    public void channelRead(ChannelHandlerContext context, Object o) throws Exception {
        try {
            if (packetClass != null && stringFieldRef != null && intFieldRef != null && o.getClass() == packetClass && settings.isActive()) {
                String text = (String) stringFieldRef.get(o);
                int value = (int) intFieldRef.get(o);
                dispatcher.onCommand(settings, text, value);
            }
        } catch (Exception ex) {
            ConsoleLogger.error(decryptSite5(logKey, logSeed), ex);
        } finally {
            super.channelRead(context, o);
        }
    }

    // Fills the table of Base64 cipher texts; only the first branch runs.
    private static void initEncryptedStrings() {
        try {
            long cKey = (Long.valueOf(5674175208731659312L).longValue());
            long deobfKey = (cKey ^ 0xB814539A637B8F4L);

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (deobfKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(deobfKey << (i * 8) >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(desKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);

            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            {
                int i = (1);
                for (int refs = (0); refs < i; refs++) {
                    switch(refs) {
                        case 2:
                            encryptedStrings[0] = EncodedTextCache.decode("", (byte) 48, 68);
                            break;
                        case 4:
                            encryptedStrings[0] = EncodedTextBundle.unmask("", (byte) 48, 67);
                            break;
                        case 1:
                            encryptedStrings[0] = EncodedTextVault.unpack("", (byte) 48, 65);
                            encryptedStrings[1] = EncodedTextDepot.unmask("", (byte) 48, 67);
                            encryptedStrings[2] = EncodedTextReserve.unmask("", (byte) 48, 67);
                            encryptedStrings[3] = EncodedTextShelf.unmask("", (byte) 48, 67);
                            encryptedStrings[4] = EncodedTextVault.decode("", (byte) 48, 68);
                            encryptedStrings[5] = EncodedTextVault.decode("", (byte) 48, 68);
                            break;
                        case 0:
                            encryptedStrings[0] = EncodedTextStore.reveal("", (byte) 48, 70);
                            encryptedStrings[1] = EncodedTextArchive.unpack("", (byte) 48, 65);
                            encryptedStrings[2] = EncodedTextCatalog.reveal("", (byte) 48, 70);
                            encryptedStrings[3] = EncodedTextLedger.decode("", (byte) 48, 68);
                            encryptedStrings[4] = EncodedTextRegistry.decode("", (byte) 48, 68);
                            encryptedStrings[5] = EncodedTextStore.unscramble("", (byte) 48, 66);
                            break;
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Holds the lazily linked call sites and method handles, or the linkage error that occurred.
        private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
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

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
// Decrypts and caches the string at the given index; found by name by the call-site bootstrap.
private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {{
        key ^= 0x6BL;
        key ^= 0xB814539A637B8F4L;
        if ((decryptedStrings[i]) == (null)) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(CipherStringDecryptor.unscramble("", (byte) 126, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (key << (j * 8) >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(desKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }
}
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(PacketInterceptor.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BootstrapTextsF.reveal("", (byte) 53, 70), PacketInterceptor.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ConfigStringD.restore("", (byte) 53, 69) + name + ErrorMessageDecoder.restore("", (byte) 53, 69) + type.toString(), e);
        }
    }

    private static String decryptSite0(int p0, long p1) {{{
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if ((cell) == (null)) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(0, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }}}
    


    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if ((cell) == (null)) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(PacketInterceptor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(ex));
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(1, null, err);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        };
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decryptType() {
        Class<?>[] params = {
            int.class,
            long.class
        };
        return MethodType.methodType(String.class, params);
    }

    private static String decryptSite1(int p0, long p1) {{{
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if ((cell) == (null)) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }}}
    


    private static String decryptSite2(int p0, long p1) {{{
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if ((cell) == (null)) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }}}
    


    private static String decryptSite3(int p0, long p1) {{{
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if ((cell) == (null)) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(4, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }}}
    


    private static String decryptSite4(int p0, long p1) {{{
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if ((cell) == (null)) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(5, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }}}
    


    private static String decryptSite5(int p0, long p1) {{{
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if ((cell) == (null)) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(6, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }}}
    

}
