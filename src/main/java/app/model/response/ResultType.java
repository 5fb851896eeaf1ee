package app.model.response;

/**
 * Two outcomes a result can be labelled with.
 */
public enum ResultType {
    ERROR, SUCCESS;
}
