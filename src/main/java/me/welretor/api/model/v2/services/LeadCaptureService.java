/*
 * Sends signed v2 requests to the leads endpoint: a POST carrying one lead serialized by the v2
 * serializer, and a GET narrowed by a modified-since filter. Both go through ApiRequestBuilder
 * with the user's password token signature and share one parser, so the callback always receives a
 * list of leads wrapped in an ApiResponse.
 */
package me.welretor.api.model.v2.services;

import com.android.volley.Request;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.List;

import me.welretor.api.SigningMethod;
import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.model.Lead;

/**
 * The lead-capture API of the current event: upload one captured lead, list the user's leads.
 * Both answer with a list of leads as the server stores them.
 */
public class LeadCaptureService extends BaseService {

    public static final String LEADS_URL = "leadcapture/leads";

    /**
     * The answer holds the stored lead with its server id; a lead sent again (same id or temp id)
     * updates the stored one.
     */
    public void addLead(Lead lead, NetworkRequestCallBack<List<Lead>> networkRequestCallBack) {
        // The same list parser as getLeads reads the answer, so even a single added lead arrives
        // inside a list.
        new ApiRequestBuilder<List<Lead>>()
                .setUrl(createApiV2Url(LEADS_URL))
                .setBody(getV2JsonSerializer().toJson(lead))
                .setMethod(Request.Method.POST)
                .setSigningMethod(SigningMethod.USER_PASSWORD_TOKEN)
                .setNetworkRequestCallBack(networkRequestCallBack)
                .setParser(createLeadsParser())
                .build()
                .execute();
    }

    /**
     * Only the leads changed since the newest one cached (LeadDAO.cacheAll stores that date).
     */
    public void getLeads(NetworkRequestCallBack<List<Lead>> networkRequestCallBack) {
        // The second argument names which stored modified date is added to the query, so it has to
        // match the key under which that date was saved.
        String url = appendModifiedSince(createApiV2Url(LEADS_URL), LEADS_URL);
        new ApiRequestBuilder<List<Lead>>()
                .setUrl(url)
                .setMethod(Request.Method.GET)
                .setSigningMethod(SigningMethod.USER_PASSWORD_TOKEN)
                .setNetworkRequestCallBack(networkRequestCallBack)
                .setParser(createLeadsParser())
                .build()
                .execute();
    }

    /**
     * Protected so a subclass can replace the parsing; the TypeToken keeps the list's element
     * type, which erasure would otherwise lose, so Gson builds Lead objects.
     */
    protected BaseJsonParser<List<Lead>> createLeadsParser() {
        return new BaseJsonParser<List<Lead>>() {
            @Override
            public ApiResponse<List<Lead>> parse(InputStream inputStream) throws ResponseException {
                return parseJSONv2(inputStream, new TypeToken<ApiResponse<List<Lead>>>() {
                }.getType());
            }
        };
    }
}
