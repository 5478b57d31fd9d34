package com.obvavik.load;

import com.obvavik.base.FoundationException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.Labels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 *
 * Loading thread to send a notification email.
 */
public final class SendNotification implements LoadingThreadAction {

	/**
	 * Maximum number of attachments allowed for an upload
	 */
	private static final int MAX_UPLOAD_NOTIFICATION_ATTACHMENTS = 20;

	// Parent Fields
	// -----------------------------------------------------------------------------------------

	/**
	 * Reference to the parent.
	 */
	private final LoadingThread parent;

	/**
	 * Set by cancel(); send() checks it only before the transaction starts and again after
	 * loading, so a late cancel still sends the email.
	 */
	private boolean cancelled = false;

	// Notification
	// Fields---------------------------------------------------------------------------------------

	/**
	 * Email message to store ready for when sending
	 */
	private StringBuilder message = new StringBuilder("The file has been uploaded.");

	/**
	 * Warnings to send with notification email
	 */
	private final List<String> warnings = new ArrayList<>();

	/**
	 * The subject of the email to send.
	 */
	private String subject = "File Upload";

	/**
	 * The status information to possibly include in the email
	 */
	private @Nullable String status = null;

	/**
	 * URI Labels
	 */
	private String @Nullable [] labels = null;

	/**
	 * the Notification settings.
	 */
	private Notify notify = Notify.SILENT;

	private boolean done = false;
	/**
	 * Stays -1L until setDestinationFolderURIID is called.
	 */
	private Long destinationFolderURIID = -1L;


	/**
	 * Instantiates a new notification thread object.
	 *
	 * @param thread The parent thread that encapsulates this thread such as a loading thread
	 */
	public SendNotification(LoadingThread thread) {
		this.parent = thread;
	}

	public void setDestinationFolderURIID(Long destinationFolderURIID) {
		this.destinationFolderURIID = destinationFolderURIID;
	}

	@Override
	public void cancel() {
		this.cancelled = true;
	}

	/**
	 * Sets the message to append to the notification email.
	 *
	 * @param message the message to append to the notification email.
	 */
	public void setMessage(String message) {
		// Replaces the default text. send() appends to this builder, so each further call to
		// send() appends its text again unless this is reset.
		this.message = new StringBuilder(message);
	}

	/**
	 * Set the labels for sending with notification.
	 *
	 * @param labels the labels for sending with notification.
	 */
	public void setLabels(String[] labels) {
		this.labels = labels;
	}

	/**
	 * Sets the status information sent with the notification email.
	 *
	 * @param status the status information sent with the notification email.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Sets the subject to email for the notification.
	 *
	 * @param subject the subject to email for the notification.
	 */
	public void setSubject(String subject) {
		// A null or empty subject falls back to the same default as the field initialiser.
		this.subject = Strings.isEmpty(subject) ? "File Upload" : subject;
	}

	/**
	 * Sets the notification settings (silent, normal, announce).
	 *
	 * @param notify the notification settings (silent, normal, announce).
	 */
	public void setNotify(String notify) {
		this.notify = Notify.fromString(notify);
	}

	public String @Nullable [] getLabels() {
		return this.labels;
	}

	/**
	 * Returns the name of this object, requirement of thread
	 *
	 * @return the name of the thread, "Notification".
	 */
	@Override
	public String name() {
		return "Notification";
	}

	/**
	 * Output this thread as an XML element. Possible status values are the same as
	 * defined {@link com.obvavik.base.thread.ProcessStage.Status}
	 *
	 * @param xml The XML Writer
	 */
	@Override
	public void toXML(XMLWriter xml) {
		print(new XMLOutputPrinter(xml));
	}

	@Override
	public void print(OutputPrinter out) {
	  out.startObject("action");
	  // Progress is 0 of 1 until the email step has passed, then 1 of 1.
	  out.field("current",this.done? 1L:0L);
	  out.field("total",1L);
	  out.field("name",name(), OutputPrinter.FieldOption.XML_TEXT);
	  out.endObject();
  }

