/*
 * Declares the customer-side HTTP API as a Retrofit interface. Each method maps to one relative
 * endpoint path and returns an unexecuted Call<ResponseBody>, which the caller must run with
 * execute or enqueue and whose raw body it must parse itself. sendOTP and verifyOTP carry no
 * Authorization header. Every other method takes the header value as an argument on each call,
 * because nothing here adds it automatically. The Factory companion builds the Retrofit instance
 * that turns these annotations into a working implementation.
 */
package `in`.talrarex.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query

interface ServerInterface {

    @FormUrlEncoded
    @POST("customer_login")
    fun sendOTP(@Field("mobile") mobile: String
                , @Field("deviceId") deviceId: String
                , @Field("devicetype") devicetype: String
                , @Field("fcm_token") fcm_token: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("otp_verify")
    fun verifyOTP(@Field("otp") otp: String
                  , @Field("mobile") mobile: String
                  , @Field("devicetype") devicetype: String
                  , @Field("fcm_token") fcm_token: String): Call<ResponseBody>

    @Multipart
    @POST("profile_image")
    fun uploadProfileImage(@Header("Authorization") authorization: String, @Part("customer_id") customerId: RequestBody, @Part image: MultipartBody.Part): Call<ResponseBody>

    @FormUrlEncoded
    @PUT("set_profile")
    fun setupProfile(@Header("Authorization") authorization: String, @Field("customer_id") customerId: String, @Field("firstname") firstname: String, @Field("lastname") lastname: String, @Field("email") email: String): Call<ResponseBody>

    @GET("customer_home")
    fun getShopList(@Header("Authorization") authorization: String, @Query("customer_id") customer_id: String, @Query("shop_lat") shop_lat: String, @Query("shop_long") shop_long: String): Call<ResponseBody>

    @GET("near_by_shop")
    fun getNearByShop(@Header("Authorization") authorization: String, @Query("customer_id") customer_id: String , @Query("shop_lat") shop_lat: String, @Query("shop_long") shop_long: String): Call<ResponseBody>

    /**
     * custId is the only nullable argument in the interface. When it is null, Retrofit leaves that
     * field out of the form instead of sending an empty value.
     */
    @FormUrlEncoded
    @POST("add_order")
    fun addPurchases(@Header("Authorization") token: String, @Field("vendor_id") vendorId: String, @Field("customer_id") custId: String?, @Field("product_data") product_data: String,@Field("other_amount") other: String,@Field("user_type") user_type: String): Call<ResponseBody>

    @GET("customer_order_list")
    fun getOrders(@Header("Authorization") token: String, @Query("vendor_id") vendorId: String, @Query("customer_id") custId: String,@Query("isPayment") isPayment:String,@Query("user_type") user_type: String): Call<ResponseBody>

    @GET("vendor_product_list")
    fun getProducts(@Header("Authorization") token: String, @Query("vendor_id") vendorId: String, @Query("customer_id") customer_id: String): Call<ResponseBody>

    @GET("get_notification")
    fun getNotificationList(@Header("Authorization") authorization: String, @Query("customer_id") customer_id: String): Call<ResponseBody>

    @GET("customer_logout")
    fun logout(@Header("Authorization") authorization: String, @Query("customer_id") customerId: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("generate_paytm_checksum")
    fun generatePayTmCheckSum(@Header("Authorization") authorization: String, @Field("customer_id") customer_id: String, @Field("order_id") orderId: String, @Field("mobileNo") mobileNo: String, @Field("email") email: String, @Field("txnAmount") txnAmount: String): Call<ResponseBody>
    @GET("customer_profile")
    fun getProfile(@Header("Authorization") token: String, @Query("customer_id") customerId: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("verify_paytm_money")
    fun verifyPayTmPayment(@Header("Authorization") authorization: String, @Field("payment_status") payment_status: String
                           , @Field("customer_id") customer_id: String, @Field("payment_id") payment_id: String
                           , @Field("paytm_txnId") paytm_txnId: String, @Field("bankname") bankname: String
                           , @Field("respCode") respCode: String, @Field("bankTxnId") bankTxnId: String
                           , @Field("paymentMode") paymentMode: String, @Field("currency") currency: String
                           , @Field("gatewayName") gatewayName: String, @Field("respMsg") respMsg: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("add_paytm_money")
    fun addPayTmMoney(@Header("Authorization") authorization: String, @Field("customer_id") customerId: String, @Field("vendor_id") vendorId: String, @Field("amount") amount: String): Call<ResponseBody>

    companion object Factory {
        // Builds a new Retrofit client and proxy on every call; the companion caches nothing.
        fun create(): ServerInterface {
            // Endpoint paths have no leading slash, so they resolve under the base URL:
            // customer_login becomes the base followed by customer_login. The base must end in a
            // slash, or build throws IllegalArgumentException. Every method returns ResponseBody,
            // which Retrofit's built-in converter handles, so the Gson converter is not used for
            // these bodies.
            val retrofit = Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    // The setting "talrarex.api.url" points the app at another server, such as a local one
                    .baseUrl(System.getProperty("talrarex.api.url", "http://203.0.113.10/talrarex_new/api/index.php/customer/"))
                    .build()
            // The proxy checks a method's annotations when that method is first invoked, so a
            // malformed declaration fails at that call rather than here.
            return retrofit.create(ServerInterface::class.java)
        }
    }
}
