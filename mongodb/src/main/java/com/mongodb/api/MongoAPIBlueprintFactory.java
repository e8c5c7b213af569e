/*
 * Builds an APIBlueprint rooted at basePath that serves one Mongo-backed model through two
 * resources, a MultiModelAPI and a SingleModelAPI bound to varName, both sharing the same
 * modelService and type.
 */
package com.mongodb.api;

import com.mongodb.model.MongoModel;

import common.api.APIBlueprint;
import common.api.APIModel;
import common.api.APIProtocol;

public class MongoAPIBlueprintFactory
{
    public static <K extends APIModel<String>> APIBlueprint createBlueprint(APIProtocol protocol, String basePath, Class<K> type, MongoModel<K> modelService, String varName) {
        APIBlueprint blueprint = new APIBlueprint(basePath);
        
        blueprint.addResouce(new MultiModelAPI<>(modelService, type));
        blueprint.addResouce(new SingleModelAPI<>(varName, modelService, type));
        
        return blueprint;
    }
    
}
