/*
 * Serves one local file as a fetch result. The constructor checks once whether the path exists and
 * is a regular file, and fixes the status as SUCCESS or NOT_FOUND with a message; the status is
 * not checked again later. The content type comes from the file extension after a trailing ".bak"
 * is removed. The input stream is opened on the first getContent call and reused, so close only
 * acts once content has been requested.
 */
package com.obvavik.load.edits;

import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.util.Medias;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.jspecify.annotations.Nullable;

public final class BackupFileURIFetcher implements URIFetcher {
  
  private final URIFetcherStatus status;
  
  private @Nullable String statusMessage = null;
  
  private final File uriFile;
  
  private @Nullable InputStream uriIS = null;
  
  public BackupFileURIFetcher(File toLoad) {
    this.uriFile = toLoad;
    if (this.uriFile.exists() && this.uriFile.isFile()) {
      this.status = URIFetcherStatus.SUCCESS;
    } else {
      this.status = URIFetcherStatus.NOT_FOUND;
      // The message is set only in the failure branch, so getStatusMessage returns null for an
      // existing file.
      this.statusMessage = "The path " + this.uriFile.getAbsolutePath() + " could not be found on this web server";
    }
  }

  @Override
  public void close() throws IOException {
    if (this.uriIS != null) this.uriIS.close();
  }

  @Override
  public boolean getCachedAccess() {
    return false;
  }

  @Override
  public String getContentType() {
    String filename = this.uriFile.getName();
    // Trim off .bak, which stands for backup
    if (filename.endsWith(".bak")) {
      // For example, "page.html.bak" becomes "page.html", which gives the extension "html".
      filename = filename.substring(0, filename.length()-4);
    }
    String ext = "";
    int i = filename.lastIndexOf('.');
    // A name with no dot passes an empty extension to Medias.getMediaType.
    if (i != -1) ext = filename.substring(i+1).toLowerCase();
    return Medias.getMediaType(ext);
  }

  @Override
  public @Nullable String getURIString() {
    return null;
  }

  @Override
  public InputStream getContent() throws FileNotFoundException {
    if (this.uriIS == null) {
      // Opening the file can throw FileNotFoundException whatever the status says.
      this.uriIS = new FileInputStream(this.uriFile);
    }
    return this.uriIS;
  }

  @Override
  public File getFile() {
    return this.uriFile;
  }

  @Override
  public long getContentLength() {
    // Size and modification time are read from disk on each call; File gives 0 for a missing file.
    return this.uriFile.length();
  }

  @Override
  public long getLastModified() {
    return this.uriFile.lastModified();
  }

  @Override
  public URIFetcherStatus getStatus() {
    return this.status;
  }

  @Override
  public @Nullable String getStatusMessage() {
    return this.statusMessage;
  }

}
