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

public class StatsSnapshot implements Cloneable {
    private final long spawnTime;
    final long deadline;
    private final long lastSeen;
    private final int argCount;
    private final com.prisarel.antibot.AntiBotState context;
    private boolean enabled;

    private static int zero = Integer.reverse(0);
    private static int allOnes;
    private static long key;

    public AntiBotState getContext() {
        return context;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public StatsSnapshot copy() {
        try {
            return (StatsSnapshot) super.clone();
        }
        catch (CloneNotSupportedException ex) {
            throw new RuntimeException(linkedDecrypt(zero & allOnes, seedKey), ex);
        }

    }

    private static long seedKey;

    public int getArgCount() {
        return this.argCount;
    }

    public long getLastSeen() {
        return this.lastSeen;
    }

    public StatsSnapshot(long spawnTime, long deadline, long lastSeen, int argCount, AntiBotState context) {
        this.spawnTime = spawnTime;
        this.deadline = deadline;
        this.lastSeen = lastSeen;
        this.argCount = argCount;
        this.context = context;
    }

    @Override
    public Object clone() {
        return copy();
    }

    public long getSpawnTime() {
        return this.spawnTime;
    }

    public long getDeadline() {
        return this.deadline;
    }

    private static String[] decryptedCache;

    private static int encryptedLength;
    private static String[] encryptedStrings;
    private static int cacheLength;

    static {
        allOnes = Integer.reverse(-1);
        seedKey = Long.reverse(7561794453140761753L);
        cacheLength = Integer.reverse(Integer.MIN_VALUE);
        encryptedLength = (Integer.MIN_VALUE >>> 223 | Integer.MIN_VALUE << -223) & ~0;
        decryptedCache = new String[cacheLength];
        encryptedStrings = new String[encryptedLength];
        initStrings();
    }

    private static void initStrings() {
        try {
            key = -7406556831129596111L;
            long currentKey = key ^ 0x37350628e78c275fL;

            final Cipher cipher = Cipher.getInstance(new String(new byte[]{},  StandardCharsets.UTF_8));
            final SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]  {}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (currentKey >>> 56);
            for (int i = 1; i < 8; i++) { keyBytes[i] = (byte) ((currentKey << i * 8) >>> 56); }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes))  , new IvParameterSpec(new  byte[8]));

            int i = 0, length = 1, step = 0;
            while (i < length) {

                switch (step++) {
                    case 0:
                        encryptedStrings[0] = ByteStringDecoder.decode("",
                                (byte) 33, 66);
                        break;

                    case 1:
                        encryptedStrings[0] = Cipher20.decode("",
                                (byte) 33, 65);
                        break;

                    case 2:
                        encryptedStrings[0] = Cipher1.decode("",
                                (byte) 33, 67);
                        break;

                    case 4:
                        encryptedStrings[0] = Cipher17.decode("",
                                (byte) 33, 68);
                        break;

                    default:
                        break;
                }
                i++;
            }

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Resolved by name ("a") from the bootstrap method.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed;
        key = key ^ 0x27L;
        key = key ^ 0x37350628e78c275fL;

        String ret = decryptedCache[index];

        if (ret == null) {
            final Cipher cipher;
            final SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},  StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]  {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Cipher16.decodeMessage("",
                        (byte) 124, 70));

            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) { keyBytes[i] = (byte) ((key << i * 8) >>> 56); }
            cipher.init(Cipher.DECRYPT_MODE,
                  factory.generateSecret(new DESKeySpec(keyBytes))
                , new IvParameterSpec(new byte[8]));
            final String text = encryptedStrings[index];
            ret = decryptedCache[index] =
                    new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        }
        return ret;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkedDecrypt(int index, long seed) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.makeSite(linkedHandle(), MethodHandles.lookup(), "", StatsSnapshot.decryptType()), null);
            }
            catch (LinkageError failure) {
                cell = LinkageCell.keep(0, null, failure);
            }

        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable ex) {
            throw LinkageCell.rethrow(ex);
        }

    }

    private static MethodHandle linkedHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(StatsSnapshot.class, "", StatsSnapshot.bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                cell = LinkageCell.keep(1, null, LinkageCell.toLinkageError(ex));
            }
            catch (LinkageError failure) {
                cell = LinkageCell.keep(1, null, failure);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType decryptType() {
        Class<?>[] types = new Class[] {int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(StatsSnapshot.class, new String(new byte[]   {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Cipher3.decode("",
                    (byte) 19, 65), StatsSnapshot.class.getClassLoader()));
            return new MutableCallSite(target.asType(type));
        }
        catch (Exception ex) {
            throw new RuntimeException(ByteStringDecoder.decodeMessage("",
                    (byte) 19, 65) + name + Cipher22.decodeMessage("", (byte) 19, 67) + type.toString(), ex);
        }
    }

    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(2);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object makeSite(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (site instanceof CallSite) {
                    if (!((CallSite) site).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return site;
                }
                throw new ClassCastException();
            }
            catch (Error fatal) {
                throw fatal;
            }
            catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }

        }

        static Object makeConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) args[2];
                MethodHandle identity = MethodHandles.identity(type);
                Object value = bootstrap.invokeWithArguments(args);
                return identity.invoke(value);
            }
            catch (Error fatal) {
                throw fatal;
            }
            catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }

        }

        static LinkageError toLinkageError(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
            throw (T) ex;
        }
    }

}
