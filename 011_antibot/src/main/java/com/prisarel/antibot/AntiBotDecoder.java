/*
 * Splits an inbound Netty byte stream into length-prefixed frames and closes the connection when a
 * prefix runs too long, gives a non-positive length, or the buffer exceeds a size ceiling. decode
 * delegates to decodeFrames, which either hands each complete frame downstream as a retained slice
 * or calls disconnectClient. disconnectClient records the kick on the ConnectionState, may report
 * the IP to ConnectionGuard, optionally logs, and closes the channel. Log and error texts come
 * from a static pool of Base64 DES ciphertexts that are decrypted on first use and cached. Each
 * dynamicString method reaches the decryptor through a method-handle call site that is linked once
 * and stored in CallSiteLinker's atomic array. The static initializer must finish first, since it
 * unpacks the constants, fills the pool and resolves ENCRYPTED_KEY_NAME.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Static fields form a string pool and link cache shared by every instance. Each instance keeps
 * its own collaborators and a mutable prefix-scan limit, since a ByteToMessageDecoder holds
 * per-channel state.
 */
public class AntiBotDecoder extends ByteToMessageDecoder {
  private static int shiftE;
  
  private static int shiftW;
  
  private static int maskM;
  
  private static long keyK;
  
  private static final int versionAy;
  
  /**
   * Receives the remote IP of a disconnected client when the verdict label is true.
   */
  private final ConnectionGuard handler;
  
  private static int maskL;
  
  private static long keyP;
  
  private static long keyAa;
  
  private static int sizeY;
  
  private static int maskO;
  
  private static long keyC;
  
  private static long keyN;
  
  private static int maskR;
  
  private static long sizeS;
  
  private static int keyAc;
  
  /**
   * Source of the remote IP and remote address used when disconnecting.
   */
  private final ConnectionGuardHandler connection;
  
  /**
   * Counts kicks and supplies the verdict that decides whether a disconnect is recorded and which
   * label is logged.
   */
  private final ConnectionState protocol;
  
  public static final String ENCRYPTED_KEY_NAME;
  
  private static int startIndex;
  
  private static int sizeX;
  
  /**
   * Maximum number of prefix bytes scanned, also passed as the bound to readVarInt. It is chosen
   * from AddressRules once per instance, after the static initializer has set limitV and shiftW,
   * and can later be changed by setLimit or resetLimit.
   */
  private int limit = (AddressRules.isEnabled() ? limitV : shiftW);
  
  private static int limitG;
  
  private static int flagD;
  
  private static int limitV;
  
  private static int maskJ;
  
  /**
   * Base64 ciphertexts filled by initEncryptedStrings; entry i is decrypted into
   * decryptedCache[i].
   */
  private static String[] encryptedStrings;
  
  private static long keyF;
  
  private static int maskT;
  
  private static int maskQ;
  
  private static int maskA3 = Integer.reverse(-1073741824);
  
  private static long keyU;
  
  private static int maskH;
  
  private static long keyAb;
  
  private static int sizeZ;
  
  private static int maskI;
  
  /**
   * Per-index plaintext cache; a null slot means that entry has not been decrypted yet.
   */
  private static String[] decryptedCache;
  
  /**
   * Readable-byte ceiling checked at the start of decodeFrames; the rotate-and-mask expression is
   * evaluated once at class load.
   */
  private static int maxBufferBytes = (16384000 >>> 78 | 16384000 << ~78 + 1) & ~0;
  
