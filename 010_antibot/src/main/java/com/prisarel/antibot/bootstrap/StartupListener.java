/*
 * Reacts to two Velocity proxy events: when a Minecraft listener binds it notifies the plugin's
 * listener handler, and on the first permissions-setup event it installs the plugin's pipeline
 * initializer. If that install throws, it prints the stack trace, logs three messages and then
 * blocks the event thread for a fixed delay. The message texts are built at run time: each
 * xxxMessage method links a MutableCallSite once through bootstrapHandle() and bootstrap(), and
 * that site's target a() decrypts one entry of encryptedStrings and caches it in decryptedCache.
 * The static initializer must set the counters, keys and both arrays before any of this runs, and
 * LoaderEds keeps each linked site, or its linkage failure, in a shared five-cell array.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.CipherErrorMessages;
import com.prisarel.antibot.VelocityLoaderRegistrar;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.MethodDescriptorDecoder;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.PipelineInjector3;
import com.prisarel.antibot.StringDecoderTwo;
import com.prisarel.antibot.StringDecoder1;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.permission.PermissionsSetupEvent;
import com.velocitypowered.api.event.proxy.ListenerBoundEvent;
import com.velocitypowered.api.network.ListenerType;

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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StartupListener implements VelocityLoaderRegistrar {

    /**
     * Both handlers cast getPlugin() to AntiBotPlugin, so the wrapped plugin must be one or a
     * ClassCastException is thrown on the first event.
     */
    final AntibotVelocity plugin;
    /**
     * Starts false and is flipped exactly once, by the first permissions-setup event that reaches
     * the handler.
     */
    private final AtomicBoolean setupDone;

    public StartupListener(AntibotVelocity plugin) {
        this.plugin = plugin;
        this.setupDone = new AtomicBoolean();
    }

    @Subscribe
    public void onListenerBound(ListenerBoundEvent event) {
        // Listeners of any other type are ignored, so onBound() runs only for Minecraft game
        // listeners.
        if (event.getListenerType() == ListenerType.MINECRAFT) {
            ((AntiBotPlugin) plugin.getPlugin()).getListenerHandler().onBound();
        }
    }

    /**
     * LAST makes this handler run after the other subscribers of the same event.
     */
    @Subscribe(order = PostOrder.LAST)
    public void onPermissionsSetup(PermissionsSetupEvent e) {
        // The event can fire more than once; getAndSet(true) returns the previous value, so only
        // the first caller gets past this check and later calls return at once.
        if (setupDone.getAndSet(true)) {
            return;
        }

        // The cast requires the plugin's injector to be a PipelineInjector3, otherwise a
        // ClassCastException escapes the handler instead of being logged below.
        PipelineInjector3 pipelineInjector = (PipelineInjector3) ((AntiBotPlugin) plugin.getPlugin())
                .getPipelineInjector();
        try {
            pipelineInjector.installInitializer();
        } catch (Exception ex) {
            // Only failures of installInitializer() reach this block; the flag stays true, so the
            // install is not retried on later events.
            ex.printStackTrace();

            // Each key is XORed with its mask here, and a() XORs it again with its own constants
            // before deriving the cipher key; the Object arrays are left full of nulls.
            Logger2.log(firstMessage(firstMessageIndex, firstMessageKey ^ firstMessageMask),
                    new Object[firstArgCount]);
            Logger2.log(secondMessage(secondMessageIndex, secondMessageKey ^ secondMessageMask),
                    new Object[secondArgCount]);
            // The plugin's display name is placed between two decrypted fragments to form the
            // third message.
            Logger2.log(
                    thirdMessage(thirdMessageIndex, thirdMessageKey ^ thirdMessageMask) + plugin.getDisplayName()
                            + suffixMessage(suffixMessageIndex, suffixMessageKey),
                    new Object[thirdArgCount]);

            try {
                // Blocks the thread delivering the event for delayMillis milliseconds.
                Thread.sleep(delayMillis);
            } catch (InterruptedException ex2) {
                // An interruption during the wait is rethrown unchecked, since the handler
                // declares no checked exceptions.
                throw new RuntimeException(ex2);
            }
        }
    }

    // Links the string call sites to the static decryption method of this class.
    private static Object bootstrap(
            MethodHandles.Lookup lookup, String name, MethodType type
    ) {
        try {
            // asType adapts the found method's handle to the type the caller requested, so the
            // (int, long) String site type must be compatible with it.
            return new MutableCallSite(
                    lookup.findStatic(StartupListener.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MethodDescriptorDecoder.decode("", (byte) 0, 66), StartupListener.class.getClassLoader())).asType(type)
            );
        } catch (Exception e) {
            // Any lookup failure is wrapped with the requested name and type to show which site
            // failed to link.
            throw new RuntimeException(StringDecoderG.deobfuscate("", (byte) 0, 70) + name + CipherErrorMessages.deobfuscate("", (byte) 0, 70) + type.toString(), e);
        }
    }

    /**
     * Base64 ciphertexts indexed by the same index passed to a(); filled by
     * initEncryptedStrings().
     */
    private static String[] encryptedStrings;
    /**
     * Same-index cache of plaintexts; a null slot means that entry has not been decrypted yet.
     */
    private static String[] decryptedCache;
    /**
     * Fills the encryptedStrings slots; it must run after the array is allocated in the static
     * initializer.
     */
    private static void initEncryptedStrings() {
        try {
            // keySeed is assigned here rather than in the static block, so it holds its value only
            // once this method has run.
            keySeed = -5732599502023096137L;
            long key = keySeed ^ 0x9aa6f34acdaefe48L;
            Cipher cipher = Cipher.getInstance(new String(
                    new byte[] {},
                    StandardCharsets.UTF_8
            ));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(
                    new byte[] {},
                    StandardCharsets.UTF_8
            ));
            // Builds the 8-byte DES key big-endian: for i = 0 the shift leaves the top byte of
            // key, for i = 7 it keeps the lowest byte.
            byte[] keyBytes = new byte[8];
            for (int i = 0; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            
            // The loop runs with i equal to 0 only, so case 0 supplies slots 0 to 3 of the array.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 1:
                        encryptedStrings[0] = MessageDecoder.deobfuscate("", (byte) 95, 70);
                        encryptedStrings[1] = StringDecoderF2.deobfuscate("", (byte) 95, 70);
                        encryptedStrings[2] = StringDecoder10.decrypt("", (byte) 95, 68);
                        encryptedStrings[3] = StringDecoder1.decipher("", (byte) 95, 69);
                        break;
                    case 0:
                        encryptedStrings[0] = CipherErrorMessages.deobfuscate("", (byte) 95, 70);
                        encryptedStrings[1] = StringDecoderB.decipher("", (byte) 95, 69);
                        encryptedStrings[2] = StringDecoderH.decode("", (byte) 95, 66);
                        encryptedStrings[3] = CipherErrorMessages.decrypt("", (byte) 95, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderD.decrypt("", (byte) 95, 68);
                        break;
                    case 3:
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderD.decrypt("", (byte) 95, 68);
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows any failure unchecked, so an error here aborts the class's static
            // initialization.
            throw sneakyThrow(t);
        }
    }

    // Looked up by name from bootstrap(); decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with two fixed constants before being turned into the DES key
        // bytes.
        key = key ^ 0x26L ^ 0x9aa6f34acdaefe48L;
        // Decryption happens at most once per index; later calls return the cached string without
        // touching the cipher.
        if (decryptedCache[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(
                        new byte[] {},
                        StandardCharsets.UTF_8
                ));
                factory = SecretKeyFactory.getInstance(new String(
                        new byte[] {},
                        StandardCharsets.UTF_8
                ));
            } catch (Exception e) {
                // Failures to obtain the cipher or key factory become an unchecked exception with
                // a fixed decrypted message.
                throw new RuntimeException(StringDecoderTwo.decrypt("", (byte) 123, 68));
            }
            byte[] keyBytes = new byte[8];
            for (int i = 0; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Ciphertext is Base64-decoded, decrypted and read as UTF-8; an index outside either
            // array's bounds throws ArrayIndexOutOfBoundsException.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Message indexes, keys, masks, argument counts and the delay used by onPermissionsSetup(),
     * plus the two array sizes; all are set in the static initializer.
     */
    private static int cacheSize;
    private static long firstMessageKey;
    private static long firstMessageMask;
    private static int firstArgCount;
    private static long secondMessageKey;
    private static long secondMessageMask;
    private static long thirdMessageKey;
    private static long thirdMessageMask;
    private static int secondArgCount;
    private static long suffixMessageKey;
    private static long keySeed;
    private static int encryptedSize;
    private static int thirdMessageIndex;
    private static int secondMessageIndex;
    private static int firstMessageIndex = Integer.reverse(0);
    private static int suffixMessageIndex;
    private static int thirdArgCount;
    private static long delayMillis;

    static {
        // Values are derived with bit reversals and shifts; the sizes must be set before the
        // arrays are allocated, and the arrays before initEncryptedStrings() runs.
        firstMessageKey = Long.reverse(-1364403477976084979L);
        firstMessageMask = Long.reverse(7205759403792793600L);
        firstArgCount = (0 >>> 130 | 0 << -130) & ~0;
        secondMessageIndex = Integer.reverse(Integer.MIN_VALUE);
        secondMessageKey = Long.reverse(-1364403477976084979L);
        secondMessageMask = Long.reverse(7205759403792793600L);
        secondArgCount = 0 >>> 100 | 0 << ~100 + 1;
        // Int shift distances use only their low five bits, so -16 acts as 16: 131072 >>> 16 is 2
        // and 131072 << 16 overflows to 0, giving 2, inside the four filled slots.
        thirdMessageIndex = 131072 >>> 16 | 131072 << -16;
        thirdMessageKey = Long.reverse(-1364403477976084979L);
        thirdMessageMask = Long.reverse(7205759403792793600L);
        suffixMessageIndex = 3072 >>> 74 | 3072 << ~74 + 1;
        suffixMessageKey = Long.reverse(-8570162881768878579L);
        thirdArgCount = 0 >>> 109 | 0 << -109;
        delayMillis = Long.reverse(1827335548805578752L);
        cacheSize = 16384 >>> 204 | 16384 << -204;
        encryptedSize = Integer.reverse(536870912);
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedSize];
        // Runs last so that it can write into the freshly allocated encryptedStrings array.
        initEncryptedStrings();
    }

    /**
     * The cast to T is erased at run time, letting a checked exception escape undeclared; the
     * return type lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String firstMessage(int index, long key) {
      // Cell 0 holds this method's call site; it is linked on the first call and reused
      // afterwards.
      LoaderEds loaders = LoaderEds.cells.get(0);
      if (loaders == null) {
        try {
          // A linkage error is stored in the cell too, so every later call rethrows the same error
          // instead of retrying.
          loaders = LoaderEds.store(0, LoaderEds.callSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError le) {
          loaders = LoaderEds.store(0, null, le);
        }
      }
      try {
        // invokeExact needs the exact (int, long) String shape, which is why the result is cast to
        // String and the arguments stay int and long.
        return (String) ((CallSite) loaders.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
        throw LoaderEds.rethrow(t);
      }
    }

    private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the handle for the bootstrap method, shared by all four message methods.
      LoaderEds loaders = LoaderEds.cells.get(1);
      if (loaders == null) {
        try {
          loaders =
              LoaderEds.store(
                  1,
                  MethodHandles.lookup()
                      .findStatic(
                          StartupListener.class,
                          "",
                          bootstrapType()),
                  null);
        } catch (ReflectiveOperationException roe) {
          // Reflective lookup failures are converted to the matching LinkageError before being
          // cached.
          loaders = LoaderEds.store(1, null, LoaderEds.toLinkageError(roe));
        } catch (LinkageError le) {
          loaders = LoaderEds.store(1, null, le);
        }
      }
      return (MethodHandle) loaders.get();
    }

    /**
     * Matches bootstrap()'s signature: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The call-site shape (int, long) String, matching a() and the invokeExact calls.
     */
    private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
    }

    private static String secondMessage(int index, long key) {
      LoaderEds loaders = LoaderEds.cells.get(2);
      if (loaders == null) {
        try {
          loaders = LoaderEds.store(2, LoaderEds.callSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError le) {
          loaders = LoaderEds.store(2, null, le);
        }
      }
      try {
        return (String) ((CallSite) loaders.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
        throw LoaderEds.rethrow(t);
      }
    }

    private static String thirdMessage(int index, long key) {
      LoaderEds loaders = LoaderEds.cells.get(3);
      if (loaders == null) {
        try {
          loaders = LoaderEds.store(3, LoaderEds.callSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError le) {
          loaders = LoaderEds.store(3, null, le);
        }
      }
      try {
        return (String) ((CallSite) loaders.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
        throw LoaderEds.rethrow(t);
      }
    }

    private static String suffixMessage(int index, long key) {
      LoaderEds loaders = LoaderEds.cells.get(4);
      if (loaders == null) {
        try {
          loaders = LoaderEds.store(4, LoaderEds.callSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError le) {
          loaders = LoaderEds.store(4, null, le);
        }
      }
      try {
        return (String) ((CallSite) loaders.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
        throw LoaderEds.rethrow(t);
      }
    }

    // Holds a lazily linked value or the linkage error per cell.
    private static final class LoaderEds {

      /**
       * Cells 0, 2, 3 and 4 hold the message call sites and cell 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<LoaderEds> cells = new AtomicReferenceArray<>(5);

      final Object site;
      final LinkageError failure;

      LoaderEds(Object site, LinkageError failure) {
        this.site = site;
        this.failure = failure;
      }

      static LoaderEds store(int cell, Object site, LinkageError failure) {
        // compareAndSet keeps the first stored value if two threads race; returning cells.get()
        // hands every caller that same winning value.
        cells.compareAndSet(cell, null, new LoaderEds(site, failure));
        return cells.get(cell);
      }

      Object get() {
        // A cached linkage failure is rethrown on each access.
        if (failure != null) {
          throw failure;
        }
        return site;
      }

      /**
       * Invokes the bootstrap with (lookup, name, type) and checks that the result is a CallSite
       * whose target type equals the requested type in arguments[2].
       */
      static Object callSite(MethodHandle bootstrap, Object... arguments) {
        try {
          Object site = bootstrap.invokeWithArguments(arguments);
          if (!(site instanceof CallSite)) {
            throw new ClassCastException();
          }
          if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
            throw new WrongMethodTypeException();
          }
          return site;
        } catch (Error error) {
          throw error;
        } catch (Throwable thrown) {
          throw new BootstrapMethodError(thrown);
        }
      }

      /**
       * Requires a bootstrap with at least two parameters, the first a Lookup, and casts its
       * result through an identity handle for the class in arguments[2].
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
        try {
          if (bootstrap.type().parameterCount() < 2
              || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          Class<?> type = (Class<?>) arguments[2];
          return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error error) {
          throw error;
        } catch (Throwable thrown) {
          throw new BootstrapMethodError(thrown);
        }
      }

      static LinkageError toLinkageError(ReflectiveOperationException thrown) {
        // A LinkageError already carried as the cause is returned as is.
        if (thrown.getCause() instanceof LinkageError) {
          return (LinkageError) thrown.getCause();
        }
        LinkageError error;
        // IncompatibleClassChangeError is the fallback; the checks below replace it for access,
        // method and field failures.
        error = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException) {
          error = new IllegalAccessError(thrown.getMessage());

        }
        if (thrown instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(thrown.getMessage());

        }
        if (thrown instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(thrown.getMessage());

        }
        // The cause is the original exception's cause when there is one, else the exception
        // itself.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }

      /**
       * Same erased-cast rethrow as sneakyThrow(), used by the message methods for failures from
       * invokeExact.
       */
      static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
      }
    }
}
