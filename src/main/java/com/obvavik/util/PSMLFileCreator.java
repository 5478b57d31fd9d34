package com.obvavik.util;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * When creating a file, provides information on folder, filename, document properties and publication
 * properties for this document.
 *
 */
@SuppressWarnings("Since15")
public final class PSMLFileCreator {

    /**
     * SLF4J Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PSMLFileCreator.class);

    /**
     * Matches when some {...} group holds one of N, P, Q, K, Y, M, D or W within 50 characters of
     * the brace, so only patterns with such a token count as auto-numbered.
     */
    private static final Pattern AUTO_INCREMENT = Pattern.compile(".*?\\{.{0,50}?([NPQKYMDW].{0,50}?)\\}.*?");

    /** Root folder for this creation pattern. */
    private String folderContext = null;

    /**
     * The path of the folder. Variables may be included.
     * <p>
     * The folder string is composed of two parts:
     * <ul>
     *   <li>The static part, that is a combination of the selected group and the folder defined in "folderContext"</li>
     *   <li>the dynamic part defined in this variable "folderPath" </li>
     * </ul>
     */
    private String folderPath = null;

    /** Transform to apply to path. */
    private String folderPathTransform = "charfolding,lowercase,underscore,trim";

    /** Is the filename specified in configuration? */
    private boolean filenameSpecified = false;

    /** Filename. Variables may be included. */
    private String filenameValue = "{$ui.title}";

    /** Transform to apply. */
    private String filenameTransform = "charfolding,lowercase,underscore,trim";

    /** Is the filename editable? */
    private boolean filenameEditable = true;

    /** Document title. Variables may be included. */
    private String documentTitle = null;

    /** Document identifier. */
    private String documentDocid = null;

    /**
     * Publication identifier; variables may be included and it can carry an auto-increment token.
     */
    private String publicationId = null;

    private String publicationType = null;

    /** Document description. Variables may be included. */
    private String documentDescription = null;

    /**
     * The parent folder fields are set by computeAutoNumbering and read by hasURI, so they are
     * only valid during and after that call.
     */
    private String parentFolderScheme = null;

    private String parentFolderHostName = null;

    private Long parentFolderHostId = null;

    private Integer parentFolderPort = null;

    private String parentFolderPath = null;

    /**
     * Returns the id of the document.
     *
     * @return the id of the document.
     */
    public String getDocumentID() {
        return this.documentDocid;
    }

    public String getPublicationId() {
        return this.publicationId;
    }

    public String getPublicationType() {
        return this.publicationType;
    }

    /**
     * Returns the description of the document.
     *
     * @return the description of the document.
     */
    public String getDocumentDescription() {
        return this.documentDescription;
    }

    /**
     * Returns the title of the document.
     *
     * @return the title of the document.
     */
    public String getDocumentTitle() {
        return this.documentTitle;
    }

    /**
     * Returns the folder context.
     *
     * @return the folder context.
     */
    public String getFolderContext() {
        return this.folderContext;
    }

    /**
     * Returns the path of the folder.
     *
     * @return the path of the folder.
     */
    public String getFolderPath() {
        return this.folderPath;
    }

    /**
     * Factory method to build a default creator
     * @return a default creator
     */
    public static PSMLFileCreator buildDefaultCreator() {
        return new PSMLFileCreator();
    }

    private PSMLFileCreator() {
    }

    /**
     * Is the filename specified in the configuration?
     *
     * @return whether the filename is specified.
     */
    public boolean isFilenameSpecified() {
        return this.filenameSpecified;
    }

    /**
     * Is the filename editable?
     *
     * @return whether the filename is editable.
     */
    public boolean isFilenameEditable() {
        return this.filenameEditable;
    }

    /**
     * Returns the filename transform.
     *
     * @return the filename transform.
     */
    public String getFilenameTransform() {
        return this.filenameTransform;
    }

    /**
     * Returns the filename value.
     *
     * @return the filename value.
     */
    public String getFilenameValue() {
        return this.filenameValue;
    }

    /**
     * Return whether the filename and folder paths create documents with auto numbering.
     *
     * @return hasAutoIncrementNumbering
     */
    public boolean hasAutoIncrementNumbering() {
        // The folder path and filename are joined so one match covers a token in either part; a
        // null folder path counts as empty.
        String fp = this.folderPath != null ? this.folderPath : "";
        if (this.filenameValue != null) {
            fp = fp + "/" + this.filenameValue;
        }
        return AUTO_INCREMENT.matcher(fp).matches();
    }

