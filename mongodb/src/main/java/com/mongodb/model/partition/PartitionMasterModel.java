/*
 * One partition_master entry: the model type and collection it describes, the lowest and highest
 * record ids stored there as hex strings, and its record count.
 */
package com.mongodb.model.partition;

import common.api.APIModel;
import common.api.annotation.DBPersistent;
import common.api.annotation.Updatable;

public class PartitionMasterModel extends APIModel<String> {

    @DBPersistent(fieldName = "model_name")
    public String modelName;

    @DBPersistent(fieldName = "collection_name")
    @Updatable
    public String collectionName;

    @DBPersistent(fieldName = "start_id")
    @Updatable
    public String startId;

    @DBPersistent(fieldName = "end_id")
    @Updatable
    public String endId;

    @DBPersistent(fieldName = "count")
    @Updatable
    public Long count;
}
