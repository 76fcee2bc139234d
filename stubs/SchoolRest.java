/*
 * Stand-in for the school's REST server, for the tests: HTTPS on localhost with a certificate that
 * the JVM is set to trust. POST /rest/v1/rpc/rawda_bus_reply_tok with the apikey and p_token it was
 * started with keeps "row:reply" for the driver and answers 200; anything else gets 401.
 */
package iq.rawdati.app;

import java.util.*;
import javax.net.ssl.HttpsURLConnection;
import okhttp3.mockwebserver.*;
import okhttp3.tls.*;
import org.json.JSONObject;

public class SchoolRest extends Dispatcher {
    final MockWebServer web = new MockWebServer();
    final List<String> replies = new Vector<>();
    final String key, token;

    SchoolRest(String key, String token) throws Exception {
        this.key = key; this.token = token;
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HandshakeCertificates hc = new HandshakeCertificates.Builder().heldCertificate(cert).addTrustedCertificate(cert.certificate()).build();
        HttpsURLConnection.setDefaultSSLSocketFactory(hc.sslSocketFactory());
        web.useHttps(hc.sslSocketFactory(), false);
        web.setDispatcher(this);
        web.start();
    }

    String url() { return "https://localhost:" + web.getPort(); }

    @Override public MockResponse dispatch(RecordedRequest r) {
        try {
            JSONObject j = new JSONObject(r.getBody().readUtf8());
            if ("POST".equals(r.getMethod()) && "/rest/v1/rpc/rawda_bus_reply_tok".equals(r.getPath())
                    && key.equals(r.getHeader("apikey")) && token.equals(j.getString("p_token"))) {
                replies.add(j.getString("p_row") + ":" + j.getString("p_reply"));
                return new MockResponse();
            }
        } catch (Exception e) {}
        return new MockResponse().setResponseCode(401);
    }
}