  // Constants are stored as rotated or bit-reversed values and unpacked here.
  static {
    startIndex = Integer.reverse(0);
    flagD = Integer.reverse(0);
    shiftE = -1 >>> 14 | -1 << -14;
    // keyF, keyK, keyN, keyP, sizeS and keyU are all unpacked from the same reversed long, so
    // those call sites pass the same code value.
    keyF = Long.reverse(-779696212897932634L);
    limitG = 3 >>> 224 | 3 << -224;
    maskH = 0 >>> 220 | 0 << ~220 + 1;
    maskI = 1073741824 >>> 222 | 1073741824 << -222;
    maskJ = (-1 >>> 231 | -1 << -231) & ~0;
    keyK = Long.reverse(-779696212897932634L);
    maskL = (8 >>> 66 | 8 << -66) & ~0;
    maskM = -1 >>> 139 | -1 << -139;
    keyN = Long.reverse(-779696212897932634L);
    maskO = 402653184 >>> 123 | 402653184 << -123;
    keyP = Long.reverse(-779696212897932634L);
    maskQ = (2048 >>> 233 | 2048 << ~233 + 1) & ~0;
    maskR = Integer.reverse(-1);
    sizeS = Long.reverse(-779696212897932634L);
    maskT = Integer.reverse(-1610612736);
    keyU = Long.reverse(-779696212897932634L);
    limitV = 1536 >>> 73 | 1536 << ~73 + 1;
    shiftW = (524288 >>> 146 | 524288 << -146) & ~0;
    sizeX = 234881024 >>> 153 | 234881024 << ~153 + 1;
    sizeY = Integer.reverse(-536870912);
    sizeZ = Integer.reverse(1610612736);
    keyAa = Long.reverse(-4959036667097752922L);
    keyAb = Long.reverse(5620492334958379008L);
    keyAc = Integer.reverse(398458880);
    // Both arrays must exist before initEncryptedStrings and the dynamicString0 call below, which
    // write to and read from them.
    decryptedCache = new String[sizeX];
    encryptedStrings = new String[sizeY];
    initEncryptedStrings();
    // Linking and decryption therefore run during class initialization, so a cipher or linkage
    // failure here fails loading of the whole class.
    ENCRYPTED_KEY_NAME = dynamicString0(sizeZ, keyAa ^ keyAb);
    versionAy = keyAc;
  }
  
  /**
   * Any Throwable from decodeFrames is logged with a pooled message and swallowed, so the pipeline
   * sees no exception from this handler and list may be left empty.
   */
  protected void decode(ChannelHandlerContext context, ByteBuf buf, List<Object> list) {
    try {
      decodeFrames(context, buf, list);
    } catch (Throwable e) {
      ConsoleLogger.error(dynamicString1(flagD & shiftE, keyF), e);
    } 
  }
  
  public AntiBotDecoder(ConnectionGuardHandler connection, ConnectionGuard handler, ConnectionState protocol) {
    this.connection = connection;
    this.handler = handler;
    this.protocol = protocol;
  }
  
  /**
   * Emits at most one frame per call; ByteToMessageDecoder calls decode again while bytes remain
   * and output was produced, so a buffer holding several frames is split over successive calls. On
   * incomplete data the reader index is restored and nothing is consumed, so the base class waits
   * for more bytes.
   */
  private void decodeFrames(ChannelHandlerContext context, ByteBuf buf, List<Object> list) {
    // Bytes arriving after the channel went inactive are dropped so the accumulated buffer does
    // not keep growing.
    if (!context.channel().isActive()) {
      buf.skipBytes(buf.readableBytes());
      return;
    } 
    // The size guard applies only while limit is below maskA3.
    if (limit < maskA3 && buf.readableBytes() > maxBufferBytes) {
      disconnectClient(context, buf);
      return;
    } 
    // The mark lets every incomplete-data exit rewind to the first prefix byte.
    buf.markReaderIndex();
    // Scan the length prefix: bytes with the high bit set continue it.
    int index = startIndex;
    // Example: for bytes 0x85 0x02, 0x85 reads as a negative byte so index becomes 1, then 0x02 is
    // non-negative, so the reader is reset and readVarInt is given the whole two-byte prefix from
    // the mark. If limit bytes in a row all have the high bit set, the loop ends and the client is
    // disconnected.
    while (index < limit) {
      if (!buf.isReadable()) {
        buf.resetReaderIndex();
        return;
      } 
      if (buf.readByte() < 0) {
        index++;
        continue;
      } 
      buf.resetReaderIndex();
      // A length of zero or less breaks out of the loop and leads to disconnectClient.
      int length = ByteBufWriter.readVarInt(buf, limit);
      if (length > 0) {
        // Body incomplete: rewind to the mark so the prefix is parsed again once more bytes
        // arrive.
        if (buf.readableBytes() < length) {
          buf.resetReaderIndex();
          return;
        } 
        // The slice shares the buffer's memory, and retain adds a reference so it stays valid
        // after the base class releases the consumed cumulation. The downstream handler owns that
        // extra reference and must release it; skipBytes then moves the reader past the body.
        ByteBuf slice = buf.slice(buf.readerIndex(), length).retain();
        buf.skipBytes(length);
        list.add(slice);
        return;
      } 
      break;
    } 
    disconnectClient(context, buf);
  }
  
