// Stand-in for the host platform's API (kd.bos): turns a saved filter condition on an entity into a
// QFilter. Compare types: "=", "!=" / "<>", ">", ">=", "<", "<=", "in", "not in", "like", "not like",
// "contains" (like %value%), "is null", "is not null". Rows join by their "logic" ("and" by default;
// "and" binds before "or"). No rows: "1=1". The field-to-field types "-1" / "-2" are not supported.
package kd.bos.entity.filter;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter filter;

    /**
     * The entity type is ignored in this stub; the platform's FilterBuilder reads the entity's
     * metadata to resolve the fields of the condition.
     */
    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter(boolean ignored) {
        QFilter result = null;
        QFilter group = null;
        for (SimpleFilterRow row : condition == null ? List.<SimpleFilterRow>of() : condition.getFilterRow()) {
            QFilter f = rowFilter(row);
            if (group == null) {
                group = f;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                result = result == null ? group : result.or(group);
                group = f;
            } else {
                group.and(f);
            }
        }
        if (group != null) {
            result = result == null ? group : result.or(group);
        }
        filter = result == null ? QFilter.of("1=1") : result;
    }

    public QFilter getQFilter() {
        if (filter == null) {
            buildFilter(false);
        }
        return filter;
    }

    private static QFilter rowFilter(SimpleFilterRow row) {
        String type = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase(Locale.ROOT);
        List<Object> values = row.getValue() == null ? List.of()
                : row.getValue().stream().map(FilterValue::getValue).collect(Collectors.toList());
        Object first = values.isEmpty() ? null : values.get(0);
        switch (type) {
            case "in":
            case "not in":
                return new QFilter(row.getFieldName(), type, values);
            case "contains":
                return new QFilter(row.getFieldName(), "like", "%" + first + "%");
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "like":
            case "not like":
            case "is null":
            case "is not null":
                return new QFilter(row.getFieldName(), type, first);
            default:
                throw new KDBizException("unsupported filter compare type " + row.getCompareType());
        }
    }
}
