package com.obvavik.member;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obvavik.base.generator.Output;
import com.obvavik.base.mfa.totp.TOTP;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Authenticators;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to display QR code for configuring an authenticator.
 * <p>
 * Users are able to get the QR code for one of their own authenticators
 * requiring verification.
 */
@Output(types = {OutputType.PNG, OutputType.TEXT})
@PublicAPI(PublicAPI.Support.EXPERIMENTAL)
public class QRServlet extends HttpServlet {

  private static final long serialVersionUID = -6743554136164631004L;

  private static final Logger LOGGER = LoggerFactory.getLogger(QRServlet.class);

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);

    // Get authenticator ID from request parameter
    String authId = wr.getParameter("authenticator", "");
    // An empty value and a missing parameter are both rejected, because the default value is "".
    if (authId.isEmpty()) {
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unspecified authenticator");
      return;
    }

    // Obtain database
    Database db = wr.getDatabase();
    if (db == null) {
      return;
    }
    // The try-with-resources closes the database on every return path below, including after a
    // permission failure.
    try (Database database = db) {
      // Check permissions and get authenticated member
      Permissions perm = new Permissions();
      if (!PermissionManager.check(req, res, db, perm, new AuthenticatedInternalCheck())) {
        return; // Error response sent by permission checker
      }

      // Verify member exists
      Long memberId = perm.getMemberId();
      // Both checks send the same message, so the response does not show whether the ID or the
      // member record was missing.
      if (memberId == null) {
        wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid or unknown member");
        return;
      }
      Member member = DatabaseQuery.getMemberById(db, memberId);
      if (member == null) {
        wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid or unknown member");
        return;
      }

      // Find the unverified authenticator for this member
      Authenticator authenticator = Authenticators.getUnverifiedAuthenticator(db, memberId, authId);
      if (authenticator == null) {
        wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "No authenticator requiring verification found");
        return;
      }

      // Only "totp" authenticators produce an otpauth URL; other types are refused before any
      // secret is encoded.
      if (!"totp".equals(authenticator.getType())) {
        wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Specified authenticator type does not support QR codes");
        return;
      }

      // Construct the QR Code content
      String issuer = GlobalSettings.getWebsiteAddress();
      String account = member.getEmail();
      // "No Email" is a placeholder, so the username is used as the account label in the
      // authenticator app instead.
      if ("No Email".equals(account)) {
        account = member.getUsername();
      }

      String otpUrl = TOTP.getAuthenticatorOTPAuthURL(authenticator, account, issuer);

      // Desired format?
      if (req.getRequestURI().endsWith(".txt")) {
        res.setContentType("text/plain");
        res.getWriter().write(otpUrl);
        res.flushBuffer();
      } else {
        // Write QR Code
        writeQRImage(res, otpUrl, wr);
      }
    } catch (Exception ex) {
      LOGGER.error("Unable to generate the QR code for authenticator: {}", ex.getMessage(), ex);
      wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to generate the QR code for authenticator");
    }
  }

  /**
   * Writes a QR Code with the bytes of the string passed in parameter.
   *
   * @param res The response object.
   * @param otpUrl The OTP url
   * @param wr The web request used to report errors.
   *
   * @throws IOException If an I/O error occurs while writing the output.
   */
  private void writeQRImage(HttpServletResponse res, String otpUrl, WebRequest wr) throws IOException {
    try {
      // Construct the QR code
      QRCodeWriter qrCodeWriter = new QRCodeWriter();
      // Nothing has been written yet if encoding fails, so sendError can still set the status.
      BitMatrix bitMatrix = qrCodeWriter.encode(otpUrl, BarcodeFormat.QR_CODE, 200, 200);

      // Generate QR code as a PNG
      res.setContentType("image/png");
      MatrixToImageWriter.writeToStream(bitMatrix, "PNG", res.getOutputStream());
      res.flushBuffer();
    } catch (WriterException e) {
      LOGGER.error("Could not generate QR Code", e);
      wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not generate QR Code");
    }
  }

}
