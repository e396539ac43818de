/*
 * Base for selectable items: checked marks selection, and subclasses override the getters, whose
 * defaults here return null, zero and type 16.
 */
package com.belvoto.transfer.model;

import java.io.File;
import java.io.Serializable;

public class BaseItem implements Serializable {

    public boolean checked;
    public String path;
    public long fileSize;

    public String getName() {
        return null;
    }

    public long getSize() {
        return 0;
    }

    public File getFile() {
        return null;
    }

    public int getType() {
        return 16;
    }

}
