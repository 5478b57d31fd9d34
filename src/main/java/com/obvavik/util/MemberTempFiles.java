package com.obvavik.util;

import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities to handle temporary files for members.
 */
public final class MemberTempFiles {

  private static final Logger LOGGER = LoggerFactory.getLogger(MemberTempFiles.class);

  private MemberTempFiles() {
  }

  /**
   * Returns the temporary folder for the specified member with all files inside.
   *
   * <p>This method will create the folder if it does not already exist.
   *
   * @param member The member who should get their temporary files.
   * @param group  The member's primary group.
   * @return The temporary folder for the specified member.
   * @throws IllegalArgumentException if the folder does not exist and could not be created.
   */
  public static File getTempFolder(Member member, Group group) throws IOException {
    Objects.requireNonNull(member, "member");
    Objects.requireNonNull(group, "group");
    return getTempFolder(member.getId(), group.getName());
  }

  /**
   * Returns the temporary folder for the specified member ID and group name with all files inside.
   *
   * <p>This method will create the folder if it does not already exist.
   *
   * @param memberId  The unique ID of the member
   * @param groupname The group name where the member is a member
   * @return The temporary folder for the specified member.
   * @throws IllegalArgumentException if the folder does not exist and could not be created.
   */
  public static File getTempFolder(Long memberId, String groupname) throws IOException {
    Objects.requireNonNull(memberId, "member ID");
    Objects.requireNonNull(groupname, "group name");
    return getTempFolder(memberId.toString(), groupname);
  }

  /**
   * Returns the temporary folder for the specified member 'folder' and group name with
   * all files inside.
   *
   * <p>This method will create the folder if it does not already exist.
   *
   * @param folder    The folder or member name or id where the temporary files for the member are
   * @param groupname The group name
   * @return The temporary folder for the specified member.
   * @throws IllegalArgumentException if the folder does not exist and could not be created.
   */
  public static File getTempFolder(String folder, String groupname) throws IOException {
    Objects.requireNonNull(folder, "folder");
    Objects.requireNonNull(groupname, "group name");
    // Hyphens in the group name become nested folders, so "a-b" maps to a/b under the document
    // path.
    File groupRoot = descendantFile(new File(Settings.getDocumentPath()), groupname.replace('-', File.separatorChar));
    if (!groupRoot.exists() && !groupRoot.mkdirs()) {
      throw new IllegalArgumentException("Failed to create root folder for group "+groupname);
    }
    // then the temporary folder
    File tempFolder = new File(groupRoot, ".temp");
    // mkdir is used here because groupRoot is known to exist by this point.
    if (!tempFolder.exists() && !tempFolder.mkdir()) {
      throw new IllegalArgumentException("Failed to create temp folder for group "+groupname);
    }
    // then the temporary folder for the member
    File memberTempFolder = descendantFile(tempFolder, folder);
    // exists and then mkdirs is not atomic; a folder made at the same time by another call makes
    // mkdirs return false and throw.
    if (!memberTempFolder.exists() && !memberTempFolder.mkdirs()) {
      throw new IllegalArgumentException("Failed to create temp folder for group "+groupname+" and folder "+folder);
    }
    return memberTempFolder;
  }

  private static File descendantFile(File base, String path) throws IOException {
    File descendant = new File(base, path);
    // compare path elements so that sibling folders sharing a name prefix are rejected
    if (!descendant.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath())) {
      LOGGER.error("Path results in a file outside base folder: {}", path);
      throw new IOException("Path results in a file outside base folder");
    }
    return descendant;
  }

}
