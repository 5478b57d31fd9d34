/*
 * Moves local URIs of a group into a per-month archive folder through a MoveURIThread. initThread
 * must run first: it finds the group and its default group URI, creates the year and month archive
 * folders in the database and on disk if they are missing, and configures the move thread with
 * that destination. Each addObject call then rejects external URIs and URIs already archived,
 * picks a destination name that does not clash, and queues the move. Names chosen during the run
 * are kept in destinationNames so that two URIs with the same filename get distinct names.
 */
package com.obvavik.action;

import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.publish.Publisher;
import com.obvavik.uri.MoveURIThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;

import org.jspecify.annotations.Nullable;

/**
 * Archive one or more URIs in a group, and cleans up pointers to those URIs
 */
public final class URIArchive implements Action<URI> {

  /**
   * Upper bound on the numeric suffix that findArchiveName tries.
   */
  private static final int MAX_COUNTER = 1000000000;

  private @Nullable String archiveRoot = null;
  private @Nullable String archivePath = null;
  private @Nullable MoveURIThread thread = null;

  /**
   * Archive filenames already handed out in this run; neither the file system nor the database
   * shows them until the thread runs.
   */
  private final Collection<String> destinationNames = new ArrayList<>();

  /**
   * {@inheritDoc}
   */
  @Override
  public PermissionCheck permissionCheck(URI uri) {
    return new EditURICheck(uri);
  }

  @Override
  public @Nullable Publisher initPublisher(ActionProcessor<URI> parent, Database db, Transaction tr) {
    return null;
  }

  @Override
  public boolean isProcess() {
    return true;
  }

  @Override
  public ProcessThread initThread(ActionProcessor<URI> parent, Database db, Transaction tr)
      throws ActionException {

    Group group;
    try {
      group = GroupRule.getGroup(db, parent.getGroupName());
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load group "+parent.getGroupName()+": "+e.getMessage());
    }

    if (group == null)
      throw new ActionException("Invalid group " + parent.getGroupName());

    GroupURI guri;
    try {
      guri = GroupURIRule.getDefaultGroupURI(group);
      if (guri == null) {
        throw new ActionException("There is no default Group URI.");
      }
    } catch (GetCollectionException e) {
      throw new ActionException("Failed to compute default Group URI: "+e.getMessage());
    }

    // we have the group; now generate the name of the folder for this threads archive
    this.archiveRoot = GlobalSettings.getSitePrefix() + "/" + group.getName().replace('-', '/') + "/archive";

    // archive folders are organised by year and month
    Calendar now = Calendar.getInstance();
    now.setTimeInMillis(System.currentTimeMillis());
    // Calendar.MONTH is zero-based, hence the +1.
    int month = now.get(Calendar.MONTH) + 1;

    // now generate the folder for this month, creating both folders if needed
    this.archivePath = this.archiveRoot + "/" + now.get(Calendar.YEAR);
    // The year folder is created before the month folder because File.mkdir creates only the last
    // path element.
    getFolderForSchemeHostPortPath(db, tr, guri.getScheme(), guri.getHost().getName(), guri.getPort(), this.archivePath);

    // The month is zero-padded to two digits: 3 becomes 03 and 11 stays 11.
    this.archivePath += "/" + (month < 10? "0" : "") + month;
    getFolderForSchemeHostPortPath(db, tr, guri.getScheme(), guri.getHost().getName(), guri.getPort(), this.archivePath);

    Member author;
    try {
      author = DatabaseQuery.getMemberById(db, parent.getMemberID());
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load member "+parent.getMemberID()+": "+e.getMessage());
    }

    if (author == null)
      throw new ActionException("Invalid author " + parent.getMemberID());

    // now set up the MoveURIThread that will do the work here
    this.thread = MoveURIThread.newInstance(true, author.getUsername(), group);
    this.thread.setDestinationDetails(guri.getScheme(), guri.getHost().getName(), guri.getPort(), this.archivePath);

    // Comments
    this.thread.setCommentGroups(Collections.singletonList(group.getName()));

    // Remove x-refs if needed
    this.thread.setRemoveXRefs("true".equals(parent.getParameter(StandardParameters.removexrefs.name())));

    return this.thread;
  }

  @Override
  public void addObject(URI uri, Database db) throws ActionException {
    String archiveName;
    try {
      if (URIs.isExternal(uri))
        throw new ActionException("Use archiveurl action for URLs.", true);

      // Group folder
      if (this.archiveRoot.equalsIgnoreCase(uri.getPath()))
        throw new ActionException("The 'archive' folder for a group cannot be removed.", true);

      if (uri.getPath().startsWith(this.archiveRoot + "/"))
        throw new ActionException("The URI " + uri.getDecodedPath() + " is already archived.", true);

      archiveName = findArchiveName(db, uri);
      this.thread.addURIToMove(uri.getId(), archiveName);
    } catch (QueryFailedException ex) {
      throw new ActionException("Error while accessing the database: "+ex.getMessage(), ex);
    }


  }

  private String findArchiveName(Database db, URI uri) throws QueryFailedException {
    String[] oldFilename = URIRule.getFilename(uri);
    boolean filter = URIs.isExternal(uri); // external URIs are not checked on the file system
    String archiveFilename = oldFilename[0] + oldFilename[1];
    // Tries the plain name first, then name-1, name-2 and so on; for example, parts report and
    // .psml give report.psml and then report-1.psml. A name counts as taken if it was reserved
    // earlier in this run, exists on disk, or exists as a URI in the database.
    for (int i = 1; i < MAX_COUNTER; i++) {
      boolean exists = this.destinationNames.contains(archiveFilename);
      if (!exists && !filter) {
        String realPath = URIRule.getRealPath(Settings.getContextPath(), this.archivePath + "/" + archiveFilename);
        if (new File(realPath).exists()) {
          exists = true;
        }
      }
      if (!exists) {
        // Check in DB
        URI turi = DatabaseQuery.getURIBySchemeHostPortPath(db,
            uri.getScheme(), uri.getHost().getName(), uri.getPort(),
            URLCoder.encode(this.archivePath + "/" + archiveFilename).replaceAll("%2F", "/"));
        if (turi != null) {
          exists = true;
        }
      }
      if (!exists)
        break;
      archiveFilename = oldFilename[0] + "-"+i + oldFilename[1];
    }
    this.destinationNames.add(archiveFilename);
    // The last extension is stripped from the returned name, so report-1.psml becomes report-1,
    // while the full name is what was reserved.
    return archiveFilename.replaceAll("\\.[^\\.]*?$", "");
  }

  private URI getFolderForSchemeHostPortPath(Database db, Transaction tr, String scheme, String host, Integer port, String path)
      throws ActionException {
    try {
      URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, path);
      // A missing folder is created both as a folder URI within the transaction and as a
      // directory. If mkdir returns false, including when the directory already exists on disk,
      // the action is aborted.
      if (uri == null) {
        // create the folder URI
        uri = URIRule.createURIForSchemeHostPortPathType(db, tr, scheme, host, port, path, "folder");
        if (uri == null)
          throw new ActionException("No group URI for: " + scheme + "://" + host + ":"+path);
        // need to create the folder on the file system too
        String realPath = URIRule.getRealPath(Settings.getContextPath(), path);
        if (!new File(realPath).mkdir()) {
          throw new ActionException("Unable to create directory for: " + scheme + "://" + host + ":"+path);
        }
      }
      return uri;
    } catch (DatabaseException ex) {
      throw new ActionException("Unable to get URI for: " + scheme + "://" + host + ":"+path);
    }
  }

}
