package org.obvavik.furi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;

/**
 * Tests of URI pattern matching, variable resolution and template expansion.
 */
class URIResolverTest {

  /** Resolves digits to their number; anything else does not exist. */
  private static final class NumberResolver implements VariableResolver {
    @Override
    public boolean exists(String value) {
      return value.matches("\\d+");
    }

    @Override
    public @Nullable Object resolve(String value) {
      return Long.valueOf(value);
    }
  }

  @Test
  void findsTheMostSpecificMatchingPattern() {
    URIPattern any = new URIPattern("/groups/{group:group}/uris/{uri:uri}");
    URIPattern forurl = new URIPattern("/groups/{group:group}/uris/forurl");
    URIPattern other = new URIPattern("/members/{member:member}");
    List<URIPattern> patterns = List.of(any, forurl, other);
    assertSame(forurl, new URIResolver("/groups/g1/uris/forurl").find(patterns));
    assertSame(any, new URIResolver("/groups/g1/uris/12").find(patterns));
    assertNull(new URIResolver("/groups/g1/uris/12/extra").find(patterns));
    assertNull(new URIResolver("/groups//uris/12").find(patterns));
  }

  @Test
  void resolvesVariablesByTypeAndByName() {
    VariableBinder bindings = new VariableBinder();
    bindings.bindType("uri", new NumberResolver());
    URIPattern p = new URIPattern("/groups/{group}/uris/{doc:uri}/{name}");
    URIResolveResult result = new URIResolver("/groups/a%20b/uris/42/x%2Fy").resolve(p, bindings);
    assertEquals(List.of("group", "doc", "name"), List.copyOf(result.names()));
    assertEquals("a b", result.get("group"));
    assertEquals(42L, result.get("doc"));
    assertEquals("x/y", result.get("name"));

    // An untyped variable has the type of its name; a binding by name comes first.
    bindings.bindType("group", new NumberResolver());
    bindings.bindName("name", new NumberResolver());
    URIResolveResult missing = new URIResolver("/groups/5/uris/nope/7").resolve(p, bindings);
    assertEquals(5L, missing.get("group"));
    assertTrue(missing.names().contains("doc"));
    assertNull(missing.get("doc"));
    assertEquals(7L, missing.get("name"));
  }

  @Test
  void nonMatchingPathResolvesNothing() {
    URIPattern p = new URIPattern("/groups/{group:group}");
    URIResolveResult result = new URIResolver("/members/3").resolve(p, new VariableBinder());
    assertTrue(result.names().isEmpty());
    assertNull(result.get("group"));
  }

  @Test
  void malformedPatternsAreRejected() {
    assertThrows(IllegalArgumentException.class, () -> new URIPattern("/groups/{group"));
    assertThrows(IllegalArgumentException.class, () -> new URIPattern("/groups/{}"));
  }

  @Test
  void expandsTemplatesWithEncodedValues() {
    URIParameters parameters = new URIParameters();
    parameters.set("group", "my group/é");
    URITemplate template = new URITemplate("/ui/g/{group}/d/{uri}.html?group={group}");
    assertEquals("/ui/g/my%20group%2F%C3%A9/d/.html?group=my%20group%2F%C3%A9", template.expand(parameters));
  }
}
