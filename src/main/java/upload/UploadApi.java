package upload;

import de.melledor.cop.zx1companion.filetransfer.PartialUploadItem;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.Path;

import retrofit2.Call;

/**
 * Interface which defines the REST api methods for upload items:
 * <ul>
 * <li> fetchItems().
 * <li> deleteItems().
 * <li> updateItem().
 * </ul>
 */
public interface UploadApi {

  /**
   * This method will read the list of items to upload
   *
   * @return the call for the request.
   */
  @GET("upload/items")
  Call<List<BlurErrorCheck>> fetchItems();

  /**
   * This method will delete all items
   *
   * @return the call for the request.
   */
  @DELETE("upload/items")
  Call<Void> deleteItems();

  /**
   * This method will update the status of one item
   *
   * @return the call for the request.
   */
  @PATCH("upload/items/{id}")
  Call<Void> updateItem(@Path("id") String id, @Body PartialUploadItem item);
}
