package androidx.databinding;

/**
 * Hand-written stand-in for the interface the data binding compiler generates; the app binds no
 * adapters, so it is empty.
 */
public interface DataBindingComponent {
}
