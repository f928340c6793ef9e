/* Stand-in for the Auth0 tenant (a sign-in service that can't be had here): a loopback HTTPS server
   with the endpoints the Auth0 SDK calls, its users signed up by the example or the test. */
package stubs;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class Tenant extends Dispatcher {
    private static final HeldCertificate CERTIFICATE =
            new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    private static final Gson GSON = new Gson();
    private static final Base64.Encoder BASE64URL = Base64.getUrlEncoder().withoutPadding();

    static {
        // Trusted by the SDK's HTTP client, which is built in the plug-in's "init".
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("tenant", CERTIFICATE.certificate());
            File file = File.createTempFile("tenant-trust", ".p12");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                trust.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final KeyPair signingKey;
    /** Username to password. */
    public final Map<String, String> users = new ConcurrentHashMap<>();
    /** Seconds that the tokens it issues from now on stay valid. */
    public volatile long lifetime = 86400;
    /** What the last authorize request asked. */
    public volatile Map<String, String> lastAuthorize;
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    /** Refresh token to the grant that it renews; removing one revokes it. */
    public final Map<String, Map<String, String>> refreshTokens = new ConcurrentHashMap<>();
    public final String domain;

    public Tenant() throws IOException, GeneralSecurityException {
        signingKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build()
                .sslSocketFactory(), false);
        server.setDispatcher(this);
        server.start();
        domain = "localhost:" + server.getPort();
    }

    public void close() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            String path = request.getRequestUrl().encodedPath();
            if (path.equals("/authorize")) {
                return authorize(request);
            } else if (path.equals("/oauth/token")) {
                return token(GSON.fromJson(request.getBody().clone().readUtf8(), Map.class));
            } else if (path.equals("/.well-known/jwks.json")) {
                RSAPublicKey key = (RSAPublicKey) signingKey.getPublic();
                return json(200, Map.of("keys", List.of(Map.of("kty", "RSA", "use", "sig", "alg", "RS256",
                        "kid", "tenant", "n", encode(key.getModulus()), "e", encode(key.getPublicExponent())))));
            }
            return new MockResponse().setResponseCode(404);
        } catch (GeneralSecurityException e) {
            return new MockResponse().setResponseCode(500).setBody(e.toString());
        }
    }

    /** The sign-in page's form: the browser posts username and password to the authorize URL. */
    private MockResponse authorize(RecordedRequest request) {
        // Auth0's /authorize only redirects to its hosted login page, whereas this stub reads the
        // username and password from the request body itself and at once redirects back with a
        // code or an error.
        HttpUrl url = request.getRequestUrl();
        Map<String, String> asked = new HashMap<>();
        for (String name : url.queryParameterNames()) {
            asked.put(name, url.queryParameter(name));
        }
        lastAuthorize = asked;
        HttpUrl form = HttpUrl.get("https://form/?" + request.getBody().readUtf8());
        String username = form.queryParameter("username");
        String back;
        if (!signsIn(username, form.queryParameter("password"))) {
            back = "error=access_denied&error_description=Wrong%20email%20or%20password.";
        } else {
            String code = UUID.randomUUID().toString();
            Map<String, String> grant = new HashMap<>(asked);
            // The subject is the bare username here, whereas Auth0 sets sub to the user's id.
            grant.put("sub", username);
            // Codes here stay valid until redeemed, whereas Auth0 lets unused codes expire.
            codes.put(code, grant);
            back = "code=" + code;
        }
        return new MockResponse().setResponseCode(302).setHeader("Location",
                asked.get("redirect_uri") + "?" + back + "&state=" + asked.get("state"));
    }

    private boolean signsIn(String username, String password) {
        return username != null && users.getOrDefault(username, "").equals(password);
    }

    private MockResponse token(Map<String, String> body) throws GeneralSecurityException {
        Map<String, String> grant;
        switch (String.valueOf(body.get("grant_type"))) {
            case "http://auth0.com/oauth/grant-type/password-realm":
                // The realm parameter is ignored, so any user in users signs in, while Auth0
                // checks the user against the named connection.
                String username = body.get("username");
                if (!signsIn(username, body.get("password"))) {
                    return invalidGrant("Wrong email or password.");
                }
                grant = pick(body, "scope", "audience");
                grant.put("sub", username);
                break;
            case "authorization_code":
                grant = codes.remove(String.valueOf(body.get("code")));
                if (grant == null || !grant.get("redirect_uri").equals(body.get("redirect_uri"))
                        || !grant.get("code_challenge").equals(BASE64URL.encodeToString(MessageDigest
                        .getInstance("SHA-256").digest(body.get("code_verifier").getBytes(StandardCharsets.US_ASCII))))) {
                    return invalidGrant("Invalid authorization code");
                }
                break;
            case "refresh_token":
                grant = refreshTokens.get(String.valueOf(body.get("refresh_token")));
                if (grant == null) {
                    return invalidGrant("Unknown or invalid refresh token.");
                }
                grant = new HashMap<>(grant);
                grant.remove("nonce");
                break;
            default:
                return json(403, Map.of("error", "unsupported_grant_type"));
        }
        long now = System.currentTimeMillis() / 1000;
        // client_id is never checked and no profile or email claims are added, unlike Auth0, which
        // rejects unknown clients and adds such claims for those scopes.
        Map<String, Object> idClaims = new HashMap<>(Map.of("iss", "https://" + domain + "/", "sub", grant.get("sub"),
                "aud", body.get("client_id"), "iat", now, "exp", now + lifetime));
        Map<String, Object> accessClaims = new HashMap<>(idClaims);
        idClaims.putAll(pick(grant, "nonce"));
        // The access token is always a signed JWT, without aud when no audience was asked, whereas
        // Auth0 then issues an opaque access token.
        accessClaims.put("aud", grant.get("audience"));
        accessClaims.putAll(pick(grant, "scope"));
        Map<String, Object> response = new HashMap<>(Map.of("token_type", "Bearer", "expires_in", lifetime,
                "id_token", sign(idClaims), "access_token", sign(accessClaims)));
        response.putAll(pick(grant, "scope"));
        if (grant.getOrDefault("scope", "").contains("offline_access")) {
            String refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, grant);
            response.put("refresh_token", refreshToken);
        }
        return json(200, response);
    }

    private static Map<String, String> pick(Map<String, String> from, String... names) {
        Map<String, String> picked = new HashMap<>();
        for (String name : names) {
            if (from.get(name) != null) {
                picked.put(name, from.get(name));
            }
        }
        return picked;
    }

    /** A JWT signed RS256 with the key that /.well-known/jwks.json serves. */
    private String sign(Map<String, Object> claims) throws GeneralSecurityException {
        String content = BASE64URL.encodeToString(GSON.toJson(Map.of("alg", "RS256", "typ", "JWT", "kid", "tenant"))
                .getBytes(StandardCharsets.UTF_8)) + "." + BASE64URL.encodeToString(GSON.toJson(claims)
                .getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signingKey.getPrivate());
        signature.update(content.getBytes(StandardCharsets.US_ASCII));
        return content + "." + BASE64URL.encodeToString(signature.sign());
    }

    private static String encode(BigInteger value) {
        return BASE64URL.encodeToString(value.toByteArray());
    }

    private static MockResponse invalidGrant(String description) {
        return json(403, Map.of("error", "invalid_grant", "error_description", description));
    }

    private static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
                .setBody(GSON.toJson(body));
    }
}
