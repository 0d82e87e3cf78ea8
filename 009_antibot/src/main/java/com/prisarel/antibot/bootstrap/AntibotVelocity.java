/*
 * Builds the Velocity entry point for the antibot and supplies the proxy-specific hooks its base
 * class calls. These hooks cover the player channel, the bound port, listener registration, a
 * pipeline injector, a text codec and a class-presence check. String constants are stored as
 * Base64 DES ciphertext in encryptedStrings, which initStrings fills during static initialisation.
 * Each decryptSiteN lazily links a MutableCallSite through bootstrapHandle, keeps it in a
 * CallSiteLinkage cell and invokes its target with an (int, long) pair, which reaches method a.
 * Method a decrypts the slot and caches the plaintext in decryptedStrings, so both arrays must
 * exist before any decryptSite call.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.AntiBotLauncher;
import com.prisarel.antibot.BotPipelineInjector;
import com.prisarel.antibot.BotSession;
import com.prisarel.antibot.ChatMessageType2;
import com.prisarel.antibot.ClassChecker;
import com.prisarel.antibot.DebugMessages;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.ErrorLogger;
import com.prisarel.antibot.ListenerRegistrar;
import com.prisarel.antibot.ResourceVerifier;
import com.prisarel.antibot.StringCodec2;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.StringDecoderA5;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.StringDecoderB5;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderN;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.TextComponentCodec;
import com.prisarel.antibot.AntibotSession;
import com.prisarel.antibot.VelocityBootstrap;
import com.velocitypowered.api.proxy.Player;
import com.prisarel.antibot.loader.platform.VelocityLoader;

import io.netty.channel.Channel;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Extends VelocityBootstrap for the shared startup path and implements ConnectionHandler so that
 * openChannel can map a session to its network channel.
 */
public class AntibotVelocity extends VelocityBootstrap implements ConnectionHandler {

