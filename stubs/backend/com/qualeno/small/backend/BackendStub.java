package com.qualeno.small.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * Stand-in for the portal's backend, which can't be had here: the version service and the APK
 * download, served over HTTPS on 127.0.0.1 by MockWebServer.
 *
 * The app keeps its URL (https://backend.example): start() writes a trust store holding this
 * server's certificate and points the JVM's trust store and HTTPS proxy settings at it, so call it
 * before the app builds its first client. The server answers the proxy's CONNECT and then the
 * request itself. The release is read from the given JSON file at every request (version_code,
 * version, description, updateLevel, download_links); the given APK file is served at the path of
 * download_links.
 */
public class BackendStub extends Dispatcher {

    private static final String HOST = "backend.example";
    private static final String SERVICE_PATH = "/abMiniprogram/dataset/AppSerController/invokeservice.do";
    private static final String VERSION_SERVICE = "abmp_member_getVersionInfo";

    private final MockWebServer server = new MockWebServer();
    private final File release;
    private final File apk;

    public BackendStub(File release, File apk) {
        this.release = release;
        this.apk = apk;
    }

    public void start() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(HOST).build();
        File trustStore = File.createTempFile("backend-trust", ".p12");
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, password);
        keyStore.setCertificateEntry(HOST, certificate.certificate());
        try (OutputStream out = new FileOutputStream(trustStore)) {
            keyStore.store(out, password);
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate).build();
        server.useHttps(serverCertificates.sslSocketFactory(), true);
        server.setDispatcher(this);
        server.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    public int getRequestCount() {
        return server.getRequestCount();
    }

    /** MockWebServer reads the tunnel's policy here: every connection is upgraded after its CONNECT. */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        try {
            JsonObject releaseJson = new JsonParser().parse(
                    new String(Files.readAllBytes(release.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            HttpUrl url = request.getRequestUrl();
            if (SERVICE_PATH.equals(url.encodedPath())) {
                return invokeService(url.queryParameter("POSTPARAM_JSON"), releaseJson);
            }
            String link = releaseJson.get("download_links").getAsString();
            if (url.encodedPath().equals(HttpUrl.get(link).encodedPath())) {
                return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                        .setBody(new Buffer().write(Files.readAllBytes(apk.toPath())));
            }
            return new MockResponse().setResponseCode(404);
        } catch (IOException | RuntimeException e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private static MockResponse invokeService(String params, JsonObject releaseJson) {
        JsonObject envelope = new JsonObject();
        String service = params == null ? null
                : new JsonParser().parse(params).getAsJsonObject().get("INVOKESERVICE_CODE").getAsString();
        if (VERSION_SERVICE.equals(service)) {
            envelope.addProperty("code", 0);
            envelope.addProperty("msg", "success");
            envelope.add("datas", releaseJson);
        } else {
            envelope.addProperty("code", 1);
            envelope.addProperty("msg", "unknown service: " + service);
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(envelope.toString());
    }
}
