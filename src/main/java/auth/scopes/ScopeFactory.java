package auth.scopes;

import async.Result;

/**
 * Builds a scope object from settings. Success or failure is carried in the Result.
 */
@FunctionalInterface
public interface ScopeFactory {

    Result<Object> create(ScopeSettings settings);


}
