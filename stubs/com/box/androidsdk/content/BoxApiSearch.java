// Stand-in for the Box SDK (not served): builds the search call of a session.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequestsSearch;

public class BoxApiSearch {
    private final BoxSession session;

    public BoxApiSearch(BoxSession session) {
        this.session = session;
    }

    public BoxRequestsSearch.Search getSearchRequest(String query) {
        return new BoxRequestsSearch.Search(session, query);
    }
}
