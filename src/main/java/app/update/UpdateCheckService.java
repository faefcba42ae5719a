package app.update;

import de.melledor.cop.zx1companion.updatecheck.AppUpdateRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The update server's REST API, below config_update_check_base_url.
 */
public interface UpdateCheckService {
    @POST("check")
    Call<Object> checkForUpdate(@Body AppUpdateRequest request);
}
