/*
 * Sends each SDK request through one shared OkHttpClient whose timeouts and retry count come from
 * ClientConfig when the class loads. A request with a body is sent as a POST, and one without is
 * sent as a GET. A successful response is parsed into BDPResponse, while connection and I/O
 * failures are retried after a 3-second pause. A config value that is not an integer makes
 * Integer.parseInt fail while the class is being initialized.
 */
package cn.privaro;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil {

    private static final OkHttpClient httpClient; // 默认保持了连接池
    private static final MediaType rawMediaType = MediaType.parse("application/octet-stream");
    /**
     * The number of attempts in total, not the number of retries after the first attempt.
     */
    private static final int connectRetry = Integer.parseInt(ClientConfig.get(ClientConfig.CONNECT_RETRY));
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final Logger logger = LoggerFactory.getLogger("BDP-HttpUtil");

    static {
        int connectTimeout = Integer.parseInt(ClientConfig.get(ClientConfig.CONNECT_TIMEOUT));
        int readTimeout = Integer.parseInt(ClientConfig.get(ClientConfig.READ_TIMEOUT));

        // The connect timeout is in seconds but the read timeout is in minutes; the gzip
        // interceptor runs on every request.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.MINUTES)
                .addInterceptor(new GzipRequestInterceptor())
                .build();
    }

    public static BDPResponse request(HttpUrl url, String rawBody) {
        // A null rawBody gives a null RequestBody, which the overload below sends as a GET.
        RequestBody body = rawBody != null ? RequestBody.create(rawMediaType, rawBody) : null;
        return request(url, body);
    }

    public static BDPResponse request(HttpUrl url, RequestBody body) {
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .header("User-Agent", "bdp-sdk-java, " + Version.VALUE)
                .addHeader("cache-control", "no-cache");

        requestBuilder = body != null ? requestBuilder.post(body) : requestBuilder.get();
        Request request = requestBuilder.build();

        BDPResponse result = null;
        int tryCount = 0;
        // With connectRetry = 3, attempts 1 and 2 each fail, log and sleep 3 seconds, and attempt
        // 3 fails and throws "after retry 3 times".
        while (tryCount < connectRetry) {
            Exception err;
            try {
                Response response = httpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    String jsonStr = response.body().string();
                    result = objectMapper.readValue(jsonStr, BDPResponse.class);
                    return result;
                } else {
                    // Non-2xx responses are closed and treated like connection failures, so they
                    // are retried too.
                    response.close();
                    throw new ConnectException("Unexpected code " + response);
                }
            } catch (UnrecognizedPropertyException e) {
                throw new BDPException("data format error: " + e.getMessage());
            } catch (ConnectException e) {
                err = e;
            } catch (IOException e) {
                err = e;
            }

            tryCount++;
            if (tryCount >= connectRetry) {
                throw new BDPException("Can not connect to " + url + ", after retry " + tryCount + " times!");
            }

            logger.error("retry connect to " + url + ", because:" + err.getMessage());
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        // Reached only when connectRetry is zero or negative, in which case the loop never runs
        // and null is returned.
        return result;
    }
}
