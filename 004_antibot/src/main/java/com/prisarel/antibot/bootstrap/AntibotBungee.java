/*
 * Connects the anti-bot core to a BungeeCord proxy. The class extends the shared Bungee base,
 * creates the AntiBotPlugin, and answers platform questions: whether the proxy is supported and
 * ready, which netty channel belongs to a player, which port the first listener uses, and how to
 * start listening. Its text comes from a static string table. initStrings fills the encoded
 * entries at class load, a() decrypts and caches an entry on demand, and each linkedStringN helper
 * reaches a() through a call site that is created once and kept in LinkageCache. The static block
 * has to assign the counts, then allocate both arrays, then fill them, and only after that look up
 * the channel field.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BungeeLoader;
import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderQ;
import com.prisarel.antibot.ConnectionInfo;
import com.prisarel.antibot.ChannelPayload;
import com.prisarel.antibot.BungeeAntibotBase;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.ProxyEventListener;
import com.prisarel.antibot.StringDecoder9;
import com.prisarel.antibot.StringTableA;
import com.prisarel.antibot.PlayerConnection;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecryptorB;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.ReflectionUtil;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.DescriptorDecryptor;
import com.prisarel.antibot.ResourceLoader;
import com.prisarel.antibot.ChatComponentEncoder;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.DescriptorDecoder2;
import com.prisarel.antibot.BungeeAntiBotInjector;
import com.prisarel.antibot.MessageCodec;
import com.prisarel.antibot.ReflectHelper;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.CipherStringDecoderE;

import io.netty.channel.Channel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.netty.ChannelWrapper;

/**
 * Supplies the BungeeCord-specific pieces that BungeeAntibotBase asks for. Every message string it
 * uses is produced at run time by the linkedStringN helpers, never held as a literal.
 */
