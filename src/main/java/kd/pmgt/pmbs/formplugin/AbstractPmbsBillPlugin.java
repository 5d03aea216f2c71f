/*
 * Abstract base for this module's bill plugins, adding nothing to AbstractBillPlugIn.
 */
package kd.pmgt.pmbs.formplugin;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractPmbsBillPlugin extends AbstractBillPlugIn {
}
