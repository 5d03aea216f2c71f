// Stand-in for the host platform: a conversion-rule plug-in registration.
package kd.bos.entity.botp;

public class CRPlugin {
}
