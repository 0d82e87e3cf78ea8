/*
 * Checks a detached OpenPGP signature over a file against public keys from two key rings embedded
 * in the class. The static block runs loadStrings first and then Base64-decodes the two ring byte
 * arrays that every verification parses again. Both `a` overloads delegate to verifySignature. On
 * any Throwable they log and return a fixed false flag. verifySignature finds the signer's key,
 * feeds the file's bytes into the signature and returns the verify result. bootstrap builds a
 * MutableCallSite for invokedynamic linkage to a static method of this class.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.bouncycastle.jce.provider.BouncyCastleProvider;
import com.prisarel.antibot.lib.bouncycastle.openpgp.PGPObjectFactory;
import com.prisarel.antibot.lib.bouncycastle.openpgp.PGPPublicKey;
import com.prisarel.antibot.lib.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import com.prisarel.antibot.lib.bouncycastle.openpgp.PGPSignature;
import com.prisarel.antibot.lib.bouncycastle.openpgp.PGPSignatureList;
import com.prisarel.antibot.lib.bouncycastle.openpgp.PGPUtil;
import com.prisarel.antibot.lib.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import com.prisarel.antibot.lib.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.util.Base64;

public class PgpSignatureVerifier {

  @SuppressWarnings("all") private static int noOpenOptionCount = Integer.reverse(0);
  @SuppressWarnings("all") private static long keyBaseD = Long.reverse(2999719111332847547L);
  @SuppressWarnings("all") private static long keyBaseE = Long.reverse(8358680908399640576L);
  /**
   * The `x >>> n | x << -n` pattern is an int rotate, with distances taken mod 32. For offsetB,
   * `~13 + 1` is -13, so 32768 >>> 13 gives 4 and 32768 << 19 overflows to 0, leaving 4.
   */
  @SuppressWarnings("all") private static int offsetG = 67108864 >>> 122 | 67108864 << -122;
  @SuppressWarnings("all") private static long mixKeyG2 = Long.reverse(6746714001305100219L);
  @SuppressWarnings("all") private static int offsetA = 0 >>> 186 | 0 << -186;
  @SuppressWarnings("all") private static int successFlag = 0 >>> 54 | 0 << ~54 + 1;
  @SuppressWarnings("all") private static int offsetC = Integer.reverse(1073741824);
  @SuppressWarnings("all") private static long mixKeyA = Long.reverse(2999719111332847547L);
  @SuppressWarnings("all") private static long mixKeyJ = Long.reverse(8358680908399640576L);
  @SuppressWarnings("all") private static int argCountA = 0 >>> 108 | 0 << -108;
  @SuppressWarnings("all") private static int offsetD = -1073741824 >>> 222 | -1073741824 << ~222 + 1;
  @SuppressWarnings("all") private static long mixKeyC = Long.reverse(2999719111332847547L);
  @SuppressWarnings("all") private static long mixKeyD = Long.reverse(8358680908399640576L);
  @SuppressWarnings("all") private static int argCountB = Integer.reverse(0);
  @SuppressWarnings("all") private static int failureResult = 0 >>> 1 | 0 << ~1 + 1;
  @SuppressWarnings("all") private static int emptyListResult = (0 >>> 221 | 0 << -221) & ~0;
  @SuppressWarnings("all") private static int signatureIndex = 0 >>> 112 | 0 << ~112 + 1;
  @SuppressWarnings("all") private static int offsetB = (32768 >>> 13 | 32768 << ~13 + 1) & ~0;
  @SuppressWarnings("all") private static long mixKeyE = Long.reverse(2999719111332847547L);
  @SuppressWarnings("all") private static long mixKeyF = Long.reverse(8358680908399640576L);
  @SuppressWarnings("all") private static int offsetE = 1280 >>> 232 | 1280 << ~232 + 1;
  @SuppressWarnings("all") private static long mixKeyI = Long.reverse(6746714001305100219L);
  @SuppressWarnings("all") private static int openOptionCount = Integer.reverse(0);
  @SuppressWarnings("all") private static int stringCacheSize = 32768 >>> 76 | 32768 << -76;
  @SuppressWarnings("all") private static int decodedCacheSize = (134217728 >>> 184 | 134217728 << -184) & ~0;
  @SuppressWarnings("all") private static int offsetF = (98304 >>> 110 | 98304 << ~110 + 1) & ~0;
  @SuppressWarnings("all") private static long mixKeyG = Long.reverse(2999719111332847547L);
  @SuppressWarnings("all") private static long mixKeyH = Long.reverse(8358680908399640576L);
  @SuppressWarnings("all") private static int maskA = (14 >>> 1 | 14 << ~1 + 1) & ~0;
  @SuppressWarnings("all") private static int maskB = (-1 >>> 9 | -1 << -9) & ~0;
  @SuppressWarnings("all") private static long mixKeyK = Long.reverse(6746714001305100219L);
  /**
   * Static fields initialise in textual order, so stringCacheSize and decodedCacheSize must stay
   * declared above these arrays, or the arrays would be sized from a still-zero field.
   */
  @SuppressWarnings("all") private static String[] stringCache = new String[stringCacheSize];
  @SuppressWarnings("all") private static String[] decodedCache = new String[decodedCacheSize];
  private static final byte[] publicKeyRingA;
  private static final byte[] publicKeyRingB;

  static {
    loadStrings();
    // the two embedded public key rings whose keys are accepted as signers
    publicKeyRingA = Base64.getDecoder().decode(decodeString0(offsetF, mixKeyG ^ mixKeyH));
    publicKeyRingB = Base64.getDecoder().decode(decodeString1(maskA & maskB, mixKeyK));
  }

  public static boolean a(File file, File file2) {
    // noOpenOptionCount is Integer.reverse(0), which is 0, so this passes an empty options array
    // and Files opens the file for reading by default. The try-with-resources closes the signature
    // stream on both paths.
    try (InputStream signatureStream = Files.newInputStream(file2.toPath(), new OpenOption[noOpenOptionCount])) {
      return verifySignature(file, signatureStream);
    } catch (Throwable e) {
      ConsoleLogger.error(decodeString2(offsetA, keyBaseD ^ keyBaseE) + file.getAbsolutePath() + decodeString3(offsetG, mixKeyG2), e, new Object[argCountA]);
      // successFlag evaluates to 0, so every failure, including an unknown signer key, yields
      // false rather than an exception.
      return successFlag != 0;
    }
  }

  /**
   * Unlike the File overload, this one never closes the given stream, and verifySignature does not
   * close it either, so the caller keeps ownership.
   */
  public static boolean a(File file, InputStream inputStream) {
    try {
      return verifySignature(file, inputStream);
    } catch (Throwable e) {
      ConsoleLogger.error(decodeString6(offsetC, mixKeyA ^ mixKeyJ) + file.getAbsolutePath() + decodeString7(offsetD, mixKeyC ^ mixKeyD), e, new Object[argCountB]);
      return failureResult != 0;
    }
  }

  public static boolean verifySignature(File file, InputStream inputStream) {
    try {
      // A fresh provider is created on each call and passed only to the content verifier builder
      // below, so verification does not depend on a globally registered provider.
      BouncyCastleProvider bouncyCastleProvider = new BouncyCastleProvider();
      PGPPublicKeyRingCollection primaryKeyRings = new PGPPublicKeyRingCollection(new ByteArrayInputStream(publicKeyRingA), new JcaKeyFingerprintCalculator());
      PGPPublicKeyRingCollection secondaryKeyRings = new PGPPublicKeyRingCollection(new ByteArrayInputStream(publicKeyRingB), new JcaKeyFingerprintCalculator());
      PGPObjectFactory objectFactory = new PGPObjectFactory(PGPUtil.getDecoderStream(inputStream), new JcaKeyFingerprintCalculator());
      Object obj = objectFactory.nextObject();
      // If the first decoded object is not a signature list, the second object is cast instead. If
      // that one is not a list either, the ClassCastException travels to the outer catch.
      PGPSignatureList signatureList = obj instanceof PGPSignatureList ? (PGPSignatureList) obj : (PGPSignatureList) objectFactory.nextObject();
      if (signatureList.isEmpty()) {
        // emptyListResult evaluates to 0, so a signature packet with no signatures counts as not
        // verified.
        return PgpSignatureVerifier.emptyListResult != 0;
      }
      // signatureIndex is 0, so only the first signature in the list is checked and any others are
      // ignored.
      PGPSignature signature = signatureList.get(PgpSignatureVerifier.signatureIndex);
      // The primary ring is searched first. The secondary ring is consulted only when the key ID
      // is absent there, so a key ID present in both resolves to the primary key.
      PGPPublicKey publicKey = primaryKeyRings.getPublicKey(signature.getKeyID());
      if (publicKey == null) {
        publicKey = secondaryKeyRings.getPublicKey(signature.getKeyID());
      }
      if (publicKey == null) {
        // This is thrown inside the outer try, so it reaches the catch at the end, and through the
        // `a` overloads it becomes a logged false.
        throw new IllegalArgumentException(decodeString4(offsetB, mixKeyE ^ mixKeyF) + file.getName() + decodeString5(offsetE, mixKeyI));
      }
      // The signature must be initialised with the key before any update call.
      signature.init(new JcaPGPContentVerifierBuilderProvider().setProvider(bouncyCastleProvider), publicKey);
      InputStream dataStream = new BufferedInputStream(Files.newInputStream(file.toPath(), new OpenOption[openOptionCount]));
      try {
        int read;
        // Each byte is pushed into the signature individually, and read returns -1 only at end of
        // file. The BufferedInputStream keeps these single-byte reads from each reaching the file.
        while ((read = dataStream.read()) >= 0) {
          signature.update((byte) read);
        }
      } catch (Throwable error) {
        // A failing close must not hide the read or update error, so it is attached as suppressed
        // and the original error is rethrown.
        try {
          dataStream.close();
        } catch (Throwable closeError) {
          error.addSuppressed(closeError);
        }
        throw error;
      }
      // The file is closed on the success path before verify, which needs only the bytes already
      // fed.
      dataStream.close();
      return signature.verify();
    } catch (Throwable thrown) {
      // Every failure, checked or not, goes through rethrow. The RuntimeException type argument
      // lets this throw compile without a throws clause.
      throw PgpSignatureVerifier.<RuntimeException>rethrow(thrown);
    }
  }

  /**
   * The parameters follow the invokedynamic bootstrap shape: lookup, call-site name and call-site
   * type.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
    try {
      // links the call site to the static method named "a" with the decoded descriptor
      return new MutableCallSite(lookup.findStatic(PgpSignatureVerifier.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(StringDecryptor13.decrypt("\u00b1\u00d3\u00d5\u00b5\u00d9\u00f8\u00f0\u0106\u00f2\u00c1\u00ff\u00f5\u0103\u00fd\u00c6\u00eb\u010d\u010c\u0104\u010a\u0104\u00d9",
              (byte) 5, 66), PgpSignatureVerifier.class.getClassLoader())).asType(methodType));
    } catch (Exception e) {
      // Lookup failures and asType mismatches are wrapped with the requested name and method type
      // appended, so the failing link site can be identified.
      throw new RuntimeException(MessageDecoder6.decode("\u00ec\u00f9\u00f8\u00bb\u00fb\u00f7\u00f2\u00fb\u0106\u00f5\u00c2\u00f5\u0103\u010a\u0100\u00fa\u0108\u010e\u00ca\u0451\u045f\u045d\u0454\u0469\u0457\u0468\u0463\u046d\u044d\u00e0",
          (byte) 5, 65) + string + MessageDecoder1.decode("\u00c3", (byte) 5, 65) + methodType.toString(), e);
    }
  }
}
