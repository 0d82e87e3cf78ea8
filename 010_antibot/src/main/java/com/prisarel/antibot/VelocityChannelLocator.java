/*
 * Locates the Netty Channel behind a Velocity InboundConnection by reflection. A static
 * initializer resolves several proxy classes by name through StringMatcher and selects fields with
 * ReflectionUtil. If a required class or field is absent, it throws, and the class fails to
 * initialize. Class names, field names and error texts come from the decodeSite methods, which
 * invoke call sites linked lazily and cached in CallSiteLinkage. getChannel then walks from the
 * inbound object to an inner connection object, optionally through a delegate, and reads its
 * Channel field. All state is static and shared by every call, and it is filled during class
 * initialization.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.InboundConnection;

import io.netty.channel.Channel;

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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds only static members. Every lookup result is fixed once the static initializer finishes,
 * except for the lazily filled caches.
 */
@SuppressWarnings("unchecked")
public class VelocityChannelLocator {
  /**
   * Index arguments for the decodeSite calls. Each is assigned from a constant expression in the
   * static initializer before the call that reads it.
   */
  private static int decodeIndex0;
  
  private static int decodeIndex1;
  
  private static int decodeIndex2;
  
  private static int decodeIndex3;
  
  private static int decodeIndex4;
  
  private static int decodeIndex5;
  
  private static int decodeIndex6;
  
  private static int decodeIndex7a;
  
  private static int decodeIndex7b;
  
  private static int decodeIndex8a;
  
  private static int decodeIndex8b;
  
  private static int decodeIndex9;
  
  private static int decodeIndex10;
  
  private static int decodeIndex11;
  
  private static int decodeIndex12;
  
  private static int decodeIndex13;
  
  private static int decodeIndex14;
  
  private static int decodeIndex15 = Integer.reverse(0);
  
  private static int decodeIndex16a = Integer.reverse(-2147483648);
  
  private static int decodeIndex16b = Integer.reverse(-1);
  
  /**
   * Seed arguments paired with the index fields. Where a seed is split into an a and b field, the
   * initializer passes their XOR.
   */
  private static long decodeSeed0;
  
  private static long decodeSeed1a;
  
  private static long decodeSeed1b;
  
  private static long decodeSeed2a;
  
  private static long decodeSeed2b;
  
  private static long decodeSeed3a;
  
  private static long decodeSeed3b;
  
  private static long decodeSeed4;
  
  private static long decodeSeed5;
  
  private static long decodeSeed6a;
  
  private static long decodeSeed6b;
  
  private static long decodeSeed7;
  
  private static long decodeSeed8;
  
  private static long decodeSeed9a;
  
  private static long decodeSeed9b;
  
  private static long decodeSeed10a;
  
  private static long decodeSeed10b;
  
  private static long decodeSeed11;
  
  private static long decodeSeed12a;
  
  private static long decodeSeed12b;
  
  private static long decodeSeed13a;
  
  private static long decodeSeed13b;
  
  private static long decodeSeed14;
  
  private static long decodeSeed15 = Long.reverse(-3565783918140153050L);
  
  private static long decodeSeed16 = Long.reverse(-3565783918140153050L);
  
  /**
   * Lengths of the String arrays passed as the second argument to StringMatcher.findClass, one per
   * class lookup.
   */
  private static int classArgCount0;
  
  private static int classArgCount1;
  
  private static int classArgCount2;
  
  private static int classArgCount3;
  
  /**
   * Third argument to ReflectionUtil.findFieldByIndex for each of the three indexed field lookups.
   */
  private static int fieldArgs0;
  
  private static int fieldArgs1;
  
  private static int fieldArgs2;
  
  /**
   * Size of the names array handed to findFirstField, and the slot in it that receives the decoded
   * field name.
   */
  private static int stringArrayLength;
  
  private static int stringArrayIndex;
  
  /**
   * Length of the varargs array passed to ConsoleLogger.error. Zero rotated and masked stays 0, so
   * no format arguments are passed.
   */
  private static int logArgCount = (0 >>> 22 | 0 << -22) & ~0;
  
