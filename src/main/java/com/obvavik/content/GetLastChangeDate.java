/*
 * Serves the date of the latest content change for a URI as a single XML datetime element. With no
 * fragment parameter it checks every locator of the URI, asks the database for the last XLink
 * change in the listed roles for each one, and keeps the newest date. With a fragment it first
 * confirms that the fragment exists, then queries only that fragment's locator. When no change is
 * found, the current time is reported instead. Viewing requires access to the URI, which the
 * Requires annotation makes present.
 */
package com.obvavik.content;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;
import java.util.Date;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Retrieves the date of the most recent change to the content of a URI.
 *
 * <p>Accepts one optional parameter, fragment specifying a URI fragment ID.
 */
@Requires(uri = true, database = true)
public final class GetLastChangeDate implements Generator, SingleCheck {

  /**
   * Roles matched exactly.
   */
  private static final String[] ROLES_EQUALS = {"Documentation",
      "Comment",
      "File Upload",
      "File Attachment",
      "File Creation",
  };

  /**
   * Roles matched by prefix.
   */
  private static final String[] ROLES_STARTS_WITH = {"Documentation-%"};

  /**
   * {@inheritDoc}
   */
  @Override
  @ContentPermission(ViewGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Checks done in Requires
    URI uri = req.getURI();
    assert uri != null;
    return new ViewURICheck(uri);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    URI uri = req.getURI();
    assert uri != null;
    Database db = req.getDatabase();

    // Stays null until a locator yields a change, so the first date found is always taken and
    // later ones replace it only if they are strictly after it.
    Date latest = null;
    String fragment = req.getParameter(StandardParameters.fragment);
    if (fragment == null) {
      for (Locator loc : uri.getLocatorsCol()) {
        // Each query gets both role lists: the exact role names and the prefix patterns ending in
        // %.
        XLink last = DatabaseQuery.getXLinkByContentRoleLocatorLastChange(db, ROLES_EQUALS, ROLES_STARTS_WITH, loc.getId());
        if (last != null && (latest == null || last.getDate().after(latest)))
          latest = last.getDate();
      }

    } else {
      // An unknown fragment stops here with a not-found error, and no datetime element is written.
      if (!URIRule.hasFragment(uri, req.getGroup(), fragment, req.getDatabase())) {
        res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "No fragment found with ID: " + fragment);
        return;
      }

      Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, fragment);
      XLink last = DatabaseQuery.getXLinkByContentRoleLocatorLastChange(db, ROLES_EQUALS, ROLES_STARTS_WITH, loc.getId());
      // Here a missing XLink leaves latest null, so the current time is used below.
      latest = last != null? last.getDate() : null;
    }

    // if no date, then just use now
    if (latest == null)
      latest = new Date();

    XMLWriter xml = res.getXMLWriter();
    // The date goes out as a full ISO 8601 date-time, not just a day.
    xml.element("datetime", ISO8601.format(latest.getTime(), ISO8601.DATETIME));
    xml.flush();
  }

}
