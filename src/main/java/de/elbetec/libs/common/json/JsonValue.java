/*
 * Holds one JSON node as a tagged tree that can be built from org.json objects, Java maps and
 * lists, or plain scalars, and can be read back or serialized. The type tag decides which field
 * holds the data, and every accessor checks it first. Wrong-typed reads return null, a default, an
 * empty collection or a fresh NULL node rather than throwing. Because of that, lookups can be
 * chained without null checks. parse turns text into a tree, the typed getters and getValue read
 * it, and toJson or toString turn it back into org.json objects or text.
 */
package de.elbetec.libs.common.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonValue {

    /**
     * Selects the field that carries data: ARRAY uses items, OBJECT uses objects, VALUE uses
     * value, and NULL uses none.
     */
    public static enum JsonType {
        ARRAY,
        OBJECT,
        NULL,
        VALUE
    }

    /**
     * Public so JsonBuilder can set it directly; changing it does not clear the other fields, so
     * data stored under the old type just becomes unreachable.
     */
    public JsonType type = JsonType.NULL;

    private Object value;
    private Map<String, JsonValue> objects = new HashMap<>();

    private List<JsonValue> items = new ArrayList<>();

    public JsonValue() {

    }

    /**
     * Converts recursively, checking branches in this order. JSONObject.NULL is not Java null, so
     * it lands in the final VALUE branch.
     */
    public JsonValue(Object value) {
        if(value==null) {
            type = JsonType.NULL;
        }
        else if(value instanceof JSONObject) {
            type = JsonType.OBJECT;
            JSONObject jsonValue = (JSONObject)value;

            try
            {
                Iterator<String> keys = jsonValue.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    Object obj = jsonValue.get(key);
                    // Each child goes through this constructor again, so nested objects and arrays
                    // become nested JsonValue nodes.
                    objects.put(key, new JsonValue(obj));
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else if(value instanceof JSONArray) {
            type = JsonType.ARRAY;
            JSONArray jsonValue = (JSONArray)value;
            try
            {
                for(int i=0; i<jsonValue.length(); i++) {
                    Object value2 = jsonValue.get(i);
                    // Elements are wrapped one by one in index order, so item positions match the
                    // source array.
                    items.add(new JsonValue(value2));
                }
            } catch (JSONException e)
            {
            }
        }
        else if(value instanceof Map) {
            Map map = (Map)value;
            type = JsonType.OBJECT;

            // fromMap builds a throwaway node and this node adopts its filled map.
            objects = fromMap(map).objects;
        }
        else if(value instanceof List) {
            List list = (List)value;
            type = JsonType.ARRAY;

            items = fromList(list).items;
        }
        else {
            type = JsonType.VALUE;
            this.value = value;
        }
    }

    /**
     * Wraps every element through the converting constructor, so nested lists and maps are
     * converted too.
     */
    private JsonValue fromList(List<Object> list) {
        JsonValue jval = new JsonValue();
        jval.type = JsonType.ARRAY;
        for(Object item : list) {
            jval.items.add(new JsonValue(item));
        }
        return jval;
    }

    private JsonValue fromMap(Map<Object, Object> map) {
        JsonValue jval = new JsonValue();
        jval.type = JsonType.OBJECT;
        for(Map.Entry<Object, Object> entry : map.entrySet()) {
            // Keys are stringified, so an Integer key 7 becomes "7"; two keys with the same text
            // keep only the later entry.
            jval.objects.put(entry.getKey().toString(), new JsonValue(entry.getValue()));
        }
        return jval;
    }

    /**
     * Tries an object first, then an array; a null input returns an empty NULL node without
     * parsing.
     */
    public static JsonValue parse(String json) {
        JsonValue result = new JsonValue();
        if(json==null) {
            return result;
        }
        try {
            JSONObject jobj = new JSONObject(json);
            result.type = JsonType.OBJECT;
            Iterator<String> iter = jobj.keys();
            while(iter.hasNext()) {
                String key = iter.next();
                Object obj = jobj.get(key);
                result.objects.put(key, new JsonValue(obj));
            }
            return result;
        } catch (JSONException e) {
            // Falls through on purpose: input such as "[1,2]" fails here and is then parsed as an
            // array.
            e.printStackTrace();
        }
        try
        {
            JSONArray jArr = new JSONArray(json);
            result.type = JsonType.ARRAY;
            for(int i=0; i<jArr.length();i++) {
                Object obj = jArr.get(i);
                result.items.add(new JsonValue(obj));
            }
            return result;
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Reached when neither form parses; the node is still NULL and empty.
        return result;
    }

    /**
     * Does nothing unless this node is an ARRAY. A JsonValue argument is stored as the same
     * object, and anything else is wrapped.
     */
    public void add(Object object) {
        if(this.type==JsonType.ARRAY) {
            if(object instanceof JsonValue) {
                items.add((JsonValue)object);
            }
            else {
                items.add(new JsonValue(object));
            }
        }
    }

    /**
     * For arrays the live internal list is returned, so changes to it change this node.
     */
    public List<JsonValue> getItems() {
        if(this.type==JsonType.ARRAY) {
            return items;
        }
        return new ArrayList<>();
    }

    public List<Object> toList() {
        List<Object> result = new ArrayList<>();
        if(this.type==JsonType.ARRAY) {
            for(JsonValue item : items) {
                result.add(item.getValue());
            }
        }
        return result;
    }

    public Boolean getBoolean() {
        if(this.type==JsonType.VALUE && this.value instanceof Boolean) {
            return (Boolean)value;
        }
        return null;
    }

    public boolean optBoolean(boolean defValue) {
        Boolean b = getBoolean();
        if(b!=null) {
            return b;
        }
        return defValue;
    }

    /**
     * Only an Integer matches; a Long value gives null here even though getLong accepts it.
     */
    public Integer getInt() {
        if(this.type==JsonType.VALUE && this.value instanceof Integer) {
            return (Integer)value;
        }
        return null;
    }

    public long optLong(long defValue) {
        Long l = getLong();
        if(l==null) {
            return defValue;
        }
        return l;
    }

    /**
     * Widens Integer to Long, so a stored 42 gives 42L, and a stored Long is returned as is.
     */
    public Long getLong() {
        if(this.type==JsonType.VALUE) {
            if(this.value instanceof Integer) {
                Integer value = (Integer)this.value;
                Long lValue = (long)value;
                return lValue;
            }
            if(this.value instanceof Long) {
                return ((Long)value);
            }
        }
        return null;
    }

    /**
     * Child values go through getValue, so nested objects and arrays come back as plain maps and
     * lists.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        if(this.type==JsonType.OBJECT) {
            Set<Map.Entry<String, JsonValue>> entrySet = objects.entrySet();
            for(Map.Entry<String, JsonValue> entry : entrySet) {
                result.put(entry.getKey(), entry.getValue().getValue());
            }
        }
        return result;
    }

    /**
     * Ignored unless this node is an OBJECT; an existing key is replaced.
     */
    public void put(String key, Object v) {
        if(this.type==JsonType.OBJECT) {
            if(v instanceof JsonValue) {
                objects.put(key, (JsonValue)v);
            }
            else {
                objects.put(key, new JsonValue(v));
            }
        }
    }

    /**
     * Out-of-range or non-array access returns a fresh NULL node. For example, getItem(3) on a
     * two-item array gives a node whose getString is null.
     */
    public JsonValue getItem(int index) {
        if(this.type!=JsonType.ARRAY) {
            return new JsonValue();
        }
        if(index<0 || items.size()<=index) {
            return new JsonValue();
        }
        return items.get(index);
    }

    /**
     * A missing key yields a fresh NULL node rather than null, so getChild("a").getChild("b") is
     * always safe to call.
     */
    public JsonValue getChild(String name) {
        if(this.type!=JsonType.OBJECT) {
            return new JsonValue();
        }
        if(objects.containsKey(name)) {
            return objects.get(name);
        }
        return new JsonValue();
    }

    /**
     * NULL and VALUE both return the raw field, which is null for a NULL node.
     */
    public Object getValue() {
        if(this.type==JsonType.OBJECT) {
            return toMap();
        }
        else if(this.type==JsonType.ARRAY) {
            return toList();
        }
        return value;
    }

    public String getString() {
        if(this.type==JsonType.VALUE && this.value instanceof String) {
            return (String)value;
        }
        return null;
    }

    /**
     * Also returns the default when the node holds a non-string, for example the number 5.
     */
    public String optString(String defValue) {
        String s = getString();
        if(s==null) {
            return defValue;
        }
        return s;
    }

    /**
     * Returns JSONObject, JSONArray, the raw scalar, or null for a NULL node. org.json's
     * JSONObject.put with a null value removes the key, so NULL children are left out of objects.
     */
    public Object toJson() {
        if(this.type==JsonType.OBJECT) {
            JSONObject jobj = new JSONObject();
            for(String key : objects.keySet()) {
                try
                {
                    jobj.put(key, objects.get(key).toJson());
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            return jobj;
        }
        else if(this.type==JsonType.ARRAY) {
            JSONArray jArr = new JSONArray();

            for(JsonValue item : items) {
                jArr.put(item.toJson());
            }
            return jArr;
        }
        return value;
    }

    /**
     * A NULL node yields Java null, not the text "null", and a string VALUE is returned without
     * quotes.
     */
    @Override
    public String toString() {
        if(this.type==JsonType.OBJECT) {
            JSONObject jobj = new JSONObject();
            for(String key : objects.keySet()) {
                try
                {
                    jobj.put(key, objects.get(key).toJson());
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            return jobj.toString();
        }
        if(this.type==JsonType.ARRAY) {
            JSONArray jArr = new JSONArray();

            for(JsonValue item : items) {
                jArr.put(item.toJson());
            }

            return jArr.toString();
        }
        if(this.type==JsonType.NULL) {
            return null;
        }
        if(value==null) {
            return null;
        }
        return value.toString();
    }
}