  /**
   * Sizes of encodedStrings and decodedStrings. Both are set from the same expression, so every
   * encoded index has a matching cache slot.
   */
  private static int encodedCount;
  
  private static int decodedCount;
  
  /**
   * Base64 text filled by populateEncodedStrings and decrypted by a(), which is indexed by
   * keyIndex.
   */
  private static String[] encodedStrings;
  
  /**
   * Decryption cache. A null entry means that index has not been decrypted yet.
   */
  private static String[] decodedStrings;
  
  /**
   * Assigned in populateEncodedStrings and XORed with a constant there to form a 64-bit key.
   */
  private static long decodeKey;
  
  /**
   * Class whose Channel-typed field is read in getChannel. It is also the field type searched for
   * in the connection and session classes.
   */
  private static final Class<?> connectionImplClass;
  
  /**
   * Inbound type that getChannel handles by reading directField straight from the inbound object.
   */
  private static final Class<?> sessionClass;
  
  /**
   * Field found in the local connectionClass with connectionImplClass as the type argument.
   * getChannel reads it from the inbound object or from its delegate.
   */
  private static final Field channelHolderField;
  
  /**
   * Field found in sessionClass with connectionImplClass as the type argument. It is used only on
   * the sessionClass branch of getChannel.
   */
  private static final Field directField;
  
  /**
   * Not final because it is assigned on both branches of the initializer. A null value tells
   * getChannel to skip the delegate step.
   */
  private static Field delegateField;
  
  /**
   * Field of connectionImplClass found with Channel.class. Its value is the result of getChannel.
   */
  private static final Field nettyChannelField;
  
