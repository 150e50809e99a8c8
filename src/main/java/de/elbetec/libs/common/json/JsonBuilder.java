/*
 * Builds a JsonValue tree fluently: newArray or newObject sets the root's type, then each add or
 * put returns the same builder so calls chain until build returns the root.
 */
package de.elbetec.libs.common.json;

public class JsonBuilder {

    private JsonValue root = new JsonValue();

    public static JsonBuilder newArray() {
        JsonBuilder builder = new JsonBuilder();
        builder.root.type = JsonValue.JsonType.ARRAY;

        return builder;
    }

    public static JsonBuilder newObject() {
        JsonBuilder builder = new JsonBuilder();
        builder.root.type = JsonValue.JsonType.OBJECT;

        return builder;
    }

    public JsonValue build() {
        return root;
    }

    public JsonBuilder add(Object v) {
        root.add(v);

        return this;
    }

    public JsonBuilder put(String key, Object v) {
        root.put(key, v);

        return this;
    }
}