public class AntibotBungee extends BungeeAntibotBase
        implements PacketHook {
    /**
     * The seeds are combined in pairs by XOR (for example seedA ^ seedB), and each result is the
     * long argument to one linkedStringN call; the int keys are the matching table indices.
     * sleepMillis, initFlag and readyFlag feed isActive, stageIndex sizes the payload array in
     * reset, defaultPort is the fallback in getPriority, and the error fields build the message in
     * createChannel.
     */
    private static long seedA;   private static long seedB;   private static int keyA      ;    private static long seedC;   private static long seedD;   private static int keyB;    private static long seedE;   private static long seedF;   private static int keyC;    private static long seedG;   private static long seedH;   private static int keyD;    private static long seedI;   private static int keyE;    private static long seedJ;   private static long seedK;   private static int keyF;    private static long seedL;   private static long seedM;   private static int keyG;    private static long seedN;   private static long seedO;   private static int keyH;   private static int keyI;    private static long seedP;   private static long sleepMillis;   private static int initFlag;   private static int readyFlag;   private static int stageIndex;   private static int defaultPort;   private static int errorCode;   private static long errorSeedA; private static long errorSeedB; private static int bootstrapKeyIndex = (0b00000000000000000000000000000000 >> 0b00000000000000000000000000000000L) | (0b00000000000000000000000000000000 << -0b00000000000000000000000000000000L);
    /**
     * Length of the decodedStrings3 cache, assigned in the static block before the array is
     * allocated.
     */
    private static int decodedCount;
    /**
     * Length of encodedStrings2, which must have room for every index that initStrings writes.
     */
    private static int encodedCount;
    /**
     * fieldIndex chooses which ChannelWrapper-typed field of UserConnection the lookup returns;
     * stringSeed is set inside initStrings to derive that method's key.
     */
    private static int fieldIndex;   private static long stringSeed;
    /**
     * Cache of decrypted strings, indexed like encodedStrings2; a null entry means that index has
     * not been decrypted yet.
     */
    private static String[] decodedStrings3;
    private static String[] encodedStrings2;
    /**
     * Reflective handle to the ChannelWrapper field inside UserConnection; it can be null, which
     * is why isActive checks it before createChannel relies on it.
     */
    private static final Field channelField;

    static {
        // Assignments run in textual order, and every value assigned here is read later, either by
        // the constructor, by the overridden methods, or by the array sizing below.
        seedA = Long.reverse(-6077445297678211920L);
        seedB = Long.reverse(-3458764513820540928L);
        keyA = Integer.reverse(Integer.MIN_VALUE);
        seedC = Long.reverse(-6077445297678211920L);
        seedD = Long.reverse(-3458764513820540928L);
        keyB = (1 >>> 127 | 1 << ~127 + 1) & ~0;
        seedE = Long.reverse(-6077445297678211920L);
        seedF = Long.reverse(-3458764513820540928L);
        keyC = Integer.reverse(-1073741824);
        seedG = Long.reverse(-6077445297678211920L);
        seedH = Long.reverse(-3458764513820540928L);
        keyD = Integer.reverse(536870912);
        seedI = Long.reverse(8910534262210798768L);
        keyE = Integer.reverse(-1610612736);
        seedJ = Long.reverse(-6077445297678211920L);
        seedK = Long.reverse(-3458764513820540928L);
        keyF = (12288 >>> 235 | 12288 << -235) & ~0;
        seedL = Long.reverse(-6077445297678211920L);
        seedM = Long.reverse(-3458764513820540928L);
        keyG = (-2147483645 >>> 127 | -2147483645 << -127) & ~0;
        seedN = Long.reverse(-6077445297678211920L);
        seedO = Long.reverse(-3458764513820540928L);
        keyH = Integer.reverse(268435456);
        keyI = Integer.reverse(-1);
        seedP = Long.reverse(8910534262210798768L);
        sleepMillis = Long.reverse(1281274093986906112L);
        initFlag = (0 >>> 122 | 0 << ~122 + 1) & ~0;
        readyFlag = 1024 >>> 138 | 1024 << ~138 + 1;
        stageIndex = (0 >>> 121 | 0 << -121) & ~0;
        defaultPort = Integer.reverse(-1144651776);
        errorCode = Integer.reverse(-1879048192);
        errorSeedA = Long.reverse(-6077445297678211920L);
        errorSeedB = Long.reverse(-3458764513820540928L);

        // These two counts must be assigned before the arrays below are allocated, because the
        // allocation reads them.
        decodedCount = Integer.reverse(1342177280);

        encodedCount = (327680 >>> 15 | 327680 << ~15 + 1) & ~0;

        fieldIndex = (0b00000000000000000000000000000000 >> 0b000L) | (0b00000000000000000000000000000000 << -0b000L);

        // Both arrays must exist before initStrings writes into them; an exception thrown here or
        // in initStrings surfaces as ExceptionInInitializerError and the class cannot be used.
        decodedStrings3 = new String[decodedCount];
        encodedStrings2 = new String[encodedCount];
        initStrings();

        // Runs last, so a failed lookup leaves channelField null instead of stopping the string
        // setup.
        channelField = ReflectHelper.findFieldByTypeAndIndex(UserConnection.class, ChannelWrapper.class, fieldIndex);
    }

    public AntibotBungee(BungeeLoader loader) {
        // The constructor arguments are evaluated before super runs, so the string table must
        // already be filled, which the static block guarantees. The first argument is one
        // decrypted string, and ResourceLoader receives six more, taken from cells 5 to 10.
        super(loader, linkedString3(bootstrapKeyIndex, seedA ^ seedB),
                new ResourceLoader(linkedString4(keyA, seedC ^ seedD), linkedString5(keyB, seedE ^ seedF),
                linkedString6(keyC, seedG ^ seedH), linkedString7(keyD, seedI), linkedString8(keyE, seedJ ^ seedK), linkedString9(keyF, seedL ^ seedM)));
        // The plugin receives this adapter only after the base constructor has finished, so its
        // view of loader and resources is complete.
        setPlugin(new com.prisarel.antibot.AntiBotPlugin(this));
    }

    @Override
    public boolean isEnabled2() {
        // Support is decided by the injector, based on the loader passed to the constructor.
        return BungeeAntiBotInjector.isSupported(getLoader());
    }

    @Override
    public boolean isActive() {
        try {
        // With no channel field, per-player channels cannot be reached. The method then logs a
        // message with the proxy name between two decrypted fragments, waits sleepMillis, and
        // returns the initFlag result instead of readyFlag.
        if (channelField == null) {
            Logger2.log(linkedString1(keyG, seedN ^ seedO) + getProxy().getName() + linkedString2(keyH & keyI, seedP));
            Thread.sleep(sleepMillis);
            return initFlag != 0;
        }
        return readyFlag != 0;
    } catch (Throwable t) {
      // Checked exceptions such as InterruptedException from the sleep are rethrown unchanged,
      // without being declared.
      throw rethrowUnchecked(t);
    }
    }

    @Override
    public MessageCodec getProtocol() {
        // A new encoder is returned on every call; no instance is shared between callers.
        return new ChatComponentEncoder();
    }

    @Override
    public Channel createChannel(PlayerConnection connection) {
        // getPlayer must return a ProxiedPlayer, otherwise this cast throws ClassCastException.
        ProxiedPlayer player = (ProxiedPlayer) connection.getPlayer();
        ChannelWrapper wrapper;
        try {
            // Reads the UserConnection field from the player. If the player object is not a
            // UserConnection, Field.get throws IllegalArgumentException, which is not caught here.
            wrapper = (ChannelWrapper) channelField.get(player);
        } catch (ReflectiveOperationException e) {
            // Only reflective failures are wrapped, with a decrypted message from cell 0 and the
            // original exception kept as the cause.
            throw new RuntimeException(linkedString0(errorCode, errorSeedA ^ errorSeedB), e);
        }
        // The wrapper's getHandle gives the netty Channel underneath, which is what callers of
        // createChannel receive.
        return wrapper.getHandle();
    }

    @Override
    public void reset() {
        // getPlugin must hold the AntiBotPlugin set in the constructor for this cast to succeed.
        AntiBotPlugin bot = (AntiBotPlugin) getPlugin();
        // The listener is registered before the plugin's own listener starts, so the plugin's
        // events are already routed when it starts. The payload array has stageIndex slots and is
        // freshly allocated on each reset.
        registerListeners(new ProxyEventListener(bot),
                new ChannelPayload[stageIndex]);
        bot.getListener().start();
    }

    // Decrypts and caches the string at the given index; bootstrap() finds this method by the name "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with two fixed constants to give the DES key material, so the
        // same index and long always produce the same key.
        key = key ^ 0xbL ^ 0x8a30533df41f9171L;
        // Decryption happens only on the first request for an index; later calls return the cached
        // string. An index outside the array throws ArrayIndexOutOfBoundsException.
        if (decodedStrings3[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
// Failure to create the cipher or the key factory is turned into an unchecked exception, so a()
// never returns a partial result.
throw new RuntimeException(DescriptorDecoder.decode("", (byte)0b101,65));
            }
            // The 64-bit key is split into 8 bytes, most significant first. For key
            // 0x1122334455667788, pos 2 shifts left by 16 to get 0x3344556677880000, then the
            // unsigned shift right by 56 leaves 0x33.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 0b111000);
            for (int pos = 0b1; pos < 0b1000; pos++) {
                keyBytes[pos] = (byte) (key << (pos * 8) >>> 0b111000);
            }
            // The IV is eight zero bytes, so decryption depends only on the key and the Base64
            // text.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted, and read as UTF-8. The result is
            // written into the cache before it is returned.
            decodedStrings3[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings2[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings3[index];
    }

    @Override
    public int getPriority() {
        Collection<ListenerInfo> listeners = getProxy().getConfig().getListeners();
        // A null listener collection, an empty one, or a first address that is not an
        // InetSocketAddress (such as a Unix socket) all fall through to defaultPort.
        if (listeners != null) {
            Iterator<ListenerInfo> iterator = listeners.iterator();
            if (iterator.hasNext()) {
                SocketAddress socketAddress = iterator.next().getSocketAddress();
                if (socketAddress instanceof InetSocketAddress) {
                    return ((InetSocketAddress) socketAddress).getPort();
                }
            }
        }
        return defaultPort;
    }

    /**
     * Called once from the static block. Any Throwable it raises is rethrown unchecked and aborts
     * class initialisation.
     */
    private static void initStrings() {
      try {
        stringSeed = 947339535476921813L;
        // The key is derived in the same way as in a(): the seed XORed with the shared constant,
        // then split into 8 big-endian bytes below.
        long key = stringSeed ^ 0x8a30533df41f9171L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 0b111000);
        for (int pos = 0b1; pos < 0b1000; pos++) {
            keyBytes[pos] = (byte) (key << (pos * 8) >>> 0b111000);
        }
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        int rounds = 1;
        for (int i = 0; i < rounds; i++) {
            switch (i) {
                    case 0:
                    // Each entry is produced by a decoder helper, stored still encoded, and
                    // decrypted later by a() when its index is first asked for.
                    encodedStrings2[0] = DescriptorDecoder2.reveal("", (byte)0b110100, 70);
                    encodedStrings2[1] = StringTableA.decode("", (byte)0b110100, 65);
                    encodedStrings2[2] = DescriptorDecoder.decrypt("", (byte)0b110100, 66);
                    encodedStrings2[3] = StringDecoderA.decode("", (byte)0b110100, 65);
                    encodedStrings2[4] = StringDecoderC3.unmask("", (byte)0b110100, 68);
                    encodedStrings2[5] = ErrorMessageDecoder.decrypt("", (byte)0b110100, 66);
                    encodedStrings2[6] = DescriptorDecoder2.reveal("", (byte)0b110100, 70);
                        encodedStrings2[7] = StringDecoder9.restore("", (byte)0b110100, 69);
                        encodedStrings2[8] = ReflectionUtil.restore("", (byte)0b110100, 69);
                        encodedStrings2[9] = StringDecoder9.unmask("", (byte)0b110100, 68);
                    break;
                case 1:
                    encodedStrings2[0] = StringDecoderK.decrypt("", (byte)0b110100, 66);
                    encodedStrings2[1] = DescriptorDecryptor.reveal("", (byte)0b110100, 70);
                    encodedStrings2[2] = StringDecryptorB.unscramble("", (byte)0b110100, 67);
                    encodedStrings2[3] = DescriptorDecoder.restore("", (byte)0b110100, 69);
                    encodedStrings2[4] = StringDecoder10.decode("", (byte)0b110100, 65);
                    encodedStrings2[5] = StringDecryptorB.unmask("", (byte)0b110100, 68);
                    encodedStrings2[6] = StringDecoder10.restore("", (byte)0b110100, 69);
                        encodedStrings2[7] = StringDecoderC2.reveal("", (byte)0b110100, 70);
                        encodedStrings2[8] = StringDecoderQ.reveal("", (byte)0b110100, 70);
                        encodedStrings2[9] = StringDecoder9.unmask("", (byte)0b110100, 68);
                    break;
                    case 2:
                    encodedStrings2[0] = CipherStringDecoderE.restore("", (byte)0b110100, 69);
                    break;

                    case 4:
                    encodedStrings2[0] = StringDecoder10.restore("", (byte)0b110100, 69);
                    break;
            }
        }
      } catch (Throwable t) {
        // Rethrows without wrapping, so the static block sees the original failure.
        throw rethrowUnchecked(t);
      }
    }

    @Nullable 
   @Override
   public ConnectionInfo getSession() {
        // A fresh injector is built and initialised on every call, and init() runs before it is
        // handed back.
        BungeeAntiBotInjector injector = new BungeeAntiBotInjector((AntiBotPlugin) getPlugin());
        injector.init();
        return injector;
   }

   // Bootstrap for the string call sites: binds each one to a(int, long).
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // The target found by name is adapted with asType to the type the call site requests. A
         // mismatch fails here and is reported with the name and type.
         return new MutableCallSite(lookup.findStatic(AntibotBungee.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessages.restore("",(byte)0b1000110, 69), AntibotBungee.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // The error message combines two decrypted fragments with the requested name and the
         // type's text form, and keeps the original exception as its cause.
         throw new RuntimeException(StringDecoderA.unmask("", (byte)0b1000110, 68) + name + ReflectionUtil.decode("", (byte)0b1000110, 65) + type.toString(), e);
      }
   }

   /**
    * T is inferred as RuntimeException at call sites, and the cast is erased, so any Throwable,
    * checked or not, is thrown unchanged. The return type exists only so callers can write throw.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
     throw (T) thrown;
   }

/**
 * Cell 0 holds the call site. It is created on first use, and either the site or the LinkageError
 * raised while creating it is kept. Every later call reuses the site or rethrows that same error.
 */
private static String linkedString0(int p0, long p1) {
  LinkageCache linked = LinkageCache.cells.get(0);
  if (linked == null) {
    try {
      // When two threads race, keep lets only the first result into the cell, and both threads
      // continue with whatever the cell holds.
      linked = LinkageCache.keep(0, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
    } catch (LinkageError error) {
      linked = LinkageCache.keep(0, null, error);
    }
  }
  try {
    // invokeExact needs the arguments to be exactly (int, long) and the return to be String;
    // site() has already checked that the target's type matches decryptType.
    return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
  } catch (Throwable thrown) {
    // Exceptions from a(), including checked cipher exceptions, pass through unchanged.
    throw LinkageCache.pass(thrown);
  }
}

/**
 * Cell 1 caches the handle to the bootstrap method, shared by every linkedStringN. A reflective
 * failure is turned into a LinkageError and kept, so each later call fails in the same way.
 */
private static MethodHandle bootstrapHandle() {
  LinkageCache linked = LinkageCache.cells.get(1);
  if (linked == null) {
    try {
      linked = LinkageCache.keep(1, MethodHandles.lookup().findStatic(AntibotBungee.class, "", bootstrapType()), null);
    } catch (ReflectiveOperationException error) {
      linked = LinkageCache.keep(1, null, LinkageCache.failure(error));
    } catch (LinkageError error) {
      linked = LinkageCache.keep(1, null, error);
    }
  }
  return (MethodHandle) linked.get();
}

/**
 * (Lookup, String, MethodType) returning Object, which matches the declared signature of
 * bootstrap.
 */
private static MethodType bootstrapType() {
  Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
  return MethodType.methodType(Object.class, parameters);
}

/**
 * (int, long) returning String, which matches a(int, long). site() compares each created call
 * site's target against this type.
 */
private static MethodType decryptType() {
  Class<?>[] parameters = new Class<?>[]{int.class, long.class};
  return MethodType.methodType(String.class, parameters);
}


/**
 * Cell 2; used for the first half of the message that isActive logs when the channel field is
 * missing.
 */
private static String linkedString1(int p0, long p1) {
  LinkageCache linked = LinkageCache.cells.get(2);
  if (linked == null) {
    try {
      linked = LinkageCache.keep(2, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
    } catch (LinkageError error) {
      linked = LinkageCache.keep(2, null, error);
    }
  }
  try {
    return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
  } catch (Throwable thrown) {
    throw LinkageCache.pass(thrown);
  }
}


/**
 * Cell 3; used for the part of that log message that follows the proxy name.
 */
private static String linkedString2(int p0, long p1) {
  LinkageCache linked = LinkageCache.cells.get(3);
  if (linked == null) {
    try {
      linked = LinkageCache.keep(3, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
    } catch (LinkageError error) {
      linked = LinkageCache.keep(3, null, error);
    }
  }
  try {
    return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
  } catch (Throwable thrown) {
    throw LinkageCache.pass(thrown);
  }
}


/**
 * Cell 4; gives the first string passed to the base constructor.
 */
private static String linkedString3(int p0, long p1) {
  LinkageCache linked = LinkageCache.cells.get(4);
  if (linked == null) {
    try {
      linked = LinkageCache.keep(4, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
    } catch (LinkageError error) {
      linked = LinkageCache.keep(4, null, error);
    }
  }
  try {
    return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
  } catch (Throwable thrown) {
    throw LinkageCache.pass(thrown);
  }
}


/**
 * Cell 5; the first ResourceLoader argument.
 */
private static String linkedString4(int p0, long p1) {
  LinkageCache linked = LinkageCache.cells.get(5);
  if (linked == null) {
    try {
      linked = LinkageCache.keep(5, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
    } catch (LinkageError error) {
      linked = LinkageCache.keep(5, null, error);
    }
  }
  try {
    return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
  } catch (Throwable thrown) {
    throw LinkageCache.pass(thrown);
  }
}


/**
 * Cell 6; the second ResourceLoader argument.
 */
private static String linkedString5(int p0, long p1) {
  LinkageCache linked = LinkageCache.cells.get(6);
  if (linked == null) {
    try {
      linked = LinkageCache.keep(6, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
    } catch (LinkageError error) {
      linked = LinkageCache.keep(6, null, error);
    }
  }
  try {
    return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
  } catch (Throwable thrown) {
    throw LinkageCache.pass(thrown);
  }
}


/**
 * Cell 7; the third ResourceLoader argument.
 */
private static String linkedString6(int p0, long p1) {
  LinkageCache linked = LinkageCache.cells.get(7);
  if (linked == null) {
    try {
      linked = LinkageCache.keep(7, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
    } catch (LinkageError error) {
      linked = LinkageCache.keep(7, null, error);
    }
  }
  try {
    return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
  } catch (Throwable thrown) {
    throw LinkageCache.pass(thrown);
  }
}


/**
 * Cell 8; the fourth ResourceLoader argument, called with an unpaired seed instead of an XORed
 * pair.
 */
private static String linkedString7(int p0, long p1) {
  LinkageCache linked = LinkageCache.cells.get(8);
  if (linked == null) {
    try {
      linked = LinkageCache.keep(8, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
    } catch (LinkageError error) {
      linked = LinkageCache.keep(8, null, error);
    }
  }
  try {
    return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
  } catch (Throwable thrown) {
    throw LinkageCache.pass(thrown);
  }
}


/**
 * Cell 9; the fifth ResourceLoader argument.
 */
private static String linkedString8(int p0, long p1) {
  LinkageCache linked = LinkageCache.cells.get(9);
  if (linked == null) {
    try {
      linked = LinkageCache.keep(9, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
    } catch (LinkageError error) {
      linked = LinkageCache.keep(9, null, error);
    }
  }
  try {
    return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
  } catch (Throwable thrown) {
    throw LinkageCache.pass(thrown);
  }
}


/**
 * Cell 10, the highest index the 11-slot array allows; the sixth ResourceLoader argument.
 */
private static String linkedString9(int p0, long p1) {
  LinkageCache linked = LinkageCache.cells.get(10);
  if (linked == null) {
    try {
      linked = LinkageCache.keep(10, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
    } catch (LinkageError error) {
      linked = LinkageCache.keep(10, null, error);
    }
  }
  try {
    return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
  } catch (Throwable thrown) {
    throw LinkageCache.pass(thrown);
  }
}


/**
 * Each cell holds a finished outcome, either a value or the LinkageError met while producing it. A
 * cell never changes once it is filled.
 */
private static final class LinkageCache {
  /**
   * Eleven slots: cells 0 and 2 to 10 hold call sites, and cell 1 holds the bootstrap handle.
   */
  static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(11);
  final Object value;
  final LinkageError error;

  LinkageCache(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  static LinkageCache keep(int cell, Object value, LinkageError error) {
    // compareAndSet writes only into an empty cell. Reading the cell back returns the winner's
    // entry, even if this thread lost the race.
    cells.compareAndSet(cell, null, new LinkageCache(value, error));
    return cells.get(cell);
  }

  /**
   * A stored error is thrown again on every access, so a failed link never retries.
   */
  Object get() {
    if (error != null) {
      throw error;
    }
    return value;
  }

  /**
   * arguments[2] is the requested MethodType. The bootstrap has to return a CallSite whose target
   * has exactly that type, otherwise ClassCastException or WrongMethodTypeException is raised and
   * wrapped.
   */
  static Object site(MethodHandle bootstrap, Object... arguments) {
    try {
      Object made = bootstrap.invokeWithArguments(arguments);
      if (!(made instanceof CallSite)) {
        throw new ClassCastException();
      }
      if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
        throw new WrongMethodTypeException();
      }
      return made;
    } catch (Error error) {
      throw error;
    } catch (Throwable thrown) {
      throw new BootstrapMethodError(thrown);
    }
  }

  /**
   * Rejects a bootstrap with fewer than two parameters or without a Lookup first. The result is
   * then passed through an identity handle for the class in arguments[2], which casts it to that
   * type.
   */
  static Object constant(MethodHandle bootstrap, Object... arguments) {
    try {
      if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
    } catch (Error error) {
      throw error;
    } catch (Throwable thrown) {
      throw new BootstrapMethodError(thrown);
    }
  }

  /**
   * Maps a reflective exception to the matching LinkageError. A cause that is already a
   * LinkageError is returned as is; otherwise IllegalAccess, NoSuchMethod and NoSuchField map to
   * their Error forms, and anything else becomes IncompatibleClassChangeError.
   */
  static LinkageError failure(ReflectiveOperationException thrown) {
    if (thrown.getCause() instanceof LinkageError) {
      return (LinkageError) thrown.getCause();
    }
    LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
    if (thrown instanceof IllegalAccessException) {
      error = new IllegalAccessError(thrown.getMessage());
    }
    if (thrown instanceof NoSuchMethodException) {
      error = new NoSuchMethodError(thrown.getMessage());
    }
    if (thrown instanceof NoSuchFieldException) {
      error = new NoSuchFieldError(thrown.getMessage());
    }
    // The new error's cause is the underlying cause when there is one, otherwise the reflective
    // exception itself.
    error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
    return error;
  }

  /**
   * Same unchecked rethrow as rethrowUnchecked, so exceptions from a linked target keep their
   * original type.
   */
  static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
    throw (T) thrown;
  }
}


}
