// Stand-in for the platform's mobile view: a form view shown on a mobile client.
package kd.bos.form;

public interface IMobileView extends IFormView {
}
