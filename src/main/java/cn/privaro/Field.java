package cn.privaro;

/**
 * 数据表schema中的一个字段
 */
public class Field {
    /**
     * These fields are not final, so a mapper can set them after the private no-argument
     * constructor.
     */
    private String comment;
    private String type;
    private String name;

    /**
     * Used by Jackson when a field is read back from JSON.
     */
    private Field() {
    }

    /**
     * @param comment 字段备注
     * @param type 字段类型：number、string或date
     * @param name 字段名称
     */
    public Field(String comment, String type, String name) {
        this.comment = comment;
        this.type = type;
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