    /**
     * Return whether the docid creates documents with auto numbering.
     *
     * @return hasAutoIncrementDocID
     */
    public boolean hasAutoIncrementDocID() {
        if (this.documentDocid == null) return false;
        return AUTO_INCREMENT.matcher(this.documentDocid).matches();
    }

    /**
     * Return whether the publication id creates documents with auto numbering.
     *
     * @return hasAutoIncrementPublicationID
     */
    public boolean hasAutoIncrementPublicationID() {
        if (this.publicationId == null) return false;
        return AUTO_INCREMENT.matcher(this.publicationId).matches();
    }

    /**
     * Computes the next available number for auto numbering in the target folder.
     * @param target the target folder URI
     * @param format Possible format to get the right counter
     * @param parameters parameters
     * @param date the current date
     * @param db database
     * @return the first available number
     * @throws ParseException if the date parameter cannot be parsed
     * @throws DatabaseException if a DB exception occurs
     */
    public int computeAutoNumbering(URI target, String format, Map<String, String> parameters, Date date, Database db) throws ParseException, DatabaseException {
        // Kept on the instance because the recursive search methods query this same folder, which
        // makes a creator unsafe to share across concurrent computations.
        this.parentFolderHostName = target.getHost().getName();
        this.parentFolderHostId = target.getHost().getId();
        this.parentFolderPath = target.getPath();
        this.parentFolderPort = target.getPort();
        this.parentFolderScheme = target.getScheme();

        // A stored counter is tried first; -1 (none) or 0 skips straight to counting the folder.
        int nb = getAutonumbering(target, format, db);
        if (nb > 0) {
            // First test the counter
            boolean existingURI = hasURI(nb + 1, format, parameters, date, db);
            if (!existingURI) return nb + 1;
        }
        // Then count the documents in the folder
        nb = DatabaseQuery.getURICountBySchemeHostPortPathLike(db, this.parentFolderScheme, this.parentFolderHostName, this.parentFolderPort,
                this.parentFolderPath + "/%", "psml-" + format + "-");
        // We start to search from this
        return findRange(nb, format, parameters, date, db);
    }

    /**
     * First tries start+1, then keeps adding 2, 4, 8, 16,... with increasing steps until it is out of the used range,
     * then it sorts out its own area by dichotomic search.
     *
     * @param start the start of the range to check
     * @param format the format of the document
     * @param parameters the parameters provided for the creation
     * @param date the date at creation
     * @param db a ObvaVik database
     * @return the first available number in the range
     *
     * @throws ParseException if the date parameter cannot be parsed
     * @throws DatabaseException if an error occurred while querying the database
     *
     * @see #binarySearch(int, int, String, Map, Date, Database)
     */
    private int findRange(int start, String format, Map<String, String> parameters, Date date, Database db) throws ParseException, DatabaseException {
        // Steps grow as 1, 2, 4, 8...: from start 10 it probes 11, 13, 17, 25, then
        // binary-searches between the last taken number and the first free one.
        int counter = 0;
        int nb = start;
        int lastFailed = start;
        while (true) {
            nb = (int) (nb + Math.pow(2, counter));
            boolean existingURI = hasURI(nb, format, parameters, date, db);
            if (!existingURI) {
                // So we did not find anything, we search in the sorted segment between the last used number and nb
                if (counter == 0) return nb;
                return binarySearch(lastFailed + 1, nb, format, parameters, date, db);
            }
            // After 20 doublings the probe is over a million above start; the search gives up
            // rather than looping forever.
            if (counter == MAX_COUNTER_INFINITE_LOOP) {
                // If we reach such a high number, it means something is wrong
                // (or at least that we will not get any result).
                LOGGER.error("Infinite loop when computing auto numbering for {} in {}!", format, this.parentFolderPath);
                throw new IllegalStateException("Infinite loop when computing auto numbering for " + format + " in " + this.parentFolderPath + "!");
            }
            lastFailed = nb;
            counter++;
        }
    }

    /**
     * Try the start number, then the end value, then the sub-dividing value
     * @param start start number
     * @param end end number
     * @param format the format of the document
     * @param parameters the parameters provided for the creation
     * @param date the date at creation
     * @param db a ObvaVik database
     * @return the first free number in the range
     * @throws ParseException if the date parameter cannot be parsed
     * @throws DatabaseException if an error occurred while querying the database
     *
     */
    private int binarySearch(int start, int end, String format, Map<String, String> parameters, Date date, Database db) throws ParseException, DatabaseException {
        // Assumes the numbers in use form a contiguous prefix of the range; with gaps it returns
        // some free number, not necessarily the lowest.
        if (start == end) return start;
        if (start + 1 == end) {
            // With two candidates end is returned without a check because end is known to be free.
            return (!hasURI(start, format, parameters, date, db)) ? start : end;
        }
        // We now get the middle point
        int middle = (start + end) / 2;
        boolean existingURI = hasURI(middle, format, parameters, date, db);
        if (!existingURI) return binarySearch(start, middle, format, parameters, date, db);
        return binarySearch(middle + 1, end, format, parameters, date, db);
    }

