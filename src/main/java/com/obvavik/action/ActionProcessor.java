package com.obvavik.action;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Member;
import com.obvavik.publish.Publisher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to process a batched action.
 *
 * Key methods are {@link #execute} and {@link #createAction}.
 *
 * @param <T> Type of database object this processor works with.
 */
public abstract class ActionProcessor<T extends DBObject> {

  /**
   * The batch action.
   */
  private final Action<T> action;

  /**
   * The database.
   */
  private final Database db;

  /**
   * The database transactions.
   */
  private final Transaction tr;

  /**
   * The non-Member action parameters.
   */
  private final Map<String, String> parameters = new HashMap<>();

  /**
   * The group name.
   */
  private final String groupName;

  /**
   * The member username.
   */
  private final String memberUsername;

  /**
   * The member ID.
   */
  private final Long memberId;

  /**
   * The user details.
   */
  private final UserDetails userDetails;

  /**
   * The user token or null.
   */
  private final @Nullable String userToken;

  /**
   * The total number of IDs (only initialised during execution).
   */
  private int totalIds = 0;

  /**
   * The logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ActionProcessor.class);

  /**
   * Constructor.
   *
   * @param name       The name of the action to run.
   * @param params     The (pre-filtered) parameters (e.g. all prefixed with "action.").
   * @param member     The member performing the action.
   * @param groupName  The groupname.
   * @param details    The member's details.
   * @param userToken  The user token or null.
   * @param db         The database.
   * @param tr         The database transaction.
   */
  public ActionProcessor(String name, @Nullable Map<String, String> params, Member member, String groupName, UserDetails details, @Nullable String userToken, Database db, Transaction tr) {
    // createAction is an overridable method called from the superclass constructor, so subclass
    // fields are not yet initialised when it runs; implementations must rely only on the name. An
    // unknown name can throw IllegalArgumentException, which ActionUtils turns into a bad request.
    this.action = createAction(name);
    // Null parameters are treated as an empty map; the map is copied, so later changes by the
    // caller do not affect this processor.
    if (params != null) {
      this.parameters.putAll(params);
    }
    this.memberUsername = member.getUsername();
    this.memberId = member.getId();
    this.userDetails = details;
    this.userToken = userToken;
    this.groupName = groupName;
    this.db = db;
    this.tr = tr;
  }

  /**
   * @return the member's username.
   */
  public final String getMemberUsername() {
    return this.memberUsername;
  }

  /**
   * @return the member's ID.
   */
  public final Long getMemberID() {
    return this.memberId;
  }

  /**
   * @return the member's user details.
   */
  public UserDetails getUserDetails() {
    return this.userDetails;
  }

  /**
   * @return the user token or null.
   */
  public @Nullable String getUserToken() {
    return this.userToken;
  }

  /**
   * @return the user's group name.
   */
  public String getGroupName() {
    return this.groupName;
  }

  /**
   * @return the total number of IDs processed.
   *         Only initialised during execution.
   */
  public final int getTotalIDs() {
    return this.totalIds;
  }

  /**
   *
   * @param name The parameter to get.
   * @return the value of the given parameter or null.
   */
  protected final @Nullable String getParameter(String name) {
    return this.parameters.get(name);
  }

  /**
   *
   * @param prefix Only get parameters starting with this prefix.
   * @return the parameters starting with the given prefix with the prefix stripped in the key.
   */
  protected final Map<String, String> getParametersPrefix(String prefix) {
    Map<String, String> prefixed = new HashMap<>();
    for (Map.Entry<String, String> e : this.parameters.entrySet()) {
      String k = e.getKey();
      // The prefix is stripped from the key: with prefix "x." the entry "x.a"="1" becomes "a"="1".
      // An empty prefix returns a copy of every parameter.
      if (k.startsWith(prefix))
        prefixed.put(k.substring(prefix.length()), e.getValue());
    }
    return prefixed;
  }

  /**
   * Run the action for the given object IDs.
   *
   * @param ids The object IDs to run the action for.
   *
   * @return The action result.
   *
   * @throws ActionException
   */
  public final ActionResult execute(Long[] ids) throws ActionException {
    // For tracking the total number of files
    this.totalIds = ids.length;

    // One Permissions instance is shared by every check in the loop, so state built up by one
    // check can be reused by the next.
    Permissions perm = new Permissions();
    ProcessThread thread = null;
    Publisher publisher = null;
    // Only one of thread or publisher is initialised, and this happens before any addObject call,
    // as the Action contract requires.
    if (this.action.isProcess()) {
      thread = this.action.initThread(this, this.db, this.tr);
    } else {
      publisher = this.action.initPublisher(this, this.db, this.tr);
    }

    // Add each object from the list of IDs
    ActionResult result = new ActionResult();
    for (Long id : ids) {
      // Check existence and load object
      T o = loadObject(this.db, id);
      // IDs with no matching object are skipped silently; they appear neither as disallowed nor as
      // added.
      if (o != null) {
        PermissionCheck check = this.action.permissionCheck(o);
        if (!PermissionManager.check(this.memberId, this.userDetails, this.db, perm, check)) {
          // Objects already passed to addObject stay added even if a later ID is disallowed; the
          // result is returned without running the thread or publisher. The loop stops once more
          // than 10 IDs are refused, so at most 11 are reported.
          result.disallowed.add(id);
          // stop building result if too many errors
          if (result.disallowed.size() > 10)
            break;
        } else {
          this.action.addObject(o, this.db);
        }
      }
    }
    if (!result.disallowed.isEmpty()) {
      // errors - return result to process further / server error
      return result;
    }

    // Process
    if (thread != null) {
      // The thread is started only after every object has been added and checked, so it never runs
      // on a partial batch.
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);
      result.thread = thread;
    } else if (publisher != null) {
      try {
        publisher.run();
      } catch (IOException ex) {
        LOGGER.error("Failed to run batch action publisher", ex);
        // The IOException is wrapped without the client-error flag, so the caller reports it as a
        // server error.
        throw new ActionException("Failed to run publisher: " + ex.getMessage() + ".", ex);
      }

      result.publisherResponse = publisher.getResponse();
    } else {
      // Reached when initPublisher returns null for an action that is not a process.
      throw new ActionException("Invalid state with no thread or publisher.");
    }

    return result;
  }

  /**
   * Create the batched action with the given name.
   *
   * @param name The batched action to perform.
   * @return The batched action of the given type.
   */
  protected abstract Action<T> createAction(String name);

  /**
   * Load the given object.
   *
   * @param id The object ID.
   * @return The object or null.
   */
  protected abstract @Nullable T loadObject(Database db, Long id) throws ActionException;

  /**
   * The result of the action.
   */
  protected static class ActionResult {

    /**
     * The IDs which the member has no permission for.
     */
    private final Collection<Long> disallowed = new ArrayList<>();

    /**
     * The process thread launched.
     */
    private @Nullable ProcessThread thread = null;

    /**
     * The publisher's response, if run.
     * The publisher itself isn't needed for post-processing, just the response.
     */
    private @Nullable String publisherResponse = null;

    /**
     * @return The IDs which the member has no permission for.
     */
    public Collection<Long> getDisallowed() {
      return this.disallowed;
    }

    /**
     * @return The process thread launched.
     */
    public @Nullable ProcessThread getThread() {
      return this.thread;
    }

    /**
     * @return The publisher's response, if run.
     * The publisher itself isn't required for post-processing, just the response.
     */
    public @Nullable String getPublisherResponse() {
      return this.publisherResponse;
    }

  }

}