    // Slot index and key arguments passed to each encrypted string call site
    private static final long site0KeyA = Long.reverse(5697549915203841901L);
    /**
     * Each A/B key pair is combined with XOR in the constructor, so only the XOR of the pair
     * reaches a site; changing one half alone changes the derived DES key.
     */
    private static final long site0KeyB = Long.reverse(-6629298651489370112L);
    private static final long site1Key = Long.reverse(-1508209488588951699L);
    private static final long site2KeyA = Long.reverse(5697549915203841901L);
    private static final long site2KeyB = Long.reverse(-6629298651489370112L);
    private static final long site3KeyA = Long.reverse(5697549915203841901L);
    private static final long site3KeyB = Long.reverse(-6629298651489370112L);
    private static final long site4KeyA = Long.reverse(5697549915203841901L);
    private static final long site4KeyB = Long.reverse(-6629298651489370112L);
    private static final long site5KeyA = Long.reverse(5697549915203841901L);
    private static final long site5KeyB = Long.reverse(-6629298651489370112L);
    private static final long site6KeyA = Long.reverse(5697549915203841901L);
    private static final long site6KeyB = Long.reverse(-6629298651489370112L);
    private static final long site7Key = Long.reverse(-1508209488588951699L);
    private static final long site8KeyA = Long.reverse(5697549915203841901L);
    private static final long site8KeyB = Long.reverse(-6629298651489370112L);
    /**
     * Passed to Thread.sleep in isActive when the checked class is absent, so this value is a
     * delay in milliseconds.
     */
    private static final long sleepMillis = Long.reverse(1281274093986906112L);
    /**
     * Each seed becomes the slot id in method a, so it must fall between 0 and decryptedCount
     * minus one, or the array access throws ArrayIndexOutOfBoundsException.
     */
    private static final int site0Seed = Integer.reverse(0x00000000);
    /**
     * The form x >>> n | x << -n is a right rotation, and int shift counts use only their low five
     * bits; for example, a shift of 37 acts as 5. The trailing & ~0 leaves the value unchanged.
     */
    private static final int site1SeedA = (32 >>> 37 | 32 << ~37 + 1) & ~0;
    /**
     * Combined with site1SeedA by AND in the constructor rather than by XOR as the key pairs are.
     */
    private static final int site1SeedB = Integer.reverse(0xffffffff);
    private static final int site2Seed = (67108864 >>> 121 | 67108864 << ~121 + 1) & ~0;
    private static final int site3Seed = Integer.reverse(0xc0000000);
    private static final int site4Seed = (268435456 >>> 58 | 268435456 << -58) & ~0;
    private static final int site5Seed = (81920 >>> 14 | 81920 << -14) & ~0;
    private static final int site6Seed = (24 >>> 194 | 24 << -194) & ~0;
    private static final int site7Seed = (224 >>> 69 | 224 << -69) & ~0;
    private static final int site8Seed = 65536 >>> 13 | 65536 << ~13 + 1;
    /**
     * Turned into isActive's boolean result with != 0, so any nonzero value means true.
     */
    private static final int sleepResult = Integer.reverse(0x00000000);
    private static final int presentResult = Integer.reverse(0x80000000);
    /**
     * Used only as an array length for the ChatMessageType2 arrays passed to registerListener; a
     * zero length yields empty arrays.
     */
    private static final int chatTypeCountA = 0x00000000;
    private static final int chatTypeCountB = 0x00000000;
    /**
     * Length of the String array passed to ClassChecker.hasClass.
     */
    private static final int emptyArgCount = 0x00000000;
    /**
     * Not final because initStrings assigns it inside its try block; initStrings XORs it with the
     * same 64-bit mask that method a uses.
     */
    private static long bootstrapSeed;
    /**
     * Length of the plaintext cache, and therefore the bound on every slot id that method a
     * accepts.
     */
    private static final int decryptedCount;
    private static final String[] encryptedStrings;
    private static final int encryptedCount;
    private static final String[] decryptedStrings;
    static {
        // Both arrays are allocated before initStrings runs, since initStrings writes into
        // encryptedStrings and would otherwise hit a null array.
        decryptedCount = Integer.reverse(0x90000000);
        encryptedCount = 147456 >>> 46 | 147456 << -46;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Runs once when the class initialises, before the constructor can call any decryptSite
        // method.
        initStrings();
    }
    /**
     * Java evaluates super arguments left to right, so site 0 is decrypted first, then sites 1 to
     * 6 for ResourceVerifier, all before the base constructor runs. A site's first call also links
     * it.
     */
    public AntibotVelocity(VelocityLoader loader) {
        super(loader,
                decryptSite0(site0Seed, site0KeyA ^ site0KeyB),
                new ResourceVerifier(
                        decryptSite1(site1SeedA & site1SeedB, site1Key),
                        decryptSite2(site2Seed, site2KeyA ^ site2KeyB),
                        decryptSite3(site3Seed, site3KeyA ^ site3KeyB),
                        decryptSite4(site4Seed, site4KeyA ^ site4KeyB),
                        decryptSite5(site5Seed, site5KeyA ^ site5KeyB),
                        decryptSite6(site6Seed, site6KeyA ^ site6KeyB)
                )
        );
        // Runs after super returns, so the launcher receives an instance whose base state is
        // already initialised.
        registerLauncher(new AntiBotLauncher(this));
    }