  // Looked up by name from the bootstrap method; decrypts and caches a pooled string.
  private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    SecretKeyFactory keyFactory;
    Cipher cipher;
    byte[] keyBytes;
    long key = seed ^ 0x72L ^ 0x13619707541E48EBL;
    if (decryptedCache[index] == null) {
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        // Failure to obtain the cipher or key factory becomes an unchecked RuntimeException with a
        // pooled message.
        throw new RuntimeException(CipherFailureText.decode("", (byte)93, 69));
      } 
      // Key bytes are taken big-endian: byte i is key shifted left by 8*i and then right by 56, so
      // a key of 0x0102030405060708 yields 01, 02, through 08.
      keyBytes = new byte[8];
      keyBytes[0] = (byte)(int)(key >>> 56L);
      for (int byteIndex = 1; byteIndex < 8; byteIndex++)
        keyBytes[byteIndex] = (byte)(int)(key << byteIndex * 8 >>> 56L);
      // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    } 
    return decryptedCache[index];
  }
  
  /**
   * Order matters: the kick is counted and the IP possibly recorded before logging. The remaining
   * bytes are then dropped so no later decode pass parses them, and finally the channel is closed.
   */
  private void disconnectClient(ChannelHandlerContext context, ByteBuf buf) {
    this.protocol.recordKick();
    if (this.protocol.getVerdict().getLabel())
      this.handler.recordConnection(this.connection.remoteIp); 
    if (AddressRules.shouldLog((byte)maskH)) {
      // The verdict label picks one of two pooled words, which is placed after a prefix and
      // followed by a middle part, the remote address and a suffix.
      String label = this.protocol.getVerdict().getLabel() ? dynamicString2(maskI & maskJ, keyK) : dynamicString3(maskL & maskM, keyN);
      ConsoleLogger.info(String.valueOf((new StringBuilder())).concat(String.valueOf(dynamicString4(maskO, keyP))).concat(String.valueOf(label)).concat(String.valueOf(dynamicString5(maskQ & maskR, sizeS))).concat(String.valueOf(this.connection.remoteAddress)).concat(String.valueOf(dynamicString6(maskT, keyU))));
    } 
    buf.skipBytes(buf.readableBytes());
    context.channel().close();
  }
  
  /**
   * Restores the limit to limitG, which need not equal the AddressRules-based value chosen at
   * construction.
   */
  public void resetLimit() {
    this.limit = limitG;
  }
  
  /**
   * Builds a MutableCallSite whose target is a static method of this class, found by name and by a
   * descriptor resolved with this class's loader, then adapted with asType to the requested type.
   * Any failure is rethrown as a RuntimeException naming the call site and type.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup
          .findStatic(AntiBotDecoder.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), 
            MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte)104, 65), AntiBotDecoder.class
              .getClassLoader())).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(LinkFailurePrefix.decode("", (byte)104, 67) + name
          + LinkFailureSeparator.decode("", (byte)104, 67) + type.toString(), e);
    } 
  }
  
  /**
   * No range check: the value is used directly as the scan bound and the readVarInt bound, and it
   * also decides whether the buffer-size guard applies.
   */
  public void setLimit(int limit) {
    this.limit = limit;
  }
  
  /**
   * Sets keyC and prepares a decrypt-mode DES cipher in the same way as method a, then fills
   * encryptedStrings.
   */
  private static void initEncryptedStrings() {
    try {
      keyC = 7303151563419137245L;
      long key = keyC ^ 0x13619707541E48EBL;
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(int)(key >>> 56L);
      for (int i = 1, byteIndex = i; byteIndex < 8; keyBytes[i] = (byte)(int)(key << i * 8 >>> 56L), i = ++byteIndex);
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // length is 1, so the loop runs once with caseIndex 0, and case 0 fills entries 0 through 6.
      for (int i = 0, length = 1, caseIndex = i; caseIndex < length; i = ++caseIndex)
        switch (caseIndex) {
          case 0:
            encryptedStrings[0] = TextPoolSource.decode("", (byte)124, 65);
            encryptedStrings[1] = TextPoolStore.decodeAlternate("", (byte)124, 70);
            encryptedStrings[2] = TextPoolStore.decode("", (byte)124, 65);
            encryptedStrings[3] = TextPoolChunk.decode("", (byte)124, 67);
            encryptedStrings[4] = TextPoolChunk.decodeAlternate("", (byte)124, 68);
            encryptedStrings[5] = TextPoolBank.decode("", (byte)124, 67);
            encryptedStrings[6] = TextPoolArchive.decode("", (byte)124, 65);
            break;
          case 1:
            encryptedStrings[0] = TextPoolSegment.decode("", (byte)124, 69);
            encryptedStrings[1] = TextPoolEntry.decode("", (byte)124, 70);
            encryptedStrings[2] = TextPoolRecord.decode("", (byte)124, 66);
            encryptedStrings[3] = TextPoolVault.decode("", (byte)124, 65);
            encryptedStrings[4] = TextPoolShard.decode("", (byte)124, 69);
            encryptedStrings[5] = TextPoolArchive.decodeAlternate("", (byte)124, 69);
            encryptedStrings[6] = TextPoolBlock.decode("", (byte)124, 65);
            break;
          case 2:
            encryptedStrings[0] = TextPoolVault.decodeAlternate("", (byte)124, 68);
            break;
          case 4:
            encryptedStrings[0] = TextPoolPage.decode("", (byte)124, 65);
            break;
        }  
    } catch (Throwable undeclared) {
      // Because this runs from the static initializer, a non-Error failure thrown here surfaces as
      // ExceptionInInitializerError.
      throw rethrow(undeclared);
    } 
  }
  
  /**
   * The cast to T is erased, so the throwable leaves unchanged even if it is checked; the
   * RuntimeException return type only lets callers write throw rethrow(x).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
  /**
   * On first use this links a call site for cell 0 through bootstrapHandle with type
   * (int,long)String and stores it, or stores the LinkageError so every later call rethrows it.
   * invokeExact needs that exact shape, which the cast and the parameter types provide; any
   * throwable from the target leaves unchecked through pass.
   */
  private static String dynamicString0(int token, long code) {
    CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(0);
    if (linked == null)
      try {
        linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(0, null, error);
      }  
    try {
      return (String)(((CallSite)linked.get()).getTarget()).invokeExact(token, code);
    } catch (Throwable thrown) {
      throw CallSiteLinker.<RuntimeException>pass(thrown);
    } 
  }
  
  /**
   * Cell 1 caches the handle of a static (Lookup,String,MethodType)Object method of this class.
   * Reflective failures are turned into LinkageErrors by failure, and once stored, later calls
   * reuse the handle or rethrow the error.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(1);
    if (linked == null)
      try {
        linked = CallSiteLinker.keep(1, 
            MethodHandles.lookup()
            .findStatic(AntiBotDecoder.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(1, null, error);
      }  
    return (MethodHandle)linked.get();
  }
  
  private static MethodType bootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  private static MethodType decryptType() {
    Class<?>[] parameters = { int.class, long.class };
    return MethodType.methodType(String.class, parameters);
  }
  
  /**
   * Same scheme as dynamicString0 on cell 2; decode uses it for its error message.
   */
  private static String dynamicString1(int token, long code) {
    CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(2);
    if (linked == null)
      try {
        linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(2, null, error);
      }  
    try {
      return (String)(((CallSite)linked.get()).getTarget()).invokeExact(token, code);
    } catch (Throwable thrown) {
      throw CallSiteLinker.<RuntimeException>pass(thrown);
    } 
  }
  
  /**
   * Cell 3; supplies the log label used when the verdict label is true.
   */
  private static String dynamicString2(int token, long code) {
    CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(3);
    if (linked == null)
      try {
        linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(3, null, error);
      }  
    try {
      return (String)(((CallSite)linked.get()).getTarget()).invokeExact(token, code);
    } catch (Throwable thrown) {
      throw CallSiteLinker.<RuntimeException>pass(thrown);
    } 
  }
  
  /**
   * Cell 4; supplies the log label used when the verdict label is false.
   */
  private static String dynamicString3(int token, long code) {
    CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(4);
    if (linked == null)
      try {
        linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(4, null, error);
      }  
    try {
      return (String)(((CallSite)linked.get()).getTarget()).invokeExact(token, code);
    } catch (Throwable thrown) {
      throw CallSiteLinker.<RuntimeException>pass(thrown);
    } 
  }
  
  /**
   * Cell 5; supplies the start of the disconnect log line.
   */
  private static String dynamicString4(int token, long code) {
    CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(5);
    if (linked == null)
      try {
        linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(5, null, error);
      }  
    try {
      return (String)(((CallSite)linked.get()).getTarget()).invokeExact(token, code);
    } catch (Throwable thrown) {
      throw CallSiteLinker.<RuntimeException>pass(thrown);
    } 
  }
  
  /**
   * Cell 6; supplies the text placed between the label and the remote address.
   */
  private static String dynamicString5(int token, long code) {
    CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(6);
    if (linked == null)
      try {
        linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(6, null, error);
      }  
    try {
      return (String)(((CallSite)linked.get()).getTarget()).invokeExact(token, code);
    } catch (Throwable thrown) {
      throw CallSiteLinker.<RuntimeException>pass(thrown);
    } 
  }
  
  /**
   * Cell 7; supplies the end of the disconnect log line.
   */
  private static String dynamicString6(int token, long code) {
    CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(7);
    if (linked == null)
      try {
        linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(7, null, error);
      }  
    try {
      return (String)(((CallSite)linked.get()).getTarget()).invokeExact(token, code);
    } catch (Throwable thrown) {
      throw CallSiteLinker.<RuntimeException>pass(thrown);
    } 
  }
  
  // Lazily links each call site once and remembers either the result or the linkage error.
  private static final class CallSiteLinker {
    /**
     * Eight slots: 0 and 2 through 7 hold the call sites of dynamicString0 to dynamicString6, and
     * 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(8);
    
    final Object value;
    
    final LinkageError error;
    
    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * compareAndSet only writes into an empty slot, so when threads race the first stored entry
     * wins, and every caller gets that entry back rather than its own.
     */
    static CallSiteLinker keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
      return cells.get(cell);
    }
    
    /**
     * A stored error is thrown again on every access.
     */
    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    /**
     * arguments[2] is the requested MethodType, and the result must be a CallSite whose target has
     * exactly that type. Errors pass through unchanged; other throwables become
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite)made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException(); 
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      } 
    }
    
    /**
     * Requires a bootstrap that takes at least two parameters with Lookup first. Its result is
     * passed through an identity handle of the class in arguments[2], which converts it to that
     * type.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap
          .type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class)arguments[2])
          .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      } 
    }
    
    /**
     * Maps a reflective exception to a LinkageError: its cause if that is already one, otherwise
     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by type, with
     * IncompatibleClassChangeError as the default. The new error's cause is the original cause, or
     * the exception itself when it has none.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError)
        return (LinkageError)thrown.getCause(); 
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
        error = new IllegalAccessError(thrown.getMessage()); 
      if (thrown instanceof NoSuchMethodException)
        error = new NoSuchMethodError(thrown.getMessage()); 
      if (thrown instanceof NoSuchFieldException)
        error = new NoSuchFieldError(thrown.getMessage()); 
      error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
      return error;
    }
    
    /**
     * Same erased-cast throw as rethrow, used to pass invokeExact failures out unchecked.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
