/*
 * Applies a partial update to the request's group settings and properties. Each parameter that is
 * present is copied into a GroupMediator, which then edits the group in one call. That call also
 * takes into account whether the caller is an administrator or a manager of the template project.
 * handleProperties gives the mediator the full intended set of overwritten properties, not only
 * the changed ones. After the transaction commits, the search index, change records and membership
 * cache are refreshed, and the updated group is written as JSON or XML. A FoundationException
 * raised during the edit becomes a bad-request error, and nothing is printed.
 */
package com.obvavik.group;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupMediator;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.MembershipCache;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.search.flint.IndexMaster;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

/**
 * Edit group settings.
 *
 * <h3>Parameters:</h3>
 * <ul>
 *   <li><code>title</code> Modify group title.</li>
 *   <li><code>description</code> Modify group description.</li>
 *   <li><code>owner</code> Modify group owner.</li>
 *   <li><code>visibility</code> Modify group visibility.</li>
 *   <li><code>template</code> Modify group template.</li>
 *   <li><code>detailstype</code> Modify group details form.</li>
 *   <li><code>relatedurl</code> Modify group related URL.</li>
 *   <li><code>message</code> Modify group message.</li>
 *   <li><code>access</code> Modify group access settings.</li>
 *   <li><code>commenting</code> Modify group commenting settings.</li>
 *   <li><code>moderation</code> Modify group moderation settings.</li>
 *   <li><code>registration</code> Modify group registration settings.</li>
 *   <li><code>defaultrole</code> Modify group default role settings.</li>
 *   <li><code>defaultnotify</code> Modify group default notification settings.</li>
 *   <li><code>common</code> Modify group common settings.</li>
 *   <li><code>editurls</code> Modify group edit URLs settings.</li>
 *   <li><code>property.[name]</code> Set the group property [name].</li>
 *   <li><code>defaultproperty.[name]</code> When "true", reset the group property [name] to its default.</li>
 * </ul>
 */
@Requires(member=true, group=true)
@Output(types = {OutputType.JSON, OutputType.XML})
public final class EditGroup implements Generator, SingleCheck {

  // Editing requires the group edit permission on the request's group, and process relies on that
  // check having passed.
  @Override
  @ContentPermission(EditGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
          // Every parameter is optional: null means "leave unchanged", so only the parameters
          // actually sent reach the mediator.
          String description    = req.getParameter(StandardParameters.description);
          String title          = req.getParameter(StandardParameters.title);
          String owner          = req.getParameter(StandardParameters.owner);
          String visibility      = req.getParameter(StandardParameters.visibility);
          String template        = req.getParameter(StandardParameters.template);
          String detailstype    = req.getParameter(StandardParameters.detailstype);
          String relatedurl      = req.getParameter(StandardParameters.relatedurl);
          String message        = req.getParameter(StandardParameters.message);
          String access          = req.getParameter(StandardParameters.access);
          String commenting      = req.getParameter(StandardParameters.commenting);
          String moderation      = req.getParameter(StandardParameters.moderation);
          String registration    = req.getParameter(StandardParameters.registration);
          String defaultrole    = req.getParameter(StandardParameters.defaultrole);
          String defaultnotify  = req.getParameter(StandardParameters.defaultnotify);
          String common          = req.getParameter(StandardParameters.common);
          String editurls        = req.getParameter(StandardParameters.editurls);

          Database db      = req.getDatabase();
          Group      group = req.getGroup(); // authorized request
          assert group != null;
          Member   authMember = req.getAuthenticatedMember();
          assert authMember != null;

          // details about authenticated member
          UserDetails userdetails = new UserDetailsManager().get(db, authMember.getId());
          // admin and projectManager are handed to mediator.edit together with the collected
          // changes.
          boolean admin          = MemberRule.isAdministrator(userdetails.flags());

          // is the authenticated member the manager of the template project
          Group templateProj = GroupRule.getTemplateProject(db, group);
          // True only when the group has a template project, that template is itself a project,
          // and the member's flags mark them as manager of it by name.
          boolean projectManager = (templateProj  != null && GroupRule.isProject(templateProj)
                                  && MemberRule.isProjectManager(templateProj.getName(), userdetails.flags()));

          // Records whether a differing template was passed to the mediator; this later decides
          // whether the content index is updated.
          boolean templateChanged = false;

          try {
              GroupMediator mediator = new GroupMediator(db);
              if (description != null) mediator.setDescription(description);
              if (title != null)        mediator.setTitle(title);
              if (owner != null)        mediator.setOwner(owner);
              // Visibility is forwarded only when it differs from group.getControlGroupName(), so
              // sending that same value is a no-op.
              if (visibility != null && !visibility.equals(group.getControlGroupName()))
                  mediator.setVisibility(visibility);
              // Same pattern for template, compared against group.getOwnerDirectory(); only a
              // differing value sets templateChanged.
              if (template != null && !template.equals(group.getOwnerDirectory())) {
                  mediator.setTemplate(template);
                  templateChanged = true;
              }
              if (detailstype != null)    mediator.setDetailstype(detailstype);
              if (relatedurl != null)      mediator.setRelatedurl(relatedurl);
              if (message != null)        mediator.setMessage(message);
              if (access != null)          mediator.setAccess(access);
              if (commenting != null)      mediator.setCommenting(commenting);
              if (moderation != null)     mediator.setModeration(moderation);
              if (registration != null)    mediator.setRegistration(registration);
              if (defaultrole != null)    mediator.setDefaultrole(defaultrole);
              if (defaultnotify != null)    mediator.setDefaultnotify(defaultnotify);
              // Boolean.valueOf treats any value other than "true" (ignoring case) as false, so
              // "yes" turns common off.
              if (common != null)        mediator.setCommon(Boolean.valueOf(common));
              if (editurls != null)      mediator.setEditURLs(Boolean.valueOf(editurls));

              // Must run before mediator.edit, because it loads the property values that edit
              // receives along with the returned flag.
              boolean editProperties = handleProperties(req, group, mediator, db);

              // The returned flag drives the group or project change record below; property
              // changes are reported separately through editProperties.
              boolean modified = mediator.edit(group, admin, projectManager, editProperties);
              // Committing before indexing and change recording means those steps follow only a
              // committed edit; a failing commit propagates as DatabaseException.
              req.getTransaction().commit();

              // group template could be modified or group converted to project/group content index should update
              if (templateChanged && !GroupRule.isProject(group))
                  IndexMaster.getInstance().updateIndex(group, db);

              // Projects and ordinary groups are reported through different ChangesManager calls,
              // chosen from the group's state after the edit.
              if (modified) {
                  if (GroupRule.isProject(group))
                      ChangesManager.getInstance().modifyProject(db, group);
                  else
                      ChangesManager.getInstance().modifyGroup(db, group);
              }

              // Reported independently of modified, so a property-only edit still produces a
              // property change record.
              if (editProperties)
                  ChangesManager.getInstance().modifyGroupProperties(db, group);

              // All cached memberships are dropped after every successful edit, even one that
              // changed nothing.
              new MembershipCache().removeAll();
          } catch (FoundationException ex) {
            // The exception's message is returned to the client, and the group is not printed.
            res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_SETTING_PARAMETER, ex.getMessage());
            return;
          }

