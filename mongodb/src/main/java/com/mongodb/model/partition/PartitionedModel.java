/*
 * Base for partitioned records, whose date picks both the collection and the id timestamp.
 */
package com.mongodb.model.partition;

import common.api.APIModel;
import common.api.annotation.DBPersistent;

import java.util.Date;

public class PartitionedModel extends APIModel<String> {

    @DBPersistent(fieldName = "date")
    public Date date;

}
