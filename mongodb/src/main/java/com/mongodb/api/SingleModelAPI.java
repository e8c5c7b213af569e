/*
 * Maps item-level requests to MongoModel get, update and delete, keyed by one path variable;
 * malformed JSON becomes an INVALID response.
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

/**
 * The item resource of a blueprint, keyed by the path variable varName: GET gets the model, PUT
 * updates it with the model given as JSON content, DELETE deletes it.
 */
public class SingleModelAPI<K extends APIModel<String>> extends APIResource
{

    private final static Gson GSON = new Gson();

    protected String varName;
    protected MongoModel<K> modelService;
    protected Class<K> type;

    public SingleModelAPI(String _varName, MongoModel<K> _modelService, Class<K> _type) {
        // The path is the variable name in braces, for example "/{noteId}" for varName noteId.
        super("/{" + _varName + "}");
        varName = _varName;
        modelService = _modelService;
        type = _type;
    }

    @Override
    public APIResponse process(APIRequest request) {
        // When the variable is absent, Map.get gives null, and that null key goes on to the model.
        String key = request.pathVariables.get(varName);
        try {
            switch (request.method) {
                case "GET":
                    return modelService.get(key);
                case "PUT":
                    // Empty content parses to null, which update refuses with INVALID, as the
                    // blueprint test checks; only the fields marked updatable are copied.
                    return modelService.update(key, GSON.fromJson(request.content, type));
                case "DELETE":
                    return modelService.delete(key);
                default:
                    return new APIResponse(APIStatus.INVALID, "Method " + request.method + " is not supported.");
            }
        } catch (JsonParseException ex) {
            // Only JSON errors can arise here, because the key needs no parsing.
            return new APIResponse(APIStatus.INVALID, "Invalid request: " + ex.getMessage());
        }
    }
}
