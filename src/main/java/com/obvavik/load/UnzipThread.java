package com.obvavik.load;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.FileAttributes;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Provides a way to unzip a given file in a given loading zone.
 *
 */
public final class UnzipThread extends ProcessThread {

	/**
	 * File to unzip.
	 */
	private final File toUnzip;

	/**
	 * Where the contents should be unzipped.
	 */
	private final LoadingZone zone;

	/**
	 * Whether the user has administrator privileges
	 */
	private final boolean admin;

	/**
	 * alreadyUnzipped counts only entries fully handled. totalNb counts every entry, including
	 * ignored ones, so current can end below total.
	 */
	private int alreadyUnzipped = 0;
	private int totalNb = 0;
	private int warnings = 0;
	private int ignored = 0;
	private boolean isRunning = false;
	private boolean overwrite = true;
	private boolean deleteOriginal = false;

	/**
	 * Provides a way to spawn a new unzip thread.
	 *
	 * @param username username to pass to the Process Thread constructor
	 * @param group    group to pass to the Process Thread constructor
	 * @param zip      Zip file to unzip
	 * @param lzone    Loading zone to put the unzip files into
	 * @param admin    Whether the user has administrator privileges
	 */
	private UnzipThread(String username, Group group, File zip, LoadingZone lzone, boolean admin) {
		super(username, "Unzipping '" + zip.getName() + "' in loading zone", group);
		this.toUnzip = zip;
		this.zone = lzone;
		this.admin = admin;
	}

	/**
	 * Set the overwrite flag to true or false.
	 * 
	 * @param overwrite overwrite flag
	 */
	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	/**
	 * Set the delete original zip file after unzipping flag to true or false.
	 * 
	 * @param deleteOriginal flag to check whether to delete original zip after uploading
	 */
	public void setDeleteOriginal(boolean deleteOriginal) {
		this.deleteOriginal = deleteOriginal;
	}

	/**
	 * Process the unzip thread. This method will be run by the process thread code
	 * when started. Will be in charge of performing the action. On completion,
	 * <code>complete</code> is called to notify the completion.
	 */
	@Override
	public void process() {

		try {
			// isrunning is true
			this.isRunning = true;

			// Starts with UTF-8. unzip() itself retries with other encodings when entry names
			// cannot be decoded.
			unzip(StandardCharsets.UTF_8);

			// The zip is deleted only after a run that was neither cancelled nor failed.
			if (this.deleteOriginal && !(wasCancelled() || getFailMessage() != null)) {
				this.toUnzip.delete();
			}

		} catch (IOException ex) {
			fail("Unzip Thread failed: " + ex.getMessage());
		} finally {
			// complete() runs even after fail or cancel, with the counts reached so far.
			this.isRunning = false;
			String msg = "Successfully unzipped " + this.alreadyUnzipped + " files/folders";
			if (this.ignored > 0) {
				msg += " (" + this.ignored + " local/external files ignored)";
			}
			if (this.warnings > 0) {
				msg += " with " + this.warnings + " warnings";
			}
			if (this.ignored > 0 || this.warnings > 0) {
				msg += ", see logs for more info";
			}
			msg += ".";
			complete(msg);
		}
	}

	/**
	 * Does the main part of the unzipping operation which can be called multiple
	 * times as it adjusts it character encoding when required.
	 * 
	 * @param encoding The character encoding
	 * @throws IOException If something goes wrong
	 */

