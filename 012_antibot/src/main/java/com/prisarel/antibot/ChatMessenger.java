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

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public class ChatMessenger extends BukkitPlayerAdapter {

    private final BukkitTaskScheduler messenger;

    ChatMessenger(PluginBootstrap bootstrap, Player player, Server server) {
        super(bootstrap, player, server);
        messenger = new BukkitTaskScheduler(bootstrap.getSettingsView(), player);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
            try {
                return new MutableCallSite(lookup.findStatic(
                        ChatMessenger.class,
                        new String(new byte[]{97}, StandardCharsets.UTF_8),
                        MethodType.fromMethodDescriptorString(
            DescriptorStrings.decode("", (byte) 5, 69),
            ChatMessenger.class.getClassLoader()
        )
                ).asType(type));
            } catch (Exception error) {
                throw new RuntimeException(LinkErrorStrings.decodeMessage(
            "",
            (byte) 5,
            67
        ) + name + ChatStrings.decode("",
                                  (byte) 5,
                                  69) + type.toString(), error);
            }
        }

    @Override
    @Generated
    public BukkitTaskScheduler getServerInfo() {
        return this.messenger;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    private static int colorEnabled = Integer.reverse(Integer.MIN_VALUE);
    private static int decryptedCount;
    private static int encryptedCount;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long cipherKey;

    // Decrypts and caches the string at the given index; found by name from bootstrap.
    private static String a(int index, long key)
        throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixedKey = key ^ 0xeL ^ 0x5d7b83b613042985L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8)
                );
                secretKeyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8)
                );
            } catch (Exception exception) {
                throw new RuntimeException(CipherErrorStrings.decode("", (byte) 8, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }

            cipher.init(
                2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8])
            );
            decryptedStrings[index] = new String(
                cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8
            );
        }

        return decryptedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    public void sendObject(Object object) {
        if (object instanceof String) {
            player.sendMessage(LegacyComponents.deserialize2((String) object, colorEnabled != 0));
        } else if (object instanceof Component) {
            player.sendMessage((Component) object);
        } else if (object instanceof BaseComponent) {
            player.spigot().sendMessage((BaseComponent) object);
        } else {
            throw new IllegalArgumentException(
                siteString0(siteSeedA, siteKeyA) + object + siteString1(siteSeedB, siteKeyB)
                    + object.getClass().getCanonicalName()
            );
        }
    }

    static {
        decryptedCount = 4194304 >>> 53 | 4194304 << ~53 + 1;
        encryptedCount = (2048 >>> 74 | 2048 << ~74 + 1) & ~0;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initTables();
    }

    private static void initTables() {
        try {
            cipherKey = -3453011959506553232L;
            long mixedKey = cipherKey ^ 0x5d7b83b613042985L;
            Cipher cipher = Cipher.getInstance(
                new String(new byte[]{}, StandardCharsets.UTF_8)
            );
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
                new String(new byte[]{}, StandardCharsets.UTF_8)
            );
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int entryCount = 1;

            for (int entry = 0; entry < entryCount; entry++) {
                switch (entry) {
                    case 0:
                        encryptedStrings[0] = KeyTableStrings.decode("",
                                                (byte) 107,
                                                65);
                        encryptedStrings[1] = ExtraTableStrings.decode("",
                                                (byte) 107,
                                                68);
                        break;
                    case 1:
                        encryptedStrings[0] = LinkErrorStrings.decodeEntry("",
                                                (byte) 107,
                                                68);
                        encryptedStrings[1] = BackupTableStrings.decode("",
                                                (byte) 107,
                                                68);
                        break;
                    case 2:
                        encryptedStrings[0] = FallbackTableStrings.decode("",
                                                (byte) 107,
                                                69);
                        break;
                    case 4:
                        encryptedStrings[0] = SpareTableStrings.decode("", (byte) 107, 65);
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static int siteSeedA = Integer.reverse(0);
    private static long siteKeyA = Long.reverse(9110208338799765515L);
    private static int siteSeedB = (int) (64 >>> 38 | 64 << 32 - 38) & ~0;
    private static long siteKeyB = Long.reverse(9110208338799765515L);

    private static String siteString0(int seed, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodHandle target = lookup.findStatic(ChatMessenger.class, "", bootstrapType());
        linked = CallSiteLinkage.keep(1, target, null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  /**
   * Bootstrap 类型为 (Lookup, String, MethodType) -> Object。
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class[] {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class
    });
  }

  private static MethodType stringType() {
    return MethodType.methodType(String.class, new Class[] {
      Integer.TYPE,
      Long.TYPE
    });
  }

  // Lazily linked call sites, one cell per site; a failed link is kept and rethrown.
  private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object result = bootstrapMethod.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    Object expected = args[2];
                    if (!((CallSite) result).getTarget().type().equals(expected)) {
                        throw new WrongMethodTypeException();
                    } else {
                        return result;
                    }
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2
                        || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
                    Object result = bootstrapMethod.invokeWithArguments(args);
                    return identity.invoke(result);
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            LinkageError result;
            if (error.getCause() instanceof LinkageError) {
                result = (LinkageError) error.getCause();
            } else {
                IncompatibleClassChangeError classChange = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    classChange = new IllegalAccessError(error.getMessage());
                }

                if (error instanceof NoSuchMethodException) {
                    classChange = new NoSuchMethodError(error.getMessage());
                }

                if (error instanceof NoSuchFieldException) {
                    classChange = new NoSuchFieldError(error.getMessage());
                }

                Throwable toInit;
                if (error.getCause() == null) {
                    toInit = error;
                } else {
                    toInit = error.getCause();
                }

                classChange.initCause(toInit);
                result = classChange;
            }

            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
  private static String siteString1(int seed, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(2, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(seed, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }
}
