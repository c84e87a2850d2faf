// Stand-in for the platform's multi-basedata editor.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
