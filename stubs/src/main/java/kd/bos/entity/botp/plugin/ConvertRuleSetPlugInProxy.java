// Stand-in for the host platform: runs conversion-rule plug-ins (registrations carry no code here).
package kd.bos.entity.botp.plugin;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.botp.plugin.args.LoadFuncTypesEventArgs;

public class ConvertRuleSetPlugInProxy {

    public ConvertRuleSetPlugInProxy(List<CRPlugin> plugins) {
    }

    public void setContext(MainEntityType srcMainType, MainEntityType tgtMainType) {
    }

    /** No plug-in code runs in the stand-in, so the catalogue stays as given. */
    public void fireLoadFuncTypes(LoadFuncTypesEventArgs args) {
    }
}
