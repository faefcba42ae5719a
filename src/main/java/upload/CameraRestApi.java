/*
 * Wraps a Retrofit-generated UploadApi whose base URL is set at runtime. Until setBaseUrl accepts
 * a URL, retrofit and api stay null and every UploadApi method logs and returns null instead of a
 * Call. A new URL rebuilds both with a lenient Moshi converter that knows UploadStatusAdapter.
 */
package upload;

import android.os.Looper;

import retrofit2.converter.moshi.MoshiConverterFactory;

import app.core.Logger;
import app.executor.HandlerExecutor;

import de.melledor.cop.zx1companion.filetransfer.UploadStatusAdapter;

import com.squareup.moshi.Moshi;

import okhttp3.HttpUrl;

import java.util.List;

import de.melledor.cop.zx1companion.filetransfer.PartialUploadItem;

import retrofit2.Call;
import retrofit2.Retrofit;

/**
 * Facade over Retrofit's API interface.
 */
public class CameraRestApi implements UploadApi {

  private Retrofit retrofit;
  /**
   * Retrofit proxy replaced on each successful base URL change; a Call obtained earlier keeps the
   * old URL.
   */
  private UploadApi api;

  private void rebuildClient(HttpUrl baseUrl) {
    Moshi moshi = new Moshi.Builder().add(new UploadStatusAdapter()).build();
    MoshiConverterFactory converterFactory = MoshiConverterFactory.create(moshi).asLenient();
    // Callbacks run on the main thread, as Retrofit's Android platform delivers them; said
    // explicitly so that it holds on any VM.
    retrofit = new Retrofit.Builder().baseUrl(baseUrl)
        .callbackExecutor(new HandlerExecutor(Looper.getMainLooper()))
        .addConverterFactory(converterFactory)
        .build();
    api = retrofit.create(UploadApi.class);
  }

  @Override
  public Call<List<BlurErrorCheck>> fetchItems() {
    if (api != null) {
      return api.fetchItems();
    }

    Logger.i("CameraRestApiHelper", "Base URL not set");
    return null;
  }

  @Override
  public Call<Void> deleteItems() {
    if (api != null) {
      return api.deleteItems();
    }

    Logger.i("CameraRestApiHelper", "Base URL not set");
    return null;
  }

  @Override
  public Call<Void> updateItem(String id, PartialUploadItem item) {
    if (api != null) {
      return api.updateItem(id, item);
    }

    Logger.i("CameraRestApiHelper", "Base URL not set");
    return null;
  }

  public HttpUrl getBaseUrl() {
    return retrofit != null ? retrofit.baseUrl() : null;
  }

  /**
   * Returns true only when the URL parses and differs from the current one, so setting the same
   * valid URL twice gives true then false; an unparsable string is logged and gives false without
   * touching the client.
   */
  public boolean setBaseUrl(String baseUrl) {
    HttpUrl url = HttpUrl.parse(baseUrl);
    if (url != null) {
      if (!url.equals(getBaseUrl())) {
        rebuildClient(url);
        return true;
      }
    } else {
      Logger.i("CameraRestApiHelper", "Invalid base URL: " + baseUrl);
    }
    return false;
  }

}
