/*
 * Sends HTTP requests asynchronously through one lazily built OkHttp client whose interceptor can
 * send every request to another server. getClient builds the client on its first call under the
 * class lock and returns that same instance afterwards. The post and get helpers build a Request
 * and enqueue it on that client, so their callbacks run on OkHttp's worker threads, not on the
 * calling thread. The interceptor reads the app.server property on each request, so changing the
 * property redirects later requests without rebuilding the client.
 */
package cn.com.en.utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One shared OkHttp client. When the system property "app.server" is set (e.g.
 * "http://127.0.0.1:41234"), every request goes to that scheme, host and port, path and query kept.
 */
public class HttpUtil {

    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            // Read on every request, so a property set or cleared after the client
                            // was built still takes effect; a value that does not parse gives a
                            // null base and the request goes out unchanged.
                            String server = System.getProperty("app.server");
                            HttpUrl base = server == null ? null : HttpUrl.parse(server);
                            if (base != null) {
                                // Only scheme, host and port are replaced: a request for path /a
                                // with query b=1 still asks for /a?b=1 on the new server.
                                HttpUrl url = request.url().newBuilder()
                                        .scheme(base.scheme())
                                        .host(base.host())
                                        .port(base.port())
                                        .build();
                                request = request.newBuilder().url(url).build();
                            }
                            return chain.proceed(request);
                        }
                    })
                    .build();
        }
        return client;
    }

    // The reply is not read.
    public static void post(String url, RequestBody body) {
        post(url, body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closing the response releases its connection even though the body is never read.
                response.close();
            }
        });
    }

    public static void post(String url, RequestBody body, Callback callback) {
        Request request = new Request.Builder().url(url).post(body).build();
        getClient().newCall(request).enqueue(callback);
    }

    public static void get(String url, Callback callback) {
        Request request = new Request.Builder().url(url).build();
        getClient().newCall(request).enqueue(callback);
    }
}