	/**
	 * Add any warning messages that were generated during the process.
	 *
	 * @param warning Warning message to be passed in an email
	 */
	public void addWarning(@Nullable String warning) {
		// A null warning is kept; StringBuilder.append prints it as "null" in the message.
		this.warnings.add(warning);
	}

	/**
	 * Send notification to given filePath list and member
	 *
	 * @param files list of incoming file.
	 */
	public void send(Collection<IncomingFile> files) {

		// open the db
		try (Database db = Database.open();) {

			// check if thread was cancelled
			if (this.cancelled) return;

			// Transaction
			Transaction tr = new Transaction(db);
			try {
				// begin transaction
				tr.begin();

				// URIs to attach
				List<URI> attachments = new ArrayList<>();

				// Check if we should attach files
				int maxAttachments = GlobalSettings.getInt("maxUploadNotificationAttachments", MAX_UPLOAD_NOTIFICATION_ATTACHMENTS);
				// Attach only when the count is at most the limit. The limit defaults to 20 and
				// can be changed by the maxUploadNotificationAttachments setting. With the
				// default, 21 files means no attachments and a "too many" note.
				boolean linkURIs = files.size() <= maxAttachments;
				if (!linkURIs) {
					this.message.append("\n\nThere were ").append(files.size()).append(" files which is too many to attach.");
					if (!this.warnings.isEmpty()) {
						// With too many files, only the number of warnings is reported. The
						// warning text itself is listed further down only when files are attached.
						this.message.append("\n\nThe upload succeeded with ").append(this.warnings.size()).append(" warnings.\n");
					}
				}

				Member member;
				Group grp;
				// load member and group
				try {
					member = DatabaseQuery.getMemberByUsername(db, this.parent.getUsername());
					grp = DatabaseQuery.getGroupById(db, this.parent.getGroupID());

					// load uris
					if (linkURIs) {
						for (IncomingFile file : files) {
							attachments.add(DatabaseQuery.getURIById(db, file.getUriID()));
						}
					}
				} catch (QueryFailedException e) {
					// abort transaction
					tr.abort();
					// report to parent
					this.parent.fail("Failed to load database object: " + e.getMessage());
					// Return after abort so the commit below is never reached.
					return;
				}

				// Checked again after the queries so that a cancel during loading sends no email.
				if (this.cancelled) {
					tr.abort();
					return;
				}

				// The same linkURIs condition as above keeps the count line and the warning list
				// from both appearing.
				if (!this.warnings.isEmpty() && linkURIs) {
					this.message.append("\n\nThe upload succeeded with the following warnings:\n");
					for (String warning : this.warnings) {
						this.message.append(warning).append('\n');
					}
				}

				try {
					// SILENT sends nothing but still marks done, updates the status and commits.
					if (notify == Notify.NORMAL || notify == Notify.ANNOUNCE) {
						Emails.sendNewURI(db, member, this.subject, this.message.toString(),
							"File Upload", this.labels, attachments, grp,
							this.notify == Notify.ANNOUNCE, false);
					}
					// Set before the status text is built, so progress reads complete even if the
					// status update throws.
					this.done = true;
					// Any mode other than NORMAL reads "attached", including SILENT, where no
					// email went out.
					String updateStatus = notify == Notify.NORMAL? "Notification message sent: ":"Notification message attached: ";
					String updateLabels = Labels.labelsToCommaSeparated(labels);
					// The label suffix is added only when the label conversion returns non-null,
					// e.g. "File Upload - a, b".
					updateStatus += subject + (updateLabels != null? " - " + updateLabels : "");
					this.parent.updateStatus(ProcessStage.Status.INPROGRESS, updateStatus);
				} catch (FoundationException ex) {
					tr.abort();
					this.parent.fail(ex.getMessage());
					return;
				}

				// Reached only when the loads and the email step all succeeded.
				tr.commit();

			} catch (Exception ex) {
				// Catches anything else, including runtime exceptions from the transaction or the
				// status update, and reports it through the parent.
				tr.abort();
				this.parent.fail("Failed to send notification: " + ex.getMessage());
			}

		} catch (OpenDatabaseException e) {
			// Only reached if the database could not be opened; the transaction was never created.
			this.parent.fail("Failed to open the database:" + e.getMessage());
		}
	}
}
