/*
 * Stand-in for the business platform's query condition: a property compared by "=" or "in".
 */
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String operator;

    private final Object value;

    public QFilter(String property, String operator, Object value) {
        this.property = property;
        this.operator = operator;
        this.value = value;
    }

    public boolean test(DynamicObject obj) {
        Object actual = obj.get(property);
        // Any operator but "in" tests equality here, unlike the platform's QFilter.
        return "in".equals(operator) ? ((Collection<?>) value).contains(actual) : Objects.equals(value, actual);
    }
}
