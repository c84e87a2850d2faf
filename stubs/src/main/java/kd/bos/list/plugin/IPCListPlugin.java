// Stand-in for the platform's marker of a list plug-in for the PC client.
package kd.bos.list.plugin;

public interface IPCListPlugin {
}
