package api;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import app.config.AppConstants;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Builds Retrofit services against AppConstants.BASE_URL; Gson JSON bodies (JsonObject and the
 * other JsonElement types) are read from the response text.
 */
public final class ApiGenerator {

    private ApiGenerator() {
    }

    public static <S> S createService(Class<S> serviceClass) {
        String base = AppConstants.BASE_URL.endsWith("/") ? AppConstants.BASE_URL : AppConstants.BASE_URL + "/";
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        return new Retrofit.Builder()
                .baseUrl(base)
                .client(client)
                .addConverterFactory(new GsonElementConverterFactory())
                .build()
                .create(serviceClass);
    }

    private static final class GsonElementConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            if (!(type instanceof Class) || !JsonElement.class.isAssignableFrom((Class<?>) type)) {
                return null;
            }
            return new Converter<ResponseBody, JsonElement>() {
                @Override
                public JsonElement convert(ResponseBody body) throws java.io.IOException {
                    try {
                        return JsonParser.parseString(body.string());
                    } finally {
                        body.close();
                    }
                }
            };
        }
    }
}
