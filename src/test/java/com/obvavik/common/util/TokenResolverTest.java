/*
 * Checks TokenResolver, which fills {name} tokens from a TokenValues, together with Strings.split.
 * The stub built by values looks names up in plain maps and never answers for properties.
 */
package com.obvavik.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;

class TokenResolverTest {

  /** Variables first, then parameters; no properties. */
  private static TokenValues values(Map<String, String> variables, Map<String, String> parameters) {
    return new TokenValues() {
      @Override
      public @Nullable String getVariable(String name) {
        return variables.get(name);
      }

      @Override
      public @Nullable String getParameter(String name) {
        return parameters.get(name);
      }

      @Override
      public @Nullable String getProperty(String name) {
        return null;
      }
    };
  }

  @Test
  void variablesComeBeforeParameters() {
    // "group" is in both maps. The variable "acme" wins over the parameter "other".
    TokenValues v = values(Map.of("group", "acme"), Map.of("group", "other", "type", "psml"));
    assertEquals("acme/psml", TokenResolver.resolve(v, "{group}/{type}"));
  }

  @Test
  void unknownTokensBecomeEmptyAndTextIsKept() {
    TokenValues v = values(Map.of(), Map.of());
    // An unknown token inside text becomes empty, so "a-{missing}-b" gives "a--b". A template made
    // only of an unknown token gives null instead, as the next line shows.
    assertEquals("a--b", TokenResolver.resolve(v, "a-{missing}-b"));
    assertEquals(null, TokenResolver.resolve(v, "{missing}"));
    assertEquals("no tokens", TokenResolver.resolve(v, "no tokens"));
  }

  @Test
  void unclosedBraceIsKept() {
    TokenValues v = values(Map.of("x", "1"), Map.of());
    // Only the closed token is replaced. The trailing "{x" has no closing brace and stays as
    // written.
    assertEquals("1 {x", TokenResolver.resolve(v, "{x} {x"));
  }

  @Test
  void splitTrimsSkipsEmptyAndHonoursEscapes() {
    // Pieces are trimmed and empty ones skipped, so " , ," gives no pieces.
    assertEquals(0, Strings.split(" , ,", ',').length);
    assertEquals("[a, b]", java.util.Arrays.toString(Strings.split(" a, ,b ", ',')));
    // The Java literal is a\,b,c. The backslash escapes the first comma, giving the two pieces
    // "a,b" and "c".
    assertEquals("[a,b, c]", java.util.Arrays.toString(Strings.split("a\\,b,c", ',', '\\')));
  }

}
