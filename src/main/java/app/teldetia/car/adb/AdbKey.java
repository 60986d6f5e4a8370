/*
 * Keeps the RSA key pair the host authenticates with. loadOrCreate reads PKCS#8 and X.509 files
 * from a directory or, if either is missing, generates a 2048-bit pair and saves both. sign()
 * answers an AUTH token, adbPublicKey() builds the blob sent when the device does not know the key
 * yet, and fingerprint() hashes that same blob for logs.
 */
package app.teldetia.car.adb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * The host key ADB trusts. Generated once on first use and stored in the
 * given directory.
 */
public final class AdbKey {

    /** DER prefix of a SHA-1 DigestInfo, used to sign without hashing again. */
    private static final byte[] SHA1_PREFIX = {
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05,
        0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14
    };

    private final PrivateKey privateKey;
    private final RSAPublicKey publicKey;

    public AdbKey(PrivateKey privateKey, RSAPublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public static AdbKey loadOrCreate(File dir) throws IOException, GeneralSecurityException {
        File priv = new File(dir, "adbkey.pk8");
        File pub = new File(dir, "adbkey.x509");
        KeyFactory kf = KeyFactory.getInstance("RSA");

        // Both files are needed; if only one exists, a new pair replaces both.
        if (priv.isFile() && pub.isFile()) {
            PrivateKey p = kf.generatePrivate(
                    new PKCS8EncodedKeySpec(Files.readAllBytes(priv.toPath())));
            RSAPublicKey k = (RSAPublicKey) kf.generatePublic(
                    new X509EncodedKeySpec(Files.readAllBytes(pub.toPath())));
            return new AdbKey(p, k);
        }

        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair kp = gen.generateKeyPair();
        // The result of mkdirs is not checked; if the directory cannot be made, write() fails with
        // an IOException from the stream.
        dir.mkdirs();
        // The private key is saved first, so if saving the public key fails, the next start finds
        // one file and generates a new pair.
        write(priv, kp.getPrivate().getEncoded());
        write(pub, kp.getPublic().getEncoded());
        return new AdbKey(kp.getPrivate(), (RSAPublicKey) kp.getPublic());
    }

    private static void write(File f, byte[] data) throws IOException {
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        }
        // Written to a temporary file first so an interrupted save never leaves a truncated key.
        if (!tmp.renameTo(f)) {
            throw new IOException("cannot save " + f);
        }
    }

    /**
     * Signs an AUTH token: PKCS#1 padding over a SHA-1 DigestInfo prefix and
     * the token. Falls back to a raw RSA cipher when "NONEwithRSA" is missing.
     */
    public byte[] sign(byte[] token) throws GeneralSecurityException {
        // msg is the prefix followed by the token unchanged; the token is not hashed here.
        byte[] msg = new byte[SHA1_PREFIX.length + token.length];
        System.arraycopy(SHA1_PREFIX, 0, msg, 0, SHA1_PREFIX.length);
        System.arraycopy(token, 0, msg, SHA1_PREFIX.length, token.length);
        try {
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initSign(privateKey);
            s.update(msg);
            return s.sign();
        } catch (GeneralSecurityException e) {
            // With the private key, this cipher mode produces the same PKCS#1-padded block over
            // msg.
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, privateKey);
            return c.doFinal(msg);
        }
    }

    /**
     * The public key in adb's format: base64 of a 524 byte blob of
     * little-endian words, then the comment, NUL terminated.
     */
    public byte[] adbPublicKey(String comment) {
        // Layout: word count (4 bytes), n0inv (4), modulus (256), R^2 mod n (256) and exponent
        // (4), 524 bytes in all. words is fixed at 64, which matches the 2048-bit keys generated
        // above.
        final int words = 2048 / 32;
        BigInteger n = publicKey.getModulus();
        byte[] out = new byte[524];
        int o = 0;
        putLe(out, o, words); o += 4;
        BigInteger r32 = BigInteger.ONE.shiftLeft(32);
        // n0inv is -n^-1 mod 2^32, computed from the low 32 bits of the modulus.
        BigInteger n0inv = n.mod(r32).modInverse(r32).negate().mod(r32);
        putLe(out, o, (int) n0inv.longValue()); o += 4;

        writeLe(out, o, n, words * 4); o += words * 4;
        // R is 2^2048, so shifting by words*64 gives R^2 = 2^4096, which is then reduced mod n.
        BigInteger rr = BigInteger.ONE.shiftLeft(words * 64).mod(n);
        writeLe(out, o, rr, words * 4); o += words * 4;

        putLe(out, o, publicKey.getPublicExponent().intValue());

        String b64 = Base64.getEncoder().encodeToString(out);
        // The result is the base64 text, a space, the comment and a NUL.
        return (b64 + " " + comment + "\0").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Copies the len lowest bytes of v's big-endian form in reverse order and pads with zeros; any
     * extra sign byte from toByteArray falls beyond len and is dropped.
     */
    private static void writeLe(byte[] dst, int off, BigInteger v, int len) {
        byte[] be = v.toByteArray();
        for (int i = 0; i < len; i++) {
            int bi = be.length - 1 - i;
            dst[off + i] = bi >= 0 ? be[bi] : 0;
        }
    }

    private static void putLe(byte[] dst, int off, int v) {
        dst[off] = (byte) v;
        dst[off + 1] = (byte) (v >>> 8);
        dst[off + 2] = (byte) (v >>> 16);
        dst[off + 3] = (byte) (v >>> 24);
    }

    /** Short MD5 fingerprint of the public key, for logs. */
    public String fingerprint() {
        try {
            byte[] line = adbPublicKey("x");
            // Stop at the space: the body is the key, the comment after it is not.
            String b64 = new String(line, StandardCharsets.UTF_8);
            b64 = b64.substring(0, b64.indexOf(' '));
            byte[] der = Base64.getDecoder().decode(b64);
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The result is 16 bytes shown as hex pairs joined by colons, 47 characters long.
            byte[] h = md.digest(der);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < h.length; i++) {
                if (i > 0) sb.append(':');
                sb.append(String.format("%02X", h[i] & 0xff));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            return "?";
        }
    }
}
