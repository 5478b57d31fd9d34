package com.obvavik.display;

import com.obvavik.common.util.MD5;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Generates a default profile picture based on the first and last name of a member.
 *
 */
public class DefaultProfilePicture implements WebImage, Serializable {

  private static final long serialVersionUID = -2535106162177972271L;

  private final String initial;
  private final int hue;

  public DefaultProfilePicture(String initial, int hue) {
    this.initial = initial;
    this.hue = hue;
  }

  public static DefaultProfilePicture forName(@Nullable String name) {
    // Get 2 initials from name
    String initial = "A";
    if (name != null) {
      int i = name.indexOf(' ');
      if (i != -1) {
        // Takes the initial of the text before the first space and of the text after it; for
        // example "jane van doe" gives "JV".
        initial = toInitial(name.substring(0, i)) + toInitial(name.substring(i + 1));
      } else {
        initial = toInitial(name);
      }
      if (initial.isEmpty()) {
        // If no letter or digit is found, the initial falls back to a letter derived from the name
        // length; for example a length of 3 gives "D".
        initial = toInitial(name.length());
      }
    }
    // The hue comes from the whole name, including null, which gives hue 0.
    return new DefaultProfilePicture(initial, toHue(name));
  }

  public static DefaultProfilePicture forMemberId(long id) {
    // For example, id 28 gives 'C'. A negative id gives a negative remainder and so a character
    // before 'A'.
    char initial = (char)('A' + id % 26);
    int hue = toHue(id);
    return new DefaultProfilePicture(Character.toString(initial), hue);
  }

  public static DefaultProfilePicture forMember(Member member) {
    // Get 2 initials from name
    String initial = toInitial(member.getFirstName()) + toInitial(member.getSurname());
    if (initial.isEmpty()) {
      initial = toInitial((member.getFirstName() + member.getSurname()).length());
    }
    return new DefaultProfilePicture(initial, toHue(member.getId()));
  }

  @Override
  public String getEtag() {
    // The ETag depends only on the initials and the hue, so two pictures with the same values
    // share a tag.
    return "\"" + MD5.hash(this.initial + this.hue).substring(0, 8) + "\"";
  }

  @Override
  public void write(HttpServletRequest req, HttpServletResponse res) throws IOException {
    String etag = req.getHeader("If-None-Match");
    if (etag != null && etag.equals(getEtag())) {
      res.setStatus(HttpURLConnection.HTTP_NOT_MODIFIED);
      res.setHeader("ETag", getEtag());
      res.setHeader("Cache-Control", "no-cache");
      res.setDateHeader("Date", System.currentTimeMillis());
      return;
    }
    // Generate fresh SVG picture
    write(res);
  }

  @Override
  public void write(HttpServletResponse res) throws IOException {
    res.setContentType("image/svg+xml");
    res.setCharacterEncoding("utf-8");
    res.setHeader("ETag", getEtag());
    res.setHeader("Cache-Control", "no-cache");
    res.setDateHeader("Date", System.currentTimeMillis());
    writeSVGPicture(res.getWriter(), this.initial, this.hue);
  }

