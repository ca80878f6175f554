package auth.scopes;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import reactor.core.publisher.Mono;

public class ScopeFactoryTest {
    @Test
    public void buildsFromSettings() {
        List<String> scopes = new ArrayList<>(Arrays.asList("Files.Read"));
        ScopeSettings settings = new ScopeSettings().setScopes(scopes);
        scopes.add("later");
        ScopeFactory factory = s -> Mono.just(s);
        assertEquals(settings, factory.create(settings).block());
    }
}