    /**
     * Test whether the autonumbering would return an existing document
     *
     * @param nb the number to test
     * @param format the format to test
     * @param parameters the parameters for the document to create
     * @param date the date at creation
     * @param db the database connector
     *
     * @return <code>true</code> if a URI already exists for this number
     * @throws ParseException if the folder cannot be parsed
     * @throws DatabaseException if the URI count query fails
     */
    private boolean hasURI(int nb, String format, Map<String, String> parameters, Date date, Database db) throws ParseException, DatabaseException {
        // Check whether there is already a file in the folder
        if (hasAutoIncrementNumbering()) {
            // The folder path is normalised to start and end with '/' so it joins cleanly between
            // the parent path and the filename.
            String folderpath = this.folderPath;
            if (folderpath == null || folderpath.isEmpty()) {
                folderpath = "/";
            } else {
                // add slash at the end
                if (folderpath.charAt(folderpath.length() - 1) != '/') folderpath += "/";
                // add slash at the beginning
                if (folderpath.charAt(0) != '/') folderpath = "/" + folderpath;
                // Turns the pattern into an SQL LIKE expression with nb filled in, so other
                // variables match any text.
                folderpath = DynamicStrings.toSQLLike(folderpath, nb, this.folderPathTransform, true);
            }
            // With no filename pattern, any file in the folder matches.
            String filename = "%";
            if (this.filenameValue != null) {
                filename = DynamicStrings.toSQLLike(this.filenameValue, nb, this.filenameTransform, false);
            }
            filename += ".psml";
            String fullpath = this.parentFolderPath + folderpath + filename;
            int count = DatabaseQuery.getURICountBySchemeHostPortPathLike(db, this.parentFolderScheme, this.parentFolderHostName,
                    this.parentFolderPort, fullpath, "psml-" + format + "-");
            // A free path is still taken if its generated docid is already used on this host.
            if (count == 0 && this.documentDocid != null) {
                // we try the docid
                String docid = DynamicStrings.process(this.documentDocid, parameters, nb, date);
                URI turi = DatabaseQuery.getUriByHostDocumentID(db, this.parentFolderHostName, docid);
                if (turi != null) {
                    count = 1;
                }
            }
            if (count > 0) return true; // we found a file
        }
        // Docid and publication id are only checked when the path has no auto-increment token or
        // the path was free.
        if (hasAutoIncrementDocID()) {
            String docid = DynamicStrings.process(this.documentDocid, parameters, nb, date);
            URI uri = DatabaseQuery.getUriByHostDocumentID(db, this.parentFolderHostName, docid);
            return uri != null; // Found one will need a new number
        }
        if (hasAutoIncrementPublicationID()) {
            String pubid = DynamicStrings.process(this.publicationId, parameters, nb, date);
            Publication pub = DatabaseQuery.getPublicationByPublicationIDHost(db, pubid, this.parentFolderHostId);
            return pub != null; // Found one will need a new number
        }
        return false;
    }

    /**
     * Compute the destination file based on the specified pattern and parameters, as well as a starting digit when needed.
     *
     * @param nb the initial digit
     * @param dadPath the parent folder
     * @param userFilename the filename created by the user
     * @param parameters the parameters that were set
     * @param today today's date
     * @return dest the full path of destination folder
     * @throws ParseException when today cannot be parsed
     */
    public File computeDestinationFile(int nb, String dadPath, String userFilename, Map<String, String> parameters, Date today) throws ParseException {
        // Unlike hasURI, the folder path here gets no leading slash and an empty one stays empty,
        // since it is appended to dadPath by File.
        String folderpath = this.folderPath;
        if (folderpath == null || folderpath.isEmpty()) {
            folderpath = "";
        } else {
            // add slash at the end
            if (folderpath.charAt(folderpath.length() - 1) != '/') folderpath += "/";
            folderpath = DynamicStrings.process(folderpath, parameters, nb, today);
            folderpath = FilenameTransform.transformPath(folderpath, this.folderPathTransform == null ? "" : this.folderPathTransform);
        }
        String filename;
        // A user-typed name is kept as is apart from removing characters not allowed in filenames;
        // configured patterns are expanded and transformed.
        if (!this.filenameSpecified && this.filenameEditable) {
            filename = userFilename;
            // Should we transform the filename? -> No, we only replace the chars that cannot be in a filename.
            filename = RuleUtils.replaceNonFilenameChars(filename);
        } else {
            filename = DynamicStrings.process(this.filenameValue, parameters, nb, today);
            filename = FilenameTransform.transform(filename, this.filenameTransform == null ? "" : this.filenameTransform);
        }
        // Add the file extension .psml
        if (!filename.endsWith(".psml")) {
            filename += ".psml";
        }
        // Slashes from the folder path are kept so nested folders are created under dadPath.
        return new File(dadPath, RuleUtils.replaceNonFolderCharsKeepSlashes(folderpath) + filename);
    }

