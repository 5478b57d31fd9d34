package com.obvavik.mail;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.MessageHandlerFactory;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Embedded SMTP server
 *
 */
public final class IncomingMailServer implements MessageHandlerFactory {

  /**
   * The logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(IncomingMailServer.class);

  /**
   * Singleton instance
   */
  private static final IncomingMailServer INSTANCE = new IncomingMailServer();

  /**
   * An internal password for internal resources
   */
  private static final String INTERNAL_KEY_PASSWORD = "INTERNAL_KEY_PASSWORD_PLACEHOLDER";

  /**
   * the server implementation
   */
  private SMTPServer server = null;

  /**
   * Null while the server runs; otherwise it explains why incoming mail is off.
   */
  private @Nullable String disabledMessage = null;

  /**
   * The last modified date for the TLS key
   */
  private long keyModified = 0;

  /**
   * The last modified date for the TLS certificate
   */
  private long certModified = 0;

  /**
   * Singleton
   */
  private IncomingMailServer() {

  }

  /**
   * @return the SMTP server instance
   */
  public static IncomingMailServer getInstance() {
    return INSTANCE;
  }

  public @Nullable String getDisabledMessage() {
    return disabledMessage;
  }

  /**
   * Start the SMTP service
   */
  public void start() {
    // Cleared first so a restart does not keep an older reason.
    this.disabledMessage = null;

    // Any value other than "false", including unset, leaves the server enabled.
    boolean enabled = !"false".equals(GlobalSettings.getString("mailServer", "true"));
    if (!enabled) {
      this.disabledMessage =
          "Incoming emails are disabled: the mailServer global property is set to false";
      LOGGER.info(this.disabledMessage);
      return;
    }

    int port = GlobalSettings.getInt("mailPort", 25);
    String domain = GlobalSettings.get("emailDomain");
    String mailIp = GlobalSettings.get("mailIp");
    String tlsKey = GlobalSettings.get("mailTlsKey");
    String tlsCertificate = GlobalSettings.get("mailTlsCertificate");
    boolean tlsRequired = "true".equals(GlobalSettings.get("mailTlsRequired"));

    if (Strings.isEmpty(domain)) {
      this.disabledMessage =
          "Incoming emails are disabled: the emailDomain global property is not set";
      LOGGER.info(this.disabledMessage);
      return;
    }
    // With "pshosts" the server announces the website address as its host name.
    String mailHostname = "pshosts".equals(domain) ? GlobalSettings.getWebsiteAddress() : domain;

    InetAddress address = null;
    if (!Strings.isEmpty(mailIp)) {
      try {
        address = InetAddress.getByName(mailIp);
      } catch (UnknownHostException ex) {
        this.disabledMessage = "Incoming emails are disabled: invalid mailIp global property: "+ mailIp;
        LOGGER.error(this.disabledMessage, ex);
        return;
      }
    }

    try {
      // maxMessageSize(0) is passed as is; connections and recipients are each capped at 20.
      SMTPServer.Builder builder = SMTPServer.port(port).connectionTimeout(1, TimeUnit.MINUTES).backlog(100)
          .maxMessageSize(0).maxConnections(20).maxRecipients(20).messageHandlerFactory(this)
          .softwareName("ObvaVik").serverThreadName("Incoming mail server").hostName(mailHostname);

      // if an address is specified, bind to the servers to this address only
      if (address != null) {
        builder.bindAddress(address);
      }

      // if a key and certificate is provided, build the SSL Engine
      if (!Strings.isEmpty(tlsKey) && !Strings.isEmpty(tlsCertificate)) {
        // TLS is set up only when both key and certificate settings are present; a load failure
        // turns into an IOException and disables the server.
        builder.startTlsSocketFactory(loadSSLContext());
        builder.enableTLS(true);
        builder.requireTLS(tlsRequired);
      }

      server = builder.build();
    } catch (IOException ex) {
      this.disabledMessage = "Incoming emails are disabled: "+ ex.getMessage();
      LOGGER.error(this.disabledMessage, ex);
      return;
    }

    // The handler's shutdown flag must be cleared before accepting mail, since stop sets it.
    IncomingMailHandler.setShutdown(false);
    server.start();
    LOGGER.info("Incoming mail server started successfully");
  }

