/*
 * Checks a detached PGP signature over a file's bytes against public keys embedded in the class
 * itself. When the class loads, the static initializer sets up its index and seed fields, fills
 * its string tables, and decodes two Base64 key rings into byte arrays. Each call to
 * verifySignature parses both rings again, takes the first signature from the stream and finds its
 * key by ID, trying the primary ring and then the fallback ring. It then feeds the file through
 * that signature and returns the verification result. bootstrap builds mutable call sites that
 * dispatch to a static method of this class.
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

/**
 * Verifies detached PGP signatures of files using BouncyCastle.
 */
public class PgpSignatureVerifier {
    private static int secondSiteIndex;
    private static int zeroOffset;
    private static int fallbackKeyRingIndex;
    private static long runtimeSeed;
    private static long missingKeySuffixSeed;
    private static long missingKeySuffixMask;
    private static int allOnesMask;
    private static long primaryKeyRingSeed;
    /**
     * Raw bytes of the primary public key ring, searched first for the signing key; decoded once
     * at class load and never reassigned.
     */
    private static final byte[] publicKeyRing;
    private static int stringCacheSize;
    private static int missingKeyPrefixIndex;
    private static int zeroShift;
    private static int signatureIndex;
    private static String[] encryptedStrings;
    private static int emptyListResult;
    private static long thirdSiteSeed;
    private static int zeroBase;
    private static long fourthSiteSeed;
    private static int thirdSiteIndex;
    private static long firstSiteSeed;
    private static int firstSiteIndex;
    private static int stringTableSize;
    private static String[] decryptedStrings;
    private static long fallbackKeyRingSeed;
    private static long missingKeyPrefixMask;
    /**
     * Raw bytes of the fallback key ring, consulted only when the primary ring has no key with the
     * signature's ID.
     */
    private static final byte[] fallbackPublicKeyRing;
    private static int fullMask;
    private static int zeroFlag;
    private static long missingKeyPrefixSeed;
    private static int openOptionCount;
    private static long secondSiteSeed;
    private static int missingKeySuffixIndex;
    private static long primaryKeyRingMask;
    private static int fourthSiteIndex;
    private static int zeroPadding = 0 >>> 205 | 0 << -205;
    private static int primaryKeyRingIndex;
    private static long thirdSiteMask;

    static {
        firstSiteIndex = (0 >>> 182 | 0 << ~182 + 1) & ~0;
        firstSiteSeed = Long.reverse(-7245009179079597320L);
        secondSiteIndex = Integer.reverse(Integer.MIN_VALUE);
        fullMask = Integer.reverse(-1);
        secondSiteSeed = Long.reverse(-7245009179079597320L);
        zeroBase = Integer.reverse(0);
        zeroShift = 0 >>> 225 | 0 << ~225 + 1;
        thirdSiteIndex = Integer.reverse(1073741824);
        thirdSiteSeed = Long.reverse(-3353899101031488776L);
        thirdSiteMask = Long.reverse(5332261958806667264L);
        fourthSiteIndex = Integer.reverse(-1073741824);
        fourthSiteSeed = Long.reverse(-7245009179079597320L);
        zeroOffset = (0 >>> 182 | 0 << ~182 + 1) & ~0;
        zeroFlag = Integer.reverse(0);
        emptyListResult = Integer.reverse(0);
        signatureIndex = 0 >>> 66 | 0 << ~66 + 1;
        missingKeyPrefixIndex = Integer.reverse(536870912);
        missingKeyPrefixSeed = Long.reverse(-3353899101031488776L);
        missingKeyPrefixMask = Long.reverse(5332261958806667264L);
        missingKeySuffixIndex = Integer.reverse(-1610612736);
        missingKeySuffixSeed = Long.reverse(-3353899101031488776L);
        missingKeySuffixMask = Long.reverse(5332261958806667264L);
        openOptionCount = 0 >>> 219 | 0 << -219;
        stringTableSize = (262144 >>> 207 | 262144 << ~207 + 1) & ~0;
        stringCacheSize = (4 >>> 31 | 4 << ~31 + 1) & ~0;
        primaryKeyRingIndex = Integer.reverse(1610612736);
        primaryKeyRingSeed = Long.reverse(-3353899101031488776L);
        primaryKeyRingMask = Long.reverse(5332261958806667264L);
        fallbackKeyRingIndex = (458752 >>> 112 | 458752 << ~112 + 1) & ~0;
        allOnesMask = Integer.reverse(-1);
        fallbackKeyRingSeed = Long.reverse(-7245009179079597320L);
        // Both tables are allocated before initTables() and the two key-ring decodes below,
        // because those steps run after this point in the same initializer.
        decryptedStrings = new String[stringTableSize];
        encryptedStrings = new String[stringCacheSize];
        initTables();
        // A string that is not valid Base64 makes the decoder throw IllegalArgumentException here,
        // which fails class initialization, so no method of this class can then be used.
        publicKeyRing = Base64.getDecoder().decode(decryptSite0(primaryKeyRingIndex, primaryKeyRingSeed ^ primaryKeyRingMask));
        fallbackPublicKeyRing = Base64.getDecoder().decode(decryptSite1(fallbackKeyRingIndex & allOnesMask, fallbackKeyRingSeed));
    }

