/*
 * Carries the input for building an entity's field tree: the main entity type, fixed at
 * construction, and a primary-key flag. The flag is false until setIncludePKField sets it, so the
 * key node is left out by default.
 */
package kd.pmgt.pmbs.formplugin.event.botp;

import kd.bos.entity.MainEntityType;

/** What EntityParseHelper builds a field tree of. */
public class BillTreeBuildParameter {

    private final MainEntityType mainType;
    private boolean includePKField;

    public BillTreeBuildParameter(MainEntityType mainType) {
        this.mainType = mainType;
    }

    public MainEntityType getMainType() {
        return mainType;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }
}
