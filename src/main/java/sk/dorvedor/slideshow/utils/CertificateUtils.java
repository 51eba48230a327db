/*
 * Creates a self-signed RSA key and certificate, saves them to a PKCS12 keystore file under a
 * random password, and stores that password, encrypted through CryptUtils, in SystemSettings.
 * checkCertificate and getServerSocketFactory both decrypt the stored password and open the same
 * file through loadKeystore and getKeyManagerFactory, so both depend on generateCertificate having
 * succeeded first. The socket factory gives NanoHTTPD TLS server sockets that do not ask clients
 * for certificates.
 */
package sk.dorvedor.slideshow.utils;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v1CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.crypto.params.AsymmetricKeyParameter;
import org.spongycastle.crypto.util.PrivateKeyFactory;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.spongycastle.operator.bc.BcRSAContentSignerBuilder;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Utility class for generating HTTPS certificate.
 */
public class CertificateUtils {

  private static final Logger LOG = LoggerFactory.getLogger(CertificateUtils.class);

  /**
   * Generates and saves a self-signed HTTPS certificate for the server.
   */
  public static void generateCertificate() {
    // Every failure is logged and swallowed. The keystore file is written before the password
    // setting is saved, so a failure between the two steps leaves a file the stored password
    // cannot open, and checkCertificate then returns false.
    try {
      LOG.info("Generating HTTPS certificate");
      // One SecureRandom feeds the password, the key pair and the serial number.
      SecureRandom generator = new SecureRandom();

      // 132 random bits written in radix 34 give a password of at most 26 characters, since 34^26
      // is just above 2^132.
      String password = new BigInteger(132, generator).toString(34);

      Calendar endCalendar = Calendar.getInstance(Locale.ENGLISH);
      // The certificate expires 70 years after it is created; its start date is the current time.
      endCalendar.add(Calendar.YEAR, 70);

      KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
      keyPairGenerator.initialize(2048, generator);
      KeyPair keyPair = keyPairGenerator.generateKeyPair();

      // The same name is passed as both issuer and subject below, which makes the certificate
      // self-signed.
      X500Name subjectDN = new X500Name("CN=SlideShow");
      SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());
      AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256WithRSA");
      AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);
      // The JCA private key is re-read as a SpongyCastle key parameter because the lightweight RSA
      // signer builder accepts only that type.
      AsymmetricKeyParameter privateKey = PrivateKeyFactory.createKey(keyPair.getPrivate().getEncoded());
      ContentSigner signer = new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(privateKey);

      // BigInteger(bits, random) is never negative, and adding the current milliseconds keeps the
      // serial strictly positive.
      BigInteger serial = new BigInteger(250, generator).add(BigInteger.valueOf(System.currentTimeMillis()));

      X509v1CertificateBuilder v1CertificateBuilder =
          new X509v1CertificateBuilder(subjectDN, serial, new Date(), endCalendar.getTime(), Locale.ENGLISH,
              subjectDN, subPubKeyInfo);
      X509CertificateHolder holder = v1CertificateBuilder.build(signer);
      X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(holder);

      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      // Loading with nulls initializes an empty keystore; setKeyEntry throws if the store has not
      // been loaded.
      keyStore.load(null, null);
      // The same password protects both the key entry and the whole store, because
      // getKeyManagerFactory uses one password to recover the key.
      keyStore.setKeyEntry("mykey", keyPair.getPrivate(), password.toCharArray(), new Certificate[]{certificate});
      try (OutputStream outputStream = new FileOutputStream(FileConstants.CERTIFICATE_FILE)) {
        keyStore.store(outputStream, password.toCharArray());
      }
      SystemSettings.setHttpsCertPassword(CryptUtils.encryptPassword(password));
    } catch (Exception ex) {
      LOG.error("Can't generate HTTPS certificate", ex);
    }
  }

  /**
   * Gets server socket factory with generated certificate.
   *
   * @return server socket factory using the stored certificate
   * @throws Exception
   *           on any error
   */
  public static NanoHTTPD.ServerSocketFactory getServerSocketFactory() throws Exception {
    // If no password is stored, CryptUtils fails on the null value and throws a RuntimeException
    // before the file is read.
    String password = CryptUtils.decryptPassword(SystemSettings.getHttpsCertPassword());
    KeyStore keyStore = loadKeystore(FileConstants.CERTIFICATE_FILE, password);
    KeyManagerFactory kmf = getKeyManagerFactory(keyStore, password);
    SSLContext context = SSLContext.getInstance("TLS");
    // Only key managers are supplied, because the server presents its own certificate; null trust
    // managers and a null random use the platform defaults.
    context.init(kmf.getKeyManagers(), null, null);
    SSLServerSocketFactory serverSocketFactory = context.getServerSocketFactory();
    // The lambda runs once for each socket NanoHTTPD creates, so DISABLE_NON_SSL_INTERFACES is
    // read anew for every socket.
    return () -> {
      SSLServerSocket serverSocket = (SSLServerSocket) serverSocketFactory.createServerSocket();
      serverSocket.setUseClientMode(false);
      serverSocket.setWantClientAuth(false);
      serverSocket.setNeedClientAuth(false);
      if (UserSettings.DISABLE_NON_SSL_INTERFACES.getBoolean()) {
        Set<String> enabledProtocols = new HashSet<>(Arrays.asList(serverSocket.getEnabledProtocols()));
        enabledProtocols.removeAll(Arrays.asList("", "", ""));
        serverSocket.setEnabledProtocols(enabledProtocols.toArray(new String[0]));
      }

      return serverSocket;
    };
  }

  /**
   * Checks if there is valid certificate.
   * @return true if certificate exists and all checks are succesfull, false otherwise
   */
  public static boolean checkCertificate() {
    // A missing file or password returns false without logging, so a first start before any
    // generation is not reported as an error.
    if (!new File(FileConstants.CERTIFICATE_FILE).exists() || SystemSettings.getHttpsCertPassword() == null) {
      return false;
    }
    // Exceptions from decrypting the password are not caught here and reach the caller.
    String message = checkCertificate(FileConstants.CERTIFICATE_FILE,
        CryptUtils.decryptPassword(SystemSettings.getHttpsCertPassword()));
    if (message != null) {
      LOG.error("HTTPS certificate check failed: {}", message);
      return false;
    }
    return true;
  }

  /**
   * Checks if it is possible to create SSL context from given file with given pass.
   * @param path the path to keystore
   * @param pass the password to keystore
   * @return null is successful, exception message otherwise
   */
  public static String checkCertificate(String path, String pass) {
    // The same steps that getServerSocketFactory runs are repeated, so success here means that
    // setup will pass for the same file and password.
    try {
      KeyStore keyStore = loadKeystore(path, pass);
      KeyManagerFactory kmf = getKeyManagerFactory(keyStore, pass);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(kmf.getKeyManagers(), null, null);
      return null;
    } catch (Exception ex) {
      // Falls back to toString when an exception has no message, so a non-null result always means
      // failure.
      return ex.getMessage() != null ? ex.getMessage() : ex.toString();
    }
  }

  private static KeyManagerFactory getKeyManagerFactory(KeyStore keyStore, String password)
      throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
    // The platform's default key manager algorithm is used.
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, password.toCharArray());
    return kmf;
  }

  private static KeyStore loadKeystore(String path, String password) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream inputStream = new FileInputStream(path)) {
      // A wrong password makes load throw, which checkCertificate reports as its message.
      keyStore.load(inputStream, password.toCharArray());
    }
    return keyStore;
  }

  private CertificateUtils() {
  }

}
