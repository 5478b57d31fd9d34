package com.obvavik.mail;

import com.obvavik.base.web.WebRequest;
import com.obvavik.common.net.URLCoder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.obvavik.furi.URIParameters;
import org.obvavik.furi.URITemplate;

/**
 * Transform an email URI into an actual (internal) URI.
 *
 * <p>For instance, <code>/email/uri?uri=$uriid</code> will be redirected to
 * <code>/ui/g/{group}/d/{$uriid}.html</code>.
 *
 */
public final class EmailPermalinkServlet extends HttpServlet {

  /**
   * As per requirement for <code>Serializable</code>.
   */
  private static final long serialVersionUID = 1439537005568006625L;

  /**
   * The list of parameters that must always be transferred to the new URI.
   * (Those parameters have to be used in the pattern of the new URI).
   */
  private static final List<String> URI_PARAMETER_NAMES = Arrays.asList("member", "group", "comment", "uri", "fragment");

  /**
   * Perform a redirect.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    // get template from request
    String path = req.getServletPath();
    // Only the fixed servlet paths below map to a target; any other path gets a 404.
    URITemplate template = getTemplateV6(path);
    if (template != null) {
      // Generate a list of URI parameters
      URIParameters parameters = new URIParameters();
      // Only parameters with a value are set; a template variable with none is left to the
      // expansion.
      for (String name : URI_PARAMETER_NAMES) {
        String value = req.getParameter(name);
        if (value != null) {
          parameters.set(name, value);
        }
      }
      // Generate the target URI
      StringBuilder url = new StringBuilder(req.getContextPath());
      url.append(template.expand(parameters));
      // Add all remaining parameters
      boolean hasQuery = url.indexOf("?") >= 0;
      Map<String, String[]> map = req.getParameterMap();
      for (Map.Entry<String, String[]> e : map.entrySet()) {
        String name = e.getKey();
        // Parameters consumed by the template are not repeated in the query; repeated values of
        // the others are all kept.
        if (!URI_PARAMETER_NAMES.contains(name)) {
          for (String value : e.getValue()) {
            if (hasQuery) {
              url.append('&');
            } else {
              url.append('?');
              hasQuery = true;
            }
            url.append(URLCoder.encode(name)).append('=').append(URLCoder.encode(value));
          }
        }
      }
      // Check if fragment is specified
      String fragment = req.getParameter("fragment");
      // Just redirect
      String location = url +
              (fragment == null || "default".equals(fragment) ? "" : (fragment.startsWith("page=") ? "#" : "#fragment-") + fragment);
      wr.sendRedirect(location);

    } else {
      wr.sendError(HttpServletResponse.SC_NOT_FOUND, "Not found");
    }

  }

  /**
   * Return the corresponding uri template for the v6 branch.
   *
   * @param path The request path
   *
   * @return The corresponding uri template for the v6 branch.
   */
  private static @Nullable URITemplate getTemplateV6(String path) {
    // Both spellings of moderatecomment are accepted so either link form resolves.
    switch (path) {
      // match all these paths with a template
      case "/email/comment":
        return new URITemplate("/ui/g/{group}/discussions/{comment}.html");
      case "/email/comments":
        return new URITemplate("/ui/g/{group}/discussions.html");
      case "/email/newcomment":
        return new URITemplate("/ui/g/{group}/discussions.html?form=true");
      case "/email/uri":
        return new URITemplate("/ui/g/{group}/d/{uri}.html");
      case "/email/workflow":
        return new URITemplate("/ui/g/{group}/d/{uri}.html?workflow");
      case "/email/download":
        return new URITemplate("/ui/d/{uri}/download.html");
      case "/email/home":
        return new URITemplate("/ui/g/{group}/home.html");
      case "/email/getstarted":
        return new URITemplate("/ui/m/{member}/getstarted.html");
      case "/email/myinvitation":
        return new URITemplate("/ui/account/memberships.html?group={group}");
      case "/email/mygroups":
        return new URITemplate("/ui/account/memberships.html");
      case "/email/mydetails":
        return new URITemplate("/ui/account/personal.html");
      case "/email/changepassword":
        return new URITemplate("/ui/m/{member}/password.html");
      case "/email/changeemail":
        return new URITemplate("/ui/m/{member}/email.html");
      case "/email/members":
        return new URITemplate("/ui/g/{group}/admin/members.html");
      case "/email/moderatecomment":
      case "/email/moderatecommment": // moderatecomment vs moderatecommment
        return new URITemplate("/ui/g/{group}/discussions/{comment}/moderate.html");
      case "/email/moderatemember":
        return new URITemplate("/ui/g/{group}/admin/members/{member}/moderate.html");
      case "/email/mytasks":
        return new URITemplate("/ui/account/tasks.html");
      case "/email/myoptions":
        return new URITemplate("/ui/account/personal.html");

      case "/email/unsubscribe":
        return new URITemplate("/ui/unsubscribe.html?group={group}");

      default: return null;
    }
  }
}
