/*
 * Turns Netty buffers into encrypted or decrypted copies through one javax.crypto Cipher per
 * instance, fixed to a direction at construction. The constructor gets its key algorithm and
 * transformation names from `algorithmSite` and `transformSite`. Each links once, through the
 * bootstrap `c`, to `a`, which decrypts an entry of `encryptedTable` with a fixed DESKeySpec key
 * and caches the text. The static block fills that table through `initTables` before any
 * constructor can run. `encrypt` and `decrypt` each copy the readable bytes to a scratch array and
 * run one complete `doFinal`, so every call is a standalone cipher operation.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BufferCipherCodec implements BufferTransform {

    private final Cipher cipher;

    public BufferCipherCodec(boolean encrypt, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // `encryptMode` is 1 and `decryptMode` reverses to 2, the values of Cipher.ENCRYPT_MODE
        // and Cipher.DECRYPT_MODE.
        int mode = encrypt ? encryptMode : decryptMode;
        // 0 & -1 is 0, so the key algorithm name is table entry 0, decrypted with `cipherSeed` as
        // the key input.
        SecretKeySpec dynkey = new SecretKeySpec(key, algorithmSite(algorithmIndex & algorithmSalt, cipherSeed));
        // 1 & -1 is 1, so the transformation is table entry 1; `cipherSalt` equals `cipherSeed`,
        // so both lookups use the same key input.
        cipher = Cipher.getInstance(transformSite(signBit & allBits, cipherSalt));
        // The IV length must fit the transformation's block size, or init throws
        // InvalidAlgorithmParameterException.
        cipher.init(mode, dynkey, new IvParameterSpec(iv));
    }

    @Override
    public ByteBuf encrypt(ByteBufAllocator allocator, ByteBuf input) {
        try {
            int readableBytes = input.readableBytes();
            byte[] dataBuffer = ByteBufWrapper.copyToScratch(input);
            // getOutputSize is an upper bound, so the heap buffer is big enough for any result,
            // and a heap buffer has the backing array that doFinal writes into.
            ByteBuf result = allocator.heapBuffer(cipher.getOutputSize(readableBytes));
            int finished = cipher.doFinal(dataBuffer, baseOffset, readableBytes, result.array(), result.arrayOffset());
            // The writer index is set to the actual byte count, so padding slack past `finished`
            // is not readable.
            result.writerIndex(finished);
            return result;
        } catch (Throwable t) {
            // `rethrow` always throws, so the `return null` after it only satisfies the compiler.
            rethrow(t);
            return null;
        }
    }

    @Override
    public void decrypt(ByteBuf input, ByteBuf output) {
        try {
            int readableBytes = input.readableBytes();
            byte[] dataBuffer = ByteBufWrapper.copyToScratch(input);
            // The shared output array is reused between calls and replaced only when it is too
            // small. For example, a 10-byte array against an output size of 16 is swapped for a
            // 16-byte one, which is stored back for later calls.
            byte[] outdata = (byte[]) ByteBufWrapper.sharedBuffers.get();
            int outputSize = cipher.getOutputSize(readableBytes);
            if (outdata.length < outputSize)
                ByteBufWrapper.sharedBuffers.set(outdata = new byte[outputSize]);
            int finished = cipher.doFinal(dataBuffer, inputOffset, readableBytes, outdata);
            // Only `finished` bytes are written, so leftover bytes from an earlier, longer result
            // in the reused array never reach `output`.
            output.writeBytes(outdata, outputOffset, finished);
        } catch (Throwable t) {
            rethrow(t);
        }
    }
    private static void initTables() {
        try {
            // `stringKey` is assigned here, before it is read, and is XORed with the same mask
            // that `a` applies, so both derive their key bits the same way.
            stringKey = -3144544631461260931L;
            long keyBits = stringKey ^ 0x42_84_ce_ec_ff_42_1a_01L;
            Cipher tableCipher = Cipher.getInstance(new String(new byte[]{(byte)(63 + 5),(byte)(41 + 28),(byte)(41 + 42),(byte)(34 + 13),(byte)(35 + 32),(byte)(16 + 50),(byte)(39 + 28),(byte)(25 + 22),(byte)(19 + 61),(byte)(71 + 4),(byte)(56 + 11),(byte)(52 + 31),(byte)(11 + 42),(byte)(67 + 13),(byte)(15 + 82),(byte)100,(byte)(21 + 79),(byte)(21 + 84),(byte)(94 + 16),(byte)(29 + 74)},StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68,(byte)69,(byte)(83 + 0)},StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            // The key bytes are big-endian: byte 0 is the top 8 bits, and byte i is the i-th byte
            // from the top, got by shifting it to the top and then down to the low 8 bits.
            for(int byteIndex = 1; byteIndex < 8; ++byteIndex) keyBytes[byteIndex] = (byte) ((keyBits << (8 * byteIndex)) >>> 56);
            // The IV is eight zero bytes.
            tableCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            int index = 0;
            // With `count` 1 the loop runs once, with index 0, so only case 0 fills the two table
            // entries that `tableSize` allocates.
            while (index < count){
              switch(index ^ 0){
                  case 0:
                      encryptedTable[0] = StringCodec.decode("\u049b\u047d\u0454\u047f\u047c\u04a4\u047d\u047c\u047f\u0497\u048a\u046f", (byte) 38, 68);
                      encryptedTable[1] = TextCodec.decipher("\u0538\u0546\u0550\u054f\u053e\u052c\u0559\u051c\u0531\u0565\u053a\u0544\u0554\u0523\u0553\u0569\u0528\u055e\u0539\u0567\u055c\u053c\u0551\u054b\u055c\u052b\u0542\u0560\u056e\u0549\u0565\u0549", (byte) 38, 69);
                      break;
                  case 1:
                      encryptedTable[0] = CharCodec.unmask("\u0132\u0118\u0141\u011f\u0145\u00fb\u0112\u012b\u0142\u012c\u011a\u0113", (byte) 38, 65);
                      encryptedTable[1] = SymbolCodec.decode("\u047d\u048b\u0495\u0494\u0483\u0471\u049e\u0461\u0476\u04aa\u047f\u0489\u0499\u0468\u0498\u04ae\u046d\u04a3\u047e\u04ac\u04a1\u0482\u0482\u0490\u04a7\u04a2\u0489\u0474\u0485\u0479\u048d\u04b5", (byte) 38, 68);
                      break;
                  case 2:
                      encryptedTable[0] = SymbolCodec.decipher("\u053a\u0519\u052c\u052d\u054c\u0528\u055f\u055c\u052c\u055b\u0522\u0566\u053b\u0531\u0524\u0526\u0535\u0566\u0558\u054d\u0525\u0538\u0535\u0536", (byte) 38, 69);
                      break;
                  case 4:
                      encryptedTable[0] = GlyphCodec.decode("\u0498\u047a\u049b\u046c\u0493\u046e\u0470\u04a2\u0481\u049e\u046a\u049d\u0480\u0483\u04a8\u0477\u0499\u046c\u046c\u046c\u0492\u04a3\u047a\u047b", (byte) 38, 68);
                      break;
                  default:
                      break;
                  }
              ++index;
          }
        } catch (Throwable o) {
          rethrow(o);
        }
      } private static final int decryptMode = Integer.reverse(1073741824);
    /**
     * Holds Base64 ciphertext, indexed 0 and 1; `a` decrypts an entry only on its first request.
     */
    private static final String[] encryptedTable;
    private static final int algorithmIndex = 0;
    private static final int algorithmSalt = -1;
    /**
     * Reversed at class init; the same expression as `cipherSalt`.
     */
    private static final long cipherSeed = Long.reverse(-9184028562138973653L);
    private static final int signBit = 1;
    /**
     * The reverse of -1 is still -1, so `signBit & allBits` is 1.
     */
    private static final int allBits = Integer.reverse(-1);
    private static final long cipherSalt = Long.reverse(-9184028562138973653L);
    private static final int encryptMode = 1;
    /**
     * The three offsets are zero, so input and output arrays are read and written from their
     * start.
     */
    private static final int outputOffset = Integer.reverse(0x0);
    private static final int inputOffset = Integer.reverse(0);
    private static final int baseOffset = 0;
    /**
     * Reverses to 2; after `& 0xff`, `decryptedCache` has 2 slots, one per table entry.
     */
    private static final int cacheSize = Integer.reverse(1_073_741_824);
    private static final int tableSize = 2;
    private static long stringKey;
    private static final String[] decryptedCache = new String[((cacheSize) ^ 0) & 0xff];
    /**
     * Because of generic erasure the cast is unchecked at runtime, so checked exceptions such as
     * BadPaddingException propagate without being declared or wrapped.
     */
    @SuppressWarnings({"unchecked", "Removal"}) private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
    static {
        // The static block comes after the field initializers, so `decryptedCache` exists before
        // `initTables` or any constructor triggers `a`.
        encryptedTable = new String[(tableSize)];
        initTables();
    }
    // Looked up by name from the bootstrap method c
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException
      {
      // Undoes the key mixing: the 0x7c and the mask are XORed away from the caller's key before
      // it is expanded into DES key bytes.
      long k = key ^ 0x7cL ^ 0x42_84_ce_ec_ff_42_1a_01L;
      // The cache is filled once per index; later calls with any key return the stored text
      // without decrypting again.
      if (decryptedCache[index] == null){
        Cipher cipherX;
        SecretKeyFactory skfx;
        try { cipherX = Cipher.getInstance(new String(new byte[]{(byte)(61 + 7), 69, (byte)(40 + 43), (byte)(33 + 14), 67, (byte)(34 + 32), (byte)(19 + 48), (byte)(2 + 45), (byte)(17 + 63), (byte)(60 + 15), (byte)(12 + 55), (byte)(48 + 35), (byte)(33 + 20), (byte)(15 + 65), (byte)(63 + 34), (byte)(10 + 90), (byte)(96 + 4), (byte)(51 + 54), (byte)(85 + 25), (byte)(50 + 53)},StandardCharsets.UTF_8));
        skfx = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(29 + 39), 69, 83},StandardCharsets.UTF_8)); }
        catch(Exception a){throw new RuntimeException(StringCodec.unscramble("\u0148\u0155\u0154\u0117\u0157\u0153\u014e\u0157\u0162\u0151\u011e\u0151\u015f\u0166\u015c\u0156\u0164\u016a\u0126\u04c0\u04ba\u04b6\u04ba\u04c2\u04c2\u04bb\u04c0\u04c0\u0494\u04c2\u04c6\u04cd", (byte) 51, 66));}
        byte[] bn = new byte[8];
        bn[0] = (byte) (k >>> 56);
        for(int byteIndex0 = 1; byteIndex0 < 8; byteIndex0++) bn[byteIndex0] = (byte) ((k << (byteIndex0 * 8)) >>> 56);
        // The entry is Base64-decoded, decrypted with a zero IV, and read as UTF-8 before it is
        // cached.
        cipherX.init(Cipher.DECRYPT_MODE, skfx.generateSecret(new DESKeySpec(bn)), new IvParameterSpec(new byte[8])); decryptedCache[index] = new String(cipherX.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8); }
        return decryptedCache[index];}
    /**
     * Holds a linked value or the LinkageError from linking it, in one of three slots. `keep` uses
     * compareAndSet, so when threads race the first stored result wins and every caller sees the
     * same cell. `get` rethrows a stored error, so a failed link fails the same way on every call.
     * `site` accepts only a CallSite whose target type equals the requested type, and wraps
     * non-Error failures in BootstrapMethodError. `failure` maps reflective exceptions to the
     * matching LinkageError subclass.
     */
    private static final class CallSiteCell { static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3); final Object v; final LinkageError e; CallSiteCell(Object o, LinkageError lE) { v = o; e = lE; } static CallSiteCell keep(int i, Object o, LinkageError lE) { cells.compareAndSet(i, null, new CallSiteCell(o, lE)); return cells.get(i); } Object get() { if (e != null) throw e; return v; } static Object constant(MethodHandle bs, Object... parameterTypes) { try { if (bs.type().parameterCount() < 2 || bs.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) parameterTypes[2]).invoke(bs.invokeWithArguments(parameterTypes)); } catch (Error w) { throw w; } catch (Throwable t) { throw new BootstrapMethodError(t); } } static Object site(MethodHandle bs, Object... parameterTypes) { try { Object res = bs.invokeWithArguments(parameterTypes); if (!(res instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) res).getTarget().type().equals(parameterTypes[2])) throw new WrongMethodTypeException(); return res; } catch (Error w) { throw w; } catch (Throwable t) { throw new BootstrapMethodError(t); } } static LinkageError failure(ReflectiveOperationException r) { Throwable c = r.getCause(); if (c instanceof LinkageError) { return (LinkageError) c; } LinkageError linkageError = new IncompatibleClassChangeError(r.getMessage()); if (r instanceof IllegalAccessException) linkageError = new IllegalAccessError(r.getMessage()); if (r instanceof NoSuchMethodException) linkageError = new NoSuchMethodError(r.getMessage()); if (r instanceof NoSuchFieldException) linkageError = new NoSuchFieldError(r.getMessage()); linkageError.initCause(c == null ? r : c); return linkageError; } static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; } }
    // Bootstrap for the string call sites; looked up by name from bootstrapHandle
    private static Object c(MethodHandles.Lookup l, String n, MethodType t) { try { return new MutableCallSite(l.findStatic(BufferCipherCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorCodec.decipher("\u0552\u0574\u0576\u0556\u057a\u0599\u0591\u05a7\u0593\u0562\u05a0\u0596\u05a4\u059e\u0567\u058c\u05ae\u05ad\u05a5\u05ab\u05a5\u057a", (byte) 110, 69), BufferCipherCodec.class.getClassLoader())).asType(t)); } catch (Exception e) { throw new RuntimeException(ErrorTextCodec.decode("\u0562\u056f\u056e\u0531\u0571\u056d\u0568\u0571\u057c\u056b\u0538\u056b\u0579\u0580\u0576\u0570\u057e\u0584\u0540\u08da\u08d4\u08d0\u08d4\u08dc\u08dc\u08d5\u08da\u08da\u08ae\u08dc\u08e0\u08e7\u0559", (byte) 110, 68) + n + SeparatorCodec.unmask("\u0195", (byte) 110, 65) + t.toString(), e); } }
    /**
     * Slot 0 caches the call site for the key algorithm name. invokeExact needs the exact (int,
     * long)String type, which `decryptType` supplies and the argument types match.
     */
    private static String algorithmSite(int index, long key) { CallSiteCell v19 = CallSiteCell.cells.get(0); if (v19 == null) { try { v19 = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null); } catch (LinkageError u) { v19 = CallSiteCell.keep(0, null, u); } } try { return (String) ((CallSite) v19.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteCell.pass(thrown); } }
    /**
     * Slot 1 caches the handle to `c`. A ReflectiveOperationException is converted by `failure`
     * and stored, so later calls rethrow the same error.
     */
    private static MethodHandle bootstrapHandle() { CallSiteCell cell = CallSiteCell.cells.get(1); if (cell == null) { try { cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(BufferCipherCodec.class, "c", bootstrapType()), null); } catch (ReflectiveOperationException errorFactory) { cell = CallSiteCell.keep(1, null, CallSiteCell.failure(errorFactory)); } catch (LinkageError error) { cell = CallSiteCell.keep(1, null, error); } } return (MethodHandle) cell.get(); }
    private static MethodType bootstrapType() { Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class}; return MethodType.methodType(Object.class, parameters); }
    /**
     * Matches the signature of `a`, which `c` adapts its found handle to.
     */
    private static MethodType decryptType() { Class<?>[] parameters = {int.class, long.class}; return MethodType.methodType(String.class, parameters); }
    /**
     * Slot 2 caches a separate call site, linked the same way as slot 0, which also resolves to
     * `a`; it is used for the transformation name.
     */
    private static String transformSite(int index, long key) { CallSiteCell v20 = CallSiteCell.cells.get(2); if (v20 == null) { try { v20 = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null); } catch (LinkageError V) { v20 = CallSiteCell.keep(2, null, V); } } try { return (String) ((CallSite) v20.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteCell.pass(thrown); } }
}