          // print XML
          UniversalPrinter out = res.getUniversalWriter();
          // The root object name depends on whether the group is a project after the edit.
          out.startObject(GroupRule.isProject(group) ? "project-modification" : "group-modification");
          out.writeGroup(group, true, true, false, db);
          out.endObject();
          out.flush();
    }

    /**
     * Returns whether any properties need to be set during the current editgroup operation.
     * Any properties set during the operation should be added to the mediator.
     */
    private boolean handleProperties(GeneratorRequest req, Group grp, GroupMediator mediator, Database db) throws IOException, QueryFailedException {
        // Holds only the properties overwritten on this group, by name; it is used both to detect
        // changes and to re-supply untouched values.
        Properties currentProps = GroupProperties.getOverwritten(db, grp);
        boolean updateProperties = false;

        // check each property which is being added/updated.
        Set<String> pnames = req.getParameters().keySet();
        // First pass, over every property.[name] parameter: with property.color=red while color is
        // currently blue, an update is flagged and color=red is set.
        for (String pname : pnames) {

            if (!pname.startsWith("property.")) continue;
            // Nine is the length of "property.", which leaves the bare property name.
            String propName = pname.substring(9);
            String propValue = req.getParameter(pname);

            // A reset outranks a supplied value: with defaultproperty.color=true, color is treated
            // as null and is not passed to the mediator.
            if ("true".equals(req.getParameter("defaultproperty."+propName)))
                propValue = null;

            // check that a group parent didn't also set this value
            String currentValue = currentProps.getProperty(propName);
            // Compares with nulls allowed, so resetting a property that is not overwritten (both
            // values null) is not a change in this pass.
            if (!Strings.equals(currentValue, propValue))
                updateProperties = true; // yes change

              if (propValue != null)
                  mediator.setProperty(propName, propValue);
          }

        // check each property which needs removing
        Enumeration<Object> epnames = currentProps.keys();
        // Second pass, over the properties currently overwritten on the group.
        while (epnames.hasMoreElements()) {
            String pname = (String) epnames.nextElement();

            // A current property marked for reset flags an update and is not re-added, so it is
            // absent from the mediator's property set.
            if ("true".equals(req.getParameter("defaultproperty."+pname))) {
                updateProperties = true;
                continue;
            }
            // Properties the request does not mention keep their current value, e.g. size=10 is
            // re-set as 10, so the mediator receives the complete set.
            if (req.getParameter("property."+pname) == null) {
                mediator.setProperty(pname, currentProps.getProperty(pname));
            }

        }

        // True when any sent value differs from the current one or any current property is reset.
        return updateProperties;
    }

}
