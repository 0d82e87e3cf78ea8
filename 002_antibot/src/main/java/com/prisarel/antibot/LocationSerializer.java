package com.prisarel.antibot;

import java.io.DataInputStream;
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

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class LocationSerializer {

    private static int messageIndex = Integer.reverse(0);
    private static int cacheSize;
    private static long keyMask;
    private static long longCipherKey;
    private static String[] strings;
    private static long messageKey = Long.reverse(4632789136817289840L);
    private static String[] cache;
    private static int stringCount;

    static {
        keyMask = Long.reverse(-5188146770730811392L);
        cacheSize = Integer.reverse(Integer.MIN_VALUE);
        stringCount = Integer.reverse(Integer.MIN_VALUE);
        cache = new String[cacheSize];
        strings = new String[stringCount];
        initStrings();
    }

    private static Object bsmWorld(MethodHandles.Lookup caller, String lambda, MethodType factory) {
        try {
            // procura o método estático de nome "a" desta classe
            return new MutableCallSite(caller.findStatic(LocationSerializer.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BlockDecryptor.decode("", (byte) 52, 67), LocationSerializer.class.getClassLoader())).asType(factory));
        } catch (Exception ex) {
            throw new RuntimeException(CipherStrings.decode("", (byte) 52, 70) + lambda + StringDecoderA.decode("", (byte) 52, 66) + factory.toString(), ex);
        }
    }

    @CheckReturnValue
    @Nullable
    public Location readLocation(DataInputStream inputStream) {
        try {
            String worldname = inputStream.readUTF();
            double x = inputStream.readDouble();
            double y = inputStream.readDouble();
            double z = inputStream.readDouble();
            float yaw = inputStream.readFloat();
            float pitch = inputStream.readFloat();
            World world = Bukkit.getServer().getWorld(worldname);
            if (world != null)
                return new Location(world, x, y, z, yaw, pitch);
            else
                return null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public void writeLocation(Location location, DataOutputStream outputStream) {
        try {
            World world = location.getWorld();
            if (world == null) {
                throw new IllegalArgumentException(linkSite(messageIndex, messageKey ^ keyMask));
            }
            outputStream.writeUTF(world.getName());
            outputStream.writeDouble(location.getX());
            outputStream.writeDouble(location.getY());
            outputStream.writeDouble(location.getZ());
            outputStream.writeFloat(location.getYaw());
            outputStream.writeFloat(location.getPitch());
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // decifra e guarda em cache a string de índice secKey; procurado pelo nome "a" em bsmWorld
    private static String a(int secKey, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key = key ^ 0x1dL ^ 0xd2d0444bb751a064L;

        if (cache[secKey] == null) {
            Cipher decrypt;
            SecretKeyFactory accessor;
            try {
                decrypt = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                accessor = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(DescriptorDecoder.decode("", (byte) 22, 69));
            }

            byte[] keyLong = new byte[8];
            keyLong[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyLong[i] = (byte) (key << i * 8 >>> 56);
            }

            decrypt.init(Cipher.DECRYPT_MODE, accessor.generateSecret(new DESKeySpec(keyLong)), new IvParameterSpec(new byte[8]));
            cache[secKey] = new String(decrypt.doFinal(Base64.getDecoder().decode(strings[secKey])), StandardCharsets.UTF_8);
        }

        return cache[secKey];
    }

    private static void initStrings() {
        try {
            longCipherKey = 1035285602542506498L;
            long key = longCipherKey ^ 0xd2d0444bb751a064L;
            Cipher decrypt = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory accessor = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyLong = new byte[8];
            keyLong[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyLong[i] = (byte) (key << i * 8 >>> 56);
            }

            decrypt.init(Cipher.DECRYPT_MODE, accessor.generateSecret(new DESKeySpec(keyLong)), new IvParameterSpec(new byte[8]));
            int count = 1;

            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        strings[0] = StringDecoder1.decode("", (byte) 39, 68);
                        break;
                    case 1:
                        strings[0] = StringDecoderH2.decode("", (byte) 39, 70);
                        break;
                    case 2:
                        strings[0] = StringDecoderA2.decode("", (byte) 39, 66);
                        break;
                    case 4:
                        strings[0] = StringDecoder1.decrypt("", (byte) 39, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkSite(int secKey, long key) {
        CallSiteLinker site = CallSiteLinker.cells.get(0);

        if (site == null) try {
            MethodHandle bootstrap = bootstrapHandle();
            MethodHandles.Lookup caller = MethodHandles.lookup();

            String lambda = "";
            MethodType factory = siteType();
            Object[] arguments = new Object[]{caller, lambda, factory};

            site = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrap, arguments), null);
        } catch (LinkageError error) {
            site = CallSiteLinker.keep(0, null, error);
        }

        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(secKey, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker site = CallSiteLinker.cells.get(1);

        if (site == null) try {
            site = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(LocationSerializer.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
            site = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
        } catch (LinkageError error) {
            site = CallSiteLinker.keep(1, null, error);
        }

        return (MethodHandle) site.get();
    }
    private static MethodType bootstrapType() {
        Class<?>[] values = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        Class<?> index = Object.class;

        return MethodType.methodType(index, values);
    }
    private static MethodType siteType() {
        Class<?>[] implementations = new Class[]{int.class, long.class};
        Class<?> decryptFactory = String.class;
        return MethodType.methodType(decryptFactory, implementations);
    }

    private static final class CallSiteLinker {

        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int linkerIndex, Object target, LinkageError error) {
            cells.compareAndSet(linkerIndex, null, new CallSiteLinker(target, error));

            return cells.get(linkerIndex);
        }

        Object get() {
            if (error == null) return value;
            throw error;
        }

        static Object site(MethodHandle factory, Object... arguments) {
            try {
                Object callSite = factory.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();

                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle factory, Object... arguments) {
            try {
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(factory.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();

            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());

            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
