package kd.imc.bdm.common.model;

/**
 * One column of an import template: the Excel header name, the entity field it fills and its type
 * ("text", the default, "number" or "date").
 */
public class FileField {

    public String fieldName;

    public String fieldCode;

    public String type = "text";
}
