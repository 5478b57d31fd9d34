package com.obvavik.base.url;

import com.obvavik.db.Database;
import com.obvavik.db.model.URI;
import com.obvavik.url.URLException;

/**
 * Creates (or finds) the URI of a URL, with its details.
 */
public interface URLCreator {

  /**
   * @param title     the title
   * @param desc      the description
   * @param type      the URL type
   * @param mediatype the media type
   * @param size      the size in bytes
   * @param labels    the labels
   */
  void setDetails(String title, String desc, String type, String mediatype, long size, String[] labels);

  /**
   * @param overwrite  whether an existing URI is overwritten
   * @param properties whether its properties are overwritten too
   */
  void setOverwrite(boolean overwrite, boolean properties);

  /**
   * @param upload      whether the URL comes from an upload
   * @param eventLabels the labels of the history event
   */
  void setFromUpload(boolean upload, String[] eventLabels);

  /**
   * @param timeout the time allowed to fetch the URL, in milliseconds
   */
  void setTimeout(int timeout);

  /**
   * @return whether the last URI created existed already
   */
  boolean wasExistingURI();

  /**
   * @return whether the properties of the last URI changed
   */
  boolean propertiesChanged();

  /**
   * @return whether the last URI was unarchived
   */
  boolean wasUnarchived();

  /**
   * @param url   the URL
   * @param db    the database
   * @param reset whether the details set are forgotten after
   * @return the URI of the URL
   * @throws URLException if it cannot be created
   */
  URI create(String url, Database db, boolean reset) throws URLException;
}