    @Override
    public Channel openChannel(BotSession session) {
        // The session attachment must be a Velocity Player; any other type fails the cast with
        // ClassCastException.
        return PlayerChannelAccessor.getChannel((Player) session.getAttachment());
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class, looked up by name
     * and descriptor and adapted with asType to the requested type. CallSiteLinkage.site later
     * checks that this target type equals the requested one.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    AntibotVelocity.class,
                    new String(new byte[]{97}, java.nio.charset.StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DebugMessages.resolve("", (byte) 126, 67), AntibotVelocity.class.getClassLoader())
            ).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is wrapped, and the message includes the requested
            // name and type to identify which link failed.
            throw new RuntimeException(StringDecoderC4.unmask("", (byte) 126, 66) + name + StringDecoderB.expand("", (byte) 126, 69) + type.toString(), e);
        }
    }

    @Override
    public int getStatus() {
        // Reports the port of the proxy's bound socket address.
        return getProxyServer().getBoundAddress().getPort();
    }

    // Decrypts and caches the string in slot id; the call-site bootstrap looks this method up by the name "a"
    private static String a(int id, long extraKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives this call's 64-bit key by XOR of extraKey with two constants, so the call-site
        // key argument directly selects the DES key.
        long out = extraKey ^ 0x25L ^ 0xde7ce4bca2fdda5eL;
        // The cache check is unsynchronised, so two threads may both decrypt one slot; both write
        // the same plaintext, so the result does not change.
        if (decryptedStrings[id] == null) {
            Cipher c;
            SecretKeyFactory f; byte[] k;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
                // Splits the key into eight bytes, most significant first; for example, out =
                // 0x0102030405060708 gives k = {1,2,3,4,5,6,7,8}.
                k = new byte[8]; k[0] = (byte) (out >>> 56);
                // Shifting left by 8*i and then right by 56 isolates byte i counted from the top.
                for (int i = 1; i < 8; i++) k[i] = (byte) (out << i * 8 >>> 56);
            } catch (Exception e) {
                // Only failures while obtaining the cipher or key factory are wrapped here. Errors
                // from init and doFinal below escape as the declared checked exceptions.
                throw new RuntimeException(StringDecoderA5.unpack("", (byte) 78, 68));
            }
            // Uses CBC-style parameters with an all-zero eight-byte IV; DESKeySpec reads the first
            // eight bytes of k.
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored slot, decrypts it, reads the result as UTF-8 and stores it
            // so later calls skip the cipher.
            decryptedStrings[id] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[id];
    }

    @Override
    public void disconnect() {
        // Registers two listeners, one built around the launcher and one around this bootstrap,
        // each with an empty ChatMessageType2 array.
        registerListener(new ListenerRegistrar((AntiBotLauncher) getLauncher()), new ChatMessageType2[chatTypeCountA]);
        registerListener(new VelocityEventListener(this), new ChatMessageType2[chatTypeCountB]);
    }

    @Nullable
    @Override
    public AntibotSession getProfile() {
        // Returns a new injector on every call, built from the current launcher and proxy server,
        // so callers should keep the instance they receive.
        return new BotPipelineInjector((AntiBotLauncher) getLauncher(), getProxyServer());
    }

    @Override
    public boolean isActive() {
        try {
            // Checks for a class whose name comes from site 7. When it is absent, logs the site 8
            // message, waits sleepMillis and then returns the sleepResult flag.
            if (!ClassChecker.hasClass(decryptSite7(site7Seed, site7Key), new String[emptyArgCount])) {
                ErrorLogger.log(decryptSite8(site8Seed, site8KeyA ^ site8KeyB));
                Thread.sleep(sleepMillis);
                // The result derives from a constant rather than from the check itself, so both
                // branches rely on the constants above.
                return sleepResult != 0;
            }
            return presentResult != 0;
        } catch (Throwable undeclared) {
            // Checked exceptions such as InterruptedException from Thread.sleep are rethrown
            // unchanged, with no wrapping.
            throw rethrow(undeclared);
        }
    }

    // Fills the table of encrypted string constants
    private static void initStrings() {
        try {
            // Assigned here rather than at its declaration, so its value exists only once static
            // initialisation reaches this line.
            bootstrapSeed = -5263560622154217230L;
            long out = bootstrapSeed ^ 0xde7ce4bca2fdda5eL;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            byte[] k = new byte[8]; k[0] = (byte) (out >>> 56);
            // Same byte split as in method a, producing eight key bytes in big-endian order.
            for (int i = 1; i < 8; i++) k[i] = (byte) (out << i * 8 >>> 56);
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            // With a bound of 1, the loop body runs once with counter 0, so the case 0 assignments
            // fill slots 0 to 8.
            for (int counter = 0; counter < 1; counter++) {
                switch (counter) {
                    // Each slot receives a Base64 ciphertext string from a decoder helper, and
                    // method a later decodes it by slot id.
                    case 0: encryptedStrings[0] = StringDecoderE2.restore("", (byte) 100, 70); encryptedStrings[1] = DebugMessages.unmask("", (byte) 100, 66); encryptedStrings[2] = StringDecoderA5.unmask("", (byte) 100, 66); encryptedStrings[3] = StringDecoderA5.resolve("", (byte) 100, 67); encryptedStrings[4] = StringDecoderC4.expand("", (byte) 100, 69); encryptedStrings[5] = StringDecoderA5.decode("", (byte) 100, 65); encryptedStrings[6] = StringDecoderA3.decode("", (byte) 100, 65); encryptedStrings[7] = DebugMessages.decode("", (byte) 100, 65); encryptedStrings[8] = StringDecoderB5.unmask("", (byte) 100, 66); continue;
                    case 1: encryptedStrings[0] = StringDecoderC4.decode("", (byte) 100, 65); encryptedStrings[1] = StringDecoderB3.unmask("", (byte) 100, 66); encryptedStrings[2] = StringDecoderN.decode("", (byte) 100, 65); encryptedStrings[3] = DescriptorDecoder.decode("", (byte) 100, 65); encryptedStrings[4] = StringDecoderE2.restore("", (byte) 100, 70); encryptedStrings[5] = StringDecoderH.unmask("", (byte) 100, 66); encryptedStrings[6] = StringDecoderE2.unmask("", (byte) 100, 66); encryptedStrings[7] = StringDecoderC.unpack("", (byte) 100, 68); encryptedStrings[8] = StringDecoderB3.resolve("", (byte) 100, 67); continue;
                    case 2: encryptedStrings[0] = StringDecoder2.unpack("", (byte) 100, 68); continue;
                    case 4: encryptedStrings[0] = StringDecoderB4.resolve("", (byte) 100, 67); continue;
                    default: break;
                }
            }
        } catch (Throwable undeclared) {
            // Rethrows any failure unchanged; an exception escaping a static initialiser surfaces
            // as ExceptionInInitializerError.
            throw rethrow(undeclared);
        }
    }

    @Override
    public StringCodec2 getSession() {
        // Returns a new codec instance on every call.
        return new TextComponentCodec();
    }

    @SuppressWarnings("unchecked")
    private static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static java.lang.String decryptSite0(int index, long key) {
        // Site 0 uses cell 0, the bootstrap handle uses cell 1, and sites 1 to 8 use cells 2 to 9,
        // for ten cells in total.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Passes the bootstrap handle the lookup, an empty name and the (int, long)String
                // type, and site checks the resulting call site before it is stored.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                // Stores the link failure so that every later call rethrows the same error instead
                // of retrying.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires exact static types, so the String cast and the int and long
            // arguments must match decryptType or the call throws WrongMethodTypeException.
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (java.lang.Throwable thrown) {
            // Rethrows whatever the target threw, including method a's checked exceptions, without
            // wrapping.
            throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Cached in cell 1 and shared by all nine sites, so the lookup runs once unless threads
        // race, and keep then retains the first stored result.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                // The method type must match bootstrap's (Lookup, String, MethodType)Object
                // signature for findStatic to succeed.
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AntibotVelocity.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted into matching LinkageError types so they can
                // be cached and rethrown by get.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (java.lang.LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] parameters = new java.lang.Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        // Matches the shape of the bootstrap method declared above.
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

    private static java.lang.invoke.MethodType decryptType() {
        java.lang.Class<?>[] parameters = new java.lang.Class<?>[] {int.class, long.class};
        // Matches method a's (int, long) parameters and String result, and is also the type site
        // compares against.
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameters);
    }

    private static java.lang.String decryptSite1(int index, long key) {
        // Site 1 uses cell 2, and its first call links and caches the site.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (java.lang.Throwable thrown) {
            throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
        }
    }

    private static java.lang.String decryptSite2(int index, long key) {
        // Site 2 uses cell 3.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (java.lang.Throwable thrown) {
            throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
        }
    }

    private static java.lang.String decryptSite3(int index, long key) {
        // Site 3 uses cell 4.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (java.lang.Throwable thrown) {
            throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
        }
    }

    private static java.lang.String decryptSite4(int index, long key) {
        // Site 4 uses cell 5.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (java.lang.Throwable thrown) {
            throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
        }
    }

    private static java.lang.String decryptSite5(int index, long key) {
        // Site 5 uses cell 6.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (java.lang.Throwable thrown) {
            throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
        }
    }

    private static java.lang.String decryptSite6(int index, long key) {
        // Site 6 uses cell 7.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (java.lang.Throwable thrown) {
            throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
        }
    }

    private static java.lang.String decryptSite7(int index, long key) {
        // Site 7 uses cell 8 and supplies the class name that isActive checks.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (java.lang.Throwable thrown) {
            throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
        }
    }

    private static java.lang.String decryptSite8(int index, long key) {
        // Site 8 uses cell 9 and supplies the message that isActive logs.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (java.lang.LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (java.lang.Throwable thrown) {
            throw CallSiteLinkage.<java.lang.RuntimeException>pass(thrown);
        }
    }

    // Lazily links and caches the call sites and the bootstrap handle, remembering link failures
    private static final class CallSiteLinkage {
        /**
         * Holds one slot per cached link, either a value or a LinkageError; an empty slot means
         * not yet linked.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage>(10);
        final java.lang.Object value;
        final java.lang.LinkageError error;
        CallSiteLinkage(java.lang.Object value, java.lang.LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet succeeds only on an empty slot, so the first stored result wins. Reading
         * the slot back gives every racing thread that same result.
         */
        static CallSiteLinkage keep(int i, java.lang.Object value, java.lang.LinkageError error) { cells.compareAndSet(i, null, new CallSiteLinkage(value, error)); return cells.get(i); }
        /**
         * A cached failure is thrown on every access, so a site that failed to link stays failed
         * for the life of the class.
         */
        java.lang.Object get() { if (error != null) { throw error; } return value; }
        /**
         * Invokes the bootstrap with the lookup, name and type, then requires a CallSite whose
         * target type equals args[2]. Errors pass through unchanged, and other throwables become
         * BootstrapMethodError.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) { try { java.lang.Object site = bootstrap.invokeWithArguments(args); if (!(site instanceof java.lang.invoke.CallSite)) { throw new java.lang.ClassCastException(); } if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) { throw new java.lang.invoke.WrongMethodTypeException(); } return site; } catch (java.lang.Error e) { throw e; } catch (java.lang.Throwable t) { throw new java.lang.BootstrapMethodError(t); } }
        /**
         * Requires a bootstrap whose first parameter is Lookup and that takes at least two
         * parameters. It invokes the bootstrap and passes the result through an identity handle
         * for the class in args[2], which casts it to that class.
         */
        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) { throw new java.lang.BootstrapMethodError(); } return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args)); } catch (java.lang.Error e) { throw e; } catch (java.lang.Throwable t) { throw new java.lang.BootstrapMethodError(t); } }
        /**
         * Reuses a LinkageError cause if one is present. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error counterparts, with
         * IncompatibleClassChangeError as the default.
         */
        static java.lang.LinkageError failure(ReflectiveOperationException exception) { if (exception.getCause() instanceof java.lang.LinkageError) { return (java.lang.LinkageError) exception.getCause(); } java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(exception.getMessage()); if (exception instanceof java.lang.IllegalAccessException) { error = new java.lang.IllegalAccessError(exception.getMessage()); } if (exception instanceof java.lang.NoSuchMethodException) { error = new java.lang.NoSuchMethodError(exception.getMessage()); } if (exception instanceof java.lang.NoSuchFieldException) { error = new java.lang.NoSuchFieldError(exception.getMessage()); } error.initCause(exception.getCause() == null ? exception : exception.getCause()); return error; }
        /**
         * Same unchecked-cast rethrow as rethrow, letting the original throwable escape the
         * linkage helpers unchanged.
         */
        @java.lang.SuppressWarnings("unchecked") static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable throwable) throws T { throw (T) throwable; }
    }
}
