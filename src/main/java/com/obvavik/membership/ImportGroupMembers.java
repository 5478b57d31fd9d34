/*
 * Imports a batch of members into the request's group from the required data parameter and reports
 * each outcome. process refuses the group named "admin" and settles on a role and a notification
 * method, defaulting both from the group when none is given. It then hands the data to
 * Members.importMembers, which fills the created, existing and failed lists. The lists are printed
 * in that order under one collection.
 */
package com.obvavik.membership;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageAccountCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Role;
import com.obvavik.member.MemberErrorID;
import com.obvavik.member.Members;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Requires(database = true, group = true, parameters = { "data" })
@Output(types = { OutputType.JSON, OutputType.XML })
public final class ImportGroupMembers implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Importing always needs account management rights, whatever the parameters.
    return new ManageAccountCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws IOException {
    Database db = req.getDatabase();
    Transaction tr = req.getTransaction();

    Group group = req.getGroup();
    assert group != null;
    // The group is refused by its name alone.
    if ("admin".equals(group.getName())) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.GROUP_NOT_ALLOWED);
      return;
    }

    String data = req.getParameter(StandardParameters.data);
    boolean createpersonal = req.getParameter(StandardParameters.createpersonal, false);

    String notification = req.getParameter(StandardParameters.notification);
    String role = req.getParameter(StandardParameters.role);
    boolean listed = req.getParameter(StandardParameters.listed, false);
    assert data != null;

    Role psrole = Role.forAttribute(role);
    // Without a role, groups with flag 't' get CONTRIBUTOR and other groups get REVIEWER. An
    // unknown role or either moderator role is refused and the transaction aborted.
    if (role == null) {
      if (group.hasFlag('t')) {
        psrole = Role.CONTRIBUTOR;
      } else {
        psrole = Role.REVIEWER;
      }
    } else if (psrole == null ||
               psrole == Role.MODERATOR ||
               psrole == Role.MODERATOR_AND_APPROVER) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Role not supported: "+ role);
      tr.abort();
      return;
    }
    Notification notify = Notification.forType(notification);
    if (notification == null) {
      // Without a notification parameter, the method is derived from the group's flags. An
      // unrecognised value is refused.
      notify = Notification.forFlags(group.getFlags());
    } else if (notify == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Notification not supported: "+ notification);
      tr.abort();
      return;
    }

    // These lists are empty here and are filled by importMembers, one entry per imported record.
    List<Members.MemberDetails> created = new ArrayList<>();
    List<Members.MemberDetails> existing = new ArrayList<>();
    List<Members.MemberDetails> failed = new ArrayList<>();

    try {
      Members.importMembers(db, tr, data, createpersonal, group,
        psrole, notify, listed,
        created, existing, failed);
    } catch (Exception ex) {
      // Any exception from the import becomes a server error carrying its message.
      res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
      return;
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("members-import");
    out.startCollection("imports", OutputPrinter.CollectionOption.JSON_ONLY);
    // Entries are labelled "created", "existing" and "error", and are written in that order.
    for (Members.MemberDetails md : created) {
      md.toUniversal(out, "created");
    }
    for (Members.MemberDetails md : existing) {
      md.toUniversal(out, "existing");
    }
    for (Members.MemberDetails md : failed) {
      md.toUniversal(out, "error");
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
