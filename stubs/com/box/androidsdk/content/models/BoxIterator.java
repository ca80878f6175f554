// Stand-in for the Box SDK (not served): a page of entries ("entries" array) built by a creator.
package com.box.androidsdk.content.models;

import app.codec.ByteDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BoxIterator<E extends BoxJsonObject> extends BoxJsonObject implements Iterable<E> {
    public BoxIterator() {
        super();
    }

    public BoxIterator(ByteDecoder json) {
        super(json);
    }

    protected abstract BoxJsonObjectCreator<E> getObjectCreator();

    public ArrayList<E> getEntries() {
        ArrayList<E> entries = new ArrayList<>();
        JSONArray array = json.optJSONArray("entries");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            if (entry != null) {
                entries.add(getObjectCreator().createFromJsonObject(toDecoder(entry)));
            }
        }
        return entries;
    }

    @Override
    public Iterator<E> iterator() {
        return getEntries().iterator();
    }
}
