/*
 * Wraps each response body so that every read from it reports download progress to one listener.
 * intercept notes the start time before the request proceeds, then puts a ProgressResponseBody in
 * place of the real body. That body lazily builds one buffered ForwardingSource over the real
 * source. Each read adds the chunk's byte count to a running total and calls onProgress with four
 * values: the total, the body's content length, the milliseconds since the request began, and
 * whether the read reached end of stream.
 */
package com.qualeno.small.http.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * 下载进度：读取响应体时回调已读字节数、总长度、已用毫秒数以及是否读完
 */
public class ProgressInterceptor implements Interceptor {

    private final ProgressListener listener;

    public ProgressInterceptor(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        long startTime = System.currentTimeMillis();
        Response response = chain.proceed(chain.request());
        return response.newBuilder()
                .body(new ProgressResponseBody(response.body(), startTime))
                .build();
    }

    private class ProgressResponseBody extends ResponseBody {

        private final ResponseBody body;
        private final long startTime;
        private BufferedSource source;

        ProgressResponseBody(ResponseBody body, long startTime) {
            this.body = body;
            this.startTime = startTime;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Built once and cached, so the running total carries on across repeated calls to
            // source().
            if (source == null) {
                source = Okio.buffer(new ForwardingSource(body.source()) {
                    private long current;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long read = super.read(sink, byteCount);
                        if (read != -1) {
                            current += read;
                        }
                        // Runs on every read, including the final one that returns -1; that is the
                        // only call with done true. contentLength can be -1 when the length is
                        // unknown.
                        listener.onProgress(current, contentLength(),
                                System.currentTimeMillis() - startTime, read == -1);
                        return read;
                    }
                });
            }
            return source;
        }
    }

    public interface ProgressListener {
        void onProgress(long current, long total, long elapsedTime, boolean done);
    }
}