    // invokedynamic bootstrap: binds the call site to the static decoder method looked up by name
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The method is found by a fixed name and a descriptor string resolved with this
            // class's loader, then adapted with asType to the call site's type; a mismatch fails
            // here rather than at call time.
            return new MutableCallSite(lookup.findStatic(PgpSignatureVerifier.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder3.F("",
                    (byte) 37, 70), PgpSignatureVerifier.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes an unchecked exception whose message
            // carries the requested name and type.
            throw new RuntimeException(StringCipherH.F("",
                    (byte) 37, 70) + name + ChunkStringHelper.B("", (byte) 37, 66)
                    + type.toString(), e);
        }
    }

    /**
     * Verifies the detached PGP signature read from the stream against the contents of the file,
     * looking the signing key up in the primary key ring first and in the fallback key ring second.
     *
     * @param file   the signed file
     * @param stream the signature data
     * @return true when the signature matches the file
     */
    public static boolean verifySignature(File file, InputStream stream) {
        try {
            // A new provider instance is created on each call and handed only to the content
            // verifier below.
            BouncyCastleProvider provider = new BouncyCastleProvider();
            // Both rings are parsed from the embedded bytes on every call, so the stored arrays
            // are only ever read.
            PGPPublicKeyRingCollection keyRingCollection = new PGPPublicKeyRingCollection(new ByteArrayInputStream(publicKeyRing),
                    new JcaKeyFingerprintCalculator());
            PGPPublicKeyRingCollection fallbackCollection = new PGPPublicKeyRingCollection(new ByteArrayInputStream(fallbackPublicKeyRing),
                    new JcaKeyFingerprintCalculator());
            PGPObjectFactory pgpFactory = new PGPObjectFactory(PGPUtil.getDecoderStream(stream),
                    new JcaKeyFingerprintCalculator());
            Object pgpObj = pgpFactory.nextObject();
            // Some signature streams start with another packet, so one more object is read; if
            // that is not a signature list either, the cast throws and the catch below handles it.
            PGPSignatureList firstSignatures = pgpObj instanceof PGPSignatureList ? (PGPSignatureList) pgpObj
                    : (PGPSignatureList) pgpFactory.nextObject();
            if (firstSignatures.isEmpty()) {
                // emptyListResult is Integer.reverse(0), which is 0, so an empty signature list
                // makes the method return false.
                return emptyListResult != 0;
            }
            // signatureIndex is 0 shifted both ways, which is 0, so only the first signature is
            // checked and any others are ignored.
            PGPSignature signature = firstSignatures.get(signatureIndex);
            PGPPublicKey publicKey = keyRingCollection.getPublicKey(signature.getKeyID());
            if (publicKey == null) {
                publicKey = fallbackCollection.getPublicKey(signature.getKeyID());
            }
            if (publicKey == null) {
                // This exception is thrown inside the try, so it reaches the Throwable catch like
                // every other failure; its message places the file name between two table strings.
                throw new IllegalArgumentException(decryptSite2(missingKeyPrefixIndex, missingKeyPrefixSeed ^ missingKeyPrefixMask) + file.getName() + decryptSite3(missingKeySuffixIndex, missingKeySuffixSeed ^ missingKeySuffixMask));
            }
            // The signature must be initialised with the key before any update call, or the byte
            // loop below could not run.
            signature.init(new JcaPGPContentVerifierBuilderProvider().setProvider(provider), publicKey);
            // openOptionCount is 0, so the options array is empty and the file is opened with the
            // default read-only behaviour; try-with-resources closes it even when update throws.
            try (InputStream fileStream = new BufferedInputStream(Files.newInputStream(file.toPath(), new OpenOption[openOptionCount]))) {
                int byteValue;
                // read() returns 0 to 255 for each byte and -1 only at end of file, so the loop
                // stops exactly at EOF; the buffered wrapper keeps these single-byte reads cheap.
                while ((byteValue = fileStream.read()) >= 0) {
                    signature.update((byte) byteValue);
                }
            }
            // verify() compares the digest built from every file byte with the signature, so a
            // file changed after signing returns false.
            return signature.verify();
        } catch (Throwable undeclared$) {
            // Every failure, checked or not, is handed to rethrow$, and the method throws whatever
            // it returns, so no checked exception needs to be declared.
            throw rethrow$(undeclared$);
        }
    }
}
