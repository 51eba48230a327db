/*
 * Holds shared OkHttp clients plus helpers that fetch pages as text, stream downloads while
 * reporting byte counts, and save files. FTP URLs go through URLConnection instead. There are two
 * clients, each built once in its holder class on first use. The fast one has 8-second connect and
 * read timeouts. The slow one has 60-second timeouts and a cookie jar, so cookies persist across
 * its calls. Both set the User-Agent on every request, and both read the HTTPS setting only when
 * built. Non-2xx responses become UnsuccessfulRequestException carrying the status code.
 */
package sk.dorvedor.slideshow.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import java.util.function.IntPredicate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.exception.UnsuccessfulRequestException;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Utilities for getting the HTTP pages / binaries.
 *
 */
public class HttpUtils {

    private static final Logger LOG = LoggerFactory.getLogger(HttpUtils.class);

    /**
     * Timeouts in milliseconds.
     */
    private static final int DEFAULT_TIMEOUT_FAST = 8000;
    private static final int DEFAULT_TIMEOUT_SLOW = 60000;

    /**
     * The first call triggers creation of the client.
     */
    public static OkHttpClient getDefaultSlowClient() {
        return DefaultSlowClientHolder.defaultClient;
    }

    public static OkHttpClient getDefaultFastClient() {
        return DefaultFastClientHolder.defaultClient;
    }

