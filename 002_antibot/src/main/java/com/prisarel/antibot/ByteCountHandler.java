/*
 * Counts the bytes passing through a Netty pipeline in both directions and reports them to a
 * CounterReport. Inbound reads go to addPendingCount and outbound writes go to addPendingTotal,
 * and each message is then passed on unchanged. countBytes gives the size of each message. The
 * static part decrypts a table of strings when the class loads. The initializer fills the arrays,
 * initStrings stores the encrypted entries, and linkSite resolves decodedName through a call site
 * that c bootstraps onto a(int, long). CallSiteLinkage keeps the first linkage result in each
 * slot, and that includes failures.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.FileRegion;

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

/**
 * Sharing is possible because the only instance state is the final listener. One instance may
 * serve many channels on different event loop threads, so the CounterReport has to accept
 * concurrent calls.
 */
@ChannelHandler.Sharable
public class ByteCountHandler extends ChannelDuplexHandler {

    /**
     * Set once in the static block and passed to a as its key argument for every lookup.
     */
    private static final long key;

    /**
     * Holds the Base64 ciphertext for each index. Decrypting with a needs the entry to be
     * non-null.
     */
    private static String[] encodedStrings;
    /**
     * Holds the plaintext for each index and stays null until a decrypts that entry, so it doubles
     * as the "already done" flag.
     */
    private static String[] decodedStrings;
    private static long encryptedKey;

    /**
     * These four values are fixed when the class loads and are used only to size the two arrays
     * and to pick the index that is linked.
     */
    private static int mask = -1 >>> 186 | -1 << ~186 + 1;
    private static int cacheSize =(524288 >>> 147 | 524288 << -147) & ~0;
    private static int encodedSize = Integer.reverse(Integer.MIN_VALUE);
    private static int siteIndex= (0 >>> 32 | 0 << -32) & ~0;

    static {
        // The order matters here. The arrays must exist before initStrings writes into
        // encodedStrings, and the entry must be filled before linkSite reaches a, or a would
        // dereference a null array or decode a null input.
        key = Long.reverse(-5273542899511698265l);

        decodedStrings = new String[cacheSize];
        encodedStrings = new String[encodedSize];
        initStrings();

        // The masked index is the argument that a receives, so it must fall within both arrays.
        decodedName = linkSite(siteIndex & mask, key);
    }

    /**
     * Assigned exactly once, in the static block above, and readable by other classes only after
     * class initialization has finished.
     */
    public static final String decodedName;