  /**
   * Return an SSL Context configured to use TLS
   *
   * @return the appropriate SSLContext
   *
   * @throws IOException if a problem occur when the mailTlsKey and mailTlsCertificate parameters
   *                     point to invalid resources
   */
  private SSLContext loadSSLContext() throws IOException {
    KeyStore ks = loadKeyStore();
    try {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
      tmf.init(ks);

      KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
      // The key manager must use the same password the key entry was stored under in loadKeyStore.
      kmf.init(ks, INTERNAL_KEY_PASSWORD.toCharArray());

      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

      return sslContext;
    } catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | KeyManagementException ex) {
      throw new IOException("Unable to create key manager: "+ ex.getMessage(), ex);
    }
  }

  /**
   * @return create a keystore from the private key and certificate
   *
   * @throws IOException if any I/O reading the key and certificate
   */
  private KeyStore loadKeyStore() throws IOException {
    PrivateKey key = loadPrivateKey();
    List<Certificate> certs = loadCertificates();
    try {
      KeyStore keyStore = KeyStore.getInstance("JKS");
      // Loading with null creates an empty in-memory keystore; nothing is read from disk.
      keyStore.load(null, null);

      for (int i = 0; i < certs.size(); i++)
        keyStore.setCertificateEntry("cert_" + i, certs.get(i));

      // The whole certificate list serves as the key's chain, so the file should start with the
      // certificate matching the key.
      keyStore.setKeyEntry("client-key", key, INTERNAL_KEY_PASSWORD.toCharArray(),
          certs.toArray(new Certificate[certs.size()]));
      return keyStore;
    } catch (GeneralSecurityException ex) {
      throw new IOException("Cannot build keystore: "+ ex.getMessage(), ex);
    }
  }

  /**
   * Whether the key or certificate have changed
   *
   * @return <code>true</code> if the key or certificate files have been modified since last server
   *         start
   */
  public boolean filesModified() {
    // Compared with the times recorded when the key and certificate were last loaded; a missing
    // file reads as 0.
    File kfile = new File(GlobalSettings.getString("mailTlsKey", ""));
    long kmod = kfile.lastModified();
    File cfile = new File(GlobalSettings.getString("mailTlsCertificate", ""));
    long cmod = cfile.lastModified();
    return keyModified != kmod || certModified != cmod;
  }

  /**
   * Load a PEM private key.
   *
   * <p>The private key must be a valid asymmetric key
   *
   * @return the private key
   *
   * @throws IOException if any I/O error read the file
   */
  private PrivateKey loadPrivateKey() throws IOException {
    File file = new File(GlobalSettings.getString("mailTlsKey", ""));
    // Recorded before reading so filesModified can tell a later change even if parsing fails.
    this.keyModified = file.lastModified();

    try (InputStream is = new FileInputStream(file)) {
      // read from file
      PEMParser pr = new PEMParser(new InputStreamReader(is));
      JcaPEMKeyConverter converter = new JcaPEMKeyConverter();

      Object o = pr.readObject();
      // Both PKCS#8 key blocks and traditional key-pair blocks are accepted; only the private half
      // is returned.
      if (o instanceof PrivateKeyInfo privateKeyInfo) {
        return converter.getPrivateKey(privateKeyInfo);

      } else if (o instanceof PEMKeyPair pemKeyPair) {
        return converter.getKeyPair(pemKeyPair).getPrivate();

      } else {
        // An empty file makes o null, which is reported as an IOException as well.
        throw new IOException("Private key format not supported: "
            + (o == null ? "no PEM block found" : o.getClass().getName()));
      }
    }
  }

  /**
   * Load a list of x509 certificates in PEM format.
   *
   * @return the list of certificates
   *
   * @throws IOException if any I/O or certificate error occur
   */
  private List<Certificate> loadCertificates() throws IOException {
    File file = new File(GlobalSettings.getString("mailTlsCertificate", ""));
    this.certModified = file.lastModified();

    try (InputStream is = new FileInputStream(file)) {
      // read from file
      List<Certificate> certs = new ArrayList<>();
      PEMParser pr = new PEMParser(new InputStreamReader(is));
      JcaX509CertificateConverter converter = new JcaX509CertificateConverter();

      Object o;
      // Reads every PEM block in order; any block that is not a certificate rejects the whole
      // file.
      while ((o = pr.readObject()) != null) {
        if (o instanceof X509CertificateHolder x509CertificateHolder) {
          certs.add(converter.getCertificate(x509CertificateHolder));
        } else {
          throw new IOException("Certificates must be in X509 format");
        }
      }
      // An empty file is reported as an IOException, as for the key.
      if (certs.isEmpty()) throw new IOException("Certificate format not supported: no PEM block found");
      return certs;
    } catch (CertificateException ex) {
      throw new IOException("Unable to load private key:"+ ex.getMessage(), ex);
    }
  }

  /**
   * Stop the SMTP server
   */
  public void stop() {
    // Set even if the server never started, so handlers see the shutdown either way.
    IncomingMailHandler.setShutdown(true);
    if (this.server != null) {
      this.server.stop();
      LOGGER.info("Incoming mail server stopped");
    }
  }

  @Override
  public MessageHandler create(MessageContext ctxt) {
    return new IncomingMailHandler();
  }

}
