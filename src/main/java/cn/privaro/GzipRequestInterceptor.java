package cn.privaro;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/**
 * Sends every request body gzip-compressed with the header Content-Encoding: gzip. A request
 * without a body, or one that already names its encoding, goes on unchanged.
 */
public class GzipRequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // A body that already names its encoding is not compressed twice. A request without a body
        // has nothing to compress.
        if (request.body() == null || request.header("Content-Encoding") != null) {
            return chain.proceed(request);
        }
        Request gzipRequest = request.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(request.method(), gzip(request.body()))
                .build();
        return chain.proceed(gzipRequest);
    }

    private RequestBody gzip(RequestBody body) throws IOException {
        // 压缩到内存中，使请求长度已知
        Buffer buffer = new Buffer();
        BufferedSink sink = Okio.buffer(new GzipSink(buffer));
        body.writeTo(sink);
        // Closing the sink writes the gzip trailer. Reading the buffer before this would give a
        // truncated stream.
        sink.close();
        return RequestBody.create(body.contentType(), buffer.readByteString());
    }
}
