package ir.tapsell.sdk.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

/**
 * The one Gson used for requests, answers and stored data. Numbers read into plain Objects (the
 * json params of queued requests) keep whole numbers as longs, so 4 is sent again as 4, not 4.0.
 */
public class GsonHelper {
    private static final Gson gson = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();

    public static Gson getCustomGson() {
        return gson;
    }
}
