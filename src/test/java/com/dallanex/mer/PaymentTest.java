/*
 * Tests the merchant-side client against a local stub payment platform. At class start the code
 * makes two RSA key pairs, writes the platform's public key and the merchant's private key as PEM
 * files in the working directory, and starts a PaymentPlatform on a free port. That server signs
 * with the platform private key and checks requests with the merchant public key. Tests post, get
 * and redirect through MerRemoteUMF, check inbound front and back requests through UMFRemoteMer,
 * and round-trip CipherUtil. All tests share the static keys, server and url, so the PEM files on
 * disk must stay matched to the running server; the cipher test swaps one file and puts it back.
 */
package com.dallanex.mer;

import static org.junit.Assert.*;

import com.dallanex.dto.UMFResponse.Message;
import com.dallanex.stubs.PaymentPlatform;
import com.dallanex.util.CipherUtil;
import com.dallanex.util.UMFUtil;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PaymentTest {
    /**
     * Also names the merchant private key file, so the file and the ConfigContext merchant ID must
     * agree.
     */
    private static final String MER_ID = "10000001";
    /**
     * Its private half is on disk for the client to sign with; its public half goes to the stub so
     * it can check those signatures.
     */
    private static KeyPair merchant;
    private static KeyPair platform;
    private static PaymentPlatform server;
    private static String url;

    /**
     * Each call gives a new, unrelated pair; the refusal test relies on this to get a platform key
     * the client has never seen.
     */
    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    /** Writes a key as PEM into the working directory, where SignVerProp.properties names it. */
    private static void pem(String file, Key key) throws Exception {
        // The label follows the key kind: getEncoded gives PKCS#8 bytes for an RSA private key and
        // X.509 SubjectPublicKeyInfo for a public one, which are what these labels mark.
        String type = key instanceof PrivateKey ? "PRIVATE KEY" : "PUBLIC KEY";
        // The MIME encoder wraps the Base64 at 64 characters with "\n", the usual PEM body layout.
        String text = "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(key.getEncoded())
                + "\n-----END " + type + "-----\n";
        // Files.write replaces an existing file, so a later call with the same name swaps the key
        // the client reads.
        Files.write(Paths.get(file), text.getBytes(StandardCharsets.US_ASCII));
    }

    @BeforeClass
    public static void platform() throws Exception {
        // The platform pair signs responses and inbound requests; the merchant pair signs outgoing
        // requests.
        merchant = keyPair();
        platform = keyPair();
        pem("umf_public_key.pem", platform.getPublic());
        pem(MER_ID + "_private_key.pem", merchant.getPrivate());
        // Port 0 lets the stub bind any free port; getPort then gives the real one for url.
        server = new PaymentPlatform(0, platform.getPrivate(), merchant.getPublic());
        url = "http://127.0.0.1:" + server.getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Base64 SHA256withRSA over the UTF-8 bytes; signing with the platform pair makes a request
     * that UMFRemoteMer should accept as coming from the platform.
     */
    private static String sign(String text, KeyPair kp) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(kp.getPrivate());
        s.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    @Test
    public void postAndGetReturnThePlatformsSignedMessage() throws Exception {
        Map<String, Object> order = new HashMap<String, Object>();
        order.put("order_id", "o1");
        order.put("amount", "100");
        // The stub echoes the posted fields in data and answers ret_code "0000" in meta.
        Message<Map> posted = MerRemoteUMF.post(new ConfigContext(url + "/payments", MER_ID), order, Map.class);
        assertEquals("0000", posted.getMeta().getRet_code());
        assertEquals("o1", posted.getData().get("order_id"));
        assertEquals("100", posted.getData().get("amount"));

        Map<String, String> query = new HashMap<String, String>();
        query.put("order_id", "o2");
        // Space, '&', '=' and a non-ASCII character would each break a query string built without
        // encoding; the echo must come back unchanged.
        query.put("note", "a b&c=中");
        Message<Map> got = MerRemoteUMF.get(new ConfigContext(url + "/payments", MER_ID), query, Map.class);
        assertEquals("success", got.getMeta().getRet_msg());
        assertEquals("a b&c=中", got.getData().get("note"));
    }

    @Test
    public void urlFormsGoUnsigned() throws Exception {
        // UMFUtil.post takes a bare URL and no merchant ID, yet the stub still answers and echoes
        // order_id.
        Message<Map> posted = UMFUtil.post(url + "/payments", Collections.singletonMap("order_id", "o9"), Map.class);
        assertEquals("o9", posted.getData().get("order_id"));
    }

    @Test
    public void aForeignSignatureOrAClosedPlatformIsRefused() throws Exception {
        // This platform signs with a private key whose public half is in no PEM file, so the
        // client's check of the response fails.
        PaymentPlatform other = new PaymentPlatform(0, keyPair().getPrivate(), merchant.getPublic());
        ConfigContext context = new ConfigContext("http://127.0.0.1:" + other.getPort() + "/payments", MER_ID);
        try {
            MerRemoteUMF.post(context, new HashMap<String, Object>(), Map.class);
            fail("a response with a foreign signature was taken");
        } catch (Exception e) {
            assertEquals("商户验签失败", e.getMessage());
        } finally {
            // Stopping it here leaves context pointing at a port with nothing listening, which the
            // second post relies on.
            other.stop();
        }
        try {
            MerRemoteUMF.post(context, new HashMap<String, Object>(), Map.class);
            fail("a closed platform answered");
        } catch (Exception e) {
            assertEquals("Connection refused: connect", e.getMessage());
        }
    }

    @Test
    public void redirectsSendTheServletResponseToTheLocation() throws Exception {
        String[] location = new String[1];
        // The proxy answers only sendRedirect; any other call fails the assertion inside the
        // handler.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { HttpServletResponse.class }, (proxy, method, args) -> {
                    assertEquals("sendRedirect", method.getName());
                    location[0] = (String) args[0];
                    return null;
                });
        MerRemoteUMF.redirectPost(new ConfigContext(url + "/redirect", MER_ID),
                new HashMap<String, Object>(Collections.singletonMap("order_id", "o5")), response);
        assertEquals(url + "/page", location[0]);
        // Cleared so the next assertion proves redirectGet set the location itself.
        location[0] = null;
        MerRemoteUMF.redirectGet(new ConfigContext(url + "/redirect", MER_ID), Collections.singletonMap("order_id", "o6"),
                response);
        assertEquals(url + "/page", location[0]);
    }

    /**
     * A request as a servlet container hands it on. The platform encodes each value once more than
     * the URL needs, so getParameter still gives it URL-encoded.
     */
    private static HttpServletRequest request(String method, Map<String, String> params, String signHeader, String body) {
        // Only the calls the verifying code is expected to make are answered; any other method
        // throws, so an unexpected call shows up at once.
        return (HttpServletRequest) Proxy.newProxyInstance(PaymentTest.class.getClassLoader(),
                new Class[] { HttpServletRequest.class }, (proxy, m, args) -> {
                    switch (m.getName()) {
                    case "getMethod": return method;
                    case "getParameterNames": return Collections.enumeration(params.keySet());
                    case "getParameter": return URLEncoder.encode(params.get(args[0]), "UTF-8");
                    case "getHeader": return "Signature".equals(args[0]) ? signHeader : null;
                    case "getReader": return new BufferedReader(new StringReader(body));
                    default: throw new UnsupportedOperationException(m.getName());
                    }
                });
    }

    @Test
    public void frontRequestIsCheckedAgainstThePlatformKey() throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("ret_msg", "ok");
        params.put("order_id", "o3");
        params.put("ret_code", "0000");
        // The map keeps insertion order, yet the signed text is
        // "order_id=o3&ret_code=0000&ret_msg=ok", so verification passes only if the names are
        // sorted and Signature is left out.
        params.put("Signature", sign("order_id=o3&ret_code=0000&ret_msg=ok", platform));
        Message<Map<String, String>> msg = UMFRemoteMer.getFrontReqMessage(request("GET", params, null, null));
        // ret_code and ret_msg go to meta, so data holds only order_id.
        assertEquals(Collections.singletonMap("order_id", "o3"), msg.getData());
        assertEquals("0000", msg.getMeta().getRet_code());
        assertEquals("ok", msg.getMeta().getRet_msg());

        try {
            // Same valid signature, but the method is rejected first.
            UMFRemoteMer.getFrontReqMessage(request("POST", params, null, null));
            fail("a POST was taken as a front request");
        } catch (RuntimeException e) {
            assertEquals("request method error:POST", e.getMessage());
        }
        // The signature still covers o3, so the rebuilt text no longer matches it.
        params.put("order_id", "o4");
        try {
            UMFRemoteMer.getFrontReqMessage(request("GET", params, null, null));
            fail("a tampered front request was taken");
        } catch (RuntimeException e) {
            assertEquals("Verify UMF signature failure", e.getMessage());
        }
    }

    @Test
    public void backRequestIsCheckedAgainstThePlatformKey() throws Exception {
        String json = "{\"meta\":{\"ret_code\":\"0000\",\"ret_msg\":\"paid\"},\"data\":{\"order_id\":\"o7\"}}";
        Message<Map> msg = UMFRemoteMer.getBackReqMessage(
                request("POST", null, sign(json, platform), "version=4.0&" + json), Map.class);
        assertEquals("paid", msg.getMeta().getRet_msg());
        assertEquals("o7", msg.getData().get("order_id"));
        try {
            UMFRemoteMer.getBackReqMessage(
                    request("POST", null, sign(json, platform), "version=4.0&" + json.replace("o7", "o8")), Map.class);
            fail("a tampered back request was taken");
        } catch (RuntimeException e) {
            assertEquals("Verify UMF signature failure", e.getMessage());
        }
    }

    @Test
    public void cipherUtilDecryptsWhatWasEncryptedForTheKeyPair() throws Exception {
        // CipherUtil.encrypt reads umf_public_key.pem and decrypt reads the merchant private key,
        // so the merchant public key must sit in that file for the round trip to work.
        pem("umf_public_key.pem", merchant.getPublic());
        try {
            assertEquals("<xml>卡号</xml>", CipherUtil.decrypt(MER_ID, CipherUtil.encrypt("<xml>卡号</xml>")));
        } finally {
            // Put back in finally so later tests still check platform signatures against the right
            // key.
            pem("umf_public_key.pem", platform.getPublic());
        }
    }
}
