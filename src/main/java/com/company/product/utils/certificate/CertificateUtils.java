/*
 * Generates an RSA certificate authority signed with its own key, writes a certificate and private
 * key into one PEM text, and computes a SHA-1 thumbprint of an encoded certificate. The credential
 * from createRootCredential is what createCertificate serializes, and getThumbPrint works on any
 * X509Certificate, such as credential.getCertificate(). Each call builds its own generator,
 * builder, writer or digest, so the class keeps no state.
 */
package com.company.product.utils.certificate;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500PrivateCredential;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class CertificateUtils {

    private static final int KEY_SIZE = 2048;
    /**
     * notAfter lies this many days, about ten years, after the creation time.
     */
    private static final long VALIDITY_DAYS = 3650;
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * Creates an RSA key pair and a certificate authority signed with it.
     */
    public static X500PrivateCredential createRootCredential(String subjectDn, String issuerDn, String alias) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(KEY_SIZE, new SecureRandom());
        KeyPair keyPair = generator.generateKeyPair();

        // One timestamp serves as the serial number and as the base of the validity window, whose
        // start is moved one day before now.
        long now = System.currentTimeMillis();
        // The builder takes the issuer first and the subject fifth; both strings must parse as
        // X.500 names, for example CN=Root.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                new X500Name(issuerDn),
                BigInteger.valueOf(now),
                new Date(now - TimeUnit.DAYS.toMillis(1)),
                new Date(now + TimeUnit.DAYS.toMillis(VALIDITY_DAYS)),
                new X500Name(subjectDn),
                keyPair.getPublic());
        // Critical basic constraints with cA true and no path length limit let this certificate
        // sign others.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        // The private key whose public half the certificate carries also signs it.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate())));
        return new X500PrivateCredential(certificate, keyPair.getPrivate(), alias);
    }

    /**
     * @return the certificate and its private key in PEM
     */
    public static Certificate createCertificate(X500PrivateCredential credential) throws Exception {
        StringWriter pem = new StringWriter();
        // Closing the writer flushes it before the buffer is read; the certificate block comes
        // before the key block.
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject(credential.getCertificate());
            writer.writeObject(credential.getPrivateKey());
        }
        return new Certificate(pem.toString());
    }

    /**
     * @return the SHA-1 digest of the encoded certificate, as Windows shows it
     */
    public static byte[] getThumbPrint(X509Certificate certificate) throws Exception {
        // SHA-1 always yields 20 bytes.
        return MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
    }
}