    // Bootstrap for the string call site; looked up by name and links the site to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            ClassLoader loader = ByteCountHandler.class.getClassLoader();
            // The descriptor is resolved with this class's own loader, so its parameter types come
            // from the same loader. asType then adapts the handle to the exact type the caller
            // asked for, which site later checks.
            return new MutableCallSite(lookup.findStatic(ByteCountHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorStringDecoder.decode("\u044c\u046e\u0470\u0450\u0474\u0493\u048b\u04a1\u048d\u045c\u049a\u0490\u049e\u0498\u0461\u0486\u04a8\u04a7\u049f\u04a5\u049f\u0474", (byte) 37, 67), loader)).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(ConfigTextDecoder.decode("\u0487\u0494\u0493\u0456\u0496\u0492\u048d\u0496\u04a1\u0490\u045d\u0490\u049e\u04a5\u049b\u0495\u04a3\u04a9\u0465\u07d2\u07ec\u07f6\u07ee\u07fb\u07d7\u07f3\u0806\u07f6\u07fe\u07f2\u0803\u07eb\u047e", (byte) 37, 68) + name + StringDecoderH.decode("\u045e", (byte) 37, 68) + type.toString(), ex);
        }
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        // The size is read before forwarding, while the message is still in this handler's hands.
        // After super.write the next handler or the transport may consume or release it.
        listener.addPendingTotal(countBytes(msg));
        super.write(ctx, msg, promise);
    }

    // Decrypts the string at the given index once and caches it; looked up by name from c
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The 64-bit key material comes from the argument XOR two constants, and the same final
        // mask is used in initStrings.
        long k = key ^ 0x58 ^ 0x6a6628d8c3a5e3b3l;
        // Because of this check, each index is decrypted at most once per stored result, and later
        // calls return the cached string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (64 + 4), 69, (byte) (6 + 77), (byte) (46 + 1), (byte) (55 + 12), 66, (byte) (48 + 19), (byte) (15 + 32), (byte) (35 + 45), (byte) (40 + 35), (byte) (61 + 6), (byte) (33 + 50), (byte) (26 + 27), (byte) (8 + 72), (byte) (25 + 72), (byte) (26 + 74), (byte) (12 + 88), (byte) (13 + 92), (byte) (38 + 72), (byte) (19 + 84)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (50 + 19), 83}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A missing algorithm is turned into an unchecked exception, so only the
                // decryption exceptions remain declared.
                throw new RuntimeException(StringDecoderC.decode("\u0469\u0476\u0475\u0438\u0478\u0474\u046f\u0478\u0483\u0472\u043f\u0472\u0480\u0487\u047d\u0477\u0485\u048b\u0447\u07b4\u07ce\u07d8\u07d0\u07dd\u07b9\u07d5\u07e8\u07d8\u07e0\u07d4\u07e5\u07cd", (byte) 27, 68));
            }
            // The key is split big-endian. Byte j takes bits 63-8j down to 56-8j, so k =
            // 0x0102030405060708 gives {1,2,3,4,5,6,7,8}. For j = 1, k<<8 is 0x0203040506070800,
            // and >>>56 leaves 0x02.
            byte[] keyBytes = new byte[8];
            keyBytes[0] =(byte) (k >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (k << (j * 8) >>> 56);
            }
            // A zero IV is used for every entry, so each entry decrypts independently of the
            // others.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, then decrypted, then read as UTF-8 before being cached.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Fills the table of encrypted strings
    private static void initStrings() {
        try {
            encryptedKey = -1929146502123812043l;
            // The key is derived the same way as in a, starting from the stored encryptedKey.
            long k = encryptedKey ^ 0x6a6628d8c3a5e3b3l;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (53 + 15), (byte) (8 + 61), (byte) (80 + 3), (byte) (23 + 24), (byte) (6 + 61), (byte) (52 + 14), 67, (byte) (43 + 4), (byte) (9 + 71), (byte) (38 + 37), (byte) (8 + 59), (byte) (31 + 52), (byte) (7 + 46), 80, (byte) (53 + 44), (byte) (64 + 36), (byte) (79 + 21), (byte) (64 + 41), (byte) (68 + 42), (byte) (31 + 72)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (17 + 52), 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (k << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // Each value of j selects which case writes its ciphertext into the table. With count
            // 1, only case 0 runs.
            for (int j = 0; j < count; j++) {
                switch (j) {
                    case 0: {
                        encodedStrings[0] = CipherStringDecoder.decode("\u00d9\u00f2\u00b9\u00fe\u00bf\u00de\u00e7\u00f2\u00c5\u00f4\u00c5\u00f7\u00e7\u0107\u0101\u00f7\u00fe\u00e1\u00e8\u0106\u0114\u00ed\u00da\u00db", (byte) 4, 65);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = LogTextDecoder.decode("\u0512\u052b\u04f2\u0537\u04f8\u0517\u0520\u052b\u04fe\u052d\u0500\u053f\u0524\u0543\u0545\u0511\u054a\u051d\u0517\u053e\u0538\u050d\u051b\u0520\u051f\u053f\u0541\u052d\u0513\u0521\u0549\u0529", (byte) 4, 70);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoderB.decode("\u00d9\u00b9\u00ef\u00da\u0105\u00e3\u00e7\u00fc\u00c3\u00c9\u00d5\u00d9\u00df\u00c7\u00d9\u00fe\u00fb\u0105\u00cd\u0107\u00dd\u00dd\u00da\u00db", (byte) 4, 66);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoderA3.decode("\u00ce\u00d8\u00ca\u0103\u0102\u00f9\u00e1\u00db\u00e7\u00df\u00d4\u00de\u00cb\u00fb\u00da\u00ed\u00f0\u0103\u0105\u00e1\u010b\u0113\u00da\u00db", (byte) 4, 65);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure here, checked or not, escapes the static initializer and aborts class
            // initialization. The JVM wraps non-Error throwables in ExceptionInInitializerError.
            throw rethrow$(throwable);
        }
    }

    /**
     * Message types are checked in order. A ByteBuf reports its readable bytes, a holder reports
     * the readable bytes of its content, and a FileRegion reports its full count. For example, a
     * 100-byte buffer whose reader index is at 40 counts as 60.
     */
    private long countBytes(Object msg) {
        if (msg instanceof ByteBuf) {
            return ((ByteBuf) msg).readableBytes();
        } else if (msg instanceof ByteBufHolder) {
            return ((ByteBufHolder) msg).content().readableBytes();
        } else if (msg instanceof FileRegion) {
            return ((FileRegion) msg).count();
        }
        // Messages of any other type count as zero but are still forwarded.
        return 0L;
    }

    private final CounterReport listener;

    public ByteCountHandler(CounterReport countListener) {
        listener = countListener;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The size is counted before forwarding because handlers further along may release the
        // buffer.
        listener.addPendingCount(countBytes(msg));
        super.channelRead(ctx, msg);
    }

      /**
       * Generic erasure lets any Throwable be thrown from a method without declaring it.
       */
      private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T { throw (T) thrown; }

     /**
      * Uses slot 0. The first call bootstraps the site. A LinkageError is stored, so later calls
      * rethrow it instead of retrying. invokeExact needs the (int, long) String signature that
      * siteType describes.
      */
     private static String linkSite(int s, long d) { CallSiteLinkage r = CallSiteLinkage.cells.get(0);  if(r == null) { try { r = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null); } catch(LinkageError e) { r = CallSiteLinkage.keep(0, null, e); } } try { return (String) ((CallSite) r.get()).getTarget().invokeExact(s, d); } catch(Throwable t) { throw CallSiteLinkage.pass(t); } }

/**
 * Uses slot 1 to cache the handle for c. Reflective failures are converted by failure into the
 * matching LinkageError before they are stored.
 */
private static MethodHandle bootstrapHandle() { CallSiteLinkage r = CallSiteLinkage.cells.get(1);  if(r == null) { try { r = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ByteCountHandler.class, "c", bootstrapType()), null); } catch(ReflectiveOperationException e) { r = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e)); } catch(LinkageError e) { r = CallSiteLinkage.keep(1, null, e); } } return (MethodHandle) r.get(); }

