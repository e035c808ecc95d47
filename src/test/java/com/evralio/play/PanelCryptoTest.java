/*
 * Checks PanelCrypto.decryptHybridResponse both ways. Text that is not an envelope comes back
 * unchanged. An envelope that StandInServer builds for the device's public key opens to the
 * original JSON. The device key pair comes from the in-process AndroidKeyStore provider, which is
 * installed before ensureKeyPair.
 */
package com.evralio.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.evralio.play.network.PanelCrypto;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.AEADBadTagException;

import standin.AndroidKeyStoreProvider;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PanelCryptoTest {

    @Test
    public void plainRepliesComeBackAsTheyAre() throws Exception {
        assertEquals("não é json", PanelCrypto.decryptHybridResponse("não é json"));
        assertEquals("{\"ok\":true}", PanelCrypto.decryptHybridResponse("{\"ok\":true}"));
        // Even a JSON object with a ct field is returned as it is when enc is 0.
        assertEquals("{\"enc\":0,\"ct\":\"x\"}", PanelCrypto.decryptHybridResponse("{\"enc\":0,\"ct\":\"x\"}"));
    }

    @Test
    public void anEnvelopeOpensWithTheDeviceKeyAndATamperedTagFails() throws Exception {
        AndroidKeyStoreProvider.install();
        PanelCrypto.ensureKeyPair();
        // The exported Base64 X.509 key is turned back into a PublicKey so the server side can
        // encrypt to the device.
        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(PanelCrypto.getPublicKeyBase64())));
        String envelope = StandInServer.envelope("{\"note_title\":\"Olá\"}", pub);

        assertEquals("{\"note_title\":\"Olá\"}", PanelCrypto.decryptHybridResponse(envelope));

        JSONObject tampered = new JSONObject(envelope);
        byte[] tag = Base64.getDecoder().decode(tampered.getString("tag"));
        // Flipping one bit of the authentication tag must make decryption throw
        // AEADBadTagException instead of returning altered text.
        tag[0] ^= 1;
        tampered.put("tag", Base64.getEncoder().encodeToString(tag));
        assertThrows(AEADBadTagException.class, () -> PanelCrypto.decryptHybridResponse(tampered.toString()));
    }
}
