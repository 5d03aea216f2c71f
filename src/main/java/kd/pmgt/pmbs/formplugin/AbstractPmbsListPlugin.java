/*
 * Abstract base for this module's list plugins, adding nothing to AbstractListPlugin.
 */
package kd.pmgt.pmbs.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractPmbsListPlugin extends AbstractListPlugin {
}
