/*
 * Holds a list of scope strings; setScopes rejects null, replaces the whole list with a copy of
 * the given elements, and returns this for chaining.
 */
package auth.scopes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ScopeSettings {

    private final List<String> scopes = new ArrayList<>();

    public ScopeSettings setScopes(List<String> scopes) {
        Objects.requireNonNull(scopes, "'scopes' cannot be null.");
        // Clearing first means a second call replaces the earlier scopes instead of appending to
        // them.
        this.scopes.clear();
        this.scopes.addAll(scopes);
        return this;
    }


}
