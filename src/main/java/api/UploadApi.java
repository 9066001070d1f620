package api;

import com.google.gson.JsonObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;

/**
 * The medicine search request calls of jobs2.FileUploadJob: the prescription image upload (the
 * same /image/upload that UploadLoanImageJob sends to) and the request itself.
 */
public interface UploadApi {

    @Multipart
    @PUT("image/upload")
    Call<JsonObject> uploadFile(@Header("Authorization") String token, @Part MultipartBody.Part file);

    @Multipart
    @POST("v2/med_search_request")
    Call<ResponseBody> submitRequest(@Header("Authorization") String token,
                                     @Part("case_id") RequestBody caseId,
                                     @Part("req_msg") RequestBody message,
                                     @Part("file_name") RequestBody fileName,
                                     @Part("req_desc") RequestBody description,
                                     @Part("city_id") RequestBody cityId);
}
