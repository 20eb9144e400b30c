/*
 * Creates CloudFront signed URLs and signed cookies that use a canned policy expiring one day
 * after each call. `initialize` must run first. It registers the BouncyCastle provider and decodes
 * the static Base64 PKCS#8 string into an RSA key. That key goes into the static `privateKey`
 * field, which both instance methods share with `keyPairId`. If initialization fails, the
 * exception is only logged and `privateKey` stays null.
 */
package com.quarevia.service.production;

import com.amazonaws.services.cloudfront.CloudFrontCookieSigner;
import com.amazonaws.services.cloudfront.CloudFrontUrlSigner;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class URLSigner {
  
  static String keyPairId = "YOUR_CLOUDFRONT_KEY_PAIR_ID";
  /**
   * Stays null until `initialize` succeeds; `sign` and `signCookie` pass it to the signer
   * unchanged.
   */
  static PrivateKey privateKey = null;

  static String privateKeyString = "YOUR_BASE64_PKCS8_PRIVATE_KEY";
  
  public static void initialize() {
    try {
      Security.addProvider(new BouncyCastleProvider());

      privateKey = readPrivateKey();

    } catch (Exception ex) {
      Logger.getLogger(URLSigner.class.getName()).log(Level.SEVERE, null, ex);
    }

  }

  public String sign(String url) {
    
    // Each call sets its own expiry: `Instant.plus(1, DAYS)` adds exactly 86400 seconds to the
    // current instant.
    Date expiresOn = Date.from(Instant.now().plus(1, ChronoUnit.DAYS));

    return CloudFrontUrlSigner.getSignedURLWithCannedPolicy(url, keyPairId,
        privateKey, expiresOn);   
  }

  public String[] signCookie(String url) {

    Date expiresOn = Date.from(Instant.now().plus(1, ChronoUnit.DAYS));

    CloudFrontCookieSigner.CookiesForCannedPolicy cookies = CloudFrontCookieSigner.getCookiesForCannedPolicy(
        url, keyPairId, privateKey, expiresOn);
    // Holds three "name=value" strings in a fixed order: expires, then signature, then key pair
    // id.
    String[] result = new String[3];
    result[0] = cookies.getExpires().getKey()+"="+cookies.getExpires().getValue();
    result[1] = cookies.getSignature().getKey()+"="+cookies.getSignature().getValue();
    result[2] = cookies.getKeyPairId().getKey()+"="+cookies.getKeyPairId().getValue();
    return result;    
  }

  private static PrivateKey readPrivateKey() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {

    // A string that is not valid Base64 makes `decode` throw `IllegalArgumentException`. That
    // exception is undeclared, but the catch of `Exception` in `initialize` still handles it.
    byte[] pkcs8EncodedBytes = Base64.getDecoder().decode(privateKeyString);

    // PKCS#8 format
    PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pkcs8EncodedBytes);

    // The decoded key must be RSA; any other key makes `generatePrivate` throw
    // `InvalidKeySpecException`.
    KeyFactory kf = KeyFactory.getInstance("RSA");
    return kf.generatePrivate(keySpec);
  }
}
