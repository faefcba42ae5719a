package upload;

/**
 * One upload item, the element of the list that GET upload/items returns: the item's id (named in
 * the path of the status route), the URL of its file and the file's name.
 */
public class BlurErrorCheck {
  private String id;
  private String url;
  private String fileName;

  public String getId() {
    return id;
  }

  public String getUrl() {
    return url;
  }

  public String getFileName() {
    return fileName;
  }
}