	private void unzip(Charset encoding) throws IOException {
		// open file
		try ( ZipFile zip = new ZipFile(this.toUnzip, encoding)) {

			// all created files are added to this list so that if the operation is cancelled or
			// fails, it is reverted.
			List<File> created = new ArrayList<>();

			// Loop over the items of the zip file and extract
			Enumeration<? extends ZipEntry> entries = zip.entries();
			// we will do this in two steps. To catch a "MALFORMED" exception, which would be emitted if the
			// entry names cannot be read as UTF-8. In that case we try again as CP437, or as ISO-8859-1
			// if CP437 is not supported.
			List<ZipEntry> allEntries = new ArrayList<>();
			try {
				while (entries.hasMoreElements()) {
					allEntries.add(entries.nextElement());
				}
			} catch (Exception ex) {
				// Retries only from the UTF-8 pass, in the order UTF-8, CP437, then ISO-8859-1.
				// ISO-8859-1 maps every byte, so the chain stops there.
				if ("MALFORMED".equals( ex.getMessage()) && StandardCharsets.UTF_8.equals(encoding)) {
					// try again with CP437
					try {
						unzip(Charset.forName("CP437"));
						return;
					} catch (UnsupportedCharsetException ex2) {
						// fall back to ISO-8859-1
					}
					unzip(StandardCharsets.ISO_8859_1);
					return;
				}
				// if it is a different or no encoding, just notify the failure
				fail("Invalid Zip file, ObvaVik cannot read the file because of a suspicious encoding");
				return;
			}
			this.totalNb = allEntries.size();
			List<IncomingFile> metadataFiles = new ArrayList<>();
			Collection<String> forbidden = RuleUtils.forbiddenUploadExtensions();
			// The "." child plus getCanonicalPath gives a normalised base to compare the canonical
			// entry paths against.
			String basePath = new File(this.zone.baseDirectory(), ".").getCanonicalPath();
			for (ZipEntry entry : allEntries) {

				// Check if cancelled
				if (checkCancelled(created)) return;

				// ignore local and external folders
				if (ignoreLocalExternalEntry(entry.getName())) {
					ignored++;
					// Entries under _local or _external count as "ignored", not as warnings, in
					// the final message.
					updateStatus(ProcessStage.Status.WARNING, "'" + entry.getName() + "' was ignored");
					continue;
				}
				
				// ignore hidden and Mac files
				if (ignoreZipEntry(entry.getName())) {	
					warnings++;
					updateStatus(ProcessStage.Status.WARNING, "'" + entry.getName() + "' was ignored");
					continue;
				}

				// check for forbidden file types
				String validName = RuleUtils.replaceNonFolderCharsKeepSlashes(entry.getName().replace('\\', '/'));
				// The extension is lowercased before the forbidden lookup.
				String extension = URIRule.getExtension(validName).toLowerCase();
				// One forbidden entry from a non-admin aborts the whole unzip and removes
				// everything created so far.
				if (!this.admin && forbidden.contains(extension)) {
					// forbidden file types can only be uploaded by administrators
					// we revert all the uploaded files so far and interrupt the upload process
					revert(created);
					fail("'" + entry.getName() + "' can only be unzipped by an administrator as it may be harmful");
					return;
				}

				// Create new file
				File newFile = new File(this.zone.baseDirectory(), validName);

				// ignore entries that would end up outside the loading zone
				if (!newFile.getCanonicalPath().startsWith(basePath + File.separator)) {
					warnings++;
					updateStatus(ProcessStage.Status.WARNING, "'" + entry.getName() + "' was ignored");
					continue;
				}

				// File already exists
				if (newFile.exists() && !overwrite) {
					warnings++;
					updateStatus(ProcessStage.Status.WARNING, "Destination file '" + validName + "' already exists and overwrite is off");
					continue;
				}

				// check cancelled
				if (checkCancelled(created)) return;

				// Deal with folders
				File parent = newFile.getParentFile();
				// Missing ancestor folders are recorded before mkdirs so that revert can remove
				// them too.
				while (!parent.exists()) {
					created.add(parent);
					parent = parent.getParentFile();
				}
				newFile.getParentFile().mkdirs();

				if (!newFile.exists()) {
					if (entry.isDirectory()) {
						if (newFile.mkdir()) {
							created.add(newFile);
							// mark ok to move on
						} else {
							warnings++;
							updateStatus(ProcessStage.Status.WARNING, "Failed to create new file '" + validName + "'");
							continue;
						}
					} else {
						if (newFile.createNewFile()) {
							// register file created
							created.add(newFile);
						} else {
							warnings++;
							updateStatus(ProcessStage.Status.WARNING, "Failed to create new file '" + validName + "'");
							continue;
						}
					}
				}

				// Write files
				if (!entry.isDirectory()) {

					try (InputStream in = zip.getInputStream(entry)) {
						// failed to read zip file
						if (in == null) {
							fail("Invalid Zip file, ObvaVik cannot read the file");
							return;
						}

						// check cancelled
						if (checkCancelled(created)) return;

						try (OutputStream os = new FileOutputStream(newFile);) {
							int buffersize = 8 * 1024;
							byte[] buffer = new byte[buffersize];
							int read = in.read(buffer);
							// A cancel stops the copy mid-file; the checkCancelled below then
							// reverts the partial file.
							while (read != -1 && !wasCancelled()) {
								os.write(buffer, 0, read);
								read = in.read(buffer);
							}
						}
					}
				}

				// check cancelled
				if (checkCancelled(created)) return;

				// check if metadata file
				IncomingFile ifile = new IncomingFile(newFile, entry.getName(), this.zone);
				this.zone.addIncomingFile(ifile);
				if (ifile.isMetadataPSML()) {
					metadataFiles.add(ifile);
				}

				// finish
				this.alreadyUnzipped++;
			}

			// Clear the attributes of the files that have a metadata file
			for (IncomingFile metadata : metadataFiles) {
				// Runs after all entries are extracted, so a metadata file finds its pair whatever
				// the entry order.
				IncomingFile file = this.zone.getCorrespondingNonMetadataFile(metadata);
				if (file != null) {
					FileAttributes.clear(file.getFile());
				}
			}
		}
	}

