/*
 * Stands in for the JustPay identity server behind app.identity.Config.LC_SERVER_URL (the device
 * identity and certificate signing the bank-account mandate needs). Requests carry
 * {"data": "RSA(aesKey):AES(json)"} made with the key_encipher certificate of res/raw/justpay.json,
 * whose private key this server holds; replies carry data AES-encrypted with the request's key.
 * It issues challenges for JustPay users (BankAccountEndpoints), answers the identity for a
 * challenge, signs the device's certificate request with its key, records the certificate's
 * upload and reports the state of a certificate by its serial.
 */
package backend;

import android.content.Context;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemReader;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.identity.Config;
import app.trust.TrustManager;
import device.SoftAndroidKeyStore;

public final class IdentityEndpoints {

    /** The private key of the key_encipher (and signing) certificate in res/raw/justpay.json. */
    private static final String SERVER_KEY = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQDSqevyfSVnSkUMgu8pSgCvhYxX6LLni2Hv0MGNxWmJw98k+Ct9KTEFnxNrZN1vkazR4BMm6naW/kpq5Bg9r7DWEcKsFNsIs7atBGV2kbtyX3cGvOMK8IHBFakdQ4Paz5HReozqMz3JPLC6OPOmiPfR11K5eRD3A3TUXvNbNHRoDZ6t6TM9waMdDY3TmotQ4HlNZSt2UzJeSGXauzalhynMIuN+Nyo0jwL9BCPVP35EiiZ9xioyxXoX6DzMqJOwyPDVMuM1EnF+2RHtZ/bvGkiN7lKYnbu9HZZlCn6+comD0hXvgzVi7Sm/UPnXe8FIr75OjaOU5o2fXEOiZQMQBbM1AgMBAAECggEABg4qVEY/bMoLiA68O/SYZnMxRvACZhNxYjvrt5Aeg34+cmKYmJ8DFx7gDdM2/9dkUoTdW0Ro2j6lYI/9fmOhcqKaDoMFWylHRyivZFdPpKIuQRXtQZakmpDT02qDmY0j3nozHyKph2V+MvjvtmONGnQIOOdlxgpMZM2OszPW/Yw+G12C106E2/MUW0O22E4Jsbe86qWV+LdBrp0hEcYKoKFRitFz/QMwf+qD0qwMgkAUNPgDJuZgVkcTrHcH/1oFSMbDJMM2I7bo1smUsPfiJmgLMnAYgEbl4875/1MXGii7JFWkIIHR/z1S71dJRZPV1vu0boSfKOlfN5COy5UYIQKBgQD0damipKEkTr9iAzKctNcc+0C6wcBQ3slZRyUogSEjSfpTqWqx5otupwTjq/Usg0v5zu1kx8R2ZknAhL3wAZgUD3ZUA+Mi4/95r3YpDTBRrg0qU4i1voVg8BpF/tii8bEVrFXb60C5/etFibzScaXAgbRs+8ftOmZetojvIMxt6QKBgQDcm9SBZxGGN2pQdYlf6qeLDDu6Y9Z//iWoRqrx1bMvz5lb35bmJ15Jvft7JEeTrYoo2CEUDx8D4HJhYasIJAETnshWuWKpZKXu/AhTM/Gj1IT+E6hsi4Sy37dOzdu5jjXqSvPibhYmLGmDSntBWNvrpFvxV7gti2arhxU9sJBPbQKBgGr0A7jN8FaTQXZfUchv8mGSp7pNxJddMZim4OH8xQPMfQIXcD/PTxelaSU2+bh05UuxNfnO0OzASeo56WPVPrUgIrQVU03TlNWnZ7oENCy4SrhG/dwONAq6YbRYEG4R8lk6IgJqxdHZ/xJYdc1YvZ0g4lCAQ/NNhrZPhE+i+O3pAoGBAKodvFQBD8Fo8CGVUVbWk1YlG9XScTEH4TAPNnkAKooe0wrGsw1NpGbHCqrdwhg+BUET0QYv1uHdbTZs4z+GzBG+Koy9rjgjtdVBIoZOkvKbyeZHcGQrfiuVWjx5gAtpf2fpXoHoFEphiwfEIqG0jPn8Jy5HT25HheeVZirJAa9NAoGAJTTtYoanWJV+QgF8L8TwlY7moqOEW6tJhnNfUKQDkHGLny1ROd7RprpzbNmIprxzUarQsorqY4Mn2sqBPP7uyx6dP6u97sD6UnxXkBRNn8qAvzc6CysK/r784M5eKIBGiwslp2yLZfxKJVh5UQ10ENcu07tdZscUDJFFuadkkcQ=";

