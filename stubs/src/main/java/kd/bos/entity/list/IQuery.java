// Stand-in for the platform's list query service.
package kd.bos.entity.list;

import java.util.List;

import kd.bos.entity.property.GroupProp;

public interface IQuery {

    List<String> getChildsId(GroupProp groupProp, String longNumber);
}
