// Stand-in for the platform's after-export event: the written file.
package kd.bos.form.events;

import java.util.EventObject;

public class ExportFileEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String filePath;

    public ExportFileEvent(Object source, String filePath) {
        super(source);
        this.filePath = filePath;
    }
}