  // Resolves the proxy's connection classes and the fields that lead to the Netty channel.
  static {
    // Both arrays must be allocated before populateEncodedStrings writes into encodedStrings, so
    // these counts are set first.
    decodedCount = Integer.reverse(-2013265920);
    encodedCount = Integer.reverse(-2013265920);
    // Every index and seed below must be assigned before the decodeSite call that uses it. All of
    // them are read only after populateEncodedStrings runs.
    decodeIndex0 = (8192 >>> 12 | 8192 << -12) & ~0;
    decodeSeed0 = Long.reverse(-3565783918140153050L);
    decodeIndex1 = 786432 >>> 146 | 786432 << ~146 + 1;
    decodeSeed1a = Long.reverse(-827595344698891482L);
    decodeSeed1b = Long.reverse(4179340454199820288L);
    decodeIndex2 = 1048576 >>> 50 | 1048576 << ~50 + 1;
    decodeSeed2a = Long.reverse(-827595344698891482L);
    decodeSeed2b = Long.reverse(4179340454199820288L);
    classArgCount1 = (0 >>> 122 | 0 << ~122 + 1) & ~0;
    decodeIndex3 = Integer.reverse(-1610612736);
    decodeSeed3a = Long.reverse(-827595344698891482L);
    decodeSeed3b = Long.reverse(4179340454199820288L);
    decodeIndex4 = Integer.reverse(1610612736);
    decodeSeed4 = Long.reverse(-3565783918140153050L);
    classArgCount2 = Integer.reverse(0);
    decodeIndex5 = (234881024 >>> 217 | 234881024 << ~217 + 1) & ~0;
    decodeSeed5 = Long.reverse(-3565783918140153050L);
    decodeIndex6 = (8192 >>> 170 | 8192 << ~170 + 1) & ~0;
    decodeSeed6a = Long.reverse(-827595344698891482L);
    decodeSeed6b = Long.reverse(4179340454199820288L);
    classArgCount3 = Integer.reverse(0);
    decodeIndex7a = Integer.reverse(-1879048192);
    decodeIndex7b = (-1 >>> 58 | -1 << ~58 + 1) & ~0;
    decodeSeed7 = Long.reverse(-3565783918140153050L);
    fieldArgs0 = Integer.reverse(0);
    decodeIndex8a = (41943040 >>> 150 | 41943040 << ~150 + 1) & ~0;
    decodeIndex8b = -1 >>> 114 | -1 << -114;
    decodeSeed8 = Long.reverse(-3565783918140153050L);
    decodeIndex9 = Integer.reverse(-805306368);
    decodeSeed9a = Long.reverse(-827595344698891482L);
    decodeSeed9b = Long.reverse(4179340454199820288L);
    fieldArgs1 = Integer.reverse(0);
    decodeIndex10 = Integer.reverse(805306368);
    decodeSeed10a = Long.reverse(-827595344698891482L);
    decodeSeed10b = Long.reverse(4179340454199820288L);
    decodeIndex11 = 13631488 >>> 244 | 13631488 << ~244 + 1;
    decodeSeed11 = Long.reverse(-3565783918140153050L);
    decodeIndex12 = 939524096 >>> 218 | 939524096 << ~218 + 1;
    decodeSeed12a = Long.reverse(-827595344698891482L);
    decodeSeed12b = Long.reverse(4179340454199820288L);
    classArgCount0 = 0 >>> 110 | 0 << ~110 + 1;
    stringArrayLength = Integer.reverse(Integer.MIN_VALUE);
    stringArrayIndex = Integer.reverse(0);
    decodeIndex13 = Integer.reverse(-268435456);
    decodeSeed13a = Long.reverse(-827595344698891482L);
    decodeSeed13b = Long.reverse(4179340454199820288L);
    decodeIndex14 = Integer.reverse(134217728);
    decodeSeed14 = Long.reverse(-3565783918140153050L);
    fieldArgs2 = Integer.reverse(0);
    decodedStrings = new String[decodedCount];
    encodedStrings = new String[encodedCount];
    // Must precede any decodeSite call, because decryption in a() reads encodedStrings at the
    // given index.
    populateEncodedStrings();
    // The results of the first two calls are discarded. The first call still links cell 0 and,
    // through bootstrapHandle, cell 1; the second links cell 2.
    decodeSite0(decodeIndex0, decodeSeed0);
    decodeSite1(decodeIndex1, decodeSeed1a ^ decodeSeed1b);
    // connectionClass is kept only in a local, used for the channelHolderField lookup and its
    // error message.
    Class connectionClass = StringMatcher.findClass(decodeSite2(decodeIndex2, decodeSeed2a ^ decodeSeed2b), new String[classArgCount1]);
    // Throwing here aborts class initialization. The first use fails with
    // ExceptionInInitializerError, and later uses fail with NoClassDefFoundError.
    if (connectionClass == null)
      throw new IllegalArgumentException(decodeSite3(decodeIndex3, decodeSeed3a ^ decodeSeed3b));
    connectionImplClass = StringMatcher.findClass(decodeSite4(decodeIndex4, decodeSeed4), new String[classArgCount2]);
    if (connectionImplClass == null)
      throw new IllegalArgumentException(decodeSite5(decodeIndex5, decodeSeed5));
    sessionClass = StringMatcher.findClass(decodeSite6(decodeIndex6, decodeSeed6a ^ decodeSeed6b), new String[classArgCount3]);
    // This index is the AND of two fields instead of a single value.
    if (sessionClass == null)
      throw new IllegalArgumentException(decodeSite7(decodeIndex7a & decodeIndex7b, decodeSeed7));
    channelHolderField = ReflectionUtil.findFieldByIndex(connectionClass, connectionImplClass, fieldArgs0);
    // The message joins decoded text with the toString of the two Class objects, so the failing
    // pair is named.
    if (channelHolderField == null)
      throw new IllegalArgumentException(decodeSite8(decodeIndex8a & decodeIndex8b, decodeSeed8) + connectionImplClass + decodeSite9(decodeIndex9, decodeSeed9a ^ decodeSeed9b) + connectionClass);
    directField = ReflectionUtil.findFieldByIndex(sessionClass, connectionImplClass, fieldArgs1);
    if (directField == null)
      throw new IllegalArgumentException(decodeSite10(decodeIndex10, decodeSeed10a ^ decodeSeed10b) + connectionImplClass + decodeSite11(decodeIndex11, decodeSeed11) + sessionClass);
    // The delegate class is optional. When it is absent, delegateField stays null instead of
    // failing initialization.
    Class<?> delegateClass = StringMatcher.findClass(decodeSite12(decodeIndex12, decodeSeed12a ^ decodeSeed12b), new String[classArgCount0]);
    if (delegateClass != null) {
      // A one-element array of candidate names for findFirstField, with the decoded name placed at
      // stringArrayIndex.
      String[] names = new String[stringArrayLength];
      names[stringArrayIndex] = decodeSite13(decodeIndex13, decodeSeed13a ^ decodeSeed13b);
      delegateField = ReflectionUtil.findFirstField(delegateClass, names);
      // Once the delegate class exists, a missing field is a hard failure thrown as
      // NullPointerException.
      if (delegateField == null)
        throw new NullPointerException(decodeSite14(decodeIndex14, decodeSeed14));
    } else {
      delegateField = null;
    }
    // The result is not checked here. If it is null, the read in getChannel throws
    // NullPointerException, and its catch turns that into a logged null return.
    nettyChannelField = ReflectionUtil.findFieldByIndex(connectionImplClass, Channel.class, fieldArgs2);
  }
  
