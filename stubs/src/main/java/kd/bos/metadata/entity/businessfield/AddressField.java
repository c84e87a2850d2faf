// Stand-in for the platform's address field design.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class AddressField extends Field<Object> {

    public AddressField(String key) {
        super(key);
    }
}
