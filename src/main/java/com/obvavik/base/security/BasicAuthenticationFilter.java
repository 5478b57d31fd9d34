package com.obvavik.base.security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.obvavik.base.web.WebRequest;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Transaction;

/**
 * Signs in the API calls that carry HTTP Basic credentials, for that request only (see
 * {@link SecurityUtils#authenticateBasic}); refused credentials get 401 with a Basic challenge.
 * Requests without credentials, or whose member is already signed in, pass unchanged. The errors
 * and the exceptions of PUT and DELETE requests go to the error handler through {@link WebRequest}.
 */
public final class BasicAuthenticationFilter implements Filter {

  private static final Logger LOGGER = LoggerFactory.getLogger(BasicAuthenticationFilter.class);

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    if (request instanceof HttpServletRequest req && response instanceof HttpServletResponse res) {
      String header = req.getHeader("Authorization");
      // The scheme is matched ignoring case. A member already signed in is not checked again.
      if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6) && SecurityUtils.getAuthenticatedMemberId(req) == null) {
        Long memberId = null;
        try (Database db = Database.open()) {
          // The transaction is committed only when authenticateBasic returns. If it throws, the
          // finally block aborts the transaction.
          Transaction tr = new Transaction(db);
          tr.begin();
          try {
            memberId = SecurityUtils.authenticateBasic(db, req);
            tr.commit();
          } finally {
            if (tr.isActive()) tr.abort();
          }
        } catch (DatabaseException ex) {
          LOGGER.error("Unable to check credentials", ex);
          // A database failure gets 503, not 401, so it is not reported as bad credentials and no
          // challenge is sent.
          new WebRequest(req, res).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Unable to check credentials");
          return;
        }
        if (memberId == null) {
          // The challenge header is set before sendError so that it goes out with the error
          // response. The charset tells the client to encode the credentials as UTF-8.
          res.setHeader("WWW-Authenticate", "Basic realm=\"ObvaVik\", charset=\"UTF-8\"");
          new WebRequest(req, res).sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid credentials");
          return;
        }
      }
    }
    try {
      chain.doFilter(request, response);
    } catch (IOException | ServletException | RuntimeException ex) {
      // the container hands the exceptions of GET, POST and HEAD requests only to the error handler
      if (!(request instanceof HttpServletRequest req && response instanceof HttpServletResponse res)
          || !("PUT".equals(req.getMethod()) || "DELETE".equals(req.getMethod()))) throw ex;
      // The exception is not rethrown here; the error response takes its place.
      WebRequest.sendError(req, res, ex);
    }
  }
}
