/*
 * Builds one set of OkHttp clients on first use and hands out the variant a request needs:
 * default, no-redirect, certificate-checking, and a pair with their own trust manager. All
 * variants derive from one builder, so they share one connection pool, the host-keyed cookie store
 * and any CA certificates loaded from the configured file. The constructor reads HttpConfig once;
 * later config changes don't reach clients already built. getClient chooses between the default
 * and certificate client on every call.
 */
package app.http;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.log.FileLogger;
import okhttp3.ConnectionPool;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;
import org.apache.commons.io.FileUtils;

public class MsaHttpClient {
    //单例
    private static MsaHttpClient instance;
    /**
     * Uses the verifier below, which accepts a host equal to the certificate's CN or, failing
     * that, one passing OkHttp's own check.
     */
    private OkHttpClient defaultClient;
    /**
     * Same as the default client, but redirects are returned to the caller instead of followed.
     */
    private OkHttpClient noRedirectClient;
    private OkHttpClient certClient;
    /**
     * Its trust manager defers to the default client's, so chains are checked the same way.
     */
    private OkHttpClient trustAllClient;
    private OkHttpClient trustAllNoRedirectClient;

    /**
     * Keyed host, then path ending in '/', then cookie name; a new cookie with the same three
     * replaces the old. Nothing here removes entries or filters them by expiry.
     */
    private final Map<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Cookie>>> cookieStore = new ConcurrentHashMap<>();

    private MsaHttpClient() {

        //全局缓存一份连接池实例，保证所有okhttpClient实例共用一份连接池
        ConnectionPool mPool = new ConnectionPool(HttpConfig.getMaxIdleConnections(), HttpConfig.getTimeout(), TimeUnit.SECONDS);
        // initialize okHttpClient with cookieJar.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cache(null)
                .connectionPool(mPool)
                .connectTimeout(HttpConfig.getTimeout(), TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true);

        // Set before build so every client derived from this builder inherits the file-based
        // trust.
        configureSslFromFile(builder);
        configureCookieJar(builder);
        configureHostnameVerifier(builder);

        defaultClient = builder.build();
        // newBuilder keeps the pool, cookie jar, socket factory and verifier; only redirect
        // following changes.
        noRedirectClient = defaultClient.newBuilder()
                .followSslRedirects(false)
                .followRedirects(false)
                .build();

        // same as the default client, but checks host names against the certificate's alternative
        // names, as OkHttp does by default
        OkHttpClient.Builder certBuilder = defaultClient.newBuilder();
        certBuilder.hostnameVerifier(OkHostnameVerifier.INSTANCE);

        certClient = certBuilder.build();

        // for requests that skip the app's own certificate check: the default client's trust
        // still checks the chain, and the host name is checked as OkHttp does by default
        OkHttpClient.Builder trustAllClientBuilder = defaultClient.newBuilder();
        // Must run after defaultClient is built, because it reads that client's trust manager.
        configureTrustAllCertificates(trustAllClientBuilder);
        trustAllClientBuilder.hostnameVerifier(OkHostnameVerifier.INSTANCE);

        trustAllClient = trustAllClientBuilder.build();
        // 创建新的 OkHttpClient 实例，并设置 followRedirects 和 followSslRedirects 为 false
        trustAllNoRedirectClient = trustAllClient.newBuilder()
                .followSslRedirects(false)
                .followRedirects(false)
                .build();
    }

    private static boolean acceptAllHosts(String s, SSLSession sslSession) {
        return true;
    }

    /**
     * The first call builds all clients, so HttpConfig must be filled in before then.
     */
    public static MsaHttpClient getInstance() {
        if (MsaHttpClient.instance == null) {
            MsaHttpClient.instance = new MsaHttpClient();
        }
        return MsaHttpClient.instance;
    }

