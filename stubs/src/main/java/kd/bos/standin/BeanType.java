// Stand-in internal: the entity type of a plain Java class (as OrmUtils gives it), named by the class's simple name.
package kd.bos.standin;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BeanType implements IDataEntityType {

    private final Class<?> beanClass;

    public BeanType(Class<?> beanClass) {
        this.beanClass = beanClass;
    }

    public Class<?> getBeanClass() {
        return beanClass;
    }

    @Override
    public String getName() {
        return beanClass.getSimpleName();
    }
}
