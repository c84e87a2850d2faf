// Stand-in for the platform's before-operation event (its plug-ins here read nothing of it).
package kd.bos.entity.plugin.args;

public class BeforeOperationArgs {
}