    /**
     * Downloads http page and reads it as String.
     *
     * @param url Url to download.
     * @return Downloaded web page
     */
    public static String getHttpPage(String url) throws IOException {
        // Uses the fast client, with no cookie jar.
        OkHttpClient client = DefaultFastClientHolder.defaultClient;
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response, which returns its connection to the pool.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new UnsuccessfulRequestException(
                        "Request to \"" + url + "\" returned " + response.code() + ": \"" + response.message() + "\"",
                        response.code());
            }
            // Reads the whole body into memory. OkHttp decodes it with the charset from
            // Content-Type, defaulting to UTF-8.
            return response.body().string();
        }
    }

    /**
     * Downloads http page and reads it as String. Uses the configured default client with reused connections.
     *
     * @param url Url to download.
     * @return Downloaded web page
     */
    public static String getHttpPageReused(String url) throws IOException {
        // Uses the slow client, so cookies set by earlier calls are sent. no-cache asks
        // intermediaries not to answer from a stored copy.
        Request request = new Request.Builder().url(url).header("Cache-Control", "no-cache").build();
        try (Response response = DefaultSlowClientHolder.defaultClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new UnsuccessfulRequestException(
                        "Request to \"" + url + "\" returned " + response.code() + ": \"" + response.message() + "\"",
                        response.code());
            }
            return response.body().string();
        }
    }

    /**
     * Downloads binary data without saving them. Only notifies the caller about the number of downloaded bytes.
     *
     * @param url Url to download.
     * @param bytesConsumer Notification consumer. Return false to cancel download, return true to continue.
     * @param timeoutMs Maximum time for this call.
     * @return True if download was successful.
     */
    public static boolean downloadAndDiscard(String url, IntPredicate bytesConsumer, long timeoutMs)
            throws IOException {
        // Requesting identity encoding turns off OkHttp's transparent gzip, so the reported counts
        // are bytes as sent over the network.
        Request request = new Request.Builder()
                .url(url)
                .header("Accept-Encoding", "identity")
                .header("Cache-Control", "no-cache")
                .build();
        // The derived client shares the slow client's pool, cookie jar and interceptor. It adds a
        // whole-call timeout, so a slow download fails with an exception once timeoutMs has
        // elapsed.
        OkHttpClient client = DefaultSlowClientHolder.defaultClient.newBuilder()
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new UnsuccessfulRequestException(
                        "Request to \"" + url + "\" returned " + response.code() + ": \"" + response.message() + "\"",
                        response.code());
            }
            InputStream input = response.body().byteStream();
            byte[] buffer = new byte[65536];
            int size;
            // Each read reports its chunk size, up to 65536 bytes; reads may return less.
            // Returning false stops early, and the try block then closes the response.
            while ((size = input.read(buffer)) != -1) {
                boolean continueDownload = bytesConsumer.test(size);
                if (!continueDownload) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Downloads binary data to the given file.
     *
     * @param url Url to download.
     * @param tempFile File where the data will be saved.
     * @param timeout Connection and read timeout, used for FTP downloads.
     */
    public static void downloadToFile(String url, File tempFile, int timeout) throws IOException {
        if (url.startsWith("ftp://")) {
            downloadFtpToFile(url, tempFile, timeout);
        } else {
            // HTTP downloads use the slow client's 60-second timeouts.
            Request request = new Request.Builder().url(url).build();
            try (Response response = DefaultSlowClientHolder.defaultClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new UnsuccessfulRequestException(
                            "Request to \"" + url + "\" returned " + response.code() + ": \"" + response.message() + "\"",
                            response.code());
                }
                if (response.body() == null) {
                    throw new UnsuccessfulRequestException(
                            "Request to \"" + url + "\" returned empty body",
                            response.code());
                }
                // Overwrites tempFile. A failure partway through leaves the bytes written so far.
                try (OutputStream output = new FileOutputStream(tempFile)) {
                    IOUtils.copy(response.body().byteStream(), output);
                }
            }
        }
    }

    /**
     * Downloads file from FTP to the given file.
     *
     * @param urlString Url to download.
     * @param tempFile File where the data will be saved.
     * @param timeout Connection and read timeout.
     */
    public static void downloadFtpToFile(String urlString, File tempFile, int timeout) throws IOException {
        // The timeout is in milliseconds and applies both to connecting and to each read; zero
        // means no limit.
        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        // Both streams are closed even when the copy fails.
        try (InputStream input = connection.getInputStream();
                OutputStream output = new FileOutputStream(tempFile)) {
            IOUtils.copy(input, output);
        }
    }

    private HttpUtils() {
    }

    /**
     * Disables SSL security for the client.
     * @param builder Client builder.
     */
    private static void disableSecurity(OkHttpClient.Builder builder) {
        builder.hostnameVerifier((hostname, session) -> true);
        try {
            TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } };
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager)trustAllCerts[0]);
        } catch (KeyManagementException | NoSuchAlgorithmException ex) {
            LOG.error("Can't disable HTTP security", ex);
        }
    }

    /**
     * The setting is read on every request, so a changed user agent takes effect without
     * rebuilding a client. An empty value falls back to the build's agent, and header() replaces
     * any User-Agent already set.
     */
    private static class UserAgentInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            String userAgent = UserSettings.REQUEST_USER_AGENT.getString();
            if (userAgent == null || userAgent.isEmpty()) {
                userAgent = BuildInfo.USER_AGENT;
            }
            Request userAgentRequest = chain.request()
                    .newBuilder()
                    .header("User-Agent", userAgent)
                    .build();
            return chain.proceed(userAgentRequest);
        }
    }

    /**
     * The JVM initialises the holder on first access, so the client is created once, and only when
     * actually needed.
     */
    private static final class DefaultFastClientHolder {

        static final OkHttpClient defaultClient = createClient();

        private static OkHttpClient createClient() {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(DEFAULT_TIMEOUT_FAST, TimeUnit.MILLISECONDS)
                    .readTimeout(DEFAULT_TIMEOUT_FAST, TimeUnit.MILLISECONDS)
                    .addInterceptor(new UserAgentInterceptor());
            // The setting is read only here; a later change does not affect an already built
            // client.
            if (UserSettings.HTTPS_DISABLE_SECURITY.getBoolean()) {
                disableSecurity(builder);
            }
            return builder.build();
        }
    }

    private static final class DefaultSlowClientHolder {

        static final OkHttpClient defaultClient = createClientWithCookies();

        private static OkHttpClient createClientWithCookies() {
            // Cookies kept in the jar are shared by all calls made through this client and its
            // derived builders.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(DEFAULT_TIMEOUT_SLOW, TimeUnit.MILLISECONDS)
                    .readTimeout(DEFAULT_TIMEOUT_SLOW, TimeUnit.MILLISECONDS)
                    .addInterceptor(new UserAgentInterceptor())
                    .cookieJar(new SimpleCookieJar());
            if (UserSettings.HTTPS_DISABLE_SECURITY.getBoolean()) {
                disableSecurity(builder);
            }
            return builder.build();
        }
    }
}