    /**
     * @param uri the uri property for the counter
     * @param format the format used for the counting
     * @param db database
     * @return The retrieved counter otherwise -1
     */
    public static int getAutonumbering(URI uri, String format, Database db) {
        if (uri == null || format == null) return -1;
        List<String> values = URIRule.getURIPropertyValues(uri, db, "ps-counter-" + format);
        // Only the first value is used; a non-numeric value throws NumberFormatException.
        if (values != null && !values.isEmpty()) return Integer.parseInt(values.iterator().next());
        return -1;
    }

    /**
     * @param uri the uri property for the counter
     * @param format the format used for the counting
     * @param number the new counter value
     * @param author the author setting the number
     * @param db database
     *
     * @throws DatabaseException if a DB exception occurs
     */
    public static void setAutonumbering(URI uri, String format, int number, Member author, Database db) throws DatabaseException {
        if (uri == null || format == null) return;
        XLink xl = URIRule.getURIXLink(uri, null, db);
        // A history XLink is created first when the URI has none, before the counter property is
        // written.
        if (xl == null) {
            URIRule.addURIHistoryXLink(uri, author, uri.getDateCreated(), null, null, db);
        }
        URIRule.setURIProperty(uri, db, "ps-counter-" + format, List.of(String.valueOf(number)));
    }

    /**
     * Retrieve the allowed context folder of the creator
     * If context still has *, it will replace everything by the corresponding place holder of the parent path
     *
     * @param parentPath the parent path
     * @param groupname the groupname may be empty if the group is fixed
     * @return folder context
     */
    public @Nullable String retrieveFolderContext(String parentPath, String groupname) {
        // Without a context the parent path itself is the context.
        if (Strings.isEmpty(this.folderContext)) return parentPath;
        // no wildcard use this context
        if (this.folderContext.indexOf('*') == -1) {
            if (this.folderContext.charAt(0) == '/') {
                // An absolute context is rooted at the site prefix plus the group name, where '-'
                // in the group becomes a folder level, e.g. group "a-b" and "/docs" give prefix +
                // "/a/b/docs".
                return GlobalSettings.getSitePrefix() + (Strings.isEmpty(groupname) ? "" : "/" + groupname.replace('-', '/')) + this.folderContext;
            } else {
                // A relative context without wildcards is cut at its first occurrence in the
                // parent path; null means the parent is outside the context.
                int position = parentPath.indexOf(this.folderContext);
                if (position == -1) return null;
                return parentPath.substring(0, position + this.folderContext.length());
            }
        } else {
            if (this.folderContext.charAt(0) == '/') {
                String context = GlobalSettings.getSitePrefix() + (Strings.isEmpty(groupname) ? "" : "/" + groupname.replace('-', '/')) + this.folderContext;
                String[] contextElements = context.split("/");
                String[] destinationElements = parentPath.split("/");
                // Elements are compared pairwise and '*' matches any one element; the result uses
                // the real parent elements, so wildcards are replaced.
                if (contextElements.length > destinationElements.length) return null;
                String finalpath = "";
                for (int i = 0; i < destinationElements.length; i++) {
                    // Element 0 is the empty string before the leading slash, which is why it is
                    // skipped when building the path.
                    if (i >= contextElements.length) return finalpath;
                    if (!destinationElements[i].equals(contextElements[i]) && !"*".equals(contextElements[i])) return null;
                    if (i > 0) {
                        finalpath = finalpath + "/" + destinationElements[i];
                    }
                }
                return finalpath;
            } else {
                // Go from right to left to check the context
                String[] contextElements = this.folderContext.split("/");
                String[] destinationElements = parentPath.split("/");
                int matchingIndex = -1;
                int contextIndex = -1;
                // Scans from the deepest element upward for the context's last element, then walks
                // the context backwards and restarts on a mismatch.
                for (int destinationIndex = destinationElements.length - 1; destinationIndex >= 0; destinationIndex--) {
                    // Invalid context
                    if (contextIndex >= 0 && !destinationElements[destinationIndex].equals(contextElements[contextIndex]) && !"*".equals(contextElements[contextIndex])) {
                        contextIndex = -1; // We restart from the start of the context
                    }
                    // We did not encounter the context yet
                    if (contextIndex < 0 &&
                            (destinationElements[destinationIndex].equals(contextElements[contextElements.length - 1]) || "*".equals(contextElements[contextElements.length - 1]))) {
                        contextIndex = contextElements.length - 1;
                    }
                    // The whole context has matched; matchingIndex points to the parent element
                    // that matched the context's last element.
                    if (contextIndex == 0) {
                        // We try to match up with the starting position by replacing * by the actual values
                        matchingIndex = destinationIndex + contextElements.length - 1;
                        break;
                    }
                    if (contextIndex >= 0) {
                        contextIndex--;
                    }
                }
                // Null when the context never fully matched the parent path.
                if (matchingIndex == -1) return null;
                String matchingPath = "";
                for (int i = 1; i <= matchingIndex; i++) {
                    matchingPath = matchingPath + "/" + destinationElements[i];
                }
                return matchingPath;
            }
        }
    }

