// Stand-in for the platform's after-operation event (its plug-ins here read nothing of it).
package kd.bos.entity.plugin.args;

public class AfterOperationArgs {
}
