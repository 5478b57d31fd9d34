/*
 * Checks how the shared ChangesManager records group, project, document and delete changes.
 * Changes made under a started batch are held in that batch and reach the recent list only when
 * the batch completes. Changes passed with no batch, or with a batch that was never started, are
 * appended to the recent list at once. The recent list may already hold entries from other tests,
 * so each test reads counts or the last entries rather than the whole list.
 */
package com.obvavik.base.changes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Changes are recorded in batches.
 */
final class ChangesManagerTest {

  @Test
  void changesOfABatchAreRecordedWhenItCompletes() {
    ChangesManager changes = ChangesManager.getInstance();
    Group group = new Group();
    group.setName("acme-batch");
    URI uri = new URI();
    uri.setPath("/ps/acme/batch/a.psml");
    ChangesBatch batch = new ChangesBatch("Create group acme-batch");
    // The count is taken first so the check below can show the batch added nothing to the recent
    // list before completion.
    int before = changes.recent().size();

    changes.startBatch(null, batch);
    changes.createGroup(null, batch, group);
    changes.createURI(null, batch, uri, List.of(group));
    // Both changes sit in the batch, in call order, until it completes.
    assertEquals(2, batch.getChanges().size());
    assertEquals(before, changes.recent().size(), "nothing recorded before the batch completes");

    // Completing moves the batch's changes into the recent list and empties the batch. The URI
    // change, made second, ends up last, with the group change just before it.
    changes.completeBatch(null, batch);
    assertTrue(batch.getChanges().isEmpty());
    List<ChangesBatch.Change> recent = changes.recent();
    ChangesBatch.Change last = recent.get(recent.size() - 1);
    assertEquals("create", last.action());
    assertEquals("document", last.type());
    assertEquals("/ps/acme/batch/a.psml", last.name());
    assertEquals(List.of("acme-batch"), last.groups());
    assertEquals("group", recent.get(recent.size() - 2).type());
  }

  @Test
  void changesWithoutABatchAreRecordedAtOnce() {
    ChangesManager changes = ChangesManager.getInstance();
    // A null batch records the delete straight away, and the numeric ID 42 comes back as the
    // string "42".
    changes.deleteGroup(null, 42L, "acme-gone");
    ChangesBatch.Change last = changes.recent().get(changes.recent().size() - 1);
    assertEquals("delete", last.action());
    assertEquals("42", last.id());
    assertEquals("acme-gone", last.name());
  }

  @Test
  void aBatchNotStartedRecordsAtOnce() {
    ChangesManager changes = ChangesManager.getInstance();
    ChangesBatch batch = new ChangesBatch("not started");
    Group group = new Group();
    group.setName("acme-direct");
    // This batch was never passed to startBatch, so the change skips it and is recorded
    // immediately.
    changes.createProject(null, batch, group);
    assertTrue(batch.getChanges().isEmpty());
    assertEquals("acme-direct", changes.recent().get(changes.recent().size() - 1).name());
  }
}
