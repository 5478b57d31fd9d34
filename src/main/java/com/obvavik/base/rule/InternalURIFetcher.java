package com.obvavik.base.rule;

import com.obvavik.base.document.URIException;
import com.obvavik.base.util.Medias;
import com.obvavik.db.model.URI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

/**
 * Fetches the content of a URI of this server from its file in the documents folder.
 */
public final class InternalURIFetcher implements URIFetcher {

  private final File file;

  private final String contentType;

  private final @Nullable String uriString;

  private final URIFetcherStatus status;

  private @Nullable String statusMessage;

  private @Nullable InputStream in;

  /**
   * @param uri the URI of a document or file of this server
   * @param req the request the content is fetched for, may be null
   * @throws URIException if the URI is external or has no path
   */
  public InternalURIFetcher(URI uri, @Nullable HttpServletRequest req) throws URIException {
    // Both checks come before any file is built, so a fetcher always has a file.
    if (uri.isExternal()) throw new URIException("URI " + uri.getId() + " is external");
    String path = uri.getPath();
    if (path == null) throw new URIException("URI " + uri.getId() + " has no path");
    this.file = new File(URIRule.getRealPath(path));
    this.uriString = URIRule.getURIString(uri);
    String type = uri.getType();
    // A null or empty stored type is replaced by the type derived from the file.
    this.contentType = type == null || type.isEmpty() ? Medias.getMediaType(this.file) : type;
    // The status is fixed here. A file created or removed later does not change it.
    if (this.file.isFile()) {
      this.status = URIFetcherStatus.SUCCESS;
    } else {
      this.status = URIFetcherStatus.NOT_FOUND;
      this.statusMessage = "The file of URI " + uri.getId() + " could not be found"
          + (req == null ? "" : " for " + req.getRequestURI());
    }
  }

  @Override
  public boolean getCachedAccess() {
    // Content is always read from the file, never from a cache.
    return false;
  }

  @Override
  public @Nullable String getURIString() {
    return this.uriString;
  }

  @Override
  public InputStream getContent() throws FileNotFoundException {
    // Opened on first call only. Later calls return the same stream, so a second reader continues
    // where the first stopped. Throws FileNotFoundException when the file is missing.
    if (this.in == null) this.in = new FileInputStream(this.file);
    return this.in;
  }

  @Override
  public String getContentType() {
    return this.contentType;
  }

  @Override
  public File getFile() {
    return this.file;
  }

  @Override
  public long getContentLength() {
    // java.io.File gives 0 here and in getLastModified when the file is missing.
    return this.file.length();
  }

  @Override
  public long getLastModified() {
    return this.file.lastModified();
  }

  @Override
  public URIFetcherStatus getStatus() {
    return this.status;
  }

  @Override
  public @Nullable String getStatusMessage() {
    return this.statusMessage;
  }

  @Override
  public void close() throws IOException {
    // Nothing to close if the content was never asked for.
    if (this.in != null) this.in.close();
  }
}