    /**
     * Creates the creator as described by the given XML document.
     *
     * @param documentConfig    The XML describing the creation patterns.
     *
     * @return the creator
     *
     * @throws FoundationException      XML parse error (no details available).
     */
    public static PSMLFileCreator buildCreator(String documentConfig) throws FoundationException {
        // An empty configuration gives the defaults: filename from the title, editable, no folder
        // pattern.
        if (Strings.isEmpty(documentConfig)) return buildDefaultCreator();
        DocumentConfigParser parser = new DocumentConfigParser();
        XMLHelpers.parse(new ByteArrayInputStream(documentConfig.getBytes(StandardCharsets.UTF_8)), parser);
        // Null if the XML had no creation element.
        return parser.getCreator();
    }

    // To deal with XML documents
    private static class DocumentConfigParser extends DefaultHandler {

        /** We are in the creation tag. */
        private boolean inCreation = false;

        /** To create the creator object. */
        private PSMLFileCreator creator = null;

        /**
         * Callback override.
         *
         * @param uri The namespace.
         * @param local The local name (i.e. without prefix).
         * @param qName The qualified name (including its prefix).
         * @param atts The attributes attached to the element.
         *
         * @throws SAXException Should parsing be interrupted.
         *
         * @see DefaultHandler#startElement(String, String, String, Attributes)
         */
        @Override
        public void startElement(String uri, String local, String qName, Attributes atts) throws SAXException {
            // Each creation element starts a fresh creator, so with several only the last is kept.
            if ("creation".equals(local)) {
                this.inCreation = true;
                this.creator = new PSMLFileCreator();
            } else if (this.inCreation && this.creator != null) {
                if ("folder".equals(local)) {
                    this.creator.folderContext = atts.getValue("context");
                    this.creator.folderPath    = atts.getValue("path");
                    String t = atts.getValue("transform");
                    if (t != null) {
                        this.creator.folderPathTransform = t;
                    }
                } else if ("document".equals(local)) {
                    this.creator.documentDocid = atts.getValue("docid");
                    this.creator.documentTitle = atts.getValue("title");
                    this.creator.documentDescription = atts.getValue("description");
                    this.creator.publicationId = atts.getValue("publicationid");
                    this.creator.publicationType = atts.getValue("publicationtype");
                } else if ("filename".equals(local)) {
                    String t = atts.getValue("transform");
                    if (t != null) {
                        this.creator.filenameTransform = t;
                    }
                    String v = atts.getValue("value");
                    // The filename counts as specified only when a value attribute is present;
                    // otherwise the default title pattern stays.
                    this.creator.filenameSpecified = (v != null);
                    if (v != null) {
                        this.creator.filenameValue = v;
                    }
                    String e = atts.getValue("editable");
                    if (e != null) {
                        // Any value other than "true" makes the filename not editable.
                        this.creator.filenameEditable = "true".equals(e);
                    }
                }
            }
        }

        @Override
        public void endElement(String uri, String local, String qName) throws SAXException {
            if ("creation".equals(local))
                this.inCreation = false;
        }

        public PSMLFileCreator getCreator() {
            return this.creator;
        }
    }

    /** Number of element to access present in a folder before an infinite loop is suspected. If 20 is large enough for 1 Million files. */
    private static final int MAX_COUNTER_INFINITE_LOOP = 20;

}