  /**
   * Fills encodedStrings from static helper classes. Any throwable escapes unchanged and fails the
   * static initializer.
   */
  private static void populateEncodedStrings() {
    try {
      decodeKey = 7261261294069858607L;
      long k = (decodeKey ^ 0xEBBB55504248FD8FL);
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      // Splits k into eight bytes, most significant first, as DESKeySpec requires at least eight
      // bytes.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(int)(k >>> 56);
      for (int i = 1; i < 8; i++)
        keyBytes[i] = (byte)(int)(k << i * 8 >>> 56); 
      cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int passes = 1;
      // The switch picks the assignments for each pass. With passes set to 1, only j = 0 runs, so
      // case 0 supplies entries 0 through 16.
      for (int j = 0; j < passes; j++) {
        switch (j) {
          case 0:
            encodedStrings[0] = StringDecoder04.decodeEpsilon("", (byte) 106, 69);
            encodedStrings[1] = StringDecoder14.decodeGamma("", (byte) 106, 67);
            encodedStrings[2] = StringDecoder06.decodeAlpha("", (byte) 106, 65);
            encodedStrings[3] = CipherErrorMessages.decodeAlpha("", (byte) 106, 65);
            encodedStrings[4] = CipherErrorMessages.decodeZeta("", (byte) 106, 70);
            encodedStrings[5] = ActionStrings.decodeZeta("", (byte) 106, 70);
            encodedStrings[6] = FieldNameStrings.decodeEpsilon("", (byte) 106, 69);
            encodedStrings[7] = DetailMessageDecoder.decodeBeta("", (byte) 106, 66);
            encodedStrings[8] = DescriptorDecoder2.decodeBeta("", (byte) 106, 66);
            encodedStrings[9] = DescriptorDecoder.decodeAlpha("", (byte) 106, 65);
            encodedStrings[10] = ActionStrings.decodeEpsilon("", (byte) 106, 69);
            encodedStrings[11] = ConfigStringDecoder.decodeZeta("", (byte) 106, 70);
            encodedStrings[12] = CipherErrorMessages.decodeGamma("", (byte) 106, 67);
            encodedStrings[13] = DescriptorDecoder.decodeEpsilon("", (byte) 106, 69);
            encodedStrings[14] = StringDecoder14.decodeEpsilon("", (byte) 106, 69);
            encodedStrings[15] = MethodNameStrings.decodeAlpha("", (byte) 106, 65);
            encodedStrings[16] = ConfigStringDecoder.decodeBeta("", (byte) 106, 66);
            break;
          case 1:
            encodedStrings[0] = DescriptorDecoder2.decodeGamma("", (byte) 106, 67);
            encodedStrings[1] = StringDecoder14.decodeDelta("", (byte) 106, 68);
            encodedStrings[2] = HintStringDecoder.decodeAlpha("", (byte) 106, 65);
            encodedStrings[3] = HintStringDecoder.decodeDelta("", (byte) 106, 68);
            encodedStrings[4] = StringDecoderE.decodeGamma("", (byte) 106, 67);
            encodedStrings[5] = ErrorMessageDecoder.decodeGamma("", (byte) 106, 67);
            encodedStrings[6] = ReflectionNames.decodeEpsilon("", (byte) 106, 69);
            encodedStrings[7] = StringDecoder06.decodeZeta("", (byte) 106, 70);
            encodedStrings[8] = ActionStrings.decodeEpsilon("", (byte) 106, 69);
            encodedStrings[9] = ActionStrings.decodeBeta("", (byte) 106, 66);
            encodedStrings[10] = DescriptorDecoder.decodeBeta("", (byte) 106, 66);
            encodedStrings[11] = StringDecoder14.decodeZeta("", (byte) 106, 70);
            encodedStrings[12] = BootstrapErrorSuffix.decodeZeta("", (byte) 106, 70);
            encodedStrings[13] = StringDecoderQ.decodeGamma("", (byte) 106, 67);
            encodedStrings[14] = MethodNameStrings.decodeEpsilon("", (byte) 106, 69);
            encodedStrings[15] = MessageDecoder.decodeZeta("", (byte) 106, 70);
            encodedStrings[16] = DetailMessageDecoder.decodeAlpha("", (byte) 106, 65);
            break;
          case 2:
            encodedStrings[0] = SignatureDecoder.decodeEpsilon("", (byte) 106, 69);
            break;
          case 4:
            encodedStrings[0] = ConfigStringDecoder.decodeAlpha("", (byte) 106, 65);
            break;
          default:
            break;
        } 
      } 
    } catch (Throwable throwable) {
      // rethrowUnchecked lets a checked exception leave this method without a throws clause.
      throw rethrowUnchecked(throwable);
    } 
  }
  
