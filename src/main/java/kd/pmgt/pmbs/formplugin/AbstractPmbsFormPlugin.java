/*
 * Abstract base for this module's form plugins, adding nothing to AbstractFormPlugin.
 */
package kd.pmgt.pmbs.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractPmbsFormPlugin extends AbstractFormPlugin {
}
