/*
 * Carries a single list id, null until setId is called.
 */
package me.welretor.model;

import java.io.Serializable;

/** Which list a list screen shows. */
public class ListConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mId;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }
}
