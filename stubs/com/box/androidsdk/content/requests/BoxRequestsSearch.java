// Stand-in for the Box SDK (not served): the search call (see BoxRequest for the REST shape).
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;

public class BoxRequestsSearch {
    public static class Search extends BoxRequest<BoxIteratorItems> {
        public Search(BoxSession session, String query) {
            super(session, "GET", "search");
            this.query.put("query", query);
        }

        public Search setOffset(int offset) {
            query.put("offset", String.valueOf(offset));
            return this;
        }

        public Search setLimit(int limit) {
            query.put("limit", String.valueOf(limit));
            return this;
        }

        @Override
        public BoxIteratorItems send() throws BoxException {
            return new BoxIteratorItems(sendForJson(null));
        }
    }
}
