// Stand-in for the platform's message box answers: the positive button of any box (OK or Yes) answers Yes.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
