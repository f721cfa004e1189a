/*
 * Base for stored documents, holding the id that JdsClient reads when updating and fills in after
 * creating.
 */
package com.veltenia.gae.jds.domain;

import java.io.Serializable;

public class BaseDocument<ID extends Serializable> {

    private ID _id;

    public BaseDocument() {
    }
    
    public BaseDocument(ID _id) {
        this._id = _id;
    }

    public ID get_id() {
        return _id;
    }

    public void set_id(ID _id) {
        this._id = _id;
    }
    
    
}
