// Stand-in for the LitePal ORM: base class of the stored models; save() writes the object to its table.
package org.litepal.crud;

import org.litepal.Tables;

public class LitePalSupport {

    /** Inserts the object when its id is 0 (and sets the new id), otherwise updates the row with that id. */
    public boolean save() {
        return Tables.save(this);
    }
}
