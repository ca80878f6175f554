/*
 * Single-method contract that asynchronously builds an object from scope settings.
 */
package auth.scopes;

import reactor.core.publisher.Mono;

@FunctionalInterface
public interface ScopeFactory {

    Mono<Object> create(ScopeSettings settings);


}
