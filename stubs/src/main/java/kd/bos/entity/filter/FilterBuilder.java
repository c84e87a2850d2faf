// Stand-in for the platform's filter builder: the QFilter of a filter condition against an entity.
package kd.bos.entity.filter;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {

    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    /** The stand-in's compare types need no current user or time. */
    public void setUserService(UserService userService) {
    }

    public void setTimeService(TimeService timeService) {
    }

    /** Joins the rows with "and"; a row's field must be a field of the entity. */
    public void buildFilter(boolean ignoreInvalid) {
        filter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (type.getProperty(row.getFieldName().split("\\.")[0]) == null) {
                throw new KDBizException(type.getName() + " has no field " + row.getFieldName());
            }
            String operator = CompareTypeDto.operator(row.getCompareType());
            Object value = "like".equals(operator) ? "%" + row.getValue().get(0) + "%" : new ArrayList<>(row.getValue());
            QFilter rowFilter = new QFilter(row.getFieldName(), operator, value);
            filter = filter == null ? rowFilter : filter.and(rowFilter);
        }
    }

    public FilterObject getFilterObject() {
        return new FilterObject(filter == null ? "" : filter.toString());
    }
}
