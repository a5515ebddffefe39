package cn.privaro.bean;

import cn.privaro.Field;

import java.util.List;

/**
 * The result of a table preview: the table's name, its fields and its rows. Filled through its
 * private fields by a field-visibility mapper, so it has no getters or setters.
 */
public class PreviewInfo {
    private String name;
    private List<Field> schema;
    private List<List<String>> data;

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("name: ").append(name).append("\nschema:");
        for (Field field : schema) {
            text.append(' ').append(field.getName()).append('(').append(field.getType()).append(')');
        }
        // data prints through List.toString, as in [[2, bob, null]], where an absent value shows
        // as null.
        return text.append("\ndata: ").append(data).toString();
    }
}
