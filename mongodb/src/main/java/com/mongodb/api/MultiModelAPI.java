/*
 * Turns collection-level requests into MongoModel query and create calls, and returns parse
 * failures as INVALID responses instead of letting them throw.
 */
package com.mongodb.api;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mongodb.model.MongoModel;

import common.api.APIModel;
import common.api.APIRequest;
import common.api.APIResource;
import common.api.APIResponse;
import common.api.APIStatus;

import java.util.Map;

/**
 * The collection resource of a blueprint: GET queries the model by the JSON example in parameter
 * q with offset, limit and reverse; POST creates the model given as JSON content.
 */
public class MultiModelAPI<K extends APIModel<String>> extends APIResource
{

    private final static Gson GSON = new Gson();

    protected MongoModel<K> modelService;
    protected Class<K> type;

    public MultiModelAPI(MongoModel<K> _modelService, Class<K> _type) {
        // An empty path puts this resource at the blueprint's base path itself.
        super("");
        modelService = _modelService;
        type = _type;
    }

    @Override
    public APIResponse process(APIRequest request) {
        try {
            switch (request.method) {
                case "GET":
                    Map<String, String> params = request.parameters;
                    // Gson returns null for a missing q, so the query then runs with no example;
                    // the tests see it count every record.
                    K filter = GSON.fromJson(params.get("q"), type);
                    long offset = Long.parseLong(params.getOrDefault("offset", "0"));
                    // The default limit of 0 is what the tests use for no cap.
                    long limit = Long.parseLong(params.getOrDefault("limit", "0"));
                    // A missing reverse parses as false.
                    boolean reverse = Boolean.parseBoolean(params.get("reverse"));
                    return modelService.query(filter, offset, limit, reverse);
                case "POST":
                    // Empty content parses to null, which create refuses with INVALID; a JSON
                    // array where an object belongs throws JsonParseException, which the catch
                    // below turns into INVALID.
                    return modelService.create(GSON.fromJson(request.content, type));
                default:
                    return new APIResponse(APIStatus.INVALID, "Method " + request.method + " is not supported.");
            }
        } catch (JsonParseException | NumberFormatException ex) {
            return new APIResponse(APIStatus.INVALID, "Invalid request: " + ex.getMessage());
        }
    }
}
