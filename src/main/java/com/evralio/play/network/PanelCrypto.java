package com.evralio.play.network;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class PanelCrypto {

    private static final String TAG = "PanelCrypto";

    // Keystore
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "panel_device_key_v1";

    private PanelCrypto() {}

    /**
     * Gera o par de chaves RSA no Keystore, se ainda não existir.
     */
    public static void ensureKeyPair() throws Exception {
        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        ks.load(null);

        // The key pair is generated once per alias and persists in the keystore, so the public key
        // sent to the server stays the same across launches.
        if (!ks.containsAlias(KEY_ALIAS)) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA,
                    ANDROID_KEYSTORE
            );

            // SHA-1 must stay among the allowed digests because rsaDecryptAesKey uses OAEP with
            // SHA-1, and the keystore rejects a digest the key was not created with.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
                    .setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .build();

            kpg.initialize(spec);
            kpg.generateKeyPair();

            Log.d(TAG, "KeyPair gerado: " + KEY_ALIAS);
        }
    }

    /**
     * Extrai a chave pública do Keystore em Base64 (X.509) para enviar ao servidor.
     */
    public static String getPublicKeyBase64() throws Exception {
        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        ks.load(null);

        Certificate cert = ks.getCertificate(KEY_ALIAS);
        // Returns an empty string when no key pair exists, so ensureKeyPair must run first.
        if (cert == null || cert.getPublicKey() == null) return "";

        byte[] encodedPub = cert.getPublicKey().getEncoded(); // X.509 DER
        return Base64.encodeToString(encodedPub, Base64.NO_WRAP);
    }

    /**
     * Descriptografa a resposta híbrida:
     * {"enc":1,"ek":"b64","iv":"b64","tag":"b64","ct":"b64"}
     *
     * A tag GCM vem separada e é anexada ao fim do ciphertext.
     */
    public static String decryptHybridResponse(String raw) throws Exception {
        JSONObject env;
        try {
            env = new JSONObject(raw);
        } catch (Exception e) {
            // Não é JSON => devolve como está
            return raw;
        }

        boolean hasEnc = env.has("enc");
        // Accepts enc as true or 1. Any other value, such as 0 or 2, is treated as a plain
        // response and returned unchanged.
        boolean enc = env.optBoolean("enc") || env.optInt("enc") == 1;

        // se não for envelope, devolve como veio
        if (!hasEnc || !enc) return raw;

        Log.d(TAG, "[CRYPTO] Envelope detectado. Iniciando descriptografia...");

        // A missing ek, iv, ct or tag field throws JSONException to the caller.
        String ekB64  = env.getString("ek");
        String ivB64  = env.getString("iv");
        String ctB64  = env.getString("ct");
        String tagB64 = env.getString("tag");

        byte[] ek  = Base64.decode(ekB64, Base64.NO_WRAP);   // AES key cifrada (RSA/OAEP)
        byte[] iv  = Base64.decode(ivB64, Base64.NO_WRAP);
        byte[] ct  = Base64.decode(ctB64, Base64.NO_WRAP);   // ciphertext
        byte[] tag = Base64.decode(tagB64, Base64.NO_WRAP);

        // 1) descriptografar AES key com chave privada do Keystore (OAEP SHA-1)
        byte[] aesKey = rsaDecryptAesKey(ek);

        // 2) montar ct+tag (GCM no Java espera o tag no fim do ciphertext)
        byte[] ctTag = new byte[ct.length + tag.length];
        // With a 128-bit tag, tag must be 16 bytes; e.g. 100 ciphertext bytes plus 16 tag bytes
        // give 116 bytes, and doFinal throws if authentication fails.
        System.arraycopy(ct, 0, ctTag, 0, ct.length);
        System.arraycopy(tag, 0, ctTag, ct.length, tag.length);

        // 3) AES GCM decrypt
        SecretKeySpec aes = new SecretKeySpec(aesKey, "AES");
        GCMParameterSpec spec = new GCMParameterSpec(128, iv); // 128-bit tag
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, aes, spec);

        byte[] plainBytes = c.doFinal(ctTag);
        String decrypted = new String(plainBytes, StandardCharsets.UTF_8);

        Log.d(TAG, "[CRYPTO] Sucesso! Tamanho decriptado=" + decrypted.length());
        return decrypted;
    }

    private static byte[] rsaDecryptAesKey(byte[] encryptedKey) throws Exception {
        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        ks.load(null);

        PrivateKey pk = (PrivateKey) ks.getKey(KEY_ALIAS, null);
        if (pk == null) throw new IllegalStateException("PrivateKey null");

        // With a 2048-bit key, ek must be 256 bytes; OAEP SHA-1 allows at most 214 plaintext
        // bytes, enough for a 16-, 24- or 32-byte AES key.
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pk);
        return rsa.doFinal(encryptedKey);
    }
}
