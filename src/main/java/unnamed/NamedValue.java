package unnamed;

/**
 * A named value, such as a request parameter or a form field.
 */
interface NamedValue {
    String getName();

    String getValue();
}
