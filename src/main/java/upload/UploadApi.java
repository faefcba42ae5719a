package upload;

import retrofit2.http.DELETE;
import retrofit2.http.GET;

import retrofit2.Call;

/**
 * Interface which defines the REST api methods for upload items:
 * <ul>
 * <li> fetchItems().
 * <li> deleteItems().
 * </ul>
 */
public interface UploadApi {

  /**
   * This method will read the list of items to upload
   *
   * @return the call for the request.
   */
  @GET("upload/items")
  Call fetchItems();

  /**
   * This method will delete all items
   *
   * @return the call for the request.
   */
  @DELETE("upload/items")
  Call deleteItems();
}
