package com.obvavik.label;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelConfigManager;
import com.obvavik.base.label.LabelInfo;
import com.obvavik.base.label.LabelType;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

/**
 * Saves the label configuration for a group.
 *
 * <p>The labels are passed as request parameters, one per label type, named after the key of the label type
 * followed by "-label". Each parameter is a comma-separated list of labels, each label being
 * <code>name:description:color</code>; commas and colons can be escaped with a backslash.
 *
 * URL parameters
 * <ul>
 *  <li>group: required. The group's name to save the labels for.</li>
 *
 *  <li>use default: optional. If set to <code>true</code>, the label configuration file of the group is deleted
 *  so that the default labels apply.</li>
 * </ul>
 *
 * The resulting label configuration is written to the response.
 *
 * @see LabelConfig
 */
@Requires(group=true)
@Output(types = { OutputType.JSON, OutputType.XML })
public final class SaveLabelConfig implements Generator, SingleCheck {

  /**
   * Checks a user has the configure project permission.
   *
   * @param req The generator request
   * @return the permission check to do
   */
  @Override
  @ContentPermission(ConfigureProjectCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Saving labels changes project configuration, so a view permission is not enough.
    return new ConfigureProjectCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Logger logger = req.getLogger(this);
    Group group = req.getGroup();

    // Get the owner directory from the group
    String owner = group.getOwnerDirectory();
    logger.debug("Owner: {}", owner);

    // Prepare the new label configuration
    try {
      // This stays null until at least one "-label" parameter is given; a null value at the end
      // means the current config is printed unchanged.
      LabelConfig config = null;

      // Reset to default
      boolean useDefault = "true".equals(req.getParameter(StandardParameters.use_default));
      // Not valid is basically the group name does not start with the owner folder
      if (owner != null && isValidOwner(group, owner)) {
        if (useDefault) {
          // Reverting the label file to default by deleting the config file of the group
          File f = LabelConfigManager.getConfigFile(group);
          logger.info("Deleting label config file: {}", f.getAbsolutePath());
          SecurityLog.info(SecurityLog.EventType.CONFIGURATION_CHANGE,"Label configuration for {} was reverted to default", group.getName());
          // The return value of delete is ignored, so a failed delete still logs a revert.
          if (f.exists()) f.delete();

        // Setting the specified labels
        } else {
          // Parse each type of labels
          for (LabelType type : LabelType.values()) {
            // Types whose parameter is absent are left unset, while a present but empty parameter
            // sets an empty list for that type.
            String infos = req.getParameter(type.key() + "-label");
            if (infos != null) {

              List<LabelInfo> labels = new ArrayList<>();
              // split the string while excluding escaped commas
              for (String info : infos.split("(?<!\\\\),")) {
                // Empty pieces, such as those from a trailing comma, are skipped.
                if (!info.isEmpty()) {
                  labels.add(toLabelInfo(info));
                }
              }

              // Prepare config
              if (config == null) {
                // The config is created lazily so that a request without label parameters writes
                // no file.
                config = new LabelConfig(owner);
              }
              config.set(type, labels);
            }
          }

          // Did we get any label to save?
          if (config != null) {
            File f = LabelConfigManager.getConfigFile(group);
            logger.debug("Saving label config file: {}", f.getAbsolutePath());

            // Write the file
            LabelConfigManager.save(f, config);

            SecurityLog.debug(SecurityLog.EventType.CONFIGURATION_CHANGE,
                "Label configuration for {} was modified", group.getName());
          }
        }
      }

      if (config == null)
        config = LabelConfigManager.getLabelConfig(owner);

      UniversalPrinter out = res.getUniversalWriter();
      config.print(out);
      out.flush();

    } catch (SAXException ex) {
      throw new IOException(ex);
    }
  }

  private static LabelInfo toLabelInfo(String info) {
    // Only the first three colon-separated fields are used; "urgent:Needs action:red" gives a
    // name, a description and a color, and any extra fields are dropped.
    String[] data = info.split("(?<!\\\\):");
    String name = unescapeLabelString(data[0]);
    String description = data.length > 1 ? unescapeLabelString(data[1]) : null;
    String color = data.length > 2 ? unescapeLabelString(data[2]) : null;
    LabelInfo l = new LabelInfo(name, description);
    l.setColor(color);
    return l;
  }

  /**
   * Checks that the owner of the config is valid for a group.
   * @param group The group
   * @param owner The owner of the config to save
   * @return <code>true</code> if the owner is the group name or the group name starts with the owner
   * followed by '-'; <code>false</code> otherwise.
   */
  private static boolean isValidOwner(Group group, String owner) {
    // Owner "acme" accepts the groups "acme" and "acme-docs" but not "acmecorp".
    return group.getName().equals(owner) || group.getName().startsWith(owner+"-");
  }

  /**
   * Convenience method to unescape a comma or colon
   * @param s The String to unescape
   * @return The unescaped String
   */
  private static String unescapeLabelString(String s) {
    // This turns "\," into "," and "\:" into ":"; other backslashes are kept.
    return s.replaceAll("\\\\([,:])","$1");
  }

}
