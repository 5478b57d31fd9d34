package com.obvavik.webhook.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.changes.ChangesBatch;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class EventFilterTest {

  private static ChangesBatch.Change change(String action, String type, String... groups) {
    return new ChangesBatch.Change(new Date(), action, type, "12", "/ps/acme/dev/a.psml", List.of(groups));
  }

  @Test
  void matchesAndRefuses() {
    Properties p = new Properties();
    p.setProperty("webhook.docs.url", "https://hooks.example.test/docs");
    p.setProperty("webhook.docs.actions", "create, modify");
    p.setProperty("webhook.docs.types", "document");
    p.setProperty("webhook.docs.groups", "acme-dev");
    p.setProperty("webhook.all.url", "http://localhost:9/all");
    List<EventFilter> filters = EventFilter.load(p);
    assertEquals(List.of("all", "docs"), filters.stream().map(EventFilter::name).toList());
    EventFilter docs = filters.get(1);
    assertTrue(docs.matches(change("create", "document", "acme-dev")));
    assertFalse(docs.matches(change("delete", "document", "acme-dev")));
    assertFalse(docs.matches(change("create", "comment", "acme-dev")));
    assertFalse(docs.matches(change("create", "document", "other-group")));
    assertTrue(filters.get(0).matches(change("start", "server")));
  }

  @Test
  void refusesAnInvalidURL() {
    Properties p = new Properties();
    p.setProperty("webhook.bad.url", "ftp://example.test/x");
    assertThrows(IllegalArgumentException.class, () -> EventFilter.load(p));
  }

  @Test
  void signsTheBody() {
    // RFC 4231 test case 2
    assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
        WebhookManager.sign("Jefe", "what do ya want for nothing?"));
  }

}