    /** Challenges issued to JustPay users: challenge -> {jpUserId, deviceId}; used once. */
    final Map<String, JSONObject> challenges = new ConcurrentHashMap<>();
    /** Certificates signed: serial (uppercase hex) -> {state, jpUserId, deviceId, uploaded}. */
    final Map<String, JSONObject> certificates = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> requests = new ConcurrentHashMap<>();
    private final PrivateKey serverKey;
    private final SecureRandom random = new SecureRandom();

    private IdentityEndpoints() throws Exception {
        serverKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(SERVER_KEY)));
    }

    /**
     * Points the identity SDK at this server as BASE_URL is pointed: the device's key store, the
     * SDK's config loaded (it sets LC_SERVER_URL from justpay.json), then LC_SERVER_URL here.
     */
    static void point(BackendStub b) {
        SoftAndroidKeyStore.install();
        Context app = RuntimeEnvironment.getApplication();
        if (app != null) TrustManager.getInstance(app);
        Config.LC_SERVER_URL = "http://127.0.0.1:" + b.port() + "/";
    }

    /** A new one-time challenge for the user's device. */
    String issueChallenge(String jpUserId, String deviceId) throws Exception {
        String challenge = UUID.randomUUID().toString().replace("-", "");
        challenges.put(challenge, new JSONObject().put("jpUserId", jpUserId).put("deviceId", deviceId));
        return challenge;
    }

    /** Whether a valid, uploaded certificate was issued to this user's device. */
    boolean hasIdentity(String jpUserId, String deviceId) {
        for (JSONObject c : certificates.values()) {
            if (c.optBoolean("uploaded") && "V".equals(c.optString("state"))
                    && jpUserId.equals(c.optString("jpUserId")) && deviceId.equals(c.optString("deviceId"))) return true;
        }
        return false;
    }

    /**
     * The signed message of a valid signature (CMS, Base64) made with a valid certificate this
     * server issued to the user's device; null otherwise.
     */
    String signedBy(String signature, String jpUserId, String deviceId) {
        try {
            org.bouncycastle.cms.CMSSignedData data = new org.bouncycastle.cms.CMSSignedData(Base64.getMimeDecoder().decode(signature));
            for (org.bouncycastle.cms.SignerInformation signer : data.getSignerInfos().getSigners()) {
                for (Object holder : data.getCertificates().getMatches(signer.getSID())) {
                    X509CertificateHolder cert = (X509CertificateHolder) holder;
                    JSONObject c = certificates.get(cert.getSerialNumber().toString(16).toUpperCase());
                    if (c != null && "V".equals(c.optString("state")) && jpUserId.equals(c.optString("jpUserId")) && deviceId.equals(c.optString("deviceId"))
                            && signer.verify(new org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
                        return new String((byte[]) data.getSignedContent().getContent(), StandardCharsets.UTF_8);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    static IdentityEndpoints register(BackendStub b) throws Exception {
        IdentityEndpoints id = new IdentityEndpoints();
        b.on("POST", "/v2/client/identity", r -> id.answer(r, in -> {
            JSONObject c = id.challenges.get(in.optString("challenge"));
            if (c == null) return error(404, "Unknown challenge");
            String subject = "CN=" + c.getString("jpUserId") + ",SERIALNUMBER=Android-" + c.getString("deviceId");
            return new JSONObject().put("subject", subject).put("challenge_password", in.getString("challenge"));
        }));
        b.on("POST", "/v2/client/certificate/sign", r -> id.answer(r, in -> {
            JSONObject c = id.challenges.remove(in.optString("challenge"));
            if (c == null) return error(404, "Unknown challenge");
            PKCS10CertificationRequest csr = csr(in.getString("csr"));
            if (!in.getString("challenge").equals(challengePassword(csr))) return error(403, "Challenge password does not match");
            return id.sign(csr, c);
        }));
        b.on("PUT", "/v2/client/certificate/sign", r -> id.answer(r, in -> {
            JSONObject old = id.certificates.get(in.optString("certificate_serial"));
            if (old == null) return error(404, "Unknown certificate");
            old.put("state", "R");
            return id.sign(csr(in.getString("csr")), old);
        }));
        b.on("POST", "/v2/client/certificate", r -> id.answer(r, in -> {
            JSONObject req = id.requests.remove(in.optString("certificate_id"));
            if (req == null) return error(404, "Unknown request");
            X509CertificateHolder sent = new X509CertificateHolder(new PemReader(new StringReader(in.getString("certificate_pem"))).readPemObject().getContent());
            JSONObject c = id.certificates.get(sent.getSerialNumber().toString(16).toUpperCase());
            if (c == null || !c.getString("request").equals(req.getString("request"))) return error(400, "Certificate does not match the request");
            c.put("uploaded", true);
            return new JSONObject();
        }));
        b.on("POST", "/v2/client/certificate/status", r -> id.answer(r, in -> {
            JSONObject c = id.certificates.get(in.optString("certificate_serial"));
            if (c == null) return error(404, "Unknown certificate");
            return new JSONObject().put("certificate_state", c.getString("state"));
        }));
        return id;
    }

    private interface Body {
        JSONObject handle(JSONObject in) throws Exception;
    }

    /** Decrypts the request, runs the handler and encrypts its data; an "error" key is sent plain. */
    private BackendStub.Res answer(BackendStub.Req r, Body body) throws Exception {
        String[] parts = new JSONObject(r.text()).getString("data").split(":");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, serverKey);
        byte[] key = rsa.doFinal(Base64.getDecoder().decode(parts[0]));
        byte[] payload = Base64.getDecoder().decode(parts[1]);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOfRange(payload, 0, 16)));
        JSONObject in = new JSONObject(new String(aes.doFinal(payload, 16, payload.length - 16), StandardCharsets.UTF_8));
        JSONObject out = body.handle(in);
        if (out.has("error")) return BackendStub.Res.json(new JSONObject().put("status", "error").put("error", out.get("error")));
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] cipher = aes.doFinal(out.toString().getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[16 + cipher.length];
        System.arraycopy(iv, 0, data, 0, 16);
        System.arraycopy(cipher, 0, data, 16, cipher.length);
        return BackendStub.Res.json(new JSONObject().put("status", "success").put("data", Base64.getEncoder().encodeToString(data)));
    }

    /** Issues a certificate for the request's key and subject, signed with this server's key. */
    private JSONObject sign(PKCS10CertificationRequest csr, JSONObject holder) throws Exception {
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) return error(400, "Invalid certificate request");
        X500Name issuer = new X500Name(Config.keySigner.getSubjectX500Principal().getName());
        BigInteger serial = new BigInteger(63, random);
        Date now = new Date();
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(issuer, serial, now, new Date(now.getTime() + 365L * 86400000L),
                csr.getSubject(), new JcaPKCS10CertificationRequest(csr).getPublicKey())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(serverKey));
        String requestId = UUID.randomUUID().toString();
        certificates.put(serial.toString(16).toUpperCase(), new JSONObject().put("state", "V").put("request", requestId)
                .put("jpUserId", holder.getString("jpUserId")).put("deviceId", holder.getString("deviceId")).put("uploaded", false));
        requests.put(requestId, new JSONObject().put("request", requestId));
        StringWriter pem = new StringWriter();
        try (JcaPEMWriter w = new JcaPEMWriter(pem)) {
            w.writeObject(cert);
        }
        return new JSONObject().put("certificate", pem.toString()).put("request_id", requestId);
    }

    private static PKCS10CertificationRequest csr(String pem) throws Exception {
        return new PKCS10CertificationRequest(new PemReader(new StringReader(pem)).readPemObject().getContent());
    }

    private static String challengePassword(PKCS10CertificationRequest csr) {
        for (org.bouncycastle.asn1.pkcs.Attribute a : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword)) {
            for (ASN1Encodable v : a.getAttributeValues()) return v.toString();
        }
        return "";
    }

    private static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }
}
