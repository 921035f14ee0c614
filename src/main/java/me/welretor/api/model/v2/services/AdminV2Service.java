/*
 * Builds and sends the account, application and data-sync requests of the v2 admin API and the
 * identity token service. Identity calls go through IdentityRequestBuilder against
 * createIdentityUrl and decode replies with IdentityParser objects that call parseJsonIdentity.
 * API calls go through ApiRequestBuilder against createApiV2Url or createExhibitorApiUrl, set a
 * SigningMethod where needed, and decode replies with BaseJsonParser objects. Every public method
 * is void and hands its result to the callback it was given. Each call creates a new request and a
 * new parser, and sync calls pass their relative path to a modified-since helper.
 */
package me.welretor.api.model.v2.services;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import me.welretor.WelreTorApplication;
import me.welretor.api.SigningMethod;
import me.welretor.api.impl.base.ApiRequest;
import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.model.v2.requests.AuthenticateBundle;
import me.welretor.api.model.v2.requests.Device;
import me.welretor.api.model.v2.requests.ResetPasswordRequest;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.network.auth.IdentityCredential;
import me.welretor.api.network.auth.IdentityParser;
import me.welretor.api.network.auth.IdentityRequest;
import me.welretor.api.network.auth.IdentityRequestCallback;
import me.welretor.api.network.auth.ResetPasswordISResponse;
import me.welretor.api.network.auth.SharedPrefIdentityCrendentialStore;
import me.welretor.api.services.ResponseException;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.model.DataDump;
import me.welretor.model.ExhibitorDataDump;
import me.welretor.model.GlobalUser;
import me.welretor.model.PasswordResponse;
import me.welretor.model.User;
import me.welretor.model.UserDump;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminV2Service extends BaseService {
  /**
   * Prefix for the v2 admin paths; the identity paths (access/..., authz/link) and the exhibitor
   * path are used without it.
   */
  private static final String ADMIN_BASE_URL = "admin/";
  private static final String IDENTITY_LOGIN_URL = "access/tokens";
  private static final String AUTHENTICATE_URL = ADMIN_BASE_URL + "auth/authenticatebundle";
  private static final String EMAIL_AUTHENTICATE_URL = ADMIN_BASE_URL + "register";
  private static final String LOGOUT_URL = ADMIN_BASE_URL + "auth/logout";
  private static final String RESET_PASSWORD_URL = ADMIN_BASE_URL + "auth/resetpassword";
  private static final String LIST_APPLICATIONS_URL = ADMIN_BASE_URL + "applications";
  /**
   * The %s is filled with the application id through createApiV2Url(format, appid) in getConfig;
   * LINK_USER_URL is filled the same way in linkUser.
   */
  private static final String GET_CONFIG_URL = ADMIN_BASE_URL + "applications/%s";
  private static final String LINK_USER_URL = ADMIN_BASE_URL + "applications/%s/link";
  public static final String DATA_DUMP_URL = ADMIN_BASE_URL + "datasync";
  public static final String USERS_IN_APPLICATION_URL = ADMIN_BASE_URL + "userlist";
  /**
   * The %s holds the app user id; getUserDump passes the formatted path, not this template, to
   * appendModifiedSince, so each user id gives a different second argument.
   */
  public static final String USER_DUMP_URL = ADMIN_BASE_URL + "usersync/%s";
  private static final String IDENTITY_LOGOUT_URL = "access/tokens/%s";
  private static final String IDENTITY_RESET_URL = "access/resets";
  public static final String MAGIC_LINK_EMAIL = "authz/link";
  public static final String USERNAME = "username";
  public static final String CLIENT_IDENTIFIER = "client_identifier";
  public static final String PLATFORM = "platform";
  public static final String CODE_PARAM = "code";
  public static final String REDIRECT_URI_PARAM = "redirect_uri";
  /**
   * Already ends with '?' and has no admin/ prefix; it is joined by createExhibitorApiUrl rather
   * than createApiV2Url.
   */
  public static final String EXHIBITOR_DATA_DUMP_URL = "datasync?";
  private static final int INSERT_BATCH_SIZE = 750;

  /**
   * Public and static so code outside this class can reuse it; the anonymous TypeToken subclass
   * keeps the generic type IdentityCredential available at runtime, which is what
   * parseJsonIdentity decodes into.
   */
  public static IdentityParser<IdentityCredential> createIdentityCredentialParser() {
    return new IdentityParser<IdentityCredential>() {
      @Override
      public IdentityCredential parse(InputStream inputStream) {
        return parseJsonIdentity(inputStream, new TypeToken<IdentityCredential>() {
        }.getType());
      }

    };
  }

  public void authenticateIdentityLogin(String emailAddress, String password, IdentityRequestCallback<IdentityCredential> networkRequestCallBack) {
    String url = createIdentityUrl(IDENTITY_LOGIN_URL);
    IdentityRequest identityRequest;
    // StringUtils.isBlank treats null, empty and whitespace-only passwords alike: such a call
    // becomes a client_credentials grant and emailAddress is not sent. Any other password gives a
    // password grant carrying both username and password.
    if (StringUtils.isBlank(password)){
      identityRequest = new IdentityRequest.IdentityRequestBuilder()
              .setIdentityRequestCallback(networkRequestCallBack)
              .setUrl(url)
              .setServiceInfo(serviceInfo)
              .addGrantTypeParam("client_credentials")
              .setIdentityParser(createIdentityCredentialParser())
              .createIdentityRequest();
    } else {
      identityRequest = new IdentityRequest.IdentityRequestBuilder()
              .setIdentityRequestCallback(networkRequestCallBack)
              .setUrl(url)
              .setServiceInfo(serviceInfo)
              .addGrantTypeParam("password")
              .addParam(USERNAME, emailAddress)
              .setIdentityParser(createIdentityCredentialParser())
              .addParam("password", password)
              .createIdentityRequest();
    }
    // The parsed credential reaches the caller only through networkRequestCallBack, since this
    // method returns nothing.
    identityRequest.execute();
  }

  /**
   * Exchanges an authorization code at the same token endpoint as a password login, sending code
   * and redirect_uri with the authorization_code grant.
   */
  public void authenticateIdentityCode(String code, String redirectUrl, IdentityRequestCallback<IdentityCredential> networkRequestCallBack) {
    String url = createIdentityUrl(IDENTITY_LOGIN_URL);
    IdentityRequest<IdentityCredential> identityRequest = new IdentityRequest.IdentityRequestBuilder()
            .setIdentityRequestCallback(networkRequestCallBack)
            .addGrantTypeParam("authorization_code")
            .addParam(CODE_PARAM, code)
            .addParam(REDIRECT_URI_PARAM, redirectUrl)
            .setIdentityParser(createIdentityCredentialParser())
            .setUrl(url)
            .setServiceInfo(serviceInfo)
            .createIdentityRequest();
    identityRequest.execute();
  }

  /**
   * Same token endpoint again, with the magic_link grant; the code is paired with the client
   * identifier instead of a redirect URI.
   */
  public void authenticateMagicLinkCode(String code, String client_identifier, IdentityRequestCallback<IdentityCredential> networkRequestCallBack) {
    String url = createIdentityUrl(IDENTITY_LOGIN_URL);
    IdentityRequest<IdentityCredential> identityRequest = new IdentityRequest.IdentityRequestBuilder()
            .setIdentityRequestCallback(networkRequestCallBack)
            .addGrantTypeParam("magic_link")
            .addParam(CODE_PARAM, code)
            .addParam(CLIENT_IDENTIFIER, client_identifier)
            .setIdentityParser(createIdentityCredentialParser())
            .setUrl(url)
            .setServiceInfo(serviceInfo)
            .createIdentityRequest();
    identityRequest.execute();
  }

  /**
   * Asks the identity service for a sign-in link: username, client_identifier and platform go as
   * parameters, no grant type is added, and the reply is read as a single String.
   */
  public void requestMagicLinkEmail(String emailAddress, String clientIdentifier, String platform, IdentityRequestCallback<String> identityRequestCallback) {
    String url = createIdentityUrl(MAGIC_LINK_EMAIL);
    IdentityRequest identityRequest = new IdentityRequest.IdentityRequestBuilder()
            .setIdentityRequestCallback(identityRequestCallback)
            .setUrl(url)
            .setServiceInfo(serviceInfo)
            .addParam(USERNAME, emailAddress)
            .addParam(CLIENT_IDENTIFIER, clientIdentifier)
            .addParam(PLATFORM, platform)
            .setIdentityParser(createRequestMagicLinkEmailParser())
            .createIdentityRequest();
    identityRequest.execute();
  }

  public void resetPasswordIdentityService(String userName, IdentityRequestCallback<ResetPasswordISResponse> identityRequestCallback){
    String url = createIdentityUrl(IDENTITY_RESET_URL);
    // The body is JSON with one field, shaped like {"username": <userName>}.
    try {
      String body = new JSONObject()
              .put(USERNAME, userName)
              .toString();
      IdentityRequest identityRequest = new IdentityRequest.IdentityRequestBuilder()
              .setIdentityRequestCallback(identityRequestCallback)
              .setUrl(url)
              .setServiceInfo(serviceInfo)
              .setBody(body)
              .setIdentityParser(createIdentityResetPasswordParser())
              .createIdentityRequest();
      identityRequest.execute();
    } catch (JSONException e) {
      DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
    }
  }

  public void logoutIdentityService(IdentityRequestCallback<String> identityRequestCallback){
    // Expects a credential to be in the shared-preferences store; its access token becomes the
    // last path segment, so the DELETE targets that one token.
    IdentityCredential identityCredential = new SharedPrefIdentityCrendentialStore(WelreTorApplication.getInstance()).get();
    String accessToken = identityCredential.getAccessToken();
    String url = createIdentityUrl(IDENTITY_LOGOUT_URL, accessToken);
    IdentityRequest identityRequest = new IdentityRequest.IdentityRequestBuilder()
            .setIdentityRequestCallback(identityRequestCallback)
            .setUrl(url)
            .setServiceInfo(serviceInfo)
            .setMethod(Request.Method.DELETE)
            .setIdentityParser(createIdentityStringParser())
            .createIdentityRequest();
    identityRequest.execute();
  }

  public void authenticate(String emailAddress, String password, String installId, NetworkRequestCallBack<List<GlobalUser>> networkRequestCallBack) {
    String url = createApiV2Url(AUTHENTICATE_URL);
    // Adds apptypeid and installid after the URL is built; installId is appended as given, with no
    // encoding.
    url += "&apptypeid=3&installid=" + installId;

    // getV2JsonSerializer writes the bundle's email and password as the POST body;
    // createAuthenticateParser decodes the reply into a list of GlobalUser.
    Gson gson = getV2JsonSerializer();
    AuthenticateBundle authenticateBundle = new AuthenticateBundle();
    authenticateBundle.setEmailAddress(emailAddress);
    authenticateBundle.setPassword(password);
    String data = gson.toJson(authenticateBundle);
    // Signed with USER_PASSWORD_TOKEN, unlike logout, which sets no signing method and keeps the
    // builder's default.
    ApiRequest<List<GlobalUser>> apiActionRequest = new ApiRequestBuilder<List<GlobalUser>>()
        .setUrl(url)
        .setBody(data)
        .setMethod(Request.Method.POST)
        .setSigningMethod(SigningMethod.USER_PASSWORD_TOKEN)
        .setNetworkRequestCallBack(networkRequestCallBack)
        .setParser(createAuthenticateParser())
        .build();
    apiActionRequest.execute();
  }

  /**
   * Posts a Device JSON body holding only deviceId and decodes the reply as a Boolean.
   */
  public void logout(String deviceId, NetworkRequestCallBack<Boolean> networkRequestCallBack) {
    String url = createApiV2Url(LOGOUT_URL);
    Device device = new Device();
    device.setDeviceId(deviceId);
    String data = getV2JsonSerializer().toJson(device);
    ApiRequest<Boolean> apiActionRequest = new ApiRequestBuilder<Boolean>()
        .setUrl(url)
        .setBody(data)
        .setMethod(Request.Method.POST)
        .setNetworkRequestCallBack(networkRequestCallBack)
        .setParser(createBooleanParser())
        .build();
    apiActionRequest.execute();
  }

  /**
   * Same shape as authenticate: a ResetPasswordRequest carrying only the email is posted with
   * USER_PASSWORD_TOKEN signing, and the reply is a Boolean.
   */
  public void resetPassword(String emailAddress, NetworkRequestCallBack<Boolean> networkRequestCallBack) {
    String url = createApiV2Url(RESET_PASSWORD_URL);
    Gson gson = getV2JsonSerializer();
    ResetPasswordRequest resetPasswordRequest = new ResetPasswordRequest();
    resetPasswordRequest.setEmailAddress(emailAddress);
    String data = gson.toJson(resetPasswordRequest);
    ApiRequest<Boolean> apiActionRequest = new ApiRequestBuilder<Boolean>()
        .setUrl(url)
        .setBody(data)
        .setMethod(Request.Method.POST)
        .setSigningMethod(SigningMethod.USER_PASSWORD_TOKEN)
        .setNetworkRequestCallBack(networkRequestCallBack)
        .setParser(createResetPasswordParser())
        .build();
    apiActionRequest.execute();
  }

  public void listApplications(NetworkRequestCallBack<List<Admin>> networkRequestCallBack) {
    // appendPackageType adds the package type read from the app's assets to the URL.
    String packageType = Utils.getAssetsPackageType(WelreTorApplication.getInstance());
    String url = createApiV2Url(LIST_APPLICATIONS_URL);
    url = appendPackageType(url, packageType);
    // Signed with GLOBAL_USER_PASSWORD_TOKEN and decoded by createListApplicationsParser, which
    // reads Date fields with ApplicationListDateSerializer.
    ApiRequest<List<Admin>> apiActionRequest = new ApiRequestBuilder<List<Admin>>()
        .setUrl(url)
        .setMethod(Request.Method.GET)
        .setSigningMethod(SigningMethod.GLOBAL_USER_PASSWORD_TOKEN)
        .setNetworkRequestCallBack(networkRequestCallBack)
        .setParser(createListApplicationsParser())
        .build();
    apiActionRequest.execute();
  }

  /**
   * Uses the same package-type suffix and parser as listApplications, so one application's config
   * still arrives as a List<Admin>; only the URL and the USER_PASSWORD_TOKEN signing differ.
   */
  public void getConfig(String appid, NetworkRequestCallBack<List<Admin>> networkRequestCallBack) {
    String packageType = Utils.getAssetsPackageType(WelreTorApplication.getInstance());
    String url = createApiV2Url(GET_CONFIG_URL, appid);
    url = appendPackageType(url, packageType);
    ApiRequest<List<Admin>> apiActionRequest = new ApiRequestBuilder<List<Admin>>()
        .setUrl(url)
        .setMethod(Request.Method.GET)
        .setSigningMethod(SigningMethod.USER_PASSWORD_TOKEN)
        .setNetworkRequestCallBack(networkRequestCallBack)
        .setParser(createListApplicationsParser())
        .build();
    apiActionRequest.execute();
  }

  public void linkUser(String appid, NetworkRequestCallBack<List<User>> networkRequestCallBack) {
    String url = createApiV2Url(LINK_USER_URL, appid);
    // Posts an empty JSON object because the app id in the path is all this request carries; the
    // reply is decoded as a list of User.
    ApiRequest<List<User>> apiActionRequest = new ApiRequestBuilder<List<User>>()
      .setUrl(url)
      .setBody("{}")
      .setMethod(Request.Method.POST)
      .setSigningMethod(SigningMethod.GLOBAL_USER_PASSWORD_TOKEN)
        .setNetworkRequestCallBack(networkRequestCallBack)
        .setParser(createUserParser())
        .build();
    apiActionRequest.execute();
  }

  public void getDataDump(NetworkRequestCallBack<DataDump> networkRequestCallBack) {
    String url = createApiV2Url(DATA_DUMP_URL);
    // The relative path is the second argument here; getUserDump and getUsersInApplication pass
    // their own paths. No signing method is set for this dump.
    url = appendModifiedSince(url, DATA_DUMP_URL);

    ApiRequest<DataDump> apiRequest = new ApiRequestBuilder<DataDump>()
      .setMethod(Request.Method.GET)
      .setUrl(url)
      .setParser(createDataDumpParser())
      .setNetworkRequestCallBack(networkRequestCallBack)
      .build();
    apiRequest.execute();
  }

  public void getExhibitorDataDump(NetworkRequestCallBack<ExhibitorDataDump> networkRequestCallBack) {
    String url = createExhibitorApiUrl(EXHIBITOR_DATA_DUMP_URL);
    // Uses appendModifiedSinceForExhibitor with the '?'-ended path and, unlike getDataDump, signs
    // with GLOBAL_USER_PASSWORD_TOKEN.
    url = appendModifiedSinceForExhibitor(url, EXHIBITOR_DATA_DUMP_URL);

    ApiRequest<ExhibitorDataDump> apiRequest = new ApiRequestBuilder<ExhibitorDataDump>()
      .setMethod(Request.Method.GET)
      .setSigningMethod(SigningMethod.GLOBAL_USER_PASSWORD_TOKEN)
      .setUrl(url)
      .setParser(createExhibitorDataDumpParser())
      .setNetworkRequestCallBack(networkRequestCallBack)
      .build();
    apiRequest.execute();
  }

  public void getUserDump(String appuserid, NetworkRequestCallBack<UserDump> userDumpNetworkRequestCallBack) {
    String url = createApiV2Url(USER_DUMP_URL, appuserid);
    // String.format puts the same id into the path given to appendModifiedSince; id 42 gives
    // admin/usersync/42 both in the URL and as that argument.
    url = appendModifiedSince(url, String.format(USER_DUMP_URL, appuserid));

    ApiRequest<UserDump> apiRequest = new ApiRequestBuilder<UserDump>()
        .setMethod(Request.Method.GET)
        .setUrl(url)
        .setParser(createUserDumpParser())
        .setNetworkRequestCallBack(userDumpNetworkRequestCallBack)
        .build();
    apiRequest.execute();
  }

  public void getUsersInApplication(boolean fetchAll, NetworkRequestCallBack<List<User>> networkRequestCallBack) {
    String url = createApiV2Url(USERS_IN_APPLICATION_URL);

    // fetchAll true skips appendModifiedSince, so the plain list URL is requested; false adds the
    // modified-since part keyed by USERS_IN_APPLICATION_URL.
    if (!fetchAll) {
      url = appendModifiedSince(url, USERS_IN_APPLICATION_URL);
    }

    // No method is set, so the builder's default applies; the request is tagged with the list
    // path.
    ApiRequest<List<User>> apiRequest = new ApiRequestBuilder<List<User>>()
      .setUrl(url)
      .setParser(createUserParser())
      .setNetworkRequestCallBack(networkRequestCallBack)
      .setTag(USERS_IN_APPLICATION_URL)
      .build();
    apiRequest.execute();
  }

  /**
   * Registers by email alone: the AuthenticateEmailPayload becomes a single emailAddress field, it
   * is posted to admin/register with client-credential access allowed, and the reply decodes to a
   * PasswordResponse.
   */
  public void authenticateEmail(final String email, NetworkRequestCallBack<PasswordResponse> networkRequestCallBack) {
    String url = createApiV2Url(EMAIL_AUTHENTICATE_URL);

    Gson gson = getV2JsonSerializer();
    AuthenticateEmailPayload authenticateBundle = new AuthenticateEmailPayload(email);
    String data = gson.toJson(authenticateBundle);

    ApiRequest<PasswordResponse> apiActionRequest = new ApiRequestBuilder<PasswordResponse>()
      .setUrl(url)
      .setBody(data)
      .setMethod(Request.Method.POST)
      .setNetworkRequestCallBack(networkRequestCallBack)
      .setIsClientCrendentialOk(true)
      .setParser(createPasswordParser())
      .build();

    apiActionRequest.execute();
  }

  /**
   * Decodes the reply body as one JSON string; used for the DELETE in logoutIdentityService.
   */
  private static IdentityParser<String> createIdentityStringParser() {
    return new IdentityParser<String>() {
      @Override
      public String parse(InputStream inputStream) {
        return parseJsonIdentity(inputStream, new TypeToken<String>() {
        }.getType());
      }

    };
  }

  /**
   * Same decoding as createIdentityStringParser, as a separate instance method used by
   * requestMagicLinkEmail.
   */
  private IdentityParser<String> createRequestMagicLinkEmailParser() {
    return new IdentityParser<String>() {
      @Override
      public String parse(InputStream inputStream) {
        return parseJsonIdentity(inputStream, new TypeToken<String>() {
        }.getType());
      }
    };
  }

  /**
   * Decodes the access/resets reply into ResetPasswordISResponse; being protected, it can be
   * overridden by a subclass like the factories below.
   */
  protected IdentityParser<ResetPasswordISResponse> createIdentityResetPasswordParser() {
    return new IdentityParser<ResetPasswordISResponse>() {
      @Override
      public ResetPasswordISResponse parse(InputStream inputStream) {
        return parseJsonIdentity(inputStream, new TypeToken<ResetPasswordISResponse>() {
        }.getType());
      }

    };
  }

  /**
   * This factory and the ones below, except createListApplicationsParser, decode the whole stream
   * into ApiResponse<T> with parseJSONv2; only the TypeToken differs.
   */
  protected BaseJsonParser<PasswordResponse> createPasswordParser() {
    return new BaseJsonParser<PasswordResponse>() {
      @Override
      public ApiResponse<PasswordResponse> parse(InputStream inputStream) throws ResponseException {
        return parseJSONv2(inputStream, new TypeToken<ApiResponse<PasswordResponse>>() {
        }.getType());
      }
    };
  }

  protected BaseJsonParser<List<GlobalUser>> createAuthenticateParser() {
    return new BaseJsonParser<List<GlobalUser>>() {
      @Override
      public ApiResponse<List<GlobalUser>> parse(InputStream inputStream) throws ResponseException {
        return parseJSONv2(inputStream, new TypeToken<ApiResponse<List<GlobalUser>>>() {
        }.getType());
      }
    };
  }

  protected BaseJsonParser<Boolean> createResetPasswordParser() {
    return new BaseJsonParser<Boolean>() {
      @Override
      public ApiResponse<Boolean> parse(InputStream inputStream) throws ResponseException {
        return parseJSONv2(inputStream, new TypeToken<ApiResponse<Boolean>>() {
        }.getType());
      }
    };
  }

  protected BaseJsonParser<List<Admin>> createListApplicationsParser() {
    return new BaseJsonParser<List<Admin>>() {
      @Override
      public ApiResponse<List<Admin>> parse(InputStream inputStream) throws ResponseException {
        // Builds a fresh Gson on each parse from createV2GsonBuilder plus
        // ApplicationListDateSerializer and reads the stream directly instead of via parseJSONv2,
        // so application dates follow that serializer's rules.
        Gson gson = createV2GsonBuilder()
          .registerTypeAdapter(Date.class, new ApplicationListDateSerializer())
          .create();
        return gson.fromJson(new InputStreamReader(inputStream),
          new TypeToken<ApiResponse<List<Admin>>>() {
        }.getType());
      }
    };
  }

  protected BaseJsonParser<List<User>> createUserParser() {
    return new BaseJsonParser<List<User>>() {
      @Override
      public ApiResponse<List<User>> parse(InputStream inputStream) throws ResponseException {
        return parseJSONv2(inputStream, new TypeToken<ApiResponse<List<User>>>() {
        }.getType());
      }
    };
  }

  protected BaseJsonParser<DataDump> createDataDumpParser() {
    return new BaseJsonParser<DataDump>() {
      @Override
      public ApiResponse<DataDump> parse(InputStream inputStream) throws ResponseException {
        return parseJSONv2(inputStream, new TypeToken<ApiResponse<DataDump>>() {
        }.getType());
      }
    };
  }

  protected BaseJsonParser<ExhibitorDataDump> createExhibitorDataDumpParser() {
    return new BaseJsonParser<ExhibitorDataDump>() {
      @Override
      public ApiResponse<ExhibitorDataDump> parse(InputStream inputStream) throws ResponseException {
        return parseJSONv2(inputStream, new TypeToken<ApiResponse<ExhibitorDataDump>>() {
        }.getType());
      }
    };
  }

  protected BaseJsonParser<UserDump> createUserDumpParser() {
    return new BaseJsonParser<UserDump>() {
      @Override
      public ApiResponse<UserDump> parse(InputStream inputStream) throws ResponseException {
        return parseJSONv2(inputStream, new TypeToken<ApiResponse<UserDump>>() {
        }.getType());
      }
    };
  }

  /**
   * Gson writes the private field by name, so the body is {"emailAddress": ...}; renaming the
   * field changes the JSON key the server receives.
   */
  private static class AuthenticateEmailPayload {
    private String emailAddress;
    public AuthenticateEmailPayload(String email) {
      this.emailAddress = email;
    }

    public String getEmailAddress() {
      return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
      this.emailAddress = emailAddress;
    }
  }

  /**
   * Inner class holding one SimpleDateFormat per instance; createListApplicationsParser makes a
   * new instance on every parse.
   */
  private class ApplicationListDateSerializer implements JsonSerializer<Date>, JsonDeserializer<Date> {
    /**
     * The pattern has no zone or fraction part; DateFormat.parse(String) reads only the leading
     * text it matches, so a trailing 'Z' or '.123Z' is ignored and the zone comes from setTimeZone
     * below.
     */
    private SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
      try {
        String timestamp = json.getAsString();
        // timestamps carrying a "z" are treated as GMT, others as local time
        if (timestamp.toLowerCase(Locale.US).contains("z")) {
          // fmt is reused across calls, so the zone is set on every parse; otherwise a GMT setting
          // from an earlier value would carry over to the next.
          this.fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        } else {
          this.fmt.setTimeZone(TimeZone.getDefault());
        }
        // Parses json.getAsString() again, the same text already held in timestamp.
        return fmt.parse(json.getAsString());
      } catch (ParseException e) {
        DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
        // Rethrown as JsonParseException so the failure ends the Gson fromJson call in
        // createListApplicationsParser.
        throw new JsonParseException(e);
      }
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
      // Writes Date.toString() text, not the fmt pattern.
      return new JsonPrimitive(src.toString());
    }
  }
}