    private void configureCookieJar(OkHttpClient.Builder builder){
        builder.cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                FileLogger.logDebug("MsaHttpClient","saveFromResponse: url: " + url);
                String host = url.host();
                for (Cookie cookie : cookies) {
                    // Keyed by path with a closing slash, as loadForRequest looks them up, then by name.
                    String path = cookie.path().endsWith("/") ? cookie.path() : cookie.path() + "/";
                    String name = cookie.name();
                    // Nested maps are created on first use, first for the host, then for the path.
                    if (cookieStore.get(host) == null) {
                        cookieStore.put(host, new ConcurrentHashMap<>());
                    }
                    if (cookieStore.get(host).get(path) == null) {
                        cookieStore.get(host).put(path, new ConcurrentHashMap<>());
                    }
                    cookieStore.get(host).get(path).put(name, cookie);
                }
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                FileLogger.logDebug("MsaHttpClient","loadForRequest: url: " + url);
                // Only an exact host key is looked up, so cookies saved for one host aren't sent
                // to another.
                ConcurrentHashMap<String, ConcurrentHashMap<String, Cookie>> cookieMap = cookieStore.get(url.host());
                if (cookieMap == null) {
                    return new ArrayList<>();
                }
                Map<String, Cookie> tmpCookies = new HashMap<>();
                // Builds each path prefix ending in '/': /api/v1/users gives "/", "/api/",
                // "/api/v1/", "/api/v1/users/".
                List<String> cookieDomainList = new ArrayList<>();
                cookieDomainList.add("/");
                List<String> path = url.pathSegments();
                // Stops at the first empty segment, so /api/ gives only "/" and "/api/".
                for (int i = 0; i < url.pathSize() && path.get(i) != null && !path.get(i).isEmpty(); i++) {
                    cookieDomainList.add(cookieDomainList.get(i) + path.get(i) + "/");
                }
                // Prefixes go from shortest to longest and putAll overwrites by name, so a deeper
                // path's cookie wins over a same-named shallower one.
                for (String cookieDomain : cookieDomainList) {
                    if (cookieMap.get(cookieDomain) != null) {
                        tmpCookies.putAll(cookieMap.get(cookieDomain));
                    }
                }
                return new ArrayList<>(tmpCookies.values());
            }
        });
    }

    private void configureHostnameVerifier(OkHttpClient.Builder builder){
        builder.hostnameVerifier(new HostnameVerifier() {
            /**
             * 获取证书中CN.
             *
             * @param xcert 证书
             * @return CN
             */
            private String getCommonName(X509Certificate xcert) {

                // 从证书中获取DN
                String dnName = xcert.getSubjectX500Principal().getName();
                FileLogger.logDebug("MsaHttpClient","[HostnameVerifier] DN name: " + dnName);
                if (dnName == null || dnName.isEmpty()) {
                    return null;
                }

                // Finds "CN=" in any letter case and cuts at the next comma:
                // "CN=api.example.com,O=Org" gives "api.example.com"; no CN gives null.
                int index = dnName.toUpperCase().indexOf("CN=");
                if (index == -1) {
                    // 没有cn
                    return null;
                }

                int endIndex = dnName.indexOf(",", index);
                // endIndex was found from the CN start, so moving index past "CN=" doesn't shift
                // it.
                index += 3;
                return endIndex == -1 ? dnName.substring(index) : dnName.substring(index, endIndex);
            }

            @Override
            public boolean verify(String hostname, SSLSession session) {
                FileLogger.logDebug("MsaHttpClient","[HostnameVerifier] verify");
                Certificate[] certs;
                // A session without peer certificates throws, and verification fails.
                try {
                    certs = session.getPeerCertificates();
                } catch (SSLException e) {
                    FileLogger.logThrowable("MsaHttpClient", e);
                    return false;
                }

                // 校验证书
                X509Certificate x509Certificate = (X509Certificate) certs[0];
                // Only the leaf certificate at index 0 is checked.
                return isCertificateValid(hostname, x509Certificate);
            }

            /**
             * verify certificate.
             *
             * @param host server address
             * @param xcert certificate
             * @return result
             */
            private boolean isCertificateValid(String host, X509Certificate xcert) {

                // 校验证书有效期
                Date afterDate = xcert.getNotAfter();
                Date beforeDate = xcert.getNotBefore();
                if (afterDate == null || beforeDate == null) {
                    return false;
                }

                long afterTime = afterDate.getTime();
                long beforeTime = beforeDate.getTime();
                long nowTime = SyncClock.currentTime();
                // Both bounds are inclusive, and now comes from SyncClock.currentTime().
                if (!(nowTime >= beforeTime && nowTime <= afterTime)) {
                    return false;
                }

                // 获取证书中的域名并校验
                FileLogger.logDebug("MsaHttpClient","[HostnameVerifier] verify certificate");
                String cn = getCommonName(xcert);

                FileLogger.logDebug("MsaHttpClient","[HostnameVerifier] cn:" + cn + "  host:" + host);
                // A null CN fails the equality test, leaving OkHttp's subject-alternative-name
                // check to decide.
                return host.equalsIgnoreCase(cn) || OkHostnameVerifier.INSTANCE.verify(host, xcert);
            }
        });
    }

    private void configureAcceptAllHosts(OkHttpClient.Builder builder){
        builder.hostnameVerifier((s, sslSession) -> acceptAllHosts(s, sslSession));
    }

    private void configureSslFromFile(OkHttpClient.Builder builder) {
        String certificatePath = HttpConfig.getCertificatePath();
        // 从证书文件读取证书数据
        if (certificatePath == null || certificatePath.isEmpty()) {
            FileLogger.logDebug("MsaHttpClient","certificatePath is null or empty!");
            return;
        }
        FileLogger.logDebug("MsaHttpClient","setSSLSocketFactory: certificatePath : " + certificatePath);
        String certString;
        try {
            // Trims, then collapses runs of line breaks: "\n\n\n" becomes "\n".
            certString = FileUtils.readFileToString(new File(certificatePath), StandardCharsets.UTF_8). trim().
                            replaceAll("\r\n(\r\n)+", "\r\n").
                    replaceAll("\n(\n)+", "\n");

        } catch (IOException e) {
            // An unreadable file is logged and the default trust stays.
            FileLogger.logThrowable("MsaHttpClient", e);
            return;
        }
        // 将数据处理成证书对象
        try {
            String finalCertString = certString;
            try (InputStream certInput = new ByteArrayInputStream(finalCertString.getBytes(StandardCharsets.UTF_8))) {
                SSLContext sslContext = SSLContext.getInstance("SSL");
                // 创建KeyStore对象，用于存储证书
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                // Loading with null gives an empty store, so it holds only the certificates read
                // below.
                keyStore.load(null, null);
                FileLogger.logDebug("MsaHttpClient","setSSLSocketFactory: Start converting the file to certificates");
                // 加载证书
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                int indexPem = 0;
                // Parses one certificate per pass until the stream is drained, naming entries
                // cert1, cert2 and so on.
                while (certInput.available() > 0) {
                    indexPem++;
                    Certificate cert = certificateFactory.generateCertificate(certInput);
                    keyStore.setCertificateEntry("cert" + indexPem, cert);
                }
                FileLogger.logDebug("MsaHttpClient","setSSLSocketFactory: Import " + indexPem + " certificates");
                // 创建SSLSocketFactory对象
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Trust is built from this store alone, so only chains to the file's certificates
                // are accepted.
                trustManagerFactory.init(keyStore);

                final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // OkHttp's sslSocketFactory needs exactly one X509TrustManager; anything else ends
                // in the catch below.
                if (trustManagers.length != 1 ||
                        !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                }
                sslContext.init(null, new TrustManager[]{trustManagers[0]}, new SecureRandom());
                builder
                        .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0]);
                FileLogger.logDebug("MsaHttpClient","setSSLSocketFactory: set cert success");
            }
        } catch (Exception e) {
            // The socket factory is set last, so any failure leaves the builder on default trust.
            FileLogger.logDebug(
                    "MsaHttpClient",
                    "setSSLSocketFactory: set cert fail,get an exception: " + e.getClass().getName() + " : " + e.getMessage());
            return;
        }
    }

    /**
     * Wraps the default client's trust manager: server chains go to its checkServerTrusted, and
     * client chains are accepted without a check.
     */
    private void configureTrustAllCertificates(OkHttpClient.Builder builder){
        final X509TrustManager defaultTrust = defaultClient.x509TrustManager();
        final TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType){};
            @Override
            public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
                defaultTrust.checkServerTrusted(chain, authType);
            }
            @Override
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return defaultTrust.getAcceptedIssuers();
            }
        }};

        SSLContext sslContext;
        try{
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
        }catch (Exception e){
            FileLogger.logDebug(
                    "MsaHttpClient",
                    "setSSLSocketFactory: set cert fail,get an exception: " + e.getClass().getName() + " : " + e.getMessage());
            return;
        }
        builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustAllCerts[0]);
        FileLogger.logDebug("MsaHttpClient","setSSLSocketFactory: set cert success");
    }


    /**
     * Checked on each call: the default client uses the CN-or-OkHttp verifier, and certClient uses
     * OkHttp's verifier alone.
     */
    public OkHttpClient getClient() {
        if(HttpConfig.isUseDefaultClient()){
            return defaultClient;
        }else {
            return certClient;
        }
    }

    public OkHttpClient getNoRedirectClient() {
        return noRedirectClient;
    }

    public OkHttpClient getTrustAllClient() {
        return trustAllClient;
    }

    public OkHttpClient getTrustAllNoRedirectClient() {
        return trustAllNoRedirectClient;
    }

    /**
     * The verify-redirect name follows getClient's flag, but the verify-no-redirect one always
     * returns noRedirectClient.
     */
    public OkHttpClient getVerifyRedirectClient() {
        return getClient();
    }

    public OkHttpClient getVerifyNoRedirectClient() {
        return getNoRedirectClient();
    }

    public OkHttpClient getNoVerifyRedirectClient() {
        return getTrustAllClient();
    }

    public OkHttpClient getNoVerifyNoRedirectClient() {
        return getTrustAllNoRedirectClient();
    }
}
