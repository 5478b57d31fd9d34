package com.obvavik.load;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LoadingZoneTest {

  @Test
  void uploadIDsArePlainFolderNames() {
    assertTrue(LoadingZone.isValidUploadID("7f3c2a10-9b1e-4c55-a3d2-6e1f0b9c8d71"));
    assertTrue(LoadingZone.isValidUploadID("batch_2"));
    assertFalse(LoadingZone.isValidUploadID(null));
    assertFalse(LoadingZone.isValidUploadID(""));
    assertFalse(LoadingZone.isValidUploadID(".."));
    assertFalse(LoadingZone.isValidUploadID("a/b"));
    assertFalse(LoadingZone.isValidUploadID("a b"));
    assertFalse(LoadingZone.isValidUploadID("x".repeat(65)));
  }

  @Test
  void commentFilesHaveAValidUploadID() {
    String id = LoadingZone.buildUploadID(42L);
    assertEquals("xlink-42", id);
    assertTrue(LoadingZone.isValidUploadID(id));
  }

  @Test
  void aZoneRefusesAnInvalidUploadID() {
    assertThrows(IllegalArgumentException.class, () -> new LoadingZone("acme-docs", null, 1L, "../../etc"));
  }

}
