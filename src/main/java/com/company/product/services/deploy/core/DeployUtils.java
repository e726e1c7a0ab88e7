/*
 * Builds and splits the id-and-key blob: a 36-character random UUID stored one byte per character,
 * a '\n' byte, then 64 SecureRandom bytes, 101 bytes in all. containsIdAndKey accepts a blob only
 * at exactly that length, and extractId and extractKey cut it apart at fixed offsets. The class
 * also makes random passwords and certificate pairs, converts between bytes and hex, and
 * classifies transporter version strings and access-denied failures.
 */
package com.company.product.services.deploy.core;

import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.deploy.core.call.CertificatePair;
import com.company.product.services.deploy.smb.services.WindowsServiceControlException;
import com.company.product.utils.certificate.Certificate;
import com.company.product.utils.certificate.CertificateUtils;

import java.security.SecureRandom;
import java.util.UUID;

import javax.security.auth.x500.X500PrivateCredential;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.RandomStringUtils;

public class DeployUtils {

    private static final int ID_SIZE = 36;

    private static final int KEY_SIZE = 64;

    /**
     * 37 skips the id and its '\n'; for a 101-byte blob, extractKey returns bytes 37 to 100, the
     * 64-byte key.
     */
    private static final int KEY_START_POSITION = ID_SIZE + 1;

    public static byte[] generateIdAndKey() {
        return concatIdAndKey(generateId(), generateKey());
    }

    /**
     * Makes no length checks, so any id and key work, but only a 36-byte id and a 64-byte key give
     * the layout the other methods read.
     */
    public static byte[] concatIdAndKey(byte[] id, byte[] key) {
        byte[] output = new byte[id.length + 1 + key.length];
        System.arraycopy(id, 0, output, 0, id.length);
        output[id.length] = '\n';
        System.arraycopy(key, 0, output, id.length + 1, key.length);
        return output;
    }

    /**
     * UUID text is ASCII hex digits and hyphens, so each char fits in one byte unchanged.
     */
    public static byte[] generateId() {
        String uuid = UUID.randomUUID().toString();
        byte[] id = new byte[uuid.length()];
        for (int i = 0; i < uuid.length(); i++) {
            id[i] = (byte) uuid.charAt(i);
        }
        return id;
    }

    /**
     * Each char is cut to its low 8 bits; the result has the string's length whatever that is, and
     * a null uuid throws NullPointerException.
     */
    public static byte[] generateIdByUuid(String uuid) {
        byte[] id = new byte[uuid.length()];
        for (int i = 0; i < uuid.length(); i++) {
            id[i] = (byte) uuid.charAt(i);
        }
        return id;
    }

    public static String convertIdByteToString(byte[] id) {
        char[] buffer = new char[id.length];
        for (int i = 0; i < id.length; i++) {
            buffer[i] = (char) id[i];
        }
        return new String(buffer);
    }

    public static String generatePassword() {
        // Ten characters, letters and digits only, drawn with a fresh SecureRandom.
        return RandomStringUtils.random(10, 0, 0, true, true, null, new SecureRandom());
    }

    public static byte[] generateKey() {
        byte[] key = new byte[KEY_SIZE];
        new SecureRandom().nextBytes(key);
        return key;
    }

    public static boolean containsId(byte[] fileContent) {
        // Only a lower bound: any array of 36 or more bytes passes, whether or not a key follows.
        return fileContent != null && fileContent.length >= ID_SIZE;
    }

    public static boolean containsIdAndKey(byte[] fileContent) {
        return fileContent != null && fileContent.length == KEY_START_POSITION + KEY_SIZE;
    }

    public static byte[] extractKey(byte[] idAndKey) {
        // An array shorter than 37 bytes gives a negative size and a NegativeArraySizeException.
        byte[] key = new byte[idAndKey.length - KEY_START_POSITION];
        System.arraycopy(idAndKey, KEY_START_POSITION, key, 0, idAndKey.length - KEY_START_POSITION);
        return key;
    }

    public static byte[] extractId(byte[] fileContent) {
        byte[] id = new byte[ID_SIZE];
        // Throws an IndexOutOfBoundsException if fileContent has fewer than 36 bytes, so check
        // containsId first.
        System.arraycopy(fileContent, 0, id, 0, ID_SIZE);
        return id;
    }

    public static CertificatePair generateCertificate(String subject, String issuer) throws WindowsServiceControlException {

        try {
            X500PrivateCredential rootCredential = CertificateUtils.createRootCredential("CN=" + subject,
                    "CN=" + issuer, "root");

            Certificate cer = CertificateUtils.createCertificate(rootCredential);
            // The thumbprint comes from the root credential's certificate, and the PEM from the
            // certificate made from it; any exception is rethrown as
            // WindowsServiceControlException.
            return new CertificatePair(cer.getPem(), CertificateUtils.getThumbPrint(rootCredential.getCertificate()));

        } catch (Exception e) {
            throw new WindowsServiceControlException(e);
        }
    }

    public static String encodeHex(byte[] data) {
        return (data == null) ? null : Hex.encodeHexString(data);
    }

    public static byte[] decodeHex(String data) {
        try {
            // Null passes through. Malformed hex, such as an odd length, prints a stack trace and
            // also returns null, so a null result alone doesn't show which case happened.
            return (data == null) ? null : Hex.decodeHex(data);
        } catch (DecoderException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isPhysicalTransporter(String version) {
        // Matches the letter anywhere, e.g. "1.0-p" is physical; a string holding both "p" and "n"
        // counts as both physical and NAS.
        return (version != null) && version.contains(RemoteDeployConstants.PHYSICAL_TRANSPORTER_VERSION_NOTATION);
    }

    public static boolean isNasTransporter(String version) {
        return (version != null) && version.contains(RemoteDeployConstants.NAS_TRANSPORTER_VERSION_NOTATION);
    }

    public static boolean isAccessDeniedException(Throwable t) {
        // Only looks at t itself; a PackageDeploymentServiceException wrapped as a cause is not
        // examined.
        return (t instanceof PackageDeploymentServiceException) &&
                ((PackageDeploymentServiceException) t).isAccessDenied();
    }

}