  /**
   * Writes a circle containing the specified initials as text.
   * <p>
   * If writing a <code>text/xml</code> response, it must be utf-8 encoded.
   *
   * @param w       The writer to use.
   * @param initial The initial(s) that will be written.
   * @param hue     The hue that will be used for the colours.
   * @throws IOException If thrown by the writer.
   */
  private static void writeSVGPicture(Writer w, String initial, int hue) throws IOException {
    int radius = 80;
    XMLWriter xml = new XMLWriterImpl(w, false);
    xml.openElement("svg");
    xml.attribute("height", 2 * radius + "px");
    xml.attribute("width", 2 * radius + "px");
    xml.attribute("xmlns", "http://www.w3.org/2000/svg");
    xml.attribute("viewBox", "0 0 " + 2 * radius + " " + 2 * radius);
    // Embed the font inline as base64
    byte[] font = getResourceBytes("/com/obvavik/display/quicksand-v21-w700.az.woff");
    String base64 = Base64.getEncoder().encodeToString(font);
    xml.openElement("style");
    xml.writeText("@font-face {font-family:'Quicksand';font-style:normal;font-weight:700;src:url(data:text/plain;base64," + base64 + ") format('woff2'); }");
    xml.closeElement();
    xml.openElement("defs");
    xml.openElement("linearGradient");
    // Including the hue in the gradient id keeps ids distinct when several pictures are inlined in
    // one page.
    xml.attribute("id", "gradient" + hue);
    xml.attribute("gradientTransform", "rotate(90)");
    xml.writeXML("<stop offset=\"10%\" stop-color=\"hsl(" + hue + ", 66%, 55%)\"/>");
    xml.writeXML("<stop offset=\"90%\" stop-color=\"hsl(" + hue + ", 66%, 44%)\"/>");
    xml.closeElement();
    xml.closeElement();
    xml.openElement("circle");
    xml.attribute("r", radius);
    xml.attribute("cy", radius);
    xml.attribute("cx", radius);
    xml.attribute("fill", "url(#gradient" + hue + ")");
    xml.attribute("pointer-events", "none");
    xml.closeElement();
    xml.openElement("text");
    // The text baseline is scaled from a 32 to 42 ratio; a radius of 80 gives y=105.
    xml.attribute("y", radius * 42 / 32); // 32px text with baseline at 42px
    xml.attribute("x", radius);
    xml.attribute("fill", "white");
    xml.attribute("text-anchor", "middle");
    xml.attribute("font-size", (radius * 0.9) + "px");
    xml.attribute("font-family", "Quicksand, Helvetica");
    xml.attribute("style", "font-weight: 700; text-transform: uppercase; white-space: pre;");
    xml.writeText(initial);
    xml.closeElement();
    xml.closeElement();
    xml.flush();
  }

  private static byte[] getResourceBytes(String filepath) {
    try (InputStream is = DefaultProfilePicture.class.getResourceAsStream(filepath)) {
      if (is == null) return new byte[]{};
      return is.readAllBytes();
    } catch (IOException ex) {
      return new byte[]{};
    }
  }

  /**
   * Returns initial from the string provided.
   * Being the first alphanumerical character in upper case.
   *
   * @param name String to return the initial from.
   * @return The initial in upper case, or an empty string if there is none.
   */
  private static String toInitial(@Nullable String name) {
    if (name != null && !name.isEmpty()) {
      for (int i = 0; i < name.length(); i++) {
        char c = name.charAt(i);
        if (Character.isLetterOrDigit(c)) {
          return Character.toString(Character.toUpperCase(c));
        }
      }
    }
    return "";
  }

  /**
   * Returns initial from the ID provided.
   *
   * @param id Number to return the initial from.
   * @return An upper case letter derived from the ID.
   */
  private static String toInitial(long id) {
    return Character.toString((char)('A' + id % 26));
  }

  /**
   * Returns a "hue" from the specified string.
   *
   * @param name The string to use for the hue.
   * @return A color hue.
   */
  private static int toHue(@Nullable String name) {
    if (name != null && !name.isEmpty()) {
      // Only the part after the last space is used, upper-cased; the first three characters are
      // weighted 31, 23 and 17 against 'A'. For example "DOE" gives 3*31+14*23+4*17=483, and
      // 483%360 is 123.
      String lastname = name.substring(name.lastIndexOf(' ') + 1).toUpperCase();
      int colorIndex = 0;
      int[] w = {31, 23, 17};
      for (int i = 0; i < 3 && i < lastname.length(); i++) {
        colorIndex += (lastname.charAt(i) - 65) * w[i];
      }
      return Math.abs(colorIndex % 360);
    }
    return 0;
  }

  /**
   * Returns a "hue" from the specified ID.
   *
   * @param id The ID to use for the hue.
   * @return A color hue.
   */
  private static int toHue(long id) {
    // For example, id 10 gives 370%360=10. A negative id gives a negative hue.
    return (int) (id * 37 % 360);
  }

}