/**
 * The signature matches c: (Lookup, String, MethodType) returning Object.
 */
private static MethodType bootstrapType() { Class<?>[] a = new Class<?>[3]; a[0] = MethodHandles.Lookup.class; a[1] = String.class; a[2] = MethodType.class; return MethodType.methodType(Object.class, a); }

/**
 * The type requested for the site must equal the target type, or site throws
 * WrongMethodTypeException.
 */
private static MethodType siteType() { Class<?>[] p = new Class<?>[2]; p[0] = int.class; p[1] = long.class; return MethodType.methodType(String.class, p); }

/**
 * keep uses compareAndSet, so when threads race, the first stored result wins and every caller
 * gets that one. get throws a stored error each time. site requires a CallSite whose target type
 * equals a[2], and it wraps anything other than an Error in BootstrapMethodError.
 */
private static final class CallSiteLinkage { static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(2); final Object value; final LinkageError error; CallSiteLinkage(Object v, LinkageError e) { value = v; error = e; } static CallSiteLinkage keep(int i, Object v, LinkageError e) { cells.compareAndSet(i, null, new CallSiteLinkage(v, e)); return cells.get(i); } Object get() { if(error != null) throw error; return value; } static Object site(MethodHandle b, Object... a) { try { Object c = b.invokeWithArguments(a);  if(!(c instanceof CallSite)) throw new ClassCastException(); if(!((CallSite) c).getTarget().type().equals(a[2])) throw new WrongMethodTypeException();  return c; } catch(Error e) { throw e; } catch(Throwable t) { throw new BootstrapMethodError(t); } } static Object constant(MethodHandle b, Object... a) { try { if(b.type().parameterCount() < 2 || b.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();  return MethodHandles.identity((Class<?>) a[2]).invoke(b.invokeWithArguments(a));  } catch(Error e) { throw e; } catch(Throwable t) { throw new BootstrapMethodError(t); } } static LinkageError failure(ReflectiveOperationException e) { if(e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();  LinkageError w = new IncompatibleClassChangeError(e.getMessage());  if(e instanceof IllegalAccessException) w = new IllegalAccessError(e.getMessage());  if(e instanceof NoSuchMethodException) w = new NoSuchMethodError(e.getMessage());  if(e instanceof NoSuchFieldException) w = new NoSuchFieldError(e.getMessage());  w.initCause(e.getCause() == null ? e : e.getCause());  return w; } static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; } }

}