	/**
	 * Returns <code>true</code> if the given name is an URI that should be ignored.
	 *
	 * @param name The Zip entry name
	 *
	 * @return <code>true</code> if the given name is an URI that should be ignored;
	 *         <code>false</code> otherwise.
	 */
	private boolean ignoreZipEntry(String name) {
		// Matches hidden names at any depth, anything under __MACOSX and .DS_Store files. Each
		// part is capped at 500 characters.
		return name.matches("(^\\..{0,500}$)|(^.{0,500}?/\\..{0,500}$)|(^/?__MACOSX/.{0,500}$)|(^.{0,500}?/\\.DS_Store$)");
	}

	/**
	 * Returns <code>true</code> if the given name is an URI from local or external
	 * folder (should be ignored).
	 *
	 * @param name The Zip entry name
	 *
	 * @return <code>true</code> if the given name is an URI that should be ignored;
	 *         <code>false</code> otherwise.
	 */
	private boolean ignoreLocalExternalEntry(String name) {
		// Only top-level _local or _external folders match, with an optional leading slash, in
		// lower case or with a capital first letter only.
		return name.matches("^/?_(external|local|External|Local)/.{0,500}$");
	}

	/**
	 * Gets a new instance of the unzip thread given the username, group and file.
	 * From there it will get filled in.
	 *
	 * @param username username to pass to the Process Thread constructor
	 * @param group    group to pass to the Process Thread constructor
	 * @param zip      Zip file to unzip
	 * @param lzone    Loading zone to put the unzip files into
	 * @param admin    Whether the user has administrator privileges
	 *
	 * @return a new instance of the unzip thread.
	 */
	public static UnzipThread newInstance(String username, Group group, File zip, LoadingZone lzone, boolean admin) {
		return new UnzipThread(username, group, zip, lzone, admin);
	}

	/**
	 * Checks if the thread was cancelled, if so, revert back and unzipping files
	 *
	 * @param created Created files
	 *
	 * @return <code>true</code> if cancelled, <code>false</code> otherwise.
	 */
	private boolean checkCancelled(List<File> created) {
		boolean cancelled = wasCancelled();
		if (cancelled) {
			revert(created);
		}
		return cancelled;
	}

	/**
	 * Reverts all created files.
	 * 
	 * @param created List of created files.
	 */
	private void revert(List<File> created) {
		// delete all created files and folders
		// first we delete all files
		List<File> files = created.stream().filter(File::isFile).toList();
		for (File f : files) {
			f.delete();
		}
		// then we delete all folders starting with the deepest
		List<File> folders = created.stream().filter(File::isDirectory)
			.sorted(Comparator.comparing(File::getAbsolutePath).reversed()).toList();
		for (File f : folders) {
			f.delete();
		}
	}

	/**
	 * Adds this object's element to the output.
	 *
	 * @param out The output printer.
	 */
	@Override
	public void writeThreadElements(OutputPrinter out) {
		// Writes nothing once processing has ended.
		if (this.isRunning) { 
			out.startObject("action");
      out.field("current",this.alreadyUnzipped);
      out.field("total",this.totalNb);
      out.field("name","Unzip",OutputPrinter.FieldOption.XML_TEXT);
      out.endObject();
		}
	}

}
