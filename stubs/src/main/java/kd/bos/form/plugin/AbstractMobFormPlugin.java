// Stand-in for the platform's mobile form plug-in base: a form plug-in of a page on the mobile client.
package kd.bos.form.plugin;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}
