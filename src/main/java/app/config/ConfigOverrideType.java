package app.config;

/**
 * The kinds of type that an override is kept for. The kinds are Jackson's LogicalType ones, whose
 * ordinal keys Jackson's per-type coercion array the same way.
 */
public enum ConfigOverrideType {
    ARRAY, COLLECTION, MAP, POJO, UNTYPED, INTEGER, FLOAT, BOOLEAN, ENUM, TEXTUAL, BINARY,
    DATE_TIME, OTHER_SCALAR
}
