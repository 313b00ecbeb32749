/*
 * Holds a program guide response made of a list of guide events and a message. parse builds it
 * from JSON, and buildUpon and copy make deep copies. parse hands each array element to
 * STREPGEvent.parse and keeps the non-null results. buildUpon rebuilds every event through its own
 * buildUpon, so a copy holds no event objects of the source.
 */
package jp.melrovio.streaksplayer.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 番組表
 */
@SuppressWarnings("WeakerAccess")
public class STREPG extends STRApiObject implements Serializable {

    private final List<STREPGEvent> items;
    private final String message;

    public STREPG(List<STREPGEvent> items, String message) {
        this.items = items;
        this.message = message;
    }

    /**
     * A missing or non-array items key leaves items null, while an empty array gives an empty
     * list, so callers see null and empty as different cases.
     */
    public static STREPG parse(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }

        JsonObject jsonObject = element.getAsJsonObject();
        Builder builder = new Builder();

        JsonElement items = jsonObject.get("items");
        if (items != null && items.isJsonArray()) {
            JsonArray jsonArray = items.getAsJsonArray();
            final int length = jsonArray.size();
            List<STREPGEvent> epgList = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                STREPGEvent event = STREPGEvent.parse(jsonArray.get(i));
                if (event != null) {
                    epgList.add(event);
                }
            }
            builder.items(epgList);
        }

        JsonElement messageJsonElement = jsonObject.get("message");
        if (messageJsonElement != null && messageJsonElement.isJsonPrimitive()) {
            builder.message(messageJsonElement.getAsString());
        }

        return builder.build();
    }

    /**
     * Null entries in items are dropped from the copy, and the message string is passed through as
     * is.
     */
    public Builder buildUpon() {

        Builder builder = new Builder()
                .message(message);

        if (items != null) {
            final int length = items.size();
            List<STREPGEvent> list = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                STREPGEvent event = items.get(i);
                if (event != null) {
                    list.add(event.buildUpon().build());
                }
            }
            builder.items(list);
        }

        return builder;
    }

    /**
     * Same as buildUpon().build(): a new guide with a new list and rebuilt events.
     */
    public STREPG copy() {
        return buildUpon().build();
    }

    public List<STREPGEvent> getItems() {
        return items;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Prints only the number of events followed by a count suffix, not the events themselves,
        // and prints null when items is null.
        return "STREPG{" +
                "items=" + (items == null ? null : items.size() + "件") +
                ", message='" + message + '\'' +
                '}';
    }

    public static class Builder {
        private List<STREPGEvent> items;
        private String message;

        public STREPG build() {
            return new STREPG(items, message);
        }

        public Builder items(List<STREPGEvent> items) {
            this.items = items;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }
    }

}