  /**
   * Matches bootstrapType (Lookup, String, MethodType) returning Object. It finds a static method
   * of this class by name and descriptor and adapts it to the requested type.
   */
  private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      MethodHandle handle = lookup.findStatic(VelocityChannelLocator.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), 
        MethodType.fromMethodDescriptorString(SignatureDecoder.decodeAlpha("", (byte) 28, 65), VelocityChannelLocator.class
          .getClassLoader()));
      // asType converts the handle to the site type, so the later invokeExact with (int,
      // long)String matches. site() also checks this type.
      return new MutableCallSite(handle.asType(type));
    } catch (Exception e) {
      // Any lookup or conversion failure is wrapped with the requested name and type in the
      // message, keeping the original as the cause.
      throw new RuntimeException(FieldNameStrings.decodeBeta("", (byte) 28, 66) + name + ReflectionNames.decodeZeta("", (byte) 28, 70) + type.toString(), e);
    } 
  }
  
  // Decrypts the encoded string at the given index once and caches the result.
  private static String a(int keyIndex, long k2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The effective key is the given long XORed with two constants, so the same encoded entry
    // needs the same k2 every time.
    long k = (k2 ^ 0x5CL ^ 0xEBBB55504248FD8FL);
    // Only the first request for an index decrypts. Two threads racing on a null slot both decrypt
    // and store the result of the same computation.
    if (decodedStrings[keyIndex] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(BootstrapErrorSuffix.decodeBeta("", (byte) 103, 66));
      } 
      // Big-endian split. For i = 3, k << 24 moves the fourth-highest byte to the top and >>> 56
      // brings it to the low 8 bits, which the cast keeps.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(int)(k >>> 56);
      for (int i = 1; i < 8; i++)
        keyBytes[i] = (byte)(int)(k << i * 8 >>> 56); 
      // Mode 2 is Cipher.DECRYPT_MODE.
      cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The Base64 text is decoded to bytes, decrypted, and read as UTF-8. Storing the result lets
      // later calls return before any cipher setup.
      decodedStrings[keyIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[keyIndex])), StandardCharsets.UTF_8);
    } 
    String decoded = decodedStrings[keyIndex];
    return decoded;
  }
  
  /**
   * Returns the channel or null. plugin is used only to name the caller in the log, but it must be
   * non-null because the handler calls getClass on it.
   */
  @Nullable
  public static Channel getChannel(Object plugin, InboundConnection inbound) {
    try {
      Object connection;
      // isAssignableFrom is true when sessionClass is the inbound object's class or a subtype of
      // it.
      if (inbound.getClass().isAssignableFrom(sessionClass)) {
        connection = directField.get(inbound);
      } else if (delegateField != null) {
        Object delegate = delegateField.get(inbound);
        connection = channelHolderField.get((InboundConnection)delegate);
      } else {
        // Without a delegate class, the inbound object itself declares channelHolderField.
        connection = channelHolderField.get(inbound);
      } 
      // Every path ends here. If the connection value is null, Field.get throws, and the method
      // returns null after logging.
      return (Channel)nettyChannelField.get(connection);
    } catch (Exception e) {
      // Any reflective, cast or null failure is logged with the caller's canonical class name
      // between two decoded texts. The method then returns null instead of throwing.
      ConsoleLogger.error(decodeSite15(decodeIndex15, decodeSeed15) + plugin.getClass().getCanonicalName() + decodeSite16(decodeIndex16a & decodeIndex16b, decodeSeed16), e, new Object[logArgCount]);
      return null;
    } 
  }
  
  /**
   * T is inferred as RuntimeException at the call site, so any throwable, even a checked one, is
   * thrown undeclared. The method never returns; the return type only lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
    throw (T)t;
  }
  
  /**
   * Uses cell 0. The first call links a site with bootstrapHandle, a fresh lookup, an empty name
   * and siteType. A LinkageError is cached, so later calls rethrow it instead of retrying.
   */
  private static String decodeSite0(int keyIndex, long seed) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(0, null, error);
      } 
    } 
    try {
      // invokeExact needs the exact (int, long)String type, which site() verified during linking.
      // Failures from the target pass through unchanged.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(keyIndex, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    } 
  }
  
  /**
   * Uses cell 1 and is shared by every decodeSite method. Reflective lookup failures become
   * LinkageErrors through failure() and are cached like successes.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(VelocityChannelLocator.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(1, null, error);
      } 
    } 
    // get() rethrows a cached linkage error, so every decodeSite call fails the same way after a
    // bad lookup.
    return (MethodHandle)linked.get();
  }
  
  /**
   * The bootstrap signature (Lookup, String, MethodType) returning Object, the same shape as
   * bootstrapCallSite.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  /**
   * (int, long) returning String, the signature of every decodeSite method, which site() compares
   * with the bootstrap's target.
   */
  private static MethodType siteType() {
    Class<?>[] parameters = { int.class, long.class };
    return MethodType.methodType(String.class, parameters);
  }
  
  /**
   * Same linking as decodeSite0, using cell 2. The initializer calls it once and discards the
   * result.
   */
  private static String decodeSite1(int keyIndex, long seed) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(2, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(keyIndex, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    } 
  }
  
  /**
   * Cell 3. It supplies the class name for the local connectionClass lookup.
   */
  private static String decodeSite2(int keyIndex, long seed) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(3, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(keyIndex, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    } 
  }
  
  /**
   * Cell 4. It supplies the message thrown when connectionClass is missing.
   */
  private static String decodeSite3(int keyIndex, long seed) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(4, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(keyIndex, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    } 
  }
  
  /**
   * Cell 5. It supplies the class name for connectionImplClass.
   */
  private static String decodeSite4(int keyIndex, long seed) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(5, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(keyIndex, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    } 
  }
  
  /**
   * Cell 6. It supplies the message thrown when connectionImplClass is missing.
   */
  private static String decodeSite5(int keyIndex, long seed) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(6, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(keyIndex, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    } 
  }
  
  /**
   * Cell 7. It supplies the class name for sessionClass.
   */
  private static String decodeSite6(int keyIndex, long seed) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(7, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(keyIndex, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    } 
  }
  
  /**
   * Cell 8. It supplies the message thrown when sessionClass is missing.
   */
  private static String decodeSite7(int keyIndex, long seed) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(8, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(keyIndex, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    } 
  }
  
  /**
   * Cell 9. It supplies the text placed before connectionImplClass in the channelHolderField
   * error.
   */
  private static String decodeSite8(int keyIndex, long seed) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(9, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(keyIndex, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    } 
  }
  
  /**
   * Cell 10. It supplies the text between the two classes in the channelHolderField error.
   */
  private static String decodeSite9(int keyIndex, long seed) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(10, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(keyIndex, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    } 
  }
  
  /**
   * Cell 11. It supplies the text placed before connectionImplClass in the directField error.
   */
  private static String decodeSite10(int keyIndex, long seed) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(11, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(keyIndex, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    } 
  }
  
  /**
   * Cell 12. It supplies the text between the two classes in the directField error.
   */
  private static String decodeSite11(int keyIndex, long seed) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(12, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(keyIndex, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    } 
  }
  
  /**
   * Cell 13. It supplies the name of the optional delegate class.
   */
  private static String decodeSite12(int keyIndex, long seed) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(13, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(keyIndex, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    } 
  }
  
  /**
   * Cell 14. It supplies the field name searched for in the delegate class.
   */
  private static String decodeSite13(int keyIndex, long seed) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(14, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(keyIndex, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    } 
  }
  
  /**
   * Cell 15. It supplies the message thrown when the delegate field is missing.
   */
  private static String decodeSite14(int keyIndex, long seed) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(15, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(keyIndex, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    } 
  }
  
  /**
   * Cell 16. It is called only from getChannel's handler, so it may first link at runtime on the
   * first failed lookup rather than during initialization.
   */
  private static String decodeSite15(int keyIndex, long seed) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(16, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(keyIndex, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    } 
  }
  
  /**
   * Cell 17, the last slot. It supplies the text after the plugin name in getChannel's log
   * message.
   */
  private static String decodeSite16(int keyIndex, long seed) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(17, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(keyIndex, seed);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    } 
  }
  
  // Caches each linked call site (or its linkage failure) in its own slot.
  private static final class CallSiteLinkage {
    /**
     * Eighteen slots: cell 0 for decodeSite0, cell 1 for bootstrapHandle, and cells 2 through 17
     * for decodeSite1 through decodeSite16.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(18);
    
    /**
     * compareAndSet from null lets the first writer win. Both branches read the stored cell, so a
     * thread that loses the race uses the winner's entry and drops its own.
     */
    static CallSiteLinkage keep(int index, Object value, LinkageError error) { return cells.compareAndSet(index, null, new CallSiteLinkage(value, error)) ? cells.get(index) : cells.get(index); }
    
    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * A cell holds either a value or an error. The error is rethrown on every access, so a failed
     * link is never retried.
     */
    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    final Object value;
    
    final LinkageError error;
    
    /**
     * args are the lookup, name and type. The result must be a CallSite whose target type equals
     * the requested type. Errors pass through, and other throwables become BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite))
          throw new ClassCastException();
        // args[2] is the MethodType that the caller will use with invokeExact.
        if (!((CallSite)result).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException(); 
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      } 
    }
    
    /**
     * Requires at least two bootstrap parameters with Lookup first. The bootstrap result goes
     * through an identity handle of the class in args[2], which casts or unboxes it to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      } 
    }
    
    /**
     * Maps a reflective exception to the matching LinkageError. For example, NoSuchMethodException
     * becomes NoSuchMethodError, and types not listed become IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      // A cause that is already a LinkageError is returned as it is, without wrapping.
      if (e.getCause() instanceof LinkageError)
        return (LinkageError)e.getCause(); 
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException)
        result = new IllegalAccessError(e.getMessage()); 
      if (e instanceof NoSuchMethodException)
        result = new NoSuchMethodError(e.getMessage()); 
      if (e instanceof NoSuchFieldException)
        result = new NoSuchFieldError(e.getMessage()); 
      // The new error's cause is the original's cause when it has one, otherwise the exception
      // itself.
      result.initCause((e.getCause() == null) ? e : e.getCause());
      return result;
    }
    
    /**
     * Same unchecked rethrow as rethrowUnchecked. It lets the decodeSite methods write throw
     * pass(thrown) for any throwable.
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T)e; }
  }
}
